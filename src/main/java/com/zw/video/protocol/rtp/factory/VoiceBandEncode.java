/*
 * Encodes a VoiceBand into packets in the frame layout that RTPCheckDecoder parses. The layout is
 * a 24-byte header, then a 2-byte payload length, then the payload. The header is built once. Each
 * packet then patches its sequence number at bytes 6 to 7 and its sub-package sign into the low
 * nibble of byte 15. A payload over 950 bytes is split into chunks of at most 950, marked first
 * (1), middle (3) and last (2). A smaller payload goes out as one atomic packet with sign 0. Each
 * packet takes its sequence number from the device stream.
 */
package com.zw.video.protocol.rtp.factory;

import com.zw.video.domain.rtp.DeviceStream;
import com.zw.video.domain.web.VoiceBand;
import com.zw.video.util.CoderUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

public class VoiceBandEncode {

    private VoiceBand voiceBand;

    public VoiceBandEncode(VoiceBand voiceBand) {
        this.voiceBand = voiceBand;
    }

    public List<byte[]> getBytes(DeviceStream device) {
        ByteBuf headBuf = Unpooled.buffer(24);
        //0-3 标识位
        headBuf.writeInt(0x30316364);
        //4 V P X CC
        headBuf.writeByte(0x81);
        //5 M PT
        /**
         *   1 0 0 0 0 0 0 0
         *   第一位 M 第二到第八位 PT
         */
        int mpt = (voiceBand.getDataFrameSign() << 7) + voiceBand.getLoadType();
        headBuf.writeByte(mpt);

        Integer msgSn = null;
        //6-7 0x0000占位符
        headBuf.writeShort(0);
        //8-13
        headBuf.writeBytes(CoderUtil.stringToBcd(voiceBand.getSimCard()));
        //14
        headBuf.writeByte(voiceBand.getLogicChannelId());
        //15
        int dataTypeAndSubSign, type = (voiceBand.getDataType() << 4);
        headBuf.writeByte(type);

        //16-23
        headBuf.writeLong(voiceBand.getTimestamp());

        byte[] headBytes = new byte[24];
        // Copying the header into an array lets each packet patch bytes 6, 7 and 15 on its own
        // copy.
        headBuf.readBytes(headBytes);

        byte[] data = voiceBand.getData();
        int len = data.length;

        int dataLen = 0;
        List<byte[]> list = new ArrayList<>();
        byte[] msgBytes = null, dataBytes = null;

        // Example: 2000 bytes gives three packets of 950 (sign 1), 950 (sign 3) and 100 (sign 2).
        // Exactly 950 bytes stays a single atomic packet.
        if(len > 950){
            ByteBuf dataBuf = Unpooled.buffer(len);
            dataBuf.writeBytes(data);

            while(dataBuf.readableBytes() > 0){
                // getMsgSn is called once per packet, so every chunk gets its own sequence value.
                msgSn = device.getMsgSn();
                // 是否还需继续分包
                if(dataBuf.readableBytes() > 950){
                    dataLen = 950;
                    // 0x01：分包处理时的第一个包
                    if(list.isEmpty()){
                        dataTypeAndSubSign = type + 0x01;
                    }
                    //0x03：分包处理时的中间包
                    else {
                        dataTypeAndSubSign = type + 0x03;
                    }

                    headBytes[15] = (byte) dataTypeAndSubSign;
                } else {
                    dataLen = dataBuf.readableBytes();
                    //0x02：分包处理时的最后一个包
                    dataTypeAndSubSign = type + 0x02;
                    headBytes[15] = (byte) dataTypeAndSubSign;
                }
                dataBytes = new byte[dataLen];
                dataBuf.readBytes(dataBytes);

                msgBytes = new byte[26 + dataLen];
                System.arraycopy(headBytes, 0, msgBytes, 0, 24);
                //6-7 包序号
                msgBytes[6] = (byte) ((msgSn & 0xFF00) >> 8);
                msgBytes[7] = (byte) (msgSn & 0x00FF);

                //每包标识外层加一层数据长度2位
                msgBytes[24] = (byte) ((dataLen & 0xFF00) >> 8);
                msgBytes[25] = (byte) (dataLen & 0x00FF);

                System.arraycopy(dataBytes, 0, msgBytes, 26, dataLen);

                list.add(msgBytes);


            }
            dataBuf.release();

        } else {//原子包处理

            // An atomic packet takes exactly one sequence number.
            msgSn = device.getMsgSn();

            // 0x00：原子包
            dataTypeAndSubSign = type;
            headBytes[15] = (byte) dataTypeAndSubSign;

            msgBytes = new byte[26 + len];
            System.arraycopy(headBytes, 0, msgBytes, 0, 24);
            //6-7 包序号
            msgBytes[6] = (byte) ((msgSn & 0xFF00) >> 8);
            msgBytes[7] = (byte) (msgSn & 0x00FF);

            //每包标识外层加一层数据长度2位
            msgBytes[24] = (byte) ((len & 0xFF00) >> 8);
            // The length is at most 950 here, so it fits the 2-byte field.
            msgBytes[25] = (byte) (len & 0x00FF);

            System.arraycopy(data, 0, msgBytes, 26, len);

            list.add(msgBytes);
        }
        headBuf.release();
        return list;
    }
}
