/*
 * Drives EyuPlayerHelp as a game would, against an AddictedReportServer, and checks counting of
 * play time, reports, and the identify and stop dialogs. Each test starts from a fresh SDK
 * singleton and user u1, registered on the Application with no curfew. Time passes through pass()
 * on Robolectric's main looper, and settle() waits until every reply is handled, so asserts see
 * the state after the server has answered. Tests that need exact replies point KrealURL at a
 * MockWebServer instead, whose queued bodies are served in order.
 */
package com.solmetor.eyudomesticsdk.sdk.controller;

import static com.solmetor.eyudomesticsdk.SdkTestSupport.pass;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.settle;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.text;
import static com.solmetor.eyudomesticsdk.SdkTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.SPUtils;
import com.solmetor.eyudomesticsdk.SdkTestSupport;
import com.solmetor.eyudomesticsdk.activity.ResourceUtil;
import com.solmetor.eyudomesticsdk.core.base.bean.RealNameInfo;
import com.solmetor.eyudomesticsdk.requests.NetWorkConst;
import com.solmetor.eyudomesticsdk.server.AddictedReportServer;
import com.solmetor.eyudomesticsdk.sdk.widget.EyuDentifyDialog;
import com.solmetor.eyudomesticsdk.sdk.widget.EyuPlayerHelpDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The monitor, as register() joins EyuPlayerHelp to the game, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EyuPlayerHelpTest {

    /**
     * A well-formed reply for an unidentified minor: allowed, nothing played yet, a 5400-second
     * limit, real name needed but not given; one test removes a single field from it.
     */
    private static final String MINOR_REPLY = "{\"result\":1,\"data\":{\"isAdult\":0,\"isAllow\":1,\"playTime\":0,"
            + "\"limitTime\":5400,\"isNeedRealName\":1,\"isRealName\":0}}";

    private AddictedReportServer server;
    private ActivityController<Activity> game;
    private Activity activity;
    private EyuPlayerHelp help;

    @Before
    public void setUp() throws Exception {
        server = new AddictedReportServer(0);
        // An empty curfew window keeps results independent of the hour the tests run; one test
        // widens it to the whole day.
        server.setCurfew(0, 0);
        server.start();
        // KrealURL points at this server before the SDK is reset and registered, so the first
        // report goes there.
        NetWorkConst.KrealURL = server.url();
        // Reset comes before getInstance so that the instance left by an earlier test, with its
        // state, isn't reused.
        SdkTestSupport.reset("u1");
        help = EyuPlayerHelp.getInstance();
        help.register(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume after register(), so the SDK
        // sees a game in the foreground.
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends one report of timeLen seconds with the given type and waits until its reply has been
     * handled.
     */
    private void report(int timeLen, int type) throws Exception {
        help.getAddTime(activity, timeLen, type);
        settle();
    }

    /**
     * A login is a zero-second report of type TYPE_STOP_LOGIN; its reply decides whether counting
     * starts.
     */
    private void login() throws Exception {
        report(0, EyuPlayerHelp.TYPE_STOP_LOGIN);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A stop dialog shows the named string as its tip, offers only logging out and has no close
     * icon, so the player can't go back to the game.
     */
    private void assertStopDialog(String stringName) {
        EyuPlayerHelpDialog dialog = (EyuPlayerHelpDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(ResourceUtil.getStringId(activity, stringName)), text(dialog, "tv_limit_tips").toString());
        assertEquals("退出登录", text(dialog, "btn_logout").toString());
        assertEquals(View.GONE, view(dialog, "iv_close").getVisibility());
    }

    /**
     * Enters a name and an ID number for someone of that age in the identify dialog and submits them.
     */
    private static void identify(EyuDentifyDialog dialog, int age) throws Exception {
        // The ID number is 110101, then the yyyyMMdd birthday exactly age years before today, then
        // four digits, so the server sees someone who has just turned that age.
        String birthday = LocalDate.now().minusYears(age).format(DateTimeFormatter.BASIC_ISO_DATE);
        ((EditText) view(dialog, "et_name")).setText("张三");
        ((EditText) view(dialog, "et_idcard")).setText("110101" + birthday + "1234");
        view(dialog, "btn_submit").performClick();
        settle();
    }

    /**
     * Plays a minor up to a limit of one minute, where the identify dialog opens.
     */
    private EyuDentifyDialog identifyDialogAtTheLimit() throws Exception {
        // At a 60-second limit the identify dialog is expected, whereas at 30 seconds the stop
        // dialog comes directly.
        server.setLimitTime(60);
        login();
        pass(60);
        EyuDentifyDialog dialog = (EyuDentifyDialog) latestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void lifecycleCallbacksPauseTheCountInTheBackgroundAndResumeIt() throws Exception {
        login();
        pass(30);
        // Going to the background reports the 30 seconds played, so the server holds them before
        // any background time passes.
        game.pause().stop();
        settle();
        assertEquals(30, server.getPlayTime("u1"));

        // After 600 seconds in the background and 30 in the foreground the counter reads 30, not
        // 630 or 60, and the server still holds only the 30 of the pause report.
        pass(600);
        game.restart().resume();
        settle();
        pass(30);
        assertEquals(30, help.getStartTime());
        assertEquals(30, server.getPlayTime("u1"));
    }

    @Test
    public void loginStartsTheMonitorForAMinorAndNotForAnAdult() throws Exception {
        // u1 has not identified, so it counts as a minor and its counter runs.
        login();
        pass(30);
        assertEquals(30, help.getStartTime());

        // Switching the stored id to u2 and identifying it as 30 years old makes the next login an
        // adult's, for which the counter stays at 0.
        SPUtils.getInstance().put(NetWorkConst.kEYU_USER_ID, "u2");
        // A bare RealNameInfo has isForceRealName 0, so the dialog is closable; a null callback is
        // allowed because the dialog checks for it.
        help.showDentifyDialog(new RealNameInfo(), null);
        identify((EyuDentifyDialog) latestDialog(), 30);
        login();
        pass(30);
        assertEquals(0, help.getStartTime());
    }

    @Test
    public void playTimeIsKeptPerUserAndDay() throws Exception {
        login();
        pass(60);
        assertEquals(60, help.getStartTime());
        String today = LocalDate.now().toString();
        // Play time is stored in the eyu_playtime preferences under the user id as
        // date#milliseconds: 60 seconds today is today + "#60000".
        SharedPreferences sp = activity.getSharedPreferences("eyu_playtime", Context.MODE_PRIVATE);
        assertEquals(today + "#60000", sp.getString("u1", ""));

        SPUtils.getInstance().put(NetWorkConst.kEYU_USER_ID, "u2");
        // A user with no entry reads 0, and so does an entry dated yesterday, so the count starts
        // afresh each day.
        assertEquals(0, help.getStartTime());
        sp.edit().putString("u2", LocalDate.now().minusDays(1) + "#60000").commit();
        assertEquals(0, help.getStartTime());
    }

    @Test
    public void limitWithLessThanAMinuteLeftReportsThePendingTimeAndStopsWithoutIdentifying() throws Exception {
        // With 30 seconds allowed, reaching the limit reports all 30 and goes straight to the stop
        // dialog without identifying.
        server.setLimitTime(30);
        login();
        pass(30);

        assertEquals(30, server.getPlayTime("u1"));
        assertStopDialog("eyu_time_duration_tips");
    }

    @Test
    public void identifyDialogAtTheLimitLeadsAMinorToTheStop() throws Exception {
        EyuDentifyDialog dialog = identifyDialogAtTheLimit();
        // At the limit the identify dialog is forced: it can't be cancelled and has no close icon.
        assertFalse(Shadows.shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, view(dialog, "iv_close").getVisibility());

        // Identifying as 10 years old closes it and leads to the stop dialog.
        identify(dialog, 10);

        assertFalse(dialog.isShowing());
        assertStopDialog("eyu_time_duration_tips");
    }

    @Test
    public void identifyingAsAnAdultAtTheLimitDoesNotStop() throws Exception {
        EyuDentifyDialog dialog = identifyDialogAtTheLimit();

        // An adult identity closes the dialog and opens nothing else, so the latest dialog is
        // still the identify one.
        identify(dialog, 30);

        assertFalse(dialog.isShowing());
        assertSame(dialog, latestDialog());
    }

    @Test
    public void identifyDialogRefusesAnEmptyFieldBeforeSendingAnything() throws Exception {
        // A MockWebServer with nothing queued counts requests, showing that none was sent while
        // the ID field was empty.
        MockWebServer mock = new MockWebServer();
        NetWorkConst.KrealURL = mock.url("/").toString();
        EyuDentifyDialog dialog = new EyuDentifyDialog(activity);
        dialog.show();
        ((EditText) view(dialog, "et_name")).setText("张三");

        view(dialog, "btn_submit").performClick();
        settle();

        assertEquals("姓名和身份证号码不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mock.getRequestCount());
        assertTrue(dialog.isShowing());
        mock.shutdown();
    }

    @Test
    public void curfewStopsTheMonitorWithTheCurfewDialog() throws Exception {
        // A curfew from 0 to 24 covers every hour, so the login reply already stops the monitor
        // with the curfew tip, and 30 seconds later nothing has been counted.
        server.setCurfew(0, 24);
        login();
        assertStopDialog("eyu_time_limit_tips");

        pass(30);
        assertEquals(0, help.getStartTime());
    }

    @Test
    public void pauseReportUpdatesTheLimitAndServerTimeAndResumeRefreshesThem() throws Exception {
        login();
        pass(40);
        // The limit drops to 50 between reports, so only the pause reply can bring it to the SDK;
        // with 40 already reported, the stop comes 10 seconds after resuming.
        server.setLimitTime(50);
        game.pause().stop();
        settle();
        assertEquals(40, server.getPlayTime("u1"));

        game.restart().resume();
        settle();
        pass(30);
        // Only the 10 seconds left of the new limit are reported.
        assertEquals(50, server.getPlayTime("u1"));
        assertStopDialog("eyu_time_duration_tips");
    }

    @Test
    public void pauseReportIsZeroWhenTheServerHasAlreadyMetTheLimit() throws Exception {
        server.setLimitTime(60);
        login();
        pass(20);
        // A direct report of 100 seconds puts the server past its 60-second limit while the
        // counter is at 20; the next report adds nothing, leaving 100, and stops play.
        report(100, EyuPlayerHelp.TYPE_STOP_ONRESUME);
        pass(10);

        assertEquals(100, server.getPlayTime("u1"));
        assertStopDialog("eyu_time_duration_tips");
    }

    @Test
    public void repliesWithoutIsAdultOrLimitTimeStopTheMonitorAndAnotherResultLeavesIt() throws Exception {
        MockWebServer mock = new MockWebServer();
        NetWorkConst.KrealURL = mock.url("/").toString();
        // A minor login then a result 0: a reply other than 1 leaves the running counter as it
        // was, so it reads 30 after 30 seconds.
        mock.enqueue(new MockResponse().setBody(MINOR_REPLY));
        mock.enqueue(new MockResponse().setBody("{\"result\":0,\"msg\":\"busy\"}"));
        login();
        report(0, EyuPlayerHelp.TYPE_STOP_ONRESUME);
        pass(30);
        assertEquals(30, help.getStartTime());

        // Each round serves a full minor login, then the same reply without isAdult or without
        // limitTime; either gap stops the monitor, leaving the counter at 0. The removed text is
        // the assertion message, naming the failing case.
        for (String missing : new String[]{"\"isAdult\":0,", "\"limitTime\":5400,"}) {
            mock.enqueue(new MockResponse().setBody(MINOR_REPLY));
            mock.enqueue(new MockResponse().setBody(MINOR_REPLY.replace(missing, "")));
            login();
            report(0, EyuPlayerHelp.TYPE_STOP_ONRESUME);
            pass(30);
            assertEquals(missing, 0, help.getStartTime());
        }
        mock.shutdown();
    }

    @Test
    public void resetStopsMonitoringClosesTheDialogsAndCancelsTheReport() throws Exception {
        server.setLimitTime(30);
        login();
        pass(30);
        Dialog stopDialog = latestDialog();
        server.setLimitTime(5400);
        login();
        help.showDentifyDialog(new RealNameInfo(), null);
        Dialog dentifyDialog = latestDialog();

        // The login report is still in flight when resetPlayGameMonitor runs, so its reply must
        // not restart the counter; both open dialogs must close too.
        help.getAddTime(activity, 0, EyuPlayerHelp.TYPE_STOP_LOGIN);
        help.resetPlayGameMonitor();
        settle();
        pass(30);

        assertFalse(stopDialog.isShowing());
        assertFalse(dentifyDialog.isShowing());
        assertEquals(0, help.getStartTime());
    }

    @Test
    public void failedReportAllowsPlayAgainAndChangesNothingElse() throws Exception {
        server.setCurfew(0, 24);
        login();
        Dialog curfewDialog = latestDialog();
        // With the server stopped the next login fails, yet starting the monitor by hand with 5400
        // and 0 counts normally and opens no new dialog.
        server.stop();

        login();
        help.playGameMonitor(activity, 5400, 0);
        pass(30);

        assertEquals(30, help.getStartTime());
        assertSame(curfewDialog, latestDialog());
    }
}
