/*
 * Logs SDK messages at info, verbose or error level, all under the single NetWorkConst.EYUTAG tag
 * so they filter together.
 */
package com.solmetor.eyudomesticsdk.core.base.util;

import android.util.Log;

import com.solmetor.eyudomesticsdk.requests.NetWorkConst;

public class EyuLog {

    public static void i(String msg) {
        Log.i(NetWorkConst.EYUTAG, msg);
    }

    public static void v(String msg) {
        Log.v(NetWorkConst.EYUTAG, msg);
    }

    public static void e(String msg) {
        Log.e(NetWorkConst.EYUTAG, msg);
    }
}
