/*
 * Holds one power reading. A value of -1 in power, balance or time marks it as unset. toString
 * includes the balance and its reference side only when the balance is non-negative, printing
 * "unknown" unless leftReference is true.
 */
package com.lanteza.meter;

final class PowerSample {
  int instantPower;
  double powerBalance;
  boolean leftReference;
  double updateTime;

  PowerSample() {
    instantPower = -1;
    powerBalance = -1;
    updateTime = -1;
  }

  @Override
  public String toString() {
    if (powerBalance >= 0) {
      return AppUtils.format("instantPower=%d, powerBalance=%.1f%%, balanceReference=%s, updateTime=%s",
          instantPower, powerBalance, leftReference ? "left" : "unknown", AppUtils.formatTimestamp(Timestamp.fromTime(updateTime), true));
    } else {
      return AppUtils.format("instantPower=%d, updateTime=%s", instantPower, AppUtils.formatTimestamp(Timestamp.fromTime(updateTime), true));
    }
  }
}
