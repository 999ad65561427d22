/*
 * Shared constants: ffmpeg command fragments for G.726 audio conversion, the two
 * conversion-direction flags, unsigned 8-, 16- and 32-bit masks, a per-element buffer length cap,
 * the GBK charset used for text, and the 0xFE01 to 0xFE07 real-time video message identifiers.
 */
package com.zw.video.util;

import java.nio.charset.Charset;

/**
 * @Description : 常量存放类
 */
public class ConstantUtil {

    /**
     * ffmpeg命令
     */
    public final static String FFMPEG_CONVERT_G726_AUDIO_COMMAND_HEAD = "ffmpeg -re -i ";
    /**
     * Output options: G.726 audio at a 32000 Hz sample rate, one channel, WAV container format.
     */
    public final static String FFMPEG_CONVERT_G726_AUDIO_COMMAND_BODY_OUTPUT = " -vprofile baseline -acodec g726 -ar 32000 -strict -2 -ac 1 -f wav  -q 10";
    public final static String FFMPEG_CONVERT_G726_AUDIO_COMMAND_BODY_INPUT = " -vprofile baseline -acodec wav -ar 32000 -strict -2 -ac 1 -f wav  -q 10";

    /**
     * 窗口音频预留转化类型
     * ffmpeg
     */
    public final static int AUDIO_OUTPUT_TYPE = 1;

    /**
     * 窗口音频转化成为原始音频
     */
    public final static int AUDIO_INPUT_TYPE = 0;

    /**
     * 8位二进制的最大值
     */
    public final static int BYTE = 0xFF;

    /**
     * 16位二进制的最大值
     */
    public final static int SHORT = 0xFFFF;

    /**
     * 32位二进制的最大值
     */
    public final static long INT = 0xFFFFFFFFL;

    /**
     * 单个元素最大值
     */
    public final static int BUFF_ITEM_MAX_LEN = 80000;

    /**
     * 转换字符时的字符集
     */
    public final static Charset T808_STRING_CODE = Charset.forName("GBK");

    /**
     * The video message identifiers run consecutively from 0xFE01 to 0xFE07, so each one must stay
     * distinct from its neighbours.
     */
    public static final int RTP_REAL_TIME_VIDEO = 0xFE01;

    public static final int PUSH_REAL_TIME_VIDEO = 0xFE02;

    public static final int CLOSE_REAL_TIME_VIDEO = 0xFE03;

    public static final int RESP_REAL_TIME_VIDEO = 0xFE04;

    public static final int PAUSE_REAL_TIME_VIDEO = 0xFE05;

    public static final int RECOVERY_REAL_TIME_VIDEO = 0xFE06;

    public static final int RESP_809_TIME_VIDEO = 0xFE07;
}
