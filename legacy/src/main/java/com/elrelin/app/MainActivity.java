package com.elrelin.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.Meditation.app.R;

/**
 * Shows the site in one WebView, opens its popup windows in a second WebView laid over it, and
 * sends other hosts to an external app. It also feeds launch and background events to the rate and
 * recommend managers.
 */
public class MainActivity extends AppCompatActivity implements INetworkSateListener {

    private static final String appURL = "https://appsite.example";
    private static final String appUrlParams = "/?device=android";
    private static final String appURLWithParams = appURL + appUrlParams;
    private static final String appHost = "appsite.example";

    private boolean webViewConfigured = false;
    private WebView myWebView;
    private WebView secondaryWebView;
    private RelativeLayout appContainer;
    private NetworkReceiver receiver;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Identify the container of the app
        appContainer = findViewById(R.id.webviewContainer);

        // Check is there is connection and notify it to the managers
        boolean isDeviceConnected = isDeviceConnected();
        // The rate manager counts a launch toward its prompt only while this flag is true, so it
        // is set before appLaunched runs below.
        RateThisAppManager.isDeviceConnected = isDeviceConnected;
        RecommendThisAppManager.isDeviceConnected = isDeviceConnected;

        // If there is connection then configure the web view. Otherwise show a popup to enable Internet
        if(isDeviceConnected) {
            configureWebView();
        } else {
            this.showNoConnectionPopup();
        }

        // Observe connectivity changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver(this);
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(receiver, filter);

        // Register app launch to show the dialog of evaluation after 5 launches
        RateThisAppManager.appLaunched(this);

        // Register app launch to show the dialog of recommendation after 2 launches and then every 5 launches
        RecommendThisAppManager.appLaunched(this);
    }

    /**
     * Runs once per activity. webViewConfigured sends later reconnects to reload instead.
     */
    public void configureWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Get the web view element in the activity login
        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Together with multiple-window support, lets a page's window.open reach onCreateWindow in
        // UriChromeClient.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);

        myWebView.setWebViewClient(new UriWebViewClient());
        UriChromeClient chromeClient = new UriChromeClient();
        // The popup WebView is built from this application context.
        chromeClient.appContext = getApplicationContext();
        myWebView.setWebChromeClient(chromeClient);

        // Load the web view with the app url
        myWebView.loadUrl(appURLWithParams);

        // Force the WebView tu not detect views inside the webview when long clicks happen
        myWebView.setHapticFeedbackEnabled(false);
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Register that the web view has been configured
        this.webViewConfigured = true;
    }

    public boolean isDeviceConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /** Callback from Intent Filter Receiver when network connection has changed **/
    @Override
    public void connectionStateUpdated(boolean isDeviceConnected) {
        // Notify the state to the managers
        RateThisAppManager.isDeviceConnected = isDeviceConnected;
        RecommendThisAppManager.isDeviceConnected = isDeviceConnected;

        if(isDeviceConnected) {
            // Configures only once. A second configure would set up the clients and load the start
            // URL again.
            if(webViewConfigured) {
                myWebView.reload();
            } else {
                configureWebView();
            }
        } else {
            showNoConnectionPopup();
        }
    }

    public void showNoConnectionPopup() {
        new AlertDialog.Builder(this)
                .setTitle("No Internet connection")
                .setMessage("Please connect to the Internet to use this app.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Hides the soft keyboard of whichever view has focus, and does nothing if none does.
     */
    public void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save time when the user left the app (for rate behaviour)
        RateThisAppManager.appSentToBackground(this);

        // Save time when the user left the app (for recommend behaviour)
        RecommendThisAppManager.appSentToBackground(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Check if maybe it's time to ask the user to evaluate the app (for rate behaviour)
        RateThisAppManager.appComesFromBackground(this);

        // Check if maybe it's time to ask the user to recommend the app (for recommend behaviour)
        RecommendThisAppManager.appComesFromBackground(this);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history before leaving the activity. myWebView is null if the
        // WebView was never configured.
        if (myWebView != null && myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // receiver is set in onCreate. The check keeps onDestroy from failing if onCreate never
        // got that far.
        if(receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }

    /**
     * Decides where a navigation goes. false keeps it in the WebView doing the loading; true means
     * the app took it.
     */
    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            boolean openInSamePage = false;

            // If the url is one of the following then open that page internaly
            if (host != null) {
                // A navigation to the site's own host removes the popup WebView, whichever WebView
                // is navigating, then lets the load go on.
                if (host.equals(appHost)) {
                    // Clean up the secondary webview when finished
                    if (secondaryWebView != null) {
                        secondaryWebView.setVisibility(View.GONE);
                        appContainer.removeView(secondaryWebView);
                        secondaryWebView = null;
                    }
                    return openInSamePage;
                } else if (host.equals("m.facebook.com")) {
                    // This host also loads inside the WebView rather than in an external app.
                    return openInSamePage;
                }
            }

            // Otherwise open that page on another web page of the default external browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link
            }
            // Returns true even when no app could take the link, so the WebView never loads other
            // hosts itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Closes the keyboard after every page load in either WebView.
            closeKeyboard();

            // The internal webview has to be opened only for facebook or for the login web url.
            // For other cases the web page will be opened in another webview of the default external browser
            if (url.startsWith(appURL) || url.startsWith("https://m.facebook.com/dialog/oauth") || url.startsWith("https://m.facebook.com/v2.1/dialog/oauth")) {
                // Destroy the secondary webview created for facebook login webview
                if (secondaryWebView != null) {
                    secondaryWebView.setVisibility(View.GONE);
                    appContainer.removeView(secondaryWebView);
                    secondaryWebView = null;
                }
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * Creates the WebView for a page's window.open and hands it back through the transport
     * message.
     */
    class UriChromeClient extends WebChromeClient {

        public Context appContext;

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Only one popup is tracked. The same UriWebViewClient rules apply inside it.
            secondaryWebView = new WebView(appContext);
            secondaryWebView.setVerticalScrollBarEnabled(false);
            secondaryWebView.setHorizontalScrollBarEnabled(false);
            secondaryWebView.setWebViewClient(new UriWebViewClient());
            secondaryWebView.getSettings().setJavaScriptEnabled(true);
            secondaryWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            appContainer.addView(secondaryWebView);
            // The requesting WebView waits on this transport. setWebView followed by sendToTarget
            // completes the new window, and returning true says one was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(secondaryWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }
}
