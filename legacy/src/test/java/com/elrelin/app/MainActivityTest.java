/*
 * Drives MainActivity through Robolectric lifecycles to check its WebView setup, its connectivity
 * handling, how links and popup windows are routed, back navigation, and the rate and recommend
 * prompts. Each test builds fresh activities with launch. Prompts that depend on launch counts are
 * reached by calling launchAndClose repeatedly, and their state carries over from one activity to
 * the next within a test. Dialogs are read and clicked through the shadow's record of the latest
 * dialog shown. Connectivity is faked by setting the shadow ConnectivityManager's active network
 * before a launch or broadcast, so the order of these calls decides what each assertion sees.
 */
package com.elrelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Meditation.app.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the managers' System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "com.elrelin.app")
public class MainActivityTest {

    /**
     * Expected URL of the first page load; tests compare it with the shadow WebView's last loaded
     * URL.
     */
    private static final String APP_URL = "https://appsite.example/?device=android";

    /**
     * Application context shared by the helpers; system services and the prompts' shared
     * preferences are reached through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, resume and postCreate, so the activity is visible and any dialog
     * raised at launch is already shown.
     */
    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * One full lifecycle, which the prompts count as a launch; returns the destroyed activity.
     */
    private MainActivity launchAndClose() {
        ActivityController<MainActivity> controller = launch();
        controller.pause().stop().destroy();
        return controller.get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * A null active network reads as offline, otherwise a connected Wi-Fi network; the setting
     * applies to later launches and connectivity broadcasts.
     */
    private void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The latest dialog stays reachable after its activity is destroyed, which lets tests click
     * the prompt raised by the last launchAndClose.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Requires both a showing dialog and the given button, so a dismissed dialog or a different
     * prompt does not count; returns false before any dialog exists.
     */
    private static boolean isShowing(int viewId) {
        Dialog dialog = latestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
    }

    /**
     * Throws NullPointerException if no dialog has been shown or it lacks the view.
     */
    private static void click(int viewId) {
        latestDialog().findViewById(viewId).performClick();
    }

    @Test
    public void startsOnlineWithTheAppPageAndOfflineWithTheNoConnectionDialog() {
        MainActivity online = launch().get();
        WebView webView = webView(online);
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());

        // The second launch runs offline while the first activity keeps its loaded page.
        setConnected(false);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void connectivityChangesConfigureReloadOrWarn() {
        setConnected(false);
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        // Offline at launch, nothing is loaded.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        setConnected(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The first connected broadcast performs the initial load of the app URL.
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Once a page is loaded, a further connected broadcast reloads instead of loading again,
        // so the reload count becomes 1.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Clears the launch-time warning so the next lookup finds the dialog raised by this
        // broadcast.
        ShadowAlertDialog.reset();
        setConnected(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("No Internet connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void appLinksStayInsideOtherLinksOpenOutsideAndPopupsGetASecondaryWebView() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false keeps the app's own pages and the OAuth dialog page inside the WebView;
        // other hosts return true and are handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://appsite.example/session/3"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/dialog/oauth"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());
        // A link that no installed app handles stays out of the WebView without a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "custom-scheme:thing"));

        RelativeLayout container = activity.findViewById(R.id.webviewContainer);
        // Mimics what WebView passes to onCreateWindow: a message for the main looper carrying a
        // transport that the chrome client fills with the popup WebView.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        // The popup is added beside the main WebView, taking the container from 1 child to 2.
        assertEquals(2, container.getChildCount());
        WebView popup = (WebView) container.getChildAt(1);
        assertSame(popup, ((WebView.WebViewTransport) message.obj).getWebView());

        // A finished page load in the popup removes it, leaving only the main WebView.
        shadowOf(popup).getWebViewClient().onPageFinished(popup, "https://appsite.example/");
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void rateFlowAfterFiveLaunchesRatesNowInTheStoreAndNeverAsksAgain() {
        // Launches 1 to 4 show no rate prompt; the fifth launch below shows it.
        for (int i = 0; i < 4; i++) {
            launchAndClose();
            assertFalse(isShowing(R.id.loveButton));
        }
        MainActivity activity = launch().get();
        assertTrue(isShowing(R.id.loveButton));
        click(R.id.loveButton);
        assertTrue(isShowing(R.id.nowButton));
        click(R.id.nowButton);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.Meditation.app", market.getDataString());
        assertFalse(latestDialog().isShowing());

        // After rating, five more launches raise no rate prompt.
        for (int i = 0; i < 5; i++) {
            launchAndClose();
            assertFalse(isShowing(R.id.loveButton));
        }
    }

    @Test
    public void rateNowWithoutAnAppStoreClosesTheDialog() {
        // With activity checking on, starting an intent that no activity resolves throws; the
        // dialog must still close.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int i = 0; i < 5; i++) launchAndClose();
        click(R.id.loveButton);
        click(R.id.nowButton);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void rateFlowChoicesLaterOkAndNotGreat() {
        // Later defers the prompt: launches 6 to 9 show nothing and the tenth shows it again.
        for (int i = 0; i < 5; i++) launchAndClose();
        click(R.id.loveButton);
        click(R.id.laterButton);
        assertFalse(latestDialog().isShowing());

        for (int i = 0; i < 4; i++) launchAndClose();
        assertFalse(isShowing(R.id.loveButton));
        launchAndClose();
        click(R.id.okButton);
        assertFalse(latestDialog().isShowing());

        // OK also defers by five launches, after which Not great leads to a follow-up dialog.
        for (int i = 0; i < 5; i++) launchAndClose();
        click(R.id.notGreatButton);
        assertTrue(isShowing(R.id.continueButton));
        // The follow-up message uses LinkMovementMethod so links in its text are clickable.
        TextView message = latestDialog().findViewById(R.id.msgTextView);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        click(R.id.continueButton);

        // After Continue, five more launches raise no rate prompt.
        for (int i = 0; i < 5; i++) {
            launchAndClose();
            assertFalse(isShowing(R.id.loveButton));
        }
    }

    @Test
    public void recommendFlowFirstAfterTwoLaunchesThenEveryFive() {
        // The recommend prompt first appears on the second launch.
        launchAndClose();
        assertFalse(isShowing(R.id.plusOneButton));
        launchAndClose();
        assertTrue(isShowing(R.id.plusOneButton));
        click(R.id.laterButton);

        // Later defers it by five launches: launches 3 to 6 skip it and the seventh shows it.
        for (int i = 0; i < 4; i++) {
            launchAndClose();
            assertFalse(isShowing(R.id.plusOneButton));
        }
        MainActivity activity = launch().get();
        assertTrue(isShowing(R.id.plusOneButton));
        click(R.id.plusOneButton);
        // The +1 button starts its view intent for a result, with the store web page of the app.
        Intent recommend = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://play.google.com/store/apps/details?id=com.Meditation.app", recommend.getDataString());

        // After recommending, five more launches raise no recommend prompt.
        for (int i = 0; i < 5; i++) {
            launchAndClose();
            assertFalse(isShowing(R.id.plusOneButton));
        }
    }

    @Test
    public void recommendNeverStopsThePrompts() {
        // Never on the first prompt stops it for the five launches that follow.
        launchAndClose();
        launchAndClose();
        click(R.id.neverButton);
        for (int i = 0; i < 5; i++) {
            launchAndClose();
            assertFalse(isShowing(R.id.plusOneButton));
        }
    }

    @Test
    public void returningAfterFourMinutesInTheBackgroundCountsAsALaunch() {
        ActivityController<MainActivity> controller = launch();
        controller.pause();
        // Three minutes in the background is too short to count, so no prompt appears on return.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        controller.resume();
        assertFalse(isShowing(R.id.plusOneButton));

        controller.pause();
        // Four minutes counts as a new launch, the second, which is when the recommend prompt
        // first appears.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        controller.resume();
        assertTrue(isShowing(R.id.plusOneButton));
        // The counted return clears the stored background time.
        assertEquals(0, app.getSharedPreferences("rate_app", 0).getLong("dateLastTimeAppSentToBackground", -1));
    }

    @Test
    public void backGoesBackInTheWebViewWhileItCanElseFinishes() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        // While the WebView can go back, Back navigates inside it and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once it cannot go back, Back finishes the activity and goBack is not called again, so
        // the count stays at 1.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
