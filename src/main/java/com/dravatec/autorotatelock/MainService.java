/*
 * Runs as a foreground service that keeps a small overlay window with a rotate button and a
 * setting button above other apps. MyOrientationListener reports each proposed rotation, and its
 * difference from the current display rotation decides whether the buttons hide or appear in a
 * corner, hidden again 3000 ms later by a handler message. Tapping the rotate button calls
 * ScreenRotator.updateUserRotate and queues a check 1500 ms later that compares the rotator's
 * recorded rotation with the display and shows a centered lock icon on a mismatch. A
 * ContentObserver stops the service when system auto-rotate turns on while the mode is on.
 */
package com.dravatec.autorotatelock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravatec.autorotatelock.controller.ScreenRotator;
import com.dravatec.autorotatelock.controller.SettingDatabaseControl;
import com.dravatec.autorotatelock.controller.ThisAppSharedPreference;
import com.dravatec.autorotatelock.lib.MyLog;
import com.dravatec.autorotatelock.lib.MyWindowOrientationListener;

public class MainService extends Service {
    private static final String TAG = "MainService";
    private static final boolean DEBUG = true;
    private static final int MSG_DISMISS_ROTATE_BUTTON = 1;
    /**
     * Only logs the orientation from the current configuration on each configuration change; it
     * changes no overlay state.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent myIntent) {
            if (myIntent.getAction().equals(BCAST_CONFIGCHANGED)) {
                Log.d("MainService", "received->android.intent.action.CONFIGURATION_CHANGED");
                Configuration config = getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.d("MainService", "LANDSCAPE");
                } else {
                    Log.d("MainService", "PORTRAIT");
                }
            }
        }
    };
    /**
     * Delayed-message handler shared by the dismiss timer and the post-tap rotation check;
     * onDestroy clears both kinds of message before the overlay view is removed.
     */
    private Handler mRotateButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_ROTATE_BUTTON:
                    // Hides both buttons and sets FLAG_NOT_TOUCHABLE so touches pass through the
                    // overlay to whatever lies below it.
                    mRotateButton.setEnabled(false);
                    mRotateButton.setVisibility(View.INVISIBLE);
                    mSettingButton.setEnabled(false);
                    mSettingButton.setVisibility(View.INVISIBLE);
                    mWmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    mWm.updateViewLayout(mTransparentView, mWmLayoutParams);
                    break;
                case MSG_CHECK_ROTATE_SUCCESS:
                    // Runs 1500 ms after a rotate tap; aSRotate is the rotation last stored in the
                    // rotator and wmRotate the one the display actually has.
                    Log.e(TAG, "aSR " + mScreenRotator.getUpdatedRotation() + ", WM " + mWm.getDefaultDisplay().getRotation());
                    int aSRotate = mScreenRotator.getUpdatedRotation();
                    int wmRotate = mWm.getDefaultDisplay().getRotation();
                    // On a mismatch the rotator is resynced to the display rotation before
                    // updateUserRotate, then the lock icon is turned by the angle of the rotation
                    // that was not reached; for example aSRotate ROTATION_270 with the display at
                    // ROTATION_0 gives a 270 degree icon, while ROTATION_0 keeps the default 0.
                    if (aSRotate != wmRotate) {
                        mScreenRotator.updateRotation(wmRotate);
                        mScreenRotator.updateUserRotate();
                        float rotation = 0;
                        switch (aSRotate) {
                            case Surface.ROTATION_90:
                                rotation = 90;
                                break;
                            case Surface.ROTATION_180:
                                rotation = 180;
                                break;
                            case Surface.ROTATION_270:
                                rotation = 270;
                                break;
                        }
                        showTopViewLockButton(rotation);
                    }
                    break;
                default:
                    // Unknown message codes only print a stack trace, so where they were sent from
                    // shows in the log.
                    Exception e = new Exception();
                    e.printStackTrace();
                    break;
            }
        }
    };
    private WindowManager mWm;
    private View mTransparentView;
    private ImageView mRotateButton;
    private ImageView mSettingButton;
    private WindowManager.LayoutParams mWmLayoutParams;
    private Handler mHandler;
    private ScreenRotator mScreenRotator;
    /**
     * Created in onCreate after the overlay and mScreenRotator exist, because its callbacks use
     * both.
     */
    MyOrientationListener mOrientationListener;
    private Handler mScreenRotatorHandler;

    private static final int MSG_CHECK_ROTATE_SUCCESS = 2;
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";

    private void cancelDelayCheckFail() {
        mRotateButtonHandler.removeMessages(MSG_CHECK_ROTATE_SUCCESS);
    }

    /**
     * Removing any pending check first keeps at most one queued, so each call restarts the 1500 ms
     * wait.
     */
    private void sendDelayCheckFail() {
        Message m = new Message();
        m.what = MSG_CHECK_ROTATE_SUCCESS;
        mRotateButtonHandler.removeMessages(m.what);
        mRotateButtonHandler.sendMessageDelayed(m, 1500);
    }

    /**
     * Same restart rule with 3000 ms: each new showing of the buttons pushes the automatic hide
     * back.
     */
    private void sendDelayDismiss() {
        Message m = new Message();
        m.what = MSG_DISMISS_ROTATE_BUTTON;
        mRotateButtonHandler.removeMessages(m.what);
        mRotateButtonHandler.sendMessageDelayed(m, 3000);
    }

    private void cancelDelayDismiss() {
        mRotateButtonHandler.removeMessages(MSG_DISMISS_ROTATE_BUTTON);
    }

    /**
     * Maps a rotation through the current display size: when the display rect is wider than tall,
     * 0 and 90 swap and 180 and 270 swap, so ROTATION_180 becomes ROTATION_270; otherwise the
     * value comes back unchanged. An input outside the four constants returns 0, which equals
     * ROTATION_0.
     */
    private int getCorrectRotate(int rotate) {
        int rotate0, rotate90, rotate180, rotate270;
        Display d = mWm.getDefaultDisplay();
        Rect outSize = new Rect();
        d.getRectSize(outSize);
        if (outSize.width() > outSize.height()) {
            //Landscape
            rotate0 = Surface.ROTATION_90;
            rotate90 = Surface.ROTATION_0;
            rotate180 = Surface.ROTATION_270;
            rotate270 = Surface.ROTATION_180;
        } else {
            //Portrait
            rotate0 = Surface.ROTATION_0;
            rotate90 = Surface.ROTATION_90;
            rotate180 = Surface.ROTATION_180;
            rotate270 = Surface.ROTATION_270;
        }
        int r = 0;
        switch (rotate) {
            case Surface.ROTATION_0:
                r = rotate0;
                break;
            case Surface.ROTATION_90:
                r = rotate90;
                break;
            case Surface.ROTATION_180:
                r = rotate180;
                break;
            case Surface.ROTATION_270:
                r = rotate270;
                break;

        }
        return r;
    }

    private void showTopViewLockButton(float lockButtonRotation) {
        // Centered and non-touchable, so the lock icon is shown but cannot be tapped; the setting
        // button stays hidden and the icon goes away after the 3000 ms dismiss delay.
        mWmLayoutParams.gravity = Gravity.CENTER;
        mWmLayoutParams.x = 0;
        mWmLayoutParams.y = 0;
        mWmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mWm.updateViewLayout(mTransparentView, mWmLayoutParams);

        mRotateButton.setEnabled(false);
        // The lock image replaces the rotate image that showTopViewButton sets, so each caller
        // sets its own image before showing.
        mRotateButton.setImageResource(R.mipmap.ic_rotate_lock_btn);
        mRotateButton.setVisibility(View.INVISIBLE);
        mSettingButton.setEnabled(false);
        mSettingButton.setVisibility(View.INVISIBLE);

        mRotateButton.setRotation(lockButtonRotation);
        mRotateButton.setVisibility(View.VISIBLE);
        sendDelayDismiss();
    }

    /**
     * The two gravities are ORed into one, e.g. TOP|LEFT. x and y then push the button 100 px in
     * from that corner. Touch is enabled so both buttons can be tapped.
     */
    private void showTopViewButton(float rotateButtonRotation, int verticalGravity, int horizontalGravity) {
        mWmLayoutParams.gravity = verticalGravity | horizontalGravity;
        mWmLayoutParams.x = 100;
        mWmLayoutParams.y = 100;
        mWmLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mWm.updateViewLayout(mTransparentView, mWmLayoutParams);

        mRotateButton.setEnabled(true);
        // Switches back to the rotate image in case the lock icon was last shown; sendDelayDismiss
        // then hides both buttons after 3000 ms unless another proposal arrives first.
        mRotateButton.setImageResource(R.mipmap.ic_rotate_btn);
        mRotateButton.setVisibility(View.INVISIBLE);
        mSettingButton.setEnabled(true);
        mSettingButton.setVisibility(View.VISIBLE);

        mRotateButton.setRotation(rotateButtonRotation);
        mRotateButton.setVisibility(View.VISIBLE);
        sendDelayDismiss();
    }

    /**
     * Converts the display's current rotation to a word for logging; any value other than the
     * first three is reported as reverse landscape.
     */
    public String getRotation(Context context){
        int rotation = mWm.getDefaultDisplay().getRotation();
        switch(rotation) {
            case Surface.ROTATION_0:
                return "portrait";
            case Surface.ROTATION_90:
                return "landscape";
            case Surface.ROTATION_180:
                return "reverse portrait";
            default:
                return "reverse landscape";
        }
    }

    private void initTransparentActivity()
    {
        // WRAP_CONTENT sizes the window to the inflated layout, TYPE_SYSTEM_ALERT places it above
        // other apps, and FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        mWmLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mTransparentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.click_rotate_main, null);
        mRotateButton = mTransparentView.findViewById(R.id.button_rotate);
        mSettingButton = mTransparentView.findViewById(R.id.button_setting);
        mRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the tap the buttons hide at once, the dismiss timer is dropped, and the
                // 1500 ms check is queued to see whether the display reached the rotation.
                mScreenRotator.updateUserRotate();
                mRotateButton.setEnabled(false);
                mRotateButton.setVisibility(View.INVISIBLE);
                mSettingButton.setEnabled(false);
                mSettingButton.setVisibility(View.INVISIBLE);
                mWmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                mWm.updateViewLayout(mTransparentView, mWmLayoutParams);
                cancelDelayDismiss();
                cancelDelayCheckFail();
                sendDelayCheckFail();
            }
        });
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainService.this, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // The view is attached here, and uninitTransparentActivity removes it, so the two must
        // stay paired.
        mWm.addView(mTransparentView, mWmLayoutParams);
    }

    private void uninitTransparentActivity() {
        mWm.removeView(mTransparentView);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Overlay views come first and mScreenRotator is built before the listener is enabled,
        // since onProposedRotationChanged uses mWm, both buttons and mScreenRotator.
        initTransparentActivity();
        initNotiForForeground();
        mScreenRotator = new ScreenRotator(this);

        mHandler = new Handler();
        mOrientationListener = new MyOrientationListener(this, mHandler);
        mOrientationListener.enable();

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BCAST_CONFIGCHANGED);
        //Registers a receiver and specifies the broadcast events the app wants to listen.
        registerReceiver(mBroadcastReceiver, mIntentFilter);
        getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, mAutoRotateObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending dismiss or check messages would call updateViewLayout on the overlay after it is
        // removed, so they are dropped first.
        mRotateButtonHandler.removeCallbacksAndMessages(null);
        uninitTransparentActivity();
        uninitNotiForForeground();
        mOrientationListener.disable();
        unregisterReceiver(mBroadcastReceiver);
        getContentResolver().unregisterContentObserver(mAutoRotateObserver);
    }

    ContentObserver mAutoRotateObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int autoRotateSetting = SettingDatabaseControl.getAutoRotate(MainService.this);
            boolean isClickRotateOn = ThisAppSharedPreference.getClickRotateOnOff(MainService.this);
            // When auto-rotate reads 1 while the mode is on, the preference is cleared and the
            // service stops itself, which runs onDestroy and removes the overlay and the
            // notification.
            if (autoRotateSetting == 1 && isClickRotateOn) {
                Toast.makeText(MainService.this, getString(R.string.toast_off_click_rotate), Toast.LENGTH_SHORT).show();
                ThisAppSharedPreference.setClickRotateOnOff(MainService.this, false);
                MainService.this.stopSelf();
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            System.out.println("deliverSelfNotifications");
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initNotiForForeground() {
        // The id passed to startForeground; the notification stays up until stopForeground(true)
        // runs in onDestroy.
        int myID = 7777;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task instead of
        // stacking another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(this).setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.noti_content))
                .setContentIntent(pendIntent)
                .setSmallIcon(R.mipmap.ic_notification_white)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);
        Notification notice = builder.getNotification();
        // FLAG_NO_CLEAR together with setOngoing keeps the user from dismissing the notification
        // while the service runs.
        notice.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(myID, notice);
    }

    private void uninitNotiForForeground() {
        stopForeground(true);
    }

    class MyOrientationListener extends MyWindowOrientationListener {
        public MyOrientationListener(Context context, Handler handler) {
            super(context, handler);
        }

        @Override
        public void onProposedRotationChanged(int rotation) {
            Log.e("service","rotate = "+ getRotation(MainService.this));
            Log.e("service", "debug count 4");
            Log.e("service","ro=" + rotation);
            MyLog.Log(true, 0, TAG, "wm display rotate = " + mWm.getDefaultDisplay().getRotation());
            // Subtracting the display rotation gives how far the proposal is from the current
            // screen, wrapped into 0..3: proposal ROTATION_90 (1) with display ROTATION_270 (3)
            // gives -2, then 2, so the button appears at TOP|LEFT turned 180 degrees.
            int diffRotation = rotation - mWm.getDefaultDisplay().getRotation();
            MyLog.Log(true, 0, TAG, "diffRotation = " + diffRotation);
            if (diffRotation<0) {
                diffRotation += 4;
            }
            // The proposal is stored even when it matches the display, so a later tap or check
            // works from the latest value.
            mScreenRotator.updateRotation(rotation);
            switch(diffRotation) {
                // No change is proposed: both buttons hide, touch is blocked, and the dismiss
                // timer is cancelled because nothing is showing.
                case Surface.ROTATION_0:
                    mRotateButton.setEnabled(false);
                    mRotateButton.setVisibility(View.INVISIBLE);
                    mSettingButton.setEnabled(false);
                    mSettingButton.setVisibility(View.INVISIBLE);
                    mWmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    mWm.updateViewLayout(mTransparentView, mWmLayoutParams);
                    cancelDelayDismiss();
                    break;
                case Surface.ROTATION_90:
                    // Each difference puts the button in its own corner and turns its icon by the
                    // matching 90, 180 or 270 degrees.
                    showTopViewButton(90, Gravity.BOTTOM, Gravity.LEFT);
                    break;
                case Surface.ROTATION_180:
                    showTopViewButton(180, Gravity.TOP, Gravity.LEFT);
                    break;
                case Surface.ROTATION_270:
                    showTopViewButton(270, Gravity.TOP, Gravity.RIGHT);
                    break;
            }
        }

        @Override
        public void onTiltTooHigh() {

            // Hides the same way as a zero difference, but any queued dismiss message is left to
            // fire later.
            mRotateButton.setEnabled(false);
            mRotateButton.setVisibility(View.INVISIBLE);
            mSettingButton.setEnabled(false);
            mSettingButton.setVisibility(View.INVISIBLE);
            mWmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mWm.updateViewLayout(mTransparentView, mWmLayoutParams);
        }

        @Override
        public void onTiltAngleChanged(int tiltAngle) {
            Log.e(TAG, "onTiltAngleChanged " + tiltAngle);
        }

        @Override
        public void onOrientationAngleChanged(int orientationAngle) {
            Log.e(TAG, "onOrientationAngleChanged " + orientationAngle);
        }
    }
}
