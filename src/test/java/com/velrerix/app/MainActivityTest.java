/*
 * Drives the launch flow under Robolectric against a loopback HttpServer started fresh for each
 * test, whose answer code and release time the test sets, and reads the screen by walking the view
 * tree by child index. Each test calls launch(), which commits the hub preference before the
 * activity is built, then uses settle() or advance() to run the main looper and wait for the
 * background threads named velrerix-hub-check. WebViewClient callbacks are called directly to fake
 * a finished page or a load error. healthStatus and healthGate must be set before the request they
 * shape arrives.
 */
package com.velrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Every test first points the hub preference at its own loopback hub, so no request leaves this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Exact status-line texts that assertions compare with the TextView, so any change in the
     * activity's wording breaks these tests.
     */
    private static final String LINKED = "HUB LINKED // LAUNCHING";
    private static final String OFFLINE = "PC HUB OFFLINE // SOLO READY";
    private static final String LOST = "HUB LINK LOST // SOLO READY";
    /**
     * URL the WebView is expected to load last in offline solo mode.
     */
    private static final String ASSET = "file:///android_asset/web/index.html";

    private HttpServer hub;
    private String hubUrl;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int healthStatus = 200;
    /**
     * A count of 0 lets each request answer at once; a test swaps in a latch of 1 to hold the
     * answer until countDown(), so it can check the screen while a check is in flight.
     */
    private volatile CountDownLatch healthGate = new CountDownLatch(0);
    /**
     * The server thread appends while the test thread reads, so the list must tolerate concurrent
     * access.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startHub() throws Exception {
        hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path, so an unexpected request is also recorded and
        // answered with healthStatus.
        hub.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            try {
                // The wait is capped at 10 seconds; if the gate is never released, the answer is
                // still sent after that.
                healthGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared before throwing.
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the status with no body, which is all a health check reads.
            exchange.sendResponseHeaders(healthStatus, -1);
            exchange.close();
        });
        hub.start();
        // Has no trailing slash; assertions append "/" when they expect the hub page URL.
        hubUrl = "http://127.0.0.1:" + hub.getAddress().getPort();
    }

    @After
    public void stopHub() {
        hub.stop(0);
    }

    /** Stores the hub address as a user would have saved it under HUB ADDRESS. */
    static void saveHub(String savedHub) {
        // commit() writes synchronously, so the value is stored before the activity reads it; the
        // file and key names must match the activity's.
        RuntimeEnvironment.getApplication().getSharedPreferences("velrerix", Context.MODE_PRIVATE)
                .edit().putString("hub_url", savedHub).commit();
    }

    private void launch(String savedHub) {
        saveHub(savedHub);
        // setup() takes the activity through create, start and resume, so the first hub check is
        // already started when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Waits for every hub check in flight; what they post to the UI thread stays queued. */
    static void awaitChecks() throws InterruptedException {
        // Snapshots live threads and joins those with the check name for up to 10 seconds each; a
        // check that already ended is simply absent.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("velrerix-hub-check")) thread.join(10000);
        }
    }

    /** Runs queued clicks, lets every hub check they started answer, and runs what it posted. */
    static void settle() throws InterruptedException {
        // The first idle runs queued clicks, which may start checks; the second runs the results
        // those checks posted back.
        shadowOf(Looper.getMainLooper()).idle();
        awaitChecks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(int seconds) {
        // Moves the paused looper's clock forward, firing delayed runnables such as the 15-second
        // page timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The activity's own layout: the WebView, then the splash layer over it. */
    static ViewGroup rootOf(Activity activity) {
        // Child 0 of the content frame is the view the activity set as its content.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The splash column: labels, the status line at 3, then the buttons. */
    static ViewGroup splashOf(Activity activity) {
        // Child 1 of the root is the splash layer, and its child 0 holds the column of labels and
        // buttons.
        return (ViewGroup) ((ViewGroup) rootOf(activity).getChildAt(1)).getChildAt(0);
    }

    private ViewGroup root() {
        return rootOf(activity);
    }

    private WebView webView() {
        return (WebView) root().getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private ViewGroup splash() {
        return splashOf(activity);
    }

    private String status() {
        // Index 3 is hard-coded, so reordering the splash views breaks every status check.
        return ((TextView) splash().getChildAt(3)).getText().toString();
    }

    private Button button(String label) {
        for (int i = 0; i < splash().getChildCount(); i++) {
            View child = splash().getChildAt(i);
            // Matches the full label; a missing button throws AssertionError, so the test fails at
            // the lookup.
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) return (Button) child;
        }
        throw new AssertionError("no button " + label);
    }

    /** The splash showing, with its buttons on top. */
    private boolean menuShown() {
        // Checks the button as well as the layer, because the splash stays up while linking with
        // its buttons hidden.
        return root().getChildAt(1).getVisibility() == View.VISIBLE
                && button("RETRY LINK").getVisibility() == View.VISIBLE;
    }

    private boolean webShown() {
        return webView().getVisibility() == View.VISIBLE;
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private void assertOfflineMenu(String message) {
        assertEquals(message, status());
        assertTrue(menuShown());
        assertEquals(View.VISIBLE, button("PLAY OFFLINE").getVisibility());
        assertEquals(View.VISIBLE, button("HUB ADDRESS").getVisibility());
        assertFalse(webShown());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other fields are fixed to a plain GET
        // with a gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void loseLink() {
        // A main-frame error on the hub root with a null error object is how these tests fake a
        // dropped link.
        client().onReceivedError(webView(), request(hubUrl + "/", true), null);
    }

    private void assertImmersive() {
        // Masks only these three flags, so other bits set on the decor view do not affect the
        // comparison.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void launchLinksToSavedHubAndShowsItsPageWhenFinished() throws Exception {
        healthGate = new CountDownLatch(1);
        launch(hubUrl.substring("http://".length()) + "//");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertImmersive();
        assertEquals("LINKING TO PC HUB...", status());
        healthGate.countDown();
        settle();
        assertEquals(List.of("/api/health"), requests);
        assertEquals(LINKED, status());
        assertEquals(hubUrl + "/", loadedUrl());
        // The hub page has been requested but the WebView stays hidden until onPageFinished.
        assertFalse(webShown());

        client().onPageFinished(webView(), hubUrl + "/");
        assertTrue(webShown());
        assertEquals(View.GONE, root().getChildAt(1).getVisibility());

        // Clears the flags, then regaining focus is expected to restore immersive mode.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertImmersive();
    }

    @Test
    public void hubDownRefusedOrMalformedGivesOfflineMenu() throws Exception {
        // Three failures, each expected to give the same menu: a 503 answer, a refused connection
        // after the server stops, and an unparseable port.
        healthStatus = 503;
        launch(hubUrl);
        settle();
        assertOfflineMenu(OFFLINE);
        assertNull(loadedUrl());

        hub.stop(0);
        launch(hubUrl);
        settle();
        assertOfflineMenu(OFFLINE);

        launch("127.0.0.1:notaport");
        settle();
        assertOfflineMenu(OFFLINE);
    }

    @Test
    public void onlyStatuses200To399CountAsReachable() throws Exception {
        launch(hubUrl);
        settle();
        // Tests the boundary: 399 must link and 400 must not. Each pass first loses the link so
        // the RETRY button is visible to click.
        for (int code : new int[] {399, 400}) {
            healthStatus = code;
            loseLink();
            button("RETRY LINK").performClick();
            settle();
            assertEquals("status " + code, code < 400 ? LINKED : OFFLINE, status());
        }
    }

    @Test
    public void mainFrameHttpLoadErrorShowsLinkLostOutsideSoloMode() throws Exception {
        launch(hubUrl);
        settle();
        // A subresource error and a main-frame error on a non-hub URL must both leave the status
        // unchanged.
        client().onReceivedError(webView(), request(hubUrl + "/art.png", false), null);
        client().onReceivedError(webView(), request("file:///android_asset/missing.html", true), null);
        assertEquals(LINKED, status());
        loseLink();
        // A page finishing after the link was lost must not hide the menu.
        client().onPageFinished(webView(), hubUrl + "/");
        assertOfflineMenu(LOST);

        // Once in solo mode, a hub load error must not bring the menu back.
        button("PLAY OFFLINE").performClick();
        loseLink();
        assertTrue(webShown());
        assertFalse(menuShown());
    }

    @Test
    public void hubPageUnfinishedAfter15SecondsGivesTimeoutUnlessShownMenuUpOrStale() throws Exception {
        launch(hubUrl);
        settle();
        // At 14 seconds nothing fires; the next second reaches 15 and gives the timeout menu.
        advance(14);
        assertEquals(LINKED, status());
        advance(1);
        assertOfflineMenu("HUB RESPONSE TIMEOUT // SOLO READY");

        // RETRY stops the unfinished page, whose late onPageFinished must not show it while linking.
        button("RETRY LINK").performClick();
        client().onPageFinished(webView(), hubUrl + "/");
        assertFalse(webShown());
        settle();
        advance(15);
        assertOfflineMenu("HUB RESPONSE TIMEOUT // SOLO READY");

        button("RETRY LINK").performClick();
        settle();
        client().onPageFinished(webView(), hubUrl + "/");
        advance(15);
        assertTrue(webShown());

        // The timeout must not overwrite a menu that is already shown, so the status stays LOST.
        loseLink();
        advance(15);
        assertEquals(LOST, status());

        button("RETRY LINK").performClick();
        settle();
        // Ten seconds into one attempt, a new retry starts. Six seconds later the first timer
        // would be at 16 seconds, but the status must still read LINKED, because only the newest
        // attempt's timer counts.
        advance(10);
        loseLink();
        button("RETRY LINK").performClick();
        settle();
        advance(6);
        assertEquals(LINKED, status());
        assertFalse(menuShown());
    }

    @Test
    public void retryLinksAgainAndAnOlderAttemptNeverChangesTheScreen() throws Exception {
        healthStatus = 500;
        launch(hubUrl);
        settle();
        button("RETRY LINK").performClick();
        assertFalse(menuShown());
        assertEquals("LINKING TO PC HUB...", status());
        // Tapped again: the first attempt's answer arrives after the second attempt began.
        awaitChecks();
        healthStatus = 200;
        button("RETRY LINK").performClick();
        settle();
        assertEquals(LINKED, status());
        assertFalse(menuShown());
        assertEquals(hubUrl + "/", loadedUrl());
    }

    @Test
    public void playOfflineShowsBundledGameAtOnceAndNoPendingCheckOrTimeoutReplacesIt() throws Exception {
        // Holds the check so it is still pending when PLAY OFFLINE is tapped; after release, the
        // asset URL must remain.
        healthGate = new CountDownLatch(1);
        launch(hubUrl);
        button("PLAY OFFLINE").performClick();
        assertTrue(webShown());
        assertFalse(menuShown());
        assertEquals(ASSET, loadedUrl());
        assertEquals("Offline solo mode", ShadowToast.getTextOfLatestToast());
        // Confirms the bundled page exists among the packaged assets and is not empty.
        assertTrue(activity.getAssets().open("web/index.html").available() > 0);
        healthGate.countDown();
        settle();
        assertEquals(ASSET, loadedUrl());

        // Second launch: a timeout that falls due after choosing solo mode must not replace the
        // game.
        launch(hubUrl);
        settle();
        loseLink();
        button("PLAY OFFLINE").performClick();
        advance(15);
        assertTrue(webShown());
        assertFalse(menuShown());
    }

    /** Opens the dialog from the offline menu; the saved address is the launch's, as typed. */
    private AlertDialog openHubDialog(String saved) throws Exception {
        // A 500 answer leaves the launch on the offline menu, where HUB ADDRESS is visible.
        healthStatus = 500;
        launch(saved);
        settle();
        button("HUB ADDRESS").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PC hub address", shadowOf(dialog).getTitle().toString());
        // The saved value may end in "/", yet the field must show hubUrl without it.
        assertEquals(hubUrl, input(dialog).getText().toString());
        return dialog;
    }

    private EditText input(AlertDialog dialog) {
        // Takes the view set on the dialog and casts it, assuming it is the EditText.
        return (EditText) shadowOf(dialog).getView();
    }

    private String savedHub() {
        return activity.getSharedPreferences("velrerix", Context.MODE_PRIVATE).getString("hub_url", null);
    }

    @Test
    public void hubAddressSaveNormalizesStoresAndLinksAgain() throws Exception {
        AlertDialog dialog = openHubDialog(hubUrl + "/");
        healthStatus = 200;
        input(dialog).setText(" " + hubUrl.substring("http://".length()) + "// ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(hubUrl, savedHub());
        assertEquals(LINKED, status());
        assertEquals(hubUrl + "/", loadedUrl());
    }

    @Test
    public void hubAddressBlankSavesDefault() throws Exception {
        AlertDialog dialog = openHubDialog(hubUrl);
        // The default hub is a private-range address: a loopback proxy takes its request instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hub.getAddress().getPort()));
        try {
            healthStatus = 200;
            input(dialog).setText("   ");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals("http://192.168.1.57:7070", savedHub());
        assertEquals("http://192.168.1.57:7070/api/health", requests.get(requests.size() - 1));
        assertEquals(LINKED, status());
    }

    @Test
    public void hubAddressCancelLeavesMenu() throws Exception {
        AlertDialog dialog = openHubDialog(hubUrl);
        // Text typed before Cancel must not be stored.
        input(dialog).setText("127.0.0.1:1");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(hubUrl, savedHub());
        assertOfflineMenu(OFFLINE);
    }

    @Test
    public void otherSchemesOpenOutsideAndHttpStaysInside() throws Exception {
        launch(hubUrl);
        // https and uppercase HTTP both stay in the WebView (false), and no outside activity is
        // started.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("https://example.org/", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("HTTP://example.org/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client().shouldOverrideUrlLoading(webView(), request("mailto:pilot@example.org", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:pilot@example.org", intent.getDataString());

        // From here, starting an activity that nothing handles throws; the client must still
        // report the URL as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("market://details", true)));
    }

    @Test
    public void backWalksHistoryThenMovesTaskToBack() throws Exception {
        launch(hubUrl);
        // Two entries, so exactly one step back is possible.
        shadowOf(webView()).pushEntryToHistory(hubUrl + "/");
        shadowOf(webView()).pushEntryToHistory(hubUrl + "/hangar");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With no history left, the task is moved to the back instead of the activity finishing.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyBlanksWebViewAndIgnoresQueuedCheckAndTimeout() throws Exception {
        launch(hubUrl);
        settle();
        loseLink();
        // Kept because the activity's views are torn down by destroy.
        WebView web = webView();
        button("RETRY LINK").performClick();
        // The retried check has answered, but its posted result stays queued until after destroy;
        // advancing 30 seconds then runs it and the timeout, and the test passes if neither
        // throws.
        awaitChecks();
        controller.pause().stop().destroy();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
        advance(30);
    }
}
