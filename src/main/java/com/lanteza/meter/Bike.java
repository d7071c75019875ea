package com.lanteza.meter;

import android.content.Context;
import android.util.SparseArray;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Keeps every bike row in memory, both as a list sorted by name and as a map by id. Ids above 0
 * are real bikes. 0 means none, -1 the app setting and -3 all, as getBikeName shows; -2 marks a
 * new bike with no id yet.
 */
final class Bike
{
	// Bike properties.
	private int bikeId;
	private String name;
	private MeasuredValue wheelSpec;
	private Timestamp date;
	private double initialDistance;

	// True if this bike is already saved in the database.
	private boolean saved;

	/**
	 * The list and the map hold the same real bikes. Both are null between release and the next
	 * init.
	 */
	private static ArrayList bikes;
	private static SparseArray bikesById;
	private static DateFormat dateFormat;
	private static int selectedBikeId;

	// Bikes are sorted by name.
	private static final class BikeNameComparator implements Comparator
	{
		BikeNameComparator()
		{
			collator = AppUtils.createCollator();
		}

		public int compareNames(final Bike Object1, final Bike Object2)
		{
			String value1 = Object1.name;
			if (value1 == null)
				value1 = "";

			String value2 = Object2.name;
			if (value2 == null)
				value2 = "";

			return collator.compare(value1, value2);
		}

		@Override
		public int compare(final Object Object1, final Object Object2)
		{
			return compareNames((Bike)Object1, (Bike)Object2);
		}

		/**
		 * This field is static, so each new comparator replaces the collator shared by all
		 * instances.
		 */
		private static Collator collator;
	}

	Bike()
	{
		// -2 fails isIdValid, so saveNew assigns an id. It is not a real id either, so the cache
		// ignores the bike until then.
		bikeId = -2;
		name = AppUtils.localizedString("SettingsNewBike");
		wheelSpec = new MeasuredValue(false, 0, LengthUnit.Millimeters);
	}

	static void init()
	{
		Logger.logDebug("Bike init");

		// Load all known bikes.
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// The cache must be loaded before migration, because findByName searches it. The second
		// load adds a created bike and drops the deleted ones.
		loadAll();

		// Migrating unnamed bikes may create a "Lost & Found" bike to be used for orphaned runs.
		boolean reload = migrateUnnamedBikes();
		if (reload)
		{
			loadAll();
		}

		// Load the selected bike id from the database.
		final SQLStatement select = new SQLStatement("SELECT selectedBikeID FROM meter WHERE key=1");
		select.step();

		selectedBikeId = select.columnInt();

		select.close();

		// Bike may no longer exist, in which case reset the selection.
		final Bike bike = getBikeById(getSelectedBikeId());
		if (bike == null)
		{
			setSelectedBikeId(0);
		}
	}

	static void release()
	{
		// getBikes returns null after this, and the other cache lookups need init to run again
		// first.
		bikes = null;
		bikesById = null;
		dateFormat = null;
	}

