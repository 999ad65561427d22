/*
 * Concrete RTP decoder. It hands each parsed frame body to T1078Manager.encapsulation1078Msg and
 * returns the message unchanged, so every complete frame reaches the decoder output.
 */
package com.zw.video.protocol.rtp.factory;

import com.alibaba.fastjson.JSON;
import com.zw.video.domain.Message;
import com.zw.video.domain.rtp.RtpDataInfo;
import com.zw.video.handle.T1078Manager;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTPDecoder extends RTPCheckDecoder {
    private static Logger log = LoggerFactory.getLogger(RTPDecoder.class);

    private T1078Manager t1078Manager;

    private Boolean checkStatus;

    public RTPDecoder(T1078Manager t1078Manager, Boolean checkStatus) {
        this.t1078Manager = t1078Manager;
        this.checkStatus = checkStatus;
    }

    @Override
    public Object decode(Message message, ChannelHandlerContext ctx) {
        // Serializing to JSON and parsing back gives the manager an RtpDataInfo built from the
        // body's properties.
        RtpDataInfo rtpDataInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), RtpDataInfo.class);
        t1078Manager.encapsulation1078Msg(rtpDataInfo);
        return message;
    }

}
