/*
 * Holds one boolean per cycling power feature plus a three-way status for distributed system
 * support, and renders them as a readable list. toString walks the flags in a fixed order and
 * appends a label for each set flag. It always adds exactly one sensorMeasurementContext entry and
 * exactly one distributedSystemSupport entry.
 */
package com.lanteza.meter;

final class CyclingPowerFeatures {
	boolean pedalPowerBalance;
	boolean accumulatedTorque;
	boolean wheelRevolutionData;
	boolean crankRevolutionData;
	boolean extremeMagnitudes;
	boolean extremeAngles;
	boolean deadSpotAngles;
	boolean accumulatedEnergy;
	boolean compensationIndicator;
	boolean offsetCompensation;
	boolean contentMasking;
	boolean multipleSensorLocations;
	boolean crankLengthAdjustment;
	boolean chainLengthAdjustment;
	boolean chainWeightAdjustment;
	boolean spanLengthAdjustment;
	boolean torqueMeasurementContext;
	/**
	 * When set, toString lists instantaneousMeasurementDirection.
	 */
	boolean reservedFlag;
	boolean factoryCalibrationDate;
	boolean enhancedOffsetCompensation;
	FieldStatus distributedSystemSupport;

	@Override
	public String toString() {
		// Entries are joined with ", ". Example: pedalPowerBalance and crankRevolutionData set,
		// torqueMeasurementContext false and distributedSystemSupport CanBeUsed give
		// "pedalPowerBalance, crankRevolutionData, sensorMeasurementContext=force,
		// distributedSystemSupport=canBeUsed".
		SeparatedBuilder builder = SeparatedBuilder.createWithSeparator(", ");
		if (pedalPowerBalance) {
			builder.append("pedalPowerBalance");
		}
		if (accumulatedTorque) {
			builder.append("accumulatedTorque");
		}
		if (wheelRevolutionData) {
			builder.append("wheelRevolutionData");
		}
		if (crankRevolutionData) {
			builder.append("crankRevolutionData");
		}
		if (extremeMagnitudes) {
			builder.append("extremeMagnitudes");
		}
		if (extremeAngles) {
			builder.append("extremeAngles");
		}
		// Some labels differ from their field names, here and for contentMasking, so match output
		// to fields by the label text.
		if (deadSpotAngles) {
			builder.append("topAndBottomDeadSpotAngles");
		}
		if (accumulatedEnergy) {
			builder.append("accumulatedEnergy");
		}
		if (compensationIndicator) {
			builder.append("compensationIndicator");
		}
		if (offsetCompensation) {
			builder.append("offsetCompensation");
		}
		if (contentMasking) {
			builder.append("cyclingPowerMeasurementCharacteristicContentMasking");
		}
		if (multipleSensorLocations) {
			builder.append("multipleSensorLocations");
		}
		if (crankLengthAdjustment) {
			builder.append("crankLengthAdjustment");
		}
		if (chainLengthAdjustment) {
			builder.append("chainLengthAdjustment");
		}
		if (chainWeightAdjustment) {
			builder.append("chainWeightAdjustment");
		}
		if (spanLengthAdjustment) {
			builder.append("spanLengthAdjustment");
		}
		// Unlike the other flags, this one always contributes an entry: false is reported as
		// force, not omitted.
		if (torqueMeasurementContext) {
			builder.append("sensorMeasurementContext=torque");
		}
		else {
			builder.append("sensorMeasurementContext=force");
		}
		// This entry is backed by reservedFlag.
		if (reservedFlag) {
			builder.append("instantaneousMeasurementDirection");
		}
		if (factoryCalibrationDate) {
			builder.append("factoryCalibrationDate");
		}
		if (enhancedOffsetCompensation) {
			builder.append("enhancedOffsetCompensation");
		}
		// distributedSystemSupport must be set before toString runs, since switching on a null
		// enum throws NullPointerException. Any constant other than the three named ones prints
		// unspecified.
		switch (distributedSystemSupport) {
		case NotForUse:
			builder.append("distributedSystemSupport=notForUse");
			break;
		case CanBeUsed:
			builder.append("distributedSystemSupport=canBeUsed");
			break;
		case ReservedForFutureUse:
			builder.append("distributedSystemSupport=rfu");
			break;
		default:
			builder.append("distributedSystemSupport=unspecified");
		}
		return builder.build();
	}
}
