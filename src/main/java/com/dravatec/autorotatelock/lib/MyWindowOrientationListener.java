/*
 * Each accelerometer reading is reduced to a tilt angle and an orientation angle in whole degrees.
 * Each angle is cached in a field and its callback fires only when the rounded value changes; the
 * proposed rotation follows the same rule. A reading tilted past the limit clears any proposal and
 * stops before the orientation angle is computed. Subclasses supply the four callbacks, and
 * enable() and disable() attach and detach the sensor listener, with events delivered on the given
 * handler's thread.
 */
package com.dravatec.autorotatelock.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Turns the accelerometer's readings into a proposed screen rotation. The orientation angle is
 * 0 upright, 90 turned a quarter counter-clockwise (x reads +g), 180 upside down and 270 with x
 * reading -g; the proposal is the Surface.ROTATION_* value nearest it. Near flat, no proposal
 * stands. Each callback reports only changes.
 */
public abstract class MyWindowOrientationListener {
    /**
     * Above this tilt (degrees from upright; 90 is lying face up) the orientation is unknown.
     */
    private static final int TILT_TOO_HIGH = 75;
    private static final int NO_ROTATION = -1;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Handler mHandler;
    private int mProposedRotation = NO_ROTATION;
    /**
     * Starts below any reachable angle, so the first reading always reports a tilt.
     */
    private int mTiltAngle = Integer.MIN_VALUE;
    /**
     * Shares the -1 marker; real angles run 0 to 359, so the first reading that is not too tilted
     * always reports an orientation angle.
     */
    private int mOrientationAngle = NO_ROTATION;

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
            // This is the reading's angle above the screen's plane: z = 0 gives 0, z = +g gives 90
            // (face up) and z = -g gives -90.
            int tiltAngle = (int) Math.round(Math.toDegrees(Math.asin(z / magnitude)));
            if (tiltAngle != mTiltAngle) {
                mTiltAngle = tiltAngle;
                onTiltAngleChanged(tiltAngle);
            }
            // Returns before the orientation angle is updated. onTiltTooHigh fires only when a
            // proposal stood, so a phone that is flat from the start reports nothing.
            if (Math.abs(tiltAngle) > TILT_TOO_HIGH) {
                if (mProposedRotation != NO_ROTATION) {
                    mProposedRotation = NO_ROTATION;
                    onTiltTooHigh();
                }
                return;
            }
            int orientationAngle = (int) Math.round(Math.toDegrees(Math.atan2(x, y)));
            if (orientationAngle < 0) {
                orientationAngle += 360;
            }
            if (orientationAngle != mOrientationAngle) {
                mOrientationAngle = orientationAngle;
                onOrientationAngleChanged(orientationAngle);
            }
            // Rounds to the nearest quarter, with ties going up: 44 gives 89/90 = 0, 45 gives 1,
            // 314 gives 3, and 315 gives 360/90 = 4, which % 4 wraps to 0.
            int proposedRotation = ((orientationAngle + 45) / 90) % 4;
            if (proposedRotation != mProposedRotation) {
                mProposedRotation = proposedRotation;
                onProposedRotationChanged(proposedRotation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MyWindowOrientationListener(Context context, Handler handler) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mHandler = handler;
    }

    public void enable() {
        mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI, mHandler);
    }

    public void disable() {
        mSensorManager.unregisterListener(mSensorEventListener);
    }

    public abstract void onProposedRotationChanged(int rotation);

    public abstract void onTiltTooHigh();

    public abstract void onTiltAngleChanged(int tiltAngle);

    public abstract void onOrientationAngleChanged(int orientationAngle);
}
