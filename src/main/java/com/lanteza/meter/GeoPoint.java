/*
 * Holds one position's latitude, longitude, altitude and its source event.
 */
package com.lanteza.meter;

final class GeoPoint
{
    AutoEvent source;
    float latitude;
    float longitude;
    float altitude;
}
