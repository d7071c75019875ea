/*
 * Wraps a Google Maps MapView behind the MapViewBase interface. createMap builds the view,
 * immediately pushes it through create, start and resume, and installs click and camera listeners
 * once the map arrives asynchronously. The lifecycle flags make each forwarded lifecycle call
 * happen once per transition. Location and region updates from the base class reach the map
 * through moveCamera, then updateMapItems matches polylines and markers against those already
 * drawn by key. The listener's onMapReady fires only after both the first layout and the async map
 * are in place. EventHub notifications change traffic and the built-in location dot.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;
import java.util.ArrayList;

final class MapViewGoogle extends MapViewBase implements NotificationListener {
    /**
     * Holds pixels, not dp: ten dp converted once at class load. onMapRegionChanged passes it to
     * fitBounds as padding.
     */
    private static final float PADDING_DP = AppUtils.dpToPx(10);

    private ClickableMapView mapView;
    private GoogleMap map;
    /**
     * created, started and resumed record which MapView lifecycle calls have already been
     * forwarded. The guards use them to drop repeated events.
     */
    private boolean created;
    private boolean started;
    private boolean resumed;
    /**
     * Once set by onDestroyEvent, every lifecycle forward becomes a no-op. Nothing in this class
     * clears it again.
     */
    private boolean destroyed;
    /**
     * While true, location, region and item updates leave the map untouched. onAttachedToWindow
     * resets it to false.
     */
    private boolean suspended = false;
    /**
     * mapReady and layoutDone must both be true before notifyReadyIfAttached reports readiness.
     * Destroy and release reset both.
     */
    private boolean mapReady;
    private boolean layoutDone;
    /**
     * The last zoom pushed through setZoomLevel. getZoomLevel falls back to it when the listener
     * gives 2 or less.
     */
    private float lastZoom = 0;
    /**
     * These lists track the overlays currently on the map. They are null while detached, and then
     * updateMapItems skips the matching block.
     */
    private ArrayList polylineItems;
    private ArrayList markerItems;
    /**
     * Set by moveCamera after a holder marked done, and never cleared here. It gates compass
     * rotation and the zoom chosen on camera idle.
     */
    private boolean headingEnabled;
    /**
     * Center seen at the previous camera idle. The next idle projects it to screen pixels to
     * measure how far the view shifted.
     */
    private LatLng lastCenter;
    /**
     * True after a finished animation or after the first idle that arms it. False after attach or
     * a cancelled animation, so the next idle reports no user interaction.
     */
    private boolean cameraIdle;

    MapViewGoogle(Context context) {
        super(context);
    }

    /**
     * Converts the map's current visible bounds with boundsToRect. Returns FloatRect.empty() when
     * there is no map yet or the conversion gives null.
     */
    @Override
    FloatRect createRange() {
        FloatRect rect = null;
        GoogleMap map = this.map;

        if (map != null) {
            Projection projection = map.getProjection();
            VisibleRegion region = projection.getVisibleRegion();
            LatLngBounds bounds = region.latLngBounds;
            rect = AppUtils.boundsToRect(bounds);
        }

        if (rect == null) {
            rect = FloatRect.empty();
        }

        return rect;
    }

    @Override
    void initView() {
        super.initView();
        EventHub.subscribe("MapTrafficEnabledChangedNotification", this);
        EventHub.subscribe("ABApplicationWillResignActiveNotification", this);
        EventHub.subscribe("ABApplicationDidBecomeActiveNotification", this);
        EventHub.subscribe("ModelLocationServicesUnpausedNotification", this);
    }

    @Override
    void createMap() {
        super.createMap();

        if (mapView == null) {
            GoogleMapOptions options = new GoogleMapOptions();

            if (getOwnerContext() != null) {
                mapView = new ClickableMapView(getOwnerContext(), options);
                onCreateEvent(null);
                onStartEvent();
                onResumeEvent();

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Returning here leaves map null and mapReady false. Every map-dependent
                        // method then stays a no-op, and readiness is never reported.
                        if (MeterApplication.supportMode) {
                            return;
                        }

                        map = googleMap;
                        map.getUiSettings().setMapToolbarEnabled(false);

                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                MapListener listener = getListener();

                                if (listener != null) {
                                    listener.onMapClicked(MapViewGoogle.this);
                                }
                            }
                        });

                        // Returning true consumes the event, so the map's default marker behaviour
                        // does not run. Marker taps are reported like map taps.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                MapListener listener = getListener();

                                if (listener != null) {
                                    listener.onMapClicked(MapViewGoogle.this);
                                }

                                return true;
                            }
                        });

                        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                if (map == null) {
                                    return;
                                }

                                // The camera position always goes to the listener first; the
                                // user-interaction check and the tracking zoom follow.
                                CameraPosition position = map.getCameraPosition();
                                Projection projection = map.getProjection();
                                LatLng center = position.target;

                                notifyCameraMoved(center.latitude, center.longitude, position.zoom,
                                        position.tilt, position.bearing);

                                // Both centers are projected with the current projection, so the
                                // shift is in pixels of the present view. Example: width 1080 and
                                // a 120 px horizontal shift gives 0.111, which counts as user
                                // action; 100 px gives 0.093, which does not.
                                Point point = projection.toScreenLocation(center);
                                Point lastPoint = null;

                                if (lastCenter != null) {
                                    lastPoint = projection.toScreenLocation(lastCenter);
                                }

                                boolean userAction = false;

                                if (cameraIdle) {
                                    // While tracking, only a shift of more than a tenth of the view counts as user interaction.
                                    if (getMapMode() == TrackingMode.TrackLocation || getMapMode() == TrackingMode.TrackHeading) {
                                        if (lastPoint != null) {
                                            int x = point.x - lastPoint.x;
                                            if (x < 0) {
                                                x = -x;
                                            }

                                            int y = point.y - lastPoint.y;
                                            if (y < 0.0) {
                                                y = -y;
                                            }

                                            float fx = (float) x / (float) mapView.getWidth();
                                            float fy = (float) y / (float) mapView.getHeight();

                                            if (fx > 0.1 || fy > 0.1) {
                                                userAction = true;
                                            }
                                        } else {
                                            userAction = true;
                                        }
                                    } else {
                                        userAction = true;
                                    }


                                    if (userAction) {
                                        MapListener listener = getListener();

                                        if (listener != null) {
                                            listener.onUserInteraction(MapViewGoogle.this);
                                        }
                                    }
                                } else {
                                    cameraIdle = true;
                                }

                                // In tracking modes the zoom is reported on every idle. Once
                                // headingEnabled is set, the camera's own zoom is used; before
                                // that it is forced to 15. setZoomLevel also stores the value in
                                // lastZoom.
                                if (getMapMode() == TrackingMode.TrackLocation
                                        || getMapMode() == TrackingMode.TrackHeading) {
                                    float nextZoom;

                                    if (headingEnabled) {
                                        nextZoom = position.zoom;
                                    } else {
                                        nextZoom = 15;
                                    }

                                    setZoomLevel(nextZoom);
                                }

                                // Updated only after the comparison, so each idle is measured
                                // against the one before it.
                                lastCenter = center;
                            }
                        });

                        // The first map callback sets mapReady. Readiness is announced here only
                        // if layout already happened; otherwise onLayout announces it.
                        if (!mapReady) {
                            mapReady = true;
                            notifyReadyIfAttached();
                        }
                    }
                });

                // The map fills this layout in both directions.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                addView(mapView, params);
            }
        }
    }

    @Override
    void onCreateEvent(Bundle savedInstanceState) {
        if (mapView != null) {
            if (destroyed) {
                return;
            }

            if (!created) {
                super.onCreateEvent(savedInstanceState);
                try {
                    mapView.onCreate(savedInstanceState);
                    // created is set only when the call succeeds, so a failed create is retried on
                    // the next onCreateEvent.
                    created = true;
                    started = false;
                    resumed = false;
                } catch (Exception e) {
                    ApplicationLog.logFormatted("MapViewGoogle onCreate", "exception, %s", e.toString());
                }
            }
        }
    }

    @Override
    void onDestroyEvent() {
        if (mapView != null) {
            if (!destroyed) {
                super.onDestroyEvent();
                mapView.onDestroy();
                resumed = false;
                started = false;
                created = false;
                destroyed = true;
                mapView = null;
                layoutDone = false;

                if (map != null) {
                    map.clear();
                    map.setOnCameraIdleListener(null);
                    map = null;
                    mapReady = false;
                }
            }
        }
    }

    @Override
    void onLowMemoryEvent() {
        if (mapView != null && !destroyed) {
            super.onLowMemoryEvent();
            mapView.onLowMemory();
        }
    }

    @Override
    void onPauseEvent() {
        if (mapView != null) {
            if (!destroyed && resumed) {
                super.onPauseEvent();
                mapView.onPause();
                resumed = false;
            }
        }
    }

    @Override
    void onResumeEvent() {
        if (mapView != null) {
            if (!destroyed && !resumed) {
                super.onResumeEvent();
                mapView.onResume();
                resumed = true;
            }
        }
    }

    @Override
    void onSaveStateEvent(Bundle outState) {
        if (mapView != null && !destroyed) {
            super.onSaveStateEvent(outState);

            try {
                mapView.onSaveInstanceState(outState);
            } catch (Exception e) {
                ApplicationLog.logFormatted("MapViewGoogle onSaveInstanceState", "exception, %s", e.toString());
            }
        }
    }

    @Override
    void onStartEvent() {
        if (mapView != null) {
            if (!destroyed && !started) {
                super.onStartEvent();
                mapView.onStart();
                started = true;
                // Starting clears resumed, so the following onResumeEvent reaches mapView.onResume().
                resumed = false;
            }
        }
    }

    @Override
    void onStopEvent() {
        if (mapView != null) {
            if (!destroyed && started) {
                super.onStopEvent();
                mapView.onStop();
                resumed = false;
                started = false;
            }
        }
    }

    @Override
    void moveCameraTo(double latitude, double longitude, float zoom, float tilt, float bearing) {
        if (map != null) {
            if (!AppUtils.isValidCoordinate(latitude, longitude)) {
                CoordinateConverter model = RunModel.getLocation();

                if (model != null) {
                    latitude = model.getLatitude();
                    longitude = model.getLongitude();
                    tilt = 0;
                    zoom = 17;
                    bearing = 0;
                }
            }

            if (AppUtils.isValidCoordinate(latitude, longitude)) {
                CameraUpdateHolder holder = new CameraUpdateHolder(new LatLng(latitude, longitude),
                        zoom, tilt, bearing);
                holder.markDone();
                moveCamera(holder);
            }
        }
    }

    @Override
    void setMapStyle(boolean hybrid) {
        super.setMapStyle(hybrid);

        if (map != null) {
            if (hybrid) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getOwnerContext(),
                        R.raw.google_map_hybrid_style));
            } else {
                map.setMapStyle(null);
            }
        }
    }

    @Override
    void setCompassEnabled(boolean enabled) {
        super.setCompassEnabled(enabled);

        if (map != null) {
            map.getUiSettings().setCompassEnabled(enabled);
        }
    }

    @Override
    void setZoomControlsEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(enabled);
        }
    }

    @Override
    void setShowsBuildings(boolean enabled) {
        if (map != null) {
            map.setBuildingsEnabled(enabled);
        }
    }

    @Override
    void setZoomEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setZoomGesturesEnabled(enabled);
        }
    }

    @Override
    void setScrollEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setScrollGesturesEnabled(enabled);
        }
    }

    @Override
    void setRotateEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setRotateGesturesEnabled(enabled);
        }
    }

    @Override
    void setTrackingMode(TrackingMode mode) {
        super.setTrackingMode(mode);

        if (mapView != null) {
            if (mode == TrackingMode.TrackHeading) {
                RunModel.registerHeadingListener(compassListener);
            } else {
                RunModel.unregisterHeadingListener(compassListener);
            }

            if (getMapMode() == TrackingMode.TrackRoute
                    || getMapMode() == TrackingMode.TrackLocation) {
                if (map != null) {
                    CameraPosition position = map.getCameraPosition();
                    CameraUpdateHolder holder;

                    // TrackLocation re-centers at the current target with getZoomLevel() and a
                    // done holder, which enables heading. TrackRoute keeps the camera's zoom and
                    // does not mark the holder done.
                    if (getMapMode() == TrackingMode.TrackLocation) {
                        holder = new CameraUpdateHolder(position.target, getZoomLevel());
                        holder.markDone();
                    } else {
                        holder = new CameraUpdateHolder(position.target, position.zoom);
                    }

                    moveCamera(holder);
                }
            }
        }
    }

    @Override
    void setMapType(MapType mapType) {
        int googleType;

        switch (mapType) {
            case Hybrid:
                googleType = 4;
                break;

            case Satellite:
                googleType = 2;
                break;

            case Terrain:
                googleType = 3;
                break;

            default:
                googleType = 1;
                break;
        }

        super.setMapType(mapType);

        if (map != null) {
            map.setMapType(googleType);
        }
    }

    @Override
    void setShowUserLocation(boolean showLocation) {
        if (showLocation) {
            if (isDrawn()) {
                showLocation = false;
            }
        }

        super.setShowUserLocation(showLocation);

        if (map != null) {
            try {
                boolean show = !AppUtils.suppressLocation && showLocation;
                map.setMyLocationEnabled(show);
            } catch (SecurityException e) {
                ApplicationLog.logFormatted("MapViewGoogle.setShowUserLocation", "exception, %s", e.toString());
            }
        }
    }

    @Override
    void setTrafficEnabled(boolean enabled) {
        super.setTrafficEnabled(enabled);

        if (map != null) {
            map.setTrafficEnabled(enabled);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        boolean appearing = isAttachedOnce();

        super.onAttachedToWindow();

        // Fresh item lists mean overlays are added anew on the next update. Clearing cameraIdle
        // makes the first idle after attach only arm the user-interaction check.
        if (isInitialized() || !appearing) {
            polylineItems = new ArrayList();
            markerItems = new ArrayList();
            suspended = false;
            cameraIdle = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (isInitialized()) {
            RunModel.unregisterHeadingListener(compassListener);
            polylineItems = null;
            markerItems = null;
            lastCenter = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!layoutDone) {
            layoutDone = true;
            notifyReadyIfAttached();
        }
    }

    @Override
    void releaseMapView() {
        if (mapView != null) {
            removeView(mapView);

            try {
                onPauseEvent();
            } catch (Exception e) {
            }

            try {
                onDestroyEvent();
            } catch (Exception e) {
            }

            mapView = null;
            layoutDone = false;
        }

        if (map != null) {
            map.clear();
            map.setOnCameraIdleListener(null);
            map = null;
            mapReady = false;
        }

        super.releaseMapView();
    }

    @Override
    public void onNotification(String event, Object object) {
        switch (event) {
            case "MapTrafficEnabledChangedNotification":
                onTrafficChanged();
                break;

            case "ABApplicationWillResignActiveNotification":
                onAppWillResignActive();
                break;

            case "ABApplicationDidBecomeActiveNotification":
                onAppDidBecomeActive();
                break;

            case "ModelLocationServicesUnpausedNotification":
                onLocationServicesUnpaused();
                break;
        }
    }

    @Override
    void onUserLocationUpdated(FloatPoint location, RunChartSeries seriesList) {
        if (map == null) {
            return;
        }

        super.onUserLocationUpdated(location, seriesList);

        if (!suspended) {
            if (AppUtils.chinaGPSOffset) {
                if (CoordinateConverter.needsConversion(location.yValue, location.xValue)) {
                    LatLng coordinate = CoordinateConverter.convert(location.yValue, location.xValue);
                    location = FloatPoint.fromDoubles(coordinate.longitude, coordinate.latitude);
                }
            }

            LatLng latLng = new LatLng(location.yValue, location.xValue);
            CameraUpdateHolder holder;

            // Tracking modes zoom to getZoomLevel() with a done holder, which enables heading.
            // Other modes build the holder from the position alone.
            if (getMapMode() == TrackingMode.TrackLocation || getMapMode() == TrackingMode.TrackHeading) {
                holder = new CameraUpdateHolder(latLng, getZoomLevel());
                holder.markDone();
            } else {
                holder = new CameraUpdateHolder(latLng);
            }

            moveCamera(holder);
            updateMapItems(seriesList);
        }
    }

    @Override
    void onMapRegionChanged(FloatRect bounds, RunChartSeries series) {
        if (map == null) {
            return;
        }

        super.onMapRegionChanged(bounds, series);

        if (!suspended) {
            if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(bounds.origin.yValue, bounds.origin.xValue)) {
                LatLng coordinate = CoordinateConverter.convert(bounds.origin.yValue, bounds.origin.xValue);
                bounds = FloatRect.fromDoubles(coordinate.longitude, coordinate.latitude, bounds.size.width, bounds.size.height);
            }

            int width = mapView.getWidth();
            int height = mapView.getHeight();

            // Fitting needs a measured view, so before the first layout the camera stays put. A
            // null holder from fitBounds also skips the move. Items are refreshed either way.
            if (width > 0 && height > 0) {
                CameraUpdateHolder holder = AppUtils.fitBounds(bounds,
                        Dimensions.of(width, height), PADDING_DP);

                if (holder != null) {
                    moveCamera(holder);
                }
            }

            updateMapItems(series);
        }
    }

    @Override
    void updateMapItems(RunChartSeries seriesList) {
        if (map == null) {
            return;
        }

        super.updateMapItems(seriesList);

        if (seriesList == null || suspended) {
            return;
        }

        if (polylineItems != null) {
            // A snapshot copy, so matched entries can be taken out while polylineItems itself
            // keeps every drawn line.
            ArrayList oldItems = new ArrayList();

            if (AppUtils.hasItems(polylineItems)) {
                oldItems.addAll(polylineItems);
            }

            ArrayList currentItems = collectPolylines(seriesList);

            // Items matching an existing polyline update it in place and leave both lists.
            if (currentItems != null) {
                // i advances only when there is no match, because removing the current item shifts
                // the next one into position i.
                for (int i = 0; i < currentItems.size(); ) {
                    PolylineItem item = (PolylineItem) currentItems.get(i);
                    PolylineItem updateItem = null;

                    for (PolylineItem exist : (ArrayList<PolylineItem>) oldItems) {
                        if (exist.getKey().equals(item.getKey())) {
                            updateItem = exist;
                            break;
                        }
                    }

                    if (updateItem != null) {
                        Polyline line = updateItem.polyline;

                        // The drawn polyline gets the new points, color and width in place. Its
                        // old PolylineItem stays in polylineItems.
                        line.setPoints(item.points);
                        line.setColor(item.color);
                        line.setWidth(AppUtils.dpToPx(item.width));

                        oldItems.remove(updateItem);
                        currentItems.remove(item);
                    } else {
                        i++;
                    }
                }
            }

            // What remains in currentItems had no drawn counterpart. A failed add is logged, and
            // that item is not tracked.
            if (currentItems != null) {
                for (PolylineItem item : (ArrayList<PolylineItem>) currentItems) {
                    try {
                        PolylineOptions options = new PolylineOptions();

                        options.addAll(item.points);
                        options.color(item.color);
                        options.width(AppUtils.dpToPx(item.width));

                        item.polyline = map.addPolyline(options);
                        polylineItems.add(item);
                    } catch (Exception e) {
                        ApplicationLog.logFormatted("MapViewGoogle.updateMapViewItems", "addPolyline, exception, %s", e.toString());
                    }
                }
            }

            // Old entries left over had no key in the new data, so their overlays are removed from
            // the map and from tracking.
            for (PolylineItem item : (ArrayList<PolylineItem>) oldItems) {
                item.polyline.remove();
                item.polyline = null;
                polylineItems.remove(item);
            }
        }

        if (markerItems != null) {
            ArrayList oldItems = new ArrayList();

            if (AppUtils.hasItems(markerItems)) {
                oldItems.addAll(markerItems);
            }

            ArrayList currentItems = createMarkerItems(seriesList);

            if (currentItems != null) {
                for (int i = 0; i < currentItems.size(); ) {
                    MarkerItem item = (MarkerItem) currentItems.get(i);
                    MarkerItem updateItem = null;

                    for (MarkerItem exist : (ArrayList<MarkerItem>) oldItems) {
                        if (exist.getKey().equals(item.getKey())) {
                            updateItem = exist;
                            break;
                        }
                    }

                    if (updateItem != null) {
                        Marker marker = updateItem.marker;

                        // Only the position changes for a matched marker. A new icon or anchor
                        // under the same key is not applied.
                        marker.setPosition(item.position);

                        oldItems.remove(updateItem);
                        currentItems.remove(item);
                    } else {
                        i++;
                    }
                }
            }

            if (currentItems != null) {
                for (MarkerItem item : (ArrayList<MarkerItem>) currentItems) {
                    try {
                        MarkerOptions options = new MarkerOptions();

                        options.position(item.position);
                        options.icon(item.icon);
                        options.anchor(item.anchorX, item.anchorY);

                        item.marker = map.addMarker(options);
                        markerItems.add(item);
                    } catch (Exception e) {
                        ApplicationLog.logFormatted("MapViewGoogle.updateMapViewItems", "addMarker, exception, %s", e.toString());
                    }
                }
            }

            for (MarkerItem item : (ArrayList<MarkerItem>) oldItems) {
                item.marker.remove();
                item.marker = null;
                markerItems.remove(item);
            }
        }
    }

    private void notifyCameraMoved(double latitude, double longitude, float zoom, float tilt, float bearing) {
        MapListener listener = getListener();

        if (listener != null) {
            listener.onCameraMoved(latitude, longitude, zoom, tilt, bearing);
        }
    }

    private boolean isInvalidLatLng(LatLng center) {
        // Rejects coordinates at or beyond plus or minus Float.MAX_VALUE, which includes
        // infinities. NaN passes, because every comparison with it is false.
        boolean isInvalid = false;

        if (center.latitude <= -Float.MAX_VALUE || center.latitude >= Float.MAX_VALUE) {
            isInvalid = true;
        } else if (center.longitude <= -Float.MAX_VALUE || center.longitude >= Float.MAX_VALUE) {
            isInvalid = true;
        }

        return isInvalid;
    }

    static void clearCachedData() {
        // Deletes three fixed files from the app's files directory; the third name ends with the
        // package name. The delete results are not checked, and any exception is swallowed.
        try {
            Context context = MeterApplication.getAppContext();

            if (context != null) {
                File cacheDir = context.getFilesDir();
                File tileCacheFile = new File(cacheDir, "ZoomTables.data");
                File routeCacheFile = new File(cacheDir, "SavedClientParameters.data.cs");
                File serverCacheFile = new File(cacheDir, "DATA_ServerControlledParametersManager.data.v1." + context.getPackageName());

                tileCacheFile.delete();
                routeCacheFile.delete();
                serverCacheFile.delete();
            }
        } catch (Exception e) {
        }
    }

    private void onTrafficChanged() {
        // Re-reads the shared traffic flag from MapViewBase and applies it through
        // setTrafficEnabled.
        setTrafficEnabled(MapViewBase.isTrafficEnabled());
    }

    private void onLocationServicesUnpaused() {
        // Restores the dot from isShowUserLocation() as it stands. Unlike setShowUserLocation, it
        // does not apply suppressLocation here.
        if (map != null) {
            try {
                boolean showLocation = isShowUserLocation();
                map.setMyLocationEnabled(showLocation);
            } catch (SecurityException e) {
                ApplicationLog.logFormatted("MapViewGoogle.locationServicesUnpaused", "exception, %s", e.toString());
            }
        }
    }

    private void onAppWillResignActive() {
        // map.setMyLocationEnabled gets false while the app is inactive. It gets isShowUserLocation() again on
        // becoming active or when location services unpause. A SecurityException is only logged.
        if (map != null) {
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                ApplicationLog.logFormatted("MapViewGoogle.appWillResignActive", "exception, %s", e.toString());
            }
        }
    }

    private void onAppDidBecomeActive() {
        // Restores the location dot only when mapsUnavailable is null.
        if (AppUtils.mapsUnavailable == null) {
            if (map != null) {
                try {
                    boolean showLocation = isShowUserLocation();
                    map.setMyLocationEnabled(showLocation);
                } catch (SecurityException e) {
                    ApplicationLog.logFormatted("MapViewGoogle.appDidBecomeActive", "exception, %s", e.toString());
                }
            }
        }
    }

    private void notifyReadyIfAttached() {
        // Called from both onLayout and onMapReady. Whichever of the two finishes second delivers
        // onMapReady, once per map creation.
        if (layoutDone && mapReady) {
            MapListener listener = getListener();

            if (listener != null) {
                listener.onMapReady(this);
            }
        }
    }

    private void setZoomLevel(float nextZoom) {
        // Reports the zoom and remembers it as getZoomLevel's fallback.
        MapListener listener = getListener();

        if (listener != null) {
            listener.onZoomChanged(nextZoom);
        }

        lastZoom = nextZoom;
    }

    private float getZoomLevel() {
        // Falls back in steps. Example: listener 0 and lastZoom 15 gives 15; both 0 gives 17. No
        // listener counts as 0.
        float nextZoom = 0;
        MapListener listener = getListener();

        if (listener != null) {
            nextZoom = listener.getZoom();
        }

        if (nextZoom <= 2) {
            nextZoom = lastZoom;
        }

        if (nextZoom <= 2) {
            nextZoom = 17;
        }

        return nextZoom;
    }

    private ArrayList collectPolylines(RunChartSeries series) {
        // Walks the lines last to first, so later lines' items come first in the combined list.
        // Returns null when no line produced any item.
        ArrayList<SeriesDescriptor> lines = series.getLines();
        ArrayList combined = null;

        for (int i = lines.size() - 1; i >= 0; i--) {
            ArrayList seriesItems = createPolylineItems(lines.get(i));

            if (seriesItems != null) {
                if (combined == null) {
                    combined = new ArrayList();
                }

                combined.addAll(seriesItems);
            }
        }

        return combined;
    }

    private ArrayList createPolylineItems(SeriesDescriptor series) {
        // Splits one series into polylines. Example: P1 P2 break P3 P4 P5 gives two items with
        // index 0 and 1. A segment left with a single distinct point is dropped, and index does
        // not advance for it.
        ArrayList items = null;
        int index = 0;

        SeriesBase baseSeries = series.getSource();
        BezierPathBuilder trackPoints = null;
        int totalPoints = baseSeries.size();
        LatLng lastCoordinate = null;

        for (int j = 0; j < totalPoints; ++j) {
            // A break in the source series ends the current polyline.
            if (baseSeries.isBreakAt(j)) {
                if (trackPoints != null && trackPoints.size() > 1) {
                    PolylineItem item = buildPolylineItem(trackPoints, series, index);

                    if (item != null) {
                        if (items == null) {
                            items = new ArrayList();
                        }

                        items.add(item);
                    }

                    // index advances for every segment of two or more points, even when
                    // buildPolylineItem returns null. Each segment of a series therefore gets its
                    // own key.
                    index++;
                }

                trackPoints = null;
                lastCoordinate = null;
            }

            if (baseSeries.isValidAt(j)) {
                LatLng currentLatLng = baseSeries.getLatLngAt(j);

                if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(currentLatLng.latitude, currentLatLng.longitude)) {
                    currentLatLng = CoordinateConverter.convert(currentLatLng.latitude, currentLatLng.longitude);
                }

                if (!isInvalidLatLng(currentLatLng)) {
                    if (lastCoordinate != null) {
                        if (currentLatLng.latitude == lastCoordinate.latitude && currentLatLng.longitude == lastCoordinate.longitude) {
                            // A point equal to the previous kept one is skipped, so consecutive
                            // repeats never add vertices.
                            continue;
                        }
                    }


                    if (trackPoints == null) {
                        trackPoints = new BezierPathBuilder();
                    }

                    trackPoints.addLatLng(currentLatLng);
                    lastCoordinate = currentLatLng;
                }
            }
        }

        if (trackPoints != null && trackPoints.size() > 1) {
            PolylineItem item = buildPolylineItem(trackPoints, series, index);

            if (item != null) {
                if (items == null) {
                    items = new ArrayList();
                }

                items.add(item);
            }
        }

        return items;
    }

    private PolylineItem buildPolylineItem(Track points, SeriesDescriptor series, int index) {
        // Processing applies only to enabled series when headingMode is Auto. The same flag
        // becomes isCurrent and part of the key, so switching mode replaces lines instead of
        // updating them.
        ArrayList pathPoints = null;
        boolean currentPath = series.isEnabled() && AppUtils.headingMode == HeadingMode.Auto;

        if (points.size() > 0) {
            // A single point is doubled so that a polyline can still be drawn.
            if (points.size() == 1) {
                BezierPathBuilder builder = new BezierPathBuilder();
                builder.addLatLng(points.latLngAt(0));
                builder.addLatLng(points.latLngAt(0));
                points = builder;
            }

            if (currentPath) {
                // The simplified track is adopted only if more than two points survive. Smoothing
                // runs either way.
                Track simplified = points.simplify(0.00005);

                if (simplified.size() > 2) {
                    points = simplified;
                }

                points = points.smooth(3);
            }

            if (points.size() > 0) {
                pathPoints = new ArrayList();

                // Smoothing may leave one point, which is doubled again for the same reason as
                // above.
                if (points.size() == 1) {
                    BezierPathBuilder builder = new BezierPathBuilder();
                    builder.addLatLng(points.latLngAt(0));
                    builder.addLatLng(points.latLngAt(0));
                    points = builder;
                }

                int count = points.size();

                for (int j = 0; j < count; j++) {
                    pathPoints.add(points.latLngAt(j));
                }
            }
        }

        PolylineItem item = null;

        if (pathPoints != null) {
            item = new PolylineItem();

            // Only the two named series get a color and width of 4. Any other name leaves both at
            // their zero defaults.
            if (series.getName().equals("path_current")) {
                item.color = ThemeColors.currentPathColor;
                item.width = 4;
            } else if (series.getName().equals("path_official")) {
                item.color = ThemeColors.officialPathColor;
                item.width = 4;
            }

            item.points = pathPoints;
            item.route = series;
            item.index = index;
            item.isCurrent = currentPath;
        }

        return item;
    }

    private ArrayList createMarkerItems(RunChartSeries series) {
        // Builds one marker per place and returns null when nothing is built. When the built-in
        // dot is active, meaning showing and not drawn, the icon_current place is skipped so the
        // location is not shown twice.
        ArrayList items = null;
        ArrayList<Place> places = series.getIcons();

        for (Place place : places) {
            if (isShowUserLocation() && place.getName().equals("icon_current")
                    && !isDrawn())
            {
                continue;
            }

            MarkerItem item = new MarkerItem();

            LatLng latLng = new LatLng(place.getRange().yValue, place.getRange().xValue);

            if (AppUtils.chinaGPSOffset) {
                if (CoordinateConverter.needsConversion(latLng.latitude, latLng.longitude)) {
                    latLng = CoordinateConverter.convert(latLng.latitude, latLng.longitude);
                }
            }


            item.position = latLng;
            String iconName = place.getIconFileName();

            // A named icon file is looked up through MapIcons; otherwise the place supplies its
            // own descriptor.
            if (iconName != null) {
                item.icon = MapIcons.descriptorByName(iconName);
            } else {
                item.icon = place.getIconAsset();

            }

            // Fixed places are centered on their point. Others anchor at the bottom middle, so the
            // image stands above the point.
            item.anchorX = 0.5f;

            if (place.isFixed()) {
                item.anchorY = 0.5f;
            } else {
                item.anchorY = 1.0f;
            }

            item.place = place;

            if (items == null) {
                items = new ArrayList();
            }

            items.add(item);
        }

        return items;
    }

    private void moveCamera(CameraUpdateHolder holder) {
        // A 1 ms animation moves the camera almost at once. Its callback sets cameraIdle true on
        // finish and false on cancel. Any exception is swallowed, so a failed move leaves
        // headingEnabled unchanged.
        try {
            map.animateCamera(holder.getUpdate(), 1, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    cameraIdle = true;
                }

                @Override
                public void onCancel() {
                    cameraIdle = false;
                }
            });

            invalidate();

            if (holder.isDone()) {
                headingEnabled = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registered only in TrackHeading. Each reading rotates the camera to the new bearing and
     * keeps target, zoom and tilt, but only once a done holder has enabled heading.
     */
    private final RunModel.HeadingListener compassListener = new RunModel.HeadingListener() {
        @Override
        void onHeading(float degrees) {
            if (map != null && headingEnabled) {
                CameraPosition position = map.getCameraPosition();
                CameraUpdateHolder holder = new CameraUpdateHolder(position.target,
                        position.zoom, position.tilt, degrees);
                moveCamera(holder);
            }
        }
    };

    private static final class PolylineItem {
        private Polyline polyline;
        private ArrayList points;
        private int color;
        private float width;
        private SeriesDescriptor route;
        private int index;
        private boolean isCurrent;

        /**
         * Combines the series key, the segment index and the A/B flag. Example: key r1, index 2,
         * current gives r1Index2A; a missing route or key gives Index0B for the first non-current
         * segment.
         */
        String getKey() {
            String key = "";

            if (route != null) {
                key = route.getKey();
            }

            if (key == null) {
                key = "";
            }

            key = AppUtils.formatString("%sIndex%d%s", key, index, (isCurrent ? "A" : "B"));
            return key;
        }
    }

    private static final class MarkerItem {
        private Marker marker;
        private LatLng position;
        private BitmapDescriptor icon;
        private float anchorX;
        private float anchorY;
        private Place place;

        String getKey() {
            // Uses the place's key. Two places sharing a key match the same drawn marker.
            return place.getKey();
        }
    }

    private static final class ClickableMapView extends MapView {
        ClickableMapView(Context context, GoogleMapOptions options) {
            super(context, options);
        }

        // The underlying map view may throw a NullPointerException on click; it is logged and the click consumed.
        @Override
        public boolean performClick() {
            try {
                return super.performClick();
            } catch (NullPointerException e) {
                ApplicationLog.logFormatted("GMSMapView.performClick", "exception, %s", e.toString());
                return true;
            }
        }
    }
}
