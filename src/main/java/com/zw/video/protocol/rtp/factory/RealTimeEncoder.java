/*
 * Outbound Netty encoder. It turns each VoiceBand message into one or more packets with
 * VoiceBandEncode and writes them in order. It passes along the device stream found by the voice
 * band's device key, and that stream supplies the packet sequence numbers. Any other message type
 * writes no bytes.
 */
package com.zw.video.protocol.rtp.factory;

import com.zw.video.domain.DeviceManager;
import com.zw.video.domain.web.VoiceBand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeEncoder extends MessageToByteEncoder<Object> {

    private Logger logger = LoggerFactory.getLogger(RealTimeEncoder.class);

    private DeviceManager deviceManager;

    public RealTimeEncoder(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        if(msg instanceof VoiceBand) {
            List<byte[]> list =  new VoiceBandEncode((VoiceBand) msg).getBytes(deviceManager.getDevice(((VoiceBand)msg).getDeviceKey()));
            // Packets are written back to back in list order into a single output buffer.
            for(byte[] bytes : list){
                out.writeBytes(bytes);
            }
        }
    }
}
