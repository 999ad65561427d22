/*
 * Checks how FlowUtil.getFlowSize picks its unit: 1536 bytes is 1.5 KB, 1 GiB is reported as 1024
 * MB rather than 1 GB, and 3 GiB is 3 GB.
 */
package com.zw.video.util;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FlowUtilTest {

    @Test
    void picksTheLargestUnitAboveOne() {
        assertFlow("KB", 1.5f, 1536);
        assertFlow("MB", 1024f, 1024L * 1024 * 1024);
        assertFlow("GB", 3f, 3L * 1024 * 1024 * 1024);
    }

    private static void assertFlow(String type, float value, long bytes) {
        JSONObject flow = FlowUtil.getFlowSize(bytes);
        assertEquals(type, flow.getString("type"));
        assertEquals(value, flow.getFloatValue("value"));
    }
}
