/*
 * Keeps an in-memory registry of zone sets loaded from two database tables: one row per set, and
 * one row per zone lower bound. Each set has a type, a name, zone lower bounds in list order, and
 * a maximum that closes the last zone. The registry is a list sorted by name plus a lookup by id.
 * init must run before the other static calls: it loads sets, then zones, applies the pending
 * recalc, reseed and defaults flags, refreshes automatic sets and leaves one selected set per
 * type. save gives a new set an id, writes its row, registers it and rewrites its zone rows.
 * Bucket lookups use 0 for below the first zone, 1..count for the zones and count+1 for above the
 * maximum.
 */
package com.lanteza.meter;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class ZoneSet {
	/**
	 * Every registered set, kept sorted by name; only sets with a positive id are ever added.
	 */
	private static ArrayList all;
	/**
	 * Maps a set id to its registered set; loadZones depends on it to attach zone rows to their
	 * sets.
	 */
	private static SparseArray byId;
	/**
	 * When true, addDefaults deletes and recreates each built-in set through shouldSeed, then
	 * clears the flag.
	 */
	static boolean reseedPending;
	/**
	 * When true, init flips and saves every pace set once through recalcAll, then clears the flag.
	 */
	static boolean recalcPending;
	/**
	 * When true, init runs addMissingDefaults as its last step, then clears the flag.
	 */
	static boolean defaultsPending;
	
	/**
	 * Zero or negative means not yet stored; save replaces it with a positive id, and built-in
	 * sets use fixed ids from 10000.
	 */
	private int id;
	private ZoneSetType type;
	/**
	 * Holds both an index and a string, which are stored in separate columns of the set row.
	 */
	private final IndexedStringValue name;
	/**
	 * Upper bound of the last zone, and the value above which zoneIndexFor reports the top bucket.
	 */
	private double maxValue;
	private boolean automatic;
	private boolean selected;
	/**
	 * HeartRateZoneTracker entries, each holding one zone's lower bound; locate's binary search
	 * needs these bounds to ascend.
	 */
	private ArrayList zones;
	/**
	 * Chooses between UPDATE and INSERT in saveSet; set true after a load or a first insert.
	 */
	private boolean saved;
	
	ZoneSet() {
		id = 0;
		type = ZoneSetType.None;
		name = new SpeedUnitOptions();
		maxValue = 0;
		automatic = false;
		selected = false;
		zones = new ArrayList();
		saved = false;
	}
	
	/**
	 * Removes every zone row of this set; saveZones calls it before inserting the current list
	 * again.
	 */
	private void deleteZones() {
		
		final SQLStatement st = SQLStatement.getCachedStatement("DELETE FROM activityZone WHERE zoneSetID=?");
		
		st.bindInt(id);
		st.step();
		st.deactivate();
		
	}
	
	/**
	 * Sets that were never stored are ignored. The set leaves the registry before its rows are
	 * deleted, so the closing ensureSingleSelected picks a replacement from the sets that remain.
	 * The id field itself is left unchanged.
	 */
	void deleteFromDb() {
		
		if (!isPersistedId(id)) return;
		
		final int oldId = id;
		
		unregister();
		
		SQLStatement st = SQLStatement.getCachedStatement("DELETE FROM activityZoneSet WHERE zoneSetID=?");
		
		st.bindInt(id);
		st.step();
		st.deactivate();
		
		st = SQLStatement.getCachedStatement("DELETE FROM activityZone WHERE zoneSetID=?");
		
		st.bindInt(oldId);
		st.step();
		st.deactivate();
		
		// If the deleted set was the selected one of its type, another set of that type is now
		// selected and saved.
		ensureSingleSelected();
		
	}
	
	boolean isPaceBased() {
		return isPaceType(type);
	}
	
	int getZoneCount() {
		return zones.size();
	}
	
	boolean isSpeedBased() {
		return isSpeedType(type);
	}
	
	int getId() {
		return id;
	}
	
	boolean isWalkBased() {
		return isWalkType(type);
	}
	
	double getMaxValue() {
		return maxValue;
	}
	
	/**
	 * Walks the types in localized-name order and, for each type, scans every set. A marker
	 * carrying the type name is added before the first matching set, so types with no sets get no
	 * marker. Within a group, sets keep the name order of the registry.
	 */
	static MarkerTable buildMap() {
		
		final MarkerTable map = MarkerTable.create();
		
		final ArrayList sets = all();
		final ArrayList types = allTypesSorted();
		
		Iterator msi;
		Iterator tsi = types.iterator();
		
		ZoneSet z;
		ZoneSetType t;
		boolean groupStarted;
		
		while (tsi.hasNext()) {
			
			t = (ZoneSetType) tsi.next();
			
			msi = sets.iterator();
			
			groupStarted = false;
			
			while (msi.hasNext()) {
				
				z = (ZoneSet) msi.next();
				
				if (z.type == t) {
					
					if (!groupStarted) {
						map.addMarkerWith(z.getTypeName());
						groupStarted = true;
					}
					
					map.addValue(z.id, z);
					
				}
				
			}
			
		}
		
		return map;
		
	}
	
	/**
	 * Zero and negative ids mark a set that has no database row.
	 */
	static boolean isPersistedId(int id) {
		return id > 0;
	}
	
	void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}
	
	// Pace zones are stored in reverse order; converts every boundary and flips the list.
	void recalcZones() {
		
		// Speed, cadence, power and heart-rate sets are left as they are.
		if (!isPaceBased()) return;
		
		final ArrayList temp1 = new ArrayList();
		final ArrayList temp2 = new ArrayList();
		
		Iterator i = zones.iterator();
		
		HeartRateZoneTracker zt;
		
		while (i.hasNext()) {
			
			zt = (HeartRateZoneTracker) i.next();
			
			// Inserting at the front reverses the zones: for bounds [a, b, c], temp1 ends as [c,
			// b, a].
			temp1.add(0, zt);
			temp2.add(0, AppUtils.toDisplay(zt.getValue()));
			
		}
		
		// temp2 now holds [D(max), D(c), D(b), D(a)], where D is toDisplay. This is one entry more
		// than temp1, so each zone takes the converted bound of the zone mirroring it.
		temp2.add(0, AppUtils.toDisplay(maxValue));
		
		for (int j = 0; j < temp1.size(); j++) {
			zt = (HeartRateZoneTracker) temp1.get(j);
			zt.setValue((Double) temp2.get(j));
		}
		
		// The last entry, D(a), is the converted old first lower bound and becomes the new
		// maximum. Example: bounds [180, 240, 330] with max 720 become [D(720), D(330), D(240)]
		// with max D(180).
		maxValue = ((Double) temp2.get(temp2.size() - 1)).doubleValue();
		
		zones = temp1;
		
	}
	
	private static boolean isWalkType(ZoneSetType type) {
		return ((type == ZoneSetType.WalkPace) || (type == ZoneSetType.WalkSpeed));
	}
	
	private static boolean isRunBasedType(ZoneSetType type) {
		return ((type == ZoneSetType.RunSpeed) || (type == ZoneSetType.RunPace));
	}
	
	HeartRateZoneTracker getZone(int i) {
		return (HeartRateZoneTracker) zones.get(i);
	}
	
	ZoneSetType getType() {
		return type;
	}
	
	/**
	 * Colours are counted from the top zone: with 5 zones, zone 4 gets colors[0] and zone 0 gets
	 * colors[4]. Zones past the palette length fall back to Gray.
	 */
	ZoneColor getZoneColor(int i) {
		final ZoneColor[] colors = ColorMapper.getColors();
		i = (zones.size() - i) - 1;
		return (i < colors.length ? colors[i] : ZoneColor.Gray);
	}
	
	static void init() {
		
		ApplicationLog.logDebug("ActivityZoneSet init");
		
		all = new ArrayList();
		byId = new SparseArray();
		
		// Sets must load before zones, because each zone row is attached through the byId lookup.
		loadSets();
		loadZones();
		
		if (recalcPending) {
			recalcAll();
			recalcPending = false;
		}
		
		// An empty table, or a pending reseed, seeds the built-in sets. They are not selected
		// here; ensureSingleSelected below does that.
		if ((count() == 0) || reseedPending) addDefaults();
		// Runs once per install: adds the step-cadence set under its fixed id 10008 if it is
		// missing, then records the flag so it is not checked again.
		if (!DoneFlagStore.isDone("stepsAddZoneSets")) {
			if (byId(10008) == null) addStepCadenceDefault();
			DoneFlagStore.markDone("stepsAddZoneSets");
		}
		refreshAll();
		ensureSingleSelected();
		
		// Runs after ensureSingleSelected, which has already selected a set for every type that
		// has one. So only types with no sets at all get a new default here.
		if (defaultsPending) {
			addMissingDefaults();
			defaultsPending = false;
		}
		
	}
	
	/**
	 * Drops both collections; static calls that read them need init to run again.
	 */
	static void release() {
		all = null;
		byId = null;
	}
	
	/**
	 * Each pace set is flipped once and then saved, so the converted bounds reach the database.
	 */
	private static void recalcAll() {
		
		final int count = all.size();
		
		ZoneSet z;
		
		for (int i = 0; i < count; i++) {
			
			z = (ZoneSet) all.get(i);
			
			if (z.isPaceBased()) {
				z.recalcZones();
				z.save();
			}
			
		}
		
	}
	
	/**
	 * Zone positions are 0-based in the list and 1-based for display.
	 */
	int getDisplayNumber(int i) {
		return i + 1;
	}
	
	/**
	 * For each listed type with no selected set, creates a default set with id 0, so save assigns
	 * the next free id below 10000. It then selects that set exclusively, which saves it a second
	 * time with the flag set. Heart rate is not among these types.
	 */
	private static void addMissingDefaults() {
		
		ZoneSet z;
		
		if (findSelected(ZoneSetType.CycleSpeed) == null) {
			z = newCycleSpeed();
			z.name.setIndex(ZoneSetType.CycleSpeed.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.RunPace) == null) {
			z = newRunPace();
			z.name.setIndex(ZoneSetType.RunPace.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.WalkPace) == null) {
			z = newWalkPace();
			z.name.setIndex(ZoneSetType.WalkPace.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.CycleCadence) == null) {
			z = newCycleCadence();
			z.name.setIndex(ZoneSetType.CycleCadence.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.StepCadence) == null) {
			z = newStepCadence();
			z.name.setIndex(ZoneSetType.StepCadence.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.Power) == null) {
			z = newPower();
			z.name.setIndex(ZoneSetType.Power.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.Speed) == null) {
			z = newSpeed();
			z.name.setIndex(ZoneSetType.Speed.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.RunSpeed) == null) {
			z = newRunSpeed();
			z.name.setIndex(ZoneSetType.RunSpeed.getId());
			z.save();
			z.selectExclusive();
		}
		if (findSelected(ZoneSetType.WalkSpeed) == null) {
			z = newWalkSpeed();
			z.name.setIndex(ZoneSetType.WalkSpeed.getId());
			z.save();
			z.selectExclusive();
		}
		
	}
	
	/**
	 * Setting the fixed id 10008 before save makes saveSet insert that id instead of generating
	 * one. The new set is not marked selected.
	 */
	private static void addStepCadenceDefault() {
		
		final ZoneSet z = ZoneSet.newStepCadence();
		
		z.id = 10008;
		z.name.setIndex(ZoneSetType.StepCadence.getId());
		z.save();
		
	}
	
	/**
	 * Orders sets by their name string using the app collator; a null name sorts as an empty
	 * string.
	 */
	private static final class NameComparator implements Comparator {
		
		private static Collator collator;
		
		NameComparator() {
			// The collator is a static field, reassigned each time a comparator is built.
			collator = AppUtils.getCollator();
		}
		
		@Override
		public int compare(Object a, Object b) {
			return compareNames((ZoneSet) a, (ZoneSet) b);
		}
		
		public int compareNames(ZoneSet a, ZoneSet b) {
			
			String aName = a.name.getString();
			if (aName == null) aName = "";
			
			String bName = b.name.getString();
			if (bName == null) bName = "";
			
			return collator.compare(aName, bName);
			
		}
		
	}
	
	void setType(ZoneSetType type) {
		this.type = type;
	}
	
	/**
	 * Unsaved sets are skipped. A set is never added twice to either collection, and byId keeps
	 * the first set registered under an id. The list is sorted again afterwards.
	 */
	private void register() {
		
		if (!isPersistedId(id)) return;
		
		if (all.indexOf(this) == -1) all.add(this);
		
		if (byId.get(id) == null) byId.put(id, this);
		
		sortByName();
		
	}
	
	// Built-in zone sets use fixed ids from 10000 upwards.
	static void addDefaults() {
		
		ZoneSet z;
		
		// With reseedPending set, shouldSeed deletes the existing set first, so each built-in set
		// is recreated with fresh values. The heart-rate one is automatic through fillHeartRate.
		if (shouldSeed(10000)) {
			z = newHeartRate();
			z.id = 10000;
			z.name.setIndex(ZoneSetType.HeartRate.getId());
			z.save();
		}
		if (shouldSeed(10001)) {
			z = newCycleSpeed();
			z.id = 10001;
			z.name.setIndex(ZoneSetType.CycleSpeed.getId());
			z.save();
		}
		if (shouldSeed(10004)) {
			z = newRunPace();
			z.id = 10004;
			z.name.setIndex(ZoneSetType.RunPace.getId());
			z.save();
		}
		if (shouldSeed(10005)) {
			z = newWalkPace();
			z.id = 10005;
			z.name.setIndex(ZoneSetType.WalkPace.getId());
			z.save();
		}
		if (shouldSeed(10006)) {
			z = newCycleCadence();
			z.id = 10006;
			z.name.setIndex(ZoneSetType.CycleCadence.getId());
			z.save();
		}
		if (shouldSeed(10008)) addStepCadenceDefault();
		if (shouldSeed(10007)) {
			z = newPower();
			z.id = 10007;
			z.name.setIndex(ZoneSetType.Power.getId());
			z.save();
		}
		if (shouldSeed(10009)) {
			z = newSpeed();
			z.id = 10009;
			z.name.setIndex(ZoneSetType.Speed.getId());
			z.save();
		}
		if (shouldSeed(10002)) {
			z = newRunSpeed();
			z.id = 10002;
			z.name.setIndex(ZoneSetType.RunSpeed.getId());
			z.save();
		}
		if (shouldSeed(10003)) {
			z = newWalkSpeed();
			z.id = 10003;
			z.name.setIndex(ZoneSetType.WalkSpeed.getId());
			z.save();
		}
		
		reseedPending = false;
		
	}
	
	boolean isRunBased() {
		return isRunBasedType(type);
	}
	
	private static void loadSets() {
		
		// Each columnX call consumes the next column, so the reads below must follow this SELECT
		// order.
		final SQLStatement st = new SQLStatement("SELECT zoneSetID, zoneSetTypeID, zoneSetNameID, zoneSetNameStr, zoneMaxValue, automatic, selected FROM activityZoneSet");
		
		ZoneSet z;
		
		int nameId;
		String nameStr;
		
		while (st.step()) {
			
			z = new ZoneSet();
			
			z.id = st.columnInt();
			z.type = ZoneSetType.fromId(st.columnInt());
			nameId = st.columnInt();
			nameStr = st.columnString();
			
			z.name.setIndexAndString(nameId, nameStr);
			
			z.maxValue = st.columnDouble();
			z.automatic = st.columnBoolean();
			z.selected = st.columnBoolean();
			// Marks the set as stored, so a later save issues UPDATE rather than INSERT.
			z.saved = true;
			z.register();
			
		}
		
		st.close();
		
	}
	
	/**
	 * Changes only the in-memory list; the database follows on the next save, which rewrites all
	 * zone rows.
	 */
	void deleteZone(int index) {
		zones.remove(index);
	}
	
	void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}
	
	boolean isSelected() {
		return selected;
	}
	
	/**
	 * i is a bucket: 0 formats the open range at the first lower bound, count+1 formats the open
	 * range at maxValue, and any other i formats zone i-1 from its lower to its upper bound. Heart
	 * rate, cadence and power are rounded to int, speed stays double, and pace goes through
	 * paceValue. Example: bounds [100, 120, 140] with max 200 give 100, then 100-120, 120-140,
	 * 140-200 and 200 for i = 0 to 4. Types not listed yield null.
	 */
	String formatLabel(int i, boolean includeUnits) {
		
		String s = null;
		
		if (i == 0) {
			
			final double min = lowerBound(0);
			
			switch (type) {
			case HeartRate:
				s = AppUtils.formatHeartRate((int) Math.round(min), includeUnits);
				break;
			case Speed:
			case RunSpeed:
			case WalkSpeed:
			case CycleSpeed:
				s = AppUtils.formatSpeed(AppUtils.distanceUnit, min, includeUnits);
				break;
			case RunPace:
			case WalkPace:
				s = AppUtils.formatPace(AppUtils.distanceUnit, AppUtils.paceValue(min), includeUnits);
				break;
			case CycleCadence:
				s = AppUtils.formatCadence((int) Math.round(min), includeUnits);
				break;
			case StepCadence:
				s = AppUtils.formatStepCadence((int) Math.round(min), includeUnits);
				break;
			case Power:
				s = AppUtils.formatPower((int) Math.round(min), includeUnits);
				break;
			default:
				break;
			}
			
		} else if (i == getZoneCount() + 1) {
			
			final double max = maxValue;
			
			switch (type) {
			case HeartRate:
				s = AppUtils.formatHeartRateOpen((int) Math.round(max), includeUnits);
				break;
			case Speed:
			case RunSpeed:
			case WalkSpeed:
			case CycleSpeed:
				s = AppUtils.formatSpeedOpen(AppUtils.distanceUnit, max, includeUnits);
				break;
			case RunPace:
			case WalkPace:
				s = AppUtils.formatPaceOpen(AppUtils.distanceUnit, AppUtils.paceValue(max), includeUnits);
				break;
			case CycleCadence:
				s = AppUtils.formatCadenceOpen((int) Math.round(max), includeUnits);
				break;
			case StepCadence:
				s = AppUtils.formatStepCadenceOpen((int) Math.round(max), includeUnits);
				break;
			case Power:
				s = AppUtils.formatPowerOpen((int) Math.round(max), includeUnits);
				break;
			default:
				break;
			}
			
		} else {
			
			final double min = lowerBound(i - 1);
			final double max = upperBoundAt(i - 1);
			
			switch (type) {
			case HeartRate:
				s = AppUtils.formatHeartRateRange((int) Math.round(min), (int) Math.round(max), includeUnits);
				break;
			case Speed:
			case RunSpeed:
			case WalkSpeed:
			case CycleSpeed:
				s = AppUtils.formatSpeedRange(AppUtils.distanceUnit, min, max, includeUnits);
				break;
			case RunPace:
			case WalkPace:
				s = AppUtils.formatPaceRange(AppUtils.distanceUnit, AppUtils.paceValue(min), AppUtils.paceValue(max), includeUnits);
				break;
			case CycleCadence:
				s = AppUtils.formatCadenceRange((int) Math.round(min), (int) Math.round(max), includeUnits);
				break;
			case StepCadence:
				s = AppUtils.formatStepCadenceRange((int) Math.round(min), (int) Math.round(max), includeUnits);
				break;
			case Power:
				s = AppUtils.formatPowerRange((int) Math.round(min), (int) Math.round(max), includeUnits);
				break;
			default:
				break;
			}
			
		}
		
		return s;
		
	}
	
	// Re-derives automatic zone sets from the current profile (age for heart rate, FTP for power).
	static void refreshZone(ZoneSet z) {
		
		// Sets the user edited by hand, with automatic off, are never rewritten.
		if (!z.automatic) return;
		
		final ZoneSetType t = z.type;
		
		if (t == ZoneSetType.HeartRate) {
			
			final int age = AppUtils.getAge();
			
			// An unknown age, zero or below, leaves the set unchanged.
			if (age > 0) {
				
				final int newMax = maxHeartRate(age, AppUtils.sex);
				
				// The set is rescaled and saved only when the new estimate differs from the
				// rounded current maximum.
				if ((int) Math.round(z.maxValue) != newMax) {
					z.updateMaxHeartRate(age, AppUtils.sex);
					z.save();
				}
				
			}
			
		} else if ((t == ZoneSetType.Power) && z.updatePowerZones(AppUtils.thresholdPower)) {
			
			// updatePowerZones returns true only when it changed something, so unchanged power
			// sets are not written.
			z.save();
			
		}
		
	}
	
	static void refreshAll() {
		
		final ArrayList sets = all();
		final int count = sets.size();
		
		ZoneSet z;
		
		for (int i = 0; i < count; i++) {
			z = (ZoneSet) sets.get(i);
			refreshZone(z);
		}
		
	}
	
	/**
	 * Returns null for types that ZoneSetType.isSensor rejects.
	 */
	String getTypeName() {
		return (ZoneSetType.isSensor(type) ? nameForType(type) : null);
	}
	
	/**
	 * Returns true when no set with this id exists. Under reseedPending, an existing set is first
	 * removed from the database and registry, so it counts as missing and gets recreated.
	 */
	private static boolean shouldSeed(int id) {
		
		ZoneSet z = byId(id);
		
		if (reseedPending && (z != null)) {
			
			z.deleteFromDb();
			z = null;
			
		}
		
		return (z == null);
		
	}
	
	/**
	 * Returns null when no set is registered under the id.
	 */
	static ZoneSet byId(int id) {
		return (ZoneSet) byId.get(id);
	}
	
	/**
	 * Builds an unsaved set (id 0) filled with the default run pace zones.
	 */
	static ZoneSet newRunPace() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.RunPace;
		
		fillRunPace(zs);
		
		return zs;
		
	}
	
	static ZoneSet newCycleCadence() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.CycleCadence;
		
		fillCycleCadence(zs);
		
		return zs;
		
	}
	
	static ZoneSet newStepCadence() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.StepCadence;
		
		fillStepCadence(zs);
		
		return zs;
		
	}
	
	/**
	 * Rows come ordered by set and zoneIndex, so appending rebuilds each set's zones in their
	 * stored order. Each set id must already be registered by loadSets.
	 */
	private static final void loadZones() {
		
		final SQLStatement st = new SQLStatement("SELECT zoneSetID, zoneIndex, zoneNameID, zoneNameStr, zoneMinValue FROM activityZone ORDER BY zoneSetID, zoneIndex");
		
		ZoneSet z;
		HeartRateZoneTracker zt;
		int nameId;
		String nameStr;
		
		while (st.step()) {
			
			z = byId(st.columnInt());
			
			// zoneIndex is not read, since the ORDER BY already places the rows.
			st.skipColumn();
			
			zt = new HeartRateZoneTracker();
			z.zones.add(zt);
			nameId = st.columnInt();
			nameStr = st.columnString();
			zt.getBuffer().setIndexAndString(nameId, nameStr);
			zt.setValue(st.columnDouble());
			
		}
		
		st.close();
		
	}
	
	/**
	 * Unsaved sets were never registered, so there is nothing to remove.
	 */
	private void unregister() {
		
		if (!isPersistedId(id)) return;
		
		final int oldId = id;
		
		int i;
		
		i = all.indexOf(this);
		if (i != -1) all.remove(i);
		
		if (byId.get(oldId) != null) byId.remove(oldId);
		
		sortByName();
		
	}
	
	static ZoneSet newWalkPace() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.WalkPace;
		
		fillWalkPace(zs);
		
		return zs;
		
	}
	
	static ZoneSet newCycleSpeed() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.CycleSpeed;
		
		fillCycleSpeed(zs);
		
		return zs;
		
	}
	
	static ZoneSet newSpeed() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.Speed;
		
		fillSpeed(zs);
		
		return zs;
		
	}
	
	static ArrayList typesFor(UserActivity activity) {
		
		final ActivityTypeInfo t = activity.getTypeInfo();
		final boolean speedBased = t.hasSpeedFlag();
		
		// Speed types are offered for speed-based activities and pace types otherwise, with the
		// activity's own kind first. Activities that are none of run, walk or cycle use the
		// default activity type, falling back to run types.
		if (t.isRun()) return runTypes(speedBased);
		else if (t.isWalk()) return walkTypes(speedBased);
		else if (t.isCycle()) return cyclingTypes(speedBased);
		else {
			switch (AppUtils.getDefaultActivityType()) {
			case Walk:
				return walkTypes(speedBased);
			case Cycle:
				return cyclingTypes(speedBased);
			}
		}
		
		return ZoneSet.runTypes(speedBased);
		
	}
	
	/**
	 * Appends, so callers must add bounds in the order the set expects.
	 */
	private void addZoneValue(double value) {
		
		HeartRateZoneTracker zt = new HeartRateZoneTracker();
		zt.setValue(value);
		zones.add(zt);
		
	}
	
	/**
	 * Five cadence zones from 0 to 100 in steps of 20 below 60 and above, closed by a maximum of
	 * 150.
	 */
	static void fillCycleCadence(ZoneSet z) {
		
		z.addZoneValue(0);
		z.addZoneValue(40);
		z.addZoneValue(60);
		z.addZoneValue(80);
		z.addZoneValue(100);
		z.maxValue = 150;
		
	}
	
	static void fillCycleSpeed(ZoneSet z) {
		
		// Every listed figure is multiplied by scale, the reciprocal of getDistanceScale for the
		// current unit and 1.
		final double scale = 1 / AppUtils.getDistanceScale(AppUtils.distanceUnit, 1);
		
		// Kilometres get seven zones from 0 to 60 with maximum 80; any other unit gets five zones
		// with maximum 50.
		if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
			
			z.addZoneValue(scale * 0);
			z.addZoneValue(scale * 10);
			z.addZoneValue(scale * 20);
			z.addZoneValue(scale * 30);
			z.addZoneValue(scale * 40);
			z.addZoneValue(scale * 50);
			z.addZoneValue(scale * 60);
			z.maxValue = scale * 80;
			
		} else {
			
			z.addZoneValue(scale * 0);
			z.addZoneValue(scale * 10);
			z.addZoneValue(scale * 20);
			z.addZoneValue(scale * 30);
			z.addZoneValue(scale * 40);
			z.maxValue = scale * 50;
			
		}
		
	}
	
	/**
	 * Starts from fixed bounds for a maximum of 200, then rescales them to the predicted maximum.
	 * With no known age, 40 is used. Example: for a male profile at 40 the estimate is 180, so the
	 * factor is 0.9 and the bounds become 90, 108, 126, 144 and 162.
	 */
	static void fillHeartRate(ZoneSet z) {
		
		z.maxValue = 200;
		z.automatic = true;
		
		z.addZoneValue(100);
		z.addZoneValue(120);
		z.addZoneValue(140);
		z.addZoneValue(160);
		z.addZoneValue(180);
		
		int age = AppUtils.getAge();
		
		if (age <= 0) age = 40;
		
		z.updateMaxHeartRate(age, AppUtils.sex);
		
	}
	
	static void fillPower(ZoneSet z) {
		
		// Adds bounds 0, 100, 200, 300 and 400, giving five zones under a maximum of 500.
		for (int i = 0; i < 500; i += 100) {
			z.addZoneValue(i);
		}
		
		z.maxValue = 500;
		
	}
	
	/**
	 * Six cadence zones from 0 to 180 in steps of 30 above 60, with maximum 210.
	 */
	static void fillStepCadence(ZoneSet z) {
		
		z.addZoneValue(0);
		z.addZoneValue(60);
		z.addZoneValue(90);
		z.addZoneValue(120);
		z.addZoneValue(150);
		z.addZoneValue(180);
		z.maxValue = 210;
		
	}
	
	boolean isAutomatic() {
		return automatic;
	}
	
	private static void sortByName() {
		Collections.sort(all, new NameComparator());
	}
	
	/**
	 * Bounds are listed in ascending figure order. recalcZones then replaces them with the
	 * mirrored converted values and moves the first figure to the maximum.
	 */
	static void fillRunPace(ZoneSet z) {
		
		final double scale = 1 / AppUtils.getPaceScale(AppUtils.distanceUnit, 1);
		
		if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
			
			z.addZoneValue(scale * 180);
			z.addZoneValue(scale * 240);
			z.addZoneValue(scale * 330);
			z.addZoneValue(scale * 420);
			z.addZoneValue(scale * 540);
			z.maxValue = scale * 720;
			
		} else {
			
			z.addZoneValue(scale * 300);
			z.addZoneValue(scale * 390);
			z.addZoneValue(scale * 510);
			z.addZoneValue(scale * 660);
			z.addZoneValue(scale * 900);
			z.maxValue = scale * 1200;
			
		}
		
		z.recalcZones();
		
	}
	
	void addZone(HeartRateZoneTracker z) {
		zones.add(z);
	}
	
	/**
	 * A zone ends where the next one starts, and the last zone ends at maxValue. Example: bounds
	 * [100, 120, 140] with max 200 give 120 for i=0, 200 for i=2, and 0 for i=3 or any index out
	 * of range.
	 */
	double upperBoundAt(int i) {
		final int last = zones.size() - 1;
		if ((i < 0) || (i > last)) return 0;
		else if (i == last) return maxValue;
		else return ((HeartRateZoneTracker) zones.get(i + 1)).getValue();
	}
	
	/**
	 * Finds the zone through indexOf; a zone not in this set yields 0.
	 */
	double upperBoundOf(HeartRateZoneTracker zone) {
		final int i = zones.indexOf(zone);
		return (i != -1 ? upperBoundAt(i) : 0);
	}
	
	static void fillRunSpeed(ZoneSet z) {
		
		final double scale = 1 / AppUtils.getDistanceScale(AppUtils.distanceUnit, 1);
		
		// Kilometres use bounds 5 to 15 with maximum 20; other units use 3 to 9 with maximum 12.
		// All are multiplied by scale.
		if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
			
			z.addZoneValue(scale * 5);
			z.addZoneValue(scale * 6.5);
			z.addZoneValue(scale * 8.5);
			z.addZoneValue(scale * 11);
			z.addZoneValue(scale * 15);
			z.maxValue = scale * 20;
			
		} else {
			
			z.addZoneValue(scale * 3);
			z.addZoneValue(scale * 4);
			z.addZoneValue(scale * 5.5);
			z.addZoneValue(scale * 7);
			z.addZoneValue(scale * 9);
			z.maxValue = scale * 12;
			
		}
		
	}
	
	// Estimated maximum heart rate from age; the profile picks the formula coefficients.
	private static int maxHeartRate(int age, UserProfile profile) {
		
		double ageTerm;
		double base;
		
		// Male profiles use 206.9 - 0.67 x age; all others use 206 - 0.88 x age, rounded. Example
		// at age 30: male 186.8 rounds to 187, otherwise 179.6 rounds to 180.
		if (profile.isMale()) {
			ageTerm = age * 0.67;
			base = 206.9;
		} else {
			ageTerm = age * 0.88;
			base = 206.0;
		}
		
		return (int) Math.round(base - ageTerm);
		
	}
	
	/**
	 * Gives an empty heart-rate set the maximum heart rate that age and profile predict, before
	 * its first zone is added. Other types are left untouched.
	 */
	void setDefaultsFor(int age, UserProfile profile) {
		if (type != ZoneSetType.HeartRate) return;
		maxValue = maxHeartRate(age, profile);
	}

	/**
	 * Only heart-rate sets change. Every lower bound is scaled by newMax / currentMax, and then
	 * the maximum becomes newMax. Example: with maximum 200 and new estimate 180, a bound of 160
	 * becomes 144.
	 */
	void updateMaxHeartRate(int age, UserProfile profile) {
		
		if (type != ZoneSetType.HeartRate) return;
		
		// The int cast truncates the stored maximum before the ratio is taken.
		final int currentMax = (int) maxValue;
		final int newMax = maxHeartRate(age, profile);
		
		double factor = 1;
		
		// If either maximum is 10 or less, the factor stays 1, so the bounds are kept and only the
		// maximum changes.
		if ((currentMax > 10) && (newMax > 10)) {
			factor = ((newMax * 1) / (double) (currentMax * 1));
		}
		
		HeartRateZoneTracker zt;
		final Iterator i = zones.iterator();
		
		while (i.hasNext()) {
			
			zt = (HeartRateZoneTracker) i.next();
			
			zt.setValue(zt.getValue() * factor);
			
		}
		
		maxValue = newMax;
		
	}
	
	static void fillSpeed(ZoneSet z) {
		
		final double scale = 1 / AppUtils.getDistanceScale(AppUtils.distanceUnit, 1);
		
		if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
			
			z.addZoneValue(scale * 0);
			z.addZoneValue(scale * 20);
			z.addZoneValue(scale * 40);
			z.addZoneValue(scale * 60);
			z.addZoneValue(scale * 80);
			z.addZoneValue(scale * 100);
			z.maxValue = scale * 120;
			
		} else {
			
			z.addZoneValue(scale * 0);
			z.addZoneValue(scale * 10);
			z.addZoneValue(scale * 20);
			z.addZoneValue(scale * 30);
			z.addZoneValue(scale * 40);
			z.addZoneValue(scale * 50);
			z.addZoneValue(scale * 60);
			z.maxValue = scale * 70;
			
		}
		
	}
	
	double lowerBound(int i) {
		// Any index outside the list yields 0 instead of throwing.
		return (i < 0 || i >= zones.size() ? 0 : ((HeartRateZoneTracker) zones.get(i)).getValue());
	}
	
	static void fillWalkPace(ZoneSet z) {
		
		final double scale = 1 / AppUtils.getPaceScale(AppUtils.distanceUnit, 1);
		
		if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
			
			z.addZoneValue(scale * 510);
			z.addZoneValue(scale * 630);
			z.addZoneValue(scale * 750);
			z.addZoneValue(scale * 900);
			z.addZoneValue(scale * 1110);
			z.maxValue = scale * 1320;
			
		} else {
			
			z.addZoneValue(scale * 840);
			z.addZoneValue(scale * 1020);
			z.addZoneValue(scale * 1200);
			z.addZoneValue(scale * 1440);
			z.addZoneValue(scale * 1800);
			z.maxValue = scale * 2160;
			
		}
		
		z.recalcZones();
		
	}
	
	static void fillWalkSpeed(ZoneSet z) {
		
		final double scale = 1 / AppUtils.getDistanceScale(AppUtils.distanceUnit, 1);
		
		if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
			
			z.addZoneValue(scale * 2.5);
			z.addZoneValue(scale * 3.25);
			z.addZoneValue(scale * 4);
			z.addZoneValue(scale * 4.75);
			z.addZoneValue(scale * 5.75);
			z.maxValue = scale * 7;
			
		} else {
			
			z.addZoneValue(scale * 1.5);
			z.addZoneValue(scale * 2);
			z.addZoneValue(scale * 2.5);
			z.addZoneValue(scale * 3);
			z.addZoneValue(scale * 3.5);
			z.maxValue = scale * 4;
			
		}
		
	}
	
	double zoneValue(HeartRateZoneTracker zone) {
		return zone.getValue();
	}

	// The zone screens ask for a zone's bounds, the sets of a type, a set's name and zone
	// removal under these names.
	double minimumOf(HeartRateZoneTracker zone) {
		return zoneValue(zone);
	}

	/**
	 * Returns 0 when the zone is not in this set, through upperBoundOf.
	 */
	double maximumOf(HeartRateZoneTracker zone) {
		return upperBoundOf(zone);
	}

	static int countForType(ZoneSetType type) {
		return countOfType(type);
	}

	static int indexOfType(ZoneSetType type) {
		return countOfType(type);
	}

	static String typeNameFor(ZoneSetType type) {
		return nameForType(type);
	}

	void removeZone(int index) {
		deleteZone(index);
	}
	
	/**
	 * Result of locate: either the index of an exact match, or the indexes bracketing a miss. The
	 * side not used holds -1.
	 */
	private static final class ZoneLookup {
		
		private final int lowerIndex;
		private final int upperIndex;
		private final int exactIndex;
		
		ZoneLookup(int exactIndex) {
			this.lowerIndex = this.upperIndex = -1;
			this.exactIndex = exactIndex;
		}
		
		int getExactIndex() {
			return exactIndex;
		}
		
		int getLowerIndex() {
			return lowerIndex;
		}
		
		ZoneLookup(int lowerIndex, int upperIndex) {
			this.lowerIndex = lowerIndex;
			this.upperIndex = upperIndex;
			this.exactIndex = -1;
		}
		
	}
	
	/**
	 * Counts the registered sets of the given type by a full scan.
	 */
	static int countOfType(ZoneSetType type) {
		
		final ArrayList sets = all();
		final Iterator i = sets.iterator();
		ZoneSet zs;
		
		int rv = 0;
		
		while (i.hasNext()) {
			
			zs = (ZoneSet) i.next();
			
			if (zs.type == type) rv++;
			
		}
		
		return rv;
		
	}
	
	static boolean isPaceType(ZoneSetType type) {
		return ((type == ZoneSetType.RunPace) || (type == ZoneSetType.WalkPace));
	}
	
	// Power zones as percentages of FTP; the last percentage gives the maximum.
	private boolean updatePowerZones(int ftp) {
		
		// FTP values below 100, and sets of other types, are left unchanged and report false.
		if (ftp < 100) return false;
		if (type != ZoneSetType.Power) return false;
		
		final int[] percentages = { 55, 75, 90, 105, 120, 150, 0 };
		
		int newZoneCount = 0;
		
		// The trailing 0 ends the table: the loop stops at 6 and the decrement leaves 5. Entry 5
		// (150%) sets the maximum and entries 0 to 4 set the zone bounds.
		while (percentages[newZoneCount] != 0) {
			newZoneCount++;
		}
		
		newZoneCount--;
		
		// Example: at an FTP of 200 the bounds become 110, 150, 180, 210 and 240, and the maximum
		// becomes 300.
		final double newMax = Math.round(percentages[newZoneCount] * (double) ftp / 100.0);
		
		// Only a change in zone count or in the rounded maximum triggers a rewrite. When nothing
		// changes, false tells refreshZone to skip the save.
		if ((zones.size() == newZoneCount) && (Math.round(maxValue) == Math.round(newMax))) return false;
		
		// Missing zones are appended empty and extra zones are dropped from the end. Kept zones
		// keep their names, since only their values are set below.
		if (zones.size() < newZoneCount) {
			
			while (zones.size() != newZoneCount) {
				HeartRateZoneTracker zt = new HeartRateZoneTracker();
				zones.add(zt);
			}
			
		} else if (zones.size() > newZoneCount) {
			
			while (zones.size() != newZoneCount) {
				zones.remove(zones.size() - 1);
			}
			
		}
		
		for (int i = 0; i < newZoneCount; i++)
			((HeartRateZoneTracker) zones.get(i)).setValue(Math.round(percentages[i] * (double) ftp / 100.0));
		
		maxValue = newMax;
		
		return true;
		
	}
	
	/**
	 * Orders zone set types by their localized names from nameForType.
	 */
	private static class TypeComparator implements Comparator {
		
		private static Collator collator;
		
		TypeComparator() {
			collator = AppUtils.getCollator();
		}
		
		@Override
		public int compare(Object a, Object b) {
			return compareTypes((ZoneSetType) a, (ZoneSetType) b);
		}
		
		public int compareTypes(ZoneSetType a, ZoneSetType b) {
			return collator.compare(nameForType(a), nameForType(b));
		}
		
	}
	
	/**
	 * Lists walk speed or walk pace types first, then the other types in a fixed order.
	 */
	static ArrayList walkTypes(boolean speedBased) {
		
		final ArrayList types = new ArrayList();
		
		if (speedBased) {
			
			types.add(ZoneSetType.WalkSpeed);
			types.add(ZoneSetType.RunSpeed);
			types.add(ZoneSetType.CycleSpeed);
			types.add(ZoneSetType.Speed);
			
		} else {
			
			types.add(ZoneSetType.WalkPace);
			types.add(ZoneSetType.RunPace);
			
		}
		
		types.add(ZoneSetType.HeartRate);
		types.add(ZoneSetType.StepCadence);
		types.add(ZoneSetType.CycleCadence);
		types.add(ZoneSetType.Power);
		
		return types;
		
	}
	
	/**
	 * Same shape as walkTypes with cycle speed first; without speed, only run and walk pace types
	 * are offered.
	 */
	static ArrayList cyclingTypes(boolean speedBased) {
		
		final ArrayList types = new ArrayList();
		
		if (speedBased) {
			
			types.add(ZoneSetType.CycleSpeed);
			types.add(ZoneSetType.RunSpeed);
			types.add(ZoneSetType.WalkSpeed);
			types.add(ZoneSetType.Speed);
			
		} else {
			
			types.add(ZoneSetType.RunPace);
			types.add(ZoneSetType.WalkPace);
			
		}
		
		types.add(ZoneSetType.HeartRate);
		types.add(ZoneSetType.CycleCadence);
		types.add(ZoneSetType.Power);
		types.add(ZoneSetType.StepCadence);
		
		return types;
		
	}
	
	static ZoneSet newHeartRate() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.HeartRate;
		
		fillHeartRate(zs);
		
		return zs;
		
	}
	
	static ZoneSet newRunSpeed() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.RunSpeed;
		
		fillRunSpeed(zs);
		
		return zs;
		
	}
	
	// 0 is below the first zone, count + 1 above the maximum, otherwise the 1-based zone.
	int zoneIndexFor(double value) {
		
		final int count = zones.size();
		
		// Values below the first lower bound fall in bucket 0, and only values strictly above
		// maxValue fall in count+1. A value at or above the last lower bound, up to maxValue, is
		// in the last zone.
		if ((count < 1) || (value < lowerBound(0))) return 0;
		else if (value > maxValue) return (count + 1);
		else if (value >= lowerBound(count - 1)) return count;
		else {
			
			// Example with bounds [100, 120, 140]: 130 misses, leaving lowerIndex 1, so it returns
			// 2. An exact 120 hits index 1, which also gives 2.
			final ZoneLookup zl = locate(value);
			
			int index;
			
			index = zl.getExactIndex();
			
			if (index > -1) {
				
				index++;
				
			} else {
				
				index = zl.getLowerIndex();
				
				index++;
				
			}
			
			return index;
			
		}
		
	}
	
	/**
	 * Collects every type whose id lies from the heart-rate type's id to the speed type's id
	 * inclusive, so each id in that range must map through fromId. The list is then sorted by
	 * localized name.
	 */
	static ArrayList allTypesSorted() {
		
		final ArrayList list = new ArrayList();
		final int first = ZoneSetType.getHeartRateType().getId();
		final int last = ZoneSetType.getSpeedType().getId();
		
		ZoneSetType t;
		
		for (int i = first; i <= last; i++) {
			t = ZoneSetType.fromId(i);
			list.add(t);
		}
		
		Collections.sort(list, new TypeComparator());
		
		return list;
		
	}
	
	// Binary search over the zone lower bounds.
	private ZoneLookup locate(double value) {
		
		final int n = zones.size();
		int low = 0;
		int high = n - 1;
		int mid;
		
		while (low <= high) {
			
			mid = ((low + high) / 2);
			
			double test = lowerBound(mid);
			
			// Requires ascending lower bounds; on a miss the loop leaves high one below low.
			if (test > value) high = mid - 1;
			else if (test < value) low = mid + 1;
			else return new ZoneLookup(mid);
			
		}
		
		// high is the last index whose bound is below the value, and low is the first above. Both
		// can fall outside the list at the ends.
		return new ZoneLookup(high, low);
		
	}
	
	private void saveZones() {
		
		// A set without an id has no rows to write yet.
		if (!isPersistedId(id)) return;
		
		SQLStatement.beginTransaction();
		
		// All rows are deleted and inserted again, so removed or reordered zones are stored
		// correctly. zoneIndex comes from list position, counting from 0.
		deleteZones();
		
		final SQLStatement st = SQLStatement.getCachedStatement("INSERT INTO activityZone(zoneSetID, zoneIndex, zoneNameID, zoneNameStr, zoneMinValue) VALUES (?, ?, ?, ?, ?)");
		
		Iterator i = zones.iterator();
		HeartRateZoneTracker zt;
		int index = 0;
		
		while (i.hasNext()) {
			
			zt = (HeartRateZoneTracker) i.next();
			
			st.bindInt(id);
			st.bindInt(index);
			st.bindInt(zt.getBuffer().getIndex());
			st.bindString(zt.getBuffer().getCachedString());
			st.bindDouble(zt.getValue());
			
			st.step();
			st.deactivate();
			
			index++;
			
		}
		
		SQLStatement.endTransactionIfOutermost();
		
	}
	
	static boolean isSpeedType(ZoneSetType type) {
		return ((type == ZoneSetType.Speed) || (type == ZoneSetType.CycleSpeed) || (type == ZoneSetType.RunSpeed) || (type == ZoneSetType.WalkSpeed));
	}
	
	IndexedStringValue getName() {
		return name;
	}
	
	/**
	 * Checks this set's type against the activity kind using typeApplies.
	 */
	boolean appliesTo(ActivityKind type) {
		return typeApplies(this.type, type);
	}
	
	/**
	 * Returns the localized name of each listed type, or null for any other value.
	 */
	static String nameForType(ZoneSetType type) {
		
		String s;
		
		switch (type) {
		case HeartRate:
			s = AppUtils.getString("ActivityZoneSetNameHeartRate");
			break;
		case Speed:
			s = AppUtils.getString("ActivityZoneSetNameSpeed");
			break;
		case RunSpeed:
			s = AppUtils.getString("ActivityZoneSetNameRunSpeed");
			break;
		case WalkSpeed:
			s = AppUtils.getString("ActivityZoneSetNameWalkSpeed");
			break;
		case CycleSpeed:
			s = AppUtils.getString("ActivityZoneSetNameCycleSpeed");
			break;
		case RunPace:
			s = AppUtils.getString("ActivityZoneSetNameRunPace");
			break;
		case WalkPace:
			s = AppUtils.getString("ActivityZoneSetNameWalkPace");
			break;
		case CycleCadence:
			s = AppUtils.getString("ActivityZoneSetNameCycleCadence");
			break;
		case StepCadence:
			s = AppUtils.getString("ActivityZoneSetNameStepCadence");
			break;
		case Power:
			s = AppUtils.getString("ActivityZoneSetNamePower");
			break;
		default:
			s = null;
			break;
		}
		
		return s;
		
	}
	
	static int count() {
		return all.size();
	}
	
	/**
	 * Formats the whole span, from the first lower bound to maxValue, with units; returns null
	 * when the set has no zones.
	 */
	String formatSummary() {
		
		if (zones.isEmpty()) return null;
		
		String s = null;
		
		final double min = lowerBound(0);
		final double max = maxValue;
		
		switch (type) {
		case HeartRate:
			s = AppUtils.formatHeartRateRange((int) Math.round(min), (int) Math.round(max), true);
			break;
		case Speed:
		case RunSpeed:
		case WalkSpeed:
		case CycleSpeed:
			s = AppUtils.formatSpeedRange(AppUtils.distanceUnit, min, max, true);
			break;
		case RunPace:
		case WalkPace:
			s = AppUtils.formatPaceRange(AppUtils.distanceUnit, AppUtils.paceValue(min), AppUtils.paceValue(max), true);
			break;
		case CycleCadence:
			s = AppUtils.formatCadenceRange((int) Math.round(min), (int) Math.round(max), true);
			break;
		case StepCadence:
			s = AppUtils.formatStepCadenceRange((int) Math.round(min), (int) Math.round(max), true);
			break;
		case Power:
			s = AppUtils.formatPowerRange((int) Math.round(min), (int) Math.round(max), true);
			break;
		default:
			break;
		}
		
		return s;
		
	}
	
	/**
	 * Returns the first selected set of the type in name order, or null when none is selected.
	 */
	static ZoneSet findSelected(ZoneSetType type) {
		
		final ArrayList sets = all();
		final Iterator i = sets.iterator();
		
		ZoneSet z;
		
		while (i.hasNext()) {
			
			z = (ZoneSet) i.next();
			
			if ((z.type == type) && (z.selected)) return z;
			
		}
		
		return null;
		
	}
	
	static ZoneSet newPower() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.Power;
		
		fillPower(zs);
		
		return zs;
		
	}
	
	/**
	 * Only 0 and count+1 are treated as outside; any other index, even a negative or larger one,
	 * counts as Range. rangeKind instead treats everything at or below 0 and above count as
	 * outside.
	 */
	RangeStatus rangeStatusAt(int i) {
		
		if (i == 0) return RangeStatus.LessThanMin;
		
		if (i == zones.size() + 1) return RangeStatus.GreaterThanMax;
		
		return RangeStatus.Range;
		
	}
	
	/**
	 * Builds a 24dp square with 3dp rounded corners, filled with the palette colour for the
	 * current background.
	 */
	Drawable createIcon(ZoneColor which) {
		
		final int color = ColorMapper.getColorResource(which, StopwatchSettings.isBlackBackground(), DeviceKind.Phone);
		final int cornerRadius = AppUtils.dpToPx(3);
		final int drawableSize = AppUtils.dpToPx(24);
		
		// Eight radii give an x and y radius for each of the four corners.
		RoundRectShape rr = new RoundRectShape(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null);
		
		ShapeDrawable rv = new ShapeDrawable(rr);
		
		rv.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		rv.getPaint().setColor(color);
		
		// Bounds and intrinsic size are both set, so the drawable has a size without a layout
		// measuring it.
		rv.setBounds(0, 0, drawableSize, drawableSize);
		rv.setIntrinsicWidth(drawableSize);
		rv.setIntrinsicHeight(drawableSize);
		
		return rv;
		
	}
	
	static ArrayList all() {
		return all;
	}
	
	// New sets get the next free id below the built-in range.
	void save() {
		
		if (!isPersistedId(id)) {
			
			int count;
			
			SQLStatement st = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM activityZoneSet WHERE zoneSetID < ?");
			
			st.bindInt(10000);
			st.step();
			count = st.columnInt();
			st.deactivate();
			
			// The new id is one above the highest id below 10000, or 1 if there is none. Built-in
			// ids from 10000 never affect it. Example: stored ids 1, 4 and 10000 give 5.
			if (count > 0) {
				
				st = SQLStatement.getCachedStatement("SELECT zoneSetID FROM activityZoneSet WHERE zoneSetID < ? ORDER BY zoneSetID DESC LIMIT 1");
				
				st.bindInt(10000);
				st.step();
				
				id = st.columnInt();
				id++;
				
				st.deactivate();
				
			} else {
				
				id = 1;
				
			}
			
		}
		
		// saveSet needs the id just assigned, register accepts only a positive id, and saveZones
		// writes rows keyed by that id, so this order must hold.
		saveSet();
		
		register();
		
		sortByName();
		
		saveZones();
		
	}
	
	/**
	 * Only sets already in the registry are visited, so this set must have been saved first. Only
	 * sets whose flag changes are saved again.
	 */
	void selectExclusive() {
		
		final ArrayList sets = all();
		final int setCount = sets.size();
		
		ZoneSet z;
		
		for (int i = 0; i < setCount; i++) {
			
			z = (ZoneSet) sets.get(i);
			
			if (z.type == type) {
				
				if (z == this) {
					
					if (!z.selected) {
						z.selected = true;
						z.save();
					}
					
				} else if (z.selected) {
					
					z.selected = false;
					z.save();
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Same localized names as nameForType, but a null type returns null instead of reaching the
	 * switch.
	 */
	static String nameForSensor(ZoneSetType sensor) {
		
		if (sensor == null) return null;
		
		switch (sensor) {
		case HeartRate:
			return AppUtils.getString("ActivityZoneSetNameHeartRate");
		case Speed:
			return AppUtils.getString("ActivityZoneSetNameSpeed");
		case CycleCadence:
			return AppUtils.getString("ActivityZoneSetNameCycleCadence");
		case StepCadence:
			return AppUtils.getString("ActivityZoneSetNameStepCadence");
		case Power:
			return AppUtils.getString("ActivityZoneSetNamePower");
		case CycleSpeed:
			return AppUtils.getString("ActivityZoneSetNameCycleSpeed");
		case RunSpeed:
			return AppUtils.getString("ActivityZoneSetNameRunSpeed");
		case WalkSpeed:
			return AppUtils.getString("ActivityZoneSetNameWalkSpeed");
		case RunPace:
			return AppUtils.getString("ActivityZoneSetNameRunPace");
		case WalkPace:
			return AppUtils.getString("ActivityZoneSetNameWalkPace");
		default:
			break;
		}
		
		return null;
		
	}
	
	static ZoneSet findHeartRate() {
		return findSelected(ZoneSetType.HeartRate);
	}
	
	/**
	 * Where a bucket of the zone table lies: below the first zone, in a zone, or above the last.
	 */
	RangeStatus rangeKind(int bucket) {
		// Anything at or below 0 lies below the first zone, and anything above the zone count lies
		// above the maximum.
		if (bucket <= 0) {
			return RangeStatus.LessThanMin;
		}
		return bucket > zones.size() ? RangeStatus.GreaterThanMax : RangeStatus.Range;
	}

	/**
	 * Upper edge of a bucket: 0 for bucket 0, maxValue for count+1, otherwise the upper bound of
	 * zone i-1. Example: bounds [100, 120, 140] with max 200 give 120 for i=1 and 200 for i=3.
	 */
	double boundaryAt(int i) {
		
		if (i == 0) return 0;
		else if (i == getZoneCount() + 1) return maxValue;
		else return upperBoundAt(i - 1);
		
	}
	
	/**
	 * Lower edge of a bucket: bucket 0 uses the first lower bound, the top bucket gives 0, and
	 * other buckets use the lower bound of zone i-1.
	 */
	double lowerBoundaryAt(int i) {
		
		if (i == 0) return lowerBound(0);
		else if (i != getZoneCount() + 1) return lowerBound(i - 1);
		else return 0;
		
	}
	
	String zoneNameAt(int i) {
		
		int count = zones.size();
		
		// The pre-increment makes count+1 the exclusive limit, so buckets 1..count return the name
		// of zone i-1, and every other index returns null.
		return (i > 0 && i < ++count ? ((HeartRateZoneTracker) zones.get(i - 1)).getBuffer().getString() : null);
		
	}
	
	// Leaves exactly one selected set per type.
	static void ensureSingleSelected() {
		
		final ArrayList sets = all;
		final Set done = new HashSet();
		
		ZoneSet s;
		int count = sets.size();
		
		// First pass: in name order, the first selected set of each type is kept and any later
		// selected set of that type is deselected and saved.
		for (int i = 0; i < count; i++) {
			
			s = (ZoneSet) sets.get(i);
			
			if (s.selected) {
				
				if (!done.contains(s.type)) {
					done.add(s.type);
				} else {
					s.selected = false;
					s.save();
				}
				
			}
			
		}
		
		count = sets.size();
		
		// Second pass: each type still unmarked gets its first set in name order selected and
		// saved. Types with no sets stay without a selection.
		for (int i = 0; i < count; i++) {
			
			s = (ZoneSet) sets.get(i);
			
			if (!done.contains(s.type)) {
				s.selected = true;
				s.save();
				done.add(s.type);
			}
			
		}
		
	}
	
	private void saveSet() {
		
		SQLStatement st;
		
		// A set loaded from or already inserted into the database is updated by id. Otherwise a
		// row is inserted with the current id, and the flag is set so the next save updates it.
		if (saved) {
			
			st = SQLStatement.getCachedStatement("UPDATE activityZoneSet SET zoneSetTypeID=?, zoneSetNameID=?, zoneSetNameStr=?, zoneMaxValue=?, automatic=?, selected=? WHERE zoneSetID=?");
			
			st.bindInt(type.getId());
			st.bindInt(name.getIndex());
			st.bindString(name.getCachedString());
			st.bindDouble(maxValue);
			st.bindBoolean(automatic);
			st.bindBoolean(selected);
			st.bindInt(id);
			
			st.step();
			st.deactivate();
			
		} else {
			
			st = SQLStatement.getCachedStatement("INSERT INTO activityZoneSet(zoneSetID, zoneSetTypeID, zoneSetNameID, zoneSetNameStr, zoneMaxValue, automatic, selected) VALUES (?, ?, ?, ?, ?, ?, ?)");
			
			st.bindInt(id);
			st.bindInt(type.getId());
			st.bindInt(name.getIndex());
			st.bindString(name.getCachedString());
			st.bindDouble(maxValue);
			st.bindBoolean(automatic);
			st.bindBoolean(selected);
			
			st.step();
			st.deactivate();
			
			saved = true;
			
		}
		
	}
	
	/**
	 * Formats the 1-based zone number into the localized name pattern.
	 */
	String zoneLabel(int index) {
		return AppUtils.formatString(AppUtils.getString("ActivityZoneNameWithNumberFmt"), getDisplayNumber(index));
	}
	
	static ZoneSet newWalkSpeed() {
		
		final ZoneSet zs = new ZoneSet();
		
		zs.type = ZoneSetType.WalkSpeed;
		
		fillWalkSpeed(zs);
		
		return zs;
		
	}
	
	static ArrayList runTypes(boolean speedBased) {
		
		final ArrayList types = new ArrayList();
		
		if (speedBased) {
			
			types.add(ZoneSetType.RunSpeed);
			types.add(ZoneSetType.CycleSpeed);
			types.add(ZoneSetType.WalkSpeed);
			types.add(ZoneSetType.Speed);
			
		} else {
			
			types.add(ZoneSetType.RunPace);
			types.add(ZoneSetType.WalkPace);
			
		}
		
		types.add(ZoneSetType.HeartRate);
		types.add(ZoneSetType.StepCadence);
		types.add(ZoneSetType.CycleCadence);
		types.add(ZoneSetType.Power);
		
		return types;
		
	}
	
	/**
	 * Heart-rate sets apply to every activity kind, and generic speed applies only to the listed
	 * kinds. Run, walk and cycle sets match their own kinds, and step cadence matches run and walk
	 * kinds.
	 */
	private static boolean typeApplies(ZoneSetType zoneSetType, ActivityKind activityType) {
		switch (zoneSetType) {
		case HeartRate:
			return true;
		case Speed:
			switch (activityType) {
			case Swim:
			case DownhillSki:
			case Skate:
			case Row:
			case Wheelchair:
			case Car:
			case Boat:
			case Sail:
			case Train:
			case Plane:
			case Motorcycle:
			case CrossCountrySki:
			case HorseRide:
			case Other:
				return true;
			default:
				return false;
			}
		case RunSpeed:
			return (activityType == ActivityKind.Run);
		case WalkSpeed:
			return ((activityType == ActivityKind.Walk) || (activityType == ActivityKind.Hike) || (activityType == ActivityKind.NordicWalk));
		case CycleSpeed:
			return ((activityType == ActivityKind.Cycle) || (activityType == ActivityKind.MountainCycle));
		case RunPace:
			return (activityType == ActivityKind.Run);
		case WalkPace:
			return ((activityType == ActivityKind.Walk) || (activityType == ActivityKind.Hike) || (activityType == ActivityKind.NordicWalk));
		case CycleCadence:
			return ((activityType == ActivityKind.Cycle) || (activityType == ActivityKind.MountainCycle));
		case StepCadence:
			return ((activityType == ActivityKind.Run) || (activityType == ActivityKind.Walk) || (activityType == ActivityKind.Hike) || (activityType == ActivityKind.NordicWalk));
		case Power:
			return ((activityType == ActivityKind.Cycle) || (activityType == ActivityKind.MountainCycle));
		default:
			break;
		}
		return false;
	}
	
}
