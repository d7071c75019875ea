/*
 * Maps ANT+ manufacturer id codes to enum constants that carry display labels, and maps a code
 * back to its constant. When the enum loads, a static block indexes every constant by code in a
 * SparseArray and by label in a HashMap. If two constants share a code or a label, it throws an
 * AssertionError and class loading fails. fromCode looks up the code index and falls back to
 * INVALID for codes that have no constant, so it never returns null.
 */
package ant.device;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public enum Manufacturer {

	ACE_SENSOR(0x2B, "Ace Sensor Inc."),
	ACORN_PROJECTS_APS(0x4F, "Acorn Projects ApS"),
	ACTIGRAPHCORP(0x167F, "ActiGraph"),
	ALATECH_TECHNOLOGY_LTD(0x3A, "Alatech Technology Ltd."),
	ARCHINOETICS(0x22, "Archinoetics"),
	A_AND_D(0x15, "A&D"),
	BEURER(0x13, "Beurer"),
	BF1SYSTEMS(0x2F, "bf1systems"),
	BKOOL(0x43, "Bkool"),
	BONTRAGER(0x51, "Bontrager"),
	BREAKAWAY(0x39, "Breakaway"),
	BRIM_BROTHERS(0x2C, "Brim Brothers"),
	CARDIOSPORT(0x14, "Cardiosport"),
	CATEYE(0x44, "CatEye"),
	CICLOSPORT(0x4D, "CicloSport"),
	CITIZEN_SYSTEMS(0x24, "Citizen Systems"),
	CLEAN_MOBILE(0x1A, "Clean Mobile"),
	CONCEPT2(0x28, "Concept2"),
	DAYTON(0x04, "Dayton"),
	DEXCOM(0x1F, "Dexcom"),
	DYNASTREAM(0x0F, "Dynastream"),
	DYNASTREAM_OEM(0x0D, "Dynastream OEM"),
	ECHOWELL(0x0C, "Echowell"),
	ELITE(0x56, "Elite"),
	GARMIN(0x01, "Garmin"),
	GARMIN_FR405_ANTFS(0x02, "Garmin FR405"),
	GEONAUTE(0x3D, "Geonaute"),
	GPULSE(0x19, "G.Pulse"),
	HMM(0x16, "HMM"),
	HOLUX(0x27, "Holux"),
	IBIKE(0x08, "iBike"),
	IDT(0x05, "IDT"),
	ID_BIKE(0x3E, "IDbike"),
	IFOR_POWELL(0x36, "Ifor Powell"),
	LEMOND_FITNESS(0x1E, "Lemond Fitness"),
	LIFEBEAM(0x50, "LifeBEAM"),
	MAGELLAN(0x25, "Magellan"),
	MAGURA(0x54, "Magura"),
	MAXWELL_GUIDER(0x37, "Maxwell Guider"),
	METALOGICS(0x32, "MetaLogics"),
	METRIGEAR(0x11, "MetriGear"),
	MIO_TECHNOLOGY_EUROPE(0x3B, "Mio Technology"),
	MOXY(0x4C, "Moxy"),
	NAUTILUS(0x0E, "Nautilus"),
	NORTH_POLE_ENGINEERING(0x42, "North Pole Engineering"),
	OCTANE_FITNESS(0x21, "Octane Fitness"),
	ONE_GIANT_LEAP(0x2A, "One Giant Leap"),
	OSYNCE(0x26, "o-synce"),
	PEAKSWARE(0x1C, "Peaksware"),
	PEDAL_BRAIN(0x1B, "Pedal Brain"),
	PERCEPTION_DIGITAL(0x2E, "Perception Digital"),
	PERIPEDAL(0x48, "PeriPedal"),
	PHYSICAL_ENTERPRISES(0x41, "Physical Enterprises"),
	PIONEER(0x30, "Pioneer"),
	POWERBAHN(0x4E, "POWERbahn"),
	QUARQ(0x07, "Quarq"),
	ROTOR(0x3C, "Rotor"),
	SARIS(0x09, "Saris"),
	SAXONAR(0x1D, "Saxonar"),
	SCOSCHE(0x53, "Scosche"),
	SEIKO_EPSON(0x34, "Seiko Epson"),
	SEIKO_EPSON_OEM(0x35, "Seiko Epson OEM"),
	SIGMASPORT(0x46, "SIGMA SPORT"),
	SPANTEC(0x31, "Spantec"),
	SPARK_HK(0x0A, "Spark Technology Limited"),
	SPECIALIZED(0x3F, "Specialized"),
	SRM(0x06, "SRM"),
	STAGES_CYCLING(0x45, "Stages Cycling"),
	STAR_TRAC(0x38, "Star Trac"),
	SUUNTO(0x17, "Suunto"),
	TANITA(0x0B, "Tanita"),
	THE_HURT_BOX(0x23, "The Hurt Box"),
	THITA_ELEKTRONIK(0x18, "Thita Elektronik"),
	TIMEX(0x10, "Timex"),
	TOMTOM(0x47, "TomTom"),
	WAHOO_FITNESS(0x20, "Wahoo Fitness"),
	WATTBIKE(0x49, "Wattbike"),
	WELLGO(0x52, "Wellgo"),
	WOODWAY(0x55, "Woodway"),
	WTEK(0x40, "WTEK"),
	XELIC(0x12, "Xelic"),
	XPLOVA(0x2D, "Xplova"),
	ZEPHYR(0x03, "Zephyr"),
	_4IIIIS(0x33, "4iiii Innovations"),
	NIELSEN_KELLERMAN(0x57, "Nielsen Kellerman"),
	DK_CITY(0x58, "DK City"),
	TACX(0x59, "TACX"),
	DIRECTION_TECHNOLOGY(0x5A, "Direction Technology"),
	MAGTONIC(0x5B, "Magtonic"),
	_1PARTCARBON(0x5C, "1partCarbon"),
	INSIDE_RIDE_TECHNOLOGIES(0x5D, "Inside Ride Technologies"),
	SOUND_OF_MOTION(0x5E, "Sound of Motion"),
	STRYD(0x5F, "Stryd"),
	ICG(0x60, "ICG"),
	MI_PULSE(0x61, "Mi Pulse"),
	BSX_ATHLETICS(0x62, "BSX Athletics"),
	LOOK(0x63, "Look"),
	HEALTHANDLIFE(0x101, "Health and Life"),
	LEZYNE(0x102, "Lezyne"),
	SCRIBE_LABS(0x103, "Scribe Labs"),
	ZWIFT(0x104, "Zwift"),
	WATTEAM(0x105, "Watteam"),
	RECON(0x106, "Recon Instruments"),
	FAVERO_ELECTRONICS(0x107, "Favero Electronics"),
	DYNOVELO(0x108, "Dynovelo"),
	STRAVA(0x109, "Strava"),
	DEVELOPMENT(0xFF, "Development"),
	/**
	 * ALL keeps declaration order, not code order; this constant comes after DEVELOPMENT although
	 * its code is lower, and lookups are unaffected because both indexes are keyed.
	 */
	GIANT(0x6c, "Giant"),
	/**
	 * Fallback returned by fromCode for any code with no constant; its own code 0xFFFF is also
	 * indexed, so fromCode(0xFFFF) returns it as well.
	 */
	INVALID(0xFFFF, ""),
	;

	/**
	 * Ant Plus manufacturer codes.
	 */
	public static final Manufacturer[] ALL = values();

	/**
	 * Code-to-constant index, filled once in the static block and read by fromCode.
	 */
	private static SparseArray codeMap = new SparseArray();
	/**
	 * Label-to-constant index built alongside codeMap; the static block uses the result of each
	 * put to detect duplicate labels.
	 */
	private static Map keyMap;

	static {
		keyMap = new HashMap();
		Manufacturer[] everyone = ALL;
		int amount = everyone.length;
		for (int index = 0; index < amount; index++) {
			Manufacturer tech = everyone[index];
			int code = tech.code;
			String key = tech.label;
			// Checked before the put, because SparseArray.put would otherwise replace an earlier
			// constant with the same code without any error.
			if (codeMap.indexOfKey(code) >= 0) {
				throw new AssertionError("Non unique code " + code);
			}
			codeMap.put(code, tech);
			// HashMap.put returns the previous mapping, so a non-null result means another
			// constant already has this label.
			if (keyMap.put(key, tech) != null) {
				throw new AssertionError("Non unique key");
			}
		}
	}

	public static Manufacturer fromCode(int code) {
		// SparseArray.get returns null for a missing key; for example fromCode(0x1000) finds no
		// constant and yields INVALID.
		Manufacturer manufacturer = (Manufacturer) codeMap.get(code);
		return manufacturer != null ? manufacturer : INVALID;
	}

	/**
	 * Unique across all constants, enforced when the class loads.
	 */
	private final int code;
	private final String label;

	private Manufacturer(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public int getCode() {
		return this.code;
	}

	public String getLabel() {
		return this.label;
	}

}
