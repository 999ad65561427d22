package com.zw.video.domain.t809;

import com.zw.video.domain.web.T808Device;

import io.netty.channel.Channel;

import lombok.Data;

/**
 * 订阅某车某通道视频的上级平台客户端
 */
@Data
public class T809WebClient {

    /** 车牌号 **/
    private String brand;

    /** 客户端连接 **/
    private Channel channel;

    /** 逻辑通道号 **/
    private String channelId;

    /** 协议类型 **/
    private String contentType;

    /** 密码 **/
    private String password;

    /** 订阅时间(秒) **/
    private Long startTime;

    /** 请求类型 **/
    private Integer requestType;

    /** 车牌颜色 **/
    private String plateColor;

    /** 订阅的设备 **/
    private T808Device device;
}
