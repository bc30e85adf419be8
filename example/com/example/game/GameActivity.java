/*
 * Hosts the plug-in for the example and the tests. onCreate binds the BzSDK singleton to this
 * activity and registers a GameListener before it initialises ZixiaSDK with the map from params(),
 * so the init report reaches the listener. Each callback goes from BzSDK to the listener and then
 * into receive(), which keeps the callbacks in the order they arrive. Restart and destroy are
 * passed on to BzSDK, which hands them to any ActivityCallbackAdapter that has been set.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.IBzSDKListener;
import com.bzsuper.sdk.InitResult;
import com.bzsuper.sdk.PayResult;
import com.bzsuper.sdk.SDKParams;
import com.bzsuper.sdk.verify.UToken;
import com.u8.sdk.ZixiaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An example game, the host's part: it sets itself on the host framework, prints what it receives
 * and starts the channel plug-in. Not part of the library.
 */
public class GameActivity extends Activity {

    public static final String APPID = "1001";
    public static final String PKEY = "example-pkey";
    public static final String GKEY = "examplegame";
    /**
     * Spelled platfrom on purpose, because the same spelling is the map key and the pay URL's
     * parameter name.
     */
    public static final String PLATFROM = "android";

    // what the game has received, in order
    public final List<String> received = new ArrayList<>();

    /**
     * Builds a new mutable map on each call, so a caller can remove a key without changing the map
     * used at startup; the missing-APPID test does this.
     */
    public static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("APPID", APPID);
        params.put("pkey", PKEY);
        params.put("gkey", GKEY);
        params.put("platfrom", PLATFROM);
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BzSDK.getInstance().init(this);
        BzSDK.getInstance().setSDKListener(new GameListener());
        ZixiaSDK.getInstance().initSDK(this, new SDKParams(params()));
    }

    // prints and keeps each result that the game receives
    public class GameListener implements IBzSDKListener {
        @Override
        public void onResult(int code, String msg) {
            receive("onResult " + code + " " + msg);
        }

        @Override
        public void onLoginResult(String result) {
            receive("onLoginResult " + result);
        }

        @Override
        public void onLogout() {
            receive("onLogout");
        }

        @Override
        public void onInitResult(InitResult result) {
        }

        @Override
        public void onSwitchAccount() {
        }

        @Override
        public void onSwitchAccount(String result) {
        }

        @Override
        public void onPayResult(PayResult result) {
        }

        @Override
        public void onAuthResult(UToken authResult) {
        }
    }

    /**
     * Every recorded callback ends up here, and tests read either the last entry or the whole
     * list.
     */
    void receive(String what) {
        System.out.println("game received: " + what);
        received.add(what);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Forwarded so that the plug-in sees restarts, which the link-login test depends on.
        BzSDK.getInstance().onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BzSDK.getInstance().onDestroy();
    }
}
