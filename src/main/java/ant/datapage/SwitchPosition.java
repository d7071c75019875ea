/*
 * Names the four remote switch positions and maps each to the app's ButtonPosition.
 */
package ant.datapage;

import androidx.annotation.NonNull;

import app.capability.ButtonPosition;
import app.log.TagLogger;

/**
 * Positions of the remote switches.
 */
public enum SwitchPosition {
	RIGHT_ONE,
	LEFT_ONE,
	RIGHT_TWO,
	LEFT_TWO;

	public static final SwitchPosition[] ALL = values();

	@NonNull
	public ButtonPosition toUiSwitch() {
		switch (this) {
		case LEFT_ONE:
			return ButtonPosition.LEFT_1;
		case LEFT_TWO:
			return ButtonPosition.LEFT_2;
		case RIGHT_ONE:
			return ButtonPosition.RIGHT_1;
		case RIGHT_TWO:
			return ButtonPosition.RIGHT_2;
		// Reached only by a constant with no case; after assertFailed it falls back to LEFT_1.
		default:
			TagLogger.assertFailed(name());
			return ButtonPosition.LEFT_1;
		}
	}
}