	// Returns true if any bikes were migrated.
	private static boolean migrateUnnamedBikes()
	{
		// Check for unnamed bikes.
		boolean migrate = false;
		final ArrayList noNameBikeIdList = new ArrayList();

		// Only empty-string names match this query; NULL names are not selected.
		final SQLStatement noNameBikeIdStmt = new SQLStatement("SELECT bikeID FROM bike WHERE name=''");
		while (noNameBikeIdStmt.step())
			noNameBikeIdList.add(noNameBikeIdStmt.columnInt());

		noNameBikeIdStmt.close();

		// If no bikes then do nothing.
		if (!noNameBikeIdList.isEmpty())
		{
			// Delete unnamed bikes and assign runs addressed to those bikes to a "Lost & Found" one.
			final ArrayList runIdList = new ArrayList();
			// The statements are prepared once and reset after each bike, so their bindings start
			// fresh.
			final SQLStatement selectStmt = new SQLStatement("SELECT runID FROM run WHERE bikeID=?");
			final SQLStatement updateStmt = new SQLStatement("UPDATE run SET bikeID=? WHERE runID=?");
			final SQLStatement deleteStmt = new SQLStatement("DELETE FROM bike WHERE bikeID=?");
			int lostAndFoundId = 0;
			final Iterator noNameBikeIdIter = noNameBikeIdList.iterator();
			while (noNameBikeIdIter.hasNext())
			{
				final int bikeId = (Integer)noNameBikeIdIter.next();

				// Load a list of all runs assigned to this bike.
				runIdList.clear();
				selectStmt.bindInt(bikeId);
				while (selectStmt.step())
					runIdList.add(selectStmt.columnInt());

				selectStmt.deactivate();

				// Assign each run to the 'lost&found' bike.
				Integer runId;
				final Iterator runIdIter = runIdList.iterator();

				while (runIdIter.hasNext())
				{
					runId = (Integer)runIdIter.next();

					// Lazy create a "Lost & Found" bike to assign all orphaned runs to.
					if (lostAndFoundId == 0)
					{
						final String bikeName = AppUtils.localizedString("LostAndFound");

						// Lookup or create the 'lost&found' bike.
						Bike lostAndFound = Bike.findByName(bikeName);
						if (lostAndFound == null)
						{
							lostAndFound = new Bike();
							lostAndFound.setName(bikeName);

							// Start with the default wheel size settings.
							lostAndFound.getWheelSpec().setScaled(AppUtils.defaultWheelSizeScaled);
							lostAndFound.getWheelSpec().setValue(AppUtils.wheelSize);
							lostAndFound.getWheelSpec().setUnit(AppUtils.defaultWheelSizeUnit);
							// saveNew also adds the bike to the cache, so later orphaned runs in
							// this pass reuse the same bike.
							lostAndFound.saveNew();
						}

						lostAndFoundId = lostAndFound.bikeId;
					}

					updateStmt.bindInt(lostAndFoundId);
					updateStmt.bindInt(runId);
					updateStmt.step();
					updateStmt.deactivate();

					// Notify listeners that the run has changed.
					EventHub.publish("RunUpdateRunNotification", runId);
				}

				// The bike row is deleted only after its runs are reassigned. The cached Bike
				// object stays in memory until the caller reloads.
				deleteStmt.bindInt(bikeId);
				deleteStmt.step();
				deleteStmt.deactivate();
			}

			selectStmt.close();
			updateStmt.close();
			deleteStmt.close();

			// 'Lost&found' bike might have been recycled or created.
			migrate = true;
		}

		// True whenever any unnamed bike existed, even one without runs, because the deleted bikes
		// are still cached.
		return migrate;
	}

	private static void loadAll()
	{
		bikes = new ArrayList();
		bikesById = new SparseArray();

		final SQLStatement pselect = new SQLStatement("SELECT bikeID, name, wheelSize, wheelSizeUnits, wheelSizeShowCircumference, initialDistance, date FROM bike");
		while (pselect.step())
		{
			final Bike newBike = new Bike();
			newBike.bikeId = pselect.columnInt();
			newBike.name = pselect.columnString();

			// Wheel size, read in column order.
			final double wheelSize = pselect.columnDouble();
			final LengthUnit wheelSizeUnit = LengthUnit.fromCode(pselect.columnInt());
			final boolean showCircumference = pselect.columnBoolean();
			newBike.wheelSpec = new MeasuredValue(showCircumference, wheelSize, wheelSizeUnit);

			// Initial distance.
			newBike.initialDistance = pselect.columnDouble();

			// Add-date.
			newBike.date = pselect.columnLocalDate();

			newBike.saved = true;

			newBike.addToCache();
		}

		pselect.close();

		sortBikes();
	}

	/**
	 * Adding twice is harmless, since both the list and the map skip duplicates. This does not
	 * sort; callers sort afterwards.
	 */
	private void addToCache()
	{
		// Ignore fake ids.
		if (!isRealBike(bikeId))
			return;

		if (bikes.indexOf(this) < 0)
			bikes.add(this);

		if (bikesById.get(bikeId) == null)
			bikesById.put(bikeId, this);
	}

	private void removeFromCache()
	{
		// Ignore fake ids.
		if (!isRealBike(bikeId))
			return;

		final int bikeIdToRemove = bikeId;
		int objectIndex;

		// Remove from array as well.
		objectIndex = bikes.indexOf(this);
		if (objectIndex >= 0)
			bikes.remove(objectIndex);

		if (bikesById.get(bikeIdToRemove) != null)
			bikesById.remove(bikeIdToRemove);
	}

