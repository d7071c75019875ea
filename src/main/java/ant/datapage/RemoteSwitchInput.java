/*
 * Splits one switch-input byte into four SwitchEvent values, one per SwitchPosition, and gives the
 * result value semantics through equals and hashCode over those four fields.
 */
package ant.datapage;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class RemoteSwitchInput {
	@NonNull
	private RemoteSwitchInput.SwitchEvent rightOne;
	@NonNull
	private RemoteSwitchInput.SwitchEvent leftOne;
	@NonNull
	private RemoteSwitchInput.SwitchEvent rightTwo;
	@NonNull
	private RemoteSwitchInput.SwitchEvent leftTwo;

	public RemoteSwitchInput(int code) {
		super();
		this.rightOne = decodeSwitch(SwitchPosition.RIGHT_ONE, code);
		this.leftOne = decodeSwitch(SwitchPosition.LEFT_ONE, code);
		this.rightTwo = decodeSwitch(SwitchPosition.RIGHT_TWO, code);
		this.leftTwo = decodeSwitch(SwitchPosition.LEFT_TWO, code);
	}

	@NonNull
	private static RemoteSwitchInput.SwitchEvent decodeSwitch(@NonNull SwitchPosition switchPosition, int code) {
		int msk;
		int shift;
		
		// Each position owns a 2-bit field of the low byte, per its mask and shift: RIGHT_ONE bits
		// 0-1, LEFT_ONE bits 2-3, RIGHT_TWO bits 4-5, LEFT_TWO bits 6-7.
		switch (switchPosition) {
		case LEFT_ONE:
			msk = 0xc;
			shift = 2;
			break;
		case LEFT_TWO:
			msk = 0xc0;
			shift = 6;
			break;
		case RIGHT_ONE:
			msk = 0x03;
			shift = 0;
			break;
		case RIGHT_TWO:
			msk = 0x30;
			shift = 4;
			break;
		// Reached only by a constant without its own case; mask 0 selects no bits.
		default:
			msk = 0x00;
			shift = 0;
			break;
		}
		
		return SwitchEvent.fromCode(MessageUtils.g(code, msk, shift));
	}

	@Override
	public final boolean equals(Object obj) {
		if (null != obj && obj instanceof RemoteSwitchInput) {
			RemoteSwitchInput that = (RemoteSwitchInput) obj;
			// Enum constants are singletons, so identity comparison is enough.
			return (this.rightOne == that.rightOne) 
					&& (this.leftOne == that.leftOne) 
					&& (this.rightTwo == that.rightTwo) 
					&& (this.leftTwo == that.leftTwo);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Combines the same four fields as equals, in a fixed order, so equal objects give equal
		// hashes.
		int hash = 7;
		hash = 31 * hash + this.rightOne.hashCode();
		hash = 31 * hash + this.leftOne.hashCode();
		hash = 31 * hash + this.rightTwo.hashCode();
		hash = 31 * hash + this.leftTwo.hashCode();
		return hash;
	}

	@Override
	public String toString() {
		return "RemoteSwitchInput [L1=" + leftOne + " R1=" + rightOne + " L2=" + leftTwo + " R2=" + rightTwo + "]";
	}

	public static enum SwitchEvent {
		PRESS(0),
		RELEASE(1),
		CONTINUE(2),
		NO_SWITCH(3),
		;

		private static final SwitchEvent[] ALL = values();

		private final int code;

		private SwitchEvent(int code) {
			this.code = code;
		}

		private boolean matchesCode(int code) {
			return this.code == code;
		}

		@NonNull
		public static SwitchEvent fromCode(int code) {
			for (SwitchEvent aval : ALL) {
				if (aval.matchesCode(code)) return aval;
			}
			// Codes 0 to 3 each match a constant; any other value is read as NO_SWITCH.
			return NO_SWITCH;
		}
	}
}
