package com.lanteza.meter;

import android.util.SparseArray;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

// Saved identifiers are positive integers and index the in-memory lookup
// tables. Non-positive identifiers are special values.
final class Shoes {

	private double initialDistance;

	private String name = AppUtils.getString("SettingsNewShoes");

	private boolean retired;

	private Timestamp date;

	/**
	 * A new set starts at -2, which is neither valid nor saved, so create() generates an
	 * identifier and register() ignores the set until then.
	 */
	private int shoesId = -2;

	private static SparseArray shoesById;

	private static ArrayList allShoes;

	private static DateFormat dateFormat;

	/**
	 * True once this shoes set has been inserted into the database so that
	 * {@code save()} should issue an UPDATE rather than an INSERT.
	 */
	private boolean persisted;

	/**
	 * Mirrors selectedShoesID in the meter row with key 1; 0 means no shoes are selected.
	 */
	private static int selectedShoesId;

	private static int getStoredSelectedId()
	{
		return selectedShoesId;
	}

	/**
	 * Negative identifiers are ignored. 0 is stored, but publishes no notification because no
	 * shoes are registered under 0.
	 */
	static void setSelectedShoesId(int selected)
	{
		if (!isValidId(selected))
			return;

		selectedShoesId = selected;

		SQLStatement statement = SQLStatement.getCachedStatement("UPDATE meter SET selectedShoesID=? WHERE key=1");
		statement.bindInt(selected);
		statement.step();
		statement.deactivate();

		ApplicationLog.logFormatted("Shoes setSelectedShoesID", "%s(%d)", getDisplayName(selected), selected);

		// While a run is running or stopped, the new selection is also written to the current
		// run's ShoesID field.
		RecordingState state = RunModel.getState();
		if (state == RecordingState.Running || state == RecordingState.Stopped)
		{
			ItemSet field = ItemSet.of(FieldKey.ShoesID);
			ActivityStore activityStore = new ActivityStore();
			activityStore.setShoesId(selected);
			activityStore.saveFields(RunModel.getRunId(), field);
		}

		Shoes shoes = findById(selected);
		if (shoes != null)
			EventHub.publish("ShoesSetSelectedShoesNotification", shoes);
	}

	static int count()
	{
		return allShoes.size();
	}

	/**
	 * Zero passes this check, so create() keeps an id of 0 as it is instead of generating one.
	 */
	static boolean hasId(int identifier)
	{
		return identifier >= 0;
	}

	static boolean isValidId(int shoesId)
	{
		return shoesId >= 0;
	}

	static boolean isSavedId(int shoesId)
	{
		return shoesId > 0;
	}

	static Shoes findById(int shoesId)
	{
		return (Shoes) shoesById.get(shoesId);
	}

	/**
	 * A null name matches a set whose name is null or empty. The first match in name order is
	 * returned.
	 */
	static Shoes findByName(String name)
	{
		Shoes found = null;

		if (name == null)
			name = "";

		for (Iterator iterator = allShoes.iterator(); iterator.hasNext();)
		{
			Shoes candidate = (Shoes) iterator.next();
			String shoesName = candidate.name;
			if (shoesName == null)
				shoesName = "";

			if (shoesName.equals(name))
			{
				found = candidate;
				break;
			}
		}

		return found;
	}

	// Sort all shoes by name.
	private static void sortByName()
	{
		Collections.sort(allShoes, new NameComparator());
	}

	/**
	 * The selection is read before the row is deleted; if it was this set, it falls back to 0
	 * afterwards.
	 */
	private void delete()
	{
		// Remove the shoes from memory and from the database.
		int shoesIdToRemove = shoesId;
		int selectedId = selectedShoesId;
		unregister();

		SQLStatement statement = SQLStatement.getCachedStatement("DELETE FROM shoes WHERE shoesID=?");
		statement.bindInt(shoesIdToRemove);
		statement.step();
		statement.deactivate();

		// Reset the selected shoes, if we're removing the selected one.
		if (shoesIdToRemove == selectedId)
			setSelectedShoesId(0);
	}

