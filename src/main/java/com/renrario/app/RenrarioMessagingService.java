package com.renrario.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM service that intercepts call signals (data `type` CALL_INCOMING / CALL_ENDED / CALL_MISSED) to show or
 * cancel the native call notifications, and forwards everything else to the stock service.
 */
public class RenrarioMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        if ("CALL_INCOMING".equals(type)) {
            // Foreground guard: while the app is visible the page handles the call itself.
            if (MainActivity.isVisible()) return;
            // Only ring for the remaining time-to-live; a call that has already expired must not ring.
            long ttlMs = parseLong(data.get("ttlSeconds"), 45L) * 1000L;
            // Default TTL is 45 s. A push sent 10 s ago leaves 45000 − 10000 = 35000 ms. A sender
            // clock ahead of the device gives a negative age, which is clamped to 0 so it never
            // lengthens the TTL.
            long sent = remoteMessage.getSentTime();
            if (sent > 0) ttlMs -= Math.max(0L, System.currentTimeMillis() - sent);
            // Pushes with 3000–4999 ms left still ring for the 5 s minimum enforced in
            // showIncoming.
            if (ttlMs < 3000L) return; // already expired by the time the push arrived → ignore entirely
            CallNotifier.showIncoming(this, nonEmpty(data.get("title"), "Appel Renrario"), nonEmpty(data.get("body"), "Touchez pour répondre"), data.get("refId"), ttlMs);
        } else if ("CALL_ENDED".equals(type)) {
            CallNotifier.cancelIncoming(this);
        } else if ("CALL_MISSED".equals(type)) {
            // The ringing is cancelled before the visibility check, so it stops in both branches.
            CallNotifier.cancelIncoming(this);
            // While the app is visible, hand the message to the stock service instead of posting our own notification.
            if (MainActivity.isVisible()) {
                super.onMessageReceived(remoteMessage);
                return;
            }
            CallNotifier.showMissed(this, nonEmpty(data.get("title"), "Appel manqué"), nonEmpty(data.get("body"), ""));
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    /**
     * Input is trimmed. Non-numeric input falls back, but a negative number passes through and
     * makes the call expire immediately.
     */
    private static long parseLong(String s, long fallback) {
        if (s == null) return fallback;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Whitespace-only values take the fallback; any other value is returned untrimmed.
     */
    private static String nonEmpty(String v, String fallback) {
        return (v == null || v.trim().isEmpty()) ? fallback : v;
    }
}
