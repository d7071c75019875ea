/*
 * Turns a received ANT payload into a typed page object: parse looks up the page number from the
 * first byte with PageType.fromCode, and the switch builds the matching subclass, which decodes
 * the rest of the same array. Each subclass reports its constant back through getPageType.
 * Unrecognised numbers give null rather than an exception.
 */
package ant.datapage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;
import app.log.TagLogger;
import app.packet.Packet;

public abstract class AntDataPage extends Packet {
	private static final TagLogger log = new TagLogger("ANTDataPageShim");

	/**
	 * Factory method to parse an ANT data page.
	 * 
	 * @return new instance of the specified page, or null if could not identify.
	 */
	@Nullable
	public static AntDataPage parse(@NonNull byte[] msg) {
		// A first byte of 0x80 must come out as 128 here to match ANT_SLAVE_STATUS; an empty array
		// throws ArrayIndexOutOfBoundsException at this point.
		int pageNumber = ByteUtils.unsigned(msg[0]);
		PageType pgtype = PageType.fromCode(pageNumber);
		switch (pgtype) {
		case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
			return new BatterySpeedsPage(msg);
		case GEAR_SHIFTING_ADJUSTMENT:
			return new GearShiftingPage(msg);
		case SUSPENSION_STATUS:
			return new SuspensionStatusPage(msg);
		case SWITCH_STATUS:
			return new SwitchStatusPage(msg);
		case BIKE_STATUS:
			return new BikeStatusPage(msg);
		case ANT_SLAVE_STATUS:
			return new AntSlaveStatusPage(msg);
		case UNKNOWN:
			log.warn("create unknown pageNumber", pageNumber);
			return null;
		default:
			TagLogger.assertFailed(pgtype);
			return null;
		}
	}

	protected AntDataPage() {}

	public abstract PageType getPageType();

	public enum PageType {
		BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0),

		GEAR_SHIFTING_ADJUSTMENT(2),

		SUSPENSION_STATUS(3),

		SWITCH_STATUS(4),

		BIKE_STATUS(17),

		ANT_SLAVE_STATUS(128),

		UNKNOWN(0x0000ffff);

		private static final PageType[] ALL = values();

		private final int code;

		private PageType(int code) {
			this.code = code;
		}

		private boolean matchesCode(int code) {
			return this.code == code;
		}

		/**
		 * Scans the cached values in order; every number other than 0, 2, 3, 4, 17 and 128 falls
		 * through to UNKNOWN.
		 */
		public static PageType fromCode(int code) {
			for (PageType pt : ALL) {
				if (pt.matchesCode(code)) return pt;
			}
			return UNKNOWN;
		}

		public int getCode() {
			return code;
		}
	}
}
