/*
 * The real-name identify dialog: it asks for a name and an ID number and submits them to the
 * server. With isForceRealName 1 it can't be closed or cancelled until the server accepts them.
 */
package com.solmetor.eyudomesticsdk.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.solmetor.eyudomesticsdk.EyuHeader;
import com.solmetor.eyudomesticsdk.EyuTool;
import com.solmetor.eyudomesticsdk.activity.ResourceUtil;
import com.solmetor.eyudomesticsdk.callbacks.EyuApiCallback;
import com.solmetor.eyudomesticsdk.core.base.bean.RealNameInfo;
import com.solmetor.eyudomesticsdk.core.base.util.EyuLog;
import com.solmetor.eyudomesticsdk.requests.NetWorkConst;
import com.tsy.sdk.myokhttp.MyOkHttp;
import com.tsy.sdk.myokhttp.response.JsonResponseHandler;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Shows the identify layout and posts name and ID number to sys/AddictedReport/realName. The
 * caller sets realNameInfo before show(), since onCreate reads it once; dialogCallback may be set
 * later, since only the reply handler reads it.
 */
public class EyuDentifyDialog extends Dialog implements View.OnClickListener {

    /**
     * Null, or any isForceRealName other than 1, leaves the dialog cancelable with its close icon
     * shown.
     */
    public RealNameInfo realNameInfo;
    /**
     * Read when the reply arrives, so it may be set after show().
     */
    public EyuApiCallback dialogCallback;

    private EditText etName;
    private EditText etIdCard;
    private MyOkHttp myOkHttp = new MyOkHttp();

    public EyuDentifyDialog(Context context) {
        // Style, layout, ids and strings are looked up by name in the context's package, so these
        // resources must exist there under exactly these names; a name that isn't found gives id
        // 0.
        super(context, ResourceUtil.getStyleId(context, "eyu_base_Dialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View inflate = View.inflate(getContext(), ResourceUtil.getLayoutId(getContext(), "eyu_dialog_dentify"), null);
        etName = inflate.findViewById(ResourceUtil.getId(getContext(), "et_name"));
        etIdCard = inflate.findViewById(ResourceUtil.getId(getContext(), "et_idcard"));
        View ivClose = inflate.findViewById(ResourceUtil.getId(getContext(), "iv_close"));
        setContentView(inflate);
        boolean isForce = realNameInfo != null && realNameInfo.isForceRealName == 1;
        // In forced mode the Back key can't cancel the dialog and the close icon is hidden, so
        // only a reply with result 1 closes it.
        setCancelable(!isForce);
        ivClose.setVisibility(isForce ? View.GONE : View.VISIBLE);
        ivClose.setOnClickListener(this);
        inflate.findViewById(ResourceUtil.getId(getContext(), "btn_submit")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by name on each click, as in onCreate; a click from any other view
        // does nothing.
        if (v.getId() == ResourceUtil.getId(getContext(), "iv_close")) {
            dismiss();
        } else if (v.getId() == ResourceUtil.getId(getContext(), "btn_submit")) {
            String name = etName.getText().toString().trim();
            String idCard = etIdCard.getText().toString().trim();
            // Both fields are trimmed first, so input of only spaces counts as empty: the toast
            // shows and no request is sent.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
                Toast.makeText(getContext(), ResourceUtil.getStringId(getContext(), "eyu_dentify_empty"), Toast.LENGTH_SHORT).show();
                return;
            }
            realName(name, idCard);
        }
    }

    private void realName(String name, String idCard) {
        // Parameters start from the common header plus the stored user id and token. The sign is
        // computed over all of them and put in last, so it doesn't cover itself; any field added
        // after that line would go unsigned.
        HashMap<String, String> params = EyuHeader.getPublickHeader(getContext());
        params.put("uid", SPUtils.getInstance().getString(NetWorkConst.kEYU_USER_ID));
        params.put("token", SPUtils.getInstance().getString(NetWorkConst.kEYU_USER_TOKEN));
        params.put("name", name);
        params.put("idCard", idCard);
        params.put("sign", EyuTool.sign(params));

        myOkHttp.post()
                .url(NetWorkConst.KrealURL + "sys/AddictedReport/realName")
                .params(params)
                .tag("sys/AddictedReport/realName")
                .enqueue(new JsonResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        // A failed request leaves the dialog open with the fields as typed, so the
                        // user can submit again.
                        EyuLog.e("sys/AddictedReport/realName : " + statusCode + " " + error_msg);
                        if (dialogCallback != null) {
                            dialogCallback.EyuApiFailCallBack(new Error(error_msg));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        EyuLog.i("sys/AddictedReport/realName : " + response);
                        // Only result 1 closes the dialog and reports success; a missing or other
                        // result shows the server's msg as a toast and keeps the dialog open, in
                        // forced mode too.
                        if (response.optInt("result") == 1) {
                            // Dismissing before the callback means whatever the callback shows
                            // appears with this dialog already gone.
                            dismiss();
                            if (dialogCallback != null) {
                                dialogCallback.EyuApiSuccessCallBack(response);
                            }
                        } else {
                            Toast.makeText(getContext(), response.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
