/*
 * Builds a motion record from packets of type 103 whose activity type is X_COUNTING and posts it
 * to listeners on the main handler. processXMotion runs under the xMotionState lock: the first
 * packet creates a device time tracker and a counter accumulator, and later packets feed them. Up
 * to three optional payload counters are created when their field first appears and updated after
 * that; each counts 1024 units per second, so its accumulated total divided by 1024 gives seconds.
 * A new record is stored and published only when something was created or an update reported a
 * change.
 */
package activity.download;

import app.capability.ActivityType;
import app.capability.Orientation;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.capability.XMotionInfo;
import app.collections.CodedValueAccumulator;
import app.collections.WfTimestampTracker;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import app.mam.MamPacket;
import motion.MamPayload;
import app.time.DateValue;
import app.time.TimeUtils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class XMotionHelper extends CharacteristicHelper implements SensorMessages {

    private static final String TAG = "XMotion_Helper";

    public XMotionHelper(HelperHost host) {
        super(host);
    }

    private static class XMotionState {

        CodedValueAccumulator firstCounter; // delta = seconds * 1024
        CodedValueAccumulator secondCounter; // delta = seconds * 1024
        CodedValueAccumulator movingTimeCounter;

        CodedValueAccumulator thirdCounter;

        /**
         * Last published record.
         */
        XMotionInfo lastData;
        WfTimestampTracker macTimer;
        /**
         * Last packet seen; null means no packet has been processed yet, which triggers the
         * first-packet setup.
         */
        MamPacket lastPacket;
    }

    private final XMotionState xMotionState = new XMotionState();
    private final CopyOnWriteArraySet<Object> xMotionListeners = new CopyOnWriteArraySet<>();

    private void notifyXMotionListeners(final XMotionInfo data) {
        LogHelper.verbose2(TAG, "notifyXMotionData", data);
        // Returns without posting when no listener is registered.
        if (xMotionListeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = xMotionListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Published record; each time field is null when the packet that produced it lacked that
     * field.
     */
    private static class XMotionData extends TimestampedEvent implements XMotionInfo {

        private final long accumMotionCount;
        private final DateValue lastMotionDeviceTime;

        private final TimeUtils accumMovingTime;

        private final TimeUtils accumCorrectPosTime;
        private final TimeUtils accumIncorrectPosTime;

        private final Orientation deviceOrientation;

        public XMotionData(long timeMs, long accumMotionCount, DateValue lastMotionDeviceTime, TimeUtils accumMovingTime, TimeUtils accumCorrectPosTime, TimeUtils accumIncorrectPosTime, Orientation deviceOrientation) {
            super(timeMs);

            this.accumMotionCount = accumMotionCount; // MAM->Value
            this.lastMotionDeviceTime = lastMotionDeviceTime;

            this.accumMovingTime = accumMovingTime;

            this.accumCorrectPosTime = accumCorrectPosTime;
            this.accumIncorrectPosTime = accumIncorrectPosTime;

            this.deviceOrientation = deviceOrientation;
        }

        @Override
        public String toString() {
            return "XMotionData [accumCorrectPosTime=" + accumCorrectPosTime + " accumIncorrectPosTime=" + accumIncorrectPosTime + " accumMotionCount=" + accumMotionCount + " accumMovingTime=" + accumMovingTime + " deviceOrientation=" + deviceOrientation + " lastMotionDeviceTime=" + lastMotionDeviceTime + " " + getTimeMs() + "]";
        }
    }

    private void processXMotion(MamPacket packet) {

        final long now = packet.getTimeMs();
        boolean updated = false;

        MamPayload p = (MamPayload) packet.getPayload();

        synchronized (xMotionState) {

            // First packet: trackers are created from its counter and value, and the record is
            // published even if nothing else changes.
            if (xMotionState.lastPacket == null) {
                xMotionState.macTimer = new WfTimestampTracker(64000, 1024, "TXMAC_Helper");
                xMotionState.macTimer.update(packet.getCounter(), now);
                xMotionState.movingTimeCounter = new CodedValueAccumulator(packet.getValue(), now, packet.getMaxRollovers());
                updated = true;
            } else {
                // Later packets: |= runs every update rather than stopping at the first true, and
                // updated stays true if any of them reports a change.
                updated |= xMotionState.macTimer.update(packet.getCounter(), now);
                updated |= xMotionState.movingTimeCounter.update(packet.getValue(), now);
            }

            // Each optional counter follows the same pattern: created on its field's first
            // appearance, then updated.
            TimeUtils accumMovingTime = null;
            if (p.hasMovingTime()) {
                final int movingTimeValue = p.movingTimeValue();
                if (xMotionState.thirdCounter == null) {
                    xMotionState.thirdCounter = new CodedValueAccumulator(movingTimeValue, now, 0xFFFF);
                    updated = true;
                } else {
                    updated |= xMotionState.thirdCounter.update(movingTimeValue, now);
                }
                // Accumulated units over 1024 give seconds; for example 3072 gives 3 seconds.
                accumMovingTime = TimeUtils.fromSeconds(xMotionState.thirdCounter.getAccumulated() / 1024D);
            }

            TimeUtils accumCorrectPosTime = null;
            if (p.hasCorrectPos()) {
                final int correctPosValue = p.correctPosValue();
                if (xMotionState.firstCounter == null) {
                    xMotionState.firstCounter = new CodedValueAccumulator(correctPosValue, now, 0xFFFF);
                    updated = true;
                } else {
                    updated |= xMotionState.firstCounter.update(correctPosValue, now);
                }
                accumCorrectPosTime = TimeUtils.fromSeconds(xMotionState.firstCounter.getAccumulated() / 1024D);
            }

            TimeUtils accumIncorrectPosTime = null;
            if (p.hasIncorrectPos()) {
                final int incorrectPosValue = p.incorrectPosValue();
                if (xMotionState.secondCounter == null) {
                    xMotionState.secondCounter = new CodedValueAccumulator(incorrectPosValue, now, 0xFFFF);
                    updated = true;
                } else {
                    updated |= xMotionState.secondCounter.update(incorrectPosValue, now);
                }
                accumIncorrectPosTime = TimeUtils.fromSeconds(xMotionState.secondCounter.getAccumulated() / 1024D);
            }

            // Recorded before the check below, so the next packet takes the update path even if
            // this one published nothing.
            xMotionState.lastPacket = packet;

            if (updated) {
                // The motion count is the accumulated value of movingTimeCounter, which is fed
                // from packet.getValue; the device time comes from the timestamp tracker.
                final long xMotionCount = xMotionState.movingTimeCounter.getAccumulated();
                final DateValue xMotionMamTime = DateValue.fromMillis(xMotionState.macTimer.getCurrentDeviceTimeMs());
                final Orientation orientation = p.orientation();
                xMotionState.lastData = new XMotionData(now, xMotionCount, xMotionMamTime, accumMovingTime, accumCorrectPosTime, accumIncorrectPosTime, orientation);
                registerCapability(MessageType.XMotion);
                notifyXMotionListeners(xMotionState.lastData);
            }

        }

    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 103:
                MamPacket mamPacket = (MamPacket) packet;

                ActivityType activityType = mamPacket.getActivityType();
                // Other activity types carried by the same packet type are ignored.
                if (activityType == ActivityType.X_COUNTING) {
                    processXMotion(mamPacket);
                }
                break;
        }

    }

    @Override
    protected void clearListeners() {
        xMotionListeners.clear();
    }

}
