/*
 * Fans location and timing events out to a fixed set of location processors and exposes their
 * readings. The constructor registers seven processors both in a list, whose order is the order in
 * which events reach them, and in a map keyed by ProcessorType that the getters use. onUpdate
 * sends a start event and then the current RunModel location, onDataChanged sends the location and
 * then a stop event, and dispatchLocation filters out-of-order fixes against the last accepted
 * one. The list, map and last location are static, so each new manager replaces them for all
 * instances.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

final class LocationProcessorManager {

    private static ArrayList processors;
    private static Map processorsByType;
    private static CoordinateConverter lastLocation;
    LocationProcessorManager() {
        super();
        processors = new ArrayList();
        processorsByType = new HashMap();

        register(new StopDetector(), ProcessorType.LPStopDetection);
        register(new LivePaceSpeedometer(), ProcessorType.LPSpeedometer);
        register(new ClimbTracker(), ProcessorType.LPAltimeter);
        register(new LpCullProcessor(), ProcessorType.LPCull);
        register(new AllProcessor(), ProcessorType.LPAll);
        register(new AppTerminationHandler(), ProcessorType.LPBadGPSTime);
        register(new GpsStatusTracker(), ProcessorType.LPGPS);

        // Clearing lastLocation means the first fix after construction goes to every processor.
        lastLocation = null;
    }

    /**
     * A key registered twice would keep only the later processor in the map, while the list would
     * hold both.
     */
    private void register(LocationProcessor processor, ProcessorType key) {
        processors.add(processor);
        processorsByType.put(key, processor);
    }
    void reset() {
        for (LocationProcessor processor : (ArrayList<LocationProcessor>) processors)
            processor.reset();
    }

    /**
     * release calls unregister on each processor in registration order; the list and map keep
     * their entries.
     */
    void release() {
        for (LocationProcessor processor : (ArrayList<LocationProcessor>) processors)
            processor.unregister();
    }

    /**
     * Each getter below returns the result of its processor call unchanged, or a default of 0,
     * 0.0, false or null when no processor is registered for its type.
     */
    double getStopThreshold() {
        StopDetector processor = (StopDetector) processorsByType.get(ProcessorType.LPStopDetection);
        double result = 0.0;
        if (processor != null) result = processor.getElapsedTime();
        return result;
    }
    boolean isStopDetected() {
        StopDetector processor = (StopDetector) processorsByType.get(ProcessorType.LPStopDetection);
        boolean running = false;
        if (processor != null) running = processor.isStopped();
        return running;
    }
    /**
     * The three altitude getters read getClimb, getGrade and getLongAltitude of the same
     * ClimbTracker instance.
     */
    Double getAltitude() {
        ClimbTracker processor = (ClimbTracker) processorsByType.get(ProcessorType.LPAltimeter);
        Double result = null;
        if (processor != null) result = processor.getClimb();
        return result;
    }
    Double getAltitudeSmoothed() {
        ClimbTracker processor = (ClimbTracker) processorsByType.get(ProcessorType.LPAltimeter);
        Double result = null;
        if (processor != null) result = processor.getGrade();
        return result;
    }
    Double getAltitudeRaw() {
        ClimbTracker processor = (ClimbTracker) processorsByType.get(ProcessorType.LPAltimeter);
        Double result = null;
        if (processor != null) result = processor.getLongAltitude();
        return result;
    }
    /**
     * The four speed getters read the long and short minimum and maximum rates of one
     * LivePaceSpeedometer.
     */
    Double getSpeed() {
        LivePaceSpeedometer processor = (LivePaceSpeedometer) processorsByType.get(ProcessorType.LPSpeedometer);
        Double result = null;
        if (processor != null) result = processor.getLongRateMin();
        return result;
    }
    Double getSpeedSmoothed() {
        LivePaceSpeedometer processor = (LivePaceSpeedometer) processorsByType.get(ProcessorType.LPSpeedometer);
        Double result = null;
        if (processor != null) result = processor.getLongRateMax();
        return result;
    }
    Double getSpeedRaw() {
        LivePaceSpeedometer processor = (LivePaceSpeedometer) processorsByType.get(ProcessorType.LPSpeedometer);
        Double result = null;
        if (processor != null) result = processor.getRateMin();
        return result;
    }
    Double getSpeedAccuracy() {
        LivePaceSpeedometer processor = (LivePaceSpeedometer) processorsByType.get(ProcessorType.LPSpeedometer);
        Double result = null;
        if (processor != null) result = processor.getRateMax();
        return result;
    }
    double getBadGpsTimeValue() {
        AppTerminationHandler processor = (AppTerminationHandler) processorsByType.get(ProcessorType.LPBadGPSTime);
        double value = 0.0;
        if (processor != null) value = processor.getElapsed();
        return value;
    }
    int getGpsFixCount() {
        GpsStatusTracker processor = (GpsStatusTracker) processorsByType.get(ProcessorType.LPGPS);
        int value = 0;
        if (processor != null) value = processor.getGpsStatus();
        return value;
    }

    /**
     * The start event reaches every processor before the current location does; a null location is
     * skipped.
     */
    void onUpdate(int event, Timestamp bootTime, Timestamp time, Timestamp bootStart, double duration) {
        for (LocationProcessor processor : (ArrayList<LocationProcessor>) processors)
            processor.onStart(event, bootTime, time, bootStart, duration);

        CoordinateConverter coordinate = RunModel.getLocation();
        if (coordinate != null) dispatchLocation(coordinate);
    }

    private void dispatchLocation(CoordinateConverter coordinate) {
        if (coordinate != null) {
            if (lastLocation != null) {
                RecordingState result = RunModel.getState();

                // If timeSince returns 2.0 the fix goes to every processor and becomes the
                // reference; -0.5 reaches only processors that accept older locations, and -2.0 is
                // also logged.
                double lastTime = coordinate.timeSince(lastLocation);
                if (lastTime >= 0.0) {
                    for (LocationProcessor processor : (ArrayList<LocationProcessor>) processors) processor.onLocation(coordinate, result);

                    // lastLocation is replaced only by a fix with a non-negative delta, so an
                    // older fix never becomes the reference.
                    lastLocation = coordinate;
                } else {
                    // an older location only goes to processors that accept it
                    for (LocationProcessor processor : (ArrayList<LocationProcessor>) processors) {
                        if (processor.acceptsOlderLocations()) processor.onLocation(coordinate, result);
                    }

                    if (lastTime < -1.0)
                        ApplicationLog.logFormatted("LPManager _locationManagerDidUpdateToLocation", "delta=%f", lastTime);
                }
            } else {
                // The first fix has nothing to compare with, so all processors get it.
                RecordingState stats = RunModel.getState();
                for (LocationProcessor processor : (ArrayList<LocationProcessor>) processors)
                    processor.onLocation(coordinate, stats);

                lastLocation = coordinate;
            }
        }
    }
    /**
     * The location goes out before onStop, so processors handle the final fix before their stop
     * callback.
     */
    void onDataChanged(Timestamp bootTime) {
        CoordinateConverter coordinate = RunModel.getLocation();
        if (coordinate != null) dispatchLocation(coordinate);

        for (LocationProcessor processor : (ArrayList<LocationProcessor>) processors)
            processor.onStop(bootTime);
    }

    /**
     * Single fixes pass through the same ordering filter as the other entry points.
     */
    void onLocation(CoordinateConverter coordinate) {
        dispatchLocation(coordinate);
    }


    /**
     * Keys for processorsByType; byCode maps each integer code back to its constant, keeping the
     * first declared constant for a repeated code.
     */
    private enum ProcessorType {
        LPStopDetection(0),
        LPSpeedometer(1),
        LPAltimeter(2),
        LPCull(3),
        LPAll(4),
        LPBadGPSTime(5),
        LPGPS(6);

        private final int code;

        private static final SparseArray<ProcessorType> byCode = new SparseArray<>();

        static {
            for (ProcessorType element : EnumSet.allOf(ProcessorType.class))
                if (byCode.get(element.getCode()) == null) byCode.put(element.getCode(), element);
        }

        private ProcessorType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }
}
