/*
 * Loads one run's coordinate samples into an array of RunStatsSnapshot. The samples come from a
 * RunCoordinateStore when RunDataMaintenance reports a compact version, and otherwise from
 * coordinate table rows, with one extra slot for the current position while that run is recording.
 * Each load runs loadModels, a sample reader, computeSamples and releaseModels in that order,
 * because computeSamples needs the series objects that releaseModels then drops. Every setEndTime
 * call reruns computeRanges, which sets count and the bounds, speed and ratio ranges. refresh
 * grows the array and recomputes only its tail, and two static ItemFactory caches hold instances
 * per run.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class CadenceSensorCheck extends RunData {
   /**
    * Per-run caches behind getCompact and getFull; both are null until init runs and again after
    * clearCaches.
    */
   private static ItemFactory compactFactory;
   private static ItemFactory fullFactory;
   /**
    * Range of non-negative longSpeed values and of their AppUtils.square values, meaningful only
    * while the flag is true.
    */
   private boolean hasLongSpeedRange;
   private double minLongSpeed;
   private double maxLongSpeed;
   private double minLongPace;
   private double maxLongPace;
   /**
    * These hold the range of non-negative sample.ratio values and of their AppUtils.square values,
    * as set by computeRanges.
    */
   private boolean hasElevationRange;
   private double minElevation;
   private double maxElevation;
   private double minElevationPace;
   private double maxElevationPace;
   /**
    * Copies made by saveRanges. computeRanges saves before adding each sample, so these ranges
    * leave out the last sample taken in; for a run that is not live, a final save makes them equal
    * the full ranges.
    */
   private double lastMinLatitude;
   private double lastMaxLatitude;
   private double lastMinLongitude;
   private double lastMaxLongitude;
   private boolean lastHasSpeedRange;
   private double lastMinSpeed;
   private double lastMaxSpeed;
   private double lastMinPace;
   private double lastMaxPace;
   private boolean lastHasLongSpeedRange;
   private double lastMinLongSpeed;
   private double lastMaxLongSpeed;
   private double lastMinLongPace;
   private double lastMaxLongPace;
   private boolean lastHasElevationRange;
   private double lastMinElevation;
   private double lastMaxElevation;
   private double lastMinElevationPace;
   private double lastMaxElevationPace;
   /**
    * Set only by computeCalories; the rate minimum and maximum span the valid per-sample rates.
    */
   private double caloriesOffset;
   private double caloriesTotal;
   /**
    * True when the last load appended the current recording position as the final sample;
    * computeCalories and getPreviousSample then treat that sample apart.
    */
   private boolean isLive;
   private double calorieRateMin;
   private double calorieRateMax;
   /**
    * speedMeter, gradeModel, distanceModel, compactData, heartRateModel and runSummary exist only
    * between loadModels and releaseModels. speedMeter is built only when stored speeds are absent,
    * and compactData and heartRateModel only when their flags are set.
    */
   private MovingAverage speedMeter;
   /**
    * Sum of the positive distanceDelta values of the samples inside endTime.
    */
   private double totalDistance;
   private AltitudeSeries gradeModel;
   /**
    * Cut-off for computeRanges in adjusted seconds; a negative value means no cut.
    */
   private double endTime;
   private StopSeries distanceModel;
   private CompactRunData compactData;
   private RunLapData heartRateModel;
   private ActivityTypeInfo runSummary;
   /**
    * Bounding box of samples whose latitude and longitude are both non-zero; a 0,0 minimum corner
    * counts as not yet set.
    */
   private double minLatitude;
   private double maxLatitude;
   private double minLongitude;
   private double maxLongitude;
   private boolean hasSpeedRange;
   private double minSpeed;
   private double maxSpeed;
   private double minPace;
   private double maxPace;
   /**
    * count is the number of samples up to endTime and capacity the number of filled slots.
    * samples.length can exceed capacity by the spare slots that refresh adds, and count never
    * exceeds capacity after computeRanges.
    */
   private int count;
   private int capacity;
   private RunStatsSnapshot[] samples;
   /**
    * hasCompactData and hasHeartRateData pick the source of cumulative distance and stay false for
    * lightweight loads. hasSpeed comes from the run row's coordinateHasSpeed; when it is false,
    * computeSamples replaces each speed with a moving average.
    */
   private boolean isLightweight;
   private boolean hasSpeed;
   private boolean hasCompactData;
   private boolean hasHeartRateData;

    /**
     * Both branches size the array to the exact sample count, read coordinateHasSpeed and
     * runTimeEnd from the run row, and then run the load pipeline. A count of zero or a throw
     * during allocation leaves count at 0, which loadRun and loadRunLight turn into null.
     */
    private CadenceSensorCheck(int runId, boolean isLightweight) {
        super(runId);
        if (RunDataMaintenance.hasCompactVersion(runId)) {
            RunCoordinateStore store = new RunCoordinateStore(runId);
            store.loadCoordinates();
            int pointCount = store.count;
            if (pointCount > 0) {
                this.count = pointCount;
                this.capacity = pointCount;

                // A throw while building the snapshots discards the whole array, so no half-filled
                // array is kept.
                try {
                    this.samples = new RunStatsSnapshot[pointCount];

                    for (int index = 0; index < pointCount; ++index) {
                        this.samples[index] = new RunStatsSnapshot();
                    }
                } catch (Exception e) {
                    this.count = 0;
                    this.capacity = 0;
                    this.samples = null;
                }

                if (this.samples != null) {
                    this.isLightweight = isLightweight;
                    // The column calls below follow the SELECT list's order.
                    SQLStatement statement = SQLStatement.getCachedStatement(
                            "SELECT coordinateHasSpeed, runTimeEnd FROM run WHERE runID=?");
                    statement.bindInt(runId);
                    statement.step();
                    this.hasSpeed = statement.columnBoolean();
                    double runTimeEnd = statement.columnDouble();
                    statement.deactivate();
                    if (!isLightweight) {
                        // Skipped for lightweight loads, which therefore sum distanceDelta for
                        // cumulative distance instead of reading a series.
                        this.hasCompactData = RunSensorData.hasAveragePowerData(runId);
                        this.hasHeartRateData = RunStepData.hasStepDistance(runId);
                    }

                    // releaseModels ends with setEndTime(-1), so ranges are first computed over
                    // every slot and are cut again only when runTimeEnd is valid.
                    this.loadModels(0);
                    this.loadCompactSamples(store);
                    this.computeSamples(0);
                    this.releaseModels();
                    if (AppUtils.isValidTime(runTimeEnd)) {
                        this.setEndTime(runTimeEnd);
                    }
                }

            }
        } else {
            // One more slot is counted for the live position only when this run is active,
            // recording is Running and the location converter is usable. Otherwise location stays
            // null and loadSamples appends nothing.
            int sampleCount = this.countSamples(runId);
            CoordinateConverter location;
            if (isActive(runId) && RunModel.getState() == RecordingState.Running
                    && AppUtils.isUsableConverter(location = RunModel.getLocation())) {
                ++sampleCount;
            } else {
                location = null;
            }

            if (sampleCount > 0) {
                this.count = sampleCount;
                this.capacity = sampleCount;

                try {
                    this.samples = new RunStatsSnapshot[sampleCount];

                    for (int index = 0; index < sampleCount; ++index) {
                        this.samples[index] = new RunStatsSnapshot();
                    }
                } catch (Exception e) {
                    this.count = 0;
                    this.capacity = 0;
                    this.samples = null;
                }

                if (this.samples != null) {
                    this.isLightweight = isLightweight;
                    SQLStatement statement = SQLStatement.getCachedStatement(
                            "SELECT coordinateHasSpeed, runTimeEnd FROM run WHERE runID=?");
                    statement.bindInt(runId);
                    statement.step();
                    this.hasSpeed = statement.columnBoolean();
                    double runTimeEnd = statement.columnDouble();
                    statement.deactivate();
                    if (!isLightweight) {
                        this.hasCompactData = RunSensorData.hasAveragePowerData(runId);
                        this.hasHeartRateData = RunStepData.hasStepDistance(runId);
                    }

                    this.loadModels(0);
                    this.loadSamples(0, location);
                    this.computeSamples(0);
                    this.releaseModels();
                    if (AppUtils.isValidTime(runTimeEnd)) {
                        this.setEndTime(runTimeEnd);
                    }
                }

            }
        }
    }

	/**
	 * Drops the series objects and recomputes ranges with no end-time cut; the caller sets the
	 * real end time afterwards if it has one.
	 */
	private void releaseModels() {
		this.runSummary = null;
		this.speedMeter = null;
		this.gradeModel = null;
		this.distanceModel = null;
		this.compactData = null;
		this.heartRateModel = null;
		this.setEndTime(-1.0D);
	}

	/**
	 * Precondition: samples has at least store.count slots. A null location means
	 * appendLiveSample only backfills speeds.
	 */
	private void loadCompactSamples(RunCoordinateStore store) {
		int pointCount = store.count;
		int index;
		for (index = 0; index < pointCount; ++index) {
			RunStatsSnapshot sample = this.samples[index];
			RunCoordinateStore.CoordinatePoint point = store.getPoint(index);
			sample.timeOffset = (float) point.timeOffset;
			sample.latitude = point.latitude;
			sample.longitude = point.longitude;
			// A negative delta, or one above 1.0E7, is stored as 0, so it adds nothing to
			// cumulative distance or totalDistance.
			if ((sample.distanceDelta = (float) point.distanceDelta) < 0.0D) {
				sample.distanceDelta = 0.0F;
			}

			if (sample.distanceDelta > 1.0E7F) {
				sample.distanceDelta = 0.0F;
			}

			sample.speed = (float) point.speed;
			sample.longSpeed = (float) point.longSpeed;
		}

		this.appendLiveSample(null, index);
	}

	/**
	 * Reads coordinate rows in sequence order into consecutive slots, starting at the slot equal
	 * to the sequenceID bound, then passes the slot after the last row to appendLiveSample. An
	 * empty run returns at once, with no backfill and no live sample.
	 */
	private void loadSamples(int index, CoordinateConverter location) {
		if (ActivityStore.isEmptyRun(this.slot)) {
			return;
		}

		SQLStatement statement = SQLStatement.getCachedStatement(
				"SELECT timeOffset, latitude, longitude, distanceDelta, speed, longSpeed FROM coordinate WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
		statement.bindInt(this.slot);
		statement.bindInt(index);

		while (statement.step()) {
			RunStatsSnapshot sample = this.samples[index];
			sample.timeOffset = statement.columnFloat();
			sample.latitude = statement.columnDouble();
			sample.longitude = statement.columnDouble();
			// Same clamping of bad deltas as in the compact path.
			if ((sample.distanceDelta = statement.columnFloat()) < 0.0D) {
				sample.distanceDelta = 0.0F;
			}

			if (sample.distanceDelta > 1.0E7F) {
				sample.distanceDelta = 0.0F;
			}

			sample.speed = statement.columnFloat();
			sample.longSpeed = statement.columnFloat();
			++index;
		}

		statement.deactivate();
		this.appendLiveSample(location, index);
	}

	/**
	 * Writes the current position into the slot at index, with the distance from the previous slot
	 * and the sensor speed or -1. It then fills missing speeds and long speeds backwards.
	 */
	private void appendLiveSample(CoordinateConverter location, int index) {
		this.isLive = location != null;
		if (location != null) {
			double elapsedTime = RunModel.getElapsedTime();
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			double distance;
			// The first sample has no predecessor, so its distance delta is 0.
			if (index > 0) {
				RunStatsSnapshot previous = this.samples[index - 1];
				distance = location.distanceTo(previous.latitude, previous.longitude);
			} else {
				distance = 0.0D;
			}

			RunStatsSnapshot sample = this.samples[index];
			sample.timeOffset = (float) elapsedTime;
			sample.latitude = latitude;
			sample.longitude = longitude;
			sample.distanceDelta = (float) distance;
			Double sensorSpeed = RunModel.getSpeedFromSensors();
			sample.speed = (float) (sensorSpeed != null ? sensorSpeed.doubleValue() : -1.0D);
		}

		// The backfill starts at the last filled slot, or one before it when a live sample took
		// the last slot, so the live speed is neither a source nor a target.
		int position = this.capacity - 1;
		float nextSpeed = -1.0F;
		if (location != null) {
			position = this.capacity - 2;
		}

		// Example: stored speeds -1, 4, -1, -1, 6 become 4, 4, 6, 6, 6, while a trailing -1 with
		// no later value stays -1.
		float nextLongSpeed = -1.0F;
		// Missing speeds take the value of the next sample that has one
		for (; position >= 0; --position) {
			RunStatsSnapshot sample = this.samples[position];
			float speed = sample.speed;
			if (speed >= 0.0D) {
				nextSpeed = speed;
			} else {
				sample.speed = nextSpeed;
			}

			float longSpeed = sample.longSpeed;
			if (longSpeed >= 0.0D) {
				nextLongSpeed = longSpeed;
			} else {
				sample.longSpeed = nextLongSpeed;
			}
		}
	}

	/**
	 * Creates the series objects for the run. When stored speeds are absent, it also builds the
	 * moving-average speed meter and feeds it the already computed samples 1 to index-1, so a
	 * recompute from index starts with the earlier intervals already added.
	 */
	private void loadModels(int index) {
		this.runSummary = ActivityStore.getRunSummary(this.slot);
		this.gradeModel = AltitudeSeries.create(this.slot);
		this.distanceModel = StopSeries.createSeries(this.slot);
		if (this.hasCompactData) {
			this.compactData = CompactRunData.create(this.slot);
		}

		if (this.hasHeartRateData) {
			this.heartRateModel = RunLapData.forRunOrNull(this.slot);
		}

		if (!this.hasSpeed) {
			this.speedMeter = new MovingAverage(this.runSummary.getOldRateTimeThreshold(), this.runSummary.getOldRateDistanceThreshold(), 2, "runCoordsSpeedRateMeter");
			if (index > 0) {
				for (int position = 1; position < index; ++position) {
					RunStatsSnapshot sample = this.samples[position];
					RunStatsSnapshot previous = this.samples[position - 1];
					double elapsed = sample.adjustedOffset - previous.adjustedOffset;
					// Intervals with no positive adjusted time are skipped, here and in
					// computeSamples.
					if (elapsed > 0.0D) {
						this.speedMeter.add(elapsed, sample.distanceDelta);
					}
				}
			}
		}

	}

	/**
	 * Derives each sample's adjusted time, stop flag, cumulative distance and ratio from slot
	 * index to capacity-1. Each step reads the previous slot's results, so slots before index must
	 * already be computed.
	 */
	private void computeSamples(int index) {
		int capacity = this.capacity;

		for (; index < capacity; ++index) {
			RunStatsSnapshot sample = this.samples[index];
			RunStatsSnapshot previous;
			if (index > 0) {
				previous = this.samples[index - 1];
			} else {
				previous = null;
			}

			StopSeries distanceModel = this.distanceModel;
			if (distanceModel == null) {
				// Without a distanceModel the adjusted time equals the raw time; with one,
				// offsetAt maps the raw time and negative results clamp to 0.
				sample.adjustedOffset = sample.timeOffset;
			} else {
				double offset = distanceModel.offsetAt(sample.timeOffset);
				if (offset < 0.0D) {
					offset = 0.0D;
				}

				sample.adjustedOffset = (float) offset;
			}

			double elapsed;
			if (previous != null) {
				elapsed = sample.adjustedOffset - previous.adjustedOffset;
			} else {
				elapsed = 0.0D;
			}

			// A backwards step in adjusted time counts as zero elapsed, so it adds nothing to the
			// speed meter.
			if (elapsed < 0.0D) {
				elapsed = 0.0D;
			}

			boolean stopped = false;
			if (previous != null) {
				AltitudeSeries gradeModel = this.gradeModel;
				if (gradeModel != null) {
					// Stops are checked between the raw time offsets, not the adjusted ones.
					stopped = gradeModel.hasStoppedBetween(previous.timeOffset, sample.timeOffset);
				}

				sample.stoppedBetween = stopped;
			} else {
				sample.stoppedBetween = false;
			}

			float distance = 0.0F;
			sample.calories = 0.0F;
			sample.calorieRate = 0.0F;
			// Cumulative distance comes from the heartRateModel series first, then the compactData
			// series, and otherwise from the running sum of distanceDelta. A set flag with a null
			// series gives 0.
			if (this.hasHeartRateData) {
				SeriesBase lapSeries = this.heartRateModel;
				if (lapSeries != null) {
					distance = (float) lapSeries.distanceAt(sample.adjustedOffset);
				}

				sample.cumulativeDistance = distance;
			} else if (this.hasCompactData) {
				SeriesBase sensorSeries = this.compactData;
				if (sensorSeries != null) {
					distance = (float) sensorSeries.distanceAt(sample.adjustedOffset);
				}

				sample.cumulativeDistance = distance;
			} else {
				if (previous != null) {
					distance = sample.distanceDelta + previous.cumulativeDistance;
				}

				sample.cumulativeDistance = distance;
			}

			// ratio is cumulative distance over adjusted time, or -1 before its threshold is
			// reached; for example, 1200 over 600 s gives 2.0. With stored speeds, the threshold
			// check uses the raw timeOffset.
			if (this.hasSpeed) {
				if (sample.timeOffset >= this.runSummary.getRateTimeThreshold()) {
					sample.ratio = (float) AppUtils.safeDivide(sample.cumulativeDistance, sample.adjustedOffset);
				} else {
					sample.ratio = -1.0F;
				}
			} else {
				// Without stored speeds, speed is replaced by the meter's moving average (-1 while
				// it has none), and ratio opens once either the old time threshold or the old
				// distance threshold is reached.
				if (elapsed > 0.0D) {
					this.speedMeter.add(elapsed, sample.distanceDelta);
				}

				Double average = this.speedMeter.getAverage();
				sample.speed = average == null ? -1.0F : average.floatValue();
				if (!(sample.adjustedOffset >= this.runSummary.getOldRateTimeThreshold())
						&& !(sample.cumulativeDistance >= this.runSummary.getOldRateDistanceThreshold())) {
					sample.ratio = -1.0F;
				} else {
					sample.ratio = (float) AppUtils.safeDivide(sample.cumulativeDistance, sample.adjustedOffset);
				}
			}
		}

	}

	double getMaxElevationPace() {
		return this.maxElevationPace;
	}

	double getMaxElevation() {
		return this.maxElevation;
	}

	double getCaloriesTotal() {
		return this.caloriesTotal;
	}

	double getCalorieRateMax() {
		return this.calorieRateMax;
	}

	double getMaxLatitude() {
		return this.maxLatitude;
	}

	double getMaxLongPace() {
		return this.maxLongPace;
	}

	double getMaxLongSpeed() {
		return this.maxLongSpeed;
	}

	double getLastMaxLongSpeed() {
		return this.lastMaxLongSpeed;
	}

	double getMaxLongitude() {
		return this.maxLongitude;
	}

	double getMaxPace() {
		return this.maxPace;
	}

	double getMaxSpeed() {
		return this.maxSpeed;
	}

	double getLastMaxSpeed() {
		return this.lastMaxSpeed;
	}

	double getMinElevationPace() {
		return this.minElevationPace;
	}

	double getMinElevation() {
		return this.minElevation;
	}

	double getCaloriesOffset() {
		return this.caloriesOffset;
	}

	double getCalorieRateMin() {
		return this.calorieRateMin;
	}

	double getMinLatitude() {
		return this.minLatitude;
	}

	double getMinLongPace() {
		return this.minLongPace;
	}

	double getLastMinLongPace() {
		return this.lastMinLongPace;
	}

	double getMinLongSpeed() {
		return this.minLongSpeed;
	}

	double getMinLongitude() {
		return this.minLongitude;
	}

	double getMinPace() {
		return this.minPace;
	}

	double getLastMinPace() {
		return this.lastMinPace;
	}

	double getMinSpeed() {
		return this.minSpeed;
	}

	/**
	 * Brings a loaded run up to date with new coordinate rows. Compact runs, and runs not
	 * recording whose row count has not grown past capacity, only call super.refresh. Otherwise
	 * the array grows when needed and the tail is reloaded and recomputed. Returns false only when
	 * growing the array throws, which also empties the object.
	 */
	@Override
	boolean refresh() {
		boolean result = true;
		if (RunDataMaintenance.hasCompactVersion(this.slot)) {
			super.refresh();
			ApplicationLog.logPair("RunCoords update", "update when compact");
		} else {
			int sampleCount = this.countSamples(this.slot);
			int start = 0;
			boolean running;
			if (isActive(this.slot) && RunModel.getState() == RecordingState.Running) {
				running = true;
			} else {
				running = false;
			}

			CoordinateConverter location;
			if (running && AppUtils.isUsableConverter(location = RunModel.getLocation())) {
				++sampleCount;
			} else {
				location = null;
			}

			if (sampleCount <= this.capacity && !running) {
				super.refresh();
			} else {
				RunStatsSnapshot[] oldSamples = this.samples;
				int length = oldSamples.length;
				if (sampleCount > length) {
					// Growth adds 1000 spare slots; for example, 500 slots and 501 samples give
					// 1501, so up to 1000 more samples fit without another copy.
					int newLength = sampleCount + 1000;
					try {
						this.samples = Arrays.copyOf(oldSamples, newLength);

						// Arrays.copyOf pads with nulls, so each new slot gets its own snapshot.
						for (; length < newLength; ++length) {
							this.samples[length] = new RunStatsSnapshot();
						}

						super.refresh();
					} catch (Exception e) {
						this.count = 0;
						this.capacity = 0;
						this.samples = null;
						result = false;
					}
				} else {
					super.refresh();
				}

				if (this.samples != null) {
					// Restarts two slots before the old end, so the final two slots of the
					// previous load, including any live slot it appended, are read again. capacity
					// is updated before loading because appendLiveSample starts its backfill from
					// it.
					int previous = this.capacity - 2;
					if (previous >= 0) {
						start = previous;
					}

					this.count = sampleCount;
					this.capacity = sampleCount;
					this.loadModels(start);
					this.loadSamples(start, location);
					this.computeSamples(start);
					this.releaseModels();
				}
			}
		}

		return result;
	}

	RunStatsSnapshot[] getSamples() {
		return this.samples;
	}

	int getCapacity() {
		return this.capacity;
	}

	/**
	 * Integrates calories over adjusted time and stores the running total and a smoothed rate on
	 * each sample. Returns null when isCalorieRun is false, 0 for fewer than 2 samples, and
	 * otherwise the total, which also goes into caloriesTotal along with the rate range.
	 */
	Double computeCalories(boolean lightweight) {
		SeriesBase series = null;
		if (!isCalorieRun(this.slot)) {
			return null;
		}

		int size = this.count;
		if (size < 2) {
			return 0.0D;
		}

		double runDistance = ActivityStore.getRunStats(this.slot).getDistance();
		UserActivity activity = ActivityStore.getActivity(this.slot);
		if (!lightweight) {
			series = StatsSeries.fromIndex(this.slot);
		}

		// Speeds above this limit count as 0; if scaleValue returned 2.0, the limit would be
		// 999.99 / 2 = 499.995.
		double speedLimit = 1.0D / AppUtils.scaleValue(activity.getStrideLength(), 1.0D) * 999.99D;
		RunStatsSnapshot first = this.samples[0];
		first.calories = 0.0F;
		first.calorieRate = 0.0F;
		int end;
		// A live final sample is left out of the loop but still receives the total below.
		if (this.isLive) {
			end = size - 1;
		} else {
			end = size;
		}

		// The rate meter receives calorie deltas per elapsed adjusted time, and its average is
		// scaled by 60 below.
		MovingAverage rateMeter = new MovingAverage(60.0D, 0.0D, 2, "runCoordsCaloriesRateMeter");
		double calories = 0.0D;
		double rateMax = 0.0D;
		boolean hasRate = false;
		double rateMin = 0.0D;

		for (int index = 1; index < end; ++index) {
			RunStatsSnapshot sample = this.samples[index];
			RunStatsSnapshot previous = this.samples[index - 1];
			// Each sample starts with the previous total, so a sample without a usable speed keeps
			// it unchanged.
			sample.calories = previous.calories;
			float speed = sample.speed;
			if (speed >= 0.0D) {
				double sampleSpeed = speed;
				if (sampleSpeed > speedLimit) {
					sampleSpeed = 0.0D;
				}

				if (sampleSpeed > 0.0D) {
					float offset = sample.adjustedOffset;
					double elapsed = offset - previous.adjustedOffset;
					double seriesValue;
					// The series value passed to EnergyCalculator is 0 for lightweight calls, for
					// a missing series, or for a value above speedLimit.
					if (lightweight || series == null || (seriesValue = series.distanceAtTime(offset)) > speedLimit) {
						seriesValue = 0.0D;
					}

					calories += EnergyCalculator.caloriesFromDistance(sampleSpeed, runDistance, activity.getType(), seriesValue) * elapsed;
					sample.calories = (float) calories;
				}
			}

			sample.calorieRate = previous.calorieRate;
			double elapsed = sample.adjustedOffset - previous.adjustedOffset;
			if (elapsed > 0.0D) {
				rateMeter.add(elapsed, sample.calories - previous.calories);
				Double rate = rateMeter.getAverage();
				if (rate != null) {
					sample.calorieRate = (float) (rate * 60.0D);
				}
			}

			// Only valid rates feed the range; the first one sets both ends, after which a value
			// cannot be below the minimum and above the maximum at once.
			if (AppUtils.isValid(sample.calorieRate)) {
				float calorieRate = sample.calorieRate;
				if (hasRate) {
					if (calorieRate < rateMin) {
						rateMin = calorieRate;
					} else if (calorieRate > rateMax) {
						rateMax = calorieRate;
					}
				} else {
					rateMin = calorieRate;
					rateMax = calorieRate;
					hasRate = true;
				}
			}
		}

		// Written to the last slot as well, so a skipped live sample shows the same total as the
		// sample before it.
		this.samples[size - 1].calories = (float) calories;
		this.caloriesOffset = 0.0D;
		this.caloriesTotal = calories;
		this.calorieRateMin = rateMin;
		this.calorieRateMax = rateMax;
		return calories;
	}

	double getEndTime() {
		return this.endTime;
	}

	/**
	 * Every change of end time reruns computeRanges, which also resets count.
	 */
	void setEndTime(double endTime) {
		this.endTime = endTime;
		this.computeRanges();
	}

	double getTotalDistance() {
		return this.totalDistance;
	}

	int getSize() {
		return this.count;
	}

	/**
	 * Divides the last sample's cumulative distance by the sample count, not by time: 1000 over 4
	 * samples gives 250, and there is 0 with no samples.
	 */
	double getAverageRate() {
		int size = this.count;
		if (size > 0) {
			RunStatsSnapshot last = this.getLastSample();
			if (last != null) {
				return last.cumulativeDistance / size;
			}
		}

		return 0.0D;
	}

	/**
	 * Linear scan of raw timeOffset within count; returns the first slot at or after time, or -1
	 * when every sample is earlier.
	 */
	int indexAtTime(double time) {
		int size = this.count;
		for (int index = 0; index < size; ++index) {
			if (this.samples[index].timeOffset >= time) {
				return index;
			}
		}

		return -1;
	}

	boolean hasLongSpeedRange() {
		return this.hasLongSpeedRange;
	}

	boolean hasLastLongSpeedRange() {
		return this.lastHasLongSpeedRange;
	}

	boolean hasSpeedRangeSet() {
		return this.hasSpeedRange;
	}

	boolean hasLastSpeedRange() {
		return this.lastHasSpeedRange;
	}

	RunStatsSnapshot getLastSample() {
		RunStatsSnapshot last;
		if (this.count > 0) {
			last = this.samples[this.count - 1];
		} else {
			last = null;
		}

		return last;
	}

	/**
	 * With a live sample, returns the one before it (null when fewer than 2); otherwise returns
	 * the last sample (null when empty).
	 */
	RunStatsSnapshot getPreviousSample() {
		int size = this.count;
		RunStatsSnapshot previous = null;
		if (this.isLive) {
			if (size > 1) {
				previous = this.samples[size - 2];
			}

			return previous;
		}

		return size > 0 ? this.samples[size - 1] : previous;
	}

    /**
     * Full load that reads the distance-source flags; returns null when nothing was loaded.
     */
    static CadenceSensorCheck loadRun(int runId) {
        CadenceSensorCheck coords = new CadenceSensorCheck(runId, false);
        if (coords.getSize() == 0) {
            coords = null;
        }

        return coords;
    }

    /**
     * Lightweight load, where both flags stay false and distance is summed from deltas; returns
     * null when nothing was loaded.
     */
    static CadenceSensorCheck loadRunLight(int runId) {
        CadenceSensorCheck coords = new CadenceSensorCheck(runId, true);
        if (coords.getSize() == 0) {
            coords = null;
        }

        return coords;
    }

    /**
     * Removes the run's entry from the compact cache; does nothing before init or after
     * clearCaches.
     */
    static void notifyCompactChange(int runId) {
        ItemFactory factory = compactFactory;
        if (factory != null) {
            factory.remove(runId);
        }

    }

    static void notifyFullChange(int runId) {
        ItemFactory factory = fullFactory;
        if (factory != null) {
            factory.remove(runId);
        }

    }

    /**
     * Empty runs count as 0 without a query.
     */
    private int countSamples(int runId) {
        int sampleCount = 0;
        if (!ActivityStore.isEmptyRun(runId)) {
            SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM coordinate WHERE runID=?");
            statement.bindInt(runId);
            statement.step();
            sampleCount = statement.columnInt();
            statement.deactivate();
        }

        return sampleCount;
    }

    /**
     * Uses the run cache's stored answer when present: -1 means unknown and triggers the check, 1
     * means yes, and any other value means no. The check needs an available activity, a run that
     * is not indoor, a positive distance and a speed-based activity, and its result is stored back
     * when a cache entry exists.
     */
    static boolean isCalorieRun(int runId) {
        int result = 0;
        if (ActivityStore.hasRunData(runId)) {
            RunCache.Run cachedRun = RunCache.getRun(runId);
            int cachedValue;
            if (cachedRun == null) {
                cachedValue = -1;
            } else {
                cachedValue = cachedRun.getCachedCalorieRun();
            }

            if (cachedValue == -1) {
                UserActivity activity = ActivityStore.getActivity(runId);
                if (activity.isAvailable()) {
                    ActivityStore.RunStats stats = ActivityStore.getRunStats(runId);
                    if (hasCoordinates(runId) && stats.getDistance() > 0.0D && activity.isSpeedBased()) {
                        result = 1;
                    }
                }

                if (cachedRun != null) {
                    cachedRun.setCachedCalorieRun(result);
                }
            } else if (cachedValue == 1) {
                result = 1;
            }
        }

        return result != 0;
    }

    static CadenceSensorCheck getCompact(int runId) {
        ItemFactory factory = compactFactory;
        return factory != null ? (CadenceSensorCheck) factory.getEntry(runId) : null;
    }

    static boolean hasCoordinates(int runId) {
        return !ActivityStore.isIndoorRun(runId);
    }

    /**
     * Unlike getCompact, this needs init to have run, because fullFactory is used without a null
     * check.
     */
    static CadenceSensorCheck getFull(int runId) {
        return (CadenceSensorCheck) fullFactory.getEntry(runId);
    }

    static void init() {
        ApplicationLog.logDebug("RunCoords init");
        compactFactory = new ItemTypeAdapter();
        fullFactory = new AltitudeFactory();
    }

    /**
     * Empties both caches but keeps the factories, unlike clearCaches, which drops them.
     */
    static void flushCaches() {
        ItemFactory compact = compactFactory;
        if (compact != null) {
            compact.clear();
        }

        ItemFactory full = fullFactory;
        if (full != null) {
            full.clear();
        }

    }

    /**
     * Walks slots from 0 until capacity, or until the first sample whose adjusted time passes a
     * non-negative endTime. On the way it rebuilds the speed, long-speed and ratio ranges and
     * totalDistance, widens the bounding box, and sets count to the number of slots taken in.
     * Example: adjusted times 0, 10, 20, 30 with endTime 15 give count 2.
     */
    private void computeRanges() {
        int index = 0;
        this.hasSpeedRange = false;
        this.hasLongSpeedRange = false;
        this.hasElevationRange = false;
        this.totalDistance = 0.0D;

        int capacity;
        while (true) {
            capacity = this.capacity;
            if (index >= capacity) {
                break;
            }

            double endTime = this.endTime;
            if (endTime >= 0.0D && this.samples[index].adjustedOffset > endTime) {
                break;
            }

            RunStatsSnapshot sample = this.samples[index];
            // Saved before the sample is added, so after the loop the last* fields lack the final
            // sample taken in.
            this.saveRanges();
            double latitude = sample.latitude;
            if (latitude != 0.0D) {
                double longitude = sample.longitude;
                if (longitude != 0.0D) {
                    double minLatitude = this.minLatitude;
                    if (minLatitude == 0.0D && this.minLongitude == 0.0D) {
                        this.minLatitude = latitude;
                        this.maxLatitude = latitude;
                        this.minLongitude = longitude;
                        this.maxLongitude = longitude;
                    } else {
                        if (latitude < minLatitude) {
                            this.minLatitude = latitude;
                        } else if (latitude > this.maxLatitude) {
                            this.maxLatitude = latitude;
                        }

                        if (longitude < this.minLongitude) {
                            this.minLongitude = longitude;
                        } else if (longitude > this.maxLongitude) {
                            this.maxLongitude = longitude;
                        }
                    }
                }
            }

            float speed = sample.speed;
            if (speed >= 0.0D) {
                double value = speed;
                double pace = AppUtils.square(value);
                // Example: speeds 3, 5, 2 give a minimum of 2 and a maximum of 5.
                if (this.hasSpeedRange) {
                    if (value < this.minSpeed) {
                        this.minSpeed = value;
                    } else if (value > this.maxSpeed) {
                        this.maxSpeed = value;
                    }

                    if (pace < this.minPace) {
                        this.minPace = pace;
                    } else if (pace > this.maxPace) {
                        this.maxPace = pace;
                    }
                } else {
                    this.minSpeed = value;
                    this.maxSpeed = value;
                    this.minPace = pace;
                    this.maxPace = pace;
                    this.hasSpeedRange = true;
                }
            }

            float longSpeed = sample.longSpeed;
            if (longSpeed >= 0.0D) {
                double value = longSpeed;
                double pace = AppUtils.square(value);
                if (this.hasLongSpeedRange) {
                    if (value < this.minLongSpeed) {
                        this.minLongSpeed = value;
                    } else if (value > this.maxLongSpeed) {
                        this.maxLongSpeed = value;
                    }

                    if (pace < this.minLongPace) {
                        this.minLongPace = pace;
                    } else if (pace > this.maxLongPace) {
                        this.maxLongPace = pace;
                    }
                } else {
                    this.minLongSpeed = value;
                    this.maxLongSpeed = value;
                    this.minLongPace = pace;
                    this.maxLongPace = pace;
                    this.hasLongSpeedRange = true;
                }
            }

            float ratio = sample.ratio;
            if (ratio >= 0.0D) {
                double value = ratio;
                double pace = AppUtils.square(value);
                if (this.hasElevationRange) {
                    if (value < this.minElevation) {
                        this.minElevation = value;
                    } else if (value > this.maxElevation) {
                        this.maxElevation = value;
                    }

                    if (pace < this.minElevationPace) {
                        this.minElevationPace = pace;
                    } else if (pace > this.maxElevationPace) {
                        this.maxElevationPace = pace;
                    }
                } else {
                    this.minElevation = value;
                    this.maxElevation = value;
                    this.minElevationPace = pace;
                    this.maxElevationPace = pace;
                    this.hasElevationRange = true;
                }
            }

            float distanceDelta = sample.distanceDelta;
            if (distanceDelta > 0.0D) {
                this.totalDistance += (double) distanceDelta;
            }

            ++index;
        }

        this.count = Math.min(index, capacity);
        // A run that is not live saves again so the last* ranges match the full ones; a live run
        // keeps them without its final sample.
        if (!this.isLive) {
            this.saveRanges();
        }

    }

    /**
     * After this, getCompact returns null and the notify and flush methods do nothing until init
     * runs again.
     */
    static void clearCaches() {
        compactFactory = null;
        fullFactory = null;
    }

	private void saveRanges() {
		this.lastMinLatitude = this.minLatitude;
		this.lastMaxLatitude = this.maxLatitude;
		this.lastMinLongitude = this.minLongitude;
		this.lastMaxLongitude = this.maxLongitude;
		this.lastHasSpeedRange = this.hasSpeedRange;
		this.lastMinSpeed = this.minSpeed;
		this.lastMaxSpeed = this.maxSpeed;
		this.lastMinPace = this.minPace;
		this.lastMaxPace = this.maxPace;
		this.lastHasLongSpeedRange = this.hasLongSpeedRange;
		this.lastMinLongSpeed = this.minLongSpeed;
		this.lastMaxLongSpeed = this.maxLongSpeed;
		this.lastMinLongPace = this.minLongPace;
		this.lastMaxLongPace = this.maxLongPace;
		this.lastHasElevationRange = this.hasElevationRange;
		this.lastMinElevation = this.minElevation;
		this.lastMaxElevation = this.maxElevation;
		this.lastMinElevationPace = this.minElevationPace;
		this.lastMaxElevationPace = this.maxElevationPace;
	}
}
