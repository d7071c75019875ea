/*
 * Base layout for the app's map views, holding map settings shared by all views and the per-view
 * state that subclasses build on. Tracking mode, map type and vendor live in static fields.
 * initMapSettings loads them from the settings row with key 1, and the save methods write them
 * back, each first passing through a resolve step that applies feature tiers or forces Google.
 * create picks an offline view when internet access is off and a Google view otherwise. Both
 * lifecycle listener interfaces forward into overridable event hooks, whose names are appended per
 * view to a weak map for dumpMapViews.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.WeakHashMap;

abstract class MapViewBase extends RelativeLayout
        implements MeterActivity.ActivityLifecycleListener, LifecycleFragment.LifecycleListener {
    /**
     * Process-wide defaults until initMapSettings replaces them from the database.
     */
    private static TrackingMode mapMode = TrackingMode.TrackRoute;
    private static MapType mapType = MapType.Standard;
    private static DeviceVendor mapVendor = DeviceVendor.Apple;
    /**
     * Maps each live view to a comma-joined history of its lifecycle events, with weak keys so
     * views can be collected. It is null until initMapSettings runs, so that call must come before
     * any lifecycle event or dumpMapViews.
     */
    private static WeakHashMap instances;

    private boolean drawn;
    private boolean initialized;
    private ThemedTextView noLocationsView;
    /**
     * Time of the latest attach, cleared on detach; showNoLocations measures its five-second wait
     * from here and does nothing while it is null.
     */
    private Timestamp lastLocationFix;
    private boolean attachedOnce;
    /**
     * Set in initView; when false, canShowMap falls back to checking for a valid current
     * coordinate.
     */
    private boolean mapAllowed;
    private boolean trafficEnabled;
    private boolean mapStyle;
    private GridOverlay gridOverlay;
    private ThemedTextView internetOffView;
    private boolean compassEnabled;
    private MapType currentMapType;
    private TrackingMode trackingMode;
    private boolean showUserLocation;
    /**
     * Weak so the view does not keep its context reachable; getOwnerContext yields null once it is
     * collected, and each caller checks for that.
     */
    private final WeakReference contextRef;
    private WeakReference listenerRef;
    private RunChartSeries currentSeries;
    private boolean suspended;

    MapViewBase(Context context) {
        super(context);
        this.contextRef = new WeakReference(context);
    }

    boolean isDrawn() {
        return drawn;
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * Logs every live view as a hex identity hash followed by its lifecycle history, for example
     * create, start, resume.
     */
    static void dumpMapViews() {
        ApplicationLog.logLine("MapView dumpMapViews");
        for (MapViewBase view : (Set<MapViewBase>) instances.keySet()) {
            if (view != null) {
                ApplicationLog.logFormatted("MapView dumpMapViews", "0x%x, %s", System.identityHashCode(view), instances.get(view));
            }
        }
    }

    abstract FloatRect createRange();

    /**
     * Heading mode needs the MapHeading feature tier; without it the route mode is used instead.
     */
    private static TrackingMode resolveTrackingMode(TrackingMode mode) {
        if (mode == TrackingMode.TrackHeading && !FeatureGate.checkTier(Feature.MapHeading)) {
            return TrackingMode.TrackRoute;
        } else {
            return mode;
        }
    }

    /**
     * Ignores its argument: every vendor resolves to Google.
     */
    private static DeviceVendor resolveVendor(DeviceVendor vendor) {
        return DeviceVendor.Google;
    }

    /**
     * Internet access being off picks the offline view. The choice is made once here, while
     * onMeasure keeps checking the same setting to show its notice.
     */
    static MapViewBase create(Context context) {
        if (UserActivity.isInternetAccessOff()) {
            MapViewBase mapView = new OfflineMapView(context);
            mapView.initView();
            return mapView;
        } else {
            MapViewGoogle mapView = new MapViewGoogle(context);
            mapView.initView();
            return mapView;
        }
    }

    /**
     * The resolved mode, not the requested one, is both cached and stored, so a heading request
     * without the tier saves TrackRoute.
     */
    static void saveMapMode(TrackingMode mode) {
        mapMode = resolveTrackingMode(mode);
        SQLStatement stmt = new SQLStatement("UPDATE settings SET mapMode=? WHERE key=1");
        stmt.bindInt(mapMode.getCode());
        stmt.stepWithRetry(false);
        stmt.close();
    }

    /**
     * Unlike the other settings, traffic has no static copy, and isTrafficEnabled reads the column
     * on every call. The notification sent is the vendor-changed one.
     */
    static void saveTrafficEnabled(boolean enabled) {
        SQLStatement stmt = new SQLStatement("UPDATE settings SET mapTrafficEnabled=? WHERE key=1");
        stmt.bindBoolean(enabled);
        stmt.stepWithRetry(false);
        stmt.close();
        EventHub.publish("MapVendorChangedNotification");
    }

    /**
     * Terrain without the GoogleMaps tier is cached and stored as Standard, and then listeners are
     * told the type changed.
     */
    static void saveMapType(MapType type) {
        mapType = resolveMapType(type);
        SQLStatement stmt = new SQLStatement("UPDATE settings SET appMapType=? WHERE key=1");
        stmt.bindInt(mapType.getCode());
        stmt.stepWithRetry(false);
        stmt.close();
        EventHub.publish("MapTypeChangedNotification");
    }

    /**
     * Since resolveVendor always returns Google, every call runs the Google hook and stores
     * Google's code.
     */
    static void saveMapVendor(DeviceVendor vendor) {
        mapVendor = resolveVendor(vendor);
        if (mapVendor == DeviceVendor.Google) {
            onGoogleVendor();
        }

        SQLStatement stmt = new SQLStatement("UPDATE settings SET mapVendor=? WHERE key=1");
        stmt.bindInt(mapVendor.getCode());
        stmt.stepWithRetry(false);
        stmt.close();
        EventHub.publish("MapVendorChangedNotification");
    }

    /**
     * Builds the offline notice on the first call and adds it centered; later calls find it set
     * and do nothing. This matters because onMeasure calls this on every pass.
     */
    private void showInternetOffView() {
        if (internetOffView == null) {
            Context context = getOwnerContext();
            if (context != null) {
                internetOffView = new ThemedTextView(context);
                internetOffView.setBackgroundColor(ThemeColors.overlayBackground);
                internetOffView.setGravity(Gravity.CENTER);
                internetOffView.setStyle(AppUtils.systemFont(16.0F, false));
                internetOffView.setText(AppUtils.localizedString("InternetAccessOffTitle"));
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                internetOffView.setLayoutParams(params);
                addView(internetOffView);
            }
        }
    }

    /**
     * Hides rather than removes, so showNoLocations can reuse the same view.
     */
    private void hideNoLocations() {
        if (noLocationsView != null) {
            noLocationsView.setVisibility(GONE);
        }
    }

    /**
     * Worked case: attached three seconds ago gives an elapsed 3.0, below 5.0, so nothing shows.
     * At six seconds the notice is created once, then made visible on this and later calls.
     */
    private void showNoLocations() {
        // only shown once the view has been attached for at least five seconds
        if (lastLocationFix != null && !(-lastLocationFix.intervalSinceNow() < 5.0)) {
            if (noLocationsView == null) {
                Context context = getOwnerContext();
                if (context != null) {
                    noLocationsView = new ThemedTextView(context);
                    noLocationsView.setBackgroundColor(ThemeColors.overlayBackground);
                    noLocationsView.setGravity(Gravity.CENTER);
                    noLocationsView.setStyle(AppUtils.boldSystemFont(36.0F, false));
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    noLocationsView.setLayoutParams(params);
                    addView(noLocationsView);
                }
            }

            noLocationsView.setText(AppUtils.localizedString("MapNoLocations"));
            noLocationsView.setVisibility(VISIBLE);
        }
    }

    /**
     * Resolved on read as well as on save, so a tier lost after saving still downgrades heading
     * mode.
     */
    static TrackingMode getMapMode() {
        return resolveTrackingMode(mapMode);
    }

    static boolean isTrafficEnabled() {
        SQLStatement stmt = new SQLStatement("SELECT mapTrafficEnabled FROM settings WHERE key=1");
        stmt.step();
        boolean enabled = stmt.columnBoolean();
        stmt.close();
        return enabled;
    }

    static MapType getMapType() {
        return resolveMapType(mapType);
    }

    /**
     * Runs the Google hook on every read, as saveMapVendor does.
     */
    static DeviceVendor getMapVendor() {
        DeviceVendor vendor = resolveVendor(mapVendor);
        if (vendor == DeviceVendor.Google) {
            onGoogleVendor();
        }

        return vendor;
    }

    /**
     * Only onMapReady must be implemented; the other callbacks default to doing nothing, and
     * getZoom defaults to 0.
     */
    abstract static class MapListener {

        void onUserInteraction(MapViewBase v) {
        }

        abstract void onMapReady(MapViewBase v);

        void onMapClicked(MapViewBase v) {
        }

        void onZoomChanged(float f) {
        }

        float getZoom() {
            return 0.0F;
        }

        void onCameraMoved(double latitude, double longitude, float zoom, float bearing, float tilt) {
        }
    }

    private static final class GridOverlay extends BaseGraphView {
        /**
         * Grid lines are 20 dp apart, converted to pixels once when the class loads.
         */
        private static final float GRID_SPACING = AppUtils.dpToPx(20.0F);
        private Paint paint;
        private float strokeWidth;
        private Path path;

        GridOverlay(Context context) {
            super(context);
            this.initPaint(context);
        }

        private void initPaint(Context context) {
            this.strokeWidth = AppUtils.dpToPx(1.0F);
            this.paint = new Paint();
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.strokeWidth);
            this.paint.setColor(ThemeColors.gridLine);
            this.paint.setAntiAlias(true);
            this.path = new SafePath();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            FloatRect rect = this.getBounds();
            float left = rect.getLeft();
            float right = rect.getRight();
            float top = rect.getTop();
            float bottom = rect.getBottom();
            // Reset on each draw so lines from earlier frames do not pile up in the path.
            this.path.reset();

            float y;
            // Worked case with a spacing of 20 px, a 1 px stroke, top 0 and bottom 100: lines fall
            // at y = 21, 41, 61 and 81. No line is drawn on the top edge, and the loop stops
            // before the bottom.
            for (y = top + this.strokeWidth + GRID_SPACING; y < bottom; y += GRID_SPACING) {
                this.path.moveTo(left, y);
                this.path.lineTo(right, y);
            }

            float x;
            // Vertical lines follow the same rule, from the left edge to just before the right.
            for (x = left + this.strokeWidth + GRID_SPACING; x < right; x += GRID_SPACING) {
                this.path.moveTo(x, top);
                this.path.lineTo(x, bottom);
            }

            canvas.drawPath(this.path, this.paint);
        }
    }

    boolean isAttachedOnce() {
        return attachedOnce;
    }

    /**
     * Returns the type unchanged, except that Terrain without the GoogleMaps tier becomes
     * Standard.
     */
    static MapType resolveMapType(MapType type) {
        if (type == MapType.Terrain && !FeatureGate.checkTier(Feature.GoogleMaps)) {
            type = MapType.Standard;
        }
        return type;
    }

    TrackingMode getTrackingMode() {
        return trackingMode;
    }

    boolean isShowUserLocation() {
        return showUserLocation;
    }

    /**
     * Sets the defaults for a new view. The map is allowed when a run is active, a run is being
     * viewed or forceMapEnabled is set.
     */
    void initView() {
        this.compassEnabled = true;
        this.currentMapType = MapType.Standard;
        this.trackingMode = TrackingMode.TrackRoute;
        this.mapAllowed = RunModel.isActive() || RunModel.isViewingRun() || AppUtils.forceMapEnabled;
        this.setBackgroundColor(ThemeColors.mapBackground);
        this.initialized = true;
    }

    void createMap() {
    }

    /**
     * With no map allowance, the map can still show once location services are on and the current
     * coordinate is valid; a null coordinate gives false.
     */
    boolean canShowMap() {
        if (this.mapAllowed) {
            return true;
        } else {
            CoordinateConverter ts = RunModel.getCurrentCoordinate();
            return ts != null && AppUtils.useLocationServices && CoordinateConverter.isValidCoordinate(ts.getLatitude(), ts.getLongitude());
        }
    }

    void onDestroyEvent() {
        this.logLifecycle("destroy");
    }

    TrackingMode getCurrentTrackingMode() {
        return this.trackingMode;
    }

    void onStartEvent() {
        this.logLifecycle("start");
    }

    void onCreateEvent(Bundle savedInstanceState) {
        this.logLifecycle("create");
    }

    void moveCameraTo(double latitude, double longitude, float zoom, float bearing, float tilt) {
    }

    void onLowMemoryEvent() {
    }

    void onResumeEvent() {
        this.logLifecycle("resume");
    }

    void setMapType(MapType mapType) {
        this.currentMapType = mapType;
    }

    void releaseMapView() {
    }

    void setTrackingMode(TrackingMode trackingMode) {
        this.trackingMode = trackingMode;
    }

    void onSaveStateEvent(Bundle outState) {
    }

    void setTrafficEnabled(boolean trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
    }

    /**
     * With the no-locations message off, or with a non-empty series, the notice is hidden and the
     * series kept. A null or empty series with the message on shows the notice and keeps the
     * previous series.
     */
    void onUserLocationUpdated(FloatPoint location, RunChartSeries series) {
        if (!AppUtils.showNoLocationsMessage || series != null && !series.isEmpty()) {
            this.hideNoLocations();
            this.currentSeries = series;
        } else {
            this.showNoLocations();
        }

    }

    void setMapStyle(boolean mapStyle) {
        this.mapStyle = mapStyle;
    }

    void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    void markDrawn() {
        this.drawn = true;
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    /**
     * Controls and gestures of the vendor map; a view without one has none to switch.
     */
    void setZoomControlsEnabled(boolean enabled) {
    }

    void setShowsBuildings(boolean enabled) {
    }

    void setZoomEnabled(boolean enabled) {
    }

    void setScrollEnabled(boolean enabled) {
    }

    void setRotateEnabled(boolean enabled) {
    }

    void setShowUserLocation(boolean showUserLocation) {
        this.showUserLocation = showUserLocation;
    }

    /**
     * Same rule as onUserLocationUpdated, except that invalid bounds leave both the notice and the
     * stored series untouched.
     */
    void onMapRegionChanged(FloatRect bounds, RunChartSeries series) {
        if (!AppUtils.showNoLocationsMessage || series != null && !series.isEmpty()) {
            if (!bounds.isInvalid()) {
                this.hideNoLocations();
                this.currentSeries = series;
            }
        } else {
            this.showNoLocations();
        }

    }

    void onPauseEvent() {
        this.logLifecycle("pause");
    }

    void setListener(MapListener listener) {
        this.listenerRef = new WeakReference(listener);
    }

    /**
     * Same decision written the other way round: the notice shows only when the message is on and
     * there are no items.
     */
    void updateMapItems(RunChartSeries mapItems) {
        if (AppUtils.showNoLocationsMessage && (mapItems == null || mapItems.isEmpty())) {
            this.showNoLocations();
        } else {
            this.hideNoLocations();
            this.currentSeries = mapItems;
        }
    }

    Context getOwnerContext() {
        return this.contextRef != null ? (Context) this.contextRef.get() : null;
    }

    /**
     * Clears the weak reference once its listener has been collected, so later calls return null
     * at the first check.
     */
    MapListener getListener() {
        if (this.listenerRef == null) {
            return null;
        } else {
            MapListener listener = (MapListener) this.listenerRef.get();
            if (listener == null) {
                this.listenerRef = null;
            }

            return listener;
        }
    }

    /**
     * Reads the columns in SELECT order, so the mode and type reads must stay in this order. Each
     * call replaces the instances map, dropping any recorded histories.
     */
    static void initMapSettings() {
        ApplicationLog.logDebug("ABMapView init");
        SQLStatement stmt = new SQLStatement("SELECT mapMode, appMapType, mapVendor FROM settings WHERE key=1");
        stmt.step();
        mapMode = TrackingMode.fromCode(stmt.columnInt());
        mapType = MapType.fromCode(stmt.columnInt());
        // the stored vendor is skipped; Google is always used
        mapVendor = DeviceVendor.Google;
        stmt.skipColumn();
        stmt.close();
        onGoogleVendor();
        instances = new WeakHashMap();
    }

    private static void onGoogleVendor() {
    }

    static void resetStatics() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds the grid overlay and the map when the view is initialized or on its first attach;
        // the grid removed on detach is added again here on reattach.
        if (this.initialized || !this.attachedOnce) {
            Context context = this.getOwnerContext();
            if (context != null) {
                this.gridOverlay = new GridOverlay(context);
                this.addView(this.gridOverlay);
            }

            this.createMap();
        }

        // Restarts the five-second wait before the no-locations notice on each attach.
        this.lastLocationFix = Timestamp.now();
        if (!this.attachedOnce) {
            this.attachedOnce = true;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the fix time stops showNoLocations from acting while detached.
        this.lastLocationFix = null;
        // Map release and grid removal happen only for an initialized view, and before the
        // superclass detaches it.
        if (this.initialized) {
            this.releaseMapView();
            if (this.gridOverlay != null) {
                this.removeView(this.gridOverlay);
                this.gridOverlay = null;
            }
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Checks internet access on every measure pass; showInternetOffView adds its notice only
        // once.
        if (UserActivity.isInternetAccessOff()) {
            this.showInternetOffView();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void logLifecycle(String function) {
        // Worked case: a view whose history is create becomes create, start after a start event;
        // an empty or missing history takes the name alone.
        String history = (String) instances.get(this);
        if (AppUtils.isNullOrEmpty(history)) {
            history = function;
        } else {
            history = history + ", " + function;
        }

        instances.put(this, history);
    }

    @Override
    public void onCreated(Bundle savedInstanceState) {
        // Both listener interfaces forward to the same handlers; both low-memory callbacks go to
        // onLowMemoryEvent.
        this.onCreateEvent(savedInstanceState);
    }

    @Override
    public void onStarted() {
        this.onStartEvent();
    }

    @Override
    public void onResumed() {
        this.onResumeEvent();
    }

    @Override
    public void onPaused() {
        this.onPauseEvent();
    }

    @Override
    public void onStopped() {
        this.onStopEvent();
    }

    @Override
    public void onDestroyed() {
        this.onDestroyEvent();
    }

    @Override
    public void onActivityLowMemory() {
        this.onLowMemoryEvent();
    }

    @Override
    public void onSavingState(Bundle instanceState) {
        this.onSaveStateEvent(instanceState);
    }

    @Override
    public void onActivityStarted() {
        this.onStartEvent();
    }

    @Override
    public void onActivityResumed() {
        this.onResumeEvent();
    }

    @Override
    public void onActivityPaused() {
        this.onPauseEvent();
    }

    @Override
    public void onActivityStopped() {
        this.onStopEvent();
    }

    @Override
    public void onActivityDestroyed() {
        this.onDestroyEvent();
    }

    @Override
    public void onLowMemory() {
        this.onLowMemoryEvent();
    }

    @Override
    public void onActivitySaveState(Bundle outState) {
        this.onSaveStateEvent(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.onCreateEvent(savedInstanceState);
    }

    /**
     * Reached from both onStopped and onActivityStopped.
     */
    void onStopEvent() {
        this.logLifecycle("stop");
    }
}
