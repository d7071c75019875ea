package com.lanteza.meter;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * One location fix: position, altitude, speed and their accuracies, with the time of the fix and
 * the time it was received. The static part converts WGS-84 positions inside China to the offset
 * datum (GCJ-02) that maps there use.
 */
final class CoordinateConverter {
    private static final double EARTH_RADIUS = 6371008.8;

    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final double speed;
    private final double horizontalAccuracy;
    private final double verticalAccuracy;
    private final boolean fromAltimeter;
    private Timestamp timestamp;
    private Timestamp receivedTime;
    private boolean adjusted;
    private double adjustment;
    private double gpsDistance = -1.0;

    /** A bare position, e.g. a corner of a bounding box; accuracies unknown (-1). */
    CoordinateConverter(double latitude, double longitude) {
        this(latitude, longitude, -1.0, 0.0, -1.0, -1.0, false, null);
    }

    /** A replayed fix; power and cadence travel with the sample but are not part of the fix. */
    CoordinateConverter(double latitude, double longitude, float speed, float altitude, float accuracy, Timestamp time, float power, float cadence) {
        this(latitude, longitude, speed, altitude, accuracy, accuracy, false, time);
    }

    /** A fix from the location provider; a barometric elevation replaces its altitude. */
    CoordinateConverter(Location location, Timestamp received, Double elevation) {
        this(location.getLatitude(), location.getLongitude(), location.hasSpeed() ? location.getSpeed() : -1.0,
                elevation != null ? elevation : location.getAltitude(), location.hasAccuracy() ? location.getAccuracy() : -1.0,
                location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : location.hasAltitude() ? location.getAccuracy() : -1.0,
                elevation != null, new Timestamp((double) location.getTime() / 1000.0));
        this.receivedTime = received;
    }

    CoordinateConverter(CoordinateConverter other) {
        this(other.latitude, other.longitude, other.speed, other.altitude, other.horizontalAccuracy, other.verticalAccuracy, other.fromAltimeter, other.timestamp);
        this.receivedTime = other.receivedTime;
        this.adjusted = other.adjusted;
        this.adjustment = other.adjustment;
        this.gpsDistance = other.gpsDistance;
    }

    private CoordinateConverter(double latitude, double longitude, double speed, double altitude, double horizontalAccuracy,
                                double verticalAccuracy, boolean fromAltimeter, Timestamp timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.fromAltimeter = fromAltimeter;
        this.timestamp = timestamp;
        this.receivedTime = timestamp;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    /** The latitude and longitude as a plane's axes, for bounding boxes. */
    double getX() {
        return latitude;
    }

    double getY() {
        return longitude;
    }

    /** The altitude in meters, with the adjustment added once the point is adjusted. */
    double getAltitude() {
        return adjusted ? altitude + adjustment : altitude;
    }

    double getSpeed() {
        return speed;
    }

    double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    double getAccuracy() {
        return horizontalAccuracy;
    }

    double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    boolean isFromAltimeter() {
        return fromAltimeter;
    }

    Timestamp getTimestamp() {
        return timestamp;
    }

    Timestamp getTime() {
        return timestamp;
    }

    void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    Timestamp getReceivedTime() {
        return receivedTime;
    }

    void setReceivedTime(Timestamp receivedTime) {
        this.receivedTime = receivedTime;
    }

    void setAdjusted(boolean adjusted) {
        this.adjusted = adjusted;
    }

    boolean isAltitudeAdjusted() {
        return adjusted;
    }

    void setAdjustment(double adjustment) {
        this.adjustment = adjustment;
    }

    /** The adjustment applied to the altitude, or null when the point is not adjusted. */
    Double getAltitudeAdjustment() {
        return adjusted ? adjustment : null;
    }

    void setGpsDistance(double gpsDistance) {
        this.gpsDistance = gpsDistance;
    }

    /** Seconds from other's fix to this one. */
    double secondsSince(CoordinateConverter other) {
        return timestamp.secondsSince(other.timestamp);
    }

    double timeSince(CoordinateConverter other) {
        return secondsSince(other);
    }

    /** Meters along the earth's surface to other. */
    double distanceTo(CoordinateConverter other) {
        return distanceTo(other.latitude, other.longitude);
    }

    double distanceFrom(CoordinateConverter other) {
        return distanceTo(other);
    }

    double distanceTo(double toLatitude, double toLongitude) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(toLatitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(toLongitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2.0 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * The midpoint of the two fixes, in place and in time (the track's steps keep the speeds that
     * were run), with this one's received time and the better accuracies.
     */
    CoordinateConverter mergedWith(CoordinateConverter other) {
        CoordinateConverter merged = new CoordinateConverter((latitude + other.latitude) / 2.0, (longitude + other.longitude) / 2.0,
                (speed + other.speed) / 2.0, (altitude + other.altitude) / 2.0, better(horizontalAccuracy, other.horizontalAccuracy),
                better(verticalAccuracy, other.verticalAccuracy), fromAltimeter && other.fromAltimeter,
                timestamp.at(other.timestamp.secondsSince(timestamp) / 2.0));
        merged.receivedTime = receivedTime;
        merged.adjusted = adjusted;
        merged.adjustment = adjustment;
        return merged;
    }

    private static double better(double a, double b) {
        return a <= 0.0 ? b : b <= 0.0 ? a : Math.min(a, b);
    }

    static boolean isValidCoordinate(double latitude, double longitude) {
        return AppUtils.isValidLatLng(latitude, longitude);
    }

    /** True inside mainland China's box, where maps use the offset datum. */
    static boolean needsConversion(double latitude, double longitude) {
        return longitude >= 72.004 && longitude <= 137.8347 && latitude >= 0.8293 && latitude <= 55.8271;
    }

    /** WGS-84 to GCJ-02. */
    static LatLng convert(double latitude, double longitude) {
        final double a = 6378245.0, ee = 0.00669342162296594323;
        double x = longitude - 105.0, y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(latitude);
        double magic = 1.0 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1.0 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(latitude + dLat, longitude + dLng);
    }
}
