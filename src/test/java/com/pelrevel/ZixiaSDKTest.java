/*
 * Each test drives ZixiaSDK through a freshly built example game and opens the started
 * ZixiaActivity with openPage. It then calls the page's callbacks by hand and checks what reached
 * the game's received list, the started intents, toasts, dialogs or windows. Robolectric starts no
 * activity by itself, so openPage must follow each call that starts a page. getNextStartedActivity
 * removes the intent it returns, so a later null proves nothing else was started. Pay tests log in
 * first.
 */
package com.pelrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.PayParams;
import com.bzsuper.sdk.SDKParams;
import com.bzsuper.sdk.verify.UToken;
import com.example.game.GameActivity;
import com.u8.sdk.ZixiaSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The jobs, as the example game drives ZixiaSDK and Android opens the ZixiaActivity that it starts;
 * the portal is played through the page's WebView client, chrome client, java_obj and listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ZixiaSDKTest {

    static final String PORTAL = "https://user.game-portal.example/";
    /**
     * The page the portal forwards to after sign-in. It appears URL-encoded as forward= in the
     * login and user-center URLs, and a finished URL built on it with code= is read as a login.
     */
    static final String CODE_PAGE = PORTAL + "?app=code&appid=" + GameActivity.APPID;
    /**
     * Used whole in the signed pay URL. payMistakes shows that the same id without its first
     * character is refused.
     */
    static final String ORDER = "20261215193000123456789";

    GameActivity game;

    @Before
    public void startGame() throws Exception {
        // the floating icon is kept in a static field: each test starts without one
        Field icon = ZixiaActivity.class.getDeclaredField("zx");
        // The field is static, so set(null, null) clears it for the whole class. Without this, an
        // icon left by an earlier test would change what icons() counts.
        icon.setAccessible(true);
        icon.set(null, null);
        // setup() runs onCreate, so the plug-in is already initialised and its init report is
        // already recorded.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.received.clear();
    }

    /** Opens the page that the SDK started, as Android would. */
    ZixiaActivity openPage() {
        // Runs work posted to the main looper first, because BzSDK.runOnMainThread posts its work
        // instead of running it. A start made that way would not yet be in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(ZixiaActivity.class, started).setup().get();
    }

    WebViewClient client(ZixiaActivity page) {
        return shadowOf(page.webview).getWebViewClient();
    }

    String loadedUrl(ZixiaActivity page) {
        return shadowOf(page.webview).getLastLoadedUrl();
    }

    /**
     * Leaves the SDK logged in with code C1 and one icon showing, which is the state the pay and
     * icon tests start from.
     */
    void login() {
        ZixiaSDK.getInstance().login();
        ZixiaActivity page = openPage();
        client(page).onPageFinished(page.webview, CODE_PAGE + "&code=C1&state=ok");
    }

    String lastReceived() {
        return game.received.get(game.received.size() - 1);
    }

    /** The floating icons among the windows' views. */
    List<View> icons() {
        // The shadow lists every view added to a window. removeIf acts only on the copy, and
        // keeping only the ImageViews leaves the floating icons.
        ShadowWindowManagerImpl windowManager = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        List<View> icons = new ArrayList<>(windowManager.getViews());
        icons.removeIf(view -> !(view instanceof ImageView));
        return icons;
    }

    void goOffline() {
        // With no active network, SDKTools.isNetworkAvailable returns false, and the SDK then
        // reports code 0 without starting a page.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Server S7 and price 600 come back as skey=S7 and money=600 in the pay URL and in its signed
     * string.
     */
    PayParams order(String orderId) {
        PayParams params = new PayParams();
        params.setOrderID(orderId);
        params.setServerId("S7");
        params.setPrice(600);
        return params;
    }

    @Test
    public void initReportsOnceToAHostThatLogsInFromTheReport() {
        final GameActivity host = game;
        // This listener logs in on code 1 instead of recording. So received gets the init report
        // once, from the GameListener set in onCreate, even though two listeners hear it.
        BzSDK.getInstance().setSDKListener(host.new GameListener() {
            @Override
            public void onResult(int code, String msg) {
                // Code 1 with the message init success is the init report, and the context check
                // ties the login to this game.
                if (code == 1 && BzSDK.getInstance().getContext() == host) {
                    // A login started inside the report must still start exactly one page, as
                    // checked below.
                    ZixiaSDK.getInstance().login();
                }
            }
        });
        ZixiaSDK.getInstance().initSDK(game, new SDKParams(GameActivity.params()));

        assertEquals(List.of("onResult 1 init success"), game.received);
        assertEquals(ZixiaActivity.Action.LOGIN.ordinal(),
                shadowOf(game).getNextStartedActivity().getIntExtra(ZixiaActivity.PARAMETER_ACTION, -1));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void loginReportsTheCodeShowsTheIconAndCloses() throws Exception {
        ZixiaSDK.getInstance().login();
        ZixiaActivity page = openPage();

        // Login opens apploginnew with autologin=1 and forwards to the URL-encoded code page.
        assertEquals("https://user.game-portal.example/index.php?app=apploginnew&autologin=1&forward="
                + URLEncoder.encode(CODE_PAGE, "utf-8"), loadedUrl(page));
        // The user agent must end with the fixed marker followed by the gkey given at init.
        assertTrue(page.webview.getSettings().getUserAgentString().endsWith("zixiayouxiappclinet_" + GameActivity.GKEY));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webview.getSettings().getMixedContentMode());
        // the WebView's cache and database stay in the app's own storage
        assertTrue(new File(page.getFilesDir(), "zixiapp/webview.db").exists());
        assertFalse(ZixiaSDK.getInstance().isLogined());

        // The trailing &state=ok must be cut off, because the code is read only up to the next &.
        client(page).onPageFinished(page.webview, CODE_PAGE + "&code=C1&state=ok");
        assertEquals("onLoginResult {\"code\":\"C1\"}", lastReceived());
        assertTrue(ZixiaSDK.getInstance().isLogined());
        assertEquals(1, icons().size());
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginCodeAtTheEndOfTheUrl() {
        ZixiaSDK.getInstance().login();
        ZixiaActivity page = openPage();
        // With code as the last parameter there is no & to stop at, and C2 is still read whole.
        client(page).onPageFinished(page.webview, CODE_PAGE + "&code=C2");
        assertEquals("onLoginResult {\"code\":\"C2\"}", lastReceived());
    }

    @Test
    public void loginFailuresAreReportedAndLoginCanBeCalledAgain() {
        ZixiaSDK.getInstance().login();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ZixiaActivity> backedOut =
                Robolectric.buildActivity(ZixiaActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Back with no WebView history cancels, which is reported as code 5 with resultCode -1.
        backedOut.get().onBackPressed();
        assertEquals("onResult 5 login failed.resultCode:-1", lastReceived());
        assertTrue(backedOut.get().isFinishing());

        // logging in again before the closed page is destroyed
        ZixiaSDK.getInstance().login();
        // The old page is destroyed after the new login has begun, and the new page must still
        // report its own result below.
        backedOut.pause().stop().destroy();
        ZixiaActivity page = openPage();
        // A #backapp fragment on the login page means the user left the portal. This gives code 5
        // with resultCode 0, and the SDK stays logged out.
        client(page).onPageFinished(page.webview, PORTAL + "?app=apploginnew#backapp");
        assertEquals("onResult 5 login failed.resultCode:0", lastReceived());
        assertFalse(ZixiaSDK.getInstance().isLogined());

        Map<String, String> params = GameActivity.params();
        params.remove("APPID");
        // Calling initSDK again replaces the parameters for later calls. Without APPID the page
        // closes at once with resultCode 10001.
        ZixiaSDK.getInstance().initSDK(game, new SDKParams(params));
        ZixiaSDK.getInstance().login();
        assertTrue(openPage().isFinishing());
        assertEquals("onResult 5 login failed.resultCode:10001", lastReceived());

        goOffline();
        // Offline, login reports code 0 and starts no page, which the null below checks.
        ZixiaSDK.getInstance().login();
        assertEquals("onResult 0 The network now is unavailable", lastReceived());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void restartWithALinkLogsIn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zixiagame://login/CODE9"));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, link).setup();
        game = controller.get();
        // GameActivity passes the restart to BzSDK, which passes it on to the plug-in. The plug-in
        // then opens the synother URL with that code.
        controller.pause().stop().restart();

        ZixiaActivity page = openPage();
        String url = "https://user.game-portal.example/index.php?app=synother&appid=" + GameActivity.APPID + "&code=CODE9";
        assertEquals(url, loadedUrl(page));
        client(page).onPageFinished(page.webview, url);
        assertEquals("onLoginResult {\"code\":\"CODE9\"}", lastReceived());
        assertTrue(ZixiaSDK.getInstance().isLogined());
        assertEquals(1, icons().size());

        // An https link with the same path starts nothing on the next restart.
        game.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/CODE9")));
        controller.pause().stop().restart();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payOpensTheSignedOrderAndThePortalPageReportsSuccess() throws Exception {
        login();
        // A successful auth result sets the uid that is sent with the order, here U42.
        BzSDK.getInstance().onAuthResult(new UToken(true, "U42"));
        ZixiaSDK.getInstance().pay(order(ORDER));
        ZixiaActivity page = openPage();

        // The SDK sets time when pay is called, so the test reads it back to recompute the
        // signature.
        String time = Uri.parse(loadedUrl(page)).getQueryParameter("time");
        // Uses the same order as ZRequest.build: gkey, skey, platfrom, order_id, uid, money, time,
        // then pkey.
        String signed = GameActivity.GKEY + "S7" + GameActivity.PLATFROM + ORDER + "U42" + "600" + time + GameActivity.PKEY;
        String sign = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))));
        String url = "https://game.game-portal.example/pay/?type=appzixia&gkey=" + GameActivity.GKEY + "&skey=S7&platfrom="
                + GameActivity.PLATFROM + "&order_id=" + ORDER + "&uid=U42&money=600&time=" + time + "&sign=" + sign
                + "&role_name=&role_id=";
        assertEquals(url, loadedUrl(page));

        ZixiaActivity.InJavaScriptLocalObj javaObj =
                (ZixiaActivity.InJavaScriptLocalObj) shadowOf(page.webview).getJavascriptInterface("java_obj");
        // getSource is ignored after a page start at http or at a different host: the page stays
        // open and no success is reported.
        client(page).onPageStarted(page.webview, "http://game.game-portal.example/pay/", null);
        javaObj.getSource("{\"code\":\"1\"}");
        client(page).onPageStarted(page.webview, "https://game-portal.example.org/pay/", null);
        javaObj.getSource("{\"code\":\"1\"}");
        assertFalse(page.isFinishing());
        assertFalse(game.received.contains("onResult 10 支付成功"));

        // Once the started URL is the pay URL, code "1" reports 10 with 支付成功 and closes the page.
        client(page).onPageStarted(page.webview, url, null);
        javaObj.getSource("{\"code\":\"1\"}");
        assertEquals("onResult 10 支付成功", lastReceived());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFailedAuthSendsAnEmptyUid() {
        login();
        BzSDK.getInstance().onAuthResult(new UToken(true, "U42"));
        // A later failed auth clears the uid, so the pay URL carries uid= with nothing after it.
        BzSDK.getInstance().onAuthResult(new UToken(false, "U43"));
        ZixiaSDK.getInstance().pay(order(ORDER));
        assertEquals("", Uri.parse(loadedUrl(openPage())).getQueryParameter("uid"));
    }

    @Test
    public void payMistakes() {
        ZixiaSDK.getInstance().pay(order(ORDER));
        // Pay before any login reports code 2.
        assertEquals("onResult 2 The sdk is not logined.", lastReceived());

        login();
        int received = game.received.size();
        ZixiaSDK.getInstance().pay(order(null));
        ZixiaSDK.getInstance().pay(order(""));
        ZixiaSDK.getInstance().pay(order(ORDER.substring(1)));
        // Idle runs posted work so that all three toasts are counted. Each bad id shows the same
        // toast, and nothing reaches the game.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("订单号异常,请稍候重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(received, game.received.size());

        ZixiaSDK.getInstance().pay(order(ORDER));
        ZixiaActivity page = openPage();
        // #backapp on the pay page closes it, which is reported as code 11 with resultCode 0.
        client(page).onPageFinished(page.webview, "https://game.game-portal.example/pay/done#backapp");
        assertTrue(page.isFinishing());
        assertEquals("onResult 11 pay failed.resultCode:0", lastReceived());

        goOffline();
        ZixiaSDK.getInstance().pay(order(ORDER));
        assertEquals("onResult 0 The network now is unavailable", lastReceived());
    }

    @Test
    public void userCenterReportsALogoutOnReload() throws Exception {
        ZixiaSDK.getInstance().showUserCenter();
        ZixiaActivity page = openPage();
        assertEquals(PORTAL + "?app=applogin-center&forward=" + URLEncoder.encode(CODE_PAGE, "utf-8"), loadedUrl(page));

        client(page).onPageFinished(page.webview, PORTAL + "?app=applogin-center#reloadapp");
        assertEquals(List.of("onLogout"), game.received);
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void floatingIcon() throws Exception {
        login();
        View icon = icons().get(0);
        assertNotNull(((ImageView) icon).getDrawable());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        int size = 80; // 40dp at two pixels a dp
        assertEquals(size, params.width);
        assertEquals(0.7f, params.alpha, 0.001f);
        assertEquals(Gravity.LEFT, params.gravity);
        assertEquals(120, params.y);

        // pressed, dragged for a while and released
        long down = SystemClock.uptimeMillis();
        // Pressing the icon widens it by 10px and makes it fully opaque.
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(size + 10, params.width);
        assertEquals(1f, params.alpha, 0.001f);
        // The finger moves from (5,5) to (35,25), so x becomes 30 and y becomes 120+20=140: the
        // icon moves by the finger's offset.
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 35, 25, 0));
        assertEquals(30, params.x);
        assertEquals(140, params.y);
        Thread.sleep(250); // held past a tap (the icon times it by the wall clock)
        // Release restores the size and alpha. Held that long, the touch counts as a drag, so no
        // page opens.
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 35, 25, 0));
        assertEquals(size, params.width);
        assertEquals(0.7f, params.alpha, 0.001f);
        assertNull(shadowOf(game).getNextStartedActivity());

        // a quick tap opens the user center
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 35, 25, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 35, 25, 0));
        assertEquals(PORTAL + "?app=applogin-center&forward=" + URLEncoder.encode(CODE_PAGE, StandardCharsets.UTF_8),
                loadedUrl(openPage()));

        icon.performLongClick();
        assertTrue(icons().isEmpty());
        // once out of its window (as when its activity is destroyed), the next login shows it again
        login();
        assertEquals(1, icons().size());
    }

    @Test
    public void logoutAndSwitchAccountReportALogout() {
        ZixiaSDK.getInstance().logout();
        ZixiaSDK.getInstance().switchLogin();
        assertEquals(List.of("onLogout", "onLogout"), game.received);
    }

    @Test
    public void exitAsksFirstAndCancelOnlyClosesTheDialog() {
        ZixiaSDK.getInstance().exit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出确认", shadowOf(dialog).getTitle());
        assertEquals("确定退出吗？", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // 确定 would end the process, and this JVM with it

        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // 取消 is the positive button. It dismisses the dialog and leaves the game running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void portalLinksAndDownloads() {
        ZixiaSDK.getInstance().login();
        ZixiaActivity page = openPage();
        WebViewClient client = client(page);

        // Web links, ws included, stay in the WebView: returning false lets the WebView load them,
        // and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(page.webview, "https://game.game-portal.example/news"));
        assertFalse(client.shouldOverrideUrlLoading(page.webview, "ws://user:pass@game-portal.example/"));
        assertNull(shadowOf(page).getNextStartedActivity());

        // an app that handles the link
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.wallet";
        app.activityInfo.name = "com.wallet.PayActivity";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("wallet://pay?id=1")), app);
        // When an app resolves the link, the link is handled and that app is started with the same
        // data.
        assertTrue(client.shouldOverrideUrlLoading(page.webview, "wallet://pay?id=1"));
        assertEquals(Uri.parse("wallet://pay?id=1"), shadowOf(page).getNextStartedActivity().getData());

        // no app: the market for the package it names, else nothing
        assertTrue(client.shouldOverrideUrlLoading(page.webview, "intent://open#Intent;scheme=shop;package=com.shop;end"));
        assertEquals(Uri.parse("market://details?id=com.shop"), shadowOf(page).getNextStartedActivity().getData());
        // With neither an app nor a package, the link is still consumed, but nothing starts and no
        // toast is shown.
        assertTrue(client.shouldOverrideUrlLoading(page.webview, "shop://open"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        assertTrue(client.shouldOverrideUrlLoading(page.webview, "intent:#Intent;Q.x=1;end"));
        assertEquals("未安装应用", ShadowToast.getTextOfLatestToast());

        // An APK download is handed to an ACTION_VIEW intent for its URL instead of being
        // downloaded by the page.
        shadowOf(page.webview).getDownloadListener().onDownloadStart("https://game.game-portal.example/game.apk",
                "", "", "application/vnd.android.package-archive", 1024);
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("https://game.game-portal.example/game.apk"), install.getData());
    }

    @Test
    public void backGoesBackThenClosesAndCancelCloses() {
        ZixiaSDK.getInstance().login();
        ZixiaActivity page = openPage();
        shadowOf(page.webview).setCanGoBack(true);
        // With history, back steps back once in the WebView and keeps the page open.
        page.onBackPressed();
        assertEquals(1, shadowOf(page.webview).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // A click passed to the page, here with the WebView as its view, cancels the login the
        // same way back does at the start.
        page.onClick(page.webview);
        assertEquals("onResult 5 login failed.resultCode:-1", lastReceived());
        assertTrue(page.isFinishing());

        login();
        ZixiaSDK.getInstance().pay(order(ORDER));
        page = openPage();
        // Back on a pay page without history reports code 11 with resultCode 0.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals("onResult 11 pay failed.resultCode:0", lastReceived());

        int received = game.received.size();
        ZixiaSDK.getInstance().showUserCenter();
        page = openPage();
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(received, game.received.size());
    }

    @Test
    public void progressBarFollowsThePageLoad() {
        ZixiaSDK.getInstance().login();
        ZixiaActivity page = openPage();
        String url = PORTAL + "?app=register";

        // The progress bar shows when the page starts, follows the chrome client's progress and
        // hides when the page finishes.
        client(page).onPageStarted(page.webview, url, null);
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        shadowOf(page.webview).getWebChromeClient().onProgressChanged(page.webview, 40);
        assertEquals(40, page.progressBar.getProgress());
        client(page).onPageFinished(page.webview, url);
        assertEquals(View.GONE, page.progressBar.getVisibility());
    }
}
