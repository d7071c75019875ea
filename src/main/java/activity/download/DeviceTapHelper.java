/*
 * Tracks tap counts reported in sensor packets and turns them into TapData events for listeners.
 * onPacket passes the count and time from type 103 MamPacket and type 102 MamSample packets that
 * have taps to recordTap, always under CrankType.DOUBLE. recordTap keeps one CodedValueAccumulator
 * per crank type inside the lock-guarded TapState. The first report only sets it up and registers
 * the DeviceTap capability; later reports that the accumulator accepts produce a DeviceTapData
 * with the accumulated total, which is remembered and posted through MainHandler.
 */
package activity.download;

import app.capability.CrankType;
import app.capability.SensorMessages;
import app.capability.TapData;
import app.capability.TimestampedEvent;
import app.collections.CodedValueAccumulator;
import app.log.LogHelper;
import app.mam.MamPacket;
import app.sample.MamSample;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceTapHelper extends CharacteristicHelper implements SensorMessages {

    // Tap data
    private static class DeviceTapData extends TimestampedEvent implements TapData {
        private final CrankType tapType;
        private final long accumulatedTaps;

        public DeviceTapData(long timestampMs, CrankType tapType, long accumulatedTaps) {
            super(timestampMs);
            this.tapType = tapType;
            this.accumulatedTaps = accumulatedTaps;
        }

        @Override
        public String toString() {
            return "DeviceTapData [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps
                    + "]";
        }
    }

    // helper state

    private static class TapState { // @GuardedBy("state")
        /**
         * Most recent TapData per crank type, replaced on each accepted update.
         */
        final Map lastTaps;

        /**
         * One accumulator per crank type, created on the first report for that type.
         */
        final Map accumulators;

        public TapState() {
            lastTaps = new HashMap();
            accumulators = new HashMap();
        }

    }

    // data
    private final CopyOnWriteArraySet listeners;

    private final TapState state;

    // CONSTRUCTOR

    public DeviceTapHelper(CharacteristicHelper.HelperHost host) {
        super(host);
        listeners = new CopyOnWriteArraySet();
        state = new TapState();

    }

    // low level processing

    private void notifyTapData(final TapData tapData) {
        LogHelper.verbose2("DT_Helper", "notifyDeviceTapData", tapData);

        // With no listeners nothing is posted; the event is still logged and kept in lastTaps.
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                // A registered listener makes this dispatch throw
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void recordTap(CrankType leftRight, long accumulatedTaps, long timeMs) {
        synchronized (state) {
            CodedValueAccumulator tapAccumulator = (CodedValueAccumulator) state.accumulators.get(leftRight);
            if (tapAccumulator == null) {
                // The first count only seeds the accumulator with its value and time (255 passed
                // as the third argument); no event is sent, so listeners hear nothing until a
                // second report.
                tapAccumulator = new CodedValueAccumulator(accumulatedTaps, timeMs, 255L);
                state.accumulators.put(leftRight, tapAccumulator);
                registerCapability(SensorMessages.MessageType.DeviceTap);
            } else if (tapAccumulator.update(accumulatedTaps, timeMs)) {
                TapData tapData = new DeviceTapData(timeMs, leftRight,
                        tapAccumulator.getAccumulated());
                state.lastTaps.put(leftRight, tapData);
                // Runs while the lock is held but only posts work, so listener code runs later on
                // the main thread, outside the lock.
                notifyTapData(tapData);
            }
        }
    }

    @Override
    public void onPacket(Packet packet) {

        switch (packet.getType()) {
            case 103:
                MamPacket mamPacket = (MamPacket) packet;
                if (mamPacket.hasTaps())
                    recordTap(CrankType.DOUBLE, mamPacket.getTapCount(), mamPacket.getTimeMs());
                break;
            case 102:
                MamSample mamSample = (MamSample) packet;
                if (mamSample.hasTaps())
                    recordTap(CrankType.DOUBLE, mamSample.getTapCount(), mamSample.getTimeMs());
                break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();

    }

}
