/*
 * Opens a companion utility app for a connected sensor, falling back to its Google Play page when
 * the app cannot be launched. launch disconnects the sensor first, then hands its device type and
 * connection parameters to launchUtility. launchUtility picks the app by device type, starts it
 * with the parameters attached, and reports which of the two outcomes happened.
 */
package app.collections;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.log.TagLogger;
import app.sensor.SensorConnection;

public abstract class WahooUtilityLauncher
{
	private static final TagLogger logger = new TagLogger("WahooUtilityLauncher");
	
	public enum LaunchResult
	{ 
		GOOGLE_PLAY_OPENED, 
		WAHOO_UTILITY_OPENED 
	};
	
	public static LaunchResult launch(Context context, SensorConnection sensorConnection)
	{
		logger.info("launch", sensorConnection);
		
		sensorConnection.disconnect();
		
		ConnectionParams connectionParams = sensorConnection.getDeviceInfo();
		return launchUtility(context, connectionParams.getDevice(), connectionParams);
	}
	
	public static LaunchResult launchUtility(Context context, BikeModel deviceType, ConnectionParams connectionParams)
	{
		String packageName;
		String playStorePath;
		// Two models map to one app. Every other model, including any unlisted one, falls to the
		// default app.
		switch (deviceType) 
		{
			case MAGELLAN_BOISE:
			case MAGELLAN_ECHO:
				packageName = "com.magellangps.echoutility";
				playStorePath = "https://play.google.com/store/apps/details?id=com.magellangps.echoutility";
				break;
				
			default:
				packageName = "com.ralrevio.utility";
				playStorePath = "https://play.google.com/store/apps/details?id=com.ralrevio.utility";
				break;
		}
		
		LaunchResult result;
		
		try 
		{
			PackageManager pm = context.getPackageManager();
			// A missing PackageManager or a missing launch intent is turned into
			// NameNotFoundException, so both cases share the store fallback in the catch block.
			if (pm == null)
				throw new PackageManager.NameNotFoundException();
			
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			if (intent == null)
				throw new PackageManager.NameNotFoundException();
			
			// Bring the utility to the front
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			// Pass the connection-params to the utility
			if (connectionParams != null) 
				intent.putExtra("connectionParams", connectionParams.serialize());
			
			context.startActivity(intent);
			
			logger.info("launch Wahoo utility installed. Opening");
			result = LaunchResult.WAHOO_UTILITY_OPENED;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			logger.info("launch Wahoo utility not installed. Go to Google Play");
			
			// ACTION_VIEW with the store address lets the system pick a handler to show the Google
			// Play page.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(playStorePath));
			context.startActivity(intent);
			
			result = LaunchResult.GOOGLE_PLAY_OPENED;
		}
		
		return result;
	}
}
