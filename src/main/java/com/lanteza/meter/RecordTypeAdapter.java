package com.lanteza.meter;

final class RecordTypeAdapter extends RunDataFactory {
	RecordTypeAdapter() {
	}

	@Override
	RunData create(int runRecordId) {
		return RunSensorData.loadRun(runRecordId);
	}

	@Override
	boolean accepts(RunData data) {
		// The cast requires data produced by create. Any other RunData type throws
		// ClassCastException.
		return ((RunSensorData) data).refresh();
	}
}
