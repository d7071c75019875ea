/*
 * Wraps a single immutable double as a target value.
 */
package com.lanteza.meter;

final class Quantity extends TargetValue {
  private final double value;

  Quantity(double value) {
    this.value = value;
  }
}
