/*
 * Target value that holds a single double amount, fixed at construction.
 */
package com.lanteza.meter;

final class ScalarValue extends TargetValue {
   private final double amount;

   ScalarValue(double amount) {
      this.amount = amount;
   }
}