	/**
	 * The saved flag chooses UPDATE or INSERT. Bind calls must follow the placeholder order.
	 * INSERT writes bikeID explicitly, so the id must be assigned before this runs.
	 */
	private void save()
	{
		if (saved)
		{
			final SQLStatement update = SQLStatement.getCachedStatement("UPDATE bike SET name=?, wheelSize=?, wheelSizeUnits=?, wheelSizeShowCircumference=?, initialDistance=?, date=? WHERE bikeID=?");
			update.bindString(name);
			update.bindDouble(wheelSpec.getValue());
			update.bindInt(wheelSpec.getUnit().getCode());
			update.bindBoolean(wheelSpec.isScaled());
			update.bindDouble(initialDistance);
			update.bindUtcDate(date);
			update.bindInt(bikeId);
			update.step();

			update.deactivate();
		}
		else
		{
			final SQLStatement insert = SQLStatement.getCachedStatement("INSERT INTO bike(bikeID, name, wheelSize, wheelSizeUnits, wheelSizeShowCircumference, initialDistance, date) VALUES (?, ?, ?, ?, ?, ?, ?)");

			insert.bindInt(bikeId);
			insert.bindString(name);
			insert.bindDouble(wheelSpec.getValue());
			insert.bindInt(wheelSpec.getUnit().getCode());
			insert.bindBoolean(wheelSpec.isScaled());
			insert.bindDouble(initialDistance);
			insert.bindUtcDate(date);

			insert.step();
			insert.deactivate();

			saved = true;
		}
	}

	private void delete()
	{
		final int bikeIdToDelete = bikeId;

		// Hold on to selected bike id after the removeFromCache call.
		final int selectedId = getSelectedBikeId();

		removeFromCache();

		final SQLStatement delete = SQLStatement.getCachedStatement("DELETE FROM bike WHERE bikeID=?");
		delete.bindInt(bikeIdToDelete);
		delete.step();
		delete.deactivate();

		// Update our settings.
		if (bikeIdToDelete == selectedId)
			setSelectedBikeId(0);
	}

	/**
	 * Returns true when the bike was deleted or is not a real bike. Returns false while runs or
	 * activities still reference it.
	 */
	boolean deleteIfEmpty()
	{
		if (isRealBike(bikeId))
		{
			// Return false if the bike is still in use.
			if (canDelete())
				delete();
			else
				return false;
		}

		return true;
	}

	void saveNew()
	{
		// Assign an id for the new bike.
		if (!isIdValid(bikeId))
		{
			// New ids are the highest existing id plus one; for example, ids 1, 2 and 7 give 8. An
			// empty table gives 1. The count check avoids reading from an empty result.
			final SQLStatement higherId = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM bike");
			higherId.step();

			final int bikeCount = higherId.columnInt();
			higherId.deactivate();

			if (bikeCount > 0)
			{
				// Use one more than the highest bike id.
				final SQLStatement checkCounter = SQLStatement.getCachedStatement("SELECT bikeID FROM bike ORDER BY bikeID DESC LIMIT 1");
				checkCounter.step();

				bikeId = checkCounter.columnInt() + 1;
				checkCounter.deactivate();
			}
			else
				bikeId = 1;
		}

		save();
		addToCache();
		sortBikes();
	}

	/**
	 * Fake ids can always be deleted. A real bike can be deleted only when no run and no activity
	 * row uses it.
	 */
	boolean canDelete()
	{
		// Ignore fake ids.
		if (!isRealBike(bikeId))
			return true;

		final SQLStatement count = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM run WHERE bikeID=?");
		count.bindInt(bikeId);
		count.step();

		final int countCheck = count.columnInt();
		count.deactivate();

		if (countCheck > 0)
			return false;

		final SQLStatement activityCount = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM activity WHERE bikeID=?");
		activityCount.bindInt(bikeId);
		activityCount.step();

		final int activityCountCheck = activityCount.columnInt();
		activityCount.deactivate();

		return (activityCountCheck <= 0);
	}

	int countRuns()
	{
		final SQLStatement count = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM run WHERE bikeID=?");
		count.bindInt(bikeId);
		count.step();

		final int countCheck = count.columnInt();
		count.deactivate();

		return countCheck;
	}

	static ArrayList getBikes()
	{
		return bikes;
	}

	static int getBikeCount()
	{
		return bikes.size();
	}

	static Bike findByName(final String Name)
	{
		String bikeName = Name;
		if (bikeName == null)
			bikeName = "";

		final Iterator iter = bikes.iterator();
		Bike bike;

		while (iter.hasNext())
		{
			bike = (Bike)iter.next();

			String value = bike.name;
			if (value == null)
				value = "";

			if (value.equals(bikeName))
				return bike;
		}

		return null;
	}

	static Bike getBikeById(final int BikeId)
	{
		return (Bike)bikesById.get(BikeId);
	}

	// Returns true if the id is non-negative.
	static boolean isIdValid(final int BikeId)
	{
		// This is the same test as isIdNonNegative. 0 passes here but is not a real bike.
		return (BikeId >= 0) ? true : false;
	}

