/*
 * Thin wrapper that sends SDK info messages to Android's log.
 */
package com.hw.hwadssdk;

import android.util.Log;

/**
 * SDK日志输出
 */
public class HwLogManager {

    /**
     * 输出info级别日志
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
