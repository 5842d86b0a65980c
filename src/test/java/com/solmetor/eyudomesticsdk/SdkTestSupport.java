package com.solmetor.eyudomesticsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.solmetor.eyudomesticsdk.activity.ResourceUtil;
import com.solmetor.eyudomesticsdk.requests.NetWorkConst;
import com.solmetor.eyudomesticsdk.sdk.controller.EyuPlayerHelp;
import com.solmetor.eyudomesticsdk.sdk.widget.EyuPlayerHelpDialog;
import com.tsy.sdk.myokhttp.MyOkHttp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Joins the SDK to each Robolectric test as a game does, and waits for its reports.
 */
public final class SdkTestSupport {

    /**
     * A logged-in user and a fresh SDK for this test's Application: utilcodex's Utils and the
     * SDK's singletons are statics that outlive a test.
     */
    public static void reset(String uid) throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance().put(NetWorkConst.kEYU_USER_ID, uid);
        SPUtils.getInstance().put(NetWorkConst.kEYU_USER_TOKEN, "token-" + uid);
        SPUtils.getInstance().put(NetWorkConst.kEYU_ACCOUNT, "account-" + uid);
        field(EyuPlayerHelp.class, "instance").set(null, null);
        EyuPlayerHelpDialog.isFirstTimeShowDialog = true;
    }

    /**
     * Runs the main looper until no request is in flight and nothing is due now.
     */
    public static void settle() throws Exception {
        Dispatcher calls = ((OkHttpClient) field(MyOkHttp.class, "client").get(null)).dispatcher();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 2000; i++) {
            main.idle();
            if (calls.runningCallsCount() == 0 && main.isIdle()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("requests still in flight");
    }

    /**
     * Lets the seconds pass on the main looper one by one, as on a device, answering reports as
     * they go.
     */
    public static void pass(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    public static <T extends View> T view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id));
    }

    public static CharSequence text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