	// Returns True if the id indicates a positive value.
	static boolean isRealBike(final int BikeId)
	{
		return (BikeId > 0) ? true : false;
	}

	// Returns True if the id indicates a non-negative value.
	static boolean isIdNonNegative(final int BikeId)
	{
		return (BikeId >= 0) ? true : false;
	}

	static String getBikeName(final int BikeId)
	{
		String bikeName = "";

		if (isRealBike(BikeId))
		{
			final Bike activeBike = getBikeById(BikeId);
			if (activeBike != null)
				bikeName = activeBike.name;
		}
		else
		{
			// Only these special ids have names. Any other non-real id yields an empty string.
			if (BikeId == 0)
				bikeName = AppUtils.localizedString("StatsItemNone");
			else if (BikeId == -1)
				bikeName = AppUtils.localizedString("SAEAppSetting");
			else if (BikeId == -3)
				bikeName = AppUtils.localizedString("All");
		}

		return bikeName;
	}

	// Bike id of the selected activity, or the selected bike when the activity uses the app setting.
	static int getActiveBikeId()
	{
		final UserActivity selection = UserActivity.getSelected();
		// -1 on an activity means use the app-wide selected bike.
		if (selection == null || selection.getBikeId() == -1)
			return getSelectedBikeId();

		return selection.getBikeId();
	}

	static double getWheelSize()
	{
		return getWheelSizeFor(UserActivity.getSelected());
	}

	static double getWheelSizeFor(final UserActivity Activity)
	{
		// Falls back to the default when there is no activity, no real bike, an unknown bike, or a
		// wheel size that is not positive.
		double wheelSize = AppUtils.wheelSize;

		if (Activity != null)
		{
			int activeBikeId;

			if (Activity.getBikeId() == -1)
				activeBikeId = getSelectedBikeId();
			else
				activeBikeId = Activity.getBikeId();

			if (isRealBike(activeBikeId))
			{
				final Bike bike = getBikeById(activeBikeId);
				if ((bike != null) && (bike.wheelSpec.getValue() > 0))
					wheelSize = bike.wheelSpec.getValue();
			}
		}

		return wheelSize;
	}

	private static int getSelectedBikeId()
	{
		return selectedBikeId;
	}

	static void setSelectedBikeId(final int BikeId)
	{
		// Require a valid id.
		if (!isIdNonNegative(BikeId))
			return;

		// Set preference bike (used by default).
		selectedBikeId = BikeId;

		// Save preference bike to database.
		final SQLStatement update = SQLStatement.getCachedStatement("UPDATE meter SET selectedBikeID=? WHERE key=1");
		update.bindInt(selectedBikeId);
		update.step();
		update.deactivate();

		Logger.logFormatted("Bike setSelectedBikeID", "%s(%d)", Bike.getBikeName(BikeId), BikeId);

		// When the user changes bikes, the run must be updated.
		final RecordingState state = RunModel.getState();
		// The run record is rewritten only while a run is running or stopped.
		if ((state == RecordingState.Running) || (state == RecordingState.Stopped))
		{
			// Set the requested fields.
			final ItemSet cache = ItemSet.of(FieldKey.BikeID);

			// Save the run record changes
			final ActivityStore tripRun = new ActivityStore();
			tripRun.setBikeId(selectedBikeId);

			final int runId = RunModel.getRunId();
			tripRun.saveFields(runId, cache);
		}

		// The selection notification is sent only for a cached bike; selecting 0 sends none. The
		// wheel size notice is always sent.
		final Bike bike = getBikeById(BikeId);
		if (bike != null)
			EventHub.publish("BikeSetSelectedBikeNotification", bike);

		// The wheel size depends on the selected bike.
		notifyWheelSizeChanged();
	}

	static void notifyWheelSizeChanged()
	{
		// Only update the run record while a run is active.
		final RecordingState state = RunModel.getState();
		if ((state == RecordingState.Running) || (state == RecordingState.Stopped))
		{
			// Set required fields.
			final ItemSet cache = ItemSet.of(FieldKey.WheelSize);

			// Add run updating properties.
			final ActivityStore tripRun = new ActivityStore();
			tripRun.setWheelSize(Bike.getWheelSize());
			final int runId = RunModel.getRunId();

			// Save the run record.
			tripRun.saveFields(runId, cache);

			ActivityStore.refreshRun(runId);
		}

		// Trigger wheel size update notification.
		EventHub.publish("BikeWheelSizeChangedNotification");
	}

