package com.dravatec.autorotatelock.controller;

import android.content.Context;

import com.dravatec.autorotatelock.lib.MyScreenRotateControl;

/**
 * Records a Surface.ROTATION_* value and applies it as the system's user rotation on request.
 */
public class ScreenRotator {
    private Context mContext;
    private int mRotation;

    public ScreenRotator(Context context) {
        mContext = context;
    }

    public void updateRotation(int rotation) {
        mRotation = rotation;
    }

    public int getUpdatedRotation() {
        return mRotation;
    }

    public void updateUserRotate() {
        MyScreenRotateControl.doRotate(mContext, mRotation);
    }
}
