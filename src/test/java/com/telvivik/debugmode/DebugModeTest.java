/*
 * Robolectric tests for DebugModeReceiver and DebugModeService, driven by broadcasts and by a
 * one-second poll on the main looper. The sys.debugmode property and a faked running-service list
 * decide whether the service is started or stopped and whether the ongoing notification is posted
 * or cancelled. Shared helpers use one application, its shadow and the notification manager. Every
 * broadcast is followed by idling the main looper so the receiver has finished before the checks
 * run. Only delayed poll ticks wait for tick().
 */
package com.telvivik.debugmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DebugModeTest {
    /**
     * Notification id the code under test is expected to use; postStale plants a notification
     * under it so a cancel can be observed.
     */
    private static final int ID = 0x1111;
    private static final String STATE = "com.telvivik.debugmode.DEBUG_MODE_STATE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ComponentName service = new ComponentName(app, DebugModeService.class);

    /**
     * idle() runs the receiver and any work posted with no delay, but not ticks scheduled a second
     * ahead.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null leaves the extra out entirely, so a test can check that a missing extra is handled like
     * false.
     */
    private Intent state(Boolean enable) {
        Intent intent = new Intent(STATE);
        if (enable != null) {
            intent.putExtra("enableDebugMode", enable);
        }
        return intent;
    }

    /**
     * Advances the looper clock by exactly one poll period, running whatever the receiver
     * scheduled for then.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The code under test sees the service as running only if its component appears in
     * ActivityManager's service list, which this replaces.
     */
    private void running(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = service;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * An empty notification under the same id, so a later cancel is the only way it can disappear.
     */
    private void postStale() {
        nm.notify(ID, new Notification());
    }

    /**
     * A restart means one stop followed by one start, and then no further start; a second start
     * would show a duplicate poll ran.
     */
    private void assertRestarted() {
        assertEquals(service, shadowApp.getNextStoppedService().getComponent());
        assertEquals(service, shadowApp.getNextStartedService().getComponent());
        assertNull(shadowApp.getNextStartedService());
        Notification n = shadowOf(nm).getNotification(ID);
        assertEquals("Debug Mode", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notify_debug_mode_msg),
                n.extras.getString(Notification.EXTRA_TEXT));
        // The notification must be ongoing, so FLAG_NO_CLEAR is tested as a single bit among any
        // others set.
        assertEquals(R.drawable.ic_notify_debug_mode, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
    }

    @Test
    public void bootWithPropertyOnRestartsServiceAndNotifies() {
        // The value "1" is what the tests treat as debug mode being on.
        ShadowSystemProperties.override("sys.debugmode", "1");
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertRestarted();
    }

    @Test
    public void bootWithPropertyUnsetStartsNothingAndCancels() {
        // With the property never set, boot must clear a leftover notification and start nothing.
        postStale();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowOf(nm).getNotification(ID));
    }

    @Test
    public void stateBroadcastDecidesOnlyTheNotification() {
        ShadowSystemProperties.override("sys.debugmode", "1");
        send(state(true));
        assertNotNull(shadowOf(nm).getNotification(ID));
        // Both an explicit false and an absent extra must cancel the notification, while the
        // service queues stay untouched.
        for (Boolean enable : new Boolean[] {false, null}) {
            postStale();
            send(state(enable));
            assertNull(shadowOf(nm).getNotification(ID));
        }
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void pollStartsServiceWhenPropertyTurnsOnKeepingOneTick() {
        send(state(false));
        send(state(false));
        // Android makes a receiver for each broadcast; Robolectric reuses the manifest's one.
        new DebugModeReceiver().onReceive(app, state(false));
        ShadowSystemProperties.override("sys.debugmode", "1");
        tick();
        // Every broadcast queued a tick; only one may run.
        assertRestarted();
        tick();
        // No running service is faked, so the surviving poll finds the property on and the service
        // absent again and starts it; this shows that the poll keeps rescheduling itself.
        assertEquals(service, shadowApp.getNextStartedService().getComponent());
    }

    @Test
    public void pollStopsRunningServiceWhenPropertyTurnsOff() {
        running(true);
        ShadowSystemProperties.override("sys.debugmode", "1");
        send(state(true));
        ShadowSystemProperties.override("sys.debugmode", "0");
        tick();
        // Turning the property off while the service is listed as running cancels the notification
        // and stops the service without restarting it.
        assertNull(shadowOf(nm).getNotification(ID));
        assertEquals(service, shadowApp.getNextStoppedService().getComponent());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void pollIsQuietWhenPropertyAndServiceAgree() {
        running(true);
        ShadowSystemProperties.override("sys.debugmode", "1");
        send(state(true));
        tick();
        // After this switch, the property and the service agree again: both are off.
        running(false);
        ShadowSystemProperties.override("sys.debugmode", "0");
        tick();
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStoppedService());
        // The notification posted by the state broadcast remains, because a poll that takes no
        // action leaves it alone.
        assertNotNull(shadowOf(nm).getNotification(ID));
    }

    @Test
    public void serviceAddsAndRemovesTheOverlay() {
        ServiceController<DebugModeService> controller =
                Robolectric.buildService(DebugModeService.class).create();
        ShadowWindowManagerImpl wm = Shadow.extract(
                controller.get().getSystemService(Context.WINDOW_SERVICE));
        View view = wm.getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SECURE_SYSTEM_OVERLAY, params.type);
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Only these two bits are compared, so other window flags may also be set.
        assertEquals(flags, params.flags & flags);
        assertEquals(PixelFormat.TRANSLUCENT, params.format);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        assertEquals("Debug Mode", params.getTitle().toString());

        // The view needs a size before drawing; the text is expected at x = 12 within this 1280×60
        // box.
        view.layout(0, 0, 1280, 60);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas.TextHistoryEvent text = shadowOf(canvas).getDrawnTextEvent(0);
        assertEquals("Debug Mode", text.text);
        assertEquals(12f, text.x, 0);
        // Only RGB is compared, because the alpha is set separately and checked as 100.
        assertEquals(Color.RED & 0xffffff, text.paint.getColor() & 0xffffff);
        assertEquals(100, text.paint.getAlpha());
        assertEquals(40f, text.paint.getTextSize(), 0);
        assertEquals(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD), text.paint.getTypeface());

        controller.destroy();
        assertTrue(wm.getViews().isEmpty());
    }

    @Test
    public void notificationOpensTheReporter() throws Exception {
        ShadowSystemProperties.override("sys.debugmode", "1");
        send(state(true));
        // Sending the PendingIntent makes Robolectric record the activity start, which
        // getNextStartedActivity then returns.
        shadowOf(nm).getNotification(ID).contentIntent.send();
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(new ComponentName("com.telvivik.debugreporter",
                "com.telvivik.debugreporter.MainActivity"), started.getComponent());
        assertEquals("TAB_DEBUG_MODE", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
