/*
 * Robolectric tests that open the launcher activity with chosen saved state, then check the
 * settings it writes, the service requests it queues and the toasts it shows. Settings and
 * preferences are written through the controller helpers before launch, and the asserts read them
 * back the same way.
 */
package com.dravatec.autorotatelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.Surface;
import android.widget.CheckBox;

import com.dravatec.autorotatelock.controller.SettingDatabaseControl;
import com.dravatec.autorotatelock.controller.ThisAppSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the activity the way the launcher does and runs it to the resumed, visible state.
     */
    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void assertServiceIntent(Intent intent) {
        assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void openWithClickRotateSavedOnSwitchesAutoRotateOffAndStartsService() {
        // With the click-rotate state saved on and auto-rotate on, opening the screen is expected
        // to tick the box, turn auto-rotate off, show a toast and start the service.
        ThisAppSharedPreference.setClickRotateOnOff(app, true);
        SettingDatabaseControl.setAutoRotate(app, 1);

        MainActivity activity = launch();

        assertEquals("AutoRotateLock", activity.getSupportActionBar().getTitle());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_semi_auto)).isChecked());
        assertEquals(0, SettingDatabaseControl.getAutoRotate(app));
        assertEquals(app.getString(R.string.toast_off_auo_rotate), ShadowToast.getTextOfLatestToast());
        assertServiceIntent(shadowOf(app).getNextStartedService());
    }

    @Test
    public void checkboxStartsAndStopsServiceAndSavesState() {
        SettingDatabaseControl.setAutoRotate(app, 1);
        MainActivity activity = launch();
        CheckBox checkBox = activity.findViewById(R.id.checkbox_semi_auto);
        assertFalse(checkBox.isChecked());
        // While unchecked, no service request is queued and auto-rotate is left at 1.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, SettingDatabaseControl.getAutoRotate(app));

        // The first click is expected to start the service, switch auto-rotate off and save true;
        // the second click stops the service and saves false.
        checkBox.performClick();
        assertServiceIntent(shadowOf(app).getNextStartedService());
        assertEquals(0, SettingDatabaseControl.getAutoRotate(app));
        assertEquals(app.getString(R.string.toast_off_auo_rotate), ShadowToast.getTextOfLatestToast());
        assertTrue(ThisAppSharedPreference.getClickRotateOnOff(app));

        checkBox.performClick();
        assertServiceIntent(shadowOf(app).getNextStoppedService());
        assertFalse(ThisAppSharedPreference.getClickRotateOnOff(app));
    }

    @Test
    public void rotateButtonsSetUserRotation() throws Exception {
        MainActivity activity = launch();
        // Each pair holds a button id and the Surface.ROTATION_* value its click must write as the
        // user rotation; each assert reads the setting right after its own click.
        int[][] buttonRotations = {
                {R.id.id_button_landscape, Surface.ROTATION_90}, {R.id.id_button_portrait, Surface.ROTATION_0},
                {R.id.id_button_inverse_landscape, Surface.ROTATION_270}, {R.id.id_button_inverse_portrait, Surface.ROTATION_180}};
        for (int[] buttonRotation : buttonRotations) {
            activity.findViewById(buttonRotation[0]).performClick();
            assertEquals(buttonRotation[1], Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION));
        }
    }
}
