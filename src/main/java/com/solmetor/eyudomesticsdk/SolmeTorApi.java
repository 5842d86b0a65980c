/*
 * Opens the server's customer support page for one user in whatever app handles a view intent. The
 * address is built on KrealURL, which must end in a slash for the path to join correctly.
 */
package com.solmetor.eyudomesticsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solmetor.eyudomesticsdk.requests.NetWorkConst;

public class SolmeTorApi {

    /**
     * Opens the support page in the browser for the given user.
     */
    public static void openCustomPage(Context context, String uid, String account, String type, String region, boolean fullScreen) {
        // appendQueryParameter encodes each value, so an account holding spaces or & stays one
        // parameter; fullScreen is sent as "true" or "false".
        Uri uri = Uri.parse(NetWorkConst.KrealURL + "sys/Customer/index").buildUpon()
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("account", account)
                .appendQueryParameter("type", type)
                .appendQueryParameter("region", region)
                .appendQueryParameter("fullScreen", String.valueOf(fullScreen))
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The dialog's context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
