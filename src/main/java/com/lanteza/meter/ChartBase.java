/*
 * Abstract base with no fields or methods, usable only as a shared type.
 */
package com.lanteza.meter;

public abstract class ChartBase {
}
