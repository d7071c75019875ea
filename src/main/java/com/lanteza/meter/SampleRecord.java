/*
 * Mutable holder for x and y bounds, a distance, a short index and a flag.
 */
package com.lanteza.meter;

final class SampleRecord {
   float minX;
   float maxX;
   float minY;
   float maxY;
   float distance;
   short index;
   boolean flagged;
}
