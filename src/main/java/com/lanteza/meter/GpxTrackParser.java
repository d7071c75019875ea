package com.lanteza.meter;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Imports GPX tracks and routes; per-point values are gathered between the start and end of each
 * point element and emitted at its end.
 */
final class GpxTrackParser extends FileImporter
 {
  /**
   * The extension tag names stay null unless parseFile finds the extension namespace;
   * equalsIgnoreCase(null) returns false, so those branches then never match.
   */
  private String cadenceTag;       // String!
                    // The GPX cadence tag used by this file (extension)
  private String tempTag;         // String!
                    // The GPX temperature tag used by this file (extension)
  private double  lat;            // Double
                    // The latitude of the current track point, 0 if not given
  private double  lon;            // Double
                    // The longitude of the current track point, 0 if not given
  private boolean timeMissing;    // Boolean
                    // Cleared once a track point time has been found
  private GpxDocument gpxDocument;  // GpxDocument!
                    // The document of the file being imported

  private boolean          inTrackPoint;     // Boolean
                      // Parsing the <rtept> or <trkpt> element
  private boolean          hasElevation;     // Boolean
                      // The elevation of this track point is available
  private double           elevation;        // Double
                      // The elevation of this track point
  private boolean          hasHeartRate;     // Boolean
                      // The heart rate tag has been seen
  private int              heartRate;        // Integer
                      // The heart rate of this track point
  private boolean          hasCadence;       // Boolean
                      // The cadence tag has been seen
  private int              cadence;          // Integer
                      // The cadence of this track point
  private Timestamp        lastTime;         // Timestamp!
                      // The time reported for this (current) sample
  private boolean          hasTemperature;   // Boolean
                      // A temperature value has been found
  private double           temperature;      // Double
                      // The most recent temperature
  private boolean          segmentStarted;   // Boolean
                      // Waiting for first track point in a segment
  private Timestamp        segmentStart;     // Timestamp!
                      // The start of the segment last started
  private Timestamp        segmentEnd;       // Timestamp!
                      // The end of the last segment finished
  private String heartRateTag;  // String!
                    // The GPX heart rate tag used by this file (extension)


                    // ############### Initialize #################
  
  
      /**
       * Initialize
       * 
       * Creates a new GpxTrackParser instance.
       * 
       */
        GpxTrackParser()
         {
          super();
          // Stays true until a time inside a point is found, and is reported only for non-route
          // imports.
          timeMissing = true; // Defaults
          gpxDocument = null; // Assume not known
          
          inTrackPoint = false;   // Assume not nested
          lat = 0.0;  lon = 0.0;  // Initialize
          hasElevation = false;   // Assume not present
          elevation = 0.0;        // Initialize
          hasHeartRate = false;   // Assume not present
          heartRate = 0;          // Initialize
          hasCadence = false;     // Assume not present
          cadence  = -1;          // Initialize
          hasTemperature = false; // Assume not present
          // Placeholder; the temperature is only read once hasTemperature is set.
          temperature = -200.0;   // Initialize
          lastTime = null;        // Initialize
          segmentStarted = false; // Assume not started
          segmentStart = null;    // Assume unknown
          segmentEnd = null;      // Assume unknown
          heartRateTag = null;    // Assume recording does not include heart rate
          tempTag = null;         // Most do not
          
          setEditable(true);
         }

       
     
     
                          // ################# XML Parser ###############
    

      /**
       * Handle XML Element Start
       * 
       * Invoked when the start of an element is reached.
       * 
       * @param uri The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
       * @param localName Local name (without prefix), or the empty string if Namespace processing is not being performed.
       * @param qName Qualified name (with prefix), or the empty string if qualified names are not available.
       * @param attrs The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
       * 
       */
        @Override
        void startElement(
             String uri,
             String localName,
             String qName,
             Attributes attrs)
         {
          super.startElement(uri,localName,qName,attrs);
          
              // ###### On "trkseg" Start a Segment ##### 
          if ((!isRouteOnly()) && qName.equalsIgnoreCase("trkseg"))
           {
            segmentStarted = true;
            startSegment();
           }

          else if (qName.equalsIgnoreCase("rtept") ||
                   qName.equalsIgnoreCase("trkpt"))
           {
            inTrackPoint = true;
            
                // ### Get Latitude ###
            int index = attrs.getIndex("lat");
            // A missing attribute gives 0.0, and a point with either coordinate at exactly 0 is
            // later dropped as having no position.
            lat = (index >= 0)? AppUtils.parseDoubleValue(attrs.getValue(index)) : 0.0;

                // ### Get Longitude ###
            index = attrs.getIndex("lon");
            lon = (index >= 0)? AppUtils.parseDoubleValue(attrs.getValue(index)) : 0.0;  
            
                // ### Reset Values ### 
            hasElevation = false;   // Default to not found
            hasHeartRate = false;   // Default
            hasCadence = false;     // Default not found
            hasTemperature = false; // Default not found
            lastTime = null;        // Clear last time
           }
          
              // ###### On Track Point Time #####
          else if (qName.equalsIgnoreCase("time"))
            setCollectText(true);
          
              // ###### On Elevation Tag #####
          else if (qName.equalsIgnoreCase("ele"))
            setCollectText(true);
          
              // ###### On Heart Rate Tag #####
          else if (qName.equalsIgnoreCase(heartRateTag))
            setCollectText(true);
          
              // ###### On Cadence Tag #####
          else if (qName.equalsIgnoreCase(cadenceTag))
            setCollectText(true);
          
              // ###### On Temperature Tag #####
          else if (qName.equalsIgnoreCase(tempTag))
            setCollectText(true);
         }
      
      /**
       * Detection is left to GpxFileDetector; the item is accepted only when it is recognised as
       * GPX.
       */
      boolean parseWith(
                    ImportItem item)
       {
        GpxFileDetector detector = new GpxFileDetector();
        return detector.isGpxFile(item);
       }

    
      /**
       * Handle XML Element End
       * 
       * Invoked when the end of an element is reached.
       * 
       * @param uri The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
       * @param localName Local name (without prefix), or the empty string if Namespace processing is not being performed.
       * @param qName Qualified name (with prefix), or the empty string if qualified names are not available.
       * 
       */
        @Override
        void endElement(
             String uri,
             String localName,
             String qName)
         {
          super.endElement(uri,localName,qName);

              // ###### On </trkseg> Stop the Segment #####
          if ((!isRouteOnly()) && qName.equalsIgnoreCase("trkseg"))
           {
            // The segment ends at the time of its last point; without a time, no stop state, event
            // or active time is added.
            segmentEnd = lastTime;
            if (segmentEnd != null)
             {
              double elapsed = segmentEnd.intervalSince(gpxDocument.getStartTime());
              addState(RecordingState.Stopped,elapsed);
              addEvent(AutoEvent.Stop,elapsed);
              if (segmentStart != null)
                addActiveTime(segmentEnd.intervalSince(segmentStart));
             }
           }

                // ###### On </rtept> or </trkpt> Add the Collected Point #####
          else if (qName.equalsIgnoreCase("rtept") ||
                   qName.equalsIgnoreCase("trkpt"))
           {
            inTrackPoint = false;  // Clear checking other tags
            if (!isRouteOnly())
             {
              // Points with a time use the timed adds and return, so they are never also added
              // untimed.
              if (lastTime != null)
               {
                double elapsed = lastTime.intervalSince(gpxDocument.getStartTime());
                if (lat != 0.0 && lon != 0.0)
                  addTimedCoordinate(lat,lon,elapsed);
                
                // An elevation of exactly 0 is kept only when zero altitude is allowed; values at
                // or below -9999 are always rejected.
                if (hasElevation &&
                    (elevation != 0.0 || allowsZeroAltitude()) &&
                     elevation > -9999.0)
                  addTimedAltitude(elevation,elapsed);
                
                if (hasHeartRate)
                  addHeartRate(heartRate,elapsed);
                
                if (hasCadence)
                  addCadence(cadence,-1,-1,elapsed);
                
                if (hasTemperature)
                  addTemperature(temperature,elapsed);
                
                return;
               }
             }

                    // Points without time
            if (lat != 0.0 && lon != 0.0)
              addCoordinate(lat,lon);
            if ((!isRouteOnly()) && hasElevation &&
                (elevation != 0.0 || allowsZeroAltitude()) &&
                 elevation > -9999.0)
              addAltitude(elevation);
           }
          
              // ###### On </time> Save the Time {first in a segment starts it}  #####
          else if (!isRouteOnly() && qName.equalsIgnoreCase("time"))
           {
            // Time tags outside a point, such as the metadata time, are ignored.
            if (inTrackPoint)  // Time tag of track point!
             {
              String timeValue = getCollectedText();
              if (timeValue != null)
               {
                // This is cleared even if the text does not parse; lastTime is then null and the
                // point is added untimed.
                timeMissing = false; // Clear indicator that time is missing!
                lastTime = AppUtils.parseTimestamp(timeValue,AppUtils.timestampFormat);
                // The first point time after a segment opens starts it. The paused time is the gap
                // since the previous segment ended, e.g. an end at 600 s and a start at 900 s give
                // 300 s.
                if (segmentStarted)
                 {
                  segmentStart = lastTime;
                  segmentStarted = false;
                  // If the first time does not parse, the segment still counts as started, but it
                  // gets no running state.
                  if (segmentStart != null)
                   {
                    double elapsedTime = segmentStart.intervalSince(gpxDocument.getStartTime());
                    addState(RecordingState.Running,elapsedTime);
                    addEvent(AutoEvent.Start,elapsedTime);
                    if (segmentEnd != null)
                      addPausedTime(segmentStart.intervalSince(segmentEnd));
                   }
                 }
               }
             }
           }
          
              // ###### On </ele> If Valid Save Elevation  #####
          else if (!isRouteOnly() && qName.equalsIgnoreCase("ele"))
           {
            if (inTrackPoint)  // Elevation tag of track point!
             {
              String elevationValue = getCollectedText();
              if (elevationValue != null)
               {
                Double elevationDouble = AppUtils.parseDouble(elevationValue);
                // Unparseable values leave the previous value and flag unchanged.
                if (elevationDouble != null)  // If valid
                 {
                  elevation = elevationDouble.doubleValue();
                  hasElevation = true;
                 }
               }
             }
           }
          
              // ###### On heart rate If Valid Save Heart Rate  #####
          else if (!isRouteOnly() && qName.equalsIgnoreCase(heartRateTag))
           {
            if (inTrackPoint)  // Tag of track point!
             {
              String heartRateValue = getCollectedText();
              if (heartRateValue != null)
               {
                Integer heartRateInteger = AppUtils.parseInteger(heartRateValue);
                if (heartRateInteger != null)  // If valid
                 {
                  heartRate = heartRateInteger.intValue();
                  hasHeartRate = true;
                 }
               }
             }
           }
          
              // ###### On Cadence If Valid Save Cadence  #####
          else if (!isRouteOnly() && qName.equalsIgnoreCase(cadenceTag))
           {
            if (inTrackPoint)  // Tag of track point!
             {
              String cadenceValue = getCollectedText();
              if (cadenceValue != null)
               {
                Integer cadenceInteger = AppUtils.parseInteger(cadenceValue);
                if (cadenceInteger != null)  // If valid
                 {
                  cadence = cadenceInteger.intValue();
                  hasCadence = true;
                 }
               }
             }
           }
          
              // ###### On Temperature If Valid Save Temperature  #####
          else if (!isRouteOnly() && qName.equalsIgnoreCase(tempTag))
           {
            if (inTrackPoint)  // Tag of track point!
             {
              String temperatureValue = getCollectedText();
              if (temperatureValue != null)
               {
                Double tempDouble = AppUtils.parseDouble(temperatureValue);
                if (tempDouble != null)  // If valid
                 {
                  temperature = tempDouble.doubleValue();
                  hasTemperature = true;
                 }
               }
             }
           }
         }

         
      /**
       * Parse File
       * 
       * Parses the file specified, or sets the error if it cannot be loaded as a GPX document.
       * 
       * @param file The GPX file to parse
       */
        @Override
        void parseFile(
                    File file)
         {
          // The document is loaded before the parse so that its start time and root attributes are
          // ready for the element callbacks.
          gpxDocument = new GpxDocument(getImportContext());
          boolean success = gpxDocument.load(file);
          if (success)
           {
            setShared(gpxDocument.isShared());

            prepareImport();

                // Get device details as encoded in document
            if (!isRouteOnly())
             {
              Timestamp startTime = gpxDocument.getStartTime();
              if (startTime != null)
                setStartTime(startTime,null);
              String decode = gpxDocument.getDeviceName();
              if (decode != null)
                setDeviceName(decode);
              decode = gpxDocument.getDeviceModel();
              if (decode != null)
                setDeviceModel(decode);
              decode = gpxDocument.getDeviceVersion();
              if (decode != null)
                setDeviceVersion(decode);
             }
            // Set even for route-only imports; the name may be null.
            setSourceName(gpxDocument.getDeviceName());

                // Find Garmin extensions from file
            AttributesSnapshot attributes = gpxDocument.getRootAttributes();
            if (attributes != null)
             {
              // Looks for a declaration of the extension namespace. Its prefix builds the
              // qualified tag names matched by qName, e.g. "xmlns:gpxtpx" gives "gpxtpx:hr".
              for (int i = 0; i < attributes.getLength(); i++)
                if (attributes.getValue(i).equalsIgnoreCase("http://www.garmin.com/xmlschemas/TrackPointExtension/v1"))
                 {
                  String qName = attributes.getQName(i);
                  // Index 6 skips "xmlns:". A default namespace declaration is not used, since its
                  // elements carry no prefix.
                  if (qName.startsWith("xmlns:"))
                   {
                    String prefix = AppUtils.substringFrom(qName,6);
                    heartRateTag = AppUtils.formatString("%s:hr",prefix);
                    cadenceTag   = AppUtils.formatString("%s:cad",prefix);
                    tempTag      = AppUtils.formatString("%s:atemp",prefix);
                   }
                 }
             }

                // Parse all data in file
            setSourceFile(file);
            // Drives the element callbacks; gpxDocument must still be set here because they read
            // its start time.
            super.parseFile(file);
            if (!isRouteOnly())
              setTimeMissing(timeMissing);
           }
          else
           {
            setError(gpxDocument.getError());
           }
          
           // Remove the instance to facilitate garbage collection
          gpxDocument = null; 
         }

    
    
                          // ################### Properties ################
    
  
                          // ## Format Accessor ##
      /**
       * Get Format
       * 
       * @return The format supported by the parser
       */
        @Override
        TrackFormat getFormat()
         { return TrackFormat.GPX; }
 }
