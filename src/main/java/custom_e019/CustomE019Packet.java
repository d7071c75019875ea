package custom_e019;

import app.log.LogHelper;

import brareno.CruxBoltPrefsCodec;
import brareno.MapStatusCfgPacket;
import brareno.PlanIdCodec;
import brareno.RouteInfoCodec;
import brareno.SensorCfgPacket;
import brareno.StorageInfoCfgPacket;
import brareno.UpgradeActionPacket;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Root of the head unit's configuration characteristic (0xE019): the first byte is the opcode of
 * a brareno packet. Preferences, routes and plans travel as sequenced parts, each answered by a
 * reply of its own opcode.
 */
public final class CustomE019Packet {

    public static final int SENSOR_CFG = 1;
    public static final int PREFS_PART = 2;
    public static final int PREFS_RSP = 3;
    public static final int UPGRADE_ACTION = 4;
    public static final int STORAGE_INFO = 5;
    public static final int MAP_STATUS = 6;
    public static final int ROUTE_PART = 7;
    public static final int ROUTE_RSP = 8;
    public static final int PLAN_PART = 9;
    public static final int PLAN_RSP = 10;

    private CustomE019Packet() {
    }

    /** Null for an unknown opcode or a packet that does not decode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case SENSOR_CFG:
                return SensorCfgPacket.decode(decoder);
            case PREFS_PART:
                return CruxBoltPrefsCodec.decodeReqPart(decoder, false);
            case PREFS_RSP:
                return CruxBoltPrefsCodec.decodeRsp(decoder);
            case UPGRADE_ACTION:
                return UpgradeActionPacket.decode(decoder);
            case STORAGE_INFO:
                return StorageInfoCfgPacket.decode(decoder);
            case MAP_STATUS:
                return MapStatusCfgPacket.decode(decoder);
            case ROUTE_PART:
                return RouteInfoCodec.decodeReqPart(decoder, false);
            case ROUTE_RSP:
                return RouteInfoCodec.decodeRsp(decoder);
            case PLAN_PART:
                return PlanIdCodec.decodeReqPart(decoder, false);
            case PLAN_RSP:
                return PlanIdCodec.decodeRsp(decoder);
            default:
                LogHelper.error2("CustomE019Packet", "decode unknown opcode", opcode);
                return null;
        }
    }
}
