/*
 * The example: a game's part in using the SDK, run under Robolectric against the stand-in server
 * (stubs/), printing what the player sees. Run it with: mvn -q test -Dtest=EyuExample
 */
package com.solmetor.eyudomesticsdk.example;

import static com.solmetor.eyudomesticsdk.SdkTestSupport.pass;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.settle;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.solmetor.eyudomesticsdk.requests.NetWorkConst;
import com.solmetor.eyudomesticsdk.sdk.controller.EyuPlayerHelp;
import com.solmetor.eyudomesticsdk.server.AddictedReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class EyuExample {

    @Test
    public void play() throws Exception {
        AddictedReportServer server = new AddictedReportServer(0);
        server.setLimitTime(120);
        // No curfew, so that the run reaches the daily limit at any hour.
        server.setCurfew(0, 0);
        server.start();
        NetWorkConst.KrealURL = server.url();

        // The game starts utilcodex, logs the player in and hands the SDK its Application.
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance().put(NetWorkConst.kEYU_USER_ID, "player1");
        SPUtils.getInstance().put(NetWorkConst.kEYU_USER_TOKEN, "token1");
        EyuPlayerHelp.getInstance().register(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EyuPlayerHelp.getInstance().getAddTime(activity, 0, EyuPlayerHelp.TYPE_STOP_LOGIN);
        settle();
        System.out.println("登录: player1, 今日可玩 120 秒");

        pass(120);
        Dialog dentify = print(ShadowDialog.getLatestDialog());
        String birthday = LocalDate.now().minusYears(12).format(DateTimeFormatter.BASIC_ISO_DATE);
        ((EditText) view(dentify, "et_name")).setText("小明");
        ((EditText) view(dentify, "et_idcard")).setText("110101" + birthday + "0012");
        System.out.println("输入: 小明 110101" + birthday + "0012");
        view(dentify, "btn_submit").performClick();
        settle();
        print(ShadowDialog.getLatestDialog());

        EyuPlayerHelp.getInstance().show(activity, EyuPlayerHelp.TYPE_STOP_LIMIT_PAY,
                "未满18周岁的用户，单次充值不得超过50元，每月累计不得超过200元。");
        print(ShadowDialog.getLatestDialog());
        server.stop();
    }

    /**
     * Prints the dialog's visible texts, top to bottom, with a hint in brackets for an empty field.
     */
    private static Dialog print(Dialog dialog) {
        StringBuilder seen = new StringBuilder("[" + dialog.getClass().getSimpleName() + "]");
        texts(dialog.getWindow().getDecorView(), seen);
        System.out.println(seen);
        return dialog;
    }

    private static void texts(View view, StringBuilder seen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            seen.append("\n  ").append(textView.length() > 0 ? textView.getText() : "[" + textView.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), seen);
            }
        }
    }
}
