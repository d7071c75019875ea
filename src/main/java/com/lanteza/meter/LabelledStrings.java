/*
 * Holds three related strings together and has no behavior.
 */
package com.lanteza.meter;

final class LabelledStrings
{
    String first;
    String second;
    String third;
}
