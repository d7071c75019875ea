/*
 * Moves a run's heart-rate samples between the packed BLOB and the table, in both directions.
 * encodeSamples reads the table rows in sequenceID order and writes the first record as absolute
 * values and each later record as the difference from the one before. It then compresses the bytes
 * and sets cHaveHeartRateData to 1. loadSamples reverses this with running sums into the samples
 * array and the inherited count, which getSample and persistSamples then read. For that reason,
 * loadSamples must run before getSample.
 */
package com.lanteza.meter;

// Heart-rate samples of a run, kept delta-encoded in run.cHeartRateData and unpacked into the heartRateData table.
final class HeartRateStore extends ValueConverter
{
	HeartRateStore(int runID)
	{
		super(runID);
	}

	/**
	 * Removes only the table rows; the packed BLOB in run is left as it is.
	 */
	void deleteHeartRateData()
	{
		String SQL = "DELETE FROM heartRateData WHERE runID=?";
		SQLStatement update = SQLStatement.getCachedStatement(SQL);
		update.bindInt(runId);
		update.step();
		update.deactivate();
	}

	// Loads the heart-rate samples of a run from the delta-encoded BLOB
	void loadSamples()
	{
		String SQL = "SELECT cHeartRateData FROM run WHERE runID=?";
		SQLStatement query = SQLStatement.getCachedStatement(SQL);
		query.bindInt(runId);
		query.step();
		byte[] blob = query.columnBlob();
		query.deactivate();

		// An empty BLOB, such as the '' left by clearHeartRateBlob, or a failed decompress leaves
		// samples and count as they were.
		if (blob.length > 0)
		{
			byte[] data = decompress(blob);
			if (data != null)
			{
				HeartRateRecord rec = new HeartRateRecord();
				int recSize = rec.getSize();
				// Integer division drops any trailing bytes that do not fill a whole record.
				count = data.length / recSize;
				byte[] recData = rec.getData();
				samples = new HeartRateSample[count];

				int offset = 0;
				int prev_time = 0;
				short prev_hr = 0;

				for (int n = 0; n < count; n++)
				{
					System.arraycopy(data, offset, recData, 0, recSize);
					// The first record holds absolute values and later records hold deltas. For
					// example, stored time offsets 1000, 500, 500 with heart rates 120, 3, -2
					// unpack to times 1000, 1500, 2000 in thousandths and rates 120, 123, 121.
					if (n == 0)
					{
						prev_time = rec.getTimeOffset();
						prev_hr = rec.getHeartRate();
					}
					else
					{
						prev_time += rec.getTimeOffset();
						// The short cast wraps the same way as the subtraction in encodeSamples,
						// so the values round-trip.
						prev_hr = (short)(prev_hr + rec.getHeartRate());
					}

					HeartRateSample sample = new HeartRateSample();
					sample.time = fromThousandths(prev_time);
					sample.heartRate = prev_hr;

					samples[n] = sample;
					offset += recSize;
				}
			}
		}
	}

	HeartRateSample getSample(int index)
	{
		return samples[index];
	}

	void clearHeartRateBlob()
	{
		// Empties the BLOB and clears the flag but keeps the table rows.
		String SQL = "UPDATE run SET cHeartRateData='', cHaveHeartRateData=0 WHERE runID=?";
		SQLStatement update = SQLStatement.getCachedStatement(SQL);
		update.bindInt(runId);
		update.step();
		update.deactivate();
	}

	void persistSamples()
	{
		// Rows are inserted only when the run has none in the table, so calling this again adds no
		// duplicates.
		if (AppUtils.countRunRows("heartRateData", runId) == 0)
		{
			loadSamples();
			String SQL = "INSERT INTO heartRateData (runID, sequenceID, timeOffset, heartRate) VALUES (?, ?, ?, ?)";
			SQLStatement insert = SQLStatement.getCachedStatement(SQL);

			for (int index = 0; index < count; index++)
			{
				HeartRateSample rec = samples[index];
				insert.bindInt(runId);
				// The array index becomes sequenceID, which keeps the order that encodeSamples
				// reads back with ORDER BY sequenceID.
				insert.bindInt(index);
				insert.bindDouble(rec.time);
				insert.bindInt(rec.heartRate);
				insert.step();
				insert.deactivate();
			}
		}
	}

	void encodeSamples()
	{
		int recNum = AppUtils.countRunRows("heartRateData", runId);
		if (recNum > 0)
		{
			HeartRateRecord rec = new HeartRateRecord();
			int recSize = rec.getSize();
			// The buffer is sized from the row count, one fixed-size record per row.
			byte[] allData = new byte[recNum * recSize];
			String SQL = "SELECT timeOffset, heartRate FROM heartRateData WHERE runID=? ORDER BY sequenceID ASC";
			SQLStatement query = SQLStatement.getCachedStatement(SQL);
			query.bindInt(runId);

			int offset = 0;
			int saveTime = 0;
			short saveHR = 0;
			boolean exists = false;

			while (query.step())
			{
				double origTime = query.columnDouble();
				int origHR = query.columnInt();

				// Times are turned into integer thousandths before differencing, so the deltas and
				// their running sums are exact integers.
				int curTime = toThousandthsInt(origTime);
				short curHR = (short)origHR;

				if (!exists)
				{
					exists = true;
					rec.setTimeOffset(curTime);
					rec.setHeartRate(curHR);
				}
				else
				{
					rec.setTimeOffset(curTime - saveTime);
					rec.setHeartRate((short)(curHR - saveHR));
				}

				// The pad field is zeroed, so the unused bytes of each record have a fixed value.
				rec.writePadding();
				System.arraycopy(rec.getData(), 0, allData, offset, recSize);
				offset += recSize;
				saveTime = curTime;
				saveHR = curHR;
			}

			query.deactivate();
			byte[] data = compress(allData);
			String SQL2 = "UPDATE run SET cHeartRateData=?, cHaveHeartRateData=1 WHERE runID=?";
			SQLStatement update = SQLStatement.getCachedStatement(SQL2);
			update.bindBlob(data);
			update.bindInt(runId);
			update.step();
			update.deactivate();
		}
	}

	/**
	 * Null until loadSamples finds data to unpack.
	 */
	private HeartRateSample[] samples;

	static class HeartRateSample
	{
		double time;
		int heartRate;
	}

	// Delta-encoded heart-rate record
	static class HeartRateRecord extends DataBlock
	{
		/**
		 * The record layout is, in order, an int time offset, a short heart rate and a short pad.
		 * It is built once and shared by every record.
		 */
		private static final Layout schema;

		static
		{
			schema = new Layout();
			schema.addInt("timeOffset");
			schema.addShort("heartRate");
			schema.addShort("pad");
		}

		HeartRateRecord()
		{
			super(schema);
		}

		/**
		 * Returns a boxed Short, which loadSamples unboxes when it adds the value to the running
		 * total.
		 */
		Short getHeartRate()
		{
			return getShort("heartRate");
		}

		Integer getTimeOffset()
		{
			return getInt("timeOffset");
		}

		void setHeartRate(short value)
		{
			setShort("heartRate", value);
		}

		void writePadding()
		{
			setShort("pad", (short)0);
		}

		void setTimeOffset(int value)
		{
			setInt("timeOffset", value);
		}
	}
}
