/*
 * Runs one of four portal flows (login, payment, member center or code loading) in a full-screen
 * portrait WebView and reports the outcome to one static ZixiaResult callback. Static launch
 * methods store the callback, raise a flow counter and start the activity with extras that hold
 * the action ordinal and its parameters. onCreate reads these extras, configures the WebView and
 * loads a start page for the action. The flow ends when onPageFinished matches a URL, the user
 * presses back at the first page, or a JavaScript bridge call arrives; each path calls the
 * callback and then finishes. A separate static helper adds a draggable floating icon to another
 * activity's window, and a short tap on it opens the member center.
 */
package com.pelrevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelrevel.util.DpUtil;
import com.pelrevel.util.ZError;
import com.pelrevel.util.ZRequest;
import com.pelrevel.util.ZResult;
import com.pelrevel.util.ZixiaResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance serves one flow. onCreate sets the action, its parameters and checkurl, and the
 * web view callbacks read them later. The result callback, the flow counter and the floating icon
 * state are static, so all instances share them.
 */
public class ZixiaActivity extends Activity implements OnClickListener {

    /**
     * These extra keys are shared by the static launch methods and onCreate. PARAMETER_ACTION
     * carries an Action ordinal, so the numeric cases in onCreate depend on the enum order staying
     * LOGIN, PAY, MEMBER, LOADING.
     */
    static final String PARAMETER_ACTION = "parameter_action";
    static final String PARAMETER_APPID = "parameter_appid";
    static final String PARAMETER_BUILD = "parameter_build";
    static final String PARAMETER_GKEY = "parameter_gkey";
    static final String PARAMETER_CODE = "parameter_code";

    /**
     * A 3dp horizontal bar along the top of the web view. onPageStarted shows it,
     * onProgressChanged fills it and onPageFinished hides it.
     */
    ProgressBar progressBar;

    WebView webview;


    String appid;

    String gkey;


    /**
     * The substring that marks completion for MEMBER and PAY in onPageFinished. The action switch
     * at the end of onCreate sets it before the first page is loaded.
     */
    String checkurl;

    /**
     * The ordinals are sent through the intent and read back as plain ints, so reordering these
     * constants changes which flow each launch method starts.
     */
    enum Action {
        LOGIN,
        PAY,
        MEMBER,
        LOADING
    }

    Action theaction;
    /**
     * The login code passed in by Loading. It is filled only for LOADING and reported unchanged on
     * the first finished page.
     */
    String code;


    /**
     * Only one callback exists for the whole process. Each launch method overwrites it, so an
     * older flow still on screen reports to the newest caller.
     */
    static ZixiaResult thezixiaResult;
    // counts the flows started, so that a page clears only the callback of the flow it belongs to
    static int starts;
    /**
     * This value is captured at construction. Because the launch methods raise starts before
     * startActivity, it equals the number of the flow that created this instance. Example: Login
     * makes starts 1, so this instance holds 1. If Pay runs before it is destroyed, starts becomes
     * 2, and this instance's onDestroy leaves the Pay callback in place.
     */
    private final int start = starts;

    /**
     * Set only for PAY, from the serializable extra; the payment URL is built from its fields.
     */
    ZRequest zRequest;

    /**
     * Written on the UI thread in onPageStarted and read by getSource on the JavaScript bridge
     * thread. It is volatile so the bridge sees the latest page.
     */
    volatile String pageUrl;

    /**
     * Builds the layout and assigns the webview and progressBar fields, so onCreate must call it
     * before touching either of them.
     */
    View getView() {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webview = new WebView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(layoutParams);
        frameLayout.addView(webview);

        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, DpUtil.dip2px(this, 3));
        progressBar.setLayoutParams(progressBarLayoutParams);
        frameLayout.addView(progressBar);

        // setColors dereferences progressBar, so it must stay after the bar is created.
        setColors();

