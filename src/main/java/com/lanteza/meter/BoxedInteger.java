/*
 * Mutable holder for a nullable Integer, read and written through value.
 */
package com.lanteza.meter;

final class BoxedInteger {
   Integer value;
}
