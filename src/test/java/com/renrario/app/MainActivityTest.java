/*
 * Robolectric tests that start MainActivity through Start and check what it does around the
 * Capacitor bridge's WebView. They cover the loaded page and notification channels, back presses
 * that first ask the page, then use WebView history, then a double-press exit, status and
 * navigation icon colours taken from page colours, keyboard padding, downloads, and lock-screen
 * display for call taps. Each test calls start, which fills the shared fields main, activity and
 * web. The helpers then play the page's side by answering the scripts the activity evaluates
 * through the shadow WebView's last callback.
 */
package com.renrario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context, for notifier calls that must run without the activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private ShadowWebView web;

    private void start(Intent intent) throws Exception {
        // A null intent uses the manifest's launcher intent; any other intent, such as a call tap,
        // starts the activity as given.
        main = intent == null ? Start.launch() : Start.launch(intent);
        activity = main.get();
        // The shadow exposes the last loaded URL and the last evaluated script with its callback,
        // which answer and back rely on.
        web = shadowOf(activity.getBridge().getWebView());
    }

    /** The visible flag is static: leave no started activity behind for the next test. */
    @After
    public void leave() {
        // A test that already stopped the activity leaves it below STARTED, so this step skips it
        // rather than pausing it a second time.
        if (main != null && main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) main.pause().stop();
    }

    /** The page's answer to the last script, JSON-encoded as the WebView hands it back. */
    private void answer(String value) {
        // Only the latest callback is answered, so a test must answer before the activity
        // evaluates another script.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private void back(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Fails if the press did not go to the page's back hook first.
        assertTrue(web.getLastEvaluatedJavascript().contains("window.renrarioBack"));
        answer(pageAnswer);
    }

    private WindowInsetsControllerCompat bars() {
        // Reads the icon-appearance flags that the activity set on its window.
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    /** The intent of the call notification's tap. */
    private Intent callTap() {
        CallNotifier.showIncoming(app, "Léa", "", "42", 30000);
        // The saved intent is the one wrapped in the notification's content PendingIntent, so
        // starting with it acts like a tap.
        return shadowOf(ringing().contentIntent).getSavedIntent();
    }

    private Notification ringing() {
        // Null when no call notification is posted, which shows that the ringing has stopped.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallNotifier.ID_CALL);
    }

    @Test
    public void launcherStartsTheBridgeWithBothChannels() throws Exception {
        start(null);
        assertEquals("https://localhost", web.getLastLoadedUrl());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        NotificationChannel calls = nm.getNotificationChannel(CallNotifier.CH_CALLS);
        assertEquals("Appels", calls.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        // The call channel must both vibrate and carry a sound.
        assertTrue(calls.shouldVibrate() && calls.getSound() != null);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CallNotifier.CH_DEFAULT).getImportance());
    }

    @Test
    public void backGoesToThePageThenHistoryThenLeavesOnASecondPress() throws Exception {
        start(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // a device's uptime
        ShadowActivity shadow = shadowOf(activity);
        web.setCanGoBack(true);
        // An answer of "1" means the page handled back itself, so neither WebView history nor the
        // exit toast is used.
        back("\"1\"");
        assertEquals(0, web.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
        // With any other answer and history available, the WebView goes back once.
        back("\"x\"");
        assertEquals(1, web.getGoBackInvocations());
        // An answer of "0" skips history even though canGoBack is still true, and it shows the
        // exit toast. The next press within the window then moves the task to the back.
        back("\"0\"");
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("Appuyez encore pour quitter", ShadowToast.getTextOfLatestToast());
        assertFalse(shadow.isTaskMovedToBack());
        back("\"0\"");
        assertTrue(shadow.isTaskMovedToBack());
    }

    @Test
    public void backWithNoHistoryConfirmsAgainAfterTwoSeconds() throws Exception {
        start(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        back("\"x\"");
        assertEquals("Appuyez encore pour quitter", ShadowToast.getTextOfLatestToast());
        // At 2001 ms the earlier press has fallen just outside the two-second window, so this
        // press counts as a new first press: another toast, and the task stays.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        back("\"x\"");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void systemBarsFollowThePageWhileVisible() throws Exception {
        start(null);
        WindowInsetsControllerCompat bars = bars();
        // Before the page answers, the icons follow the system theme.
        assertTrue(bars.isAppearanceLightStatusBars()); // a light system theme: dark icons
        // The colour probe reads page elements by id.
        assertTrue(web.getLastEvaluatedJavascript().contains("getElementById"));
        // The answer is "top|bottom". A dark top gives light status icons (flag false), and a
        // white bottom gives dark navigation icons (flag true).
        answer("\"rgb(23, 29, 37)|rgb(255, 255, 255)\"");
        assertFalse(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
        ValueCallback<String> first = web.getLastEvaluatedJavascriptCallback();
        // After 1200 ms a fresh probe with a new callback has been evaluated, so colours are
        // polled while the activity is visible.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertNotSame(first, web.getLastEvaluatedJavascriptCallback());
        main.pause().stop();
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        // Once the activity has stopped, the last script is no longer the colour probe, so polling
        // has ended.
        assertFalse(web.getLastEvaluatedJavascript().contains("getElementById"));
    }

    @Test
    @Config(qualifiers = "night")
    public void aDarkSystemThemeStartsWithLightIcons() throws Exception {
        start(null);
        // Under the night qualifier the status icons start light, so the flag is false.
        assertFalse(bars().isAppearanceLightStatusBars());
    }

    @Test
    public void pageColoursAreReadAsTheyShow() throws Exception {
        start(null);
        WindowInsetsControllerCompat bars = bars();
        // An alpha of 0.9 is accepted, and this orange reads as light, so both bars get dark
        // icons.
        answer("\"rgba(247, 166, 0, 0.9)|\""); // no tab bar: the navigation icons follow the top band
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        // The 0.4-alpha top and the transparent top are both ignored. Each answer leaves both
        // flags as they were, including the opaque black bottom sent alongside the translucent
        // top.
        for (String ignored : new String[] {"\"rgba(0, 0, 0, 0.4)|rgb(0, 0, 0)\"", "\"transparent|\""}) {
            answer(ignored);
            assertTrue(ignored, bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        }
        // Greys on either side of the split: a top of 150 reads as dark (flag false), and a bottom
        // of 151 reads as light (flag true).
        answer("\"rgb(150, 150, 150)|rgb(151, 151, 151)\"");
        assertFalse(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void contentIsPaddedByTheKeyboard() throws Exception {
        start(null);
        View content = activity.findViewById(android.R.id.content);
        // A visible keyboard 300 px high pads the content's bottom by 300.
        ViewCompat.dispatchApplyWindowInsets(content, ime(true, 300));
        assertEquals(300, content.getPaddingBottom());
        ViewCompat.dispatchApplyWindowInsets(content, ime(false, 300));
        assertEquals(0, content.getPaddingBottom());
        ViewCompat.dispatchApplyWindowInsets(content, ime(true, 300));
        // A visible keyboard of zero height clears the padding, so the padding tracks the current
        // height rather than the last nonzero one.
        ViewCompat.dispatchApplyWindowInsets(content, ime(true, 0));
        assertEquals(0, content.getPaddingBottom());
    }

    /**
     * Builds insets that carry only the keyboard type, with the given bottom height and
     * visibility.
     */
    private static WindowInsetsCompat ime(boolean visible, int height) {
        return new WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
            .setVisible(WindowInsetsCompat.Type.ime(), visible).build();
    }

    @Test
    public void downloadsGoToTheDownloadManager() throws Exception {
        start(null);
        // The filename in the content-disposition header becomes both the request title and the
        // destination name.
        web.getDownloadListener().onDownloadStart("https://localhost/f/1", "", "attachment; filename=\"recu.pdf\"", "application/pdf", 1200);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("recu.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        // The file lands in the public Download directory.
        assertTrue(request.getDestination().getPath().endsWith("/Download/recu.pdf"));
        assertEquals("Téléchargement : recu.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedDownloadGoesToAnotherAppOrFails() throws Exception {
        start(null);
        // This blob URL does not reach the DownloadManager; an ACTION_VIEW intent for it is
        // started instead.
        web.getDownloadListener().onDownloadStart("blob:https://localhost/1", "", "", "image/png", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("blob:https://localhost/1", view.getDataString());
        // Once activities are checked, an intent that nothing resolves fails to start, so the same
        // download ends in the failure toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        web.getDownloadListener().onDownloadStart("blob:https://localhost/1", "", "", "image/png", 10);
        assertEquals("Téléchargement impossible", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallTapShowsOverTheLockScreenUntilStopped() throws Exception {
        start(callTap());
        ShadowActivity shadow = shadowOf(activity);
        // A call tap makes the activity show over the lock screen and turn the screen on.
        assertTrue(shadow.getShowWhenLocked() && shadow.getTurnScreenOn());
        assertNull(ringing()); // resumed: the ringing stops
        main.pause().stop();
        // Stopping the activity clears both flags.
        assertFalse(shadow.getShowWhenLocked() || shadow.getTurnScreenOn());
    }

    @Test
    public void aCallTapOnTheRunningAppShowsItOverTheLockScreen() throws Exception {
        start(null);
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(shadow.getShowWhenLocked() || shadow.getTurnScreenOn());
        // A call tap delivered to the running activity through onNewIntent sets the same flags.
        main.newIntent(callTap());
        assertTrue(shadow.getShowWhenLocked() && shadow.getTurnScreenOn());
    }
}
