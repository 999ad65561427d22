/*
 * Holds per-device streaming state for a T808 device: its Netty channel, request types, buffered
 * video byte chunks, timing, flow counters and a wrapping message sequence number. The explicit
 * getMsgSn takes the place of the getter Lombok would generate, so every read advances the
 * counter.
 */
package com.zw.video.domain.rtp;

import com.zw.video.domain.web.T808Device;

import io.netty.channel.Channel;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class DeviceStream extends T808Device {

    private String vehicleId;

    /** 通道信息 一个通道唯一标识一个设备在数据流服务一条链接 */
    private Channel channelAddress;

    /** 视频数据流服务器发起请求类型 **/
    private Integer type;

    /** 上次接流类型 **/
    private Integer loadType;

    /** 视频路径  **/
    private String filePath;

    /** 视频  **/
    private List<byte[]> bytes = new ArrayList<>();

    /** 接流开始时间  **/
    private String startTime;

    /** 接流结束时间  **/
    private String endTime;

    /** 已流量  **/
    private Integer flowSize = 0;

    /** 起始流量  **/
    private Long maxflowSize = 0L;

    /** 接收帧数量  **/
    private Integer receiveSubSize = 0;

    /** 终端上传音视频信息 msg_si  **/
    private Integer msgSn = 0;

    /** 当前是否可以发送 true可以 false非可用状态 **/
    private boolean sendFlage = false;



    public Integer getMsgSn() {
        // 自动自增，到达0x7FFF时归零
        if (msgSn.equals(0x7FFF)){
            msgSn = 0;
        }
        // Returns the current value, then stores it plus one. For example, 0x7FFE is returned and
        // 0x7FFF is stored, which the next call resets to 0 before returning, so results run from
        // 0 to 0x7FFE.
        return msgSn++;
    }

}
