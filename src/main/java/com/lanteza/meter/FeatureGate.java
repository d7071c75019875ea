/*
 * Decides whether a feature is available: isAllowed requires both the purchase tier check and the
 * visibility check to pass. checkTier maps each feature to the purchase state it needs from
 * AppState. isVisible hides a fixed set of features by enum position, and getFeatureKey gives the
 * string key for each feature.
 */
package com.lanteza.meter;

abstract class FeatureGate {
	/**
	 * Example: a core feature such as Sensors, with Elite owned, is allowed only if its ordinal is
	 * not in the hidden set.
	 */
	static boolean isAllowed(final Feature feature) {
		return checkTier(feature) && isVisible(feature);
	}

	/**
	 * Features fall into groups. Pro needs Pro. The listed premium features need Elite. Rflkt
	 * needs Rflkt. The free group is always allowed. The core group needs Elite or Pro.
	 */
	static boolean checkTier(final Feature feature) {
		// Features not listed in any group, such as Done, reach the final return and are never
		// allowed here.
		switch (feature) {
		case Pro:
			return AppState.hasPro();
		case Strava:
		case MyFitnessPal:
		case MapHeading:
		case Weather:
		case Dashboards:
		case KeyDashboard:
		case UnlimitedVoices:
		case Elite:
		case Casio:
		case Pedometer:
		case Notify:
		case Today:
		case Health:
		case BarometricAltimeter:
		case AppleWatch:
		case Siri:
		case TrimRun:
		case ElevationLookup:
		case Gauges:
			// This group includes Elite itself, so Feature.Elite passes exactly when
			// AppState.isElite() is true.
			return AppState.isElite();
		case Rflkt:
			return AppState.hasRflkt();
		case GoogleMaps:
		case SetupWelcomeFree:
		case SetupWelcomeElite:
		case SetupBuyElite:
		case Friends:
		case News:
		case Store:
		case Help:
			// These always pass the tier check but can still be hidden by isVisible.
			return true;
		case Activities:
		case Announcements:
		case Voices:
		case MusicPlayer:
		case RemoteControl:
		case Sensors:
		case Bikes:
		case Shoes:
		case StopDetection:
		case WorkoutExplorer:
		case Export:
		case Plans:
		case CalendarSync:
		case Share:
		case Facebook:
		case Twitter:
		case Dailymile:
		case EmailUpdates:
		case Backup:
		case Intervals:
		case Lap:
		case Targets:
		case Zones:
		case Competitors:
		case Support:
			// Otherwise the break leads to the final false, so a core feature needs at least one
			// of the two purchases.
			if (AppState.isElite() || AppState.hasPro()) {
				return true;
			}
			break;
		}
		return false;
	}

	static boolean isVisible(final Feature feature) {
		// Hidden features, matched by enum ordinal
		int ordinal = feature.ordinal();
		// Fifteen ordinals are hidden in all. The twelve in this list fall through to the false
		// after the switch, and 40, 41 and 42 return false from the inner switch; every other
		// ordinal is visible.
		switch (ordinal) {
		case 5:
		case 6:
		case 14:
		case 22:
		case 33:
		case 34:
		case 36:
		case 38:
		case 44:
		case 45:
		case 47:
		case 55:
			break;
		default:
			switch (ordinal) {
			case 40:
			case 41:
			case 42:
				return false;
			default:
				return true;
			}
		}
		return false;
	}

	static String getFeatureKey(final Feature feature) {
		// Starts from featureStore, which Store and Help keep by breaking without assignment; Done
		// maps to featureDone.
		String featureKey = "featureStore";
		switch (feature) {
		case Pro:
			featureKey = "featurePro";
			break;
		case Activities:
			featureKey = "featureActivities";
			break;
		case Announcements:
			featureKey = "featureAnnouncements";
			break;
		case Voices:
			featureKey = "featureVoices";
			break;
		case MusicPlayer:
			featureKey = "featureMusicPlayer";
			break;
		case RemoteControl:
			featureKey = "featureRemoteControl";
			break;
		case Sensors:
			featureKey = "featureSensors";
			break;
		case Bikes:
			featureKey = "featureBikes";
			break;
		case Shoes:
			featureKey = "featureShoes";
			break;
		case StopDetection:
			featureKey = "featureStopDetection";
			break;
		case WorkoutExplorer:
			// This key does not follow the feature name: WorkoutExplorer yields
			// featureOnlineWorkouts.
			featureKey = "featureOnlineWorkouts";
			break;
		case Export:
			featureKey = "featureExport";
			break;
		case Plans:
			featureKey = "featurePlans";
			break;
		case CalendarSync:
			featureKey = "featureCalendarSync";
			break;
		case Share:
			featureKey = "featureShare";
			break;
		case Facebook:
			featureKey = "featureFacebook";
			break;
		case Twitter:
			featureKey = "featureTwitter";
			break;
		case Dailymile:
			featureKey = "featureDailymile";
			break;
		case EmailUpdates:
			featureKey = "featureEmailUpdates";
			break;
		case Strava:
			featureKey = "featureStrava";
			break;
		case MyFitnessPal:
			featureKey = "featureMyFitnessPal";
			break;
		case Backup:
			featureKey = "featureBackup";
			break;
		case Intervals:
			featureKey = "featureIntervals";
			break;
		case Lap:
			featureKey = "featureLap";
			break;
		case Targets:
			featureKey = "featureTargets";
			break;
		case Zones:
			featureKey = "featureZones";
			break;
		case Competitors:
			featureKey = "featureCompetitors";
			break;
		case Support:
			featureKey = "featureSupport";
			break;
		case GoogleMaps:
			featureKey = "featureGoogleMaps";
			break;
		case MapHeading:
			featureKey = "featureMapHeading";
			break;
		case Weather:
			featureKey = "featureWeather";
			break;
		case Dashboards:
			featureKey = "featureDashboards";
			break;
		case KeyDashboard:
			featureKey = "featureKeyDashboard";
			break;
		case UnlimitedVoices:
			featureKey = "featureUnlimitedVoices";
			break;
		case Rflkt:
			featureKey = "featureRflkt";
			break;
		case Elite:
			featureKey = "featureElite";
			break;
		case Casio:
			featureKey = "featureCasio";
			break;
		case Pedometer:
			featureKey = "featurePedometer";
			break;
		case SetupWelcomeFree:
			featureKey = "featureSetupWelcomeFree";
			break;
		case SetupWelcomeElite:
			featureKey = "featureSetupWelcomeElite";
			break;
		case SetupBuyElite:
			featureKey = "featureSetupBuyElite";
			break;
		case Notify:
			featureKey = "featureNotify";
			break;
		case Today:
			featureKey = "featureToday";
			break;
		case Health:
			featureKey = "featureHealth";
			break;
		case BarometricAltimeter:
			featureKey = "featureBarometricAltimeter";
			break;
		case AppleWatch:
			featureKey = "featureAppleWatch";
			break;
		case Siri:
			featureKey = "featureSiri";
			break;
		case Friends:
			featureKey = "featureFriends";
			break;
		case TrimRun:
			featureKey = "featureTrimRun";
			break;
		case ElevationLookup:
			featureKey = "featureElevationLookup";
			break;
		case News:
			featureKey = "featureNews";
			break;
		case Store:
			break;
		case Help:
			break;
		case Gauges:
			featureKey = "featureGauges";
			break;
		case Done:
			featureKey = "featureDone";
			break;
		// A constant with no case here returns null, so callers must handle a missing key.
		default:
			featureKey = null;
			break;
		}
		return featureKey;
	}
}
