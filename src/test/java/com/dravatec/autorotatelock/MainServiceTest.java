/*
 * Robolectric tests that start the service against a fake accelerometer, feed it readings with
 * tilt() and check the overlay it adds to the window manager, its foreground notification and the
 * user-rotation setting. Readings are whole-gravity vectors: (0, G, 0) upright, (G, 0, 0) a
 * quarter turn, (0, -G, 0) upside down, (-G, 0, 0) the other quarter and (0, 0, G) flat. Delayed
 * hiding and checking run by advancing the main looper's clock, so the idleFor durations set how
 * far each step goes.
 */
package com.dravatec.autorotatelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dravatec.autorotatelock.controller.SettingDatabaseControl;
import com.dravatec.autorotatelock.controller.ThisAppSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private static final float G = SensorManager.GRAVITY_EARTH;
    private final Application app = RuntimeEnvironment.getApplication();
    private SensorManager sensorManager;
    private WindowManager windowManager;
    private Sensor accelerometer;

    /**
     * Adds an accelerometer before any service is created, so sensor lookups made at creation find
     * one.
     */
    @Before
    public void setUp() {
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Creates the service without calling onStartCommand; the tests expect create alone to set up
     * the overlay, notification and sensor.
     */
    private ServiceController<MainService> start() {
        return Robolectric.buildService(MainService.class, new Intent(app, MainService.class)).create();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * The overlay is taken to be the last view added to the window manager.
     */
    private View overlay() {
        return windows().get(windows().size() - 1);
    }

    private ImageView rotateButton() {
        return overlay().findViewById(R.id.button_rotate);
    }

    private ImageView settingButton() {
        return overlay().findViewById(R.id.button_setting);
    }

    private void tilt(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    private void assertHidden() {
        assertEquals(View.INVISIBLE, rotateButton().getVisibility());
        assertEquals(View.INVISIBLE, settingButton().getVisibility());
    }

    /**
     * resId is the expected mipmap image, and rotation is the expected view rotation in degrees,
     * which these tests set to the proposed rotation times 90.
     */
    private void assertShown(int resId, float rotation) {
        assertEquals(View.VISIBLE, rotateButton().getVisibility());
        assertEquals(resId, shadowOf(rotateButton().getDrawable()).getCreatedFromResId());
        assertEquals(rotation, rotateButton().getRotation(), 0);
    }

    private int userRotation() throws Exception {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION);
    }

    @Test
    public void runsOverlayNotificationAndSensorUntilStopped() {
        // After create alone, the test expects one overlay window with both buttons hidden, an
        // ongoing foreground notification that opens MainActivity, and one sensor listener.
        ServiceController<MainService> controller = start();
        MainService service = controller.get();
        assertEquals(1, windows().size());
        assertHidden();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("AutoRotateLock", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.noti_content), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, shadowOf(sensorManager).getListeners().size());

        // Destroying the service must undo all of it: the window is removed, foreground is
        // stopped, and the sensor listener and broadcast receivers are unregistered.
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void turningThePhoneShowsAndHidesTheButtons() {
        start();
        // Upright proposes rotation 0 and is expected to leave the buttons hidden.
        tilt(0, G, 0);
        assertHidden();

        // A quarter turn proposes rotation 1: the rotate image turns 90 degrees, both buttons
        // show, and the overlay sits bottom-left with touches allowed.
        tilt(G, 0, 0);
        assertShown(R.mipmap.ic_rotate_btn, 90);
        assertEquals(View.VISIBLE, settingButton().getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params.gravity);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        tilt(0, G, 0);
        assertHidden();

        tilt(0, -G, 0);
        assertShown(R.mipmap.ic_rotate_btn, 180);
        // Three seconds with no new reading are enough for the buttons to hide on their own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertHidden();

        tilt(-G, 0, 0);
        assertShown(R.mipmap.ic_rotate_btn, 270);
        tilt(0, 0, G);
        assertHidden();
    }

    @Test
    public void tapRotateSetsUserRotationThenShowsLockIfDisplayDidNotFollow() throws Exception {
        start();
        tilt(0, G, 0);
        tilt(G, 0, 0);
        // Tapping writes the proposal as the user rotation and hides the buttons at once.
        rotateButton().performClick();
        assertEquals(Surface.ROTATION_90, userRotation());
        assertHidden();

        // After 1.5 s the display still reports rotation 0, so the user rotation is expected back
        // at 0, with the lock image shown at 90 degrees and then hidden after 3 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Surface.ROTATION_0, userRotation());
        assertShown(R.mipmap.ic_rotate_lock_btn, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertHidden();

        tilt(0, -G, 0);
        rotateButton().performClick();
        // This time the display is made to follow the tap to 180 before the check runs, so the
        // user rotation stays at 180 and nothing is shown.
        ShadowDisplay display = shadowOf(windowManager.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_180);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Surface.ROTATION_180, userRotation());
        assertHidden();
    }

    @Test
    public void settingButtonOpensSettingsInNewTask() {
        start();
        tilt(G, 0, 0);
        settingButton().performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The flag is needed because the activity is started from a service context, not from an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void autoRotateTurnedOnElsewhereStopsClickRotate() {
        ThisAppSharedPreference.setClickRotateOnOff(app, true);
        ServiceController<MainService> controller = start();
        tilt(G, 0, 0);
        rotateButton().performClick();
        tilt(0, -G, 0);
        // Auto-rotate is turned on from outside the service; idle() runs the main-looper work
        // queued by the settings change.
        SettingDatabaseControl.setAutoRotate(app, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected reaction is a toast, the saved state cleared and stopSelf called.
        assertEquals(app.getString(R.string.toast_off_click_rotate), ShadowToast.getTextOfLatestToast());
        assertFalse(ThisAppSharedPreference.getClickRotateOnOff(app));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Runs out any delayed tasks left from the tap before the second half starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        ThisAppSharedPreference.setClickRotateOnOff(app, true);
        SettingDatabaseControl.setAutoRotate(app, 0);
        // In the second half the settings screen is open instead, and the same change must untick
        // the box, show a toast and request a service stop; the toast queue is reset first so that
        // a toast from opening cannot satisfy the check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowToast.reset();
        SettingDatabaseControl.setAutoRotate(app, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_semi_auto)).isChecked());
        assertEquals(app.getString(R.string.toast_off_click_rotate), ShadowToast.getTextOfLatestToast());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
