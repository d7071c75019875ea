/*
 * Describes a simulated device on the SIM transport by adding a BikeModel to the base connection
 * parameters. The model decides the capabilities, and it is saved to and read back from JSON under
 * the "model" key.
 */
package app.bike;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.link.SensorType;
import app.link.Transport;

/**
 * Parameters of a simulated device: a product and a name, which tells two simulations of one
 * sensor type apart.
 */
public class DeviceInfoImpl extends ConnectionParams {

    private static final String S_MODEL = "model";

    private final BikeModel model;

    public DeviceInfoImpl(SensorType sensorType, BikeModel model, String deviceName) {
        super(Transport.SIM, sensorType, deviceName);
        this.model = model;
    }

    protected DeviceInfoImpl(JSONObject json) throws JSONException {
        super(json);
        // BikeModel.valueOf throws IllegalArgumentException when the stored name matches no
        // constant.
        this.model = BikeModel.valueOf(json.getString(S_MODEL));
    }

    @Override
    protected Collection capabilities() {
        return ConnectionCapabilities.capabilitiesFor(model);
    }

    @Override
    public String typeName() {
        return "SIM-" + getDeviceName();
    }

    @Override
    public BikeModel getDevice() {
        return model;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(S_MODEL, model.name());
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Equality adds the device name to the base check. The model takes no part in it, nor in
        // hashCode below.
        return super.equals(o) && ((DeviceInfoImpl) o).getDeviceName().equals(getDeviceName());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + getDeviceName().hashCode();
    }

    @Override
    public String toString() {
        return "SimConnectionParams [" + super.toString() + " " + model + "]";
    }
}
