package com.ralrevio.crux.sensor;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.track.CruxTrackCfg;

import app.link.ConnectionState;
import app.log.LogHelper;

/**
 * One sensor of the native track. Data that the app does not decode itself is handed to the native
 * sensor, which reports back through the Parent callbacks. Without the native library no native
 * sensor is created: data is dropped and values read as 0.
 */
public class CruxSensor extends CruxObject {

    /**
     * Implemented by the device that owns the sensor.
     */
    public interface Parent {

        void onCruxEvent(int eventType, int value, Object data);

        void onPacket(Packet packet);

        void onSendAntAckData(byte[] data);

        boolean onSendBtleReadData(int characteristic);

        boolean onSendBtleWriteData(int characteristic, byte[] data);
    }

    private static final String TAG = "CruxSensor";

    private final int mSensorId;

    private final CruxTrackCfg mCruxTrackCfg;

    private final Parent mParent;

    /**
     * @param id        the device id, for logs
     * @param antChannel the ANT channel, 255 for a BTLE sensor
     * @param cfg       the track configuration, read by sensor id
     * @param sensorId  the id of this sensor in the track
     */
    public CruxSensor(String id, int antChannel, CruxTrackCfg cfg, int sensorId, Parent parent) {
        mSensorId = sensorId;
        mCruxTrackCfg = cfg;
        mParent = parent;
        if (!CRUX_OK) {
            LogHelper.error2(TAG, "CruxSensor CRUX_NOT_OK", id);
            return;
        }
        initCppObj(create_cpp_obj(antChannel, cfg != null ? cfg.getCObj() : 0, sensorId));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        if (CRUX_OK) {
            destroy_cpp_obj(cppObj);
        }
    }

    public CruxTrackCfg getCruxTrackCfg() {
        return mCruxTrackCfg;
    }

    public int getSensorId() {
        return mSensorId;
    }

    public void addPacketAnt(long timeMs, byte[] data) {
        if (CRUX_OK) {
            add_packet_ant(mCppObj, timeMs, data);
        }
    }

    public void addPacketBtle(long timeMs, int characteristic, byte[] data) {
        if (CRUX_OK) {
            add_packet_btle(mCppObj, timeMs, characteristic, data);
        }
    }

    public void onPoll(long timeMs) {
        if (CRUX_OK) {
            on_poll(mCppObj, timeMs);
        }
    }

    public void setConnectionState(ConnectionState state) {
        if (CRUX_OK) {
            set_connection_state(mCppObj, state.getCode());
        }
    }

    public int getValueInt(int key) {
        return CRUX_OK ? get_value_int(mCppObj, key) : 0;
    }

    public float trainer_getValue(int key) {
        return CRUX_OK ? trainer_get_value(mCppObj, key) : 0;
    }

    public int manualzero_getManualZeroCalibrationResult() {
        return CRUX_OK ? manualzero_get_result(mCppObj) : 0;
    }

    /**
     * @return the target in the given slot, or null when the slot is empty
     */
    public CruxBikeRadarTarget radar_getBikeRadarTarget(int targetId) {
        if (!CRUX_OK) {
            return null;
        }
        long cObj = radar_get_target(mCppObj, targetId);
        return cObj != 0 ? new CruxBikeRadarTarget(cObj) : null;
    }

    // ----------------------------------------------------------------------------------------------
    // Called by the native sensor
    // ----------------------------------------------------------------------------------------------

    private void onCruxEvent(int eventType, int value, Object data) {
        mParent.onCruxEvent(eventType, value, data);
    }

    private void onPacket(int type, byte[] data) {
        final Packet packet = Packet.createPacket(type, data);
        if (packet != null) {
            mParent.onPacket(packet);
        }
    }

    private void onSendAntAckData(byte[] data) {
        mParent.onSendAntAckData(data);
    }

    private boolean onSendBtleReadData(int characteristic) {
        return mParent.onSendBtleReadData(characteristic);
    }

    private boolean onSendBtleWriteData(int characteristic, byte[] data) {
        return mParent.onSendBtleWriteData(characteristic, data);
    }

    private native long create_cpp_obj(int antChannel, long cfgCObj, int sensorId);

    private native void destroy_cpp_obj(long cppObj);

    private native void add_packet_ant(long cppObj, long timeMs, byte[] data);

    private native void add_packet_btle(long cppObj, long timeMs, int characteristic, byte[] data);

    private native void on_poll(long cppObj, long timeMs);

    private native void set_connection_state(long cppObj, int state);

    private native int get_value_int(long cppObj, int key);

    private native float trainer_get_value(long cppObj, int key);

    private native int manualzero_get_result(long cppObj);

    private native long radar_get_target(long cppObj, int targetId);
}
