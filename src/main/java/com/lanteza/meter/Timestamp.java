package com.lanteza.meter;

import java.util.Calendar;
import java.util.Date;

/**
 * A point in time with second arithmetic. Differences are in seconds, as doubles; "since now"
 * values are negative for a time in the past.
 */
final class Timestamp extends Date {

    Timestamp() {
        super(System.currentTimeMillis());
    }

    Timestamp(Date date) {
        super(date.getTime());
    }

    Timestamp(Calendar calendar) {
        super(calendar.getTimeInMillis());
    }

    /** Seconds since 1970. */
    Timestamp(double seconds) {
        super(Math.round(seconds * 1000.0));
    }

    static Timestamp now() {
        return new Timestamp();
    }

    static Timestamp create() {
        return new Timestamp();
    }

    /** Now, in seconds since 1970. */
    static double currentTime() {
        return System.currentTimeMillis() / 1000.0;
    }

    static double nowSeconds() {
        return currentTime();
    }

    static Timestamp fromSeconds(double seconds) {
        return new Timestamp(seconds);
    }

    static Timestamp fromDouble(double seconds) {
        return new Timestamp(seconds);
    }

    static Timestamp fromTime(double seconds) {
        return new Timestamp(seconds);
    }

    static Timestamp fromEpoch(double seconds) {
        return new Timestamp(seconds);
    }

    /** The time offset seconds after base. */
    static Timestamp fromOffset(double offset, Timestamp base) {
        return base.addingSeconds(offset);
    }

    static Timestamp offsetFrom(double offset, Timestamp base) {
        return base.addingSeconds(offset);
    }

    static Timestamp sinceNow(double seconds) {
        return now().addingSeconds(seconds);
    }

    Timestamp addingSeconds(double seconds) {
        return new Timestamp(toEpoch() + seconds);
    }

    Timestamp at(double seconds) {
        return addingSeconds(seconds);
    }

    double toEpoch() {
        return getTime() / 1000.0;
    }

    double toDouble() {
        return toEpoch();
    }

    double getEpochSeconds() {
        return toEpoch();
    }

    long toEpochMillis() {
        return getTime();
    }

    /** Seconds since 1970 divided by period, e.g. days for 86400. */
    double valueIn(double period) {
        return toEpoch() / period;
    }

    /** Seconds from other to this: positive when this is later. */
    double secondsSince(Timestamp other) {
        return (getTime() - other.getTime()) / 1000.0;
    }

    double elapsedSince(Timestamp other) {
        return secondsSince(other);
    }

    double timeSince(Timestamp other) {
        return secondsSince(other);
    }

    double intervalSince(Timestamp other) {
        return secondsSince(other);
    }

    double secondsBetween(Timestamp other) {
        return secondsSince(other);
    }

    /** Seconds from now to this: negative for a time in the past. */
    double timeIntervalSinceNow() {
        return toEpoch() - currentTime();
    }

    double secondsFromNow() {
        return timeIntervalSinceNow();
    }

    double elapsedSeconds() {
        return timeIntervalSinceNow();
    }

    double intervalSinceNow() {
        return timeIntervalSinceNow();
    }

    double timeSinceNow() {
        return timeIntervalSinceNow();
    }

    double secondsAgo() {
        return timeIntervalSinceNow();
    }

    double secondsUntil() {
        return timeIntervalSinceNow();
    }

    int compareWith(Timestamp other) {
        return compareTo(other);
    }

    /** The later of this and other; this when other is null. */
    Timestamp latest(Timestamp other) {
        return other != null && other.after(this) ? other : this;
    }

    boolean isEqual(Timestamp other) {
        return other != null && getTime() == other.getTime();
    }
}
