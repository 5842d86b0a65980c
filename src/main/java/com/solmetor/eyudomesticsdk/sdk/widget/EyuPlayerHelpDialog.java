/*
 * A modal notice dialog that shows one of several limit or restriction messages, chosen by an
 * integer type passed to show(int). show fills a single text view with a red-highlighted message,
 * sets the button label, and prepares a tappable support line whose tail is blue and underlined.
 * For the payment-restriction types, every showing after the first runs a self-rescheduling
 * countdown on tvDimissTips that closes the dialog at zero. The button ends the whole process for
 * types 1 and 2 and only closes the dialog for the others.
 */
package com.solmetor.eyudomesticsdk.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.solmetor.eyudomesticsdk.SolmeTorApi;
import com.solmetor.eyudomesticsdk.activity.ResourceUtil;
import com.solmetor.eyudomesticsdk.core.base.util.EyuLog;
import com.solmetor.eyudomesticsdk.requests.NetWorkConst;
import com.solmetor.eyudomesticsdk.sdk.controller.EyuPlayerHelp;
import com.solmetor.eyudomesticsdk.sdk.util.DensityUtil;

public class EyuPlayerHelpDialog extends Dialog implements View.OnClickListener{

    private TextView tvTimeLimitTips;
    private TextView tvNormalTips;
    private Button btnLogout;

    /**
     * Shared by every instance. It is cleared after the first showing with type 11062, 11063 or
     * 11064, so only later showings of those types get the auto-close countdown.
     */
    public static boolean isFirstTimeShowDialog = true;

    /**
     * 按钮为退出登录
     */
    public static final int BACK_LOGIN = 1;
    /**
     * 按钮为回到游戏
     */
    public static final int BACK_GAME = 2;

    /**
     * Only selects the button label (1, 2, or any other value such as 0) and is reused by the
     * countdown runnable. Types not matched in show keep the value from the previous call.
     */
    private int backWhere = BACK_GAME;

    /**
     * The code of the last show call, read by onClick to decide whether the button ends the
     * process.
     */
    private int type;
    /**
     * 后台返回msg
     */
    public String serverMsg;
    private TextView tvTitle;
    private View layoutTitle;
    private ImageView ivClose;
    private TextView tvDimissTips;
    private ScrollView svContent;

    /**
     * 剩余秒数
     */
    private int sec = 5;

