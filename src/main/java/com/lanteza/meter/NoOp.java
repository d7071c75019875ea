/*
 * Holds one static method whose body does nothing.
 */
package com.lanteza.meter;

public abstract class NoOp
{
    public static void run()
    {
        // no op
    }
}
