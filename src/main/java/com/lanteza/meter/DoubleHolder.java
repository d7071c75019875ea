package com.lanteza.meter;

/**
 * Lets a callback or callee write a double back through a shared reference.
 */
final class DoubleHolder
{
    // Mutable holder for a single double value.
    
    double value;

    DoubleHolder(double value)
    {
        this.value = value;
    }
}
