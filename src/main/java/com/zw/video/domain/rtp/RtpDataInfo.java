/*
 * Holds one received video data message as a mutable message body, with Lombok's @Data generating
 * its accessors, equals, hashCode and toString.
 */
package com.zw.video.domain.rtp;

import com.zw.video.domain.MsgBody;
import lombok.Data;

/**
 * <p>Title: RtpDataInfo</p>
 * <p>Description: 视频数据</p>
 */
@Data
public class RtpDataInfo implements MsgBody {

    private String version;
    private Integer vpx;
    private Integer fill;
    private Integer extend;
    private Integer csrcCount;
    private Integer sign;
    private Integer mpt;
    private Integer type;
    private Integer loadType;
    private Integer sequenceNumber;
    private String simCardNumber;
    private Integer channelNumber;
    private Integer dataType;
    private Integer subType;
    private Long timestamp;
    private Integer lastIFrameInterval;
    private Integer lastFrameInterval;
    private Integer dataLength;
    private Integer flowSize;
    /**
     * Starts at 0 rather than null, so it reads as zero until set, while every other boxed field
     * stays null until assigned.
     */
    private Integer deviceSubSize = 0;
    private Integer requestType;
    /**
     * The generated setter keeps the caller's array without copying it; equals and hashCode
     * compare its contents.
     */
    private byte[] data;
}
