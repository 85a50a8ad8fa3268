/*
 * Checks how the push token and the advertising-id based device id reach the page. Each becomes an
 * HTTP header on later loads and also a page variable, and for the token a delayed loadTokens call
 * as well.
 */
package com.garredex.vvo.qbuzz_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class PushTest {

    @Test
    public void pushTokenBecomesHeaderAndReachesPageAfter2s() throws Exception {
        TestApp.launch(null);
        // FirebaseMessaging.getToken() returns an already completed task, so getResult() can be
        // read without waiting.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        TestApp.RecordingWebView web = TestApp.web();

        assertTrue(web.urls.contains("javascript:var tokenuserALL = '" + token + "';"));
        // Once added as a header, the token goes with every later load. AdvancedWebView copies all
        // headers into each loadUrl.
        assertEquals(token, web.getLastAdditionalHttpHeaders().get("QBUZZ-APP-TOKEN"));
        String loadTokens = "javascript:loadTokens('" + token + "');";
        // loadTokens is not loaded right after launch. It falls due after 2000 ms.
        assertFalse(web.urls.contains(loadTokens));
        TestApp.idle(2000);
        assertEquals(loadTokens, web.getLastLoadedUrl());
    }

    @Test
    public void deviceIdBecomesHeaderAndPageVariable() throws Exception {
        MapsActivity activity = TestApp.launch(null).get();
        // The device id is fetched on a background thread. Joining it makes sure the header and
        // variable have been set before the page finishes.
        activity.deviceIdThread.join();
        String deviceId = "DEVICEID: (" + AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId() + ")(Build:1.12)";

        // The page finishing, plus 2000 ms, is what leads to the last load carrying the id header
        // and to the id script having been loaded.
        TestApp.client().onPageFinished(MapsActivity.webView, TestApp.PORTAL);
        TestApp.idle(2000);
        assertEquals(deviceId, TestApp.web().getLastAdditionalHttpHeaders().get("QBUZZ-APP-LIMIT-ID"));
        assertTrue(TestApp.web().urls.contains("javascript:var QBUZZ_APP_LIMIT_ID = '" + deviceId + "';"));
    }
}