	// Get a list of all shoes that have not been retired.
	static ArrayList getActive()
	{
		ArrayList active = new ArrayList();

		for (Iterator iterator = allShoes.iterator(); iterator.hasNext();)
		{
			Shoes shoes = (Shoes) iterator.next();
			if (!shoes.retired)
				active.add(shoes);
		}

		return active;
	}

	// Add this shoes to the lookup tables.
	private void register()
	{
		// Only saved ids are registered. The list never holds this object twice, and an existing
		// id mapping is kept.
		if (!isSavedId(shoesId))
			return;

		if (allShoes.indexOf(this) < 0)
			allShoes.add(this);

		if (shoesById.get(shoesId) == null)
			shoesById.put(shoesId, this);
	}

	/**
	 * The order matters. migrateUnnamed looks up Lost and Found in the tables loaded first, and
	 * the second load drops the sets it deleted from the database.
	 */
	static void initialize()
	{
		ApplicationLog.logDebug("Shoes init");

		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

		// Initialize the in-memory representation of each set of shoes.
		loadFromDatabase();

		// Move the runs of any unnamed shoes to the "Lost and Found" shoes and delete the unnamed shoes.
		boolean hasModifiedData = migrateUnnamed();

		// Force reload using the current database.
		if (hasModifiedData)
			loadFromDatabase();

		// Load the selected shoes identifier, and if it's not a shoes id that really exists, reset it to none.
		SQLStatement statement = new SQLStatement("SELECT selectedShoesID FROM meter WHERE key=1");
		statement.step();
		selectedShoesId = statement.columnInt();
		statement.close();

		// An id of 0 also finds nothing, so 0 is written back even when it was already stored.
		if (findById(getStoredSelectedId()) == null)
			setSelectedShoesId(0);
	}

	/**
	 * Every static lookup needs initialize() to run again after this.
	 */
	static void finish()
	{
		allShoes = null;
		shoesById = null;
		dateFormat = null;
	}

	/**
	 * Lost and Found is looked up or created only when an unnamed set still has runs. Unnamed sets
	 * without runs are just deleted. This returns true whenever any unnamed set existed.
	 */
	private static boolean migrateUnnamed()
	{
		// Scan for the set of unnamed shoes.
		ArrayList unnamedShoesIds = new ArrayList();
		SQLStatement statement = new SQLStatement("SELECT shoesID FROM shoes WHERE name=''");
		while (statement.step())
			unnamedShoesIds.add(statement.columnInt());
		statement.close();

		boolean hasModifiedData = false;

		if (!unnamedShoesIds.isEmpty())
		{
			int lostAndFoundShoesId = 0;
			ArrayList runIds = new ArrayList();
			SQLStatement runsStatement = new SQLStatement("SELECT runID FROM run WHERE shoesID=?");
			SQLStatement updateStatement = new SQLStatement("UPDATE run SET shoesID=? WHERE runID=?");
			SQLStatement deleteStatement = new SQLStatement("DELETE FROM shoes WHERE shoesID=?");

			for (Iterator iterator = unnamedShoesIds.iterator(); iterator.hasNext();)
			{
				int unnamedShoesId = ((Integer) iterator.next()).intValue();
				runIds.clear();

				// Scan for the set of runs referencing this shoes.
				runsStatement.bindInt(unnamedShoesId);
				while (runsStatement.step())
					runIds.add(runsStatement.columnInt());
				runsStatement.deactivate();

				for (Iterator runIterator = runIds.iterator(); runIterator.hasNext();)
				{
					int runId = ((Integer) runIterator.next()).intValue();

					// Find or create the "Lost and Found" shoes, and get its ID.
					if (lostAndFoundShoesId == 0)
					{
						String targetName = AppUtils.getString("LostAndFound");
						Shoes shoes2 = findByName(targetName);
						if (shoes2 == null)
						{
							shoes2 = new Shoes();
							shoes2.setName(targetName);
							shoes2.create();
						}

						lostAndFoundShoesId = shoes2.getId();
					}

					// Move the run to point at Lost and Found.
					updateStatement.bindInt(lostAndFoundShoesId);
					updateStatement.bindInt(runId);
					updateStatement.step();
					updateStatement.deactivate();

					// Notify listeners that the run has changed.
					EventHub.publish("RunUpdateRunNotification", Integer.valueOf(runId));
				}

				// Delete the now un-used unnamed shoes.
				deleteStatement.bindInt(unnamedShoesId);
				deleteStatement.step();
				deleteStatement.deactivate();
			}

			runsStatement.close();
			updateStatement.close();
			deleteStatement.close();

			hasModifiedData = true;
		}

		return hasModifiedData;
	}


