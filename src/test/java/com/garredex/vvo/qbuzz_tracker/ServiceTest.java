/*
 * Drives the foreground notification through the JavaScript bridge, whose calls make MapsActivity
 * start or stop ForegroundService. Robolectric only records service starts, so
 * notificationOfStartedService builds and starts the service itself from the recorded intent and
 * reads the notification it put in the foreground. The tests then check the channel, title, text,
 * icon, the colour chosen per status code, and the tap intent that returns to MapsActivity.
 */
package com.garredex.vvo.qbuzz_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class ServiceTest {

    /**
     * The bridge is the object MapsActivity registers on its web view under the name "Android",
     * the name pages call it by.
     */
    private static MapsActivity.JavaScriptBridge bridge() {
        return (MapsActivity.JavaScriptBridge) TestApp.web().getJavascriptInterface("Android");
    }

    // Runs the service with the start intent that MapsActivity sent last, as Android does, and returns its notification.
    private static Notification notificationOfStartedService() {
        // Each call takes the next recorded start, so it must follow exactly one startService or
        // stopService call of the bridge.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as a first start
        // would.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void startServiceShowsBlackNotificationWithTitleAndText() throws Exception {
        TestApp.launch(null);
        bridge().startService("Lijn 5", "Onderweg");

        Notification notification = notificationOfStartedService();
        assertEquals("ForegroundServiceChannel", notification.getChannelId());
        assertEquals("Lijn 5", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Onderweg", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Color.BLACK, notification.color);
        assertEquals(R.mipmap.qbuzz_logo_foreground, notification.getSmallIcon().getResId());
    }

    @Test
    public void stopServiceRestartsItColouredByCode() throws Exception {
        TestApp.launch(null);
        String[] codes = {"0", "1", "2", "7"};
        // Each code maps to the colour at the same index. "7" is none of "0" to "2" and gives
        // black, as startService does.
        int[] colours = {0xFFCD5C5C, 0xFF90EE90, 0xFF4863A0, Color.BLACK};
        for (int i = 0; i < codes.length; i++) {
            bridge().stopService("Lijn 5", "Vertraagd", codes[i]);
            // stopService first stops the running service and then starts it again with the new
            // text and colour, so a start is also recorded.
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
            Notification notification = notificationOfStartedService();
            assertEquals("Vertraagd", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(colours[i], notification.color);
        }
    }

    @Test
    public void notificationTapOpensMapsAndRunsLoadBack() throws Exception {
        ActivityController<MapsActivity> running = TestApp.launch(null);
        bridge().startService("Lijn 5", "Onderweg");
        // The pending intent's saved intent is the one Android would deliver on a tap. Its "click"
        // extra marks it as coming from the notification.
        Intent tap = shadowOf(notificationOfStartedService().contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("click", false));

        // Delivered to the running activity, the tap loads two scripts: it sets soortback and
        // calls loadBack().
        running.newIntent(tap);
        List<String> urls = TestApp.web().urls;
        assertEquals(List.of("javascript:var soortback = 'meld';", "javascript:loadBack();"), urls.subList(urls.size() - 2, urls.size()));

        // Starting a new activity with the tap intent must load the same two scripts first. The
        // list read below must be the new web view's, since it has to begin with them.
        Robolectric.buildActivity(MapsActivity.class, tap).setup();
        urls = TestApp.web().urls;
        assertEquals(List.of("javascript:var soortback = 'meld';", "javascript:loadBack();"), urls.subList(0, 2));
        // After the page finishes, the buschanger variable is set and the two tap scripts run
        // again.
        TestApp.client().onPageFinished(MapsActivity.webView, TestApp.PORTAL);
        assertEquals(List.of("javascript:var buschanger = 'click';", "javascript:var soortback = 'meld';", "javascript:loadBack();"),
                urls.subList(urls.size() - 3, urls.size()));
    }
}
