/*
 * The tests must call launch before any other helper here, because web(), client() and pageError()
 * all read MapsActivity.webView. launch builds the activity from the manifest's launcher intent
 * and brings it to the resumed state. The RecordingWebView shadow records each loadUrl in two
 * parallel lists and still passes it on, so Robolectric's own last-url records stay in use.
 * pageError and request let tests call the web view client's callbacks with main-frame GET
 * requests. idle is the only way delayed steps run in these tests.
 */
package com.garredex.vvo.qbuzz_tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Test helpers: starts MapsActivity as Android does, records every page the web view is asked for, and plays the
// web engine's part towards the web view's client.
final class TestApp {
    /**
     * The tests find the first portal load by this exact string, so it must match the address
     * MapsActivity loads, trailing slash included.
     */
    static final String PORTAL = "https://app.transit-portal.example/";

    private TestApp() {
    }

    // Launches the activity that the manifest's launcher intent names, with the given extras (or none).
    @SuppressWarnings("unchecked")
    static ActivityController<MapsActivity> launch(Intent extras) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The given extras are added to the launcher intent, as a tap on a notification would add
        // them.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The class comes from the manifest, so the test follows a change of launcher activity.
        // The cast to MapsActivity is unchecked.
        Class<MapsActivity> activity = (Class<MapsActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so callers get a resumed
        // activity with its web view in place.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    // Lets that much time pass on the main thread, running what falls due.
    static void idle(long ms) {
        // Robolectric's main looper is paused, so runnables posted with a delay run only here,
        // once their time is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static RecordingWebView web() {
        // This works only after launch has set MapsActivity.webView, and only when the test class
        // installs RecordingWebView as the shadow.
        return Shadow.extract(MapsActivity.webView);
    }

    static WebViewClient client() {
        // This returns the client that AdvancedWebView's constructor passed to
        // super.setWebViewClient, because its own setWebViewClient override never reaches WebView.
        // Calls on it go to the activity's listener first and then to the client the app set.
        return web().getWebViewClient();
    }

    static void pageError(int code) {
        // The request is a main frame one, so AdvancedWebView also reports the error to its
        // listener before passing it on to the app's client. The description is always "net::ERR".
        client().onReceivedError(MapsActivity.webView, request(PORTAL), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR";
            }
        });
    }

    // A main-frame request of the web engine.
    static WebResourceRequest request(String url) {
        // Only the url varies. Each request is a main-frame GET with a user gesture, no redirect
        // and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The two lists grow together, so the headers at index i belong to the url at index i.
         * They include "javascript:" loads.
         */
        final List<String> urls = new ArrayList<>();
        final List<Map<String, String>> headers = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            urls.add(url);
            headers.add(additionalHttpHeaders);
            // Calling super keeps ShadowWebView's records, which tests read through
            // getLastLoadedUrl and getLastAdditionalHttpHeaders.
            super.loadUrl(url, additionalHttpHeaders);
        }
    }
}