        return frameLayout;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The content view is built first because every later step configures the webview field
        // that getView assigns.
        setContentView(getView());
        appid = getIntent().getStringExtra(PARAMETER_APPID);
        // A missing action extra defaults to 0, so an intent without it is treated as LOGIN.
        int actionOrdinal = getIntent().getIntExtra(PARAMETER_ACTION, 0);
        switch (actionOrdinal) {
            case 0:
                // Only the login path checks for appid. A null appid reports error 10001 and
                // finishes before any web view setup or page load.
                if (appid == null) {
                    if (thezixiaResult != null) {
                        thezixiaResult.onFailure(new ZError(10001, "不合法的appid"));
                    }
                    finish();
                    return;
                }
                gkey = getIntent().getStringExtra(PARAMETER_GKEY);
                theaction = Action.LOGIN;
                Log.i("pelrevel:", "会员中心");
                break;
            case 1:
                // The payment flow takes gkey from the request rather than from its own extra.
                zRequest = (ZRequest) getIntent().getSerializableExtra(PARAMETER_BUILD);
                theaction = Action.PAY;
                gkey = zRequest.gkey;
                Log.i("pelrevel:", "充值");
                break;
            case 2:
                theaction = Action.MEMBER;
                gkey = getIntent().getStringExtra(PARAMETER_GKEY);
                break;
            case 3:
                theaction = Action.LOADING;
                code = getIntent().getStringExtra(PARAMETER_CODE);
                gkey = getIntent().getStringExtra(PARAMETER_GKEY);
                break;
        }

        WebSettings settings = webview.getSettings();
        // On Lollipop and later, a secure page may not load insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setUseWideViewPort(true);

        webview.setBackgroundColor(Color.TRANSPARENT);

