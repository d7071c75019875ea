package com.lanteza.meter;

import android.content.Context;

/**
 * The map view used while internet access is off: no vendor map, only the overlays of the base
 * view, which tell that the map is off line.
 */
final class OfflineMapView extends MapViewBase {
    OfflineMapView(Context context) {
        super(context);
    }

    @Override
    FloatRect createRange() {
        return FloatRect.empty();
    }
}
