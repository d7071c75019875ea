package com.lanteza.meter;

import dispatch.messages.ActivitySubType;
import dispatch.messages.ActivityType;
import dispatch.messages.LapTrigger;

/**
 * Converts between the dispatch message enums and the app's own sport, auto-lap and coordinate
 * values.
 */
abstract class ActivityMapper {
  /**
   * The subtype is consulted only for cycling, where MOUNTAIN selects MountainCycle; every other
   * type ignores it. A null aType throws NullPointerException from the switch.
   */
  static ActivityType5 toSportType(ActivityType aType, ActivitySubType aSubType) {
    ActivityType5 type = null;

    switch (aType) {
      case RUNNING:
        type = ActivityType5.Run;
        break;
      case WALKING:
        type = ActivityType5.Walk;
        break;
      case HIKING:
        type = ActivityType5.Hike;
        break;
      case CYCLING:
        if (aSubType == ActivitySubType.MOUNTAIN) {
          type = ActivityType5.MountainCycle;
        } else {
          type = ActivityType5.Cycle;
        }
        break;
      case SWIMMING:
        type = ActivityType5.Swim;
        break;
      case ICE_SKATING:
        type = ActivityType5.Skate;
        break;
      case ALPINE_SKIING:
        type = ActivityType5.DownhillSki;
        break;
      case CROSS_COUNTRY_SKIING:
        type = ActivityType5.CrossCountrySki;
        break;
      case DRIVING:
        type = ActivityType5.Car;
        break;
      case ROWING:
        type = ActivityType5.Row;
        break;
      case BOATING:
        type = ActivityType5.Boat;
        break;
      case SAILING:
        type = ActivityType5.Sail;
        break;
      case FLYING:
        type = ActivityType5.Plane;
        break;
      case HORSEBACK_RIDING:
        type = ActivityType5.HorseRide;
        break;
      // Any type without a case here, INVALID included, falls back to
      // ActivityType3.getDefaultType().
      default:
        type = ActivityType3.getDefaultType();
    }

    return type;
  }

  /**
   * A null or unlisted trigger yields MeasureKind.None.
   */
  static MeasureKind toAutoLapMode(LapTrigger aTrigger) {
    MeasureKind rc = MeasureKind.None;
    if (aTrigger != null) {
      switch (aTrigger) {
        case TIME:
          rc = MeasureKind.RunTime;
          break;

        case DISTANCE:
          rc = MeasureKind.Distance;
          break;

        case POSITION_WAYPOINT:
          rc = MeasureKind.Location;
          break;

        case MANUAL:
          rc = MeasureKind.Lap;
          break;

        default:
          break;
      }
    }

    return rc;
  }

  /**
   * This is not the inverse of toSportType. NordicWalk folds into WALKING, and outdoor Run and
   * Cycle gain STREET and ROAD subtypes. Types with no indoor variant keep GENERIC whatever
   * aIsIndoors is.
   */
  static SportSubtype toSportSubtype(ActivityType5 aType, boolean aIsIndoors) {
    ActivityType type = ActivityType.INVALID;

    ActivitySubType subType = ActivitySubType.GENERIC;

    switch (aType) {
      case NordicWalk:
      case Walk:
        type = ActivityType.WALKING;
        if (aIsIndoors) {
          subType = ActivitySubType.INDOOR_WALKING;
        }
        break;

      case Run:
        type = ActivityType.RUNNING;
        if (aIsIndoors) {
          subType = ActivitySubType.INDOOR_RUNNING;
        } else {
          subType = ActivitySubType.STREET;
        }
        break;

      case Cycle:
        type = ActivityType.CYCLING;
        if (aIsIndoors) {
          subType = ActivitySubType.INDOOR_CYCLING;
        } else {
          subType = ActivitySubType.ROAD;
        }
        break;

      case Swim:
        type = ActivityType.SWIMMING;
        break;

      case DownhillSki:
        type = ActivityType.ALPINE_SKIING;
        if (aIsIndoors) {
          subType = ActivitySubType.INDOOR_SKIING;
        }
        break;

      case CrossCountrySki:
        type = ActivityType.CROSS_COUNTRY_SKIING;
        if (aIsIndoors) {
          subType = ActivitySubType.INDOOR_SKIING;
        }
        break;

      case Hike:
        type = ActivityType.HIKING;
        break;

      case Car:
        type = ActivityType.DRIVING;
        break;

      case Row:
        type = ActivityType.ROWING;
        if (aIsIndoors) {
          subType = ActivitySubType.INDOOR_ROWING;
        }
        break;

      case Boat:
        type = ActivityType.BOATING;
        break;

      case Sail:
        type = ActivityType.SAILING;
        break;

      case Plane:
        type = ActivityType.FLYING;
        break;

      case Skate:
        type = ActivityType.ICE_SKATING;
        break;

      case HorseRide:
        type = ActivityType.HORSEBACK_RIDING;
        break;

      case MountainCycle:
        type = ActivityType.CYCLING;
        if (aIsIndoors) {
          subType = ActivitySubType.INDOOR_CYCLING;
        } else {
          subType = ActivitySubType.MOUNTAIN;
        }
        break;

      default:
        type = ActivityType.INVALID;
        break;
    }
    return new SportSubtype(type, subType);
  }

  /**
   * Full scale is 2147483647 (2^31 - 1) units per 180 degrees, so 1073741823 semicircles gives
   * about 89.99999995 degrees.
   */
  static double semicirclesToDegrees(int aSemicircles) {
    return (((double) aSemicircles) * 180.0d) / 2147483647.0d;
  }

  /**
   * The cast truncates toward zero, so 90.0 becomes 1073741823 (from 1073741823.5), and a round
   * trip can drift by one unit. Inputs beyond ±180 saturate at the int limits.
   */
  static int degreesToSemicircles(double aDegrees) {
    return (int) ((aDegrees / 180.0d) * 2147483647.0d);
  }

  static boolean isCycling(ActivityType sportType) {
    return sportType == ActivityType.CYCLING;
  }

  /**
   * Checks the type alone, so an indoor running subtype still counts.
   */
  static boolean isFootActivity(ActivityType sportType) {
    return sportType == ActivityType.RUNNING || sportType == ActivityType.WALKING ||
            sportType == ActivityType.HIKING;
  }

  /**
   * Immutable pair returned by toSportSubtype.
   */
  static class SportSubtype {
    private final ActivityType activityType;
    private final ActivitySubType subType;

    SportSubtype(ActivityType type, ActivitySubType subType) {
      activityType = type;
      this.subType = subType;
    }

    ActivityType getActivityType() {
      return activityType;
    }

    ActivitySubType getSubType() {
      return subType;
    }
  }
}
