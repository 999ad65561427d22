/*
 * Tests two encoders on an EmbeddedChannel. RealTimeEncoder turns VoiceBand messages into RTP
 * packets after it finds their stream in DeviceManager by the message's device key. T1078Encoder
 * writes buffers and byte arrays out as they are. The outbound bytes are read back and parsed
 * field by field.
 */
package com.zw.video.protocol;

import com.zw.video.domain.DeviceManager;
import com.zw.video.domain.rtp.DeviceStream;
import com.zw.video.domain.web.VoiceBand;
import com.zw.video.protocol.rtp.factory.RealTimeEncoder;
import com.zw.video.protocol.t1078.T1078Encoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class EncoderTest {

    @Test
    void voiceIsOneAtomicPacketUpTo950BytesElseNumberedSubPackets() {
        DeviceManager deviceManager = BeanUtils.instantiateClass(DeviceManager.class);
        DeviceStream stream = new DeviceStream();
        stream.setMobile("13800138000");
        stream.setChannelNumber(1);
        stream.setRequestType(0);
        // The encoder finds this stream by the key 13800138000_1_0, which voice() sets as the
        // device key.
        deviceManager.put(stream);
        EmbeddedChannel channel = new EmbeddedChannel(new RealTimeEncoder(deviceManager));
        byte[] small = data(950);
        byte[] large = data(2000);
        // 950 bytes fit one atomic packet; 2000 bytes are split into 950, 950 and 100, with
        // sequence numbers continuing 1, 2, 3.
        channel.writeOutbound(voice(small), voice(large));

        ByteBuf out = Unpooled.buffer();
        // Joins every outbound buffer, releasing each one, so packet boundaries are checked by
        // parsing rather than by counting buffers.
        for (ByteBuf part; (part = channel.readOutbound()) != null; part.release()) {
            out.writeBytes(part);
        }
        // msgSn, data type with sub-packet flag (atomic, first, middle, last), data length
        int[][] expected = {{0, 0x30, 950}, {1, 0x31, 950}, {2, 0x33, 950}, {3, 0x32, 100}};
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int[] packet : expected) {
            assertEquals("01cd", out.readCharSequence(4, StandardCharsets.US_ASCII).toString());
            assertEquals(0x81, out.readUnsignedByte());
            // High bit set above load type 6.
            assertEquals(0x80 | 6, out.readUnsignedByte());
            assertEquals(packet[0], out.readUnsignedShort());
            // The BCD SIM followed by logical channel 1.
            assertArrayEquals(new byte[]{0x01, 0x38, 0x00, 0x13, (byte) 0x80, 0x00, 1}, ByteBufUtil.getBytes(out.readBytes(7)));
            // 0x30 is type 3 with flag 0; the flags 1, 3 and 2 follow for the split packets.
            assertEquals(packet[1], out.readUnsignedByte());
            // Every split packet repeats the message timestamp, and no interval fields come before
            // the length for this type.
            assertEquals(123456789L, out.readLong());
            assertEquals(packet[2], out.readUnsignedShort());
            payload.writeBytes(ByteBufUtil.getBytes(out.readBytes(packet[2])));
        }
        assertFalse(out.isReadable());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.writeBytes(small);
        sent.writeBytes(large);
        // The payloads put back together must equal both inputs, in order.
        assertArrayEquals(sent.toByteArray(), payload.toByteArray());
    }

    @Test
    void rawStreamEncoderWritesBytesAsTheyAreAndNothingForOtherTypes() {
        EmbeddedChannel channel = new EmbeddedChannel(new T1078Encoder());
        byte[] large = data(1000);
        // A ByteBuf, a byte array and a String, written in one call.
        channel.writeOutbound(Unpooled.wrappedBuffer(new byte[]{1, 2}), large, "text");
        assertArrayEquals(new byte[]{1, 2}, ByteBufUtil.getBytes((ByteBuf) channel.readOutbound()));
        assertArrayEquals(large, ByteBufUtil.getBytes((ByteBuf) channel.readOutbound()));
        // The String gives an empty buffer rather than no output.
        assertFalse(((ByteBuf) channel.readOutbound()).isReadable());
    }

    private static VoiceBand voice(byte[] data) {
        VoiceBand voice = new VoiceBand();
        voice.setDeviceKey("13800138000_1_0");
        voice.setLoadType(6);
        voice.setSimCard("13800138000");
        voice.setLogicChannelId(1);
        voice.setTimestamp(123456789L);
        voice.setData(data);
        return voice;
    }

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Modulo 251 makes bytes that are 256 apart differ, so a chunk placed at the wrong
            // offset changes the comparison.
            data[i] = (byte) (i % 251);
        }
        return data;
    }
}
