/*
 * Maps integer app profile types to and from their text keys and answers tier questions such as
 * whether a profile is beta or above. The types are plain int constants, and the annotation is
 * kept only in source.
 */
package com.ralrevio.crux.data_types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.LogHelper;

public class CruxAppProfileType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxAppProfileTypeEnum {
    }

    public static final int STD = 0;
    public static final int BETA = 1;
    public static final int ALPHA = 2;
    public static final int DEV = 3;
    public static final int FACTORY = 4;

    /**
     * An unknown number triggers LogHelper.assertFailed and then returns a placeholder, so 7 gives
     * "UNKNOWN_7".
     */
    public static String getKey(int type) {
        switch (type) {
        case STD:
            return "STD";
        case BETA:
            return "BETA";
        case ALPHA:
            return "ALPHA";
        case DEV:
            return "DEV";
        case FACTORY:
            return "FACTORY";
        default:
            LogHelper.assertFailed(type);
            return "UNKNOWN_" + type;
        }
    }

    /**
     * Inverse of getKey for the five known keys; any other key returns null rather than a default,
     * and a null key throws because a switch on a String dereferences it.
     */
    public static Integer fromKey(String key) {
        switch (key) {
        case "STD":
            return STD;
        case "BETA":
            return BETA;
        case "ALPHA":
            return ALPHA;
        case "DEV":
            return DEV;
        case "FACTORY":
            return FACTORY;
        default:
            return null;
        }
    }

    /**
     * Produces the same strings as getKey for every input, including the UNKNOWN_ fallback.
     */
    public static String toString(int type) {
        switch (type) {
        case STD:
            return "STD";
        case BETA:
            return "BETA";
        case ALPHA:
            return "ALPHA";
        case DEV:
            return "DEV";
        case FACTORY:
            return "FACTORY";
        default:
            LogHelper.assertFailed(type);
            return "UNKNOWN_" + type;
        }
    }

    public static boolean isStd(int profileType) {
        return profileType == STD;
    }

    /**
     * BETA, ALPHA and DEV count as beta or above, and isAlphaPlus likewise keeps only ALPHA and
     * DEV; FACTORY is excluded despite its higher number, so these checks cannot be written as
     * numeric comparisons.
     */
    public static boolean isBetaPlus(int profileType) {
        return profileType == BETA || profileType == ALPHA || profileType == DEV;
    }

    public static boolean isAlphaPlus(int profileType) {
        return profileType == ALPHA || profileType == DEV;
    }

    public static boolean isDev(int profileType) {
        return profileType == DEV;
    }

}
