package com.ralrevio.crux.route;

/**
 * Result codes of a route request. A response with no data reports NO_DATA.
 */
public class CruxRouteResultType {

    public static final int NO_DATA = 7;

    public static String toString(int resultType) {
        switch (resultType) {
            case NO_DATA: return "NO_DATA";
        }
        return "UNKNOWN_" + resultType;
    }
}
