/*
 * Decodes the suspension status page into one SuspensionPosition, which toString reports.
 */
package ant.datapage;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/*
 * Suspension Status Page (0x03)
 * 
 * Tells you the current suspension position
 */
public class SuspensionStatusPage extends AntDataPage {
	@NonNull
	private final SuspensionPosition position;

	public SuspensionStatusPage(@NonNull byte[] msg) {
		final int SUSP_STATUS_IDX = 1;
		position = SuspensionPosition.fromCode((int) MessageUtils.k(msg, SUSP_STATUS_IDX, 1));
	}

	@NonNull
	@Override
	public PageType getPageType() {
		return PageType.SUSPENSION_STATUS;
	}

	@Override
	public String toString() {
		return "ANTDataPageShimSuspensionStatus [pos=" + position + "]";
	}

	public enum SuspensionPosition {
		DESCEND(0x00),
		TRAIL(0x01),
		CLIMB(0x02),
		NO_SUSPENSION(0xff);

		private static final SuspensionPosition[] ALL = values();

		private final int code;

		private SuspensionPosition(int code) {
			this.code = code;
		}

		private boolean matchesCode(int code) {
			return this.code == code;
		}

		/**
		 * Codes 0x00 to 0x02 give DESCEND, TRAIL and CLIMB; 0xff and every unmatched code, such as
		 * 0x05, give NO_SUSPENSION, so a missing suspension and an unknown value look the same.
		 */
		public static SuspensionPosition fromCode(int code) {
			for (SuspensionPosition sstate : ALL) {
				if (sstate.matchesCode(code)) return sstate;
			}
			return NO_SUSPENSION;
		}
	}
}
