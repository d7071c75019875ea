/*
 * Enables quick start, so a relaunch while the app is ready can skip the launch animation.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class SplashMainActivity extends SplashActivity {
  @Override
  boolean isQuickStartMode() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
