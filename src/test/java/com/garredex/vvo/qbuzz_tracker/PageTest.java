/*
 * Calls the page callbacks of the web view's client directly through TestApp and checks the timed
 * steps that MapsActivity takes after them. These steps are: when the splash gives way to the web
 * view, when the token and service-info scripts load, which error and retry screens show, which
 * links stay inside the app, and what happens when GPS is switched off. Each test launches afresh,
 * and time moves only through TestApp.idle. That lets a test check the state just before a delay
 * runs out and again when it does.
 */
package com.garredex.vvo.qbuzz_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class PageTest {

    private static int visibility(MapsActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void pageFinishedShowsWebViewAfter400msThenSetsTokenAndLoadsServiceInfo() throws Exception {
        MapsActivity activity = TestApp.launch(null).get();
        // Clearing the list makes index 0 the first load caused by the onPageStarted call below.
        TestApp.web().urls.clear();
        TestApp.client().onPageStarted(MapsActivity.webView, TestApp.PORTAL, null);
        // onPageStarted loads the token variable script at once, not after a delay.
        assertTrue(TestApp.web().urls.get(0).startsWith("javascript:var tokenuserALL = '"));

        TestApp.client().onPageFinished(MapsActivity.webView, TestApp.PORTAL);
        // At 399 ms after onPageFinished the splash is still up. The extra 1 ms below reaches the
        // 400 ms at which the web view is shown.
        TestApp.idle(399);
        assertEquals(View.VISIBLE, visibility(activity, R.id.imageView2));
        assertFalse(MapsActivity.webView.isShown());
        TestApp.idle(1);
        assertTrue(MapsActivity.webView.isShown());
        // At that moment all five overlay views, including the progress bar and the splash, are
        // gone rather than invisible.
        for (int id : new int[]{R.id.progressBar1, R.id.imageView2, R.id.imageView3, R.id.textView_new, R.id.view2}) {
            assertEquals(View.GONE, visibility(activity, id));
        }

        assertFalse(TestApp.web().urls.contains("javascript:loadDienstInfo('content');"));
        // loadDienstInfo falls due 4000 ms after onPageFinished: the 400 ms already idled plus
        // these 3600 ms.
        TestApp.idle(3600);
        assertEquals("javascript:loadDienstInfo('content');", TestApp.web().getLastLoadedUrl());
    }

    @Test
    public void pageErrorsShowRetryThenHintThenOfflinePage() throws Exception {
        MapsActivity activity = TestApp.launch(null).get();

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The first error shows its count and the retry
        // button, but textView4 stays gone.
        TestApp.pageError(-2);
        assertEquals("Loading Error 1", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.button));
        assertEquals(View.GONE, visibility(activity, R.id.textView4));
        // The second error raises the count to 2 and also shows textView4.
        TestApp.pageError(-2);
        assertEquals("Loading Error 2", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.textView4));

        TestApp.client().onPageFinished(MapsActivity.webView, TestApp.PORTAL);
        TestApp.idle(400);
        // Once the page has been shown, an error such as -6 (WebViewClient.ERROR_CONNECT) loads
        // the bundled offline page instead of the error screen.
        TestApp.pageError(-6);
        assertEquals("file:///android_asset/offline.html", TestApp.web().getLastLoadedUrl());
    }

    @Test
    public void retryBringsSplashBackAndReloadsPortalAfter1500ms() throws Exception {
        MapsActivity activity = TestApp.launch(null).get();
        // Two errors are needed before clicking, so that textView4 is visible and can be checked
        // as hidden again.
        TestApp.pageError(-2);
        TestApp.pageError(-2);
        TestApp.web().urls.clear();

        activity.findViewById(R.id.button).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar1));
        assertEquals(View.VISIBLE, visibility(activity, R.id.textView_new));
        for (int id : new int[]{R.id.button, R.id.textView3, R.id.textView4}) {
            assertEquals(View.GONE, visibility(activity, id));
        }
        // The portal is loaded again exactly 1500 ms after the click, not before.
        TestApp.idle(1499);
        assertFalse(TestApp.web().urls.contains(TestApp.PORTAL));
        TestApp.idle(1);
        assertTrue(TestApp.web().urls.contains(TestApp.PORTAL));
    }

    @Test
    public void ownHostsStayInWebViewOtherLinksOpenOutside() throws Exception {
        MapsActivity activity = TestApp.launch(null).get();
        TestApp.client().onPageFinished(MapsActivity.webView, TestApp.PORTAL);
        TestApp.idle(400);
        // This drops the permission request queued by the launch, so each getNextStartedActivity
        // below sees only link handling.
        shadowOf(activity).clearNextStartedActivities();

        // Returning false lets the web view load these own hosts itself. A dialog is then shown
        // and no activity is started.
        assertFalse(TestApp.client().shouldOverrideUrlLoading(MapsActivity.webView, TestApp.request("https://www.vehicle-map.example/map")));
        assertFalse(TestApp.client().shouldOverrideUrlLoading(MapsActivity.webView, TestApp.request("https://www.regional-transit.example/")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Any other host is handed to an ACTION_VIEW intent, and returning true keeps the web view
        // from loading it. The dialog from the previous loads is closed.
        assertTrue(TestApp.client().shouldOverrideUrlLoading(MapsActivity.webView, TestApp.request("https://www.example.org/")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.example.org/"), opened.getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // This host begins with an own host's name but is a different host. It must still open
        // outside, so own hosts are not matched by prefix.
        String lookalike = "https://www.vehicle-map.example.other.example/";
        assertTrue(TestApp.client().shouldOverrideUrlLoading(MapsActivity.webView, TestApp.request(lookalike)));
        assertEquals(Uri.parse(lookalike), shadowOf(activity).getNextStartedActivity().getData());

        // From here Robolectric makes startActivity throw ActivityNotFoundException when no
        // activity resolves the intent. The url below has no handler, and the client must still
        // return true with the dialog closed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(TestApp.client().shouldOverrideUrlLoading(MapsActivity.webView, TestApp.request("nothandled:1")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gpsSwitchedOffResetsSatellitesAfter4s() throws Exception {
        TestApp.launch(null);
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // The broadcast reaches the receiver that the launch registered. That receiver then reads
        // the disabled GPS provider.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // loadSats(0) falls due 4000 ms after the broadcast, not earlier.
        TestApp.idle(3999);
        assertFalse(TestApp.web().urls.contains("javascript:loadSats(0)"));
        TestApp.idle(1);
        assertEquals("javascript:loadSats(0)", TestApp.web().getLastLoadedUrl());
    }
}
