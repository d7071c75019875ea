/*
 * Turns bike sensor packets into power, torque and pedal-balance records and posts them to
 * listeners. onPacket routes each packet by its type to a handler, and the handler then switches
 * on the data type. Each handler works under the lock of one shared state object. It registers the
 * matching capability while that record kind is still null, builds a new record from the packet
 * and the earlier state, stores it and calls a notify method. Power records carry running totals
 * of work and period. Torque and balance records take their power value from the latest power
 * record.
 */
package app.crux.helpers;

import app.capability.BikePedalPowerBalanceData;
import app.capability.CrankListener;
import app.capability.CrankOrWheel;
import app.capability.SensorMessages;
import app.capability.SpeedControl;

import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import qualafen.CruxInstantPacket;
import qualafen.CruxRateAccumPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CruxBikePowerHelper extends CruxHelperBase implements SpeedControl, SensorMessages {

    /**
     * Immutable power record. Each one carries totals extended from the record before it, so the
     * newest record holds the sums since the first power packet.
     */
    private static class BikePowerData implements SpeedReading {

        final long timeMs;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        final double power;

        final double work;

        final long periodMs;

        /**
         * Work and period are cumulative. With a previous record of work 100 and period 1000 ms, a
         * packet whose second value is 25 and duration 250 ms gives work 125 and period 1250 ms.
         * Power is the packet's first value and is not summed.
         */
        BikePowerData(CruxRateAccumPacket packet, BikePowerData previous) {
            timeMs = packet.getTimeMs();
            power = packet.getFirstValue();
            if (previous != null) {
                work = previous.getWork() + packet.getSecondValue();
                periodMs = previous.getPeriodMs() + packet.getDurationMs();
            } else {
                work = packet.getSecondValue();
                periodMs = packet.getDurationMs();
            }
        }

        @Override
        public double getSpeedValue() {
            return power;
        }

        public double getWork() {
            return work;
        }

        public long getPeriodMs() {
            return periodMs;
        }

        @Override
        public String toString() {
            return "MyBikePowerData [timeMs=" + timeMs +
                    " pwr=" + power + " work=" + work + " periodMs=" + periodMs + "]";
        }
    }

    private static class BikeTorqueData implements CrankListener {

        final long timeMs;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        final double torque;

        final CrankOrWheel crankOrWheel;

        final long uptime;

        final double power;
        
        final double offset;
        
        final double scale;

        /**
         * Torque and uptime come from the packet. Power comes from the latest power record, or 0.0
         * when no power packet has arrived yet. Crank-or-wheel is fixed to UNKNOWN, and offset and
         * scale are fixed to 0.0.
         */
        public BikeTorqueData(CruxInstantPacket packet, BikeTorqueData previous, BikePowerData power) {
            timeMs = packet.getTimeMs();
            torque = packet.getValue();
            crankOrWheel = CrankOrWheel.UNKNOWN;
            uptime = packet.getUptime();
            if (power != null) {
                this.power = power.power;
            } else {
                this.power = 0.0;
            }
            offset = 0.0;
            scale = 0.0;
        }
    }

    private static class PedalPowerBalanceData implements BikePedalPowerBalanceData {

        final long timeMs;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        final double balancePercent;
        
        BikePowerData previousPower;

        /**
         * previousPower must not be null, because getSpeedValue dereferences it. The balance
         * handler returns early when no power record exists, so it never passes null.
         */
        PedalPowerBalanceData(CruxInstantPacket packet, BikePowerData previousPower) {
            timeMs = packet.getTimeMs();
            balancePercent = packet.getValue();
            this.previousPower = previousPower;
        }

        @Override
        public String toString() {
            return "MyBikePedalPowerBalanceData [timeMs=" + timeMs + balancePercent + "% ]";
        }

		@Override
		public double getSpeedValue() {
			return previousPower.getSpeedValue();
		}
    }

    /**
     * Latest record of each kind. A null field means that kind has not been seen, and the handlers
     * register the matching capability while it is null.
     */
    private static class BikeState {
        BikeTorqueData torque;

        BikePowerData power;

        PedalPowerBalanceData balance;
    }

    /**
     * Guards all reads and writes of the three records. Each handler holds this lock while it
     * replaces a record and calls notify.
     */
    private final BikeState sBikeState = new BikeState();

    /**
     * Copy-on-write sets let the posted runnables iterate over a snapshot while listeners are
     * added or removed on other threads, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<SpeedControl.SpeedListener> sPowerListeners = new CopyOnWriteArraySet<SpeedControl.SpeedListener>();

    private final CopyOnWriteArraySet<Object> sTorqueListeners = new CopyOnWriteArraySet<Object>();

    private final CopyOnWriteArraySet<Object> sBalanceListeners = new CopyOnWriteArraySet<Object>();

    public CruxBikePowerHelper(CruxSensor cruxSensor, HelperHost helperHost) {
        super(cruxSensor, helperHost);
    }

    @Override
    protected void onConnected() {

    }

    @Override
    public void onPacket(Packet packet) {
        // Type 283 packets are cast to instant packets and type 320 packets to rate-accum packets.
        // Any other type is ignored.
        switch (packet.getType()) {
            case 283:
                final CruxInstantPacket instantPacket = (CruxInstantPacket) packet;
                handleBikeTorquePacket(instantPacket);
                break;
            case 320:
                final CruxRateAccumPacket rateAccumPacket = (CruxRateAccumPacket) packet;
                handleBikePowerPacket(rateAccumPacket);
                break;
        }
    }

    private void handleBikePowerPacket(CruxRateAccumPacket packet) {
        // Only the POWER_BIKE first data type is handled. Other rate-accum packets pass through
        // with no effect.
        switch (packet.getFirstDataType()) {
            case POWER_BIKE:
                synchronized (sBikeState) {
                    if (sBikeState.power == null) {
                        registerCapability(MessageType.BikePower);
                    }
                    // The old record is read before it is replaced, which is how the running
                    // totals carry forward.
                    sBikeState.power = new BikePowerData(packet, sBikeState.power);
                    notifyBikePowerData(sBikeState.power);
                }
                break;
        }
    }

    private void handleBikeTorquePacket(CruxInstantPacket packet) {
        switch (packet.getDataType()) {
            case TORQUE_BIKE:
                synchronized (sBikeState) {
                    if (sBikeState.torque == null) {
                        registerCapability(MessageType.BikeTorque);
                    }
                    // The torque record copies the power value current at this moment. A later
                    // power packet does not update it.
                    sBikeState.torque = new BikeTorqueData(packet, sBikeState.torque, sBikeState.power);
                    notifyBikeTorqueData(sBikeState.torque);
                }
                break;
            case POWER_BIKE_LR_BALANCE:
                synchronized (sBikeState) {
                    if (sBikeState.balance == null) {
                        registerCapability(MessageType.BikePedalPowerBalance);
                    }
                    // The capability registration above runs even when the packet is then dropped
                    // here for lack of a power record.
                    if (sBikeState.power == null) {
                        // Need some previous biker pwr data
                        return;
                    }
                    sBikeState.balance = new PedalPowerBalanceData(packet, sBikeState.power);
                    notifyBikePedalPowerBalanceData(sBikeState.balance);
                }
                break;
        }
    }

    void notifyBikePowerData(final BikePowerData data) {
        LogHelper.verbose("notifyBikePowerData", data);
        // Returns before posting when nobody listens, so no runnable is queued.
        if (sPowerListeners.isEmpty()) return;
        // Delivery is wrapped in a Runnable and handed to the inherited log object's post method.
        // The record's fields are final, so listeners read the values as they were constructed.
        log.post(new Runnable() {
            @Override
            public void run() {
                for (SpeedControl.SpeedListener listener : sPowerListeners) {
                    listener.onSpeedUpdate(data);
                }
            }
        });
    }

    private void notifyBikeTorqueData(final BikeTorqueData data) {
        LogHelper.verbose("notifyBikeTorqueData", data);
        if (sTorqueListeners.isEmpty()) return;
        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = sTorqueListeners.iterator();
                if (iterator.hasNext()) {
                    // listeners of this kind cannot be served; any registered one ends in an exception
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    void notifyBikePedalPowerBalanceData(final PedalPowerBalanceData data) {
        LogHelper.verbose("notifyBikePedalPowerBalanceData", data);
        if (sBalanceListeners.isEmpty()) return;
        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = sBalanceListeners.iterator();
                if (iterator.hasNext()) {
                    // listeners of this kind cannot be served; any registered one ends in an exception
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    @Override
    public void setSpeedListener(SpeedListener listener) {
        // A listener already in the set is not added again, so adding it twice still delivers each
        // update once.
        sPowerListeners.add(listener);
    }

    @Override
    public void removeSpeedListener(SpeedListener listener) {
        sPowerListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        // Empties all three listener sets. The records held in sBikeState stay as they are.
        sPowerListeners.clear();
        sTorqueListeners.clear();
        sBalanceListeners.clear();
    }

}
