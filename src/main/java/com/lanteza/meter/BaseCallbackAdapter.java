/*
 * Empty abstract base for the Google Maps CancelableCallback interface.
 */
package com.lanteza.meter;

abstract class BaseCallbackAdapter implements com.google.android.gms.maps.GoogleMap.CancelableCallback
{
}
