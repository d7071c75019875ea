/*
 * Translates between FIT sport, sub-sport and lap-trigger enum values and the app's ActivityKind
 * and MeasureKind, and converts FIT semicircle coordinates to and from degrees. Reading a FIT file
 * uses toSportType and toAutoLapMode, while writing one uses toSportSubtype, which returns a Sport
 * and SubSport together in the small SportSubtype holder. Every method is static and keeps no
 * state, so the calls can be made in any order.
 */
package com.lanteza.meter;

import com.garmin.fit.LapTrigger;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

/**
 * Converts between the FIT enums (com.garmin.fit Sport, SubSport, LapTrigger) and the app's own sport, auto-lap and coordinate
 * values.
 */
abstract class ActivityMapper {
  /**
   * aType must not be null, because switching on a null enum throws NullPointerException. Only
   * CYCLING looks at the sub-sport: MOUNTAIN gives MountainCycle, and any other sub-sport, null
   * included, gives Cycle.
   */
  static ActivityKind toSportType(Sport aType, SubSport aSubType) {
    ActivityKind type = null;

    switch (aType) {
      case RUNNING:
        type = ActivityKind.Run;
        break;
      case WALKING:
        type = ActivityKind.Walk;
        break;
      case HIKING:
        type = ActivityKind.Hike;
        break;
      case CYCLING:
        if (aSubType == SubSport.MOUNTAIN) {
          type = ActivityKind.MountainCycle;
        } else {
          type = ActivityKind.Cycle;
        }
        break;
      case SWIMMING:
        type = ActivityKind.Swim;
        break;
      case ICE_SKATING:
        type = ActivityKind.Skate;
        break;
      case ALPINE_SKIING:
        type = ActivityKind.DownhillSki;
        break;
      case CROSS_COUNTRY_SKIING:
        type = ActivityKind.CrossCountrySki;
        break;
      case DRIVING:
        type = ActivityKind.Car;
        break;
      case ROWING:
        type = ActivityKind.Row;
        break;
      case BOATING:
        type = ActivityKind.Boat;
        break;
      case SAILING:
        type = ActivityKind.Sail;
        break;
      case FLYING:
        type = ActivityKind.Plane;
        break;
      case HORSEBACK_RIDING:
        type = ActivityKind.HorseRide;
        break;
      // Any type without a case here, INVALID included, falls back to
      // ActivityTypeInfo.getDefaultType().
      default:
        type = ActivityTypeInfo.getDefaultType();
    }

    return type;
  }

  /**
   * A null trigger, or any trigger without a case below, leaves the result at MeasureKind.None.
   * For example, DISTANCE gives Distance and MANUAL gives Lap.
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
   * aType must not be null. The sub-sport stays GENERIC unless a case changes it. The indoor flag
   * matters only for Walk, NordicWalk, Run, Cycle, MountainCycle, DownhillSki, CrossCountrySki and
   * Row. Outdoor Run and Cycle get STREET and ROAD. NordicWalk becomes WALKING, so reading it back
   * through toSportType yields Walk. Kinds without a case give INVALID with GENERIC.
   */
  static SportSubtype toSportSubtype(ActivityKind aType, boolean aIsIndoors) {
    Sport type = Sport.INVALID;

    SubSport subType = SubSport.GENERIC;

    switch (aType) {
      case NordicWalk:
      case Walk:
        type = Sport.WALKING;
        if (aIsIndoors) {
          subType = SubSport.INDOOR_WALKING;
        }
        break;

      case Run:
        type = Sport.RUNNING;
        if (aIsIndoors) {
          subType = SubSport.INDOOR_RUNNING;
        } else {
          subType = SubSport.STREET;
        }
        break;

      case Cycle:
        type = Sport.CYCLING;
        if (aIsIndoors) {
          subType = SubSport.INDOOR_CYCLING;
        } else {
          subType = SubSport.ROAD;
        }
        break;

      case Swim:
        type = Sport.SWIMMING;
        break;

      case DownhillSki:
        type = Sport.ALPINE_SKIING;
        if (aIsIndoors) {
          subType = SubSport.INDOOR_SKIING;
        }
        break;

      case CrossCountrySki:
        type = Sport.CROSS_COUNTRY_SKIING;
        if (aIsIndoors) {
          subType = SubSport.INDOOR_SKIING;
        }
        break;

      case Hike:
        type = Sport.HIKING;
        break;

      case Car:
        type = Sport.DRIVING;
        break;

      case Row:
        type = Sport.ROWING;
        if (aIsIndoors) {
          subType = SubSport.INDOOR_ROWING;
        }
        break;

      case Boat:
        type = Sport.BOATING;
        break;

      case Sail:
        type = Sport.SAILING;
        break;

      case Plane:
        type = Sport.FLYING;
        break;

      case Skate:
        type = Sport.ICE_SKATING;
        break;

      case HorseRide:
        type = Sport.HORSEBACK_RIDING;
        break;

      case MountainCycle:
        type = Sport.CYCLING;
        if (aIsIndoors) {
          subType = SubSport.INDOOR_CYCLING;
        } else {
          subType = SubSport.MOUNTAIN;
        }
        break;

      default:
        type = Sport.INVALID;
        break;
    }
    return new SportSubtype(type, subType);
  }

  /**
   * Scales by 180 / 2147483647. For example, 1073741824 semicircles gives about 90.00000004
   * degrees.
   */
  static double semicirclesToDegrees(int aSemicircles) {
    return (((double) aSemicircles) * 180.0d) / 2147483647.0d;
  }

  /**
   * The cast truncates toward zero. For example, 90.0 gives 0.5 * 2147483647 = 1073741823.5, which
   * becomes 1073741823. Inputs past ±180 saturate at Integer.MAX_VALUE or MIN_VALUE, because that
   * is how Java narrows a double to an int.
   */
  static int degreesToSemicircles(double aDegrees) {
    return (int) ((aDegrees / 180.0d) * 2147483647.0d);
  }

  static boolean isCycling(Sport sportType) {
    return sportType == Sport.CYCLING;
  }

  /**
   * Only RUNNING, WALKING and HIKING count as foot activities; every other Sport returns false.
   */
  static boolean isFootActivity(Sport sportType) {
    return sportType == Sport.RUNNING || sportType == Sport.WALKING ||
            sportType == Sport.HIKING;
  }

  /**
   * Holds the immutable Sport and SubSport pair that toSportSubtype returns.
   */
  static class SportSubtype {
    private final Sport activityType;
    private final SubSport subType;

    SportSubtype(Sport type, SubSport subType) {
      activityType = type;
      this.subType = subType;
    }

    Sport getActivityType() {
      return activityType;
    }

    SubSport getSubType() {
      return subType;
    }
  }
}
