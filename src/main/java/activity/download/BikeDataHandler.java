/*
 * Turns each incoming bike data packet into timed, unit-typed readings, passes them on to
 * registered listeners, and registers which message types the packets have carried. onPacket runs
 * one fixed chain under the lock on the shared processors object. Time comes first and yields
 * elapsed milliseconds. Torque and rev counts then yield power, which fills in the packet's power
 * when the packet has none. Power is then integrated into energy, and that energy goes to the
 * pedal-power balance step. The other processors each read only their own optional packet fields
 * and return early when those are absent. Each processor keeps its latest reading, hands
 * notifications to a Runnable given to the enclosing handler's log.post, and calls
 * registerCapability.
 */
package activity.download;

import app.capability.BikePedalSmoothness;
import app.capability.BikeTorqueEffectiveness;
import app.capability.CrankListener;
import app.capability.CrankOrWheel;
import app.capability.DistanceSensor;
import app.capability.GradeControl;
import app.capability.PowerMeter;
import app.capability.SensorMessages;
import app.capability.SpeedControl;
import app.capability.TimestampedEvent;
import app.collections.CodedTimeAccumulator;
import app.collections.CodedValueAccumulator;
import app.log.TagLogger;
import app.packet.BikeDataPacket;
import app.units.Angle;
import app.units.Energy;
import app.units.Force;
import app.units.Power;
import app.time.TimeUtils;
import app.units.Torque;

import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles CPMM bike data packets and reports the values derived from them.
 */
