/*
 * Hosts a web-based map page in a WebView and connects it to native Android features. onCreate
 * configures the WebView, adds identifying HTTP headers, starts a thread that fetches the
 * advertising ID, requests the Firebase messaging token twice, and then loads the start page.
 * AdvancedWebView page callbacks move the screen from the splash views to the WebView through
 * loadState, and they schedule timed injections of the token and device ID as javascript: URLs.
 * The page calls back through JavaScriptBridge to place phone calls and to start or restart
 * ForegroundService. A GPS broadcast receiver registered in onResume clears the page's satellite
 * display when GPS is switched off.
 */
package com.garredex.vvo.qbuzz_tracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import im.delight.android.webview.AdvancedWebView;

import java.io.IOException;
import java.util.Objects;

/**
 * The webView field is static so that the static loadHomePage and the receiver's static helper can
 * reach it. Each run of onCreate overwrites it with the view from the newly inflated layout.
 */
public class MapsActivity extends AppCompatActivity implements AdvancedWebView.Listener, SensorEventListener, GpsStatus.Listener {

    /**
     * Handles for delayed tasks, kept so they can be cancelled. Each callback cancels its own
     * handle when it runs.
     */
    private TimerScheduler.ScheduledTask showWebTimer, tokenTimer, tokenTimerLate, reloadTimer, tokenRefreshTimer2s,
            tokenRefreshTimerDelay, tokenRefreshTimer10s, tokenRefreshTimer22s, tokenRefreshTimer33s;
    private ProgressDialog progressDialog;
    public static AdvancedWebView webView;
    /**
     * Written by deviceIdThread on a background thread and read by the refresh methods, hence
     * volatile. The empty string means no ID yet, and the refresh methods skip the device-ID
     * header and variable until it changes.
     */
    public volatile String deviceId = "";
    /**
     * Together with exitPending, this counts quick back presses. Both flags are cleared by a
     * delayed clearBackPressed.
     */
    boolean backPressedOnce = false;
    boolean exitPending = false;
    Button button;
    String fcmToken = "";
    /**
     * loadState 0 means the splash screen is still showing, and 1 means the WebView has been
     * revealed. Page errors show the retry UI in state 0 and load the offline page in state 1.
     * errorCount only ever grows and labels the retry message.
     */
    private int loadState = 0, errorCount = 0;
    /**
     * pageReady is set when the activity is launched with the click extra and is consumed by the
     * next onPageFinished. tokenReady turns true on the first finished page and never goes back to
     * false.
     */
    private boolean pageReady = false, tokenReady = false;
    private String pushToken = "";
    /**
     * Delay of the second token refresh. onFcmTokenReady lowers it to 300 ms when the token
     * arrives after the first page has finished.
     */
    private int delayMs = 5000;
    // Fetches the advertising ID and passes it to the page as header and JavaScript variable
    Thread deviceIdThread = new Thread() {
        @Override
        public void run() {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                deviceId = adInfo.getId();
                webView.addHttpHeader("QBUZZ-APP-LIMIT-ID", "DEVICEID: (" + deviceId + ")(Build:1.12)");
                // The header is added from this background thread, but the JavaScript variable is
                // injected only once a page has finished, and it is posted to the UI thread. If
                // the page has not finished yet, the timed refresh methods inject the ID later
                // because deviceId is no longer empty.
                if (tokenReady) {
                    runOnUiThread(() -> webView.loadUrl("javascript:var QBUZZ_APP_LIMIT_ID = 'DEVICEID: (" + deviceId + ")(Build:1.12)';"));
                }
            } catch (IOException | GooglePlayServicesNotAvailableException
                    | GooglePlayServicesRepairableException e) {
                // On failure deviceId stays empty, so every refresh method skips the device-ID
                // header.
                e.printStackTrace();
            }
        }
    };

    // Resets the satellite display of the page when the GPS provider is switched off
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        private static void resetSatellites() {
            webView.loadUrl("javascript:loadSats(0)");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for each PROVIDERS_CHANGED_ACTION broadcast. When GPS is off, any pending reset
            // is cancelled before a new one is scheduled, so rapid toggling produces a single
            // loadSats(0) call 4 s after the last broadcast.
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (gpsTimer != null) {
                    gpsTimer.cancel();
                }
                gpsTimer = TimerScheduler.schedule(() -> resetSatellites(), 4000);
            }

            switch (Objects.requireNonNull(intent.getAction())) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    break;
            }
        }
    };
    /**
     * 1 means gpsReceiver still has to be registered. onResume registers it and sets the flag to
     * 0, and a pause longer than 9 s sets it back to 1.
     */
    private int receiverPending = 1;
    private TimerScheduler.ScheduledTask gpsTimer;
    private TimerScheduler.ScheduledTask pauseTimer;

    @Override
    public void onBackPressed() {
        // The page is told about every back press before exit is considered. Exiting takes three
        // presses: the first sets backPressedOnce, the second sets exitPending and shows the
        // toast, and the third finishes the activity. Earlier clears are never cancelled, so the
        // clear posted by the first press ends the sequence, and all three presses must fall
        // within about 700 ms of the first.
        webView.loadUrl("javascript:loadBack()");

        if (backPressedOnce && exitPending) {
            super.onBackPressed();
            finish();
        } else {
            if (backPressedOnce) {
                exitPending = true;
                Toast.makeText(this, "Druk nog twee keer op de TERUG knop om de app te sluiten!", Toast.LENGTH_SHORT).show();
            }

            this.backPressedOnce = true;

            new Handler().postDelayed(this::clearBackPressed, 700);
        }
    }

    /**
     * Blocks the calling thread for 100 ms. An interruption is only printed and ends the wait
     * early.
     */
    private void sleepBriefly() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void resetReceiverFlag() {
        receiverPending = 1;
    }

    //Reset methode voor terug methode, simpel gehouden
    private void clearBackPressed() {
        backPressedOnce = false;
        exitPending = false;
    }

    /**
     * Called from onPageFinished. Only the first load, while loadState is 0, schedules the 400 ms
     * reveal of the WebView. The progress dialog is dismissed after every load.
     */
    public void onLoadComplete() {
        if (loadState == 0) {
            showWebTimer = TimerScheduler.schedule(this::showWebView, 400);
        }
        hideProgress();
    }

    /**
     * Hides the splash and error views and shows the WebView. Setting loadState to 1 makes later
     * navigations show the spinner and makes later errors load the offline page instead of the
     * retry UI.
     */
    private void showWebView() {
        findViewById(R.id.webview1).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        findViewById(R.id.imageView2).setVisibility(View.GONE);
        findViewById(R.id.imageView3).setVisibility(View.GONE);
        findViewById(R.id.textView_new).setVisibility(View.GONE);
        findViewById(R.id.view2).setVisibility(View.GONE);
        findViewById(R.id.button).setVisibility(View.GONE);
        findViewById(R.id.textView3).setVisibility(View.GONE);
        if (showWebTimer != null) {
            showWebTimer.cancel();
        }
        loadState = 1;
    }

    /**
     * Called from the page through JavaScriptBridge.startService. It puts the page's title and
     * description, plus "available" set to "1", into the extras that ForegroundService receives.
     */
    public void startTrackingService(String title, String description) {

        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("inputTitle", title);
        serviceIntent.putExtra("inputDescription", description);
        serviceIntent.putExtra("available", "1");

        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Stops the running service and starts it again, with a 100 ms pause before and after
     * stopService. The new intent carries the color code under inputInt2 and has no "available"
     * extra, unlike startTrackingService.
     */
    public void restartTrackingService(String title, String description, String colorCode) {

        Intent serviceIntent = new Intent(this, ForegroundService.class);
        sleepBriefly();
        stopService(serviceIntent);
        sleepBriefly();

        serviceIntent.putExtra("inputTitle", title);
        serviceIntent.putExtra("inputDescription", description);
        serviceIntent.putExtra("inputInt2", colorCode);

        ContextCompat.startForegroundService(this, serviceIntent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Returns true only when a connectivity manager exists and its active network reports
     * connected. A missing manager or no active network gives false.
     */
    public boolean isNetworkAvailable() {
        boolean available = false;
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);

        if (conMgr != null) {
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

            available = activeNetwork != null && activeNetwork.isConnected();
        }
        return available;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast", "HardwareIds"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);

        setContentView(R.layout.activity_maps);

        // webView has to be assigned before deviceIdThread starts, because the thread adds a
        // header to it.
        webView = findViewById(R.id.webview1);
        deviceIdThread.start();
        webView.setListener(this, this);

        FrameLayout frameLayout = findViewById(R.id.container);
        Bundle extras = getIntent().getExtras();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launch intent goes through the same click-extra handling as intents delivered later
        // to a running activity.
        onNewIntent(getIntent());

        // Request code 10 is the same code that JavaScriptBridge.callNumber uses when it asks
        // again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 10);
        }

        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial, so location is requested in those cases and skipped after a plain
        // denial.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 8989);
        }

        // Screens whose size class is below NORMAL are locked to portrait.
        if (isSmallScreen(getApplicationContext())) {
            //Her geen rotatie toegestaan bij kleine devices
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(false);

        int appFlag = getApplicationInfo().flags;
        boolean isDebugBuild = (appFlag & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (isDebugBuild) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // Sent as the string "true" or "false" in the QBUZZ-APP-VERIFIED header below.
        String antiDet = String.valueOf(isInstalledFromPlayStore(getApplicationContext()));

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setAllowFileAccess(true);

        // JavaScript bridge
        webView.addJavascriptInterface(new JavaScriptBridge(this), "Android");

        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // When offline at start-up, cached copies are preferred so previously visited pages can
        // still load.
        if (!isNetworkAvailable()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        //Set Headers - to enter the online website
        webView.addHttpHeader("QBUZZ-APP-VERSION", "QBUZZ-APP(BUILD:1.15)");
        webView.addHttpHeader("QBUZZ-APP-ID", "4.2");
        webView.addHttpHeader("QBUZZ-APP-OBFUSCATED-NAME", "HWT_(BUILD:1.14)OBFUS");
        webView.addHttpHeader("QBUZZ-APP-VERIFIED", antiDet);
        webView.addHttpHeader("QBUZZ-APP-UPDATE-VERSION", "4.2");

        // push notificaties tokens
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFcmTokenReady);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // A second token request whose result fills pushToken, the value used by onPageStarted,
        // onPageFinished and finishTokenSetup. fcmToken from the earlier request feeds only the
        // timed refresh methods.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFcmTokenUpdated);

        registerForContextMenu(webView);

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        if (ab != null) {
            ab.hide();
        }

        if (ab != null) {
            ab.hide();
        }

        String externalUrl = "https://app.transit-portal.example/";

        // A notification-style launch with click set to true marks pageReady, so the first
        // finished page also gets the buschanger and soortback variables and a loadBack call.
        if (extras != null) {
            boolean clicked = extras.getBoolean("click");
            if (clicked) {
                pageReady = true;
            }
            webView.loadUrl(externalUrl);
            if (pageReady) {
                webView.loadUrl("javascript:var buschanger = 'click';");
            }
        } else {
            webView.loadUrl(externalUrl);

        }

        // Own pages stay in the WebView, other links are opened externally
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shows the spinner for navigations after the first load. Only https URLs on the
                // three listed hosts stay in the WebView. Anything else, for example a tel: link
                // with no host or an http URL on an allowed host, is handed to an external app,
                // and the spinner is dismissed. If no app can handle it, the exception is only
                // printed.
                if (loadState >= 1) {
                    showProgress();
                }
                if (url == null) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (url.startsWith("https://") && ("www.vehicle-map.example".equals(host) || "app.transit-portal.example".equals(host) || "www.regional-transit.example".equals(host))) {
                    return false;
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                hideProgress();
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }
        });
    }


    // Passes the token to the page several times while it is loading
    private void onFcmTokenReady(Task<String> task) {
        // Injects the token at once and then schedules repeats. For example, a token that arrives
        // before the first page finishes is re-sent at 2, 5, 10, 22 and 33 s. One that arrives
        // after is re-sent at 0.3, 10, 22 and 33 s. The 300 ms delay then stays in place for any
        // later call.
        if (!task.isSuccessful()) {
            Log.w("MapsActivity", "Fetching FCM registration token failed", task.getException());
            return;
        }
        fcmToken = task.getResult();
        webView.addHttpHeader("QBUZZ-APP-TOKEN", fcmToken);
        webView.loadUrl("javascript:var tokenuserALL = '" + fcmToken + "';");
        if (tokenReady) {
            delayMs = 300;
            Log.d("DELAY", String.valueOf(delayMs));
        } else {
            tokenRefreshTimer2s = TimerScheduler.schedule(this::refreshTokensAt2s, 2000);
        }
        tokenRefreshTimerDelay = TimerScheduler.schedule(this::refreshTokensAtDelay, delayMs);
        tokenRefreshTimer10s = TimerScheduler.schedule(this::refreshTokensAt10s, 10000);
        tokenRefreshTimer22s = TimerScheduler.schedule(this::refreshTokensAt22s, 22000);
        tokenRefreshTimer33s = TimerScheduler.schedule(this::refreshTokensAt33s, 33000);
    }


    /**
     * Cancels its own handle, adds the device-ID header and JavaScript variable once deviceId is
     * known, and calls the page's loadTokens with fcmToken. The other four refresh methods do the
     * same and differ only in the handle they cancel.
     */
    private void refreshTokensAt2s() {
        if (tokenRefreshTimer2s != null) {
            tokenRefreshTimer2s.cancel();
        }
        if (!Objects.equals(deviceId, "")) {
            webView.addHttpHeader("QBUZZ-APP-LIMIT-ID", "DEVICEID: (" + deviceId + ")(Build:1.12)");
            webView.loadUrl("javascript:var QBUZZ_APP_LIMIT_ID = 'DEVICEID: (" + deviceId + ")(Build:1.12)';");
        }
        webView.loadUrl("javascript:loadTokens('" + fcmToken + "');");
        Log.d("token11", fcmToken);
    }

    /**
     * Runs delayMs after the token arrives, either 5000 or 300 ms.
     */
    private void refreshTokensAtDelay() {
        if (tokenRefreshTimerDelay != null) {
            tokenRefreshTimerDelay.cancel();
        }
        if (!Objects.equals(deviceId, "")) {
            webView.addHttpHeader("QBUZZ-APP-LIMIT-ID", "DEVICEID: (" + deviceId + ")(Build:1.12)");
            webView.loadUrl("javascript:var QBUZZ_APP_LIMIT_ID = 'DEVICEID: (" + deviceId + ")(Build:1.12)';");
        }
        webView.loadUrl("javascript:loadTokens('" + fcmToken + "');");
        Log.d("token11", fcmToken);
    }

    /**
     * Runs 10 s after the token arrives.
     */
    private void refreshTokensAt10s() {
        if (tokenRefreshTimer10s != null) {
            tokenRefreshTimer10s.cancel();
        }
        if (!Objects.equals(deviceId, "")) {
            webView.addHttpHeader("QBUZZ-APP-LIMIT-ID", "DEVICEID: (" + deviceId + ")(Build:1.12)");
            webView.loadUrl("javascript:var QBUZZ_APP_LIMIT_ID = 'DEVICEID: (" + deviceId + ")(Build:1.12)';");
        }
        webView.loadUrl("javascript:loadTokens('" + fcmToken + "');");
        Log.d("token11", fcmToken);
    }

    /**
     * Runs 22 s after the token arrives.
     */
    private void refreshTokensAt22s() {
        if (tokenRefreshTimer22s != null) {
            tokenRefreshTimer22s.cancel();
        }
        if (!Objects.equals(deviceId, "")) {
            webView.addHttpHeader("QBUZZ-APP-LIMIT-ID", "DEVICEID: (" + deviceId + ")(Build:1.12)");
            webView.loadUrl("javascript:var QBUZZ_APP_LIMIT_ID = 'DEVICEID: (" + deviceId + ")(Build:1.12)';");
        }
        webView.loadUrl("javascript:loadTokens('" + fcmToken + "');");
        Log.d("token11", fcmToken);
    }

    /**
     * Runs 33 s after the token arrives.
     */
    private void refreshTokensAt33s() {
        if (tokenRefreshTimer33s != null) {
            tokenRefreshTimer33s.cancel();
        }
        if (!Objects.equals(deviceId, "")) {
            webView.addHttpHeader("QBUZZ-APP-LIMIT-ID", "DEVICEID: (" + deviceId + ")(Build:1.12)");
            webView.loadUrl("javascript:var QBUZZ_APP_LIMIT_ID = 'DEVICEID: (" + deviceId + ")(Build:1.12)';");
        }
        webView.loadUrl("javascript:loadTokens('" + fcmToken + "');");
        Log.d("token11", fcmToken);
    }

    /**
     * On failure pushToken stays empty, so later page-start and page-finish injections send an
     * empty token.
     */
    private void onFcmTokenUpdated(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("MapsActivity", "Fetching FCM registration token failed", task.getException());
            return;
        }

        // Get new FCM registration token
        pushToken = task.getResult();
        webView.addHttpHeader("QBUZZ-APP-TOKEN", pushToken);
        webView.loadUrl("javascript:var tokenuserALL = '" + pushToken + "';");
        Log.d("token11", pushToken);
    }

    /**
     * Static so it can serve as the method reference that retryLoad schedules. It loads the same
     * start page as onCreate.
     */
    private static void loadHomePage() {
        webView.loadUrl("https://app.transit-portal.example/");
    }

    /**
     * Restores the splash loading views and hides the error texts. Resetting loadState to 0 makes
     * the next finished page reveal the WebView again, and the reload starts 1.5 s later.
     */
    private void retryLoad(View v) {

        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.textView_new).setVisibility(View.VISIBLE);
        findViewById(R.id.view2).setVisibility(View.VISIBLE);

        findViewById(R.id.button).setVisibility(View.GONE);

        findViewById(R.id.textView3).setVisibility(View.GONE);
        findViewById(R.id.textView4).setVisibility(View.GONE);

        loadState = 0;
        reloadTimer = TimerScheduler.schedule(MapsActivity::loadHomePage, 1500);
    }

    /**
     * Runs 4 s after every finished page. It re-sends pushToken, asks the page to load its content
     * section, and sets loadState to 1 even if showWebView has not run yet.
     */
    private void finishTokenSetup() {
        webView.addHttpHeader("QBUZZ-APP-TOKEN", pushToken);
        webView.loadUrl("javascript:var tokenuserALL = '" + pushToken + "';");
        webView.loadUrl("javascript:loadDienstInfo('content');");
        Log.d("TOKEN", "tokendone");
        if (tokenTimer != null) {
            tokenTimer.cancel();
        }
        loadState = 1;
    }

    /**
     * Same steps as finishTokenSetup, run 10 s after every finished page as a later second
     * attempt.
     */
    private void finishTokenSetupLate() {
        webView.addHttpHeader("QBUZZ-APP-TOKEN", pushToken);
        webView.loadUrl("javascript:var tokenuserALL = '" + pushToken + "';");
        webView.loadUrl("javascript:loadDienstInfo('content');");
        Log.d("TOKEN", "tokendone2");
        if (tokenTimerLate != null) {
            tokenTimerLate.cancel();
        }
        loadState = 1;
    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public void onPageStarted(String url, Bitmap bitmap) {
        // Re-adds the token header and variable at the start of every page load, so each
        // navigation carries the current pushToken.
        webView.addHttpHeader("QBUZZ-APP-TOKEN", pushToken);
        webView.loadUrl("javascript:var tokenuserALL = '" + pushToken + "';");

        if (loadState >= 1) {
            showProgress();
        }
    }

    @Override
    public void onPageFinished(String url) {

        // One-shot handling for a launch that came with the click extra. The flag is cleared so
        // later pages load normally.
        if (pageReady) {
            webView.addHttpHeader("QBUZZ-APP-TOKEN", pushToken);
            webView.loadUrl("javascript:var tokenuserALL = '" + pushToken + "';");
            webView.loadUrl("javascript:var buschanger = 'click';");
            webView.loadUrl("javascript:var soortback = 'meld';");
            webView.loadUrl("javascript:loadBack();");
            pageReady = false;
            Log.d("color", "change");
        }

        tokenReady = true;

        onLoadComplete();

        // Every finished page schedules a new pair of tasks. The fields keep only the most recent
        // handles.
        tokenTimer = TimerScheduler.schedule(this::finishTokenSetup, 4000);
        tokenTimerLate = TimerScheduler.schedule(this::finishTokenSetupLate, 10000);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        //code voor het verlopen page, keuze retry
        Log.d("MapsActivity", "FOUT" + errorCode + description);
        // Before the first reveal, an error shows the count and a retry button. For example, the
        // second failure shows "Loading Error 2" and also textView4. After the reveal, an error
        // loads the bundled offline page instead.
        hideProgress();
        if (loadState == 0) {
            errorCount++;
            ((TextView) findViewById(R.id.textView3)).setText("Loading Error " + errorCount);
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
            findViewById(R.id.button).setVisibility(View.VISIBLE);
            findViewById(R.id.textView3).setVisibility(View.VISIBLE);
            if (errorCount >= 2) {
                findViewById(R.id.textView4).setVisibility(View.VISIBLE);
            }
            button = findViewById(R.id.button);
            button.setOnClickListener(this::retryLoad);
        } else {
            webView.loadUrl("file:///android_asset/offline.html");
        }
    }

    /**
     * Cancellable spinner shown during navigations after the first load. hideProgress dismisses
     * it.
     */
    private void showProgress() {

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading");
        progressDialog.show();
    }

    private void hideProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.dismiss();
    }

    // Checks if app is installed with Play Store or not
    public static boolean isInstalledFromPlayStore(Context context) {
        // Compares the installer package name by prefix. A null installer, as for apps installed
        // by other means, gives false.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && installer.startsWith("com.android.vending");
    }

    public static boolean isSmallScreen(Context context) {
        // Masks out the size class. SMALL and UNDEFINED are below NORMAL, so both count as small,
        // while NORMAL, LARGE and XLARGE do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onAccuracyChanged(Sensor sens, int acc) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the WebView library can handle activities that it started
        // itself.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        webView.onDestroy();
        unregisterReceiver(gpsReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isSmall = isSmallScreen(getApplicationContext());
    }

    @Override
    protected void onPause() {
        // A 9 s delayed reset of receiverPending. If the activity resumes sooner, onResume cancels
        // it and the receiver is not registered again.
        webView.onPause();
        pauseTimer = TimerScheduler.schedule(this::resetReceiverFlag, 9000);
        super.onPause();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    protected void onResume() {
        // Cancels the pending flag reset, so a short pause keeps receiverPending at 0.
        webView.onResume();
        if (pauseTimer != null) {
            pauseTimer.cancel();
        }
        if (receiverPending == 1) {
            receiverPending = 0;
            registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Called from onCreate and for every new intent. With click set to true, the page gets
        // soortback set to 'meld' and loadBack is called.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.e("OnNewIntent", "Called" + extras.getBoolean("click"));
            if (extras.getBoolean("click")) {
                webView.loadUrl("javascript:var soortback = 'meld';");
                webView.loadUrl("javascript:loadBack();");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's own state is stored as a nested bundle under "webViewState".
        Bundle webViewBundle = new Bundle();
        super.onSaveInstanceState(outState);

        webView.saveState(webViewBundle);
        outState.putBundle("webViewState", webViewBundle);
    }

    /**
     * Exposed to page JavaScript under the name "Android". Its methods call back into the
     * enclosing activity.
     */
    public class JavaScriptBridge {

        Context context;

        // Need a reference to the context
        JavaScriptBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void callNumber(String number) {
            // ACTION_CALL dials directly, so CALL_PHONE is needed. Without it the permission is
            // requested and this call is dropped, and the page has to call again after the grant.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            if (ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 10);
            } else { //You already have permission
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "yourActivity is not founded", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @JavascriptInterface
        public void startService(String title, String description) {
            startTrackingService(title, description);
        }

        @JavascriptInterface
        public void stopService(String title, String description, String colorCode) {
            restartTrackingService(title, description, colorCode);
        }

    }
}
