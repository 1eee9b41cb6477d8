/*
 * Robolectric tests that feed data pushes through Start.push into RenrarioMessagingService and
 * check the notifications it posts through CallNotifier. They cover ringing on the call channel
 * with a timeout taken from the push's time to live, stopping or replacing the ring on CALL_ENDED
 * and CALL_MISSED, defaults for blank or unreadable fields, and tap intents that open
 * MainActivity. Pushes of other types, and call pushes that arrive while the activity is visible,
 * go to Capacitor's push-notifications plugin instead. The plugin's retained events are read by
 * reflection.
 */
package com.renrario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RenrarioMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the posted notifications, so later pushes in a test see what earlier ones
     * left.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** A data push of key, value pairs sent ageMs ago. */
    private static RemoteMessage push(long ageMs, String... pairs) {
        Bundle data = new Bundle();
        // Even indexes are keys and odd ones are values, so pairs must have an even length, or
        // pairs[i + 1] goes out of bounds.
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        // A positive ageMs dates the push in the past, and a negative one dates it in the future.
        return Start.push(data, System.currentTimeMillis() - ageMs);
    }

    private Notification shown(int id) {
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the string "null".
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** The events the loaded push-notifications plugin keeps for the page's listeners. */
    @SuppressWarnings("unchecked")
    private static List<JSObject> pluginEvents() throws Exception {
        // The private map is keyed by event name and holds the arguments the plugin retains for
        // the page's listeners.
        Field kept = Plugin.class.getDeclaredField("retainedEventArguments");
        kept.setAccessible(true);
        // Null when no event of that name has been retained.
        return ((Map<String, List<JSObject>>) kept.get(PushNotificationsPlugin.getPushNotificationsInstance())).get("pushNotificationReceived");
    }

    @Test
    public void incomingCallRingsOnTheCallChannel() {
        push(0, "type", "CALL_INCOMING", "title", "Léa", "body", "Appel vidéo", "refId", "42");
        Notification n = shown(CallNotifier.ID_CALL);
        assertEquals(CallNotifier.CH_CALLS, n.getChannelId());
        assertEquals("Léa", text(n, Notification.EXTRA_TITLE));
        assertEquals("Appel vidéo", text(n, Notification.EXTRA_TEXT));
        // FLAG_INSISTENT repeats the sound until the notification is handled.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // With no ttlSeconds the timeout is 45 s, allowing 1 s for the time between sending and
        // checking.
        assertEquals(45000, n.getTimeoutAfter(), 1000);
    }

    @Test
    public void callEndedStopsTheRinging() {
        push(0, "type", "CALL_INCOMING");
        push(0, "type", "CALL_ENDED");
        assertNull(shown(CallNotifier.ID_CALL));
    }

    @Test
    public void missedCallReplacesTheRinging() {
        push(0, "type", "CALL_INCOMING");
        push(0, "type", "CALL_MISSED");
        // The ring is cancelled, and the missed call is posted under its own id on the default
        // channel.
        assertNull(shown(CallNotifier.ID_CALL));
        Notification n = shown(CallNotifier.ID_MISSED);
        assertEquals(CallNotifier.CH_DEFAULT, n.getChannelId());
        assertEquals("Appel manqué", text(n, Notification.EXTRA_TITLE));
    }

    @Test
    public void otherPushesReachThePushNotificationsPlugin() throws Exception {
        // With no bridge, the plugin holds the message in lastMessage.
        PushNotificationsPlugin.staticBridge = null; // the app is not running
        RemoteMessage message = push(0, "type", "MESSAGE", "body", "Bonjour");
        assertSame(message, PushNotificationsPlugin.lastMessage);
        ActivityController<MainActivity> main = Start.launch();
        // Launching the app consumes lastMessage and turns it into a retained
        // pushNotificationReceived event.
        assertNull(PushNotificationsPlugin.lastMessage);
        assertEquals("Bonjour", pluginEvents().get(0).getJSObject("data").getString("body"));
        main.pause().stop();
    }

    @Test
    public void whileVisibleThePageHandlesCalls() throws Exception {
        ActivityController<MainActivity> main = Start.launch();
        push(0, "type", "CALL_INCOMING");
        // While the activity is visible, an incoming call posts no ring.
        assertNull(shown(CallNotifier.ID_CALL));
        // A ring posted directly is still cleared by CALL_MISSED while visible, with no missed
        // notification; the page gets the push instead.
        CallNotifier.showIncoming(app, "Léa", "", null, 30000);
        push(0, "type", "CALL_MISSED", "title", "Léa");
        assertNull(shown(CallNotifier.ID_CALL));
        assertNull(shown(CallNotifier.ID_MISSED));
        assertEquals("CALL_MISSED", pluginEvents().get(0).getJSObject("data").getString("type"));
        main.pause().stop();
    }

    @Test
    public void ringsOnlyForTheTimeToLiveLeft() {
        // The timeout is the ttl minus the push's age. 12 s sent 10 s ago leaves 2 s, too little
        // to ring. 45 s sent 10 s ago leaves about 35000 ms. A future sent time counts as no age,
        // so it gets the full 45000. A ttl of 4 sent now is raised to 5000.
        push(10000, "type", "CALL_INCOMING", "ttlSeconds", "12");
        assertNull(shown(CallNotifier.ID_CALL)); // 2 s left
        push(10000, "type", "CALL_INCOMING", "ttlSeconds", "45");
        assertEquals(35000, shown(CallNotifier.ID_CALL).getTimeoutAfter(), 1000);
        push(-60000, "type", "CALL_INCOMING", "ttlSeconds", "45");
        assertEquals(45000, shown(CallNotifier.ID_CALL).getTimeoutAfter()); // sent "in the future"
        push(0, "type", "CALL_INCOMING", "ttlSeconds", "4");
        assertEquals(5000, shown(CallNotifier.ID_CALL).getTimeoutAfter());
    }

    @Test
    public void blankOrUnreadableFieldsTakeTheDefaults() {
        // A blank title and a ttl that is not a number fall back to the default title, text and 45
        // s timeout.
        push(0, "type", "CALL_INCOMING", "title", "  ", "ttlSeconds", "soon");
        Notification n = shown(CallNotifier.ID_CALL);
        assertEquals("Appel Renrario", text(n, Notification.EXTRA_TITLE));
        assertEquals("Touchez pour répondre", text(n, Notification.EXTRA_TEXT));
        assertEquals(45000, n.getTimeoutAfter(), 1000);
        push(0, "type", "CALL_MISSED", "title", "");
        assertEquals("Appel manqué", text(shown(CallNotifier.ID_MISSED), Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingOpensMainActivity() {
        push(0, "type", "CALL_INCOMING", "refId", "42");
        Notification call = shown(CallNotifier.ID_CALL);
        assertEquals("Répondre", call.actions[0].title.toString());
        // The tap, the full-screen intent and the answer action all carry the same MainActivity
        // intent, with the call flag and the call id.
        for (PendingIntent pi : new PendingIntent[] {call.contentIntent, call.fullScreenIntent, call.actions[0].actionIntent}) {
            Intent tap = shadowOf(pi).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertTrue(tap.getBooleanExtra(CallNotifier.EXTRA_CALL, false));
            assertEquals("42", tap.getStringExtra("callId"));
        }
        push(0, "type", "CALL_MISSED");
        Intent tap = shadowOf(shown(CallNotifier.ID_MISSED).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The default of true means this passes only if the extra is present and set to false.
        assertFalse(tap.getBooleanExtra(CallNotifier.EXTRA_CALL, true));
        assertNull(tap.getStringExtra("callId"));
    }
}
