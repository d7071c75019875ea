/*
 * Decodes the switch status page: four bytes, one per switch, each split by SwitchState into a
 * sequence counter and a command. getSwitch picks a state by SwitchPosition, and
 * SwitchCommand.toButtonEvent turns a command into the app's ButtonEvent, or null when there is
 * nothing to report.
 */
package ant.datapage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.capability.ButtonEvent;
import app.log.LogHelper;

import com.dsi.ant.message.MessageUtils;

public class SwitchStatusPage extends AntDataPage {
	@NonNull
	private final SwitchState rightOne;
	@NonNull
	private final SwitchState leftOne;
	@NonNull
	private final SwitchState rightTwo;
	@NonNull
	private final SwitchState leftTwo;

	public SwitchStatusPage(@NonNull byte[] msg) {
		final int RIGHT_ONE_IDX = 1;
		rightOne = new SwitchState((int) MessageUtils.k(msg, RIGHT_ONE_IDX, 1));

		final int LEFT_ONE_IDX = 2;
		leftOne = new SwitchState((int) MessageUtils.k(msg, LEFT_ONE_IDX, 1));

		final int RIGHT_TWO_IDX = 3;
		rightTwo = new SwitchState((int) MessageUtils.k(msg, RIGHT_TWO_IDX, 1));

		final int LEFT_TWO_IDX = 4;
		leftTwo = new SwitchState((int) MessageUtils.k(msg, LEFT_TWO_IDX, 1));
	}

	@NonNull
	@Override
	public PageType getPageType() {
		return PageType.SWITCH_STATUS;
	}

	@NonNull
	public SwitchState getSwitch(@NonNull SwitchPosition theSwitch) {
		switch (theSwitch) {
		case LEFT_ONE:
			return leftOne;
		case LEFT_TWO:
			return leftTwo;
		case RIGHT_ONE:
			return rightOne;
		case RIGHT_TWO:
			return rightTwo;
		default:
			throw new AssertionError(theSwitch.name());
		}
	}

	@Override
	public String toString() {
		return "ANTDataPageShimSwitchStatus [L1=" + leftOne + " R1=" + rightOne + " L2=" + leftTwo + " R2=" + rightTwo + "]";
	}

	public static class SwitchState {
		private final int sequence;
		@NonNull
		private final SwitchCommand command;

		/**
		 * The low nibble is the sequence (0 to 15) and the high nibble, left in place, the
		 * command: 0x23 gives sequence 3 and LONG_PRESS, while 0x5A gives sequence 10 and, as 0x50
		 * matches no constant, NO_SWITCH.
		 */
		public SwitchState(int code) {
			sequence = code & 0x0f;
			command = SwitchCommand.fromCode(code & 0xf0);
		}

		@NonNull
		public SwitchCommand getCommand() {
			return command;
		}

		public int getSequence() {
			return sequence;
		}

		@Override
		public final boolean equals(Object obj) {
			// Equal when both sequence and command match, so two reports built from the same byte
			// compare equal; hashCode uses the same two fields.
			if (obj instanceof SwitchState) {
				SwitchState ss = (SwitchState) obj;
				return this.sequence == ss.sequence && this.command.equals(ss.command);
			}
			return false;
		}

		@Override
		public final int hashCode() {
			int hash = 7;
			hash = 31 * hash + sequence;
			hash = 31 * hash + command.hashCode();
			return hash;
		}

		@Override
		public String toString() {
			return "SwitchStatus [seq=" + sequence + " cmd=" + command + "]";
		}
	}

	public enum SwitchCommand {
		RELEASE(0x00),
		SINGLE_CLICK(0x10),
		LONG_PRESS(0x20),
		LONG_PRESS_CONTINUE(0x30),
		DOUBLE_CLICK(0x40),
		NO_SWITCH(0xf0),
		;

		private static final SwitchCommand[] ALL = values();

		private final int code;

		private SwitchCommand(int code) {
			this.code = code;
		}

		private boolean matchesCode(int code) {
			return this.code == code;
		}

		/**
		 * Codes are compared with the nibble still in the high position, so only multiples of 0x10
		 * can match.
		 */
		public static SwitchCommand fromCode(int code) {
			for (SwitchCommand sc : ALL) {
				if (sc.matchesCode(code)) return sc;
			}
			return NO_SWITCH;
		}

		@Nullable
		public ButtonEvent toButtonEvent() {
			switch (this) {
			case DOUBLE_CLICK:
				return ButtonEvent.DOUBLE_PRESS;
			case LONG_PRESS:
				return ButtonEvent.LONG_PRESS;
			case LONG_PRESS_CONTINUE:
				return ButtonEvent.LONG_PRESS_CONTINUE;
			case NO_SWITCH:
				// NO_SWITCH yields null rather than an event, so callers must handle a missing
				// result.
				return null;
			case RELEASE:
				return ButtonEvent.UP;
			case SINGLE_CLICK:
				return ButtonEvent.PRESS;
			default:
				LogHelper.assertFailed(name());
				return null;
			}
		}
	}
}
