/*
 * Moves a run's step samples between two stores: the stepData table, with one row per sample
 * ordered by sequenceID, and a compressed blob in the run's cStepData column. saveStepData
 * delta-encodes the table rows into fixed-size StepRowCodec blocks, compresses them, and writes
 * them with a flag telling whether any sample has steps. loadSteps reverses this into the
 * stepRecords array and sets count. insertSteps refills an empty table from the blob, while
 * deleteSteps and clearStepData each empty one store.
 */
package com.lanteza.meter;

//--------------------------------------------------------
// RunStepStore - Step data persistence for a workout
//--------------------------------------------------------

final class RunStepStore extends ValueConverter
{
	private StepEntry[] stepRecords;

	RunStepStore(int runId)
	{
		super(runId);
	}

	void deleteSteps()
	{
		// Removes only the table rows; the blob stays, so insertSteps can rebuild them later.
		SQLStatement statement = SQLStatement.getCachedStatement("DELETE FROM stepData WHERE runID=?");
		statement.bindInt(runId);
		statement.step();
		statement.deactivate();
	}

	void loadSteps()
	{
		SQLStatement statement = SQLStatement.getCachedStatement("SELECT cStepData FROM run WHERE runID=?");
		statement.bindInt(runId);
		statement.step();
		byte[] data = statement.columnBlob();
		statement.deactivate();
		// An empty blob leaves stepRecords and count as they were, so getStep is only meaningful
		// after a load that found data.
		if (data.length <= 0)
			return;
		// Stored bytes pass through decompress before unpacking, and saveStepData passes them through
		// compress before storing. The two calls must stay paired.
		data = decompress(data);
		if (data != null)
		{
			StepRowCodec codec = new StepRowCodec();
			int rowSize = codec.getSize();
			// Bytes left over after the last whole row are ignored.
			count = data.length / rowSize;
			int offset = 0;
			byte[] rowData = codec.getData();
			stepRecords = new StepEntry[count];
			int timeOffset = 0;
			short steps = 0;
			short stepsPM = 0;
			// Rows are stored as deltas from the previous row
			for (int index = 0; index < count; index++)
			{
				// Each row is copied into the array that codec.getData() returned, and the codec
				// getters below read it from there.
				System.arraycopy(data, offset, rowData, 0, rowSize);
				if (index == 0)
				{
					timeOffset = codec.getTimeOffset();
					steps = codec.getSteps();
					stepsPM = codec.getStepsPM();
				}
				else
				{
					timeOffset += codec.getTimeOffset();
					// Running totals restore absolute values: stored time offsets 500 and 750 load
					// as 500 and 1250. The sums are cast to short, matching the short deltas that
					// saveStepData writes.
					steps = (short)(steps + codec.getSteps());
					stepsPM = (short)(stepsPM + codec.getStepsPM());
				}
				StepEntry entry = new StepEntry();
				entry.time = fromThousandths(timeOffset);
				entry.steps = steps;
				entry.stepsPM = stepsPM;
				stepRecords[index] = entry;
				offset += rowSize;
			}
		}
	}

	/**
	 * Valid only after loadSteps has filled the records. index must be below count.
	 */
	StepEntry getStep(int index)
	{
		return stepRecords[index];
	}

	void clearStepData()
	{
		// Empties the blob but leaves cHaveStepData and the table rows unchanged.
		SQLStatement statement = SQLStatement.getCachedStatement("UPDATE run SET cStepData='' WHERE runID=?");
		statement.bindInt(runId);
		statement.step();
		statement.deactivate();
	}

	void insertSteps()
	{
		// Fills the table only when it has no rows for this run, so existing rows are never
		// duplicated. The array index becomes the sequenceID that saveStepData sorts by.
		int numSteps = AppUtils.countRows("stepData", runId);
		if (numSteps == 0)
		{
			loadSteps();
			SQLStatement tmpSQL = SQLStatement.getCachedStatement("INSERT INTO stepData (runID, sequenceID, timeOffset, steps, stepsPM) VALUES (?, ?, ?, ?, ?)");
			for (int i = 0; i < count; i++)
			{
				StepEntry tmpStep = stepRecords[i];
				tmpSQL.bindInt(runId);
				tmpSQL.bindInt(i);
				tmpSQL.bindDouble(tmpStep.time);
				tmpSQL.bindInt(tmpStep.steps);
				tmpSQL.bindInt(tmpStep.stepsPM);
				tmpSQL.step();
				tmpSQL.deactivate();
			}
		}
	}

