/* Stand-in for the host SDK framework com.bzsuper.sdk, which the game ships: not this project's code. */
package com.bzsuper.sdk;

import com.bzsuper.sdk.verify.UToken;

public interface IBzSDKListener {

    void onResult(int code, String msg);

    void onInitResult(InitResult result);

    void onLoginResult(String result);

    void onSwitchAccount();

    void onSwitchAccount(String result);

    void onLogout();

    void onPayResult(PayResult result);

    void onAuthResult(UToken authResult);
}
