/*
 * Base for map overlays with start and stop hooks, an event hook that receives a
 * CoordinateConverter, and one optional scale listener that subclasses read through getListener.
 */
package com.lanteza.meter;

abstract class MapOverlay
{

    abstract static class ScaleListener
    {

        abstract void onScale(MapOverlay mapOverlay, float scale);
    }

    private ScaleListener listener;

    ScaleListener getListener()
    {
        return listener;
    }


    void setListener(ScaleListener listener)
    {
        this.listener = listener;
    }

    abstract void onStart();
    abstract void onStop();
    abstract void onEvent(CoordinateConverter converter);

}
