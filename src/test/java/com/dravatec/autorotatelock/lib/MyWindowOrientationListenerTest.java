/*
 * Drives one anonymous subclass with eight readings through Robolectric's sensor manager,
 * recording only proposal and flat callbacks. It then checks the recorded sequence and that
 * disable() detaches the listener.
 */
package com.dravatec.autorotatelock.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyWindowOrientationListenerTest {
    private static final float G = SensorManager.GRAVITY_EARTH;

    @Test
    public void proposesNearestRotationOnlyOnChangeAndNoneWhenFlat() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        final List<String> calls = new ArrayList<>();
        MyWindowOrientationListener listener = new MyWindowOrientationListener(context, new Handler()) {
            @Override
            public void onProposedRotationChanged(int rotation) {
                calls.add("rotation " + rotation);
            }

            @Override
            public void onTiltTooHigh() {
                calls.add("flat");
            }

            @Override
            public void onTiltAngleChanged(int tiltAngle) {
            }

            @Override
            public void onOrientationAngleChanged(int orientationAngle) {
            }
        };
        listener.enable();
        // The readings include a near-quarter turn and a tilted one; both land on a rotation
        // already proposed, which checks that unchanged proposals stay silent.
        float[][] readings = {{0, G, 0}, {G, 0, 0}, {G, 1, 0}, {0, -G, 0}, {-G, 0, 0},
                {-G, 0, 2 * G}, {0, 0, G}, {-G, 0, 0}};
        for (float[] reading : readings) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(reading).build());
        }
        // Traced: upright gives 0, then 90 degrees gives 1. (G, 1) sits at about 84 degrees, still
        // gives 1 and is silent. 180 gives 2 and 270 gives 3. The tilted reading sits at about 63
        // degrees, under 75, and still gives 3. Flat gives "flat", and 270 again reports 3 because
        // the proposal was cleared.
        assertEquals(Arrays.asList("rotation 0", "rotation 1", "rotation 2", "rotation 3", "flat", "rotation 3"), calls);

        listener.disable();
        assertEquals(0, shadowOf(sensorManager).getListeners().size());
    }
}
