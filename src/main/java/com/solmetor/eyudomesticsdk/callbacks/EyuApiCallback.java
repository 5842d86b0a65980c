/*
 * Receives a request's outcome: the JSON reply on success, an Error on failure.
 */
package com.solmetor.eyudomesticsdk.callbacks;

import org.json.JSONObject;

public interface EyuApiCallback {

    void EyuApiSuccessCallBack(JSONObject response);

    void EyuApiFailCallBack(Error EyuApiError);
}
