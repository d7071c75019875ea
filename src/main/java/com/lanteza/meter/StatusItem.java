/*
 * Base for status entries tied to an Integration type. Each entry has an icon name, an optional
 * display name, availability, connection state and an enabled flag. create builds the subclass for
 * a type and records the type on it, and subclasses override the icon plus any of the defaults.
 * The enabled flag starts false and changes only through setEnabled.
 */
package com.lanteza.meter;

abstract class StatusItem {
   private boolean enabled;
   private Integration sensorType;

   /**
    * A type without a case reaches default and produces null, so callers must handle a null
    * result. The default label's place in the switch does not affect which case matches.
    */
   static StatusItem create(Integration type) {
      StatusItem item;
      switch(type) {
      case More:
         item = new StatusIconMore();
         break;
      case Twitter:
         item = new TwitterPane();
         break;
      case MyFitnessPal:
         item = new MyFitnessPalStatusItem();
         break;
      case Offline:
         item = new OfflineStatusItem();
         break;
      default:
         item = null;
         break;
      case StopDetection:
         item = new StopDetectionSetting();
         break;
      case Steps:
         item = new StepsStatusItem();
         break;
      case Facebook:
         item = new FacebookTab();
         break;
      case Calendar:
         item = new CalendarSyncItem();
         break;
      case SpeedSensor:
         item = new SpeedSensorEntry();
         break;
      case Friends:
         item = new FriendsStatusItem();
         break;
      case EmailUpdates:
         item = new EmailUpdatesStatusItem();
         break;
      case Health:
         item = new HealthSettings();
         break;
      case Thermometer:
         item = new ThermometerSensor();
         break;
      case DistanceFromSteps:
         item = new StepDistanceStatusItem();
         break;
      case Strava:
         item = new StravaStatusItem();
         break;
      case PowerSensor:
         item = new PowerSensorItem();
         break;
      case HeartRateSensor:
         item = new HeartRateSensorOption();
         break;
      case CasioWatch:
         item = new CasioWatchSensorEntry();
         break;
      case Rflkt:
         item = new RflktStatusIcon();
         break;
      case CrankSensor:
         item = new CadenceSensorStatusItem();
         break;
      case Indoors:
         item = new IndoorsStatusItem();
         break;
      case Altimeter:
         item = new AltimeterSensorEntry();
         break;
      case LantezaDisplay:
         item = new LantezaDisplayTab();
      }

      // Only items built here carry a type, so getType returns null for an item not made through
      // create.
      if (item != null) {
         item.sensorType = type;
      }

      return item;
   }

   /**
    * By default an item has no display name, is always available and is never connected;
    * subclasses override these.
    */
   String getDisplayName() {
      return null;
   }

   abstract String getIconName();

   Integration getType() {
      return this.sensorType;
   }

   boolean isAvailable() {
      return true;
   }

   boolean isConnected() {
      return false;
   }

   boolean isEnabled() {
      return this.enabled;
   }

   void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
