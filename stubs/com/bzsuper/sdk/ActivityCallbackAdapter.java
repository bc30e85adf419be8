/* Stand-in for the host SDK framework com.bzsuper.sdk, which the game ships: not this project's code. */
package com.bzsuper.sdk;

public class ActivityCallbackAdapter {

    public void onRestart() {
    }

    public void onDestroy() {
    }
}
