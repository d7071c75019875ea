/*
 * Item factory for sensor runs: loads a run's series by record id and evicts a series whenever its
 * refresh returns true.
 */
package com.lanteza.meter;

final class RecordTypeAdapter extends ItemFactory {
	RecordTypeAdapter() {
	}

	@Override
	RunData getSeries(int runRecordId) {
		return RunSensorData.loadRun(runRecordId);
	}

	@Override
	boolean shouldEvict(RunData data) {
		return ((RunSensorData) data).refresh();
	}
}
