package com.lanteza.meter;

/**
 * The file format a track was imported from.
 */
enum TrackFormat {
    GPX,
    KML,
    FIT,
    TCX
}
