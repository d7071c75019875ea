package app.capability;

public interface PowerMeter extends SensorMessages {

    /**
     * Through its parent interfaces, each reading is also a HeartbeatStore.HeartbeatReading.
     */
    interface PowerReading extends BikePedalPowerBalanceData {
        float getPowerValue();
    }

    interface PowerListener {

        void onReading(PowerReading powerReading);

    }
    void addListener2(PowerListener listener);
    void removeListener2(PowerListener listener);

}
