/*
 * Posts and cancels the app's incoming-call and missed-call notifications. ensureChannels
 * registers the two channels they use, and both show methods call it first, so a post never names
 * a channel that does not exist yet. openApp builds the tap target that reopens MainActivity, with
 * an extra telling whether the tap came from a call. The fixed IDs ID_CALL and ID_MISSED make each
 * new post replace the previous one of its kind, and they let cancelIncoming remove the ringing
 * notification by ID.
 */
package com.renrario.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notification-based call signalling: a high-importance notification that rings + vibrates and opens the
 * app on tap, plus a "missed call" notification.
 */
final class CallNotifier {

    static final String CH_CALLS = "renrario_calls";
    static final String CH_DEFAULT = "renrario_default";
    static final String EXTRA_CALL = "renrario_call";

    static final int ID_CALL = 7001;
    static final int ID_MISSED = 7002;

    /**
     * Off/on durations in ms with no initial delay: four 400 ms buzzes separated by 200 ms pauses.
     */
    private static final long[] VIB = {0, 400, 200, 400, 200, 400, 200, 400};

    private CallNotifier() {}

    private static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void ensureChannels(Context ctx) {
        // Channels exist only from Android 8. Older versions take sound and vibration from the
        // builder calls in showIncoming.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = nm(ctx);
        if (m == null) return;

        NotificationChannel calls = new NotificationChannel(CH_CALLS, "Appels", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Sonnerie des appels entrants dans Renrario");
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.enableVibration(true);
        calls.setVibrationPattern(VIB);
        calls.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        // Once a channel exists, creating it again with the same ID updates only its name and
        // description, so later changes to sound or vibration here do not reach installed apps.
        m.createNotificationChannel(calls);

        NotificationChannel def = new NotificationChannel(CH_DEFAULT, "Notifications", NotificationManager.IMPORTANCE_HIGH);
        def.setDescription("Réservations, messages, trajets et paiements");
        m.createNotificationChannel(def);
    }

    private static PendingIntent openApp(Context ctx, int requestCode, boolean isCall, String refId) {
        Intent i = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP plus SINGLE_TOP deliver the intent to a running MainActivity through
        // onNewIntent instead of stacking a second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_CALL, isCall);
        if (refId != null) i.putExtra("callId", refId);
        // The request code keeps the call and missed-call intents apart. UPDATE_CURRENT swaps in
        // the newest extras, such as a later call's callId, and IMMUTABLE is required from Android
        // 12.
        return PendingIntent.getActivity(
            ctx,
            requestCode,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static void showIncoming(Context ctx, String title, String body, String refId, long ttlMs) {
        ensureChannels(ctx);
        PendingIntent pi = openApp(ctx, ID_CALL, true, refId);
        // The timeout is never below 5 s: a ttlMs of 2000 gives 5000, while 30000 stays 30000.
        Notification n = new NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_renrario)
            .setColor(Color.parseColor("#F7A600"))
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(Math.max(5000, ttlMs))
            .setVibrate(VIB)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setContentIntent(pi)
            // Full-screen intent: wakes the device and opens the app for the call.
            .setFullScreenIntent(pi, true)
            .addAction(0, "Répondre", pi)
            .build();
        // FLAG_INSISTENT: keep ringing until the notification is dismissed or times out.
        n.flags |= Notification.FLAG_INSISTENT;
        NotificationManager m = nm(ctx);
        // Reusing ID_CALL replaces any call notification already shown instead of adding a second
        // one.
        if (m != null) m.notify(ID_CALL, n);
    }

    /**
     * Removes only the ringing notification; a missed-call notification stays.
     */
    static void cancelIncoming(Context ctx) {
        NotificationManager m = nm(ctx);
        if (m != null) m.cancel(ID_CALL);
    }

    static void showMissed(Context ctx, String title, String body) {
        ensureChannels(ctx);
        // The missed call uses the default channel, so it does not ring. Its tap intent carries
        // EXTRA_CALL false and no callId, so MainActivity skips the lock-screen flags.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_DEFAULT)
            .setSmallIcon(R.drawable.ic_stat_renrario)
            .setColor(Color.parseColor("#F7A600"))
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx, ID_MISSED, false, null));
        NotificationManager m = nm(ctx);
        if (m != null) m.notify(ID_MISSED, b.build());
    }
}
