/*
 * Decodes the gear shifting adjustment page into a switch input and optional front and rear
 * adjustments, each built from current, minimum and maximum values rebased by a fixed offset.
 */
package ant.datapage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;

public class GearShiftingPage extends AntDataPage {
	@NonNull
	private final RemoteSwitchInput switchInput;
	@Nullable
	private final ShimanoAdjustment frontAdjustment;
	@Nullable
	private final ShimanoAdjustment rearAdjustment;

	public GearShiftingPage(@NonNull byte[] msg) {

		switchInput = new RemoteSwitchInput((int) MessageUtils.k(msg, 1, 1));

		int frontGear_current = (int) MessageUtils.k(msg, 2, 1);
		int rearGear_current = (int) MessageUtils.k(msg, 3, 1);

		int frontGear_max = (int) MessageUtils.k(msg, 4, 1);
		int rearGear_max = (int) MessageUtils.k(msg, 5, 1);

		int frontGear_min = (int) MessageUtils.k(msg, 6, 1);
		int rearGear_min = (int) MessageUtils.k(msg, 7, 1);

		final int INVALID_CURRENT = 255;
		// Added to each value: a raw 130 becomes 3 and a raw 127 becomes 0.
		final int OFFSET = -127;

		// A current value of 255 drops the whole adjustment, min and max included, leaving null
		// for hasFrontAdjustment and toString; since 255 never reaches ShimanoAdjustment from
		// here, hasAdjustment is true in every object this page creates.
		if (INVALID_CURRENT == frontGear_current) {
			frontAdjustment = null;
		} else {
			frontAdjustment = new ShimanoAdjustment(frontGear_current, frontGear_min, frontGear_max, OFFSET);
		}

		if (INVALID_CURRENT == rearGear_current) {
			rearAdjustment = null;
		} else {
			rearAdjustment = new ShimanoAdjustment(rearGear_current, rearGear_min, rearGear_max, OFFSET);
		}
	}

	@NonNull
	@Override
	public PageType getPageType() {
		return PageType.GEAR_SHIFTING_ADJUSTMENT;
	}

	public boolean hasFrontAdjustment() {
		return null != frontAdjustment;
	}

	public boolean hasRearAdjustment() {
		return null != rearAdjustment;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Gear Shifting Adjustment Page:");
		sb.append(" Remote Switch Input=");
		sb.append(switchInput);
		if (hasFrontAdjustment()) {
			sb.append(" Front Adjustment=");
			sb.append(frontAdjustment);
		}
		if (hasRearAdjustment()) {
			sb.append(" Rear Adjustment=");
			sb.append(rearAdjustment);
		}
		return sb.toString();
	}
}
