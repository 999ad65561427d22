/*
 * Pairs a parsed message head with a body of any type.
 */
package com.zw.video.domain;

import lombok.Data;

@Data
public class Message {

    private MsgHead msgHead;
    private Object msgBody;


}
