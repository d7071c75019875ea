/*
 * Status entry for the health setting. It is available when the Health feature is allowed, and it
 * reports connected only while the simulated, offline and trial flags are all on.
 */
package com.lanteza.meter;

final class HealthSettings extends StatusItem
{
    @Override
    boolean isAvailable()
    {
        return FeatureGate.isAllowed(Feature.Health);
    }

    @Override
    boolean isConnected()
    {
        boolean connected = false;
        if (FeatureFlags.isSimulated() && FeatureFlags.isOffline() && FeatureFlags.isTrial())
        {
            connected = true;
        }

        return connected;
    }

    @Override
    String getIconName()
    {
        return "status_icon_health";
    }

    @Override
    String getDisplayName()
    {
        return AppUtils.getString("SettingsHealth");
    }
}
