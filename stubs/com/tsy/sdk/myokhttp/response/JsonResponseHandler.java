/*
 * Stand-in for com.tsy.sdk.myokhttp's JsonResponseHandler (the library is not served): the reply of
 * a request sent through MyOkHttp, on the main looper.
 */
package com.tsy.sdk.myokhttp.response;

import org.json.JSONObject;

public abstract class JsonResponseHandler {

    /**
     * A 2xx reply whose body is a JSON object.
     */
    public void onSuccess(int statusCode, JSONObject response) {
    }

    /**
     * A failed call (statusCode 0), a non-2xx status, or a body that is not a JSON object.
     */
    public abstract void onFailure(int statusCode, String error_msg);
}
