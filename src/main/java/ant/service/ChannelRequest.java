package ant.service;

import app.bike.AntConnectionParams;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.LowPrioritySearchTimeout;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What to open an ANT channel for: the network, the channel id searched for, period and
 * frequency. Discovery requests scan in the background for any device of their network.
 */
public class ChannelRequest {

    /** ANT+ and the private networks here all use 2457 MHz. */
    private static final int FREQUENCY = 57;

    /** 4 Hz, the message period of most ANT+ profiles. */
    private static final int DEFAULT_PERIOD = 8192;

    private static final AtomicInteger channelCount = new AtomicInteger();

    private final NetworkType networkType;
    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;
    private final int period;
    private final boolean discovery;
    private final int proximityLevel;
    private final int channelNumber = channelCount.getAndIncrement();

    private ChannelRequest(NetworkType networkType, int deviceNumber, int deviceType, int transmissionType,
                           int period, boolean discovery, int proximityLevel) {
        this.networkType = networkType;
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
        this.period = period;
        this.discovery = discovery;
        this.proximityLevel = proximityLevel;
    }

    static ChannelRequest antPlus(int level) {
        return new ChannelRequest(NetworkType.ANT_PLUS, 0, 0, 0, DEFAULT_PERIOD, true, level);
    }

    static ChannelRequest pioneer(int level) {
        return new ChannelRequest(NetworkType.PIONEER, 0, 0, 0, DEFAULT_PERIOD, true, level);
    }

    static ChannelRequest shimano(int level) {
        return new ChannelRequest(NetworkType.SHIMANO, 0, 0, 0, DEFAULT_PERIOD, true, level);
    }

    /** A channel to the one device of these params. */
    public static ChannelRequest fromParams(AntConnectionParams params) {
        return new ChannelRequest(params.getVendor(), params.getDeviceNumber(), params.getDeviceTypeId(),
                params.getTransmissionType(), periodOf(params.getVendor(), params.getDeviceTypeId()), false, 0);
    }

    /** Message periods of the ANT+ profiles that do not send at 4 Hz. */
    private static int periodOf(NetworkType networkType, int deviceType) {
        if (networkType != NetworkType.ANT_PLUS) return DEFAULT_PERIOD;
        switch (deviceType) {
            case 0x78: return 8070;  // heart rate
            case 0x79: return 8086;  // speed and cadence
            case 0x7a: return 8102;  // cadence
            case 0x7b: return 8118;  // speed
            case 0x7c: return 8134;  // stride
            case 11: return 8182;    // power
            default: return DEFAULT_PERIOD;
        }
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    /** Discovery channels scan in the background and need extended data to name what they hear. */
    public boolean requiresCapabilities() {
        return discovery;
    }

    public ChannelType getChannelType() {
        return ChannelType.BIDIRECTIONAL_SLAVE;
    }

    /** The channel id searched for; zeros are wildcards. */
    public ChannelId getDeviceNumber() {
        return new ChannelId(deviceNumber, deviceType, transmissionType);
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getPeriod() {
        return period;
    }

    public int getFrequency() {
        return FREQUENCY;
    }

    /** Discovery searches until stopped; device channels keep the radio's default. */
    public LowPrioritySearchTimeout getLowPrioritySearchTimeout() {
        return discovery ? LowPrioritySearchTimeout.MAX : null;
    }

    /** Proximity search level from 1 (nearest) to 10; 0 searches at any distance. */
    public int getProximityLevel() {
        return proximityLevel;
    }

    /** Number of this request in the process, which tells the logs of channels apart. */
    public int getChannelNumber() {
        return channelNumber;
    }

    @Override
    public String toString() {
        return "ChannelRequest [" + networkType + " " + getDeviceNumber() + " period=" + period
                + " discovery=" + discovery + " level=" + proximityLevel + "]";
    }
}
