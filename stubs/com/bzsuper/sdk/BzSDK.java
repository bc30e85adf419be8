/* Stand-in for the host SDK framework com.bzsuper.sdk, which the game ships: not this project's code. */
package com.bzsuper.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bzsuper.sdk.verify.UToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BzSDK {

    private static BzSDK instance;

    private Activity context;

    // a listener may be added while the others are told (ZixiaSDK adds its own inside login())
    private final List<IBzSDKListener> listeners = new CopyOnWriteArrayList<>();

    private ActivityCallbackAdapter activityCallback;

    public static BzSDK getInstance() {
        if (instance == null) {
            instance = new BzSDK();
        }
        return instance;
    }

    public void init(Activity context) {
        this.context = context;
    }

    public Activity getContext() {
        return context;
    }

    public void setSDKListener(IBzSDKListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        this.activityCallback = callback;
    }

    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void onResult(int code, String msg) {
        for (IBzSDKListener listener : listeners) {
            listener.onResult(code, msg);
        }
    }

    public void onLoginResult(String result) {
        for (IBzSDKListener listener : listeners) {
            listener.onLoginResult(result);
        }
    }

    public void onLogout() {
        for (IBzSDKListener listener : listeners) {
            listener.onLogout();
        }
    }

    public void onAuthResult(UToken authResult) {
        for (IBzSDKListener listener : listeners) {
            listener.onAuthResult(authResult);
        }
    }

    // the game activity's lifecycle, forwarded by the game
    public void onRestart() {
        if (activityCallback != null) {
            activityCallback.onRestart();
        }
    }

    public void onDestroy() {
        if (activityCallback != null) {
            activityCallback.onDestroy();
        }
    }
}
