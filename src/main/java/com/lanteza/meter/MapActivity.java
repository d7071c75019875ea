package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The Map tab: one map filling the screen that follows the recording, drawn with the app's map
 * settings (MapViewBase's saved tracking mode, map type and traffic). The menu opens those
 * settings; they are applied again on every resume, so a change made there shows on return.
 */
public final class MapActivity extends MeterActivity {

    static final class MapIntent extends ActivityIntent {
        MapIntent() {
            super(MapActivity.class);
        }

        MapIntent(Intent intent) {
            super(intent);
        }
    }

    private MapViewBase mapView;
    /** Set from onMapReady; until then the settings and tracking wait for the map. */
    private boolean ready;

    private final MapViewBase.MapListener mapListener = new MapViewBase.MapListener() {
        @Override
        void onMapReady(MapViewBase view) {
            ready = true;
            view.setZoomControlsEnabled(true);
            view.setShowsBuildings(true);
            applySettings();

            // Before the first fix of a recording the map opens on the last known location.
            CoordinateConverter location = RunModel.getCurrentLocation();
            if (location != null) {
                view.onMapRegionChanged(ViewportUtils.fromPoint(
                        FloatPoint.fromDoubles(location.getLatitude(), location.getLongitude()), false), null);
            }

            if (isResumed()) {
                SessionReset.startTracking(view, true);
            }
        }
    };

    /**
     * Pushes the saved map settings to the map. Only tracking the location shows the user's
     * position dot; the route and manual modes leave the map where the runner put it.
     */
    private void applySettings() {
        if (mapView == null || !ready) {
            return;
        }
        TrackingMode mode = MapViewBase.getMapMode();
        mapView.setShowUserLocation(mode == TrackingMode.TrackLocation || mode == TrackingMode.TrackHeading);
        mapView.setTrafficEnabled(MapViewBase.isTrafficEnabled());
        mapView.setMapType(MapViewBase.getMapType());
        mapView.setTrackingMode(mode);
        mapView.setMapStyle(StopwatchSettings.isBlackBackground());
    }

    @Override
    View createContentView() {
        mapView = MapViewBase.create(getThisContext());
        addLifecycleListener(mapView);
        mapView.setListener(mapListener);
        return mapView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.getString("TabMap"));
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        if (ready) {
            applySettings();
            SessionReset.startTracking(mapView, true);
        }
    }

    @Override
    void onPauseHook() {
        super.onPauseHook();
        if (ready) {
            SessionReset.stopTracking(mapView);
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(AppUtils.getString("Settings"));
        // 1 shows the item in the action bar when there is room.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                MapSettingsActivity.MapSettingsRoute settings = new MapSettingsActivity.MapSettingsRoute();
                settings.setModal(true);
                settings.start(getThisContext());
                return true;
            }
        });
        return true;
    }
}
