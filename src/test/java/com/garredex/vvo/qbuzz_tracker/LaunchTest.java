/*
 * Launches MapsActivity through TestApp under Robolectric and checks what one launch sets up: the
 * splash, the window and web settings, the JavaScript bridge, the headers sent with the portal
 * request, the back-key sequence, phone calls through the bridge, the web view's life cycle and
 * the GPS receiver. Each test starts from a fresh TestApp.launch(null), and the RecordingWebView
 * shadow records every load the web view is asked for. Delayed steps run only when a test calls
 * TestApp.idle, so the tests fix the exact order of presses, results and life-cycle calls.
 */
package com.garredex.vvo.qbuzz_tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class LaunchTest {

    @Test
    public void launchShowsSplashAndLoadsPortalWithAppHeaders() throws Exception {
        // Null means the launcher intent is used with no extras, as when the app is started from
        // the home screen.
        MapsActivity activity = TestApp.launch(null).get();

        // Right after launch the splash image is visible and the web view is not shown. PageTest
        // shows that the web view appears only 400 ms after onPageFinished.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
        assertFalse(activity.findViewById(R.id.webview1).isShown());
        assertFalse(activity.getSupportActionBar().isShowing());
        // This is a bit test on the window flags, so it holds whatever other flags the activity
        // sets.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WebSettings settings = MapsActivity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // LOAD_DEFAULT is expected here because Robolectric reports an active network by default.
        // offlineSmallScreenReadsCacheFirstAndLocksPortrait covers the other case.
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertNotNull(TestApp.web().getJavascriptInterface("Android"));
        // On a normal-size screen the orientation is left free. On a "small" screen it is locked
        // to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        TestApp.RecordingWebView web = TestApp.web();
        // indexOf finds the first load of PORTAL. The headers at the same index belong to that
        // load because RecordingWebView.loadUrl appends to both lists in the same call.
        Map<String, String> headers = web.headers.get(web.urls.indexOf(TestApp.PORTAL));
        assertEquals("QBUZZ-APP(BUILD:1.15)", headers.get("QBUZZ-APP-VERSION"));
        assertEquals("4.2", headers.get("QBUZZ-APP-ID"));
        assertEquals("HWT_(BUILD:1.14)OBFUS", headers.get("QBUZZ-APP-OBFUSCATED-NAME"));
        assertEquals("false", headers.get("QBUZZ-APP-VERIFIED"));
        assertEquals("4.2", headers.get("QBUZZ-APP-UPDATE-VERSION"));
        // Robolectric records a runtime permission request as a started activity with this action,
        // so the launch must ask for at least one permission.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The "small" qualifier gives Robolectric a small screen size for this test only.
     */
    @Test
    @Config(qualifiers = "small")
    public void offlineSmallScreenReadsCacheFirstAndLocksPortrait() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is what the activity must treat as offline. It then prefers the
        // cache over the network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MapsActivity activity = TestApp.launch(null).get();

        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, MapsActivity.webView.getSettings().getCacheMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * The sequence is: a first press only loads loadBack() into the page. After 700 ms, the first
     * quick press shows nothing, the second shows the toast, and the third finishes the activity.
     */
    @Test
    public void backKeyRunsLoadBackAndThirdQuickPressCloses() throws Exception {
        MapsActivity activity = TestApp.launch(null).get();

        activity.onBackPressed();
        assertEquals("javascript:loadBack()", TestApp.web().getLastLoadedUrl());
        // The presses below come after 700 ms have passed on the main looper. Without this idle
        // they would follow the first press at once.
        TestApp.idle(700);
        activity.onBackPressed();
        // No toast has appeared yet, so the quick press before this line only counted.
        assertEquals(null, ShadowToast.getLatestToast());
        activity.onBackPressed();
        assertEquals("Druk nog twee keer op de TERUG knop om de app te sluiten!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callNumberCallsWhenGrantedAndAsksWhenNot() throws Exception {
        MapsActivity activity = TestApp.launch(null).get();
        MapsActivity.JavaScriptBridge bridge = (MapsActivity.JavaScriptBridge) TestApp.web().getJavascriptInterface("Android");
        // The user answers the launch's permission request first.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        // Without CALL_PHONE granted, callNumber asks for exactly that permission and places no
        // call.
        bridge.callNumber("0612345678");
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        // Robolectric exposes the requested permission names under this extra of the request
        // intent.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same call starts ACTION_CALL with a tel: URI built
        // from the number as given.
        bridge.callNumber("0612345678");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0612345678"), call.getData());
    }

    @Test
    public void lifeCycleReachesWebView() throws Exception {
        ActivityController<MapsActivity> controller = TestApp.launch(null);
        MapsActivity activity = controller.get();
        TestApp.RecordingWebView web = TestApp.web();
        assertTrue(web.wasOnResumeCalled());

        // The one-element array lets the lambda store the result, because a lambda can only
        // capture effectively final locals.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = value -> chosen[0] = value;
        // AdvancedWebView's chrome client keeps the page's callback and starts
        // params.createIntent() for a result. That is the ACTION_GET_CONTENT intent of FileChooser
        // below.
        web.getWebChromeClient().onShowFileChooser(MapsActivity.webView, page, new FileChooser());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Started activities queue up, the launch's permission request among them. The loop skips
        // them until it reaches the picker intent.
        while (!Intent.ACTION_GET_CONTENT.equals(chooser.getAction())) {
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        Uri file = Uri.parse("content://files/route.pdf");
        // receiveResult reaches MapsActivity.onActivityResult, which must hand the result on to
        // the web view. assertSame shows the page gets the very Uri from the result intent,
        // wrapped in a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertSame(file, chosen[0][0]);

        Bundle state = new Bundle();
        // The web view's state must be saved under "webViewState" when the activity saves its
        // instance state after pausing.
        controller.pause().saveInstanceState(state);
        assertTrue(web.wasOnPauseCalled());
        assertNotNull(state.getBundle("webViewState"));

        // Destroying the activity must also destroy the web view and unregister the receiver for
        // PROVIDERS_CHANGED_ACTION.
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)).isEmpty());
    }

    /**
     * Two pause-and-resume cycles, 9 s apart, must leave exactly one receiver for GPS provider
     * changes. Nothing delayed in that window may register a second receiver beside the one in
     * place.
     */
    @Test
    public void resumeWithin9sOfPauseKeepsOneGpsReceiver() throws Exception {
        ActivityController<MapsActivity> controller = TestApp.launch(null);
        Intent gps = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);

        controller.pause().resume();
        TestApp.idle(9000);
        controller.pause().resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(gps).size());
    }

    /**
     * These are the minimal file-chooser parameters: a single file of any type. createIntent is
     * the only method AdvancedWebView uses.
     */
    private static final class FileChooser extends WebChromeClient.FileChooserParams {
        public int getMode() {
            return MODE_OPEN;
        }

        public String[] getAcceptTypes() {
            return new String[]{"*/*"};
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }

        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }
}
