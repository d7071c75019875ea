/*
 * Holds a position, starting at zero, with a SensorInfo that begins null.
 */
package com.lanteza.meter;

final class SegmentCursor {
  int index;

  SensorInfo parser;

  SegmentCursor() {
    index = 0;
  }
}
