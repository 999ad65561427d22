/*
 * Hex dumps for logging: the readable bytes of a buffer, left unread, or the whole of a byte
 * array.
 */
package com.zw.video.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * @Description : 日志用的十六进制转换类
 */
public class ConverUtil {

    /**
     * 可读字节的十六进制串, 不移动读指针
     */
    public static String getHexBuf(ByteBuf buf) {
        return ByteBufUtil.hexDump(buf);
    }

    public static String getHexBytes(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes);
    }
}
