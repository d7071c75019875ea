/*
 * Holds a single Listener reference; Listener is an empty abstract base type, and setListener()
 * replaces any earlier listener.
 */
package com.lanteza.meter;

final class ListenerHolder
{
    private Listener listener;

    void setListener(Listener listener)
    {
        this.listener = listener;
    }

    static abstract class Listener
    {

    }
}
