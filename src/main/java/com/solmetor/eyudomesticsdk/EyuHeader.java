/*
 * Builds the common parameters that request bodies start from; EyuDentifyDialog adds its own
 * fields and a sign to the map returned here.
 */
package com.solmetor.eyudomesticsdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class EyuHeader {

    /**
     * What every request carries: the app's package name, its version name and the platform.
     */
    public static HashMap<String, String> getPublickHeader(Context context) {
        HashMap<String, String> header = new HashMap<>();
        header.put("packageName", context.getPackageName());
        try {
            header.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup still yields a version key, with an empty value, so the set of
            // signed keys stays the same.
            header.put("version", "");
        }
        header.put("platform", "android");
        return header;
    }
}
