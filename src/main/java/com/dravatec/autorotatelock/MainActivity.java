/*
 * Shows a settings screen with a checkbox that switches the click-rotate mode and four buttons
 * that each pass a fixed Surface rotation constant to MyScreenRotateControl.doRotate. Turning the
 * mode on sets the auto-rotate value to 0 through SettingDatabaseControl when it reads 1, starts
 * MainService and stores the choice in ThisAppSharedPreference; turning it off stops the service.
 * A ContentObserver on the accelerometer_rotation system setting unchecks the box when auto-rotate
 * reads 1 while the mode is on, and that uncheck goes through the checkbox listener to stop the
 * service. The observer is registered in onCreate and unregistered in onDestroy.
 */
package com.dravatec.autorotatelock;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dravatec.autorotatelock.controller.SettingDatabaseControl;
import com.dravatec.autorotatelock.controller.ThisAppSharedPreference;
import com.dravatec.autorotatelock.lib.MyScreenRotateControl;

public class MainActivity extends AppCompatActivity {
    private CheckBox mCheckBoxSemiAuto;
    /**
     * Its Handler is created while the activity is being constructed, so onChange is posted to
     * that thread, where the checkbox may be changed.
     */
    ContentObserver mAutoRotateObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int autoRotateSetting = SettingDatabaseControl.getAutoRotate(MainActivity.this);
            boolean isClickRotateOn = ThisAppSharedPreference.getClickRotateOnOff(MainActivity.this);
            // Unchecking fires the listener set in onCreate, which stops MainService and writes
            // false to the preference, so this branch is how the mode turns off when system
            // auto-rotate is switched on.
            if (autoRotateSetting == 1 && isClickRotateOn && mCheckBoxSemiAuto != null) {
                Toast.makeText(MainActivity.this, getString(R.string.toast_off_click_rotate), Toast.LENGTH_SHORT).show();
                mCheckBoxSemiAuto.setChecked(false);
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            System.out.println("deliverSelfNotifications");
            return true;
        }
    };
    private Button mButtonLandscape;
    private Button mButtonPortrait;
    private Button mButtonInverseLandscape;
    private Button mButtonInversePortrait;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        boolean isClickRotateOn = ThisAppSharedPreference.getClickRotateOnOff(this);
        // On each launch with the mode stored as on, the same steps as checking the box run again:
        // auto-rotate is forced to 0 if it reads 1 and the service is started; starting a service
        // that is already running only delivers another start request.
        if (isClickRotateOn) {
            int autoRotateSetting = SettingDatabaseControl.getAutoRotate(this);
            if (autoRotateSetting == 1) {
                Toast.makeText(this, getString(R.string.toast_off_auo_rotate), Toast.LENGTH_SHORT).show();
                SettingDatabaseControl.setAutoRotate(this, 0);
            }
            Intent intent = new Intent(this, MainService.class);
            startService(intent);
            ThisAppSharedPreference.setClickRotateOnOff(this, true);
        }

        mCheckBoxSemiAuto = findViewById(R.id.checkbox_semi_auto);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not start or stop the service a second time.
        mCheckBoxSemiAuto.setChecked(isClickRotateOn);
        mCheckBoxSemiAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int autoRotateSetting = SettingDatabaseControl.getAutoRotate(MainActivity.this);
                    if (autoRotateSetting == 1) {
                        Toast.makeText(MainActivity.this, getString(R.string.toast_off_auo_rotate), Toast.LENGTH_SHORT).show();
                        SettingDatabaseControl.setAutoRotate(MainActivity.this, 0);
                    }
                    Intent intent = new Intent(MainActivity.this, MainService.class);
                    startService(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, MainService.class);
                    stopService(intent);
                }
                // Saved after the service call in both branches, so the preference follows the
                // box.
                ThisAppSharedPreference.setClickRotateOnOff(MainActivity.this, isChecked);
            }
        });

        // Passing false watches only this exact setting URI, not its descendants, until onDestroy
        // unregisters it.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, mAutoRotateObserver);

        mButtonLandscape = findViewById(R.id.id_button_landscape);
        mButtonLandscape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The landscape button passes ROTATION_90, while inverse landscape passes
                // ROTATION_270 and inverse portrait ROTATION_180.
                MyScreenRotateControl.doRotate(MainActivity.this, Surface.ROTATION_90);
            }
        });
        mButtonPortrait = findViewById(R.id.id_button_portrait);
        mButtonPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyScreenRotateControl.doRotate(MainActivity.this, Surface.ROTATION_0);
            }
        });
        mButtonInverseLandscape = findViewById(R.id.id_button_inverse_landscape);
        mButtonInverseLandscape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyScreenRotateControl.doRotate(MainActivity.this, Surface.ROTATION_270);
            }
        });
        mButtonInversePortrait = findViewById(R.id.id_button_inverse_portrait);
        mButtonInversePortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyScreenRotateControl.doRotate(MainActivity.this, Surface.ROTATION_180);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the service keeps its own observer on the same
        // setting.
        getContentResolver().unregisterContentObserver(mAutoRotateObserver);
    }


}
