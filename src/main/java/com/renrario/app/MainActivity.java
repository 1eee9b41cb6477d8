package com.renrario.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts the WebView. Responsibilities:
 *  1. Back handling: the page gets the first chance to consume Back, then WebView history, then a
 *     press-twice-to-leave confirmation.
 *  2. System-bar colours and icon contrast synced to the page, and keyboard-safe insets.
 *  3. Download support: WebView downloads are handed to the OS DownloadManager; on failure the URL is
 *     opened in an external app.
 */
public class MainActivity extends BridgeActivity {

    private long lastBackAt = 0;
    /**
     * Static and volatile because the messaging service reads it from a thread other than the main
     * thread.
     */
    private static volatile boolean visible = false;

    /** True while the Activity is on-screen — used by the messaging service to decide whether to post call notifications. */
    static boolean isVisible() {
        return visible;
    }

    // Reads the background colours of the #top and #tabs elements, so the status bar and navigation bar
    // can match whatever the page is drawing.
    private static final String JS_BARS =
        "(function(){try{var f=function(id){var e=document.getElementById(id);return e?getComputedStyle(e).backgroundColor:''};" +
        "return f('top')+'|'+f('tabs');}catch(e){return '';}})()";

    /**
     * This matches runs of digits and dots. "rgba(0, 0, 0, 0.4)" yields 0, 0, 0 and 0.4.
     */
    private static final Pattern NUM = Pattern.compile("[\\d.]+");

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * This reschedules itself every 1200 ms while visible. onStop removes it, which ends the loop.
     */
    private final Runnable barsTick = new Runnable() {
        @Override
        public void run() {
            syncSystemBars();
            if (visible) ui.postDelayed(this, 1200); // keeps following UI rendered after the initial load
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the call/default notification channels up front so notifications posted later always
        // find their channel.
        CallNotifier.ensureChannels(this);
        // On Android 15+ (API 35) let the content draw edge-to-edge; the page owns the insets there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        initialBars();
        setupKeyboardInsets();
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onBack();
                }
            }
        );

        // If launched from an incoming-call notification tap, surface over the lock screen and turn the screen on.
        boolean fromCall = getIntent() != null && getIntent().getBooleanExtra(CallNotifier.EXTRA_CALL, false);
        applyCallFlags(fromCall);
    }

    // A call notification tap on the running activity arrives here, so re-apply the call window flags.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyCallFlags(intent != null && intent.getBooleanExtra(CallNotifier.EXTRA_CALL, false));
    }

    // Start syncing the system bars as soon as the activity becomes visible.
    @Override
    public void onStart() {
        super.onStart();
        visible = true;
        // Removing first ensures that repeated onStart calls never run two loops in parallel.
        ui.removeCallbacks(barsTick);
        ui.post(barsTick);
        // This is called on every start, but it wires the listener only once the WebView exists.
        setupDownloads();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In the foreground the ringing notification is no longer needed.
        CallNotifier.cancelIncoming(this);
    }

    @Override
    public void onStop() {
        visible = false;
        ui.removeCallbacks(barsTick);
        // Cleared on stop, so later non-call launches neither wake the screen nor show over the
        // lock screen.
        applyCallFlags(false);
        super.onStop();
    }

    /** Show-over-lock / turn-screen-on are only enabled while a call is being surfaced. */
    private void applyCallFlags(boolean on) {
        // From API 27 the activity methods replace the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        } else if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private void onBack() {
        final WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            exitOrConfirm();
            return;
        }
        // The script returns '1' when the page consumed Back, '0' when the page declined it, and
        // 'x' when there is no handler or it threw. Only 'x' falls back to WebView history; '0'
        // goes straight to the exit confirmation.
        webView.evaluateJavascript(
            "(function(){try{return window.renrarioBack?(window.renrarioBack()?'1':'0'):'x';}catch(e){return 'x';}})()",
            result -> {
                // evaluateJavascript hands back a JSON-encoded string, so '1' arrives with its
                // quotes: "\"1\"".
                if ("\"1\"".equals(result)) return;
                if ("\"x\"".equals(result) && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                exitOrConfirm();
            }
        );
    }

    private void exitOrConfirm() {
        long now = SystemClock.elapsedRealtime();
        // A second press within 2000 ms sends the task to the background; the activity is not
        // finished.
        if (now - lastBackAt < 2000) {
            moveTaskToBack(true);
            return;
        }
        lastBackAt = now;
        Toast.makeText(this, "Appuyez encore pour quitter", Toast.LENGTH_SHORT).show();
    }

    /** Icon tint for the config-default theme (light vs dark), applied once at create. */
    private void initialBars() {
        // Dark icons on a light OS theme, light icons on a dark theme.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // In dark mode, light icons sit on an opaque dark status bar; in light mode, dark icons
        // sit on white.
        applyBars(/* statusLight= */ !dark, /* navLight= */ !dark, dark ? 0xFF171D25 : Color.WHITE);
    }

    /** Read the page's live top-band + tab-bar colours and recolour the system bars to match. */
    private void syncSystemBars() {
        WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
        if (webView == null) return;
        webView.evaluateJavascript(JS_BARS, result -> {
            if (result == null) return;
            // The result arrives like "\"rgb(1, 2, 3)|rgb(4, 5, 6)\"". An empty JS result becomes
            // [""], which parses to null.
            String[] parts = result.replace("\"", "").split("\\|");
            Integer topBg = parseColor(parts.length > 0 ? parts[0] : "");
            Integer tabsBg = parseColor(parts.length > 1 ? parts[1] : "");
            if (topBg == null) return; // page not ready / transparent → leave bars alone
            // When the tab bar has no readable colour, the navigation icons follow the top band.
            Integer navBg = (tabsBg != null) ? tabsBg : topBg;
            applyBars(isLight(topBg), isLight(navBg), topBg);
        });
    }

    /** Set the status/navigation bar icon contrast, and the status bar colour below Android 15. */
    private void applyBars(boolean statusLight, boolean navLight, int statusColor) {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (c != null) {
            c.setAppearanceLightStatusBars(statusLight); // dark icons on a light bg (and vice-versa)
            c.setAppearanceLightNavigationBars(navLight);
        }
        // Android 15+ ignores these deprecated colour setters (edge-to-edge); on 14 and below they still tint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(statusColor);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /** Parse "rgb(r, g, b)" / "rgba(r, g, b, a)" → android Color int, or null if absent/transparent. */
    private static Integer parseColor(String css) {
        if (css == null) return null;
        Matcher m = NUM.matcher(css);
        double[] n = new double[4];
        n[3] = 1;
        int i = 0;
        while (m.find() && i < 4) {
            try {
                n[i++] = Double.parseDouble(m.group());
            } catch (Exception e) {
                return null;
            }
        }
        // Alpha defaults to 1 when only three numbers are found. "rgba(0, 0, 0, 0)" gives null,
        // and "rgb(255, 255, 255)" gives white. Fractional channels are truncated.
        if (i < 3 || n[3] < 0.5) return null; // failed, or effectively transparent
        return Color.rgb((int) n[0], (int) n[1], (int) n[2]);
    }

    private static boolean isLight(int color) {
        // Weighted brightness on a 0–255 scale. #F7A600 gives 0.299·247 + 0.587·166 + 0.114·0 ≈
        // 171.3, which is above 150, so it counts as light and gets dark icons.
        double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return lum > 150;
    }

    /**
     * Keep the bottom edge above the software keyboard: pad the activity content root by the IME height
     * while the keyboard is shown, and remove the padding when it hides.
     */
    private void setupKeyboardInsets() {
        final View content = findViewById(android.R.id.content);
        if (content == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // Both the visible flag and a positive height are required, so a zero-height IME inset
            // removes the padding.
            boolean keyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime()) && ime.bottom > 0;
            v.setPadding(0, 0, 0, keyboardVisible ? ime.bottom : 0);
            if (!keyboardVisible) return windowInsets;
            // The padding above already clears the keyboard, so hide the IME inset and the bottom
            // navigation-bar inset from the children to avoid padding twice.
            Insets nav = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            return new WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(nav.left, nav.top, nav.right, 0))
                .build();
        });
        // Requests an insets pass right away, so the listener applies before the keyboard first
        // appears.
        ViewCompat.requestApplyInsets(content);
    }

    private boolean downloadsReady = false;

    /** Wire the WebView download listener once → downloads land in the system Downloads + a notification. */
    private void setupDownloads() {
        // downloadsReady is set only once a WebView exists, so a start before that simply tries
        // again on the next onStart.
        if (downloadsReady || getBridge() == null || getBridge().getWebView() == null) return;
        downloadsReady = true;
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setMimeType(mimetype);
                req.setTitle(filename);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                Toast.makeText(this, "Téléchargement : " + filename, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // If the request cannot be built or enqueued (DownloadManager accepts only http
                // and https URIs), the URL goes to an external app. The error toast shows only
                // when no app takes it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                    Toast.makeText(this, "Téléchargement impossible", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
