/*
 * Carries one audio/video data packet for a device key, with its SIM card, logical channel,
 * timestamp and raw bytes; the data frame sign defaults to 1 and the data type to 3.
 */
package com.zw.video.domain.web;

import lombok.Data;

@Data
public class VoiceBand {
    /**
     * 设备key
     * */
    private String deviceKey;

    /**
     * 数据帧标识
     * */
    private Integer dataFrameSign = 1;

    /**
     * 负载类型
     * */
    private Integer loadType;

    /**
     * sim卡号
     * */
    private String simCard;

    /**
     * 音视频逻辑通道号
     * */
    private Integer logicChannelId;

    /**
     * 数据类型
     * */
    private Integer dataType = 3;

    /**
     * 时间戳
     * */
    private Long timestamp;

    /**
     * 数据
     * */
    private byte[] data;
}