public class BikeDataHandler extends CrankWheelRevsHelper implements SensorMessages,
        SpeedControl, PowerMeter {

    /**
     * Shared by the handler and most processors; the time and torque processors log through their
     * own tagged loggers instead.
     */
    private static final TagLogger LOG = new TagLogger("CPMM_Helper");

    /**
     * The single processor group. Its monitor is the lock taken by onPacket and by every listener
     * add, remove and clear method below, so one packet's chain of processor calls never
     * interleaves with listener changes made through those methods.
     */
    private final BikeProcessors processors = new BikeProcessors();

    public BikeDataHandler(CharacteristicHelper.HelperHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        // The base class sees every packet first, bike or not; only a BikeDataPacket goes on to
        // the processors.
        super.onPacket(packet);
        if (packet instanceof BikeDataPacket) {
            BikeDataPacket p = (BikeDataPacket) packet;

            synchronized (processors) {
                // This step must come first because the torque, power, pedal-power and energy
                // steps all take elapsedMs. When the packet carries no rev counts, the value is
                // measured from the first such packet rather than from the previous one.
                long elapsedMs = processors.timeProcessor.processTime(p);
                // processTorque returns 0 when the packet has no torque, when the matching rev
                // data is missing, or when the torque source is neither crank nor wheel. In those
                // cases a packet with no power of its own gets 0 written in as its power.
                double powerW = processors.torqueProcessor.processTorque(p, elapsedMs);
                if (!p.hasPower()) {
                    // no power in the packet, use the power calculated from torque
                    p.setPower(powerW);
                }
                // Must follow setPower, because processPower reads p.getPower(). The energy it
                // returns feeds the pedal-power step on the next line, so the order of these two
                // calls matters too.
                double energyJ = processors.powerProcessor.processPower(p, elapsedMs);
                processors.pedalPowerProcessor.processPedalPower(p, energyJ, elapsedMs);
                // These five steps use only the packet, plus elapsed time for energy, and each
                // returns at once when its fields are missing.
                processors.pedalSmoothnessProcessor.processPedalSmoothness(p);
                processors.torqueEffectivenessProcessor.processTorqueEffectiveness(p);
                processors.deadSpotProcessor.processDeadSpotAngles(p);
                processors.energyProcessor.processEnergy(p, elapsedMs);
                processors.extremeMagnitudesProcessor.processExtremeMagnitudes(p);
            }
        }
    }

    @Override
    protected void onAutoZeroDetected() {
        // Auto-zero only produces a log line here; no processor state is reset.
        LOG.info("onAutoZeroDetected");
    }

    @Override
    public void removePowerListener(PowerListener listener) {
        synchronized (processors) {
            // PowerListeners live in the pedal-power contribution set. They hear only from packets
            // that carry both a pedal power balance and a power contribution.
            processors.pedalPowerProcessor.contributionListeners.remove(listener);
        }
    }

    @Override
    public void setSpeedListener(SpeedListener listener) {
        synchronized (processors) {
            // Adds to the set instead of replacing, so earlier speed listeners stay registered;
            // the set ignores a second add of the same instance. These listeners get a
            // SpeedReading for every BikeDataPacket.
            processors.powerProcessor.listeners.add(listener);
        }
    }

    @Override
    public void removeSpeedListener(SpeedListener listener) {
        synchronized (processors) {
            processors.powerProcessor.listeners.remove(listener);
        }
    }

    @Override
    public void addPowerListener(PowerListener listener) {
        synchronized (processors) {
            processors.pedalPowerProcessor.contributionListeners.add(listener);
        }
    }

    @Override
    protected void clearListeners() {
        // The base class clears its own listeners first; then the sets named below are emptied
        // under the same lock that onPacket holds.
        super.clearListeners();

        synchronized (processors) {
            processors.extremeMagnitudesProcessor.listeners.clear();
            processors.energyProcessor.listeners.clear();
            processors.deadSpotProcessor.listeners.clear();
            processors.powerProcessor.listeners.clear();
            processors.torqueProcessor.listeners.clear();
            processors.pedalPowerProcessor.balanceListeners.clear();
            processors.pedalPowerProcessor.contributionListeners.clear();
        }
    }

    /**
     * Holds one instance of each processor. The fields are final, so the listener sets exist for
     * the handler's whole life and clearListeners only empties them.
     */
    private class BikeProcessors {
        final BikeTorqueProcessor torqueProcessor = new BikeTorqueProcessor();
        final BikePedalPowerProcessor pedalPowerProcessor = new BikePedalPowerProcessor();
        final BikeTimeProcessor timeProcessor = new BikeTimeProcessor();
        final BikePowerProcessor powerProcessor = new BikePowerProcessor();
        final BikeEnergyProcessor energyProcessor = new BikeEnergyProcessor();
        final BikeDeadSpotProcessor deadSpotProcessor = new BikeDeadSpotProcessor();
        final BikeExtremeMagnitudesProcessor extremeMagnitudesProcessor = new BikeExtremeMagnitudesProcessor();
        final BikePedalSmoothnessProcessor pedalSmoothnessProcessor = new BikePedalSmoothnessProcessor();
        final BikeTorqueEffectivenessProcessor torqueEffectivenessProcessor = new BikeTorqueEffectivenessProcessor();
    }

    /**
     * Calculate bike time.
     */
    private class BikeTimeProcessor {

        final TagLogger log = new TagLogger("CPMM_Helper.TimeProcessor");

        /**
         * Stays null until the first packet. After that it holds the source used last time, so a
         * first use and any later change of source can be logged.
         */
        TimeSource lastSource = null;

        /**
         * Each accumulator is created lazily from the max values of the first packet that carries
         * that kind of revs. Max values in later packets are not consulted.
         */
        CodedTimeAccumulator wheelAccumulator;
        CodedTimeAccumulator crankAccumulator;

        /**
         * -1 means no system-clock baseline yet. It is set once, from the first packet without rev
         * counts, and never moved afterwards.
         */
        long lastTimeMs = -1;

        /**
         * Picks one time source per packet and returns that source's elapsed milliseconds. Wheel
         * revs win over crank revs when a packet carries both, and the packet's own clock is used
         * only when it carries neither.
         */
        synchronized long processTime(BikeDataPacket p) {
            long timeMs = p.getTimeMs();
            long elapsedMs;
            TimeSource currentSource;

            if (p.hasWheelRevs()) {
                // wheel revs in the packet
                if (wheelAccumulator == null) {
                    wheelAccumulator = new CodedTimeAccumulator(p.getWheelRevsMax(), p.getWheelTimeMax(), "CPM-wheelRevs-pwr");
                }
                // Adds the sensor's event time together with the packet's receive time, and the
                // accumulator's total becomes the result.
                wheelAccumulator.add(p.getWheelEventTime(), timeMs);
                elapsedMs = wheelAccumulator.getTotalMs();
                currentSource = TimeSource.WHEEL;

            } else if (p.hasCrankRevs()) {
                // crank revs in the packet
                if (crankAccumulator == null) {
                    crankAccumulator = new CodedTimeAccumulator(p.getCrankRevsMax(), p.getCrankTimeMax(), "CPM-crankRevs-pwr");
                }
                crankAccumulator.add(p.getCrankEventTime(), timeMs);
                elapsedMs = crankAccumulator.getTotalMs();
                currentSource = TimeSource.CRANK;

            } else {
                // no wheel or crank revs in the packet
                if (lastTimeMs == -1) {
                    // Example: the first packet without revs at 1000 ms returns 0, and a later one
                    // at 3500 ms returns 2500.
                    lastTimeMs = timeMs;
                }
                elapsedMs = timeMs - lastTimeMs;
                currentSource = TimeSource.SYSTEM;
            }

            // A change of source is only logged. The new source's figure is returned as is, and
            // each source keeps its own baseline, so elapsedMs can jump between packets.
            if (lastSource != null && lastSource != currentSource) {
                log.error("process time source changed from", lastSource, "to", currentSource);
            } else if (lastSource == null) {
                log.verbose("process using time source", currentSource);
            }

            lastSource = currentSource;

            return elapsedMs;
        }

    }

    /**
     * Calculate and report bike power.
     */
    private class BikePowerProcessor {

        /**
         * A CopyOnWriteArraySet, so the posted Runnable can walk it while listeners are added or
         * removed under the processors lock.
         */
        final Set<SpeedListener> listeners = new CopyOnWriteArraySet<>();

        SpeedReading lastData;

        /**
         * Created with the first power sample and given every later sample together with its
         * elapsed time.
         */
        Integrator accumulator;

        /**
         * Posts nothing when no one listens. Otherwise the set is read when the Runnable runs, not
         * when it is posted.
         */
        void notifyBikePowerData(final SpeedReading data) {
            LOG.verbose("notifyBikePowerData", data);
            if (listeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    for (SpeedListener listener : listeners) {
                        listener.onSpeedUpdate(data);
                    }
                }
            });

        }

        /**
         * Returns the integrator's accumulated value, which onPacket passes on to the pedal-power
         * step as energy in joules.
         */
        synchronized double processPower(BikeDataPacket p, long elapsedMs) {
            double powerValueW = p.getPower();

            if (accumulator == null) {
                // The first packet seeds the integrator with its power and elapsed time instead of
                // being added to an empty one.
                accumulator = new Integrator(Integrator.TimeUnit.PER_SECOND, powerValueW, elapsedMs);
            } else {
                accumulator.addSample(powerValueW, elapsedMs);
            }

            double accumEnergyJ = accumulator.getAccumEvents();

            // The elapsed milliseconds go in as the reading's last argument, next to the
            // accumulated energy.
            lastData = new BikePowerData(p.getTimeMs(), powerValueW, accumEnergyJ, elapsedMs);

            notifyBikePowerData(lastData);
            // Called on every packet that reaches this step, whether or not anyone is listening.
            registerCapability(MessageType.BikePower);

            return accumEnergyJ;
        }

    }

    /**
     * Dead spot processor.
     */
    private class BikeDeadSpotProcessor {

        final Set listeners = new CopyOnWriteArraySet<>();

        app.capability.BikeDeadSpotAnglesData lastData;

        void notifyBikeDeadSpotAnglesData(final app.capability.BikeDeadSpotAnglesData data) {
            LOG.verbose("notifyBikeDeadSpotAnglesData", data);
            if (listeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    // listeners of this kind can't be notified; any registered one fails
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

        /**
         * Reports the top and bottom dead spot angles when at least one of them is present.
         */
        synchronized void processDeadSpotAngles(BikeDataPacket p) {
            boolean topDeadSpotAngleIncluded = p.hasTopDeadSpotAngle();
            boolean bottomDeadSpotAngleIncluded = p.hasBottomDeadSpotAngle();

            if (!topDeadSpotAngleIncluded && !bottomDeadSpotAngleIncluded) {
                // no data in this packet !?!
                return;
            }

            // Both getters run even when only one flag is set; the ternaries below drop the value
            // of whichever field is absent.
            int topDeadSpotAngleInDegrees = p.getTopDeadSpotAngle();
            int bottomDeadSpotAngleInDegrees = p.getBottomDeadSpotAngle();

            Angle topDeadSpotAngle = topDeadSpotAngleIncluded ?
                    Angle.fromDegrees(topDeadSpotAngleInDegrees) : null;

            Angle bottomDeadSpotAngle = bottomDeadSpotAngleIncluded ?
                    Angle.fromDegrees(bottomDeadSpotAngleInDegrees) : null;

            // Example: a packet with only a top angle of 20 degrees yields a top Angle of 20
            // degrees and a null bottom, so readers must allow for either angle being null.
            lastData = new BikeDeadSpotAnglesData(p.getTimeMs(), topDeadSpotAngle, bottomDeadSpotAngle);

            notifyBikeDeadSpotAnglesData(lastData);
            registerCapability(MessageType.BikeDeadSpotAngles);
        }

    }

    /**
     * Extreme magnitude processor.
     */
    private class BikeExtremeMagnitudesProcessor {

        final Set listeners = new CopyOnWriteArraySet<>();

        app.capability.BikeExtremeMagnitudesData lastData;

        void notifyBikeExtremeMagnitudesData(final app.capability.BikeExtremeMagnitudesData data) {
            LOG.verbose("notifyBikeExtremeMagnitudesData", data);
            if (listeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    // listeners of this kind can't be notified; any registered one fails
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

        /**
         * Reports the max and min of angle, force and torque when any of the three pairs is
         * present.
         */
        synchronized void processExtremeMagnitudes(BikeDataPacket p) {
            boolean magAngleData = p.hasExtremeAngles();
            boolean magForceData = p.hasExtremeForces();
            boolean magTorqueData = p.hasExtremeTorques();

            if (!magAngleData && !magForceData && !magTorqueData) {
                // no data in this packet !?!
                return;
            }

            // All six values are read whatever the flags say. Each max/min pair is then kept or
            // nulled together by its own flag, so a packet with only forces yields null angles and
            // null torques.
            int magAngleMaxDegrees = p.getMaxAngle();
            int magAngleMinDegrees = p.getMinAngle();

            int magForceMaxNewtons = p.getMaxForce();
            int magForceMinNewtons = p.getMinForce();

            double magTorqueMaxNewtonMeters = p.getMaxTorque();
            double magTorqueMinNewtonMeters = p.getMinTorque();

            Angle angleMaxMagnitude = magAngleData ? Angle.fromDegrees(magAngleMaxDegrees) : null;
            Angle angleMinMagnitude = magAngleData ? Angle.fromDegrees(magAngleMinDegrees) : null;

            Force forceMaxMagnitude = magForceData ? Force.fromNewtons(magForceMaxNewtons) : null;
            Force forceMinMagnitude = magForceData ? Force.fromNewtons(magForceMinNewtons) : null;

            Torque torqueMaxMagnitude = magTorqueData ? Torque.fromNewtonMeters(magTorqueMaxNewtonMeters) : null;
            Torque torqueMinMagnitude = magTorqueData ? Torque.fromNewtonMeters(magTorqueMinNewtonMeters) : null;

            lastData = new BikeExtremeMagnitudesData(p.getTimeMs(),
                    angleMaxMagnitude, angleMinMagnitude,
                    forceMaxMagnitude, forceMinMagnitude,
                    torqueMaxMagnitude, torqueMinMagnitude);

            notifyBikeExtremeMagnitudesData(lastData);
            registerCapability(MessageType.BikeExtremeMagnitudes);
        }

    }

    /**
     * Energy processor.
     */
    private class BikeEnergyProcessor {

        final Set listeners = new CopyOnWriteArraySet<>();

        app.capability.BikeEnergyData lastData;

        CodedValueAccumulator accumulator;

        void notifyBikeEnergyData(final app.capability.BikeEnergyData data) {
            LOG.verbose("notifyBikeEnergyData", data);
            if (listeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    // listeners of this kind can't be notified; any registered one fails
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

        /**
         * Reports cumulative energy, measured from the first energy packet seen.
         */
        synchronized void processEnergy(BikeDataPacket p, long elapsedMs) {
            boolean energyIncluded = p.hasEnergy();

            if (!energyIncluded) {
                // no data in this packet !?!
                return;
            }

            // The packet's running energy counter in kilojoules, handed to the accumulator rather
            // than reported directly.
            int cumulativeEnergyKilojoules = p.getCumulativeEnergy();

            if (accumulator == null) {
                // The first energy packet sets the accumulator's starting value and time; later
                // packets update it.
                accumulator = new CodedValueAccumulator(cumulativeEnergyKilojoules,
                        elapsedMs, 0xFFFF);
            } else {
                accumulator.update(cumulativeEnergyKilojoules, elapsedMs);
            }

            // Both values come from the accumulator rather than the packet: accumulated kilojoules
            // become an Energy, and accumulated milliseconds become a TimeUtils.
            Energy energy = Energy.fromKilojoules(accumulator.getAccumulated());
            TimeUtils timeUtils = TimeUtils.fromMs(accumulator.elapsed());

            lastData = new BikeEnergyData(p.getTimeMs(), energy, timeUtils);

            notifyBikeEnergyData(lastData);
            registerCapability(MessageType.BikeEnergy);
        }

    }

    /**
     * Pedal smoothness processor.
     */
    private class BikePedalSmoothnessProcessor {

        final Set listeners = new CopyOnWriteArraySet<>();

        BikePedalSmoothness lastData;

        void notifyBikePedalSmoothnessData(final BikePedalSmoothness data) {
            LOG.verbose("notifyBikePedalSmoothnessData", data);
            if (listeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    // listeners of this kind can't be notified; any registered one fails
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

        /**
         * Reports pedal smoothness as either one combined figure or separate left and right
         * figures.
         */
        synchronized void processPedalSmoothness(BikeDataPacket p) {
            boolean pedalSmoothnessIncluded = p.hasPedalSmoothness();

            if (!pedalSmoothnessIncluded) {
                // no data in this packet !?!
                return;
            }

            long timeMs = p.getTimeMs();

            // The fields that do not apply are filled with -1. A combined 70 gives (70, -1, -1); a
            // split 65/72 gives (-1, 65, 72).
            if (p.isCombinedPedalSmoothness()) {
                lastData = new BikePedalSmoothnessData(timeMs, true,  p.getCombinedPedalSmoothness(), -1, -1);
            } else {
                lastData = new BikePedalSmoothnessData(timeMs, false, -1, p.getLeftPedalSmoothness(), p.getRightPedalSmoothness());
            }

            registerCapability(MessageType.BikePedalSmoothness);
            notifyBikePedalSmoothnessData(lastData);
        }

    }

    /**
     * Torque effectiveness processor.
     */
    private class BikeTorqueEffectivenessProcessor {

        final Set listeners = new CopyOnWriteArraySet<>();

        BikeTorqueEffectiveness lastData;

        void notifyBikeTorqueEffectivenessData(final BikeTorqueEffectiveness data) {
            LOG.verbose("notifyBikeTorqueEffectivenessData", data);
            if (listeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    // listeners of this kind can't be notified; any registered one fails
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

        synchronized void processTorqueEffectiveness(BikeDataPacket p) {
            boolean torqueEffectivenessIncluded = p.hasTorqueEffectiveness();

            if (!torqueEffectivenessIncluded) {
                // no data in this packet !?!
                return;
            }

            // Torque effectiveness has only a left/right form; there is no combined variant.
            lastData = new BikeTorqueEffectivenessData(p.getTimeMs(), p.getLeftTorqueEffectiveness(), p.getRightTorqueEffectiveness());

            registerCapability(MessageType.BikeTorqueEffectiveness);
            notifyBikeTorqueEffectivenessData(lastData);
        }

    }

    /**
     * Calculates and reports bike torque.
     */
    private class BikeTorqueProcessor {

        /**
         * Logs the torque notifications and errors, while posting still goes through the enclosing
         * handler's log.
         */
        final TagLogger log = new TagLogger("CPMM_Helper.TorqueProcessor");

        final Set listeners = new CopyOnWriteArraySet<>();

        CrankListener lastData;

        CodedValueAccumulator accumulator;

        /**
         * -1 means no earlier rev total yet. The crank and wheel branches share this value, so a
         * change of torque source compares totals from two different counters.
         */
        long lastRevs = -1;

        void notifyBikeTorqueData(final CrankListener data) {
            log.verbose("notifyBikeTorqueData", data);
            if (listeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    // listeners of this kind can't be notified; any registered one fails
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

        /**
         * Derives power from the cumulative torque counter and the number of revs since the last
         * torque packet. onPacket uses the result when the packet carries no power.
         */
        synchronized double processTorque(BikeDataPacket p, long elapsedMs) {
            boolean torqueIncluded = p.hasTorque();
            if (!torqueIncluded) return 0;

            CrankOrWheel torqueSource = p.getTorqueSource();
            int cumulativeTorqueRaw = p.getCumulativeTorque();

            double avgTorqueNm;
            double angularVelocity;
            long revs = 0;

            if (accumulator == null) {
                // The accumulator is updated before the source is checked, so its baseline
                // advances even on calls that return 0 further down.
                accumulator = new CodedValueAccumulator(cumulativeTorqueRaw, elapsedMs, 65535L);
            } else {
                accumulator.update(cumulativeTorqueRaw, elapsedMs);
            }

            if (torqueSource.isCrank()) {
                DistanceSensor.DistanceReading crankData = getCrankRevsData();
                if (crankData == null) {
                    log.error("process torqueSource is crank, but no crank revs data found");
                    return 0;
                }
                // The crank total comes from getWeight and is truncated to a whole number of revs;
                // angular velocity comes from getUnit().
                long totalRevs = (long) crankData.getWeight();
                // On the first torque packet there is no earlier total, so revs is 0 and the
                // average torque computed below is 0.
                revs = lastRevs >= 0 ? totalRevs - lastRevs : 0;
                angularVelocity = crankData.getUnit().getRadiansPerSecond();

                lastRevs = totalRevs;

            } else if (torqueSource.isWheel()) {
                GradeControl.GradeState wheelData = getGradeState();
                if (wheelData == null) {
                    log.error("process torqueSource is wheel, but no wheel revs data found");
                    return 0;
                }
                // For a wheel source the total comes from getGradeState().getGrade(), and angular
                // velocity from getResistance().
                long totalRevs = (long) wheelData.getGrade();
                revs = lastRevs >= 0 ? totalRevs - lastRevs : 0;
                angularVelocity = wheelData.getResistance().getRadiansPerSecond();

                lastRevs = totalRevs;

            } else {
                log.error("process unexpected torqueSource", torqueSource);
                return 0;
            }

            // The raw torque delta is divided by 32.0 and then by the revs since the last packet.
            // Example: a delta of 640 over 2 revs gives 640 / 32 / 2 = 10 Nm. A rev count of zero
            // or less gives 0.
            avgTorqueNm = revs > 0 ? (accumulator.getLastDelta() / 32.0d) / revs : 0;

            long timeMs = p.getTimeMs();
            double powerW = Power.calcWatts(avgTorqueNm, angularVelocity);
            // The accumulated total is scaled by the same 32.0 divisor as the per-packet average.
            double accumTorqueNm = accumulator.getAccumulated() / 32.0d;

            lastData = new BikeTorqueData(timeMs, powerW, avgTorqueNm, angularVelocity,
                    accumTorqueNm, accumulator.elapsed(), torqueSource);

            notifyBikeTorqueData(lastData);
            registerCapability(MessageType.BikeTorque);

            return powerW;
        }

    }

    /**
     * Processes and reports bike pedal power balance.
     */
    private class BikePedalPowerProcessor {

        /**
         * The contribution listeners are typed as PowerListener and receive PowerReading objects
         * through onReading.
         */
        final Set balanceListeners = new CopyOnWriteArraySet<>();
        final Set<PowerListener> contributionListeners = new CopyOnWriteArraySet<>();

        app.capability.BikePedalPowerBalanceData lastBalance;
        PowerReading lastContribution;

        void notifyBikePedalPowerBalanceData(final app.capability.BikePedalPowerBalanceData data) {
            LOG.verbose("notifyBikePedalPowerBalanceData", data);
            if (balanceListeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    // listeners of this kind can't be notified; any registered one fails
                    Iterator iterator = balanceListeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

        void notifyBikePedalPowerContributionData(final PowerReading data) {
            LOG.verbose("notifyBikePedalPowerContributionData", data);
            if (contributionListeners.isEmpty()) return;

            BikeDataHandler.this.log.post(new Runnable() {
                @Override
                public void run() {
                    for (PowerListener listener : contributionListeners) {
                        listener.onReading(data);
                    }
                }
            });
        }

        /**
         * energyJ and elapsedMs come from the power and time steps for the same packet, so this
         * must run after them.
         */
        synchronized void processPedalPower(BikeDataPacket p, double energyJ, long elapsedMs) {
            boolean pedalPowerIncluded = p.hasPedalPowerBalance();

            if (!pedalPowerIncluded) {
                // no data in this packet !?!
                return;
            }

            // This may be the torque-derived power that onPacket wrote into a packet that had none
            // of its own.
            double powerW = p.getPower();
            long timeMs = p.getTimeMs();
            float pedalPowerPercentage = p.getPedalPowerBalance();

            // elapsedMs fills the record's accumulatedCount slot.
            lastBalance = new BikePedalPowerBalanceData(timeMs, powerW, energyJ, elapsedMs, pedalPowerPercentage);
            notifyBikePedalPowerBalanceData(lastBalance);
            registerCapability(MessageType.BikePedalPowerBalance);

            // A contribution is reported only when the packet also has a balance, because the
            // earlier return skips this point otherwise.
            if (!p.hasPowerContribution()) {
                // no power contribution data in this packet
                return;
            }

            // Carries the same values as the balance record, wrapped so that PowerListeners can
            // receive it as a PowerReading.
            lastContribution = new BikePedalPowerContributionData(timeMs, powerW, energyJ, elapsedMs, pedalPowerPercentage);
            notifyBikePedalPowerContributionData(lastContribution);
            registerCapability(MessageType.BikePedalPowerContribution);
        }

    }

    /**
     * Names which input produced elapsedMs, and is used only to log the first source and any
     * change of source.
     */
    private enum TimeSource {
        WHEEL,
        CRANK,
        SYSTEM
    }

    /**
     * Bike torque data.
     */
    private static class BikeTorqueData extends TimestampedEvent implements CrankListener {

        /**
         * An immutable snapshot; accumulatedTorque has already been divided by 32 and
         * accumulatedTimeMs is the accumulator's elapsed time.
         */
        private final double watts;
        private final double torqueNm;
        private final double angularVelocity;
        private final double accumulatedTorque;
        private final long accumulatedTimeMs;
        private final CrankOrWheel torqueSource;

        public BikeTorqueData(long timestampMs, double watts, double torqueNm, double angularVelocity,
                              double accumulatedTorque, long accumulatedTimeMs, CrankOrWheel torqueSource) {
            super(timestampMs);

            this.watts = watts;
            this.torqueNm = torqueNm;
            this.angularVelocity = angularVelocity;
            this.accumulatedTorque = accumulatedTorque;
            this.accumulatedTimeMs = accumulatedTimeMs;
            this.torqueSource = torqueSource;
        }

        @Override
        public String toString() {
            return "BikeTorqueData [" + watts + "W " + torqueNm + "Nm " + angularVelocity + "rad/sec " +
                    accumulatedTorque + "Nm (accum) " + accumulatedTimeMs + "ms (accum) " + torqueSource + "]";
        }
    }

    /**
     * Bike pedal power balance data.
     */
    private static class BikePedalPowerBalanceData extends BikePowerData
            implements app.capability.BikePedalPowerBalanceData {

        /**
         * The packet's balance percentage, stored unchanged; the contribution subclass treats it
         * as the left share.
         */
        private final float pedalPowerPercentage;

        public BikePedalPowerBalanceData(long timestampMs, double powerW, double energyJ,
                                         long accumulatedCount, float pedalPowerPercentage) {
            super(timestampMs, powerW, energyJ, accumulatedCount);
            this.pedalPowerPercentage = pedalPowerPercentage;
        }

        public float getLeftPercent() {
            return pedalPowerPercentage;
        }

        @Override
        public String toString() {
            return "BikePedalPowerBalanceData [" + pedalPowerPercentage + "% " +
                    getSpeedValue() + "W " + getTimeMs() + "]";
        }

    }

    /**
     * Bike pedal power contribution.
     */
    private static class BikePedalPowerContributionData extends BikePedalPowerBalanceData
            implements PowerReading {

        public BikePedalPowerContributionData(long timestampMs, double powerW, double energyJ,
                                              long accumulatedCount, float pedalPowerPercentage) {
            super(timestampMs, powerW, energyJ, accumulatedCount, pedalPowerPercentage);
        }

        /**
         * Returns the left percentage, not watts, so a PowerListener reading getPowerValue gets a
         * percent figure.
         */
        @Override // PowerReading
        public float getPowerValue() {
            return getLeftPercent();
        }

        public Power getLeftPower() {
            // Splits the total power, which toString prints in watts, by the left share. Example:
            // 200 W at 60% gives a left power of 120 W.
            return Power.fromWatts(getSpeedValue() * getLeftPercent() / 100.0);
        }

        public Power getRightPower() {
            // The right side gets the remainder. With the same 200 W at 60%, this gives 80 W and a
            // right percentage of 40.
            return Power.fromWatts(getSpeedValue() * (100.0 - getLeftPercent()) / 100.0);
        }

        public float getRightPercent() {
            return 100.0f - getLeftPercent();
        }

        @Override
        public String toString() {
            return "BikePedalPowerContributionData [left=" + getLeftPower() + " " + getPowerValue() +
                    "% right=" + getRightPower() + " " + getRightPercent() + "% " + getSpeedValue() +
                    "W " + getTimeMs() + "]";
        }

    }

    /**
     * Bike pedal smoothness data.
     */
    private static class BikePedalSmoothnessData extends TimestampedEvent implements BikePedalSmoothness {
        /**
         * Fields that do not apply to the chosen form hold -1, as set by processPedalSmoothness.
         */
        private final boolean isCombined;
        private final float combinedPercent;
        private final float leftPercent;
        private final float rightPercent;

        public BikePedalSmoothnessData(long timestampMs, boolean isCombined, float combinedPercent,
                                       float leftPercent, float rightPercent) {
            super(timestampMs);
            this.isCombined = isCombined;
            this.combinedPercent = combinedPercent;
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }

        @Override
        public String toString() {
            return "BikePedalSmoothnessData [isCombined=" + isCombined + " combined=" +
                    combinedPercent + "% left=" + leftPercent  + "% right=" + rightPercent + "%]";
        }
    }

    /**
     * Bike torque effectiveness data.
     */
    private static class BikeTorqueEffectivenessData extends TimestampedEvent implements BikeTorqueEffectiveness {
        private final float leftPercent;
        private final float rightPercent;

        private BikeTorqueEffectivenessData(long timestampMs, float leftPercent, float rightPercent) {
            super(timestampMs);
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }

        @Override
        public String toString() {
            return "BikeTorqueEffectivenessData [ left=" + leftPercent  + "% right=" + rightPercent + "%]";
        }

    }

    /**
     * Bike energy data.
     */
    private static class BikeEnergyData extends TimestampedEvent implements app.capability.BikeEnergyData {
        /**
         * energyMetrics wraps the accumulator's elapsed time, but toString prints only the energy.
         */
        private final Energy accumulatedEnergy;
        private final TimeUtils energyMetrics;

        public BikeEnergyData(long timestampMs, Energy accumulatedEnergy, TimeUtils energyMetrics) {
            super(timestampMs);
            this.accumulatedEnergy = accumulatedEnergy;
            this.energyMetrics = energyMetrics;
        }

        @Override
        public String toString() {
            return "app.capability.BikeEnergyData.Data [accumulatedEnergy=" + accumulatedEnergy + "]";
        }
    }

    /**
     * Bike extreme magnitudes data.
     */
    private static class BikeExtremeMagnitudesData extends TimestampedEvent implements app.capability.BikeExtremeMagnitudesData {
        /**
         * Each max/min pair is either both set or both null, following the packet flag for that
         * magnitude.
         */
        private final Angle  extremeAngleMagnitudeMax;
        private final Angle  extremeAngleMagnitudeMin;
        private final Force  extremeForceMagnitudeMax;
        private final Force  extremeForceMagnitudeMin;
        private final Torque extremeTorqueMagnitudeMax;
        private final Torque extremeTorqueMagnitudeMin;

        public BikeExtremeMagnitudesData(long timestampMs,
                                         Angle extremeAngleMagnitudeMax,
                                         Angle extremeAngleMagnitudeMin,
                                         Force extremeForceMagnitudeMax,
                                         Force extremeForceMagnitudeMin,
                                         Torque extremeTorqueMagnitudeMax,
                                         Torque extremeTorqueMagnitudeMin) {
            super(timestampMs);
            this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
            this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
            this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
            this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
            this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
            this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
        }

        @Override
        public String toString() {
            return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax
                    + ", extremeAngleMagnitudeMin=" + extremeAngleMagnitudeMin
                    + ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax
                    + ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin
                    + ", extremeTorqueMagnitudeMax=" + extremeTorqueMagnitudeMax
                    + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin + "]";
        }

    }

    /**
     * Bike dead spot angles data.
     */
    private static class BikeDeadSpotAnglesData extends TimestampedEvent implements app.capability.BikeDeadSpotAnglesData {
        /**
         * Either angle may be null, but never both, because the processor returns early when both
         * are missing.
         */
        private final Angle topDeadSpotAngle;
        private final Angle bottomDeadSpotAngle;

        public BikeDeadSpotAnglesData(long timestampMs,
                                      Angle topDeadSpotAngle,
                                      Angle bottomDeadSpotAngle) {
            super(timestampMs);
            this.topDeadSpotAngle = topDeadSpotAngle;
            this.bottomDeadSpotAngle = bottomDeadSpotAngle;
        }

        @Override
        public String toString() {
            return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + topDeadSpotAngle +
                    ", bottomDeadSpotAngle=" + bottomDeadSpotAngle + "]";
        }
    }
}
