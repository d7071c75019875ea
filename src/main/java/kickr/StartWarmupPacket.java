package kickr;

import custom_e005.CustomE005Packet;

/**
 * Puts the trainer in resistance mode at a level in thousandths (opcode 60), which warms it up; the reply is app.packets.ResistanceModePacket.
 */
public final class StartWarmupPacket {

    private StartWarmupPacket() {
    }

    public static byte[] encode(float level) {
        return CustomE005Packet.withThousandths(60, level);
    }
}
