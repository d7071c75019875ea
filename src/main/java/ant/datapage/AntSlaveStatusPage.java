/*
 * Decodes and builds the slave status page: a page-number byte, a 32-bit feature word and three
 * trailing bytes. The constructor turns set bits of the word into the unsupported set, and encode
 * does the reverse from a set of supported features, so a set bit means not supported in both
 * directions.
 */
package ant.datapage;

import androidx.annotation.NonNull;

import app.codec.PacketEncoder;

import com.ralrevio.common.codecs.Decoder;

import java.util.EnumSet;
import java.util.Set;

/**
 * ANT Slave Status Page (0x80)
 * 
 * Carries a 32 bit feature mask; a feature whose bit is set is not supported.
 */
public class AntSlaveStatusPage extends AntDataPage {

	/**
	 * Holds the features whose bit was set; being an EnumSet, toString lists them in declaration
	 * order.
	 */
	@NonNull
	private final Set<SlaveFeature> unsupported = EnumSet.noneOf(SlaveFeature.class);

	public AntSlaveStatusPage(@NonNull byte[] msg) {
		Decoder decoder = new Decoder(msg);

		// page number
		decoder.readUnsignedByte();

		long supportedFeatures = decoder.readUInt32();

		// Every feature whose mask bit is set in the received word is recorded as unsupported.
		for (SlaveFeature feature : EnumSet.allOf(SlaveFeature.class)) {
			// Bits with no matching constant, such as 0x8 or 0x4000, are ignored.
			if ((supportedFeatures & feature.getMask()) != 0) {
				unsupported.add(feature);
			}
		}

		// reserved bytes
		decoder.readUnsignedByte();
		decoder.readUnsignedByte();
		decoder.readUnsignedByte();
	}

	@NonNull
	public static byte[] encode(Set<SlaveFeature> supported) {

		PacketEncoder encoder = new PacketEncoder();

		// Starts with every bit set (all unsupported) and clears one bit per supported feature, so
		// an empty set sends 0xFFFFFFFF and {BATTERY_INDICATOR, SYSTEM_STATUS} sends 0xFFFFFFFC.
		// The int from ~getMask() sign-extends to ones in the upper 32 bits, so the AND keeps
		// those bits zero.
		long notSupported = 0xFFFFFFFFL;

		for (SlaveFeature sf : supported) {
			notSupported &= ~sf.getMask();
		}

		encoder.writeUint8(PageType.ANT_SLAVE_STATUS.getCode());
		encoder.writeUint32(notSupported);
		encoder.writeUint8(0xff);
		encoder.writeUint8(0xff);
		encoder.writeUint8(0xff);

		return encoder.toByteArray();
	}

	@NonNull
	@Override
	public PageType getPageType() {
		return PageType.ANT_SLAVE_STATUS;
	}

	@Override
	public String toString() {
		StringBuilder si = new StringBuilder();
		for (SlaveFeature sf : unsupported) {
			si.append(sf);
			si.append(" ");
		}
		return "ANTDataPageShimAntSlaveStatus [" + si.toString() + "]";
	}

	public enum SlaveFeature {

		BATTERY_INDICATOR(0x00000001),

		SYSTEM_STATUS(0x00000002),

		NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0x00000004),

		FRONT_SPEEDS_CURRENT(0x00000010),

		REAR_SPEEDS_CURRENT(0x00000020),

		FRONT_SPEEDS_MAX(0x00000040),

		REAR_SPEEDS_MAX(0x00000080),

		FRONT_ADJUSTMENT_CURRENT(0x00000100),

		REAR_ADJUSTMENT_CURRENT(0x00000200),

		FRONT_ADJUSTMENT_MAX(0x00000400),

		REAR_ADJUSTMENT_MAX(0x00000800),

		FRONT_ADJUSTMENT_MIN(0x00001000),

		REAR_ADJUSTMENT_MIN(0x00002000),

		SUSPENSION_POSITION(0x00008000),

		SWITCH_COMMAND_NUMBER(0x00010000),

		;

		private final int mask;

		private SlaveFeature(int mask) {
			this.mask = mask;
		}

		public int getMask() {
			return mask;
		}
	}
}
