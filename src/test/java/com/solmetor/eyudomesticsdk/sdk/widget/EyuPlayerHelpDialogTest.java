/*
 * Checks each kind of dialog that EyuPlayerHelp.show opens for a type and message, with no server:
 * its texts, red spans, button labels and what a click does. setUp resets the SDK, including the
 * flag for the first showing, so counting showings starts afresh in every test.
 */
package com.solmetor.eyudomesticsdk.sdk.widget;

import static com.solmetor.eyudomesticsdk.SdkTestSupport.pass;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.settle;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.text;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.solmetor.eyudomesticsdk.SdkTestSupport;
import com.solmetor.eyudomesticsdk.activity.ResourceUtil;
import com.solmetor.eyudomesticsdk.sdk.controller.EyuPlayerHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EyuPlayerHelpDialogTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset("u1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows through the SDK's entry point and returns the dialog Robolectric saw last, the one
     * just shown.
     */
    private EyuPlayerHelpDialog show(int type, String msg) {
        EyuPlayerHelp.getInstance().show(activity, type, msg);
        return (EyuPlayerHelpDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the colour of the first foreground span over the first place where part occurs; a
     * missing part or span makes the lookup throw, failing the test.
     */
    private static int red(Spanned text, String part) {
        int start = text.toString().indexOf(part);
        return text.getSpans(start, start + part.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void payNoticeShowsTheServerTextWithAmountsInRedAndGoesBackToTheGame() {
        String msg = "未满18周岁的用户，单次充值不得超过50元，每月累计不得超过200元。";
        EyuPlayerHelpDialog dialog = show(EyuPlayerHelp.TYPE_STOP_LIMIT_PAY, msg);

        Spanned text = (Spanned) text(dialog, "tv_limit_tips");
        // Server text is shown as given, with only the amounts in red, no countdown line, and a
        // back-to-game button that just closes the dialog.
        assertEquals(msg, text.toString());
        assertEquals(Color.RED, red(text, "50元"));
        assertEquals(Color.RED, red(text, "200元"));
        assertEquals(View.GONE, view(dialog, "tv_dimiss_tips").getVisibility());
        assertEquals("回到游戏", text(dialog, "btn_logout").toString());
        view(dialog, "btn_logout").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void payNoticeWithoutServerTextShowsTheRulesAndFromTheSecondShowingClosesAfterFiveSeconds() throws Exception {
        EyuPlayerHelpDialog first = show(EyuPlayerHelp.TYPE_STOP_FORBIT_PAY, null);
        // Without server text the first showing since reset shows the eyu_pay_frobid rules, and
        // its close icon dismisses it.
        assertEquals(activity.getString(ResourceUtil.getStringId(activity, "eyu_pay_frobid")), text(first, "tv_limit_tips").toString());
        view(first, "iv_close").performClick();
        assertFalse(first.isShowing());

        EyuPlayerHelpDialog second = show(EyuPlayerHelp.TYPE_STOP_LIMIT_DANBI_PAY, null);
        // settle() runs what showing posted, so the countdown reads 5 seconds; the dialog is still
        // open after 4 seconds and closes at 5.
        settle();
        Spanned countdown = (Spanned) text(second, "tv_dimiss_tips");
        assertTrue(countdown.toString().endsWith("5秒"));
        assertEquals(Color.RED, red(countdown, "5秒"));
        pass(4);
        assertTrue(second.isShowing());
        pass(1);
        assertFalse(second.isShowing());
    }

    @Test
    public void tipShowsTheFifteenMinuteNoticeWithOk() {
        EyuPlayerHelpDialog dialog = show(EyuPlayerHelp.TYPE_TIPS, null);

        // Only the 不足15分钟 part is red; the support line is hidden and the button reads 确定.
        assertEquals(Color.RED, red((Spanned) text(dialog, "tv_limit_tips"), "不足15分钟"));
        assertEquals(View.GONE, view(dialog, "tv_normal_tips").getVisibility());
        assertEquals("确定", text(dialog, "btn_logout").toString());
    }

    @Test
    public void supportLineOpensTheSupportPageForTheUser() {
        EyuPlayerHelpDialog dialog = show(EyuPlayerHelp.TYPE_STOP_LIMIT, null);
        assertEquals("退出登录", text(dialog, "btn_logout").toString());
        Spanned support = (Spanned) text(dialog, "tv_normal_tips");
        assertEquals(1, support.getSpans(24, support.length(), UnderlineSpan.class).length);

        // Clicking the support line starts a view intent carrying the uid and account that reset
        // stored, and leaves the dialog open.
        view(dialog, "tv_normal_tips").performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri page = intent.getData();
        assertEquals("u1", page.getQueryParameter("uid"));
        assertEquals("account-u1", page.getQueryParameter("account"));
        assertTrue(dialog.isShowing());
    }
}
