/*
 * Feeds a pedal monitor with simulated Pioneer power-meter messages, one per onSample call. A
 * nested packet source supplies raw 8-byte packets, either from a data file or from a built-in
 * table; each packet is decoded, and power payloads get their torque, speed and cadence
 * overwritten from ramp curves read at the sample's nanosecond time. handleCommand only sets
 * pending flags, and the next sample then sends one fixed response packet in place of a regular
 * packet. initHelper must run before samples arrive, because the monitor it creates is the only
 * receiver.
 */
package sim;

import android.content.Context;
import android.os.Environment;

import app.bike.AntSensorType;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import com.ralrevio.common.codecs.Decoder;
import pedal.PioneerPedalMonitor;
import app.units.Speed;
import packet.ManualZeroPacket;
import packet.PedalPayload;
import ppm.CrankLengthMessages;
import ppm.MagnetCalibMessages;
import ppm.PpmMessage;
import ppm.PpmMessages;
import ppm.ZeroCalibMessages;
import curve.Curve;
import curve.RampCurve;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Simulated Pioneer power meter.
 */
public class PioneerSimDevice extends SimDevice {

    /**
     * Connection parameters for this simulated sensor. The constructor's sensorInfo parameter
     * shadows this field, so the constructor passes on the caller's value, not this one.
     */
    public static final ConnectionParams sensorInfo = new DeviceInfoImpl(SensorType.BIKE_POWER, BikeModel.PIONEER_PM, "PIONEER-PM-1");

    /**
     * Target total power, ramping from 100 to 230 over 60000 units of the time passed to valueAt.
     */
    private final Curve powerCurve = new RampCurve(100.0, 230.0, 60000);


    /**
     * Cadence written into power payloads; it is truncated to int, so it steps from 30 up to 70.
     */
    private final Curve cadenceCurve = new RampCurve(30.0, 70.0, 20000);
    
    /**
     * Multiplier on a base of 60 for the speed field and the torque calculation; at 1.166 the
     * speed is 69.96, which is written as 69.
     */
    private final Curve ratioCurve = new RampCurve(1.0, 1.166, 10000);

    /**
     * Created lazily on the first sample that finds a helper, so the data file is looked up then
     * rather than at construction.
     */
    private PpmPacketSource packetSource = null;
    private PioneerPedalMonitor helper = null;
    /**
     * Set by handleCommand and cleared by simulateNextPacket after the matching response is sent;
     * the flags are checked zero, magnet, crank length, so at most one response goes out per
     * sample.
     */
    private boolean pendingZeroCalib = false;
    private boolean pendingMagnetCalib = false;
    private boolean pendingCrankLength = false;

    public PioneerSimDevice(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
        
    }
	
	/**
	 * Returns before the packet source is created when no helper is registered, so nothing is read
	 * from the file or table until initHelper has run.
	 */
	private void simulateNextPacket(long timeNanos ) {
        if (helper == null) {
            LogHelper.error("SIMDevicePioneer","simHelperPPM no helper");
            return;
        }
        
        if (packetSource == null) {
            packetSource = new PioneerSimDevice.PpmPacketSource();
        }

        // A pending response replaces this sample's regular packet. The flag is cleared even when
        // decoding gives null, so a failed decode drops the response instead of retrying it.
        if (pendingZeroCalib) {
            byte[] calibRespData = packetSource.zeroCalibPacket();
            ManualZeroPacket.ManualZeroResponse zeroCalibMsg = ZeroCalibMessages.decode(new Decoder(calibRespData), true);
            if (zeroCalibMsg != null) helper.onPacket(zeroCalibMsg);
            pendingZeroCalib = false;
            return;
        }

        if (pendingMagnetCalib) {
            byte[] calibRespData = packetSource.magnetCalibPacket();
            PpmMessage magnetCalibMsg = MagnetCalibMessages.decode(new Decoder(calibRespData), true);
            if (magnetCalibMsg != null) helper.onPacket(magnetCalibMsg);
            pendingMagnetCalib = false;
            return;
        }

        if (pendingCrankLength) {
            byte[] crankLenRespData = packetSource.crankLengthPacket();
            PpmMessage crankLenMsg = CrankLengthMessages.decode(new Decoder(crankLenRespData));
            if (crankLenMsg != null) helper.onPacket(crankLenMsg);
            pendingCrankLength = false;
            return;
        }

        byte[] data = packetSource.nextPacket();
        // Null from the source, after a file read error or at end of file, skips this sample
        // without sending anything.
        if (data == null) {
            return;
        }

        PpmMessage msg = PpmMessages.decode(new Decoder(data));
        // Packets the decoder cannot map to a message are dropped.
        if (msg == null) {
            return;
        }

        if (msg instanceof PedalPayload.Payload0) {
            // Set the torque so that its value results in the desired total power.
            PedalPayload.Payload0 pwrMsg = (PedalPayload.Payload0) msg;
            double power = powerCurve.valueAt(timeNanos);
            double ratio = ratioCurve.valueAt(timeNanos);
            int cadence = (int) cadenceCurve.valueAt(timeNanos);
            // Torque is power divided by the angular speed Speed reports for 60*ratio rpm, so
            // torque times that speed gives back the curve's power at the same speed written
            // below.
            double torque = power / Speed.fromRpm(60 * ratio).getRadiansPerSecond();
            double speed = 60*ratio;
            pwrMsg.setValues(torque, (int)speed, cadence);
        }

        // Every decoded message reaches the monitor; only Payload0 is rewritten, and others keep
        // their table or file values.
        helper.onPacket(msg);
	}



