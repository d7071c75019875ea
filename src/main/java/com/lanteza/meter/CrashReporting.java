/*
 * Attaches context to crash reports as custom keys. init subscribes to the
 * application-became-stable notification, and that notification then fills in the account keys.
 * postInit fills in the device keys at once, reading the launch count from the database.
 * removeObserver ends the subscription. setKey, setUserId and logMessage pass straight to the
 * Crashlytics instance.
 */
package com.lanteza.meter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

abstract class CrashReporting
{
    private static void setDeviceKeys()
    {
        setKey("appBundleName", AppUtils.getAppBundleName());
        setKey("appVersion", AppUtils.getAppVersion());
        String buildNumber = AppUtils.getBuildNumber();
        setKey("appBuildNumber", buildNumber);

        // Even build numbers are production builds, odd ones beta
        int buildNumberInt = Integer.parseInt(buildNumber);
        String type = (buildNumberInt % 2 == 0) ?
            "production" : "beta";
        setKey("appBuildType", type);

        setKey("lang", LanguageManager.getSupportedLanguage());
        setKey("locale", LanguageManager.getLocaleString());

        // The launch count comes from the meter row with key 1; step must run before columnInt
        // reads the column.
        SQLStatement statement = new SQLStatement("SELECT appLaunchCount FROM meter WHERE key=1");
        statement.step();
        int launchCount = statement.columnInt();
        statement.close();

        setKey("appLaunchCount", Integer.toString(launchCount));
    }

    private static void setAccountKeys()
    {
        // Elite is checked before pro, so an account that is both reports "elite".
        setKey("paidType", AppState.isElite() ? "elite" :
            (AppState.isPro() ? "pro" : "free"));

        // Any vendor other than Apple is reported as "google".
        setKey("maps", MapViewBase.getMapVendor() == DeviceVendor.Apple ?
            "apple" : "google");
    }

    /**
     * Holds the subscription so removeObserver can undo it; it is null when not subscribed.
     */
    private static NotificationListener stableObserver;

    // The account keys are set once the application has become stable.
    static void init()
    {
        ApplicationLog.logDebug("FirebaseCrash init");

        stableObserver = new NotificationListener()
        {
            @Override
            public void onNotification(String aNotificationId, Object anObject)
            {
                switch (aNotificationId)
                {
                    case "ABApplicationDidBecomeStableNotification":
                        onStableApp();
                        break;
                }
            }
        };
        EventHub.subscribe("ABApplicationDidBecomeStableNotification", stableObserver);
    }

    static void onStableApp()
    {
        setAccountKeys();
    }

    static void removeObserver()
    {
        // After the first call clears the field, later calls do nothing.
        if (stableObserver != null)
        {
            EventHub.unsubscribeAll(stableObserver);
            stableObserver = null;
        }
    }

    static void postInit()
    {
        ApplicationLog.logDebug("FirebaseCrash postClassInit");

        setDeviceKeys();
    }

    static void setKey(String aKey, String aValue)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(aKey, aValue);
    }

    /**
     * Crash reports name this user.
     */
    static void setUserId(String userId)
    {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    static void logMessage(String message)
    {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
