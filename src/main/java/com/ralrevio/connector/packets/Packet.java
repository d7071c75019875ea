/*
 * Turns the raw bytes of one characteristic into a typed Packet subclass and records the type
 * code, wall-clock time and uptime on every packet at construction. createPacket picks a decoder
 * by numeric type in a switch. Most decoders receive a thread-local Decoder loaded with the bytes,
 * and a few receive the raw array. Cycling power measurements go through createCpmmPacket instead,
 * which chooses between a crank decoder and a wheel decoder. Both factories return null instead of
 * throwing when data is empty, the type is unhandled or a decoder fails, and they log the type and
 * a hex dump of the bytes.
 */
package com.ralrevio.connector.packets;

import app.deviceinfo.SystemIdPacket;
import app.deviceinfo.ModelNumberPacket;
import app.deviceinfo.SerialNumberPacket;
import app.deviceinfo.FirmwareRevisionPacket;
import app.deviceinfo.HardwareRevisionPacket;
import app.deviceinfo.SoftwareRevisionPacket;
import app.deviceinfo.ManufacturerNamePacket;

import general.DeviceNamePacket;
import general.AppearancePacket;
import general.ConnectionParametersPacket;
import general.SensorLocationPacket;

import app.dfu.DfuPacket;

import powerfeature.CyclingPowerFeaturePacket;

import powercontrol.CyclingPowerControlPointPacket;

import powermeasurement.CpmmPacket;
import powermeasurement.CpmmCrankPacket;
import powermeasurement.CpmmWheelPacket;

import app.packet.heartrate.HeartrateBroadcastPacket;

import app.rscm.RscmPacket;

import cyclingspeed.CscMeasurementPacket;

import battery.BatteryLevelPacket;
import battery.BatteryPowerStatePacket;
import battery.BatteryLevelStatePacket;

import fcpr.packet.FcprPacket;
import weightscale.WeightScaleControlPointPacket;
import app.crux.packets.FdPacket;
import custom_e005.CustomE005Packet;
import app.melraren.DcprResponsePacket;
import custom_e007.CustomE007Packet;
import custom_e009.CustomE009Packet;
import temperature.TemperaturePacket;
import custom_e00e.CustomE00EPacket;
import custom_e010.CustomE010Packet;
import custom_e011.CustomE011Packet;
import app.wifi.WifiPacket;
import custom_e019.CustomE019Packet;
import sharing.SharePacket;
import app.packet.ProgramNamePacket;
import app.packet.MeasurementPacket;
import app.packet.StatePacket;
import app.packet.TypePacket;
import app.packet.StateNamePacket;
import custom_e01c.Track;
import custom_e022.CustomE022Packet;
import custom_e023.CustomE023Packet;
import packet.gcudcp.CudcpPacket;
import custom_e027.CustomE027Packet;
import custom_e030.CustomE030Packet;
import custom_e036.CustomE036Packet;
import atcp.ProtocolPacket;
import app.packet.headwind.HeadwindPacket;
import custom_e039.CustomE039Packet;
import custom_e03b.CustomE03BPacket;

import app.util.HexUtils;

import ble.GattCharacteristicTypes;

import com.ralrevio.common.codecs.Decoder;

import app.time.DateValue;
import app.time.TimeUtils;

import app.log.LogHelper;

public abstract class Packet {

    public static class PacketDecodingError extends Exception {

        /**
         * A checked exception carrying only a message; createPacket never lets it escape, because
         * it catches every Exception.
         */
        public PacketDecodingError(String message) {
            super(message);
        }

    }

    /**
     * One Decoder per thread, created on first use with an empty buffer and reused by every
     * createPacket call on that thread, so repeated calls allocate no new Decoder.
     */
    private static final ThreadLocal<Decoder> decoderCache = new ThreadLocal<Decoder>() {
        @Override
        protected Decoder initialValue() {
            return new Decoder(new byte[0]);
        }
    };