        String userAgent = settings.getUserAgentString();
        // Appends the client tag and gkey to the stock user agent so portal pages can recognise
        // the app. String concatenation turns a null gkey into the text null.
        settings.setUserAgentString(userAgent + "zixiayouxiappclinet_" + this.gkey);

        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);

        //缓存文件夹
        File app = new File(getFilesDir(), "zixiapp");
        // The cache directory and its two files are created up front under internal storage so the
        // paths handed to the settings below exist.
        if (!app.exists())
            app.mkdir();
        File cacheDirPath = new File(app, "webviewCache.db");
        File databasePath = new File(app, "webview.db");
        // A failure here is only logged. The settings below still receive the paths.
        try {
            if (!cacheDirPath.exists()) cacheDirPath.createNewFile();
            if (!databasePath.exists()) databasePath.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.getSettings().setAppCachePath(cacheDirPath.getAbsolutePath());
        // Long.MAX_VALUE lifts the app cache size cap.
        webview.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        webview.getSettings().setDatabasePath(databasePath.getAbsolutePath());
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAppCacheEnabled(true); //开启缓存
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        /*页面被放大或缩小时供目标元素适应屏幕*/
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setDisplayZoomControls(false);

        webview.setLongClickable(false);
        webview.setPadding(0, 0, 0, 0);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(true);
        // Software rendering applies to the whole web view, including the transparent background
        // set above.
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Pages reach the bridge as java_obj and send their result JSON through getSource.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100, which matches the bar's default maximum of 100.
                progressBar.setProgress(newProgress);
            }

        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Passing true means a non-web URL that nothing can open is still reported as
                // handled, so the web view never tries to load it.
                return shouldOverrideUrlLoadingByAppInternal(view, url, true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                // Recorded here so the bridge can check which page is calling it.
                pageUrl = url;
                System.out.println("url:" + url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // A URL ending in #backapp ends any flow as failure code 0, before the
                // action-specific checks run.
                if (url.endsWith("#backapp")) {
                    if (thezixiaResult != null) {
                        thezixiaResult.onFailure(new ZError(0, "返回"));
                    }
                    finish();
                    return;
                }
                System.out.println("::" + theaction.ordinal());
                switch (theaction) {
                    case MEMBER:
                        // For MEMBER, the finished URL must contain checkurl, which is #reloadapp,
                        // anywhere in it. The success result carries no fields.
                        if (url.contains(checkurl)) {
                            ZResult result = new ZResult();
                            if (thezixiaResult != null) {
                                thezixiaResult.onSuccess(result);
                            }
                            finish();
                        }
                        // 继续检查是否带有登录code
                    case LOGIN:
                        // Matches an http or https URL on the portal's user host that contains
                        // code= anywhere after it.
                        if (Pattern.matches("^(http|https)://user\\.game-portal\\.example.*code=.*", url)) {
                            // The code is taken as the text after the first code= up to the next
                            // ampersand, or up to the end if none follows. Example: for a URL
                            // ending in ?app=x&code=AB12&s=1, the search starts just after code=,
                            // finds the next ampersand, and the result is AB12.
                            int end = url.indexOf("&", url.indexOf("code=") + 5);
                            ZResult result = new ZResult();
                            if (end == -1) {
                                result.code = url.substring(url.indexOf("code=") + 5);
                            } else {
                                result.code = url.substring(url.indexOf("code=") + 5, end);
                            }
                            if (result.code != null) {
                                if (thezixiaResult != null) {
                                    thezixiaResult.onSuccess(result);
                                }
                                finish();
                            }
                        }
                        break;
                    case PAY:
                        // A payment ends as failure code 0 when the URL contains checkurl, which
                        // is #backapp here, anywhere in it, not only at the end.
                        if (url.contains(checkurl)) {
                            if (thezixiaResult != null) {
                                thezixiaResult.onFailure(new ZError(0, "返回"));
                            }
                            finish();
                        }
                        break;
                    case LOADING:
                        // LOADING ends on the first finished page, whatever its URL, and reports
                        // the code from the launching intent.
                        ZResult result = new ZResult();
                        result.code = code;
                        if (thezixiaResult != null) {
                            thezixiaResult.onSuccess(result);
                        }
                        finish();
                        break;
                }
                super.onPageFinished(view, url);

            }

        });

        switch (theaction) {
            case LOGIN:
                // The expected code URL for login is stored here. The LOGIN branch of
                // onPageFinished, however, decides by its own pattern.
                checkurl = "https://user.game-portal.example/index.php?app=code&appid=" + appid + "&path=new&apply=apptocode&code=";

                try {
                    // The forward target is URL-encoded so its own query survives as a single
                    // parameter. UTF-8 is always available, so the catch is never expected to run.
                    String loginUrl = "https://user.game-portal.example/index.php?app=apploginnew&autologin=1&forward=" + URLEncoder.encode("https://user.game-portal.example/?app=code&appid=" + appid, "utf-8");
                    webview.loadUrl(loginUrl);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i("pelrevel:", "登陆 loadUrl  ");
                break;
            case PAY:
                checkurl = "#backapp";
                // The request fields are concatenated exactly as given, so the request must
                // already hold values that are valid inside a query string. role_name and role_id
                // are always sent empty.
                String url = "https://game.game-portal.example/pay/?type=appzixia&gkey="
                        + zRequest.gkey
                        + "&skey="
                        + zRequest.skey
                        + "&platfrom="
                        + zRequest.platfrom
                        + "&order_id="
                        + zRequest.order_id
                        + "&uid="
                        + zRequest.uid
                        + "&money="
                        + zRequest.money
                        + "&time="
                        + zRequest.time
                        + "&sign="
                        + zRequest.sign
                        + "&role_name=&role_id=";
                webview.loadUrl(url);
                Log.i("pelrevel:", "充值 loadUrl  ");
                break;
            case MEMBER:
                checkurl = "#reloadapp";
                try {
                    String memberUrl = "https://user.game-portal.example/?app=applogin-center&forward="
                            + URLEncoder.encode("https://user.game-portal.example/?app=code&appid=" + appid, "utf-8");
                    webview.loadUrl(memberUrl);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case LOADING:
                // appid and code are appended without encoding.
                String loadingUrl = "https://user.game-portal.example/index.php?app=synother&appid=" + appid
                        + "&code=" + code;
                webview.loadUrl(loadingUrl);
                break;
        }

        // Only APK downloads are handed to another app through ACTION_VIEW; the web view ignores
        // every other download.
        webview.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // 判断是否是apk文件
                if ("application/vnd.android.package-archive".equals(mimetype)) {
                    {
                        Uri uri = Uri.parse(url);
                        // 调用系统浏览器来下载
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }

        });
    }


    private final Pattern ACCEPTED_URI_SCHEME = Pattern.compile(
            "(?i)" +
                    "((?:http|https|ftp|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))" +
                    "(.*)");

    /**
     * 响应Url类活动（包括Telephone、Email、Sms、Geo、Market）
     *
     * @param webView               WebView实例。
     * @param url                   要执行的Url。
     * @param interceptExternalHttp 无法处理外部协议时是否仍视为已处理。
     * @return 是否已处理。
     */
    private boolean shouldOverrideUrlLoadingByAppInternal(WebView webView, String url, boolean interceptExternalHttp) {
        // WebView可直接加载的Url交由WebView处理。
        if (isAcceptedScheme(url)) {
            return false;
        }

        Intent intent;
        try {
            // URI_INTENT_SCHEME parses intent: URLs with their extras as well as plain scheme
            // URLs. A parse error shows a toast and returns the flag.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Toast.makeText(this, "未安装应用", Toast.LENGTH_SHORT).show();
            return interceptExternalHttp;
        }

        // Clearing the component and the selector makes resolution depend only on the action, data
        // and package the URL declares, never on a named target class.
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }

        // Checks for a handler first so the store fallback runs only when no installed activity
        // resolves the intent.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未安装应用", Toast.LENGTH_SHORT).show();
                return interceptExternalHttp;
            }
        } else {
            // With no resolvable handler, the store is tried. If it also fails, the flag decides
            // whether the URL counts as handled.
            return tryHandleByMarket(intent) || interceptExternalHttp;
        }
    }

    /**
     * 尝试使用【应用商店】打开指定Intent。
     *
     * @param intent Intent。
     * @return 是否已处理。
     */
    private boolean tryHandleByMarket(Intent intent) {
        // Only intent: URLs that name a package have one. Without a package there is no store page
        // to open.
        String packagename = intent.getPackage();
        if (packagename != null) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packagename));
            try {
                startActivity(marketIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未安装应用", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only for https URLs whose host is the portal domain itself or one of its subdomains.
     * Example: an https URL on the user subdomain passes, an http one fails, and a host that
     * merely ends with the domain name without the leading dot fails.
     */
    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("game-portal.example") || host.endsWith(".game-portal.example");
    }

    /**
     * WebView可直接加载的Url判定。
     *
     * @param url Url。
     * @return 是否为WebView可直接加载的Url。
     */
    private boolean isAcceptedScheme(String url) {
        // Lowercasing makes uppercase scheme names match too.
        String lowerCaseUrl = url.toLowerCase();

        Matcher acceptedUrlSchemeMatcher = ACCEPTED_URI_SCHEME.matcher(lowerCaseUrl);
        return acceptedUrlSchemeMatcher.matches();
    }

    /**
     * Back first walks the web history. Only at the first page does it report cancellation: code
     * -1 for LOGIN, code 0 for PAY, and nothing for MEMBER or LOADING. super then closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            switch (theaction) {
                case LOGIN:
                    if (thezixiaResult != null) {
                        thezixiaResult.onFailure(new ZError(-1, "用户取消"));
                    }
                    break;
                case PAY:

                    if (thezixiaResult != null) {
                        thezixiaResult.onFailure(new ZError(0, "返回"));
                    }
                    break;
                case MEMBER:

                    break;
                case LOADING:

                    break;
            }
            super.onBackPressed();
        }
    }

    /**
     * The callback is stored and starts is raised before startActivity, so the new instance
     * captures the updated count when it is constructed.
     */
    public static void Login(Context context, String appid, String gkey, ZixiaResult zixiaResult) {
        final Intent intent = new Intent(context, ZixiaActivity.class);
        intent.putExtra(PARAMETER_ACTION, ZixiaActivity.Action.LOGIN.ordinal());
        intent.putExtra(PARAMETER_APPID, appid);
        intent.putExtra(PARAMETER_GKEY, gkey);

        thezixiaResult = zixiaResult;
        starts++;
        context.startActivity(intent);
    }

    /**
     * MEMBER takes appid and gkey. The floating icon also calls this on a short tap.
     */
    public static void memberCenter(Context context, String appid, String gkey, ZixiaResult zixiaResult) {

        final Intent intent = new Intent(context, ZixiaActivity.class);
        intent.putExtra(PARAMETER_ACTION, Action.MEMBER.ordinal());
        intent.putExtra(PARAMETER_APPID, appid);
        intent.putExtra(PARAMETER_GKEY, gkey);
        thezixiaResult = zixiaResult;
        starts++;
        context.startActivity(intent);
    }

    public static void Loading(Intent gameIntent, Context context, String appid, String gkey, ZixiaResult zixiaResult) {
        if (gameIntent == null) {
            return;
        }
        Uri uri = gameIntent.getData();
        if (uri == null) {
            return;
        }
        String str = uri.toString();
        if (str.startsWith("zixiagame")) {
            String code = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);
            final Intent intent = new Intent(context, ZixiaActivity.class);
            intent.putExtra(PARAMETER_ACTION, Action.LOADING.ordinal());
            intent.putExtra(PARAMETER_APPID, appid);
            intent.putExtra(PARAMETER_CODE, code);
            intent.putExtra(PARAMETER_GKEY, gkey);
            thezixiaResult = zixiaResult;
            starts++;
            context.startActivity(intent);
        }

    }

    /**
     * The request travels as a serializable extra and onCreate reads it back for the payment URL.
     */
    public static void Pay(Context context, ZRequest request, ZixiaResult zixiaResult) {
        final Intent intent = new Intent(context, ZixiaActivity.class);
        intent.putExtra(PARAMETER_ACTION, ZixiaActivity.Action.PAY.ordinal());
        intent.putExtra(PARAMETER_BUILD, request);
        thezixiaResult = zixiaResult;
        starts++;
        context.startActivity(intent);
    }


    /**
     * getSource runs on the JavaScript bridge thread. It ignores calls unless the current page is
     * an https portal page. Otherwise it parses the JSON into a ZResult and finishes the activity.
     * A parse exception reports error 10002. Gson returns null for empty input, and in that case
     * no callback fires but the activity still finishes.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void getSource(String html) {
            if (!isPortalUrl(pageUrl)) {
                return;
            }
            System.out.println(html);
            try {
                Gson gson = new Gson();
                ZResult result = gson.fromJson(html, ZResult.class);
                if (result != null) {
                    if (thezixiaResult != null) {
                        thezixiaResult.onSuccess(result);
                    }
                }
            } catch (Exception e) {
                if (thezixiaResult != null) {
                    thezixiaResult.onFailure(new ZError(10002, "不合法的结果"));
                }
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared only if no newer flow started meanwhile, so a late destroy of an
        // old instance does not drop the current caller's callback.
        if (start == starts) {
            thezixiaResult = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (theaction) {
            case LOGIN:
                if (thezixiaResult != null) {
                    thezixiaResult.onFailure(new ZError(-1, "用户取消"));
                }
                break;
            case PAY:
                if (thezixiaResult != null) {
                    thezixiaResult.onFailure(new ZError(0, "返回"));
                }
                break;
            case MEMBER:

                break;
            case LOADING:
                break;
        }
        finish();
    }

    /**
     * A single static icon shared by all calls. It is replaced once it has left its window.
     */
    private static ImageView zx;

    public static void showZxSuspension(Activity activity, String appid, String gkey, ZixiaResult zixiaResult) {
        createLeftFloatView(activity, appid, gkey, zixiaResult);
    }

    private static void createLeftFloatView(final Activity activity, final String appid, final String gkey, final ZixiaResult zixiaResult) {

        // a new icon when the last one has left its window (removed, or its activity destroyed)
        if (zx == null || zx.getParent() == null) {
            zx = new ImageView(activity);
            // The icon image comes from the zx.png asset. If reading fails, the icon is still
            // added, but without an image.
            try (InputStream in = activity.getAssets().open("zx.png")) {
                Bitmap bm = BitmapFactory.decodeStream(in);// png类型的
                zx.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
            zx.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                }
            });
            wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // The icon is a 40dp square added to the calling activity's own application window.
            // NOT_TOUCH_MODAL lets touches outside it reach the activity, and NOT_FOCUSABLE leaves
            // key focus with the activity.
            wmParams = new WindowManager.LayoutParams(
                    DpUtil.dip2px(activity, 40f),
                    DpUtil.dip2px(activity, 40f),
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            wmParams.alpha = 0.7f;
            wmParams.gravity = Gravity.LEFT;

            // The icon starts 60dp down along the y axis and at x 0 along the left edge.
            wmParams.y = DpUtil.dip2px(activity, 60f);
            wm.addView(zx, wmParams);
            zx.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            zx.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (wm != null) {
                        wm.removeViewImmediate(zx);
                    }
                    return true;
                }
            });
            // The listener returns true for every event, so it alone handles the icon's gestures.
            zx.setOnTouchListener(new OnTouchListener() {


                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        // A press enlarges the icon, makes it opaque and records the raw position
                        // and time for the move and tap checks.
                        case MotionEvent.ACTION_DOWN:
                            updateTransparent(1f);
                            mStartX = event.getRawX();
                            mStartY = event.getRawY();
                            lastTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Raw screen coordinates are used because the window moves under the
                            // finger. Each move adds the delta since the previous event, and the
                            // start point then resets to the current position.
                            wmParams.x += (event.getRawX() - mStartX);  //随手指移动更新悬浮窗的x坐标

                            wmParams.y += (event.getRawY() - mStartY);
                            wm.updateViewLayout(zx, wmParams);//刷新ImageView的位置
                            mStartX = event.getRawX();  //更新坐标位置
                            mStartY = event.getRawY();  //同上
                            break;
                        case MotionEvent.ACTION_UP:
                            // Any release within 200 ms of the press counts as a tap, however far
                            // the finger moved. Example: a 150 ms press opens the member center,
                            // while a 300 ms drag only moves the icon.
                            if ((System.currentTimeMillis() - lastTime) < 200) {
                                memberCenter(activity, appid, gkey, zixiaResult);
                            }
                            updateTransparent(0.7f);
                            break;
                    }
                    return true;
                }
            });
        }
    }

    //悬浮窗动画效果
    static void updateTransparent(float alpha) {
        wmParams.alpha = alpha;
        wmParams.width += (alpha < 1) ? -10 : 10;
        wmParams.height += (alpha < 1) ? -10 : 10;
        wm.updateViewLayout(zx, wmParams);
    }

    private static WindowManager wm;
    private static WindowManager.LayoutParams wmParams;
    private static float mStartX;
    private static float mStartY;
    private static long lastTime;

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Replaces the bar's drawable with a layer list. The background layer is a transparent clip
     * set to full level 10000. Both the secondary and primary progress ids point to the same
     * opaque-colour clip, so the bar's progress level sets how much colour shows from the left.
     */
    public void setColors() {
        //初始化进度条背景Drawable
        ClipDrawable progress = new ClipDrawable(new ColorDrawable(Color.TRANSPARENT), Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        progress.setLevel(10000);
        //初始化进度条中间进度Drawable
        ClipDrawable secondaryProgress = new ClipDrawable(new ColorDrawable(0xFF1E90FF), Gravity.LEFT,
                ClipDrawable.HORIZONTAL);

        Drawable[] layers = {
                progress,
                secondaryProgress,
                secondaryProgress,
        };
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        progressBar.setProgressDrawable(layerDrawable);
    }
}
