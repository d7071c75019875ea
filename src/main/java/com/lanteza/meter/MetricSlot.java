/*
 * Mutable holder for one displayed metric: a label, unit and formatted value string, plus a sensor
 * id and a Timestamp. Fields stay null or zero until their setters run.
 */
package com.lanteza.meter;

final class MetricSlot {


    private int sensorId;

    private Timestamp sensor;

    private String label;
    private String unit;
    private String value;

    String getValue() {

        return value;
    }


    void setValue(String value) {

        this.value = value;
    }


    void setSensorId(int sensorId) {

        this.sensorId = sensorId;
    }


    void setLabel(String label) {

        this.label = label;
    }


    void setSensor(Timestamp sensor) {

        this.sensor = sensor;
    }


    void setUnit(String unit) {

        this.unit = unit;
    }


    String getLabel() {

        return label;
    }


    Timestamp getSensor() {

        return sensor;
    }

}
