/*
 * Decodes a bootloader version response into four single-byte fields. The fields are filled only
 * on success, and otherwise each is zero.
 */
package fcpr.packet;

public class BootloadVersionPacket extends FcprPacket
{
    private byte tiBslApi;

    private byte memoryMap;

    private byte command;

    private byte bootLoader;

    public BootloadVersionPacket(final byte[] payload)
    {
        super(26, payload);
        // Byte 0 is the op code and byte 1 the status read by FcprPacket, so fields start at index
        // 2; at least six bytes are needed to reach payload[5].
        if (isSuccess() && payload.length > 5) {
            tiBslApi = payload[2];
            memoryMap = payload[3];
            command = payload[4];
            bootLoader = payload[5];
        } else {
            tiBslApi = 0;
            memoryMap = 0;
            command = 0;
            bootLoader = 0;
        }
        
    }

    @Override
    public String toString()
    {
        return "FCPR_BootloadVersionPacket [ti_bsl_api=" + tiBslApi + ", memory_map=" + memoryMap + ", command="
                + command + ", boot_loader=" + bootLoader + ", getRspCode()=" + getStatus() + "]";
    }
}