    public EyuPlayerHelpDialog(Context context) {
        super(context, ResourceUtil.getStyleId(context, "eyu_base_Dialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up by resource name at runtime through ResourceUtil, so the layout must
        // define every id named here or the later calls on these fields will throw.
        View inflate = View.inflate(getContext(), ResourceUtil.getLayoutId(getContext(), "eyu_dialog_playerhelp"), null);
        tvTimeLimitTips = inflate.findViewById(ResourceUtil.getId(getContext(), "tv_limit_tips"));
        tvNormalTips = inflate.findViewById(ResourceUtil.getId(getContext(), "tv_normal_tips"));
        btnLogout = inflate.findViewById(ResourceUtil.getId(getContext(), "btn_logout"));
        tvTitle = inflate.findViewById(ResourceUtil.getId(getContext(), "tv_title"));
        ivClose = inflate.findViewById(ResourceUtil.getId(getContext(), "iv_close"));
        tvDimissTips = inflate.findViewById(ResourceUtil.getId(getContext(), "tv_dimiss_tips"));
        layoutTitle = inflate.findViewById(ResourceUtil.getId(getContext(), "layout_title"));
        svContent = inflate.findViewById(ResourceUtil.getId(getContext(), "sv_content"));
        setContentView(inflate);
        // Back presses and outside taps cannot close the dialog; it closes only through the
        // button, the close icon or the countdown.
        setCancelable(false);
        btnLogout.setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }

    /**
     * Returns the first match of find as {start, end}. Example: content "ab未满18周岁" and find
     * "未满18周岁" give {2, 8}. With no match start is -1, and setSpan skips it.
     */
    private int[] getStartEnd(String content, String find) {
        int[] arr = new int[2];
        arr[0] = content.indexOf(find);
        arr[1] = arr[0] + find.length();

        return arr;
    }

    /**
     * Colors the range red only when a match was found, so a missing phrase leaves the text plain
     * instead of throwing.
     */
    private void setSpan(SpannableStringBuilder sb, int[] arr) {
        if (arr[0] >= 0) {
            sb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), arr[0], arr[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void show(int type) {
        // Showing first makes the dialog run onCreate, so the view fields below are assigned
        // before they are used.
        super.show();

        EyuLog.i("EyuPlayerHelpDialog show");
        // Restarts the countdown at 5 so each showing starts from the full value.
        sec = 5;
        this.type = type;
        String msg = "";
        SpannableStringBuilder sb = null;
        // Types 1 and 2 hide the close icon and label the button for logout. The other branches
        // leave the icon's visibility as it was.
        if (type == EyuPlayerHelp.TYPE_STOP_BETWEEN) {
            msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_time_limit_tips"));

            int[] i18 = getStartEnd(msg, "未满18周岁");
            int[] duan = getStartEnd(msg, "当夜22:00至次日8:00");

            sb = new SpannableStringBuilder(msg);
            setSpan(sb, i18);
            setSpan(sb, duan);

            backWhere = BACK_LOGIN;
            ivClose.setVisibility(View.GONE);
            layoutTitle.setVisibility(View.VISIBLE);
            tvNormalTips.setVisibility(View.VISIBLE);
            svContent.getLayoutParams().width = DensityUtil.dip2px(getContext(), 325);
        } else if (type == EyuPlayerHelp.TYPE_STOP_LIMIT) {
            msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_time_duration_tips"));

            int[] xs15 = getStartEnd(msg, "1.5小时");

            sb = new SpannableStringBuilder(msg);
            setSpan(sb, xs15);
            ivClose.setVisibility(View.GONE);
            backWhere = BACK_LOGIN;
            tvNormalTips.setVisibility(View.VISIBLE);
            svContent.getLayoutParams().width = DensityUtil.dip2px(getContext(), 325);
            layoutTitle.setVisibility(View.VISIBLE);
        } else if (type == EyuPlayerHelp.TYPE_STOP_FORBIT_PAY) {
            if (TextUtils.isEmpty(serverMsg)) {
                msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_pay_frobid"));
            } else {
                msg = serverMsg;
            }

            sb = new SpannableStringBuilder(msg);

            backWhere = BACK_GAME;
            tvNormalTips.setVisibility(View.VISIBLE);
            svContent.getLayoutParams().width = DensityUtil.dip2px(getContext(), 325);
            layoutTitle.setVisibility(View.VISIBLE);
        } else if (type == EyuPlayerHelp.TYPE_STOP_LIMIT_PAY) {
            if (TextUtils.isEmpty(serverMsg)) {
                msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_pay_frobid"));
            } else {
                msg = serverMsg;
            }

            int[] i8 = getStartEnd(msg, "8周岁");
            int[] i18 = getStartEnd(msg, "未满18周岁");
            int[] yuan50 = getStartEnd(msg, "50元");
            int[] yuan200 = getStartEnd(msg, "200元");

            sb = new SpannableStringBuilder(msg);

            setSpan(sb, i8);
            setSpan(sb, i18);
            setSpan(sb, yuan50);
            setSpan(sb, yuan200);
            backWhere = BACK_GAME;
            tvNormalTips.setVisibility(View.VISIBLE);
            svContent.getLayoutParams().width = DensityUtil.dip2px(getContext(), 325);
            layoutTitle.setVisibility(View.VISIBLE);
        } else if (type == EyuPlayerHelp.TYPE_STOP_LIMIT_DANBI_PAY) {

            if (TextUtils.isEmpty(serverMsg)) {
                msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_pay_frobid"));
            } else {
                msg = serverMsg;
            }

            int[] i8 = getStartEnd(msg, "8周岁");

            int[] i18 = getStartEnd(msg, "未满18周岁");
            int[] yuan50 = getStartEnd(msg, "50元");
            int[] yuan200 = getStartEnd(msg, "200元");

            int[] yuan100 = getStartEnd(msg, "100元");
            int[] yuan400 = getStartEnd(msg, "400元");

            sb = new SpannableStringBuilder(msg);

            setSpan(sb, i8);
            setSpan(sb, i18);
            setSpan(sb, yuan50);
            setSpan(sb, yuan200);
            setSpan(sb, yuan100);
            setSpan(sb, yuan400);
            backWhere = BACK_GAME;
            tvNormalTips.setVisibility(View.VISIBLE);
            svContent.getLayoutParams().width = DensityUtil.dip2px(getContext(), 325);
            layoutTitle.setVisibility(View.VISIBLE);
        } else if (type == EyuPlayerHelp.TYPE_TIPS) {
            msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_limit_15_tips"));
            int[] xs15 = getStartEnd(msg, "不足15分钟");

            sb = new SpannableStringBuilder(msg);
            setSpan(sb, xs15);
            svContent.getLayoutParams().width = DensityUtil.dip2px(getContext(), 220);
            backWhere = 0;

            layoutTitle.setVisibility(View.GONE);
            tvNormalTips.setVisibility(View.GONE);
        }

        // sb stays null only when the type matched no branch, in which case the empty msg is
        // shown.
        if (sb != null) {
            tvTimeLimitTips.setText(sb);
        } else {
            tvTimeLimitTips.setText(msg);
        }

        if (backWhere == BACK_LOGIN) {
            btnLogout.setText("退出登录");
        } else if (backWhere == BACK_GAME) {
            btnLogout.setText("回到游戏");
        } else {
            btnLogout.setText("确定");
        }

        String kefu = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_float_kefu"));
        tvNormalTips.setOnClickListener(this);
        String normalTips = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_time_tips"), kefu);
        // 第24个字符之后的客服部分着色并加下划线
        if (normalTips.length() > 24) {
            // Characters from index 24 to the end get the link styling. Example: a 30-character
            // string styles indices 24 to 29. Strings of 24 or fewer characters are shown
            // unstyled.
            SpannableStringBuilder sb1 = new SpannableStringBuilder(normalTips);
            sb1.setSpan(new ForegroundColorSpan(Color.parseColor("#28a1f7")), 24, normalTips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb1.setSpan(new UnderlineSpan(), 24, normalTips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvNormalTips.setText(sb1);
        } else {
            tvNormalTips.setText(normalTips);
        }

        // Checked before the flag is cleared below, so the very first payment-type showing has no
        // countdown and every later one does. Pending callbacks are removed first so a repeated
        // show does not run two countdowns at once.
        if (isShowTimeDimiss(type)) {
            tvDimissTips.removeCallbacks(dimissRunnable);
            tvDimissTips.post(dimissRunnable);
            tvDimissTips.setVisibility(View.VISIBLE);
        } else {
            tvDimissTips.removeCallbacks(dimissRunnable);
            tvDimissTips.setVisibility(View.GONE);
        }

        if (type == EyuPlayerHelp.TYPE_STOP_FORBIT_PAY || type == EyuPlayerHelp.TYPE_STOP_LIMIT_PAY || type == EyuPlayerHelp.TYPE_STOP_LIMIT_DANBI_PAY) {
            isFirstTimeShowDialog = false;
        }
    }

    /**
     * True only for the three payment-restriction types after the first such showing.
     */
    private boolean isShowTimeDimiss(int type) {
        return (type == EyuPlayerHelp.TYPE_STOP_FORBIT_PAY || type == EyuPlayerHelp.TYPE_STOP_LIMIT_PAY || type == EyuPlayerHelp.TYPE_STOP_LIMIT_DANBI_PAY) && !isFirstTimeShowDialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // dismiss can run before onCreate has assigned the view, so the null check avoids a crash.
        // Removing the callbacks stops the countdown from reposting itself after the dialog
        // closes.
        if (tvDimissTips != null)
            tvDimissTips.removeCallbacks(dimissRunnable);
    }

    /**
     * Each run shows the current sec, then either decrements and reposts itself one second later
     * or dismisses. Starting from 5, it displays 5, 4, 3, 2, 1, 0 and closes about five seconds
     * after the first run.
     */
    private Runnable dimissRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Stops quietly if the dialog was closed in the meantime, so a late callback does
                // nothing.
                if (getContext() != null && tvDimissTips != null && isShowing()) {
                    String msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_dimiss_tips"));
                    if (backWhere == BACK_LOGIN) {
                        msg = getContext().getString(ResourceUtil.getStringId(getContext(), "eyu_dimiss_tips"));
                    }
                    // The resource string must contain a format specifier that takes the integer
                    // seconds.
                    msg = String.format(msg, sec);
                    SpannableStringBuilder sb = new SpannableStringBuilder(msg);
                    int length = msg.length();
                    // The last two characters are colored red. Example: a message of length 10 is
                    // colored over indices 8 to 9.
                    if (length > 2) {
                        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), length - 2, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvDimissTips.setText(sb);
                    } else {
                        tvDimissTips.setText(msg);
                    }
                    if (sec > 0) {
                        sec--;
                        tvDimissTips.removeCallbacks(dimissRunnable);
                        tvDimissTips.postDelayed(dimissRunnable, 1000);
                    } else {
                        tvDimissTips.removeCallbacks(dimissRunnable);
                        dismiss();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };


    @Override
    public void onClick(View v) {
        // Ids are resolved by name on each click because they are not compile-time constants in
        // this code.
        if (v.getId() == ResourceUtil.getId(getContext(), "btn_logout")) {

            dismiss();

            // The process is ended only after showing types 1 and 2, the two time-limit branches.
            if (type == EyuPlayerHelp.TYPE_STOP_BETWEEN || type == EyuPlayerHelp.TYPE_STOP_LIMIT) {
                //退出游戏进程
                Process.killProcess(Process.myPid());
                System.exit(0);
            }

        } else if (v.getId() == ResourceUtil.getId(getContext(), "tv_normal_tips")) {
            // Opens the support page with the user id and account read from SPUtils; the dialog
            // stays open.
            SolmeTorApi.openCustomPage(getContext(), SPUtils.getInstance().getString(NetWorkConst.kEYU_USER_ID), SPUtils.getInstance().getString(NetWorkConst.kEYU_ACCOUNT), "1", "CN", true);
        } else if (v.getId() == ResourceUtil.getId(getContext(), "iv_close")) {
            dismiss();
        }
    }
}
