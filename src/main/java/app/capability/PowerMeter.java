/*
 * Pushes float power readings, which are also pedal power balance data, to listeners that are
 * added and removed through this interface.
 */
package app.capability;

public interface PowerMeter extends SensorMessages {

    interface PowerReading extends BikePedalPowerBalanceData {
        float getPowerValue();
    }

    interface PowerListener {

        void onReading(PowerReading powerReading);

    }
    void addPowerListener(PowerListener listener);
    void removePowerListener(PowerListener listener);

}
