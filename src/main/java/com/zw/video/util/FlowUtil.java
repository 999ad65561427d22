/*
 * Turns a byte count into a JSON object holding a unit ("GB", "MB" or "KB") and a value to two
 * decimals, trying the largest unit first.
 */
package com.zw.video.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

/**
 * @Description : 转换流量大小类
 */
public class FlowUtil {
    public static JSONObject getFlowSize(long mFilesize) {
        BigDecimal fileszie = new BigDecimal(mFilesize);
        JSONObject returnValueJson = new JSONObject();
        BigDecimal gmegabyte = new BigDecimal(1024 * 1024 * 1024);
        // Rounding mode 0 rounds away from zero, so 1073741825 bytes gives 1.01, not 1.00.
        float returnValue = fileszie.divide(gmegabyte, 2, 0).floatValue();
        // Strictly greater, so exactly 1 GB (1.00) falls through and is reported as 1024.00 MB.
        if (returnValue > 1) {
            returnValueJson.put("type", "GB");
            returnValueJson.put("value", returnValue);
            return returnValueJson;
        }
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        returnValue = fileszie.divide(megabyte, 2, 0).floatValue();
        if (returnValue > 1) {
            returnValueJson.put("type", "MB");
            returnValueJson.put("value", returnValue);
            return returnValueJson;
        }
        BigDecimal kilobyte = new BigDecimal(1024);
        // Anything below the MB test ends here, including zero (0.00); 500 bytes gives 0.49 KB.
        returnValue = fileszie.divide(kilobyte, 2, 0).floatValue();
        returnValueJson.put("type", "KB");
        returnValueJson.put("value", returnValue);
        return returnValueJson;
    }
}
