/*
 * Decodes packets arriving from one pedal sensor and keeps its magnet status, sensor mode, magnet
 * calibration mode and a sample-reassembly state in one State object guarded by
 * synchronized(state). onPacket dispatches on the packet type number: status responses update
 * State through setters that then notify listeners, and payload types 296, 297 and 298 must arrive
 * in that order with one sequence number before they are combined into a Data sample of twelve
 * magnitudes and angles. Commands go out through the inherited writeCommand, and the connection
 * callbacks either query the sensor or reset State to its starting values.
 */
package pedal;

import activity.download.MainHandler;
import activity.download.WriteCommandFeature;
import app.bike.AntSensorType;
import app.capability.SensorMessages;
import app.log.FormatUtils;
import app.log.LogHelper;

import pioneer.MagnetCalibrationMode;
import pioneer.MagnetStatus;
import pioneer.ManualZeroResult;
import pioneer.PedalMonitorData;
import pioneer.SensorMode;

import packet.AutoZeroPacket;
import packet.CrankLengthPacket;
import packet.MagnetCalibrationPacket;
import packet.MagnetStatusPacket;
import packet.ManualZeroPacket;
import packet.PedalPayload;
import packet.SensorModePacket;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import app.time.DateValue;
import app.time.TimeUtils;
import app.units.Power;
import app.units.Speed;

/**
 * Extends WriteCommandFeature, which supplies writeCommand, registerCapability and the connection
 * callbacks overridden below; each instance is bound to one sensor type for its lifetime.
 */
public final class PioneerPedalMonitor extends WriteCommandFeature implements SensorMessages {

    /**
     * Hands the command handler to the superclass and builds the log tag from the sensor's short
     * name; toString returns the same tag.
     */
    public PioneerPedalMonitor(AntSensorType sensorType, CommandHandler handler) {
        super(handler);
        device = sensorType;
        tag = "PioneerPedalMonitorHelper:" + device.getShortName();
    }

    private final String tag;
    private final AntSensorType device;

    /**
     * A copy-on-write set gives each posted runnable's iterator a snapshot, so clearListeners can
     * run while a delivery is pending without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<Void> listeners = new CopyOnWriteArraySet<>();

    /**
     * Single lock object for all decoding and mode state; setMagnetCalibrationMode is also called
     * while this lock is held, which works because Java monitors are reentrant.
     */
    private final State state = new State();

    /**
     * Treats bit 6 of a 7-bit value as a sign and the low six bits as a magnitude, then maps the
     * result to -1..1. Example: 70 (0x46) is above 63, so it becomes -(70 & 0x3f) = -6, giving
     * -6/63 ≈ -0.095; 63 gives 1.0; 64 gives 0.0.
     */
    private static float scale6(int value24) {
        if (value24 > 63) value24 = -1 * (value24 & 0x3f);
        return value24 / 63f;
    }

    /**
     * Same sign-and-magnitude decoding for a 4-bit nibble: bit 3 is the sign and the low three
     * bits are the magnitude over 7. Example: 10 (0xA) becomes -(10 & 7) = -2, giving -2/7 ≈
     * -0.286; 7 gives 1.0.
     */
    private static float scale3(int value24) {
        if (value24 > 7) value24 = -1 * (value24 & 0x7);
        return value24 / 7f;
    }

    /**
     * Snapshot of one complete three-packet cycle; it stores the arrays it is given as they are,
     * so processPayloadPacket2 passes it new or cloned arrays only.
     */
    private static class Data implements PedalMonitorData {
        private final long timestamp;
        private final double[] magnets;
        private final double[] angles;
        private final float[] normalComponents;
        private final float[] angleComponents;

        private final AntSensorType device;

        private final double crankLength;
        private final short power;
        private final short cadence;

        @Override
        public String toString() {
            return "PioneerPedalMonitor.Data [" + timestamp + " mags" + Arrays.toString(magnets) + " angles" + Arrays.toString(angles) + "]";
        }

