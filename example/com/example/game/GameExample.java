/*
 * Runs one login the way a host would. After login() it opens the started ZixiaActivity itself,
 * because Robolectric launches nothing on its own. It then prints the URL the WebView loaded and
 * hands the WebView client the redirect URL that carries the code.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelrevel.ZixiaActivity;
import com.u8.sdk.ZixiaSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the example game logs in through the plug-in under Robolectric, and the
 * portal's redirect carries the code given as -Dcode.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void loginThroughThePortal() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ZixiaSDK.getInstance().login();

        // Android opens the page that login() started
        Intent started = shadowOf(game).getNextStartedActivity();
        ZixiaActivity page = Robolectric.buildActivity(ZixiaActivity.class, started).setup().get();
        // Assumes the page's content is a container whose first child is the WebView, so a change
        // to that layout breaks this lookup.
        ViewGroup frame = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) frame.getChildAt(0);
        System.out.println("portal page: " + shadowOf(webView).getLastLoadedUrl());

        // the portal redirects after the user signs in
        String code = System.getProperty("code", "EXAMPLECODE");
        // The URL must start with the code page that the portal forwards to, and the page reads
        // the code from its code parameter.
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "https://user.game-portal.example/?app=code&appid=" + GameActivity.APPID + "&code=" + code);
        System.out.println("the game received: " + game.received);
    }
}
