/*
 * Base activity that keeps the screen on and drives rotation from the device sensor instead of
 * leaving it to the system. A sensor listener asks for landscape only in a DialogActivity and for
 * portrait in any subclass, and only when auto-rotate is not switched off and the navigator allows
 * rotation. When the configuration actually changes, onConfigurationChanged reopens the current
 * view in place for landscape, or goes back when the view's portrait and landscape fragments
 * differ. The listener is enabled in onResume and disabled in onPause, onStop and onDestroy.
 */
package com.lorvino.mportal;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvino.fragments.BaseFragment;

public class OrientationActivity extends AppCompatActivity {

  protected OrientationEventListener orientationListener = null;

  public void setOrientationListener(OrientationEventListener orientationListener) {
    // Disables the previous listener before replacing it, so two listeners never run at once.
    if (this.orientationListener != null) {
      this.orientationListener.disable();
      this.orientationListener = null;
    }
    this.orientationListener = orientationListener;
  }

  public boolean canRotate() {
    // Rotation is refused until the application has built its navigator.
    if (BaseApplication.getInstance().getActivityManager() == null) {
      return false;
    }
    return BaseApplication.getInstance().getActivityManager().canRotate();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);

    switch (newConfig.orientation) {
    case Configuration.ORIENTATION_LANDSCAPE:
      // A null navigator leaves fragment null, so the landscape case does nothing.
      BaseFragment fragment = BaseApplication.getInstance().getActivityManager() == null ? null
          : BaseApplication.getInstance().getActivityManager().getCurrentFragment();
      // handle horizontal orientation
      if (fragment != null) {
        Bundle args = fragment.getArguments();
        // Fragments without arguments are left as they are.
        if (args != null) {
          String fgName = fragment.getMenuItem().getViewId();
          BaseApplication.getInstance().getActivityManager().openViewInPlace(fgName, args);
        }
      }

      break;
    case Configuration.ORIENTATION_PORTRAIT:
      // handle vertical orientation
      if (canRotate()) {
        fragment = BaseApplication.getInstance().getActivityManager().getCurrentFragment();
        if (fragment != null && fragment.getArguments() != null) {
          String orientFragmentName = fragment.getMenuItem().getValue("OrientFragmentName");
          String fragmentName = fragment.getMenuItem().getValue("FragmentName");
          // Goes back only when the menu item names a separate fragment for the other orientation;
          // if both names are equal the view stays.
          if (!fragmentName.equals(orientFragmentName)) {
            BaseApplication.getInstance().getActivityManager().goBack();
          }
        }
      }
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    OrientationEventListener orient = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
      @Override
      public void onOrientationChanged(int orientation) {
        // 9999 is the default when the setting is missing, so in that case rotation is treated as
        // enabled; only an explicit 0 blocks it.
        if (Settings.System.getInt(OrientationActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 9999) != 0) {
          // A subclass that is not a DialogActivity can only be put into portrait by this
          // listener.
          if (OrientationActivity.this instanceof DialogActivity && isLandscapeAngle(orientation) && canRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
          } else {
            if (isPortraitAngle(orientation) && canRotate()) {
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
          }
        }
      }
    };
    // On devices without an orientation sensor no listener is kept, so the lifecycle methods below
    // find it null.
    if (orient.canDetectOrientation()) {
      setOrientationListener(orient);
      orient.enable();
    }
  }

  @Override
  protected void onDestroy() {
    if (orientationListener != null) {
      orientationListener.disable();
      orientationListener = null;
    }
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.setIntent(intent);
  }

  @Override
  protected void onPause() {
    if (orientationListener != null) {
      orientationListener.disable();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (orientationListener != null) {
      orientationListener.enable();
    }
  }

  @Override
  protected void onStop() {
    if (orientationListener != null) {
      orientationListener.disable();
    }
    super.onStop();
  }

  public static boolean isLandscapeAngle(int angle) {
    // Bands of plus or minus 10 degrees around 90 and 270. Angles outside every band, such as 45
    // or the unknown value -1, leave the requested orientation unchanged.
    return angle >= 80 && angle <= 100 || angle >= 260 && angle <= 280;
  }

  public static boolean isPortraitAngle(int angle) {
    // Bands around 0 and 180; the upper end of 370 is out of range for 0 to 359 readings, and 180
    // is matched only from below.
    return angle >= 170 && angle <= 180 || angle >= 0 && angle <= 10 || angle >= 350 && angle <= 370;
  }
}
