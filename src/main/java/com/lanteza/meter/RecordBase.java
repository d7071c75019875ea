/*
 * Declares an empty public abstract base class that has no members.
 */
package com.lanteza.meter;

public abstract class RecordBase
 {
 }
