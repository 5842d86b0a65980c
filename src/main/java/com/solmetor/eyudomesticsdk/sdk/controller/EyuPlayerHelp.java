/*
 * Tracks how long a player has been in the game and enforces server-set play limits by stopping
 * play or asking for real-name identification. A login report through getAddTime with type 6
 * starts playGameMonitor, which posts monitorRunnable on the main looper. That runnable re-posts
 * itself every 30 seconds, adding wall-clock time to clientplayDuraing until server time plus
 * client time reaches limitTime or the server sends isAllow 0. Activity lifecycle callbacks pause
 * the count when the app goes to the background and resume it when the app returns, and each pause
 * reports elapsed seconds back to the server. All state lives in one process-wide instance, and
 * unreported client time is kept per user in SharedPreferences.
 */
package com.solmetor.eyudomesticsdk.sdk.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.solmetor.eyudomesticsdk.EyuHeader;
import com.solmetor.eyudomesticsdk.EyuTool;
import com.solmetor.eyudomesticsdk.callbacks.EyuApiCallback;
import com.solmetor.eyudomesticsdk.core.base.bean.RealNameInfo;
import com.solmetor.eyudomesticsdk.core.base.util.EyuLog;
import com.solmetor.eyudomesticsdk.core.base.util.ParserJsonUtils;
import com.solmetor.eyudomesticsdk.core.base.util.VeDateUtil;
import com.solmetor.eyudomesticsdk.requests.NetWorkConst;
import com.solmetor.eyudomesticsdk.sdk.widget.EyuDentifyDialog;
import com.solmetor.eyudomesticsdk.sdk.widget.EyuPlayerHelpDialog;
import com.orhanobut.logger.Logger;
import com.tsy.sdk.myokhttp.MyOkHttp;
import com.tsy.sdk.myokhttp.response.JsonResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds every counter in milliseconds; the server sends seconds, which are multiplied by 1000 when
 * stored.
 */
public class EyuPlayerHelp {

    private static volatile EyuPlayerHelp instance = null;
    private SharedPreferences sp;
    private Context context;
    /**
     * Delay between monitor ticks, in milliseconds.
     */
    public static final int CHECK_TIME_TICK = 30 * 1000;
    /**
     * Gates every timing method; while it is false, pauseMonitor, resumeMonitor and moitor do
     * nothing.
     */
    private boolean isMonitoring = false;

    /**
     * Wall-clock time of the last tick, pause or resume; each step adds the time since this mark
     * and then moves the mark forward, so no interval is counted twice.
     */
    private long startGameTimeStemp = 0;
    /**
     * Time played since the last report, which is cleared after each report and each successful
     * server reply.
     */
    private long clientplayDuraing = 0;
    /**
     * Time the server has already recorded, taken from playTime in its reply.
     */
    private long serverPlayDuraing = 0;
    private long playDuraing = 0;
    /**
     * Allowed total play time; reaching it with serverPlayDuraing plus clientplayDuraing triggers
     * the stop.
     */
    private long limitTime = 0;

    private PlayTimeCallback callback;
    private EyuPlayerHelpDialog playerHelpDialog;
    private EyuDentifyDialog dentifyDialog;


    private int isAdult;
    // 是否需要实名认证
    private int isNeedRealName = 0;
    // 是否实名认证-0未认证、1已认证
    private int isRealName = 0;
    // 是否允许游戏
    private int isAllow = 1;

    /**
     * Dialog type passed to onTips; TYPE_STOP_BETWEEN and TYPE_STOP_LIMIT are the two stop reasons
     * raised by moitor.
     */
    public static final int TYPE_TIPS = 10101;
    public static final int TYPE_STOP_BETWEEN = 1;
    public static final int TYPE_STOP_LIMIT = 2;
    public static final int TYPE_STOP_FORBIT_PAY = 11064;
    public static final int TYPE_STOP_LIMIT_PAY = 11063;
    public static final int TYPE_STOP_LIMIT_DANBI_PAY = 11062;
    /**
     * The values 6, 7 and 8 are the report types given to getAddTime for login, pause and return
     * to the foreground, and they decide how a reply is applied.
     */
    public static final int TYPE_STOP_LOGIN = 6;
    public static final int TYPE_STOP_PAUSE = 7;
    public static final int TYPE_STOP_ONRESUME = 8;


    private MyOkHttp myOkHttp = new MyOkHttp();

