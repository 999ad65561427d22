/*
 * Holds per-SIM stream counters: device and received sub-package counts start at zero, alongside
 * stream type, flow size and request type.
 */
package com.zw.video.domain.web;

import lombok.Data;

@Data
public class VideoNotice {
    /**
     * 流类型
     * */
    private Integer loadType;

    /**
     * sim卡号
     * */
    private String simCardNumber;

    private Integer deviceSubSize = 0;

    /**
     * 收到数据 count
     * */
    private Integer receiveSubSize = 0;

    /**
     * 流量
     * */
    private Integer flowSize;

    private Integer requestType;
}