    /**
     * Pioneer output is driven only by samples, so ticks do nothing.
     */
    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
        simulateNextPacket(timeNanos);
    }

    @Override
    protected boolean handleCommand(Object command, byte[] data) {
        // command is compared with equals, so it must not be null; true marks one of these three
        // names as handled, and false is returned for anything else.
        if (command.equals("sendStartManualZeroCalibration")) {
            // start calibration. don't wait for completion.
            pendingZeroCalib = true;
            return true;
        }
        if (command.equals("sendEnterMagnetCalibMode")) {
            pendingMagnetCalib = true;
            return true;
        }
        if (command.equals("sendGetCrankLength")) {
            pendingCrankLength = true;
            return true;
        }
        return false;
    }

    @Override
    protected String getDeviceName() {
        return "SIMDevicePioneer";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        // Uses the left-pedal ANT type.
        helper = new PioneerPedalMonitor(AntSensorType.ANT_PIONEER_PM_L, device);
        registerHelper(helper);
    }

    /**
     * Simulated PPM events, read from a data file if present, else from built-in packets.
     */
    private static class PpmPacketSource {
        /**
         * Nine 8-byte packets, replayed in order and wrapped after the last whenever no data file
         * is open.
         */
        private final byte[][] simData = {
                { (byte) 0xf0, (byte) 0xd7, (byte) 0x0a, (byte) 0x59, (byte) 0x22, (byte) 0xbc, (byte) 0xb1, (byte) 0x55, },
                { (byte) 0xf1, (byte) 0x54, (byte) 0x32, (byte) 0x09, (byte) 0x88, (byte) 0x41, (byte) 0x9B, (byte) 0xF6, },
                { (byte) 0xf2, (byte) 0x27, (byte) 0x87, (byte) 0x42, (byte) 0x9D, (byte) 0x52, (byte) 0x84, (byte) 0xAE, },
                { (byte) 0xf3, (byte) 0x94, (byte) 0x0B, (byte) 0x5A, (byte) 0x25, (byte) 0xAB, (byte) 0xA1, (byte) 0x55, },
                { (byte) 0xf4, (byte) 0x43, (byte) 0x32, (byte) 0x09, (byte) 0x00, (byte) 0x45, (byte) 0x83, (byte) 0xF6, },
                { (byte) 0xf5, (byte) 0x07, (byte) 0x05, (byte) 0x80, (byte) 0x97, (byte) 0x4E, (byte) 0x8C, (byte) 0x9E, },
                { (byte) 0xf0, (byte) 0xd7, (byte) 0x0a, (byte) 0x59, (byte) 0x22, (byte) 0x77, (byte) 0x77, (byte) 0x77, },
                { (byte) 0xf1, (byte) 0x77, (byte) 0x77, (byte) 0x77, (byte) 0x7e, (byte) 0xfd, (byte) 0xfb, (byte) 0xf7, },
                { (byte) 0xf2, (byte) 0xef, (byte) 0xdf, (byte) 0xbf, (byte) 0x7e, (byte) 0xfd, (byte) 0xfb, (byte) 0xf7, },
        };

        /**
         * Next row of simData to return. In file mode it stays 0, because the file branch returns
         * before the increment.
         */
        private int packetIndex = 0; 


        /**
         * Stays null when the data file is absent or cannot be opened, which selects the built-in
         * table.
         */
        private BufferedInputStream fileStream = null;

        public PpmPacketSource() {
            // Looks for ppm_data.bin under the public external storage directory of type "ppm"; a
            // missing file is not an error.
            File ppmDataFile = new File(Environment.getExternalStoragePublicDirectory("ppm"), "ppm_data.bin");
            if (ppmDataFile.exists()) {
                try {
                    fileStream = new BufferedInputStream(new FileInputStream(ppmDataFile));
                } catch (FileNotFoundException e) {
                    LogHelper.error2("SIMDevicePioneer","PPMSimData file exists but not found", ppmDataFile);
                }
            }
        }

        private byte[] nextPacket() {
            if (fileStream != null) {
                try {
                    byte[] data = new byte[8];
                    // Reads one 8-byte record. A short read or end of file triggers one more read
                    // into the start of the buffer, and only -1 from that read gives null. The
                    // file is not rewound, so after end of file every later call returns null.
                    int numRead = fileStream.read(data, packetIndex, 8);
                    if (numRead != 8) {
                        packetIndex = 0;
                        numRead = fileStream.read(data, 0, 8);
                        if (numRead == -1) {
                            LogHelper.error("SIMDevicePioneer","getNextPPMPacketData unexpected EOF reading from PPM data file");
                            return null;
                        }
                    }
                    return data;
                } catch (IOException e) {
                    LogHelper.error("SIMDevicePioneer","getNextPPMPacketData could not read from PPM data file");
                    return null;
                }
            } else if (packetIndex == simData.length) {
                packetIndex = 0;
            }
            return simData[packetIndex++];
        }

        /**
         * Fixed bytes, decoded through ZeroCalibMessages; each call returns a new array.
         */
        private byte[] zeroCalibPacket() {
            return new byte[] {
                        (byte) 0xFF,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                    };
       }

        /**
         * Fixed bytes, decoded through MagnetCalibMessages.
         */
        private byte[] magnetCalibPacket() {
            return new byte[] {
                    (byte) 0x01,
                    (byte) 0x4C,
                    (byte) 0x06,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
            };
        }

        /**
         * Fixed bytes, decoded through CrankLengthMessages.
         */
        private byte[] crankLengthPacket() {
            return new byte[] {
                    (byte) 0xAC,
                    (byte) 0x02,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0x00,
                    (byte) 0x69,
            };
        }

    }
}
