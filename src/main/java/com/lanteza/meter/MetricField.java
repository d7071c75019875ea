/*
 * Lists the metric fields, each with a fixed integer code, and converts between those codes and
 * the constants in lists, comma-separated strings and JSON arrays. A SparseArray filled once at
 * class load maps each code to its constant; fromValue reads it and returns null for unknown
 * codes. fromIds and validOf drop None and unknown codes, while parseList and fromJsonArray keep
 * None and add null for codes with no constant. The writers (toValues, toCsv, arrayToCsv,
 * toJsonArray) emit getValue of each element in list order.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

enum MetricField {
	/**
	 * None carries -1, the only code not greater than -1, so isValid rejects None and accepts
	 * every other constant.
	 */
	None(-1),
	/**
	 * Every conversion here reads and writes these integers, not the ordinal or name, so changing
	 * a code makes a saved code resolve to a different constant, or to null.
	 */
	RunTime(0),
	StoppedTime(1),
	Distance(2),
	RemainingDistance(3),
	SpeedPace(4),
	AverageSpeedPace(5),
	Elevation(6),
	Calories(7),
	Ascent(8),
	FromAnyBMWTime(9),
	FromAnyBMWDistance(10),
	Route(11),
	MapLink(12),
	WillSpeakToMe(13),
	RemainingTime(14),
	FastestSpeedPace(15),
	Activity(16),
	GPXLink(17),
	FromCompetitorsTime(18),
	FromCompetitorsDistance(19),
	Descent(20),
	TrailingSplitAverageSpeedPace(21),
	Notes(22),
	Grade(23),
	CSVLink(24),
	Speed(25),
	Pace(26),
	AverageSpeed(27),
	AveragePace(28),
	FastestSpeed(29),
	FastestPace(30),
	TrailingSplitAverageSpeed(31),
	TrailingSplitAveragePace(32),
	Direction(33),
	TotalTime(34),
	ArrivalTime(35),
	HeartRate(36),
	AverageHeartRate(37),
	MaximumHeartRate(38),
	CycleCadence(39),
	AverageCycleCadence(40),
	MaximumCycleCadence(41),
	FromBestTime(42),
	FromBestDistance(43),
	FromMedianTime(44),
	FromMedianDistance(45),
	FromWorstTime(46),
	FromWorstDistance(47),
	ClockTime(48),
	ClimbSpeed(49),
	OdometerAll(50),
	OdometerThisYear(51),
	OdometerThisMonth(52),
	OdometerThisWeek(53),
	OdometerToday(54),
	ActivityTypeOdometerAll(55),
	ActivityTypeOdometerThisYear(56),
	ActivityTypeOdometerThisMonth(57),
	ActivityTypeOdometerThisWeek(58),
	ActivityTypeOdometerToday(59),
	ActivityOdometerAll(60),
	ActivityOdometerThisYear(61),
	ActivityOdometerThisMonth(62),
	ActivityOdometerThisWeek(63),
	ActivityOdometerToday(64),
	RouteOdometerAll(65),
	RouteOdometerThisYear(66),
	RouteOdometerThisMonth(67),
	RouteOdometerThisWeek(68),
	RouteOdometerToday(69),
	ClimbSpeedQuantum(70),
	BadGPSTime(71),
	BatteryUsage(72),
	BatteryLevel(73),
	WheelRPM(74),
	WheelRevs(75),
	CrankRevs(76),
	CurrentSplitRunTime(77),
	CurrentSplitStoppedTime(78),
	CurrentSplitDistance(79),
	CurrentSplitAverageSpeed(80),
	CurrentSplitAveragePace(81),
	CurrentSplitAverageSpeedPace(82),
	CurrentSplitFastestSpeed(83),
	CurrentSplitFastestPace(84),
	CurrentSplitFastestSpeedPace(85),
	CurrentSplitAscent(86),
	CurrentSplitDescent(87),
	CurrentSplitCalories(88),
	CurrentSplitAverageHeartRate(89),
	CurrentSplitMaximumHeartRate(90),
	CurrentSplitAverageCycleCadence(91),
	CurrentSplitMaximumCycleCadence(92),
	CurrentIntervalRunTime(93),
	CurrentIntervalStoppedTime(94),
	CurrentIntervalDistance(95),
	CurrentIntervalAverageSpeed(96),
	CurrentIntervalAveragePace(97),
	CurrentIntervalAverageSpeedPace(98),
	CurrentIntervalFastestSpeed(99),
	CurrentIntervalFastestPace(100),
	CurrentIntervalFastestSpeedPace(101),
	CurrentIntervalAscent(102),
	CurrentIntervalDescent(103),
	CurrentIntervalCalories(104),
	CurrentIntervalAverageHeartRate(105),
	CurrentIntervalMaximumHeartRate(106),
	CurrentIntervalAverageCycleCadence(107),
	CurrentIntervalMaximumCycleCadence(108),
	CurrentSplitRemainingDistance(109),
	CurrentSplitRemainingTime(110),
	CurrentIntervalRemainingDistance(111),
	CurrentIntervalRemainingTime(112),
	PreviousSplitRunTime(113),
	PreviousSplitStoppedTime(114),
	PreviousSplitDistance(115),
	PreviousSplitAverageSpeed(116),
	PreviousSplitAveragePace(117),
	PreviousSplitAverageSpeedPace(118),
	PreviousSplitFastestSpeed(119),
	PreviousSplitFastestPace(120),
	PreviousSplitFastestSpeedPace(121),
	PreviousSplitAscent(122),
	PreviousSplitDescent(123),
	PreviousSplitCalories(124),
	PreviousSplitAverageHeartRate(125),
	PreviousSplitMaximumHeartRate(126),
	PreviousSplitAverageCycleCadence(127),
	PreviousSplitMaximumCycleCadence(128),
	PreviousIntervalRunTime(129),
	PreviousIntervalStoppedTime(130),
	PreviousIntervalDistance(131),
	PreviousIntervalAverageSpeed(132),
	PreviousIntervalAveragePace(133),
	PreviousIntervalAverageSpeedPace(134),
	PreviousIntervalFastestSpeed(135),
	PreviousIntervalFastestPace(136),
	PreviousIntervalFastestSpeedPace(137),
	PreviousIntervalAscent(138),
	PreviousIntervalDescent(139),
	PreviousIntervalCalories(140),
	PreviousIntervalAverageHeartRate(141),
	PreviousIntervalMaximumHeartRate(142),
	PreviousIntervalAverageCycleCadence(143),
	PreviousIntervalMaximumCycleCadence(144),
	TrailingSplitRunTime(145),
	TrailingSplitStoppedTime(146),
	TrailingSplitDistance(147),
	TrailingSplitFastestSpeed(148),
	TrailingSplitFastestPace(149),
	TrailingSplitFastestSpeedPace(150),
	TrailingSplitAscent(151),
	TrailingSplitDescent(152),
	TrailingSplitCalories(153),
	TrailingSplitAverageHeartRate(154),
	TrailingSplitMaximumHeartRate(155),
	TrailingSplitAverageCycleCadence(156),
	TrailingSplitMaximumCycleCadence(157),
	ActivityTotalTime(158),
	ActivityDistance(159),
	ActivityRemainingTime(160),
	ActivityRemainingDistance(161),
	CurrentIntervalTotalTime(162),
	OdometerLastYear(163),
	OdometerLastMonth(164),
	OdometerLastWeek(165),
	OdometerYesterday(166),
	ActivityTypeOdometerLastYear(167),
	ActivityTypeOdometerLastMonth(168),
	ActivityTypeOdometerLastWeek(169),
	ActivityTypeOdometerYesterday(170),
	ActivityOdometerLastYear(171),
	ActivityOdometerLastMonth(172),
	ActivityOdometerLastWeek(173),
	ActivityOdometerYesterday(174),
	RouteOdometerLastYear(175),
	RouteOdometerLastMonth(176),
	RouteOdometerLastWeek(177),
	RouteOdometerYesterday(178),
	TCXLink(179),
	Steps(180),
	StepCadence(181),
	AverageStepCadence(182),
	MaximumStepCadence(183),
	CurrentSplitSteps(184),
	CurrentSplitAverageStepCadence(185),
	CurrentSplitMaximumStepCadence(186),
	PreviousSplitSteps(187),
	PreviousSplitAverageStepCadence(188),
	PreviousSplitMaximumStepCadence(189),
	TrailingSplitSteps(190),
	TrailingSplitAverageStepCadence(191),
	TrailingSplitMaximumStepCadence(192),
	CurrentIntervalSteps(193),
	CurrentIntervalAverageStepCadence(194),
	CurrentIntervalMaximumStepCadence(195),
	PreviousIntervalSteps(196),
	PreviousIntervalAverageStepCadence(197),
	PreviousIntervalMaximumStepCadence(198),
	CurrentIntervalName(199),
	PreviousIntervalName(200),
	Bike(201),
	Shoes(202),
	Power(203),
	AveragePower(204),
	MaximumPower(205),
	CurrentSplitAveragePower(206),
	CurrentSplitMaximumPower(207),
	PreviousSplitAveragePower(208),
	PreviousSplitMaximumPower(209),
	TrailingSplitAveragePower(210),
	TrailingSplitMaximumPower(211),
	CurrentIntervalAveragePower(212),
	CurrentIntervalMaximumPower(213),
	PreviousIntervalAveragePower(214),
	PreviousIntervalMaximumPower(215),
	AdjustedPower(216),
	PowerVariability(217),
	PowerIntensity(218),
	PowerScore(219),
	PeakPower20Sec(220),
	PeakPower1Min(221),
	PeakPower5Min(222),
	PeakPower20Min(223),
	PeakPower1Hr(224),
	CurrentSplitAdjustedPower(225),
	CurrentSplitPowerVariability(226),
	CurrentSplitPowerIntensity(227),
	CurrentSplitPowerScore(228),
	PreviousSplitAdjustedPower(229),
	PreviousSplitPowerVariability(230),
	PreviousSplitPowerIntensity(231),
	PreviousSplitPowerScore(232),
	TrailingSplitAdjustedPower(233),
	TrailingSplitPowerVariability(234),
	TrailingSplitPowerIntensity(235),
	TrailingSplitPowerScore(236),
	CurrentIntervalAdjustedPower(237),
	CurrentIntervalPowerVariability(238),
	CurrentIntervalPowerIntensity(239),
	CurrentIntervalPowerScore(240),
	PreviousIntervalAdjustedPower(241),
	PreviousIntervalPowerVariability(242),
	PreviousIntervalPowerIntensity(243),
	PreviousIntervalPowerScore(244),
	CurrentIntervalNumber(245),
	PreviousIntervalNumber(246),
	CurrentIntervalRepetition(247),
	RunCount(248),
	Temperature(249),
	Humidity(250),
	Date(251),
	FITLink(252),
	AveragePower20Sec(253),
	AveragePower1Min(254),
	AveragePower5Min(255),
	AveragePower10Min(256),
	AveragePower20Min(257),
	AveragePower1Hr(258),
	PeakPower10Min(259),
	Name(260),
	Range(261),
	TotalDistance(262),
	RunTimePercent(263),
	PowerBalance(264),
	AveragePowerBalance(265),
	CurrentSplitAveragePowerBalance(266),
	PreviousSplitAveragePowerBalance(267),
	TrailingSplitAveragePowerBalance(268),
	CurrentIntervalAveragePowerBalance(269),
	PreviousIntervalAveragePowerBalance(270),
	PowerOutput(271),
	CurrentSplitPowerOutput(272),
	PreviousSplitPowerOutput(273),
	TrailingSplitPowerOutput(274),
	CurrentIntervalPowerOutput(275),
	PreviousIntervalPowerOutput(276),
	Comments(277),
	CaloriesRate(278),
	AverageCaloriesRate(279),
	MaximumCaloriesRate(280),
	CurrentSplitAverageCaloriesRate(281),
	CurrentSplitMaximumCaloriesRate(282),
	CurrentIntervalAverageCaloriesRate(283),
	CurrentIntervalMaximumCaloriesRate(284),
	PreviousSplitAverageCaloriesRate(285),
	PreviousSplitMaximumCaloriesRate(286),
	PreviousIntervalAverageCaloriesRate(287),
	PreviousIntervalMaximumCaloriesRate(288),
	TrailingSplitAverageCaloriesRate(289),
	TrailingSplitMaximumCaloriesRate(290),
	AveragePower3Sec(291);

	/**
	 * Raw SparseArray keyed by code; reads need a cast back to MetricField.
	 */
	private static final SparseArray byValue = new SparseArray();

	private final int value;

	static {
		// EnumSet iterates in declaration order, and the null check keeps the first constant for a
		// code; since no two constants here share a code, each one gets its own entry.
		EnumSet values = EnumSet.allOf(MetricField.class);
		MetricField field;
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			field = (MetricField)iterator.next();
			if (byValue.get(field.getValue()) == null) {
				byValue.put(field.getValue(), field);
			}
		}
	}

	private MetricField(int value) {
		this.value = value;
	}

	/**
	 * Returns null for codes with no constant: fromValue(-1) gives None, fromValue(292) gives
	 * null.
	 */
	static MetricField fromValue(int value) {
		return (MetricField)byValue.get(value);
	}

	/**
	 * Boxes each code in list order; a null element throws NullPointerException on getValue.
	 */
	static ArrayList toValues(ArrayList fields) {
		int value;
		ArrayList values = new ArrayList();
		Iterator iterator = fields.iterator();
		while (iterator.hasNext()) {
			value = ((MetricField)iterator.next()).getValue();
			values.add(Integer.valueOf(value));
		}
		return values;
	}

	/**
	 * None gives -1 > -1, which is false; RunTime gives 0 > -1, which is true.
	 */
	private static boolean isValid(MetricField field) {
		return field.getValue() > None.getValue();
	}

	/**
	 * Clears target first, so afterwards it holds exactly the elements of source, in the same
	 * order.
	 */
	static void copyList(ArrayList source, ArrayList target) {
		target.clear();
		target.addAll(source);
	}

	/**
	 * Elements are compared by reference, which for enum constants matches equals; the same list,
	 * or two null references, counts as equal, and a single null does not.
	 */
	static boolean sameList(ArrayList aList, ArrayList bList) {
		if (aList == bList) {
			return true;
		}
		if ((aList == null) || (bList == null)) {
			return false;
		}
		int count = AppUtils.size(aList);
		if (count != AppUtils.size(bList)) {
			return false;
		}
		for (int i = 0; i < count; ++i) {
			if (aList.get(i) != bList.get(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Expects Integer elements. Unknown codes and None are dropped, so [0, -1, 999, 2] gives
	 * [RunTime, Distance]; a null element throws on intValue.
	 */
	static ArrayList fromIds(ArrayList ids) {
		ArrayList fields = new ArrayList();
		Iterator iterator = ids.iterator();
		MetricField field;
		while (iterator.hasNext()) {
			field = fromValue(((Integer)iterator.next()).intValue());
			if ((field != null) && isValid(field)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Drops None and keeps argument order, so validOf(None, Speed, None) gives [Speed]; a null
	 * argument throws inside isValid.
	 */
	static ArrayList validOf(MetricField... rawFields) {
		ArrayList fields = new ArrayList();
		MetricField[] values = rawFields;
		int length = values.length;
		MetricField field;
		for (int i = 0; i < length; ++i) {
			field = values[i];
			if (isValid(field)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Keeps argument order and None, in a list that accepts add.
	 */
	static ArrayList listOf(MetricField... fields) {
		// Arrays.asList alone returns a fixed-size view, so copying it into a new ArrayList is
		// what makes add possible.
		return new ArrayList(Arrays.asList(fields));
	}

	/**
	 * A null or empty string gives an empty list. Tokens that AppUtils.parseId returns null for
	 * are skipped; parsed codes are added through fromValue, so None stays and a code with no
	 * constant adds null.
	 */
	static ArrayList parseList(String csv) {
		ArrayList fields = new ArrayList();
		if ((csv != null) && (!csv.isEmpty())) {
			// String.split drops trailing empty tokens, so "0,2," yields two tokens.
			String[]  values = csv.split(",");
			String[]  parts = values;
			int count = parts.length;
			for (int i = 0; i < count; ++i) {
				String value = parts[i];
				Integer intValue = AppUtils.parseId(value);
				if (intValue != null) {
					fields.add(fromValue(intValue.intValue()));
				}
			}
		}
		return fields;
	}

	/**
	 * A null or empty array gives an empty list. Entries that getInt cannot convert throw
	 * JSONException and are skipped, and codes with no constant add null, so [0, "a", 999] gives
	 * [RunTime, null].
	 */
	static ArrayList fromJsonArray(JSONArray array) {
		ArrayList fields = new ArrayList();
		if (array != null) {
			int count = array.length();
			if (count > 0) {
				for (int i = 0; i < count; ++i) {
					try {
						fields.add(fromValue(array.getInt(i)));
					}
					catch (JSONException e) {
					}
				}
			}
		}
		return fields;
	}

	/**
	 * toCsv(RunTime, Distance) collects "0" and "2" and joins them with a comma; None writes "-1".
	 */
	static String toCsv(MetricField... rawFields) {
		ArrayList values = new ArrayList();
		MetricField[] values2 = rawFields;
		int count = values2.length;
		for (int i = 0; i < count; ++i) {
			int value = values2[i].getValue();
			values.add(Integer.toString(value));
		}
		return AppUtils.join(values, ",");
	}

	/**
	 * Same output as the varargs toCsv.
	 */
	static String encode(MetricField... rawFields) {
		return toCsv(rawFields);
	}

	/**
	 * Same steps as the varargs toCsv, for a caller that already holds an array; a null element
	 * throws on getValue.
	 */
	static String arrayToCsv(MetricField[] rawFields) {
		ArrayList values = new ArrayList();
		int count = rawFields.length;
		for (int i = 0; i < count; ++i) {
			int value = rawFields[i].getValue();
			values.add(Integer.toString(value));
		}
		return AppUtils.join(values, ",");
	}

	/**
	 * A list from parseList or fromJsonArray can hold null, and a null element throws here on
	 * getValue.
	 */
	static String toCsv(ArrayList fields) {
		int value;
		ArrayList values = new ArrayList();
		Iterator iterator = fields.iterator();
		while (iterator.hasNext()) {
			value = ((MetricField)iterator.next()).getValue();
			values.add(Integer.toString(value));
		}
		return AppUtils.join(values, ",");
	}

	/**
	 * Writes the codes as JSON numbers, which fromJsonArray reads back with getInt, so the two
	 * methods round-trip a list with no nulls.
	 */
	static JSONArray toJsonArray(ArrayList fields) {
		int value;
		JSONArray values = new JSONArray();
		Iterator iterator = fields.iterator();
		while (iterator.hasNext()) {
			value = ((MetricField)iterator.next()).getValue();
			values.put(value);
		}
		return values;
	}

	int getValue() {
		return this.value;
	}
}
