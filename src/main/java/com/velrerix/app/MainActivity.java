/*
 * Runs a web game inside an Android activity. On start it reads a saved hub address, shows a
 * splash panel over a hidden WebView, and checks the hub's health endpoint on a background thread.
 * If the check passes, the hub's root page loads and the WebView is revealed when that page
 * finishes. If the check fails, a main-frame load errors, or the page is still hidden after 15
 * seconds, the splash turns into an offline menu offering retry, a bundled local page, or editing
 * the address. The flags localMode and showingOfflineMenu, plus connectToken, decide which late
 * callbacks may still change the screen.
 */
package com.velrerix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {
    /**
     * PREFS and KEY_HUB name the private preferences file and the key that holds the normalized
     * hub address. DEFAULT_HUB is used when nothing is saved or the saved value is blank.
     */
    private static final String PREFS = "velrerix";
    private static final String KEY_HUB = "hub_url";
    private static final String DEFAULT_HUB = "http://192.168.1.57:7070";

    /**
     * One palette is shared by the root, the WebView background, the splash and the buttons, so
     * every layer shows the same dark colour before a page paints.
     */
    private static final int BG = Color.rgb(3, 4, 11);
    private static final int PANEL = Color.rgb(8, 15, 28);
    private static final int CYAN = Color.rgb(103, 247, 255);
    private static final int PINK = Color.rgb(255, 63, 156);
    private static final int INK = Color.rgb(232, 240, 255);
    private static final int MUTED = Color.rgb(158, 171, 201);
    private static final int AMBER = Color.rgb(255, 201, 92);

    private SharedPreferences prefs;
    private WebView webView;
    private LinearLayout splash;
    private ScrollView splashLayer;
    private TextView statusView;
    private Button retryBtn;
    private Button offlineBtn;
    private Button hubBtn;
    private String hubUrl;
    /**
     * When localMode is true, the bundled asset page is showing and main-frame errors are ignored.
     * showingOfflineMenu stops onPageFinished from hiding the offline menu.
     */
    private boolean localMode = false;
    private boolean showingOfflineMenu = false;
    // Bumped on every new attempt so stale hub-check callbacks are ignored.
    private int connectToken = 0;
    /**
     * The hub-check thread posts its result through this handler because views may only be touched
     * on the UI thread. The same handler also runs the 15-second load timeout.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Normalizing here also covers the default and any stored value, so later code can append
        // "/" or "/api/health" directly.
        hubUrl = normalizeHub(prefs.getString(KEY_HUB, DEFAULT_HUB));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersiveMode();
        buildUi();
        connect();
    }

    private void applyImmersiveMode() {
        // Sticky immersive mode lets the bars reappear briefly after a swipe. The flags are
        // reapplied on focus gain and after page or menu changes because the bars can stay visible
        // otherwise.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Converts density-independent units to physical pixels with rounding. For example, at density
     * 2.75, dp(46) = round(126.5) = 127.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showSplash() {
        if (splashLayer != null) splashLayer.setVisibility(View.VISIBLE);
    }

    private void hideSplash() {
        if (splashLayer != null) splashLayer.setVisibility(View.GONE);
    }

    /**
     * Primary buttons get a cyan fill with dark text. Secondary buttons get a panel fill, a muted
     * label and a dark-blue outline. All are full width and 46 dp tall, with a 10 dp top margin so
     * stacked buttons stay apart.
     */
    private Button styledButton(String text, boolean primary) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(true);
        btn.setTextSize(11);
        btn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        btn.setTextColor(primary ? BG : MUTED);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(primary ? CYAN : PANEL);
        bg.setCornerRadius(dp(2));
        bg.setStroke(dp(1), primary ? CYAN : Color.rgb(32, 48, 70));
        btn.setBackground(bg);
        btn.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46)
        );
        params.topMargin = dp(10);
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * setTextSize(float) takes scaled pixels, so size follows the user's font scale. The text is
     * centred and monospace.
     */
    private TextView textBlock(String text, int color, float size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.MONOSPACE, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        // INVISIBLE rather than GONE keeps the WebView laid out, so it can load behind the splash.
        // Only onPageFinished or startLocalMode make it visible.
        webView = new WebView(this);
        webView.setBackgroundColor(BG);
        webView.setVisibility(View.INVISIBLE);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (showingOfflineMenu) return;
                hideSplash();
                webView.setVisibility(View.VISIBLE);
                applyImmersiveMode();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame() || localMode) return;
                String url = request.getUrl().toString();
                if (!url.startsWith("http")) return;
                showOfflineOptions("HUB LINK LOST // SOLO READY");
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(BG);
        splash.setPadding(dp(34), dp(34), dp(34), dp(34));
        // Being clickable, the splash consumes touches so they never reach the WebView beneath it.
        splash.setClickable(true);
        // A minimum height of one screen, together with fillViewport, keeps the content vertically
        // centred. The ScrollView still lets it scroll when the screen is shorter than the
        // content.
        splash.setMinimumHeight(getResources().getDisplayMetrics().heightPixels);

        TextView topLabel = textBlock("ARCADE PROTOCOL // ANDROID", MUTED, 9, false);
        topLabel.setLetterSpacing(0.18f);
        topLabel.setPadding(0, 0, 0, dp(18));
        splash.addView(topLabel);

        TextView title = textBlock("VELRERIX", CYAN, 36, true);
        title.setLetterSpacing(0.04f);
        title.setShadowLayer(18f, 0, 0, Color.rgb(20, 120, 150));
        splash.addView(title);

        TextView subtitle = textBlock("THE LAST LIGHT BETWEEN THE STARS", MUTED, 8, false);
        subtitle.setLetterSpacing(0.16f);
        subtitle.setPadding(0, dp(8), 0, dp(28));
        splash.addView(subtitle);

        statusView = textBlock("LINKING TO PC HUB...", AMBER, 11, true);
        statusView.setLetterSpacing(0.06f);
        splash.addView(statusView);

        TextView hint = textBlock("Solo mode stays available when the PC hub is offline.", MUTED, 10, false);
        hint.setPadding(dp(8), dp(10), dp(8), dp(20));
        splash.addView(hint);

        // These three buttons start GONE. showOfflineOptions shows them together and connect hides
        // them again.
        offlineBtn = styledButton("PLAY OFFLINE", true);
        offlineBtn.setOnClickListener(v -> startLocalMode());
        offlineBtn.setVisibility(View.GONE);
        splash.addView(offlineBtn);

        retryBtn = styledButton("RETRY LINK", false);
        retryBtn.setOnClickListener(v -> connect());
        retryBtn.setVisibility(View.GONE);
        splash.addView(retryBtn);

        hubBtn = styledButton("HUB ADDRESS", false);
        hubBtn.setOnClickListener(v -> openHubSettings());
        hubBtn.setVisibility(View.GONE);
        splash.addView(hubBtn);

        TextView footer = textBlock("VELRERIX 1.0 // LOCAL HUB + OFFLINE SOLO", MUTED, 7, false);
        footer.setLetterSpacing(0.08f);
        footer.setPadding(0, dp(26), 0, 0);
        splash.addView(footer);

        splashLayer = new ScrollView(this);
        splashLayer.setBackgroundColor(BG);
        splashLayer.setFillViewport(true);
        splashLayer.setOverScrollMode(View.OVER_SCROLL_NEVER);
        splashLayer.addView(splash, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT
        ));
        root.addView(splashLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(root);
    }

    /**
     * Resets to the linking state. Pre-incrementing the token makes any earlier check or timeout
     * stale. stopLoading halts a hub or asset page still loading from before. showingOfflineMenu
     * stays set until the hub page loads, so that halted page's late onPageFinished leaves it hidden.
     */
    private void connect() {
        localMode = false;
        final int token = ++connectToken;
        retryBtn.setVisibility(View.GONE);
        offlineBtn.setVisibility(View.GONE);
        hubBtn.setVisibility(View.GONE);
        showSplash();
        webView.setVisibility(View.INVISIBLE);
        statusView.setText("LINKING TO PC HUB...");
        statusView.setTextColor(AMBER);
        webView.stopLoading();

        // Capturing the address means a later edit of hubUrl cannot change the URL this attempt
        // loads.
        final String targetHub = hubUrl;
        // The HTTP check runs off the main thread because Android forbids network I/O on the UI
        // thread.
        new Thread(() -> {
            boolean ok = hubReachable(targetHub);
            main.post(() -> {
                // Suppose RETRY is tapped twice: the attempts capture tokens 1 and 2. When attempt
                // 1's result arrives, connectToken is 2, so that result is dropped.
                if (token != connectToken) return;
                if (ok) {
                    statusView.setText("HUB LINKED // LAUNCHING");
                    statusView.setTextColor(CYAN);
                    showingOfflineMenu = false;
                    webView.loadUrl(targetHub + "/");
                    // Fall back to the offline menu if the hub page never finishes loading.
                    main.postDelayed(() -> {
                        if (token != connectToken || localMode || showingOfflineMenu) return;
                        if (webView.getVisibility() == View.VISIBLE) return;
                        showOfflineOptions("HUB RESPONSE TIMEOUT // SOLO READY");
                    }, 15000);
                } else {
                    showOfflineOptions("PC HUB OFFLINE // SOLO READY");
                }
            });
        }, "velrerix-hub-check").start();
    }

    /**
     * Sends a request to /api/health with 1400 ms connect and read timeouts, so an unresponsive
     * hub fails in roughly 2.8 s at most. Any status from 200 to 399 counts as reachable. Other
     * codes, a malformed address or any exception give false, and disconnect runs on every path.
     */
    private boolean hubReachable(String hub) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(hub + "/api/health");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1400);
            conn.setReadTimeout(1400);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            int code = conn.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The token is left unchanged. A pending timeout then returns because showingOfflineMenu is
     * set. A hub page still loading stays hidden because onPageFinished checks the same flag.
     */
    private void showOfflineOptions(String message) {
        localMode = false;
        showingOfflineMenu = true;
        statusView.setText(message);
        statusView.setTextColor(AMBER);
        retryBtn.setVisibility(View.VISIBLE);
        offlineBtn.setVisibility(View.VISIBLE);
        hubBtn.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        showSplash();
        applyImmersiveMode();
    }

    /**
     * Incrementing the token stops a pending hub check or timeout from replacing the local page
     * with the offline menu. The WebView is shown at once rather than waiting for onPageFinished.
     */
    private void startLocalMode() {
        localMode = true;
        showingOfflineMenu = false;
        connectToken++;
        hideSplash();
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl("file:///android_asset/web/index.html");
        Toast.makeText(this, "Offline solo mode", Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is prefilled with the current address, with the cursor at the end. SAVE
     * normalizes the text, stores it with apply, which writes asynchronously, and starts a new
     * connect. CANCEL only closes the dialog and leaves the offline menu in place.
     */
    private void openHubSettings() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(hubUrl);
        input.setSelection(input.getText().length());
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        new AlertDialog.Builder(this)
                .setTitle("PC hub address")
                .setMessage("Use the address shown in the VELRERIX server window, for example http://192.168.1.57:7070")
                .setView(input)
                .setPositiveButton("SAVE", (dialog, which) -> {
                    hubUrl = normalizeHub(input.getText().toString());
                    prefs.edit().putString(KEY_HUB, hubUrl).apply();
                    connect();
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    private String normalizeHub(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) clean = DEFAULT_HUB;
        if (!clean.matches("(?i)^https?://.*")) clean = "http://" + clean;
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersiveMode();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. With no history left, the task moves to the
        // background instead of finishing, so the activity and its page survive.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Bumping the token makes every queued hub-check result and timeout return before touching
        // the WebView, which becomes null below.
        connectToken++;
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
