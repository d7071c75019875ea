/*
 * Pairs one prebuilt map camera update with a done flag. The constructor picks the kind of move:
 * fit to bounds, a full position with tilt and bearing, a centre with zoom, or a centre only.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

final class CameraUpdateHolder {

    private final CameraUpdate update;
    /**
     * Starts false and is set only by markDone; nothing clears it once set.
     */
    private boolean done;

    /**
     * Fits the bounds into a width by height area, leaving padding pixels on each side.
     */
    CameraUpdateHolder(LatLngBounds bounds, int width, int height, int padding) {
        this.update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
    }

    CameraUpdate getUpdate() {
        return this.update;
    }

    boolean isDone() {
        return this.done;
    }

    void markDone() {
        this.done = true;
    }

    CameraUpdateHolder(LatLng location, float zoomLevel, float tilt, float bearing) {
        update = CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoomLevel, tilt, bearing));
    }

    CameraUpdateHolder(LatLng location, float zoomLevel) {
        update = CameraUpdateFactory.newLatLngZoom(location, zoomLevel);
    }

    CameraUpdateHolder(LatLng location) {
        update = CameraUpdateFactory.newLatLng(location);
    }
}
