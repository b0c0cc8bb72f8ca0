package com.rensabex.roadnumbers.utils;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Singleton class that handles creating a request & finding the right listener that handles the
 * request result.
 * <p>
 * USAGE IN YOUR CLASS:
 * RequestManager.getInstance().setResponseListener(this, TAG); in the onResume();
 * RequestManager.getInstance().setErrorListener(this, TAG); in the onResume();
 * RequestManager.getInstance().removeListeners(TAG); in the onDestroy();
 * <p>
 * Don't forget to implement the interfaces in your class!
 * <p>
 * To close the client:
 * AndroidNetworking.forceCancel(String tag) where tag is your request's tag
 * In case closing the client doesn't work for you, set up a okhttp3.OkHttpClient and assign with
 * AndroidNetworking.setOkHttpClient
 */


public class RequestManager {

    private static RequestManager instance;
    private List<ResponseListenerBundle<ResponseListener, String>> responseListenerList;
    private List<ErrorListenerBundle<ErrorListener, String>> errorListenerList;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeout = DEFAULT_READ_TIMEOUT;
    private static final int DEFAULT_CONNECT_TIMEOUT = 60000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    protected RequestManager() {
        responseListenerList = new ArrayList<>();
        errorListenerList = new ArrayList<>();
    }

    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Basic function to build & start a simple request. Set its tag that allows to identify it if necessary
     * and register the responses for the listener
     *
     * @param tag              - request's tag
     * @param baseUrl          - the string path
     * @param requestParamKey  - parameter key
     * @param requestParamBody - parameter data
     */
    public void makeRequest(String tag, String baseUrl, String requestParamKey, String requestParamBody) {
        Log.d("com.roadnumbers", tag + "url: " + baseUrl + " | " + requestParamKey + " :" + requestParamBody);
        // A fresh client is built per request with retries off, so a failed connection reaches the
        // error listeners once.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(this.readTimeout, TimeUnit.MILLISECONDS)
                .build();

        // Sends a form-encoded POST with a single body parameter.
        AndroidNetworking.post(baseUrl)
                .addBodyParameter(requestParamKey, requestParamBody)
                .setTag(tag)
                .setPriority(Priority.LOW)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // Every registered listener receives every response and must tell requests
                        // apart by tag.
                        for (int i = 0; i < responseListenerList.size(); i++) {
                            responseListenerList.get(i).getResponseListener().onRequestResponse(tag, response);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        for (int i = 0; i < errorListenerList.size(); i++) {
                            // A null error body turns into the text "null" after the newline.
                            errorListenerList.get(i).getErrorListener().onRequestError(tag, anError.getErrorDetail().toString() + "\n" + String.valueOf(anError.getErrorBody()));
                        }
                    }
                });
    }

    public void stopRequests() {
        // Cancels every AndroidNetworking request in the app, not only those made here.
        AndroidNetworking.cancelAll();
    }

    public void setResponseListener(ResponseListener responseListener, String listeningClass) {
        /** Only 1 responseListener is set per class */
        for (int i = 0; i < responseListenerList.size(); i++) {
            if (responseListenerList.get(i).getListeningClass().equals(listeningClass))
                responseListenerList.remove(i--);
        }
        responseListenerList.add(new ResponseListenerBundle<>(responseListener, listeningClass));
    }

    public void setErrorListener(ErrorListener errorListener, String listeningClass) {
        /** Only 1 errorlistener will be set per class */
        for (int i = 0; i < errorListenerList.size(); i++) {
            if (errorListenerList.get(i).getListeningClass().equals(listeningClass))
                errorListenerList.remove(i--);
        }
        errorListenerList.add(new ErrorListenerBundle<>(errorListener, listeningClass));
    }

    /**
     * Drops both listeners set under listeningClass; call it in the onDestroy() of the class.
     */
    public void removeListeners(String listeningClass) {
        for (int i = 0; i < responseListenerList.size(); i++) {
            if (responseListenerList.get(i).getListeningClass().equals(listeningClass))
                responseListenerList.remove(i--);
        }
        for (int i = 0; i < errorListenerList.size(); i++) {
            if (errorListenerList.get(i).getListeningClass().equals(listeningClass))
                errorListenerList.remove(i--);
        }
    }


    public interface ResponseListener {
        /**
         * tag is the one passed to makeRequest for this request.
         */
        void onRequestResponse(String tag, String response);
    }


    public interface ErrorListener {
        /**
         * The second argument holds the error detail and error body joined by a newline.
         */
        void onRequestError(String tag, String response);
    }


    /**
     * Pairs a response listener (L) with the name of the class that set it (C). As an inner class,
     * each bundle holds a reference to its RequestManager.
     */
    public class ResponseListenerBundle<L, C> {
        private final L responseListener;
        private final C listeningClass;

        public ResponseListenerBundle(L responseListener, C listeningClass) {
            this.responseListener = responseListener;
            this.listeningClass = listeningClass;
        }

        public L getResponseListener() {
            return this.responseListener;
        }

        public C getListeningClass() {
            return listeningClass;
        }
    }


    /**
     * Pairs an error listener (L) with the name of the class that set it (C), as
     * ResponseListenerBundle does.
     */
    public class ErrorListenerBundle<L, C> {
        private final L errorListener;
        private final C listeningClass;

        public ErrorListenerBundle(L errorListener, C listeningClass) {
            this.errorListener = errorListener;
            this.listeningClass = listeningClass;
        }

        public L getErrorListener() {
            return errorListener;
        }

        public C getListeningClass() {
            return listeningClass;
        }
    }
}
