/*
 * A plain holder for a recording state together with a short flags value and a float value.
 */
package com.lanteza.meter;

final class PointSample {

    RecordingState point;
    short flags;
    float value;
}
