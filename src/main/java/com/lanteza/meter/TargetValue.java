/*
 * Declares an empty abstract base type with no members of its own.
 */
package com.lanteza.meter;

abstract class TargetValue {
}
