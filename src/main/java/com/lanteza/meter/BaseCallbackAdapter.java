package com.lanteza.meter;

/**
 * Declares no members, so concrete subclasses must supply every method of the interface.
 */
abstract class BaseCallbackAdapter implements R1.c_2.a_2
{
}
