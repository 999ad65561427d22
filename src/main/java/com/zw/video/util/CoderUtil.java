/*
 * Static helpers for reading unsigned numbers and BCD digit strings from a Netty ByteBuf, each
 * moving the reader index past the bytes it reads, and for packing a SIM number into the six BCD
 * bytes that a packet header carries.
 */
package com.zw.video.util;

import io.netty.buffer.ByteBuf;

/**
 * @Description : 报文字段读写工具类
 */
public class CoderUtil {

    /**
     * 读取1字节无符号数
     */
    public static int getByte(ByteBuf buf) {
        return buf.readUnsignedByte();
    }

    /**
     * 读取2字节无符号数
     */
    public static Integer getShort(ByteBuf buf) {
        return buf.readUnsignedShort();
    }

    /**
     * 读取8字节数
     */
    public static Long getLong(ByteBuf buf) {
        return buf.readLong();
    }

    /**
     * 读取length个BCD字节为数字串, 保留前导0
     */
    public static String getBCDString(ByteBuf buf, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            int b = buf.readUnsignedByte();
            // High nibble then low nibble, each appended as a decimal number, so byte 0x38 gives
            // "38".
            sb.append(b >> 4).append(b & 0x0F);
        }
        return sb.toString();
    }

    /**
     * sim卡号后12位(不足左补0)转为6个BCD字节
     */
    public static byte[] stringToBcd(String mobile) {
        String digits = "000000000000" + mobile;
        // Pads on the left with zeros and keeps the last 12 characters, so 13800138000 becomes
        // 013800138000 and longer numbers lose their leading digits.
        digits = digits.substring(digits.length() - 12);
        byte[] bcd = new byte[6];
        for (int i = 0; i < 6; i++) {
            bcd[i] = (byte) ((Character.digit(digits.charAt(2 * i), 10) << 4) | Character.digit(digits.charAt(2 * i + 1), 10));
        }
        return bcd;
    }
}
