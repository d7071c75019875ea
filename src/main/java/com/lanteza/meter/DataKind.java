package com.lanteza.meter;

/**
 * Where a run's samples come from, in the order ActivityStore.getDataKind looks: its GPS track,
 * its speed and power sensor data, its heart rate data or its step data; None without any.
 */
enum DataKind {
    None,
    Coords,
    SensorData,
    HeartRateData,
    StepData
}
