/*
 * Message header with ID, mobile, sub number and channel number; numeric fields default to 0.
 */
package com.zw.video.domain;

import lombok.Data;

@Data
public class MsgHead {

    protected Integer msgID=0;
    protected String mobile;
    protected Integer subNumber=0;
    protected Integer channelNum=0;

}