	/**
	 * The shoes of the selected activity take precedence. An activity whose shoes id is -1 falls
	 * back to the stored selection.
	 */
	static int getSelectedId()
	{
		UserActivity activity = UserActivity.getSelected();
		if (activity != null && activity.getShoesId() != -1)
			return activity.getShoesId();

		return selectedShoesId;
	}

	private static void loadFromDatabase()
	{
		// Replaces both tables, so sets no longer in the database disappear from memory.
		allShoes = new ArrayList();
		shoesById = new SparseArray();

		// Initialize the in-memory representation of each set of shoes.
		Shoes shoes;
		SQLStatement statement = new SQLStatement("SELECT shoesID, name, initialDistance, date, retired FROM shoes");
		while (statement.step())
		{
			shoes = new Shoes();
			shoes.shoesId = statement.columnInt();
			shoes.name = statement.columnString();
			shoes.initialDistance = statement.columnDouble();
			shoes.date = statement.columnLocalDate();
			shoes.retired = statement.columnBoolean();

			// Mark the shoes as persisted so that save() issues an UPDATE rather than an INSERT.
			shoes.persisted = true;

			shoes.register();
		}
		statement.close();

		sortByName();
	}

	/**
	 * Yields an empty string for a saved id that is not loaded and for negative ids other than -1
	 * and -3, such as -2.
	 */
	static String getDisplayName(int shoesId)
	{
		String displayName = "";

		if (isSavedId(shoesId))
		{
			Shoes shoes = findById(shoesId);
			if (shoes != null)
				displayName = shoes.getName();
		}
		else
		{
			if (shoesId == 0)
				displayName = AppUtils.getString("StatsItemNone");
			else if (shoesId == -1)
				displayName = AppUtils.getString("SAEAppSetting");
			else if (shoesId == -3)
				displayName = AppUtils.getString("All");
		}

		return displayName;
	}

	private void unregister()
	{
		if (!isSavedId(shoesId))
			return;

		int shoesId2 = shoesId;

		int index = allShoes.indexOf(this);
		if (index >= 0)
			allShoes.remove(index);

		if (shoesById.get(shoesId2) != null)
			shoesById.remove(shoesId2);
	}

	// Get a list of all shoes that have been retired.
	static ArrayList getRetired()
	{
		ArrayList retired = new ArrayList();

		for (Iterator iterator = allShoes.iterator(); iterator.hasNext();)
		{
			Shoes shoes = (Shoes) iterator.next();
			if(shoes.retired)
				retired.add(shoes);
		}

		return retired;
	}

	// Write the fields of the shoes to the database.
	private void save()
	{
		// persisted decides between UPDATE and INSERT. The INSERT writes shoesID explicitly, so
		// the id must be set first.
		if (persisted)
		{
			// Modify the shoes in the database.
			SQLStatement statement = SQLStatement.getCachedStatement("UPDATE shoes SET name=?, initialDistance=?, date=?, retired=? WHERE shoesID=?");

			statement.bindString(name);
			statement.bindDouble(initialDistance);
			statement.bindLocalDate(date);
			statement.bindBoolean(retired);
			statement.bindInt(shoesId);

			statement.step();
			statement.deactivate();
		}
		else
		{
			// Insert the shoes into the database.
			SQLStatement statement = SQLStatement.getCachedStatement("INSERT INTO shoes(shoesID, name, initialDistance, date, retired) VALUES (?, ?, ?, ?, ?)");

			statement.bindInt(shoesId);
			statement.bindString(name);
			statement.bindDouble(initialDistance);
			statement.bindLocalDate(date);
			statement.bindBoolean(retired);

			statement.step();
			statement.deactivate();

			persisted = true;
		}
	}

	void setName(String name)
	{
		this.name = name;
	}