    private Handler handler;

    /**
     * Number of started activities; it falls to 0 only when every activity has stopped, which is
     * treated as the app going to the background.
     */
    int appCount = 0;
    boolean isRunInBackground = false;

    /**
     * Double-checked lazy creation; the volatile field keeps a half-built instance from being seen
     * by another thread.
     */
    public static EyuPlayerHelp getInstance() {
        if (instance == null) {
            synchronized (EyuPtSDK.class) {
                if (instance == null) {
                    instance = new EyuPlayerHelp();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the "eyu_playtime" preferences file; if this throws, sp stays null and saveTime and
     * getStartTime fall into their own catch blocks.
     */
    public EyuPlayerHelp() {
        try {
            sp = Utils.getApp().getSharedPreferences("eyu_playtime", Context.MODE_PRIVATE);
        } catch (Exception e) {
        }
    }

    public void setCallback(PlayTimeCallback callback) {
        this.callback = callback;
    }


    /**
     * Must be called once with the Application so background switches pause and resume timing; it
     * also installs the default callback that turns stop events into dialogs.
     */
    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                appCount++;
                if (isRunInBackground) {
                    //应用切前台了
                    isRunInBackground = false;
                    // resumeMonitor resets the start mark first, so time spent in the background
                    // is never added to clientplayDuraing.
                    resumeMonitor();
                    if (isMonitoring) {
                        // Sends a zero-length report of type 8, only to refresh limitTime and
                        // serverPlayDuraing from the server.
                        getAddTime(context, 0, TYPE_STOP_ONRESUME);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                if (appCount == 0) {
                    //应用切后台了
                    isRunInBackground = true;
                    // Reports play time when the last activity stops; stopMonitor checks
                    // isRunInBackground to avoid reporting the same time a second time.
                    pauseMonitor();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        setCallback(new PlayTimeCallback() {
            @Override
            public void onStopPlay(int type) {
                showPlayHelperDialog(type);
            }

            @Override
            public void onTips() {
                showPlayHelperDialog(EyuPlayerHelp.TYPE_TIPS);
            }
        });
    }


    /**
     * Shows a dialog of the given type on a supplied context without keeping a reference to it, so
     * resetPlayGameMonitor cannot dismiss it.
     */
    public void show(Context ac, int type) {
        EyuPlayerHelpDialog dialog = new EyuPlayerHelpDialog(ac);
        dialog.show(type);
    }

    public void show(Context ac, int type, String msg) {
        EyuPlayerHelpDialog dialog = new EyuPlayerHelpDialog(ac);
        dialog.serverMsg = msg;
        dialog.show(type);
    }

    /**
     * Closes the current interval, works out how many seconds to report, clears the client counter
     * and reports with type 7.
     */
    public void pauseMonitor() {
        if (isMonitoring) {
            EyuLog.i("pauseMonitor");
            long stopTimestemp = System.currentTimeMillis();
            if (startGameTimeStemp != 0) {
                //退出时统计
                long duraing = stopTimestemp - startGameTimeStemp;
                clientplayDuraing += duraing;
                saveTime();
            }
            startGameTimeStemp = stopTimestemp;
            EyuLog.v("pauseMonitor !  clientplayDuraing is " + clientplayDuraing + " limitTime is " + limitTime);
            if (handler != null) {
                handler.removeCallbacks(monitorRunnable);
            }
            int reportTimeLen = 0;
            // Caps the report so it never exceeds what is left of the limit. Example: limitTime
            // 3,600,000, serverPlayDuraing 3,000,000, clientplayDuraing 900,000; the sum 3,900,000
            // is over the limit, so 600,000 ms, or 600 seconds, is reported. If the server total
            // already meets the limit, 0 is reported. Under the limit, all of clientplayDuraing is
            // sent, so 120,000 ms becomes 120.
            try {
                if (limitTime < serverPlayDuraing + clientplayDuraing) {
                    long serverSubDuration = limitTime - serverPlayDuraing;
                    if (serverSubDuration <= 0) {
                        reportTimeLen = 0;
                    } else {
                        reportTimeLen = (int) (serverSubDuration / 1000);
                    }
                } else {
                    reportTimeLen = (int) (clientplayDuraing / 1000);
                }
            } catch (Exception e) {
            }
            // The time was handed to the report, so the stored value is cleared and the next
            // reply's playTime is expected to cover it.
            clientplayDuraing = 0;
            saveTime();
            EyuLog.v("pauseMonitor !  report TimeLen is " + reportTimeLen);
            //上报时间
            getAddTime(context, reportTimeLen, TYPE_STOP_PAUSE);
        }

    }

    private Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            moitor();
        }
    };

    /**
     * One timing tick: it adds elapsed time, compares the total with limitTime, raises a stop when
     * needed, and otherwise schedules the next tick.
     */
    private void moitor() {
        if (isMonitoring) {
            long stopTimestemp = System.currentTimeMillis();
            if (startGameTimeStemp != 0) {
                long duraing = stopTimestemp - startGameTimeStemp;
                clientplayDuraing += duraing;
                saveTime();
            }
            startGameTimeStemp = stopTimestemp;
            playDuraing = serverPlayDuraing + clientplayDuraing;
            EyuLog.v("monitor ! 目前运行了 " + playDuraing + "毫秒 可运行时间limitTime is " + limitTime);
            //超时拉起退出登录
            if (playDuraing >= limitTime) {
                if (callback != null) {
                    EyuLog.v("monitor 显示退出登录框 ! playDuraing is " + playDuraing + " limitTime is " + limitTime);
                    // stopMonitor reports and clears clientplayDuraing, but playDuraing was
                    // already computed, so the checks below still see the total that reached the
                    // limit.
                    stopMonitor();
                    // When the user still needs real-name identification and the server total is
                    // at least one minute short of the limit, the identify dialog is offered
                    // first. If it opens, the method returns without stopping, and its callback
                    // stops play only when the reply's isAdult stays 0.
                    if (isNeedRealName==1&&isRealName==0&&(limitTime-serverPlayDuraing)>=60*1000){
                            if (dentifyDialog == null || !dentifyDialog.isShowing()) {
                                RealNameInfo realNameInfo = new RealNameInfo();
                                realNameInfo.isForceRealName = 1;
                                EyuApiCallback realNameInfoCallback = new EyuApiCallback() {
                                    @Override
                                    public void EyuApiSuccessCallBack(JSONObject response) {
                                        int isAdult = 0;
                                        try {
                                            // A missing result or data key throws, and isAdult
                                            // keeps 0, which still leads to the limit stop.
                                            response.getInt("result");
                                            JSONObject data = response.getJSONObject("data");
                                            isAdult = data.getInt("isAdult");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (isAdult == 0) {
                                            callback.onStopPlay(TYPE_STOP_LIMIT);
                                        }
                                    }

                                    @Override
                                    public void EyuApiFailCallBack(Error EyuApiError) {

                                    }
                                };
                                if (showDentifyDialog(realNameInfo, realNameInfoCallback)) {
                                    return;
                                }
                            }

                    }
                    callback.onStopPlay(TYPE_STOP_LIMIT);
                }
            } else {
                // The server can forbid play before the limit is reached; the monitor stops and
                // the callback gets TYPE_STOP_BETWEEN.
                if (isAllow==0) {
                    if (callback != null) {
                        stopMonitor();
                        EyuLog.v("monitor 特殊时间段 22点到8点!");
                        callback.onStopPlay(TYPE_STOP_BETWEEN);
                    }
                }
            }
            // After a TYPE_STOP_BETWEEN stop this still posts one more tick, but that tick does
            // nothing because isMonitoring is now false.
            if (handler != null && playDuraing < limitTime) {
                handler.removeCallbacks(monitorRunnable);
                handler.postDelayed(monitorRunnable, CHECK_TIME_TICK);
            }
        }

    }

    /**
     * Starts a fresh interval at the current time and runs one tick at once, which also
     * reschedules the 30-second loop that pauseMonitor cancelled.
     */
    public void resumeMonitor() {
        if (isMonitoring) {
            EyuLog.i("resumeMonitor");
            startGameTimeStemp = System.currentTimeMillis();
            moitor();
        }
    }


    /**
     * Stores context for later dialogs even when the request is never sent. The sign is computed
     * over the parameters before "sign" is added, so it covers header, uid, token and timeLen. The
     * request tag lets resetPlayGameMonitor cancel it.
     */
    public void getAddTime(Context context, long timeLen, int type) {
        this.context = context;
        if (context == null) {
            EyuLog.e("getAddTime context== null ");
            return;
        }
        HashMap<String, String> params = EyuHeader.getPublickHeader(context);
        params.put("uid", SPUtils.getInstance().getString(NetWorkConst.kEYU_USER_ID));
        params.put("token", SPUtils.getInstance().getString(NetWorkConst.kEYU_USER_TOKEN));
        params.put("timeLen", String.valueOf(timeLen));

        String sign = EyuTool.sign(params);
        params.put("sign", sign);

        myOkHttp.post()
                .url(NetWorkConst.KrealURL + "sys/AddictedReport/addTime")
                .params(params)
                .tag("sys/AddictedReport/addTime")
                .enqueue(new JsonResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        Logger.i("sys/AddictedReport/addTime : " + statusCode + " " + error_msg);
                        isAllow = 1;
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        Logger.i("sys/AddictedReport/addTime : " + response.toString());
                        // Defaults mean a reply without isAdult counts as adult and one without
                        // limitTime counts as no limit, so either case ends up stopping the
                        // monitor.
                        int result = 0;
                        isAdult = 1;
                        int playTime = 0;
                        // 默认错误时不做防沉迷处理
                        int limitTime = -1;
                        try {
                            // Fields that are read are stored into this instance even when result
                            // is not 1, although monitoring is only changed when result is 1.
                            result = response.getInt("result");
                            JSONObject data = response.getJSONObject("data");
                            if (ParserJsonUtils.hasAndNotNull(data, "isAdult")) {
                                isAdult = data.getInt("isAdult");
                            }
                            if (ParserJsonUtils.hasAndNotNull(data, "isAllow")) {
                                isAllow = data.getInt("isAllow");
                            }
                            if (ParserJsonUtils.hasAndNotNull(data, "playTime")) {
                                playTime = data.getInt("playTime");
                            }
                            if (ParserJsonUtils.hasAndNotNull(data, "limitTime")) {
                                limitTime = data.getInt("limitTime");
                            }
                            if (ParserJsonUtils.hasAndNotNull(data, "isNeedRealName")) {
                                isNeedRealName = data.getInt("isNeedRealName");
                            }
                            if (ParserJsonUtils.hasAndNotNull(data, "isRealName")) {
                                isRealName = data.getInt("isRealName");
                            }
                            EyuLog.i("isNeedRealName " + isNeedRealName + " isRealName " + isRealName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (result == 1) {
                            clientplayDuraing = 0;
                            saveTime();
                            if (isNeedRealName == 1 && isAdult !=1) {
                                if (limitTime > -1) {
                                    //type 6 登录时
                                    if (type == TYPE_STOP_LOGIN) {
                                        Log.i(NetWorkConst.EYUTAG,"启动防沉迷");
                                        playGameMonitor(context,limitTime,playTime);
                                    } else if (type == TYPE_STOP_PAUSE) {
                                        EyuPlayerHelp.this.limitTime = limitTime * 1000;
                                        serverPlayDuraing = playTime * 1000;
                                    } else if (type == TYPE_STOP_ONRESUME) {
                                        EyuPlayerHelp.this.limitTime = limitTime * 1000;
                                        serverPlayDuraing = playTime * 1000;
                                    } else {
                                        unPlayGameMonitor();
                                    }
                                } else {
                                    //停止计时监控
                                    unPlayGameMonitor();
                                }
                            } else {
                                Log.i(NetWorkConst.EYUTAG,"不需要启动防沉迷");
                                //停止计时监控
                                unPlayGameMonitor();
                            }
                        }
                    }
                });
    }

    /**
     * 停止监控
     */
    public void unPlayGameMonitor() {
        // Stops without reporting time; stopMonitor is the path that reports first.
        isMonitoring = false;
        if (handler != null) {
            handler.removeCallbacks(monitorRunnable);
        }
    }

    /**
     * SDK退出时清理
     */
    public void resetPlayGameMonitor() {
        // Dismisses the stored dialogs and cancels any report still in flight, so no reply
        // restarts monitoring after this.
        EyuLog.i("resetPlayGameMonitor" );
        unPlayGameMonitor();
        try {
            if (playerHelpDialog != null && playerHelpDialog.isShowing()) {
                playerHelpDialog.dismiss();
            }
            if (dentifyDialog != null && dentifyDialog.isShowing()) {
                dentifyDialog.dismiss();
            }
            if (myOkHttp != null) {
                myOkHttp.cancel("sys/AddictedReport/addTime");
            }
        } catch (Exception e) {
            EyuLog.e("resetPlayGameMonitor " +e.getMessage());
        }
    }

    /**
     * Reports pending time through pauseMonitor unless the app is already in the background, where
     * pauseMonitor has already reported, and then turns monitoring off.
     */
    public void stopMonitor() {
        EyuLog.i("stopMonitor ");
        if (isMonitoring) {
            if (!isRunInBackground) {
                EyuLog.i("stopMonitor pauseMonitor");
                pauseMonitor();
            }
            isMonitoring = false;
        }
    }

    /**
     * limitTime and playTime are in seconds. A negative limit or a null context stops monitoring
     * instead. The handler is created once on the context's main looper, and the first tick is
     * posted at once; since the start mark was just set, it adds almost nothing.
     */
    public void playGameMonitor(Context context, int limitTime,int playTime) {
        if (limitTime > -1 && context != null) {
            this.context = context;
            if (handler == null) {
                handler = new Handler(context.getMainLooper());
            }
            this.limitTime = limitTime * 1000;
            serverPlayDuraing = playTime * 1000;
            EyuLog.v("serverPlayDuraing is " + serverPlayDuraing);
            startGameTimeStemp = System.currentTimeMillis();
            isMonitoring = true;
            handler.removeCallbacks(monitorRunnable);
            handler.post(monitorRunnable);
        } else {
            //停止计时监控
            EyuLog.e("playGameMonitor is noneed limit");
            unPlayGameMonitor();
        }
    }

    /**
     * Stop dialogs replace the stored one, so only one stop dialog is kept, and
     * resetPlayGameMonitor can close it. Other types open a new dialog that is not stored. Both
     * use the context last given to getAddTime or playGameMonitor.
     */
    private void showPlayHelperDialog(int type) {
        try {
            if (type == TYPE_STOP_BETWEEN || type == TYPE_STOP_LIMIT) {
                if (playerHelpDialog != null && playerHelpDialog.isShowing()) {
                    playerHelpDialog.dismiss();
                    EyuLog.e("playerHelpDialog dismiss");
                }
                playerHelpDialog = new EyuPlayerHelpDialog(context);
                if (!playerHelpDialog.isShowing()) {
                    playerHelpDialog.show(type);
                }
            } else {
                EyuPlayerHelpDialog dialog = new EyuPlayerHelpDialog(context);
                dialog.show(type);
            }
        } catch (Exception e) {
            EyuLog.e("showPlayHelperDialog " + e.getMessage());
        }
    }

    //通过sharepreference 保存当日使用时长和时间 用户uid  格式 YYYY-MM-DD#ms
    private void saveTime() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String timestemp = sdf.format(new Date());
            StringBuilder sb = new StringBuilder();
            sb.append(timestemp).append("#").append(clientplayDuraing);
            sp.edit().putString(SPUtils.getInstance().getString(NetWorkConst.kEYU_USER_ID), sb.toString()).apply();
            EyuLog.i("save succeed ! data is " + sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            EyuLog.e("save fail ! e is " + e.getMessage());
        }
    }

    //获得初始化后从sp中获得今日运行时间 单位秒
    public int getStartTime() {
        int time = 0;
        try {
            String result = sp.getString(SPUtils.getInstance().getString(NetWorkConst.kEYU_USER_ID), "");

            String[] info = result.split("#");
            if (info != null && info.length == 2) {
                if (VeDateUtil.IsToday(info[0])) {
                    //转秒
                    time = (int) (Long.valueOf(info[1]) / 1000);
                } else {
                    time = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }


    /**
     * Returns true only when a new identify dialog was created and shown; it returns false when
     * one is already showing or creation throws. The callback is attached after show().
     */
    public boolean showDentifyDialog(RealNameInfo realNameInfo, EyuApiCallback callback) {
        boolean isShow = false;
        try {
            if (dentifyDialog == null || !dentifyDialog.isShowing()) {
                dentifyDialog = new EyuDentifyDialog(context);
                dentifyDialog.realNameInfo = realNameInfo;
                dentifyDialog.show();
                dentifyDialog.dialogCallback = callback;
                isShow = true;
            }
        } catch (Exception e) {
        }
        return isShow;
    }

    /**
     * Receives stop events with a stop type, and tip events; register installs a version that
     * shows EyuPlayerHelpDialog.
     */
    public interface PlayTimeCallback {
        void onStopPlay(int type);

        void onTips();
    }
}
