/*
 * Lists the five recording modes as plain constants with no values or behaviour attached.
 */
package com.lanteza.meter;

enum RecordingMode {
    Once,
    OnlyOnce,
    Continuous,
    Stop,
    None
}