	void setRetired(boolean retired)
	{
		this.retired = retired;
	}

	int getId()
	{
		return shoesId;
	}

	// Check if this shoes can be deleted. (i.e. no runs are using the shoes, no activities are using the shoes)
	boolean canDelete()
	{
		// Unsaved sets can always be deleted. The activity table is checked only when no run uses
		// the set.
		if (!isSavedId(shoesId))
			return true;

		// Check for any run usages of this shoes set.
		SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM run WHERE shoesID=?");
		statement.bindInt(shoesId);
		statement.step();
		boolean inUse = statement.columnInt() > 0;
		statement.deactivate();

		if (!inUse)
		{
			// Check for any activity usages of this shoes set.
			statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM activity WHERE shoesID=?");
			statement.bindInt(shoesId);
			statement.step();
			inUse = statement.columnInt() > 0;
			statement.deactivate();
		}

		return !inUse;
	}

	// Returns the number of runs that use this shoes set.
	int countRuns()
	{
		int qty = 0;

		// Check for any usages of this shoes set, and get a count of how many.
		SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM run WHERE shoesID=?");
		statement.bindInt(shoesId);
		statement.step();
		qty = statement.columnInt();
		statement.deactivate();

		return qty;
	}

	Timestamp getDate()
	{
		return date;
	}

	String getFormattedDate()
	{
		return (date != null) ? dateFormat.format(date) : null;
	}

	/**
	 * The stored starting distance plus the distance of every run on this set. For example, 120.0
	 * plus runs of 5.0 and 10.0 gives 135.0.
	 */
	double getTotalDistance()
	{
		double total = initialDistance;

		SQLStatement sumStatement = SQLStatement.getCachedStatement("SELECT SUM(distance) FROM run WHERE shoesID=?");
		sumStatement.bindInt(shoesId);
		sumStatement.step();
		total += sumStatement.columnDouble();
		sumStatement.deactivate();

		return total;
	}

	double getInitialDistance()
	{
		return initialDistance;
	}

	String getName()
	{
		return name;
	}

	boolean deleteIfUnused()
	{
		if (Shoes.isSavedId(shoesId))
		{
			if (!canDelete())
				return false;

			delete();
		}

		return true;
	}

	boolean isRetired()
	{
		return retired;
	}

	/**
	 * A negative id becomes one more than the largest stored id, so existing ids 1, 2 and 7 give
	 * 8. An empty table gives 1. Afterwards the list is sorted by name again.
	 */
	void create()
	{
		if (!hasId(shoesId))
		{
			// Generate a new shoesId.
			boolean moreRunsExist;

			// Are there any existing shoes?
			SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM shoes");
			statement.step();
			moreRunsExist = statement.columnInt() > 0;
			statement.deactivate();

			// If there are existing shoes, find the largest existing ID and increment it by 1.
			if (moreRunsExist)
			{
				statement = SQLStatement.getCachedStatement("SELECT shoesID FROM shoes ORDER BY shoesID DESC LIMIT 1");
				statement.step();
				shoesId = statement.columnInt() + 1;
				statement.deactivate();
			}
			else
			{
				shoesId = 1; // First shoes set
			}
		}

		save();
		register();
		sortByName();
	}

	void setDate(Timestamp date)
	{
		this.date = date;
	}

	void setInitialDistance(double distance)
	{
		initialDistance = distance;
	}

	private static final class NameComparator
		implements Comparator
	{

		@Override
		public int compare(Object object1, Object object2)
		{
			return compareNames((Shoes) object1, (Shoes) object2);
		}

		/**
		 * Null names compare as empty strings, in the order of the app's collator.
		 */
		public int compareNames(Shoes lhs, Shoes rhs)
		{
			String lhsName = lhs.name;
			if (lhsName == null)
				lhsName = "";

			String rhsName = rhs.name;
			if (rhsName == null)
				rhsName = "";

			return NameComparator.collator.compare(lhsName, rhsName);
		}

		/**
		 * Static, so every new comparator replaces the collator used by all of them.
		 */
		private static Collator collator;

		NameComparator()
		{
			collator = AppUtils.getCollator();
		}
	}
}
