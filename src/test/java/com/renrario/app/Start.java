package com.renrario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, not a test: starts the app under Robolectric as a device would and prints what it
 * shows. `mvn -q test -Dtest=Start -Dpush.type=CALL_INCOMING -Dpush.title=...` then hands that push
 * (each push.KEY=VALUE a data pair) to RenrarioMessagingService with the app in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the activity that the manifest's launcher intent names. */
    static ActivityController<MainActivity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        ShadowServiceWorkerController.installWebView();
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<MainActivity>) Robolectric.buildActivity(main, intent).setup();
    }

    /** Hands a data push, sent at sentTime, to the messaging service, as the Firebase SDK does. */
    static RemoteMessage push(Bundle data, long sentTime) {
        data.putLong("google.sent_time", sentTime);
        RemoteMessage message = new RemoteMessage(data);
        Robolectric.setupService(RenrarioMessagingService.class).onMessageReceived(message);
        return message;
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> main = launch();
        System.out.println("Loaded: " + shadowOf(main.get().getBridge().getWebView()).getLastLoadedUrl());
        NotificationManager nm = main.get().getSystemService(NotificationManager.class);
        for (NotificationChannel c : nm.getNotificationChannels()) {
            System.out.println("Channel " + c.getId() + " \"" + c.getName() + "\" importance " + c.getImportance());
        }
        Bundle data = new Bundle();
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("push."))
            .forEach(k -> data.putString(k.substring(5), System.getProperty(k)));
        if (data.isEmpty()) return;
        main.pause().stop();
        push(data, System.currentTimeMillis());
        System.out.println("Notifications after the push:");
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("  " + s.getId() + " on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
