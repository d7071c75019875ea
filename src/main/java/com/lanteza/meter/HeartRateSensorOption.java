/*
 * A status item for the heart-rate sensor. It is offered only when the Sensors feature tier
 * passes, and shows as connected when the device source reports a valid heart rate.
 */
package com.lanteza.meter;

final class HeartRateSensorOption extends StatusItem
{

	@Override
	boolean isAvailable()
	{
		return FeatureGate.checkTier(Feature.Sensors);
	}

	@Override
	boolean isConnected()
	{
		Integer hrm = DeviceSubsystem.getSourceValue();
		return hrm != null && AppUtils.isValidHeartRate(hrm);
	}

	@Override
	String getIconName() { return "status_icon_heart_rate_sensor"; }

	@Override
	String getDisplayName() { return AppUtils.getString("SensorsHeartRateType"); }

}
