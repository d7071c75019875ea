/*
 * Base class for helpers bound to one CruxSensor. It passes the host to the parent helper, keeps
 * the sensor for subclasses and provides an empty event hook that subclasses may override.
 */
package app.crux.helpers;

import activity.download.CharacteristicHelper;

import com.ralrevio.crux.sensor.CruxSensor;

public abstract class CruxHelperBase extends CharacteristicHelper {

    private final CruxSensor sensor;

    protected CruxHelperBase(CruxSensor sensor, HelperHost helperHost) {
        super(helperHost);
        this.sensor = sensor;
    }

    public CruxSensor getSensor() {
        return sensor;
    }

    public void onCruxEvent(int scope, int eventId, Object event) {
    }
}
