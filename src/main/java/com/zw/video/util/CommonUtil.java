/*
 * Process-wide receive and send counters; increments and the reset all lock on the class.
 */
package com.zw.video.util;

/**
 * @Description : 公共方法类
 */
public class CommonUtil {

    private static Long recvCount = 0L;
    private static Long sendCount = 0L;

    public static synchronized void setRecvCount() {
        recvCount++;
    }

    public static synchronized void setSendCount() {
        sendCount++;
    }

    /**
     * Both counters are reset under one lock, so no increment lands between the two assignments.
     */
    public static synchronized void clear() {
        recvCount = 0L;
        sendCount = 0L;
    }

    public static Long getRecvCount() {
        return recvCount;
    }

    public static Long getSendCount() {
        return sendCount;
    }
}
