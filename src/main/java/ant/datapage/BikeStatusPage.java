/*
 * Decodes the bike status page into maximum front and rear speed values, each paired with the
 * FeatureState derived from that same value.
 */
package ant.datapage;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/*
 * Bike Status Page (0x11)
 * 
 * Contains Front / Rear derailleur max speeds
 */
public class BikeStatusPage extends AntDataPage {
	private final int maxFrontSpeed;
	@NonNull
	private final FeatureState frontShift;
	private final int maxRearSpeed;
	@NonNull
	private final FeatureState rearShift;

	public BikeStatusPage(@NonNull byte[] msg) {
		// The raw value is kept even when the state is not VALID, so getMaxFrontSpeed can return 0
		// or 255; check getFrontShift (and getRearShift for the rear) before trusting it.
		maxFrontSpeed = (int) MessageUtils.k(msg, 2, 1);
		frontShift = FeatureState.fromByte(maxFrontSpeed);

		maxRearSpeed = (int) MessageUtils.k(msg, 3, 1);
		rearShift = FeatureState.fromByte(maxRearSpeed);
	}

	@NonNull
	@Override
	public PageType getPageType() {
		return PageType.BIKE_STATUS;
	}

	@NonNull
	public FeatureState getFrontShift() {
		return frontShift;
	}

	public int getMaxFrontSpeed() {
		return maxFrontSpeed;
	}

	public int getMaxRearSpeed() {
		return maxRearSpeed;
	}

	@NonNull
	public FeatureState getRearShift() {
		return rearShift;
	}

	@Override
	public String toString() {
		return "ANTDataPageShimBikeStatus [frontShift=" + frontShift + " rearShift=" + rearShift + " maxFrontSpd=" + maxFrontSpeed
				+ " maxRearSpd=" + maxRearSpeed + "]";
	}
}
