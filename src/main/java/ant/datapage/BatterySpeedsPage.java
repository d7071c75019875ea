/*
 * Decodes the battery and number-of-speeds page into a switch input, raw front and rear speed
 * values with their FeatureState, a battery percentage and a system status. Each speed value is
 * stored as received and also classified, and getSpeedCount checks the classification before using
 * the value.
 */
package ant.datapage;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import app.log.LogHelper;

import com.dsi.ant.message.MessageUtils;

public class BatterySpeedsPage extends AntDataPage {
	@NonNull
	private final RemoteSwitchInput switchInput;
	@NonNull
	private final FeatureState frontShift;
	private final int frontSpeeds;
	@NonNull
	private final FeatureState rearShift;
	private final int rearSpeeds;
	@IntRange(from = 0, to = 100)
	private final int batteryLevel;
	@NonNull
	private final SystemStatus systemStatus;

	public BatterySpeedsPage(@NonNull byte[] msg) {
		switchInput = new RemoteSwitchInput((int) MessageUtils.k(msg, 1, 1));

		frontSpeeds = (int) MessageUtils.k(msg, 2, 1);
		// fromByte maps 0 to UNAVAILABLE, 255 to NO_FEATURE and anything else to VALID.
		frontShift = FeatureState.fromByte(frontSpeeds);

		rearSpeeds = (int) MessageUtils.k(msg, 3, 1);
		rearShift = FeatureState.fromByte(rearSpeeds);

		batteryLevel = readBatteryLevel(msg);

		systemStatus = SystemStatus.fromCode((int) MessageUtils.k(msg, 5, 1));
	}

	@IntRange(from = 0, to = 100)
	private static int readBatteryLevel(@NonNull byte[] msg) {
		final int battLevel = (int) MessageUtils.k(msg, 4, 1);
		// Out-of-range values such as 255 are reported as 0, so 0 cannot tell an empty battery
		// from an unusable reading.
		if (battLevel < 0 || battLevel > 100) {
			return 0;
		}
		return battLevel;
	}

	@NonNull
	@Override
	public PageType getPageType() {
		return PageType.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
	}

	@IntRange(from = 0, to = 100)
	public int getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Returns the stored value minus one when that derailleur is VALID, else -1; a rear value of
	 * 11 gives 10, while 0 or 255 gives -1. Any other derailleur index is passed to assertFailed
	 * and also yields -1.
	 */
	@IntRange(from = -1)
	public int getSpeedCount(@IntRange(from = 0, to = 1) int derailleur) {
		// 0 = front, 1 = rear
		switch (derailleur) {
		case 0:
			if (frontShift != FeatureState.VALID) return -1;
			return (frontSpeeds - 1);
		case 1:
			if (rearShift != FeatureState.VALID) return -1;
			return (rearSpeeds - 1);
		default:
			LogHelper.assertFailed(derailleur);
			return -1;
		}
	}

	@Override
	public String toString() {
		return "ANTDataPageShimBattSpeeds [" + "sys=" + systemStatus + " frontShift=" + frontShift + " rearShift=" + rearShift
				+ " frontSpd=" + frontSpeeds + " rearSpd=" + rearSpeeds + " switchIn=" + switchInput + " batt=" + batteryLevel + "]";
	}

	public enum SystemStatus {
		NORMAL(0),
		ADJUSTING(1),
		RESETTING(2),
		INVALID(255),
		;

		private static final SystemStatus[] ALL = values();

		private final int code;

		private SystemStatus(int code) {
			this.code = code;
		}

		private boolean matchesCode(int code) {
			return this.code == code;
		}

		/**
		 * Unmatched codes such as 7 fall back to INVALID, the same result as 255.
		 */
		public static SystemStatus fromCode(int code) {
			for (SystemStatus ss : ALL) {
				if (ss.matchesCode(code)) return ss;
			}
			return INVALID;
		}
	}
}
