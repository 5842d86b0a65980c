/*
 * Stand-in for com.tsy.sdk.myokhttp's MyOkHttp (the library is not served), with only the members
 * the SDK calls, handing on to OkHttp: post().url(..).params(..).tag(..).enqueue(handler) sends a
 * form POST, and cancel(tag) cancels the calls under that tag, whose handlers are then not called.
 */
package com.tsy.sdk.myokhttp;

import android.os.Handler;
import android.os.Looper;

import com.tsy.sdk.myokhttp.response.JsonResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every instance shares one static OkHttpClient, whose dispatcher SdkTestSupport.settle reads by
 * reflection to wait out requests. Each enqueued call stays in calls until its reply is posted to
 * the main looper, and the cancelled check runs there, so a cancel made after the reply arrived
 * but before the looper ran still drops it.
 */
public class MyOkHttp {

    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Calls whose handler has not been called yet.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();

    public PostBuilder post() {
        return new PostBuilder();
    }

    public void cancel(Object tag) {
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public class PostBuilder {
        private String url;
        private Map<String, String> params;
        private Object tag;

        public PostBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public PostBuilder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public void enqueue(final JsonResponseHandler handler) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            Call call = client.newCall(new Request.Builder().url(url).post(form.build()).tag(tag).build());
            calls.add(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(call, handler, 0, null, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response reply = response) {
                        String body = reply.body().string();
                        if (reply.isSuccessful()) {
                            deliver(call, handler, reply.code(), new JSONObject(body), null);
                        } else {
                            deliver(call, handler, reply.code(), null, body);
                        }
                    } catch (IOException | JSONException e) {
                        deliver(call, handler, response.code(), null, e.toString());
                    }
                }
            });
        }
    }

    /**
     * Calls the handler on the main looper, unless the call was cancelled by then.
     */
    private void deliver(final Call call, final JsonResponseHandler handler, final int statusCode,
                         final JSONObject json, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                calls.remove(call);
                if (call.isCanceled()) {
                    return;
                }
                if (json != null) {
                    handler.onSuccess(statusCode, json);
                } else {
                    handler.onFailure(statusCode, error);
                }
            }
        });
    }
}