	static void showWheelSizeWarning(final Context ForegroundContext)
	{
		final UserActivity selection = UserActivity.getSelected();
		if ((selection != null) && selection.usesWheelSize() &&
			DeviceSubsystem.isSourceActive())
		{
			if (Bike.getWheelSize() <= 0)
			{
				final FadingAlertDialog fadingAlert = new FadingAlertDialog(ForegroundContext);
				fadingAlert.setTitle(AppUtils.localizedString("WheelSizeWarnTitle"));
				fadingAlert.setMessage(AppUtils.localizedString("WheelSizeWarnMessage"));
				fadingAlert.setPositiveButton(AppUtils.localizedString("OK"));
				fadingAlert.show();
			}
		}
	}

	double getTotalDistance()
	{
		final SQLStatement aSelect = SQLStatement.getCachedStatement("SELECT SUM(distance) FROM run WHERE bikeID=?");
		aSelect.bindInt(bikeId);
		aSelect.step();

		final double aSum = aSelect.columnDouble();
		aSelect.deactivate();

		// Lifetime distance is the sum of the bike's runs plus the distance it started with.
		return (aSum + initialDistance);
	}

	static double getAutoCalibratedDistance()
	{
		// Latest calibratable run that covered enough distance.
		final SQLStatement select = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE cVersion>0 AND cCanCalibrate=1 AND cSumDistanceDelta > ? ORDER BY runID DESC LIMIT 1");
		select.bindDouble(1000.0);

		int latestCalibratedId;
		if (select.step())
			latestCalibratedId = select.columnInt();
		else
			latestCalibratedId = -1;

		select.deactivate();

		if (!ActivityStore.isValidRunId(latestCalibratedId))
		{
			// Check runs with wheel revolutions by sequence.
			final SQLStatement selectSequence = SQLStatement.getCachedStatement(
				"SELECT runID FROM sensorData WHERE sequenceID=? AND accumWheelRevs > 0 ORDER BY runID DESC LIMIT ?");
			selectSequence.bindInt(200);
			selectSequence.bindInt(40);

			final ArrayList sequenceRuns = new ArrayList();
			while (selectSequence.step())
				sequenceRuns.add(selectSequence.columnInt());

			selectSequence.deactivate();

			final Iterator iter = sequenceRuns.iterator();
			int runId;
			SQLStatement coordinateQuery;
			double totalDistance;

			while (iter.hasNext())
			{
				runId = (Integer)iter.next();
				coordinateQuery = SQLStatement.getCachedStatement("SELECT SUM(distanceDelta) FROM coordinate WHERE runID=?;");
				coordinateQuery.bindInt(runId);
				coordinateQuery.step();

				totalDistance = coordinateQuery.columnDouble();
				coordinateQuery.deactivate();

				if ((totalDistance > 1000.0) &&
					!ActivityStore.isExcludedRun(runId))
				{
					latestCalibratedId = runId;
					break;
				}
			}
		}

		// Returns 0.0 when no run qualifies, or when either the distance or the revolution
		// difference is not positive.
		if (ActivityStore.isValidRunId(latestCalibratedId))
		{
			final CadenceSensorCheck runCached = CadenceSensorCheck.getCompact(latestCalibratedId);
			final double totalDistance = (runCached != null) ? runCached.getTotalDistance() : 0.0;

			if (totalDistance > 0.0)
			{
				final RunSensorData data = RunSensorData.getCached(latestCalibratedId);
				final long wheelRevDiff = (data != null) ? data.getAccumWheelRevsDiff() : 0;

				if (wheelRevDiff > 0)
					return AppUtils.calculateWheelSize(wheelRevDiff, runCached.getTotalDistance());
			}
		}

		return 0.0;
	}

	void setName(final String BikeName)
	{
		this.name = BikeName;
	}

	int getId()
	{
		return bikeId;
	}

	String getName()
	{
		return name;
	}

	MeasuredValue getWheelSpec()
	{
		return wheelSpec;
	}

	void setWheelSpec(final MeasuredValue WheelSpec)
	{
		wheelSpec = WheelSpec;
	}

	Timestamp getDate()
	{
		return date;
	}

	void setDate(final Timestamp Date)
	{
		date = Date;
	}

	String getFormattedDate()
	{
		// Returns null when no date is set.
		final String formattedDate = (date != null) ? dateFormat.format(date) : null;
		return formattedDate;
	}

	double getDistance()
	{
		return initialDistance;
	}

	void setDistance(final double Distance)
	{
		initialDistance = Distance;
	}

	private static void sortBikes()
	{
		Collections.sort(bikes, new BikeNameComparator());
	}
}