        private Data(long timestamp, AntSensorType device, double crankLength, short power, short cadence, double[] magnets, double[] angles, float[] normalComponents, float[] angleComponents) {
            this.timestamp = timestamp;
            this.magnets = magnets;
            this.angles = angles;
            this.normalComponents = normalComponents;
            this.angleComponents = angleComponents;

            this.device = device;
            this.crankLength = crankLength;
            this.power = power;
            this.cadence = cadence;
        }
    }
    /**
     * These starting values are the same ones onNotConnected restores: magnet status 2,
     * calibration mode 0 and sensor mode 255, with sequence and step at -1 while no cycle has
     * started.
     */
    private static class State {
        int magnetStatus = 2;
        int magnetCalibrationMode = 0;
        /**
         * Last countdown read from payload 0 during calibration; setMagnetCalibrationMode zeroes
         * it for every listed mode except 3.
         */
        int countdown;
        int sensorMode = 255;
        /**
         * Sequence number of the cycle in progress; together with step (0, 1 or 2 for the last
         * part accepted), it decides whether payload parts 1 and 2 are taken.
         */
        int sequence = -1;
        int step = -1;
        PedalPayload.Payload0 payload0;
        PedalPayload.Payload1 payload1;
        ManualZeroResult lastPacket;
        AutoZeroPacket.AutoZeroStatus autoZeroStatus;
        PedalMonitorData data;
        /**
         * Working buffers of twelve scaled components, allocated on first use and fully
         * overwritten in each cycle, which is why Data receives clones of them.
         */
        float[] normalComponents;
        float[] angleComponents;
    }

