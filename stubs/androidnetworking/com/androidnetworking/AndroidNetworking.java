/*
 * Stand-in for AndroidNetworking of Fast Android Networking (com.androidnetworking), which no
 * Maven registry serves. It holds only what RequestManager calls: a form-encoded POST handed to
 * the OkHttpClient it is given, its answer delivered to the listener on the main thread, and
 * cancelAll.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AndroidNetworking {

    private static final Set<Call> runningCalls = Collections.synchronizedSet(new HashSet<Call>());

    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    /**
     * Cancels every call still running; their listeners are not called.
     */
    public static void cancelAll() {
        for (Call call : new ArrayList<>(runningCalls)) {
            call.cancel();
        }
        runningCalls.clear();
    }

    public static class PostRequestBuilder {
        private final Request.Builder request;
        private final FormBody.Builder form = new FormBody.Builder();
        private OkHttpClient okHttpClient;

        PostRequestBuilder(String url) {
            request = new Request.Builder().url(url);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /**
         * Requests here run at once, each on its own, so there is no queue to order.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public PostRequest build() {
            return new PostRequest(okHttpClient.newCall(request.post(form.build()).build()));
        }
    }

    public static class PostRequest {
        private final Call call;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        PostRequest(Call call) {
            this.call = call;
        }

        /**
         * Sends the request. A 2xx reply's body goes to onResponse; a failed connection or any
         * other reply goes to onError, with the reply's body where there is one.
         */
        public void getAsString(final StringRequestListener listener) {
            runningCalls.add(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(listener, null, new ANError("Connection failed: " + e, null));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    } finally {
                        response.close();
                    }
                    if (response.isSuccessful()) {
                        deliver(listener, body, null);
                    } else {
                        deliver(listener, null, new ANError("Server answered HTTP "
                                + response.code(), body));
                    }
                }
            });
        }

        private void deliver(final StringRequestListener listener, final String body,
                             final ANError error) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!runningCalls.remove(call)) {
                        return; // cancelled
                    }
                    if (error == null) {
                        listener.onResponse(body);
                    } else {
                        listener.onError(error);
                    }
                }
            });
        }
    }
}
