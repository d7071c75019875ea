/*
 * Decodes event packets once the outer type byte has been consumed. decodeEvent reads a one-byte
 * event code, maps it to an EventCode, and passes the same decoder to the matching subclass
 * constructor, which then reads its own payload. An unknown code is logged and yields null rather
 * than an exception, so callers must check the result before using it.
 */
package atcp;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class EventPacket extends ProtocolPacket {

	private static final TagLogger logger = new TagLogger("ATCPE_Packet");

	/**
	 * Lookup is a linear scan over VALUES, so codes must stay unique; fromCode returns the first
	 * match, or null when none matches.
	 */
	public static enum EventCode {

		HUB_HEIGHT_CHANGED(0x0001),
		WHEEL_BASE_CHANGED(0x0002),

		TARGET_TILT_CHANGED(0x32),
		TILT_MODE_CHANGED(0x33),
		CURRENT_TILT_CHANGED(0x34),

		TILT_LIMITS_CHANGED(0x0035),
		TILT_LIMITS_AVAILABLE(0x0036),

		;

		/**
		 * Cached once so that fromCode does not build a new array from values() on every lookup.
		 */
		public final static EventCode[] VALUES = EventCode.values();

		private final int code;

		private EventCode(int code) {
			this.code = code;
		}

		public static EventCode fromCode(int code) {
			for (EventCode value : VALUES) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}

	}

	private final EventCode eventCode;

	protected EventPacket(int classId, EventCode eventCode) {
		super(classId);
		this.eventCode = eventCode;
	}

	public static EventPacket decodeEvent(Decoder decoder) throws PacketDecodingError {
		final int ecx = decoder.readUnsignedByte();

		final EventCode eventCode = EventCode.fromCode(ecx);

		if (eventCode == null) {
			logger.error("create invalid event code", ecx);
			return null;
		}

		// Each constant has a case here. A constant added to EventCode without a case falls to
		// default, which reports an assertion failure and returns null.
		switch (eventCode) {
			case HUB_HEIGHT_CHANGED:
				return new HubHeightChangedPacket(decoder, eventCode);
			case WHEEL_BASE_CHANGED:
				return new WheelBaseChangedPacket(decoder, eventCode);
			case TARGET_TILT_CHANGED:
				return new TargetTiltChangedPacket(decoder, eventCode);
			case TILT_MODE_CHANGED:
				return new TiltModeChangedPacket(decoder, eventCode);
			case CURRENT_TILT_CHANGED:
				return new TiltChangedPacket(decoder, eventCode);
			case TILT_LIMITS_CHANGED:
				return new TiltLimitsChangedPacket(decoder, eventCode);
			case TILT_LIMITS_AVAILABLE:
				return new TiltLimitsAvailablePacket(decoder, eventCode);

			default:
				TagLogger.assertFailed("Unexpected event code " + eventCode);
				return null;
		}
	}

}