    /**
     * Each notify method follows this pattern: it logs, returns without posting when no listener
     * is registered, and otherwise hands delivery to a runnable posted through MainHandler rather
     * than running it on the calling thread.
     */
    private void notifyConnectionStateChanged(final boolean connected) {
        LogHelper.verbose(tag, "notifyConnectionStateChanged connected=" + connected);
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    private void notifyMagnetStatus(final int magnetStatus) {
        LogHelper.verbose2(tag, "notifyMagnetStatus", MagnetStatus.describe(magnetStatus));
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    private void notifySensorMode(final int sensorMode) {
        LogHelper.verbose2(tag, "notifySensorMode", SensorMode.sensorModeName(sensorMode));
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    private void notifyCrankLength(final double crankLength) {
        LogHelper.verbose2(tag, "notifyCrankLength", crankLength);
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    private void notifyMagnetCalibrationMode(final int magnetCalibrationMode) {
        LogHelper.verbose2(tag, "notifyMagnetCalibrationMode", MagnetCalibrationMode.describe(magnetCalibrationMode));
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    private void notifyAutoZeroMode(final boolean support, final boolean enabled) {
        LogHelper.verbose3(tag, "notifyAutoZeroMode", support, enabled);
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(final ManualZeroResult packet) {
        LogHelper.verbose3(tag, "notifyManualZeroCalibrationResult", packet, packet);
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    /**
     * Receives null from processCoastingPacket to signal that no current sample exists.
     */
    private void notifyPedalMonitorData(final PedalMonitorData data) {
        LogHelper.verbose2(tag, "notifyPioneerPedalMonitorData", data);
        if( listeners.isEmpty() ) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    /**
     * Stores and notifies on every call, even when the status is unchanged, unlike
     * setMagnetCalibrationMode.
     */
    private void setMagnetStatus(final int magnetStatus) {
        synchronized (state) {
            state.magnetStatus = magnetStatus;
        }
        notifyMagnetStatus(magnetStatus);
    }

    /**
     * Like setMagnetStatus, always notifies; 255 is the value used while not connected.
     */
    private void setSensorMode(final int sensorMode) {
        synchronized (state) {
            state.sensorMode = sensorMode;
        }
        notifySensorMode(sensorMode);
    }


    /**
     * Skips both the update and the notification when the mode is unchanged, so repeated calls
     * with the same mode, for example on each countdown packet in mode 3, produce only a log line.
     */
    private void setMagnetCalibrationMode(int mode) {
        synchronized (state) {
            if (state.magnetCalibrationMode == mode) {
                LogHelper.verbose2(tag, "setMagnetCalibrationMode no change", MagnetCalibrationMode.describe(mode));
                return;
            }
            LogHelper.verbose2(tag, "setMagnetCalibrationMode", MagnetCalibrationMode.describe(mode));
            // Listed modes reset the countdown, so a new run entering mode 2 starts from zero and
            // only the move to mode 3 keeps the value counted so far.
            if (mode == 0
                    || mode == 1
                    || mode == 2
                    || mode == 4
                    || mode == 5
                    || mode == 255) {
                state.countdown = 0;
            }
            state.magnetCalibrationMode = mode;
        }
        notifyMagnetCalibrationMode(mode);
    }

    /**
     * Reports zero power, crank length, speed and cadence with the current wall-clock and uptime,
     * then drops the stored sample and sends listeners null. Sequence and step are left alone, so
     * a payload 1 or 2 from the cycle already in progress is still accepted.
     */
    private void processCoastingPacket() {
        LogHelper.verbose(tag, "processCoastingPacket");
        notifyPayload(DateValue.nowMs(), TimeUtils.uptimeMs(), 0, 0, 0, 0);
        synchronized (state) {
            state.data = null;
        }
        notifyPedalMonitorData(null);
    }

    private void processPayloadPacket0(final PedalPayload.Payload0 packet) {
        long timeMs = packet.getTimeMs();
        long uptime = packet.getUptime();
        synchronized (state) {
            // In calibration modes 2 and 3 the payload is read only for its countdown, and the
            // sequence and step are left untouched.
            int magnetCalibrationMode = state.magnetCalibrationMode;
            // while calibrating, the packet only carries the countdown
            if (magnetCalibrationMode == 2
                    || magnetCalibrationMode == 3) {
                state.countdown = packet.getCountdown();
                // Example: a countdown of 4 keeps mode 2, and 5 moves to mode 3. Once in mode 3,
                // later calls are no-ops because the mode is unchanged.
                if (state.countdown >= 5) {
                    setMagnetCalibrationMode(3);
                }
                return;
            }
            int sequence = packet.getSequence();
            // Only a repeat arriving while step is still 0 is dropped; a payload 0 with the same
            // sequence after step 1 or 2 passes this check and restarts the cycle at step 0.
            if (state.sequence == sequence && state.step == 0) {
                LogHelper.verbose2(tag, "processPayloadPacket0 duplicate", packet);
                return;
            }
            state.sequence = sequence;
            state.step = 0;

            // Kept for parts 1 and 2, which read its magnet bytes, crank length, speed and
            // cadence.
            state.payload0 = packet;
        }
        // Worked from this packet's fields alone, outside the lock: the raw speed is treated as
        // rpm and converted to radians per second, and Power.calcWatts combines it with the crank
        // length.
        double crankLength = packet.getCrankLength();
        double speed = Speed.fromRpm(packet.getSpeedRaw()).getRadiansPerSecond();
        notifyPayload(timeMs, uptime, Power.calcWatts(crankLength, speed), crankLength,
                speed, packet.getCadence());
    }

    /**
     * timeMs and uptime come from the payload 0 packet, or from the current clocks when called for
     * coasting.
     */
    private void notifyPayload(long timeMs, long uptime, final double power, final double crankLength, final double speed, final int cadence) {
        if (listeners.isEmpty()) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Void> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw new NullPointerException();
                }
            }
        });
    }

    /**
     * Accepted only directly after a payload 0 with the same sequence; a second payload 1 finds
     * step already at 1 and is dropped.
     */
    private void processPayloadPacket1(final PedalPayload.Payload1 packet) {
        synchronized (state) {
            // Check
            int sequence = packet.getSequence();
            if (state.sequence != sequence || state.step != 0) {
                LogHelper.verbose2(tag, "processPayloadPacket1 duplicate", packet);
                return;
            }
            state.sequence = sequence;
            state.step = 1;

            // The step has already moved to 1, so a following payload 2 passes its step check and
            // then stops at its own payload 0 check.
            if (state.payload0 == null) {
                LogHelper.verbose(tag, "processPayloadPacket1 no p0");
                return;
            }
            if (state.normalComponents == null) {
                state.normalComponents = new float[12];
            }
            // The twelve normal components come from six bytes, high nibble first: the three
            // magnet bytes of payload 0 and the first three angle bytes of this packet. Example:
            // nxb1 = 0x3A gives [0] = scale3(3) = 3/7 and [1] = scale3(10) = -2/7.
            int nxb1 = state.payload0.getMagnetByte0();
            int nxb2 = state.payload0.getMagnetByte1();
            int nyb1 = state.payload0.getMagnetByte2();

            int nxb3 = packet.getAngleByte0();
            int nxb4 = packet.getAngleByte1();
            int nxb5 = packet.getAngleByte2();

            // each byte holds two 4-bit components
            state.normalComponents[0] = scale3((nxb1 & 0xF0) >> 4);
            state.normalComponents[1] = scale3((nxb1 & 0x0F));
            state.normalComponents[2] = scale3((nxb2 & 0xF0) >> 4);
            state.normalComponents[3] = scale3((nxb2 & 0x0F));

            state.normalComponents[4] = scale3((nyb1 & 0xF0) >> 4);
            state.normalComponents[5] = scale3((nyb1 & 0x0F));
            state.normalComponents[6] = scale3((nxb3 & 0xF0) >> 4);
            state.normalComponents[7] = scale3((nxb3 & 0x0F));

            state.normalComponents[8] = scale3((nxb4 & 0xF0) >> 4);
            state.normalComponents[9] = scale3((nxb4 & 0x0F));
            state.normalComponents[10] = scale3((nxb5 & 0xF0) >> 4);
            state.normalComponents[11] = scale3((nxb5 & 0x0F));

            // Kept for part 2, which reads angle bytes 3 to 6 from it.
            state.payload1 = packet;
        }
    }

    /**
     * Accepted only directly after a payload 1 with the same sequence. It completes the cycle by
     * unpacking the angle components, building Data under the lock and notifying after the lock is
     * released.
     */
    private void processPayloadPacket2(final PedalPayload.Payload2 packet) {
        PedalMonitorData data;
        synchronized (state) {
            int sequence = packet.getSequence();
            if (state.sequence != sequence || state.step != 1) {
                LogHelper.verbose2(tag, "processPayloadPacket2 unexpected", packet);
                return;
            }
            state.sequence = sequence;
            state.step = 2;

            if (state.payload1 == null) {
                LogHelper.verbose(tag, "processPayloadPacket bad p1");
                return;
            }
            // All three prerequisites are checked, because step 1 can be reached without payload 0
            // and buffers from an earlier connection may remain.
            if (state.normalComponents == null) {
                LogHelper.verbose(tag, "processPayloadPacket bad normalComponents");
                return;
            }
            if (state.payload0 == null) {
                LogHelper.verbose(tag, "processPayloadPacket bad p0");
                return;
            }
            // Eleven bytes, four from payload 1 (bytes 3 to 6) and seven from this packet (bytes 7
            // to 13); the bits are read in this order.
            final int[] angleBytes = {
                    state.payload1.getAngleByte3(),
                    state.payload1.getAngleByte4(),
                    state.payload1.getAngleByte5(),
                    state.payload1.getAngleByte6(),
                    packet.getAngleByte7(),
                    packet.getAngleByte8(),
                    packet.getAngleByte9(),
                    packet.getAngleByte10(),
                    packet.getAngleByte11(),
                    packet.getAngleByte12(),
                    packet.getAngleByte13(),
            };
            if (state.angleComponents == null) {
                state.angleComponents = new float[12];
            }
            // unpack eleven bytes into twelve 7-bit components
            int j = 0;
            // Bytes 0 to 6 (56 bits) yield eight components and bytes 7 to 10 yield four more.
            // Each case joins the leftover low bits of the previous byte with the high bits of the
            // current one, and the low nibble of byte 10 is not used. Example, i = 1 with bytes
            // 0x81 and 0xFC: a = 0x01 << 6 = 64, b = 0xFC >> 2 = 63, a | b = 127, and scale6 gives
            // -1.0. Every part stays at or below 0x7F, so the byte casts never turn negative.
            for (int i = 0; i < 11; i++) {
                byte a;
                byte b;
                switch (i) {
                    case 0:
                    case 7:
                        state.angleComponents[j++] = scale6((angleBytes[i] & 0xFE) >> 1);
                        break;
                    case 1:
                    case 8:
                        a = (byte) ((angleBytes[i - 1] & 0x01) << 6);
                        b = (byte) ((angleBytes[i] & 0xFC) >> 2);
                        state.angleComponents[j++] = scale6((a | b));
                        break;
                    case 2:
                    case 9:
                        a = (byte) ((angleBytes[i - 1] & 0x03) << 5);
                        b = (byte) ((angleBytes[i] & 0xF8) >> 3);
                        state.angleComponents[j++] = scale6((a | b));
                        break;
                    case 3:
                    case 10:
                        a = (byte) ((angleBytes[i - 1] & 0x07) << 4);
                        b = (byte) ((angleBytes[i] & 0xF0) >> 4);
                        state.angleComponents[j++] = scale6((a | b));
                        break;
                    case 4:
                        a = (byte) ((angleBytes[i - 1] & 0x0F) << 3);
                        b = (byte) ((angleBytes[i] & 0xE0) >> 5);
                        state.angleComponents[j++] = scale6((a | b));
                        break;
                    case 5:
                        a = (byte) ((angleBytes[i - 1] & 0x1F) << 2);
                        b = (byte) ((angleBytes[i] & 0xC0) >> 6);
                        state.angleComponents[j++] = scale6((a | b));
                        break;
                    case 6:
                        a = (byte) ((angleBytes[i - 1] & 0x3F) << 1);
                        b = (byte) ((angleBytes[i] & 0x80) >> 7);
                        state.angleComponents[j++] = scale6((a | b));
                        // Byte 6 ends the 56-bit group, so its low seven bits form a whole
                        // component by themselves; j is 8 after i = 6 and 12 after i = 10.
                        state.angleComponents[j++] = scale6((angleBytes[i] & 0x7F));
                        break;
                }
            }
            // Converts each pair to polar form, with the normal component as the first atan2
            // argument. Example: nx = 3/7 and ny = 0 give magnitude ≈ 0.429 and angle π/2.
            double[] magnets = new double[12];
            double[] angles = new double[12];
            for (int k = 0; k < 12; k++) {
                double nx = state.normalComponents[k];
                double ny = state.angleComponents[k];
                magnets[k] = Math.sqrt(nx * nx + ny * ny);
                angles[k] = Math.atan2(nx, ny);
            }

            // The timestamp is the current time, not a packet time. Crank length, power and
            // cadence are recomputed from the stored payload 0 and narrowed to short, and the
            // component buffers are cloned because the next cycle overwrites them.
            state.data = new Data(DateValue.nowMs(), device, state.payload0.getCrankLength(),
                    (short) Power.calcWatts(state.payload0.getCrankLength(),
                            Speed.fromRpm(state.payload0.getSpeedRaw()).getRadiansPerSecond()),
                    (short) state.payload0.getCadence(),
                    magnets, angles,
                    state.normalComponents.clone(), state.angleComponents.clone());
            // Captured under the lock so the notification carries this cycle's object even if
            // another cycle replaces state.data first.
            data = state.data;
        }
        notifyPedalMonitorData(data);
    }

    /**
     * Returns only whether the write succeeded; the mode itself arrives later as packet type 292
     * and goes through setSensorMode.
     */
    public boolean sendGetSensorMode() {
        byte[] bytes = SensorModePacket.request();
        LogHelper.verbose2(tag, "sendGetSensorMode", FormatUtils.toHexString(bytes));
        return writeCommand("sendGetSensorMode", bytes);
    }

    /**
     * A successful write moves the mode to 4 when saving or 5 when discarding, and packet type 290
     * later brings it back to 0; a failed write goes straight to 0.
     */
    public boolean sendExitMagnetCalibMode(boolean save) {
        byte[] bytes = MagnetCalibrationPacket.exitCommand(save);
        LogHelper.verbose2(tag, "sendExitMagnetCalibMode save=" + save, FormatUtils.toHexString(bytes));
        if (writeCommand("sendExitMagnetCalibMode", bytes)) {
            if (save) setMagnetCalibrationMode(4);
            else setMagnetCalibrationMode(5);
            return true;
        } else {
            setMagnetCalibrationMode(0);
            return false;
        }
    }

    /**
     * The answer arrives as packet type 295, which onPacket passes to setMagnetStatus.
     */
    public boolean sendGetMagnetStatus() {
        byte[] bytes = MagnetStatusPacket.request();
        LogHelper.verbose2(tag, "sendGetMagnetStatus", FormatUtils.toHexString(bytes));
        return writeCommand("sendGetMagnetStatus", bytes);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Registers the capability, then queries the sensor mode, ends any calibration left running
     * without saving (mode 5, or 0 if the write fails), asks for the magnet status, and finally
     * notifies listeners.
     */
    @Override
    protected void onConnected() {
        LogHelper.verbose(tag, "onDeviceConnected");
        super.onConnected();
        registerCapability(MessageType.PioneerPedalMonitor);

        sendGetSensorMode();
        sendExitMagnetCalibMode(false);
        sendGetMagnetStatus();
        notifyConnectionStateChanged(true);
    }

    /**
     * Restores the starting modes through the setters, so listeners hear about each one (the
     * calibration mode only if it changed).
     */
    @Override
    protected void onNotConnected() {
        LogHelper.verbose(tag, "onDeviceNotConnected");
        super.onNotConnected();
        setSensorMode(255);
        setMagnetCalibrationMode(0);
        setMagnetStatus(2);
        // With step at -1, payloads 1 and 2 are dropped until a new payload 0 arrives; the
        // component buffers and state.data are kept.
        synchronized (state) {
            state.sequence = -1;
            state.step = -1;
            state.payload0 = null;
            state.payload1 = null;
        }
        notifyConnectionStateChanged(false);
    }

    /**
     * Dispatches on the type number and casts to the matching packet class; types 286, 288 and 293
     * are only logged, and unlisted types are ignored.
     */
    @Override
    public void onPacket(Packet pkt) {
        switch (pkt.getType()) {
            case 285: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                ManualZeroPacket.ManualZeroResponse manualZeroResult = (ManualZeroPacket.ManualZeroResponse) pkt;
                boolean different;
                synchronized (state) {
                    // lastPacket starts as null, so the first manual-zero response is always
                    // reported, and later identical ones are not.
                    different = !Objects.equals(state.lastPacket, manualZeroResult);
                    state.lastPacket = manualZeroResult;
                }
                if (different) notifyManualZeroCalibrationResult(manualZeroResult);
                break;
            }
            case 286: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                break;
            }
            case 287: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                AutoZeroPacket.AutoZeroStatus autoZeroStatus = (AutoZeroPacket.AutoZeroStatus) pkt;
                synchronized (state) {
                    state.autoZeroStatus = autoZeroStatus;
                }
                // The packet's enabled flag is passed as support and its active flag as enabled.
                notifyAutoZeroMode(autoZeroStatus.isAutoZeroEnabled(), autoZeroStatus.isAutoZeroActive());
                break;
            }
            case 288: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                break;
            }
            case 289: {
                MagnetCalibrationPacket.Ack magnetCalibrationAck = (MagnetCalibrationPacket.Ack) pkt;
                if (magnetCalibrationAck.isSuccess()) {
                    synchronized (state) {
                        // A success in mode 1 moves to mode 2, and in mode 2 it is ignored. In the
                        // other listed modes it sends exit without saving, which sets mode 5 if
                        // the write succeeds; modes not listed here are left unchanged.
                        switch (state.magnetCalibrationMode) {
                            case 1:
                                LogHelper.verbose4(tag, "processPacket OK", pkt, "in", MagnetCalibrationMode.describe(state.magnetCalibrationMode));
                                setMagnetCalibrationMode(2);
                                break;
                            case 2:
                                LogHelper.verbose5(tag, "processPacket OK", pkt, "in", MagnetCalibrationMode.describe(state.magnetCalibrationMode), "ignore");
                                break;
                            case 0:
                            case 3:
                            case 4:
                            case 5:
                            case 255: {
                                LogHelper.warn4(tag, "processPacket OK unexpected", pkt, "in", MagnetCalibrationMode.describe(state.magnetCalibrationMode));
                                sendExitMagnetCalibMode(false);
                                break;
                            }
                        }
                    }
                } else {
                    LogHelper.error4(tag, "processPacket FAILED", pkt, "in", MagnetCalibrationMode.describe(state.magnetCalibrationMode));
                    // A failed acknowledgement ends calibration without saving, whatever the
                    // current mode.
                    sendExitMagnetCalibMode(false);
                }
                break;
            }
            case 290: {
                synchronized (state) {
                    // Completes an exit started by sendExitMagnetCalibMode by moving from mode 4
                    // or 5 back to 0; the other listed modes only log.
                    switch (state.magnetCalibrationMode) {
                        case 5:
                        case 4:
                            LogHelper.verbose4(tag, "processPacket", pkt, "in", MagnetCalibrationMode.describe(state.magnetCalibrationMode));
                            setMagnetCalibrationMode(0);
                            break;
                        case 3:
                        case 2:
                        case 1:
                        case 255:
                            LogHelper.warn4(tag, "processPacket OK unexpected", pkt, "in", MagnetCalibrationMode.describe(state.magnetCalibrationMode));
                            break;
                        case 0: {
                            LogHelper.verbose5(tag, "processPacket", pkt, "in", MagnetCalibrationMode.describe(state.magnetCalibrationMode), "ignore");
                            break;
                        }
                    }
                }
                break;
            }
            case 291: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                MagnetCalibrationPacket.Status magnetCalibrationStatus = (MagnetCalibrationPacket.Status) pkt;
                // Only a status that is both valid and successful moves the mode to 2; anything
                // else leaves it unchanged.
                if (magnetCalibrationStatus.isValid() && magnetCalibrationStatus.isSuccess()) {
                    setMagnetCalibrationMode(2);
                }
                break;
            }
            case 292: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                SensorModePacket.SensorModeResponse sensorModePacket = (SensorModePacket.SensorModeResponse) pkt;
                setSensorMode(sensorModePacket.getSensorMode());
                break;
            }
            case 293: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                break;
            }
            case 294: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                // Forwarded to listeners only; payload samples use the crank length carried in
                // their own payload 0.
                double crankLength = ((CrankLengthPacket.CrankLengthResponse) pkt).getCrankLength();
                notifyCrankLength(crankLength);
                break;
            }
            case 295: {
                LogHelper.verbose2(tag, "processPacket", pkt);
                MagnetStatusPacket.MagnetStatusResponse magnetStatusPacket = (MagnetStatusPacket.MagnetStatusResponse) pkt;
                setMagnetStatus(magnetStatusPacket.getMagnetStatus());
                break;
            }
            // Types 296 to 298 are the three parts of one sample and must arrive in this order
            // with one sequence number; 299 reports coasting.
            case 296: {
                processPayloadPacket0((PedalPayload.Payload0) pkt);
                break;
            }
            case 297: {
                processPayloadPacket1((PedalPayload.Payload1) pkt);
                break;
            }
            case 298: {
                processPayloadPacket2((PedalPayload.Payload2) pkt);
                break;
            }
            case 299: {
                processCoastingPacket();
                break;
            }
        }
    }

    @Override
    public String toString() {
        return tag;
    }

}
