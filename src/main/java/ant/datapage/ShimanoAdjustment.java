/*
 * Holds one adjustment's current, minimum and maximum shifted by an offset; hasAdjustment is
 * judged on the raw current, before the offset, being other than 0xff.
 */
package ant.datapage;

public class ShimanoAdjustment {
	private final boolean hasAdjustment;
	private final int current;
	private final int minimum;
	private final int maximum;

	public ShimanoAdjustment(int current, int minimum, int maximum, int offset) {
		this.hasAdjustment = (0xff != current);
		this.current = current + offset;
		this.minimum = minimum + offset;
		this.maximum = maximum + offset;
	}

	@Override
	public String toString() {
		return "ShimanoAdjustment" + " [hasAdj=" + hasAdjustment + ", curr=" + current + ", min=" + minimum + ", max=" + maximum + "]";
	}
}