	void saveStepData()
	{
		boolean hasSteps = false;
		int numSteps = AppUtils.countRows("stepData", runId);
		// With no table rows, the blob and flag keep their current values.
		if (numSteps > 0)
		{
			int previousOffset = 0;
			SQLStatement selectStatement = SQLStatement.getCachedStatement("SELECT timeOffset, steps, stepsPM FROM stepData WHERE runID=? ORDER BY sequenceID ASC");
			selectStatement.bindInt(runId);
			short previousStepsPM = 0;
			short previousSteps = 0;
			StepRowCodec codec = new StepRowCodec();
			int rowSize = codec.getSize();
			// Sized from the row count taken before the select, at one codec row per sample.
			byte[] packed = new byte[numSteps * rowSize];
			boolean firstRow = true;
			int rowOffset = 0;
			// Rows are stored as deltas from the previous row
			while (selectStatement.step())
			{
				double time = selectStatement.columnDouble();
				int stepsValue = selectStatement.columnInt();
				// Only the steps column sets the flag, so a run whose rows all have zero steps is
				// flagged false whatever stepsPM holds.
				if (stepsValue > 0) hasSteps = true;
				int stepsPMValue = selectStatement.columnInt();
				int timeOffset = toThousandthsInt(time);
				// Narrowed to 16-bit shorts, so values above 32767 are stored as their wrapped
				// short values.
				short steps = (short)stepsValue;
				short stepsPM = (short)stepsPMValue;
				if (firstRow)
				{
					codec.setTimeOffset(timeOffset);
					codec.setSteps(steps);
					codec.setStepsPM(stepsPM);
					firstRow = false;
				}
				else
				{
					// From the second row on, each field holds its difference from the previous
					// row: offsets 500 then 1250 are written as 500 and 750.
					codec.setTimeOffset(timeOffset - previousOffset);
					codec.setSteps((short)(steps - previousSteps));
					codec.setStepsPM((short)(stepsPM - previousStepsPM));
				}
				System.arraycopy(codec.getData(), 0, packed, rowOffset, rowSize);
				rowOffset += rowSize;
				previousStepsPM = stepsPM;
				previousOffset = timeOffset;
				previousSteps = steps;
			}
			selectStatement.deactivate();
			packed = compress(packed);
			SQLStatement updateStatement = SQLStatement.getCachedStatement("UPDATE run SET cStepData=?, cHaveStepData=? WHERE runID=?");
			updateStatement.bindBlob(packed);
			updateStatement.bindBoolean(hasSteps);
			updateStatement.bindInt(runId);
			updateStatement.step();
			updateStatement.deactivate();
		}
	}

	//--------------------------------------------------------
	// StepEntry - A single step sample: time, steps and
	// steps per minute.
	//--------------------------------------------------------

	static class StepEntry
	{
		double time;
		int steps;
		int stepsPM;
	}

	//--------------------------------------------------------
	// StepRowCodec - A packed data-block that represents a
	// single realtime record of step data.
	//--------------------------------------------------------

	static class StepRowCodec extends DataBlock
	{
		//--------------------------------------------------------
		// Binary layout definition for realtime step row data.
		//--------------------------------------------------------

		private static final Layout blockLayout = new Layout();
		static
		{
			// loadSteps cuts blobs into rows of codec.getSize() bytes, so this field list must
			// match the one in use when a blob was saved.
			blockLayout.addInt("timeOffset");
			blockLayout.addShort("steps");
			blockLayout.addShort("stepsPM");
		}

		StepRowCodec()
		{
			super(blockLayout);
		}

		Short getSteps() 		{ return getShort("steps"); }
		Short getStepsPM() 	{ return getShort("stepsPM"); }
		Integer getTimeOffset() { return getInt("timeOffset"); }

		void setSteps(short value){ setShort("steps", value); }
		void setStepsPM(short value){ setShort("stepsPM", value); }
		void setTimeOffset(int value) { setInt("timeOffset", value); }
	}



}
