package com.renrario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> main;

    /** The visible flag is static: leave no started activity behind for the next test. */
    @After
    public void leave() {
        if (main != null && main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) main.pause().stop();
    }

    @Test
    public void launcherStartsTheBridgeWithBothChannels() throws Exception {
        MainActivity activity = (main = Start.launch()).get();
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        NotificationChannel calls = nm.getNotificationChannel(CallNotifier.CH_CALLS);
        assertEquals("Appels", calls.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        assertTrue(calls.shouldVibrate() && calls.getSound() != null);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CallNotifier.CH_DEFAULT).getImportance());
    }
}
