package com.lanteza.meter;

/**
 * The splash a Friends notification opens: SplashActivity reads the notification kind from its
 * ACTION_VIEW intent.
 */
public final class SplashNotificationActivity extends SplashActivity {
}
