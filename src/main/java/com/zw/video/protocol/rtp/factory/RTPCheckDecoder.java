/*
 * Collects incoming bytes in a private buffer and parses frames that start with the ASCII tag
 * "01cd". Each frame has a fixed header, two optional interval fields, a length, and a payload.
 * Every complete frame becomes a Message whose head holds the SIM, sequence and channel, with an
 * RtpDataInfo as its body, and is passed to the subclass's decode hook. A non-null result is added
 * to the output list. When a frame is incomplete or the hook returns null, the reader index goes
 * back to the tag so the next call parses the frame again. The buffer and tag index are
 * per-instance state, so each channel needs its own decoder.
 */
package com.zw.video.protocol.rtp.factory;

import com.zw.video.domain.Message;
import com.zw.video.domain.MsgHead;
import com.zw.video.domain.rtp.RtpDataInfo;
import com.zw.video.util.CoderUtil;
import com.zw.video.util.ConstantUtil;
import com.zw.video.util.ConverUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 终端上行消息解码器
 */
public abstract class RTPCheckDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(RTPCheckDecoder.class.getName());

    private ByteBuf buffer = Unpooled.buffer();

    private int headTagIndex = 0;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        try {
            buffer.writeBytes(in);
            //READ WHILE AT LEAST 26 BYTES ARE BUFFERED
            while (buffer.readableBytes() >= 26) {
                // Skips any junk before the tag and leaves the reader just past it. With no tag
                // found, the reader stays put and the bytes stay buffered until the size cap below
                // clears them.
                headTagIndex = findHeadTag(buffer);
                //NO HEAD TAG, THEN STOP READING
                if (headTagIndex == -1) {
                    break;
                } else if (buffer.readableBytes() < 20) {//HEADER NOT YET WHOLE, WAIT FOR MORE DATA
                    buffer.readerIndex(headTagIndex);
                    break;
                } else {//Has HEAD TAG, then go on read

                    Message message = new Message();
                    MsgHead head = new MsgHead();
                    RtpDataInfo rdi = new RtpDataInfo();
                    //V P X CC
                    int vpx = CoderUtil.getByte(buffer);
                    rdi.setVpx(vpx);

                    //M PT
                    int mpt = CoderUtil.getByte(buffer);
                    rdi.setMpt(mpt);
                    // The low 7 bits are the payload type. The high marker bit stays only in mpt.
                    rdi.setLoadType(mpt & 0x7F);
                    rdi.setRequestType(0);
                    //SEQ
                    Integer sequenceNumber = CoderUtil.getShort(buffer);
                    // The sequence number is stored both as the body's device sub size and as the
                    // head's sub number.
                    rdi.setDeviceSubSize(sequenceNumber);
                    //SIM
                    rdi.setSimCardNumber(CoderUtil.getBCDString(buffer, 6));
                    //LOGIC CH
                    rdi.setChannelNumber(CoderUtil.getByte(buffer));
                    //DT DT
                    int type = CoderUtil.getByte(buffer);
                    rdi.setType(type);
                    // The high nibble is the data type. Example: byte 0x31 gives data type 3, and
                    // its low nibble 1 is the sub-package sign that VoiceBandEncode sets.
                    Integer dataType = (type & 0xF0) >> 4;
                    rdi.setDataType(dataType);

                    //TIMESTAMP
                    Long timestamp = CoderUtil.getLong(buffer);
                    rdi.setTimestamp(timestamp);

                    int flowSize = 16;
                    // Six bytes is enough for both interval fields plus the length field, so the
                    // reads below cannot run past the data.
                    if(buffer.readableBytes() < 6){
                        buffer.readerIndex(headTagIndex);
                        break;
                    }

                    // DATA TYPE 0 1 2 帧间隔
                    if (dataType < 3) {
                        //LAST I FRAME INTERVAL [2]
                        Integer lastIFrameInterval = CoderUtil.getShort(buffer);
                        //LAST FRAME INTERVAL [2]
                        Integer lastFrameInterval = CoderUtil.getShort(buffer);

                        rdi.setLastIFrameInterval(lastIFrameInterval);
                        rdi.setLastFrameInterval(lastFrameInterval);
                        flowSize = 20;
                    }

                    //DATA LENGTH [2]
                    rdi.setDataLength(CoderUtil.getShort(buffer));

                    // The payload is not fully buffered, so the reader rewinds to the tag and the
                    // whole header is parsed again on the next call.
                    if (buffer.readableBytes() < rdi.getDataLength()) {
                        buffer.readerIndex(headTagIndex);
                        break;
                    }

                    //总消息长度
                    rdi.setFlowSize(flowSize + rdi.getDataLength());

                    byte[] data = new byte[rdi.getDataLength()];
                    // 读取数据并将读指针后移
                    buffer.readBytes(data);
                    rdi.setData(data);
                    //封装成统一的消息体
                    head.setMsgID(ConstantUtil.RTP_REAL_TIME_VIDEO);
                    head.setMobile(rdi.getSimCardNumber());
                    head.setSubNumber(sequenceNumber);
                    head.setChannelNum(rdi.getChannelNumber());
                    message.setMsgHead(head);
                    message.setMsgBody(rdi);

                    // A null result from the subclass keeps this frame in the buffer for a later
                    // attempt.
                    Object obj = decode(message, ctx);
                    if(obj == null){
                        buffer.readerIndex(headTagIndex);
                        break;
                    }

                    out.add(obj);

                    // Copies only the unread bytes into a new buffer. This drops the consumed
                    // frame and restarts indexes at zero, so the next headTagIndex refers to the
                    // new buffer.
                    buffer = buffer.slice().copy();
                }
            }
            // Clears the whole buffer once unparsed bytes exceed the cap, which bounds memory when
            // no valid frame completes.
            if(buffer.readableBytes() > ConstantUtil.BUFF_ITEM_MAX_LEN){
                buffer.clear();
                log.error("T808接收单条数据超过最大值，疑为垃圾数据，抛弃此部分数据！");
            }
        } catch (Exception ex) {
            // The exception is logged together with the buffer's hex dump. Nothing is added to the
            // output for this call.
            log.error("RTP-A-DECODER:"+ConverUtil.getHexBuf(buffer)+";Exception:"+ex.getMessage(), ex);
        }
    }

    private byte[] getOriginal(ByteBuf in, int tailTagIndex) {
        byte[] bytes = new byte[tailTagIndex];
        in.readBytes(bytes);
        return bytes;
    }

    /**
     * Subclass hook called once per complete frame. Returning null keeps the frame buffered; any
     * other value is added to the decoder output.
     */
    public abstract Object decode(Message message, ChannelHandlerContext ctx);

    /**
     * 查找RTP帧头标识"01cd"，返回其起始索引并将读指针移到其后，未找到返回-1且读指针不动
     */
    private int findHeadTag(ByteBuf in) {
        int ret = -1;
        // The bound i + 4 <= writerIndex means a tag cut off at the end is not matched; it stays
        // buffered until the rest arrives.
        for (int i = in.readerIndex(); i + 4 <= in.writerIndex(); i++) {
            if (in.getByte(i) == (byte) '0' && in.getByte(i + 1) == (byte) '1' && in.getByte(i + 2) == (byte) 'c' && in.getByte(i + 3) == (byte) 'd') {
                //索引前移
                ret = i;
                in.readerIndex(i + 4);
                break;
            }
        }
        return ret;
    }

}
