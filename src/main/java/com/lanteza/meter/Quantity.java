package com.lanteza.meter;

/**
 * Marker that holds one double, fixed at construction.
 */
final class Quantity extends AbstractMarker2 {
  private final double value;

  Quantity(double value) {
    this.value = value;
  }
}
