/*
 * Signs a request's parameters so the server can check them; EyuDentifyDialog calls it after
 * adding every other field it sends.
 */
package com.solmetor.eyudomesticsdk;

import com.blankj.utilcode.util.EncryptUtils;

import java.util.Map;
import java.util.TreeMap;

public class EyuTool {

    /**
     * MD5 hex of the parameters sorted by key, as k=v joined by &.
     */
    public static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by natural String order, so {b=2, a=1} gives "a=1&b=2" whatever
        // order the given map has.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return EncryptUtils.encryptMD5ToString(sb.toString()).toLowerCase();
    }
}