    /**
     * Creates a packet of the given type from data.
     * <p>
     * NOTE: the Decoder used here is cached per thread and reused.
     */
    public static Packet createPacket(int type, byte[] data) {
        // Runs before the decoder is touched, so setData never receives a null or empty buffer
        // here.
        if (data == null || data.length == 0) {
            LogHelper.error3("Packet", "create", type, "empty data");
            return null;
        }

        Decoder decoder = decoderCache.get();
        // setData swaps the buffer and resets the cursor to zero, so each call starts at byte 0. A
        // decoder must finish reading before the next createPacket on the same thread replaces its
        // data.
        decoder.setData(data);

        try {
            switch (type) {
                // These types are accepted but produce no packet, and unlike the cases below they
                // log nothing.
                case 10904:
                case 10956:
                case 10962:
                case 10966:
                case 10968:
                case 10969:
                case 10970:
                    return null;

                case 0:
                    // Type 0 is logged as unknown at warning level and yields null.
                    LogHelper.warn("Packet", "create UNKNOWN");
                    return null;

                case 4621:
                case 5426:
                case 50921:
                case 55539:
                case 57366:
                case 57384:
                case 57391:
                    // These types are recognised but not decoded; the log names the characteristic
                    // through GattCharacteristicTypes before null is returned.
                    LogHelper.error2("Packet", "create packet not supported",
                            GattCharacteristicTypes.getCharacteristicName(type));
                    return null;

                case 10851:
                    // This type must go through createCpmmPacket, because its decoding depends on
                    // the maybeCrank flag that this method does not take; here it only reports an
                    // assertion failure.
                    LogHelper.assertFailed("Wrong function, use create_CPMM_Packet");
                    return null;

                case 5425:
                    // This decoder, and a few others below, take the raw data array instead of the
                    // cached decoder, so the decoder's cursor plays no part for them.
                    return DfuPacket.parse(data);
                case 10752:
                    return new DeviceNamePacket(decoder);
                case 10753:
                    return new AppearancePacket(decoder);
                case 10756:
                    return ConnectionParametersPacket.decode(decoder);
                case 10777:
                    return new BatteryLevelPacket(decoder);
                case 10778:
                    return new BatteryPowerStatePacket(decoder);
                case 10779:
                    return new BatteryLevelStatePacket(decoder);
                case 10787:
                    return new SystemIdPacket(decoder);
                case 10788:
                    return new ModelNumberPacket(decoder);
                case 10789:
                    return new SerialNumberPacket(decoder);
                case 10790:
                    return new FirmwareRevisionPacket(decoder);
                case 10791:
                    return new HardwareRevisionPacket(decoder);
                case 10792:
                    return new SoftwareRevisionPacket(decoder);
                case 10793:
                    return new ManufacturerNamePacket(decoder);
                case 10807:
                    return new HeartrateBroadcastPacket(data);
                case 10835:
                    return new RscmPacket(data);
                case 10843:
                    return new CscMeasurementPacket(decoder);
                case 10845:
                    return SensorLocationPacket.decode(decoder);
                case 10853:
                    return new CyclingPowerFeaturePacket(decoder);
                case 10854:
                    return CyclingPowerControlPointPacket.decode(decoder);
                case 57346:
                    return FcprPacket.parse(data);
                case 57347:
                    return new WeightScaleControlPointPacket(decoder);
                case 57348:
                    return new FdPacket(decoder);
                case 57349:
                    return CustomE005Packet.decode(decoder);
                case 57350:
                    return DcprResponsePacket.fromBytes(data);
                case 57351:
                    return CustomE007Packet.decode(decoder);
                case 57353:
                    return CustomE009Packet.decode(decoder);
                case 57355:
                    return TemperaturePacket.decode(decoder);
                case 57358:
                    return new CustomE00EPacket(decoder);
                case 57360:
                    return new CustomE010Packet(decoder);
                case 57361:
                    return CustomE011Packet.decode(decoder);
                case 57368:
                    return WifiPacket.decode(decoder);
                case 57369:
                    return CustomE019Packet.decode(decoder);
                case 57370:
                    return SharePacket.decode(decoder);
                case 57371:
                    return new ProgramNamePacket(decoder);
                case 57372:
                    return Track.decode(decoder);
                case 57373:
                    return new MeasurementPacket(decoder);
                case 57374:
                    return new StatePacket(decoder);
                case 57375:
                    return TypePacket.read(decoder);
                case 57376:
                    return new StateNamePacket(decoder);
                case 57378:
                    return CustomE022Packet.decode(decoder);
                case 57379:
                    return CustomE023Packet.decode(decoder);
                case 57380:
                    return CudcpPacket.parse(decoder);
                case 57383:
                    return CustomE027Packet.decode(decoder);
                case 57392:
                    return CustomE030Packet.decode(decoder);
                case 57398:
                    return CustomE036Packet.decode(decoder);
                case 57399:
                    return ProtocolPacket.decode(decoder);
                case 57400:
                    return HeadwindPacket.decode(decoder);
                case 57401:
                    return CustomE039Packet.decode(decoder);
                case 57403:
                    return CustomE03BPacket.decode(decoder);

                default:
                    // Any type not listed reports an assertion failure with the type code and
                    // returns null.
                    LogHelper.assertFailed(type);
                    return null;
            }
        } catch (Exception e) {
            // Every exception from a decoder, including reads past the end of the buffer, ends
            // here: the type, message and full hex of the data are logged, the stack trace is
            // printed, and null is returned.
            LogHelper.error4("Packet", "create", type, e.getMessage(), HexUtils.toHexString(data));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cycling power measurements are decoded here rather than in createPacket; maybeCrank
     * selects which of the two decoders is used.
     */
    public static CpmmPacket createCpmmPacket(byte[] data, boolean maybeCrank) {
        // data must not be null, because its length is read before the try block; an empty array
        // is logged and yields null.
        if (data.length == 0) {
            LogHelper.error("Packet", "create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
            return null;
        }

        // A fresh Decoder is made here instead of the thread-local one, so each call creates an
        // instance and raises the shared Decoder counter.
        Decoder decoder = new Decoder(data);

        try {
            CpmmPacket packet;
            // true routes to the crank decoder and false to the wheel decoder; the flag is not
            // checked against the bytes here.
            if (maybeCrank)
                packet = CpmmCrankPacket.create(decoder);
            else
                packet = CpmmWheelPacket.create(decoder);
            return packet;
        } catch (Exception e) {
            LogHelper.error3("Packet", "create_CPMM_Packet", e.getMessage(), HexUtils.toHexString(data));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Type code the packet was created for; isType compares against it.
     */
    final private int type;

    public int getType() {
        return type;
    }

    /**
     * Wall-clock milliseconds from DateValue.nowMs, unless the three-argument constructor supplies
     * a value.
     */
    final private long timeMs;

    /**
     * Milliseconds from TimeUtils.uptimeMs, or a value given by the caller through the
     * two-argument or three-argument constructor; it is kept separately from timeMs.
     */
    private final long uptime;

    public long getUptime() {
        return uptime;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    /**
     * @return the time the packet was created
     */
    public long getTimeMs() {
        return timeMs;
    }

    /**
     * Reads both clocks at construction, so timeMs and uptime record when the packet object was
     * built, not when its bytes were received.
     */
    protected Packet(int type) {
        this.type = type;
        this.timeMs = DateValue.nowMs();
        this.uptime = TimeUtils.uptimeMs();
    }

    /**
     * Lets a subclass keep an uptime captured earlier, while the wall-clock time is still taken at
     * construction.
     */
    protected Packet(int type, long uptime) {
        this.type = type;
        this.timeMs = DateValue.nowMs();
        this.uptime = uptime;
    }

    /**
     * Takes both timestamps from the caller, for packets whose times are already known, so neither
     * clock is read.
     */
    protected Packet(int type, long timeMs, long uptime) {
        this.type = type;
        this.timeMs = timeMs;
        this.uptime = uptime;
    }

}
