/*
 * Abstract base combining the characteristic helper with the sensor message types.
 */
package activity.download;

import app.capability.SensorMessages;

public abstract class AbstractFeature extends CharacteristicHelper implements SensorMessages {

    public AbstractFeature(HelperHost host) {
        super(host);
    }

}
