/*
 * Holds the map screen's saved settings (map type and tracking mode) and drives a map view through
 * recording start and stop requests. Settings are saved by writeTo and restored by readFrom, and
 * every map type passes through MapViewBase.resolveMapType on both set and get. createView builds
 * the map view. Until its listener reports the map ready, start, startContinuous, startOnce and
 * stop only record a pending request, which onMapReady replays once and then clears.
 * onViewDetached drops the ready flag, so requests are deferred again until the next view reports
 * ready.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class MapPane extends SettingsPane implements JsonWritable {

   MapPane() {
      setMapType(MapType.Standard);
      mapMode = TrackingMode.TrackLocation;
   }

   TrackingMode getMapMode() { return mapMode; }
   MapType getMapType() { return MapViewBase.resolveMapType(mapType); }

   void setMapMode(TrackingMode mode) { mapMode = mode; }
   void setMapType(MapType type) { mapType = MapViewBase.resolveMapType(type); }

   // Settings save state in this class
   @Override public void writeTo(JsonWriter writer)
   {
      super.writeTo(writer);
      // Writes the map tab's code under the pane-id key; readFrom here reads back only the type
      // and mode keys.
      writer.encodeInt(ScreenTab.Map.getCode(), "kStopwatchPaneID");
      writer.encodeInt(getMapType().getCode(), "kMapType");
      writer.encodeInt(mapMode.getCode(), "kMapMode");
   }

   @Override boolean isReady() { return true; }

   @Override public void readFrom(JsonValueReader reader)
   {
      super.readFrom(reader);
      // The stored type goes through setMapType, so it is resolved exactly as any other assignment
      // is.
      setMapType(MapType.fromCode(reader.getInt("kMapType")));
      mapMode = TrackingMode.fromCode(reader.getInt("kMapMode"));
   }

   private final MapViewBase.MapListener mapListener = new MapViewBase.MapListener()
   {
      @Override void onMapReady(MapViewBase mapView)
      {
         ready = true;
         mapView.setShowUserLocation(false);
         mapView.setZoomControlsEnabled(true);
         mapView.setTrafficEnabled(MapViewBase.isTrafficEnabled());
         mapView.setMapType(getMapType());
         mapView.setTrackingMode(getMapMode());
         mapView.setShowsBuildings(true);
         mapView.setMapStyle(StopwatchSettings.isBlackBackground());

         // Only the location- and heading-following modes centre the view on the current position;
         // with no known location the region is left as it is.
         if (mapMode == TrackingMode.TrackLocation || mapMode == TrackingMode.TrackHeading)
         {
            final CoordinateConverter location = RunModel.getCurrentLocation();
            if (location != null)
            {
               mapView.onMapRegionChanged(ViewportUtils.fromPoint(FloatPoint.fromDoubles(location.getLatitude(), location.getLongitude()), false), null);
            }
         }

         // These calls run with ready already true, so they act on the view instead of being
         // deferred again. Once and OnlyOnce both replay as start(), so a deferred startOnce
         // starts tracking without its isShown check. pendingAction starts out null, which matches
         // no branch.
         if (pendingAction == RecordingMode.Once)
         {
            start();
         }
         else if (pendingAction == RecordingMode.OnlyOnce)
         {
            start();
         }
         else if (pendingAction == RecordingMode.Continuous)
         {
            startContinuous();
         }
         else if (pendingAction == RecordingMode.Stop)
         {
            stop();
         }

         // Cleared so that a later onMapReady, for example from a recreated view, does not repeat
         // the request.
         pendingAction = RecordingMode.None;
      }
   };

   @Override void onViewDetached() { ready = false; }

   @Override View createView(Context context, LifecycleFragment container, FragmentManager fragmentManager)
   {
      final MapViewBase mapView = MapViewBase.create(context);
      container.addListener(mapView);
      mapView.setListener(mapListener);
      return mapView;
   }

   @Override String getName() { return AppUtils.getString("TabMap"); }

   @Override String getTitle()
   {
      final String mapTypeNmae =
         getMapType() == MapType.Satellite ? AppUtils.getString("MapTypeSatellite") :
         getMapType() == MapType.Hybrid ? AppUtils.getString("MapTypeHybrid") :
         getMapType() == MapType.Terrain ? AppUtils.getString("MapTypeTerrain") :
         AppUtils.getString("MapTypeStandard");

      final String mapModeName =
         mapMode == TrackingMode.TrackRoute ? AppUtils.getString("Route") :
         mapMode == TrackingMode.Manual ? AppUtils.getString("ActivityZoneSetManual") :
         mapMode == TrackingMode.TrackHeading ? AppUtils.getString("Heading") :
         AppUtils.getString("Location");

      // The TrackRoute mode and the Satellite type give the Route string, a comma, then the
      // MapTypeSatellite string; any type or mode not listed falls back to the standard and
      // location strings.
      return AppUtils.format("%s, %s", mapModeName, mapTypeNmae);
   }

   @Override void startContinuous()
   {
      // While the map is not ready only the latest request is kept: calling start and then stop
      // before onMapReady leaves just Stop to replay.
      if (ready)
      {
         applyMapMode();
         if (hasView()) SessionReset.startTracking((MapViewBase) getView(), true);
      }
      else pendingAction = RecordingMode.Continuous;
   }

   @Override void start()
   {
      if (ready)
      {
         applyMapMode();
         if (hasView()) SessionReset.startTracking((MapViewBase) getView(), false);
      }
      else pendingAction = RecordingMode.Once;
   }

   @Override void startOnce()
   {
      if (ready)
      {
         applyMapMode();
         // When ready, tracking starts only while the pane is not shown; when not ready, the
         // request is stored as OnlyOnce.
         if (!isShown()) start();
      }
      else pendingAction = RecordingMode.OnlyOnce;
   }

   @Override void stop()
   {
      if (ready)
      {
         if (hasView()) SessionReset.stopTracking((MapViewBase) getView());
      }
      else pendingAction = RecordingMode.Stop;
   }

   @Override StopwatchSettingsPaneActivity.PaneActivityLink getSettings() { return new StopwatchSettingsPaneMapActivity.MapPaneArgs(); }

   private void applyMapMode()
   {
      // Pushes the stored tracking mode only when the pane is not shown and its view exists;
      // otherwise the view keeps its current mode.
      if (!isShown() && hasView()) ((MapViewBase) getView()).setTrackingMode(getMapMode());
   }

   /**
    * Set by onMapReady and cleared by onViewDetached; decides whether requests act now or wait in
    * pendingAction.
    */
   private boolean ready;
   private RecordingMode pendingAction;
   private MapType mapType;
   private TrackingMode mapMode;

   @Override JSONObject toJson()
   {
      final JSONObject json = new JSONObject();

      try
      {
         // Only the pane id goes into this JSON; map type and mode are not included.
         json.put("paneID", "map");
      }
      catch (JSONException e)
      {
      }

      return json;
   }

}
