package ant.datapage;

import androidx.annotation.NonNull;

/** ANT: state of adjustment feature */
public enum FeatureState {
	/** feature is supported, but is currently unavailable */
	UNAVAILABLE,

	/** feature is supported */
	VALID,

	/** feature is not supported */
	NO_FEATURE;

	/**
	 * This is the shared rule for raw speed bytes: 0 is unavailable, 255 means no feature, and any
	 * other value is valid.
	 */
	@NonNull
	public static FeatureState fromByte(int code) {
		if (0 == code) {
			return UNAVAILABLE;
		} else {
			if (255 == code) {
				return NO_FEATURE;
			} else {
				return VALID;
			}
		}
	}
}
