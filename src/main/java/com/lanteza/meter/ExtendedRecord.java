/*
 * An IndexedTimestamp that also carries a SensorInfo in detail.
 */
package com.lanteza.meter;

final class ExtendedRecord extends IndexedTimestamp
{
    SensorInfo detail;
}
