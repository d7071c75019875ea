/*
 * Maps the first byte of a file-characteristic notification to a filepackets reply or blob. decode
 * reads the opcode, then usually passes the decoder straight to a constructor. For the
 * start-transfer and file-data replies it first parses a standard blob reply through StdBlobCodec
 * and wraps the result. A null from StdBlobCodec becomes null here. An unknown opcode is logged
 * and also gives null. No state is kept between calls.
 */
package custom_e036;

import app.log.LogHelper;

import blob.StdBlobCodec;
import blob.StdBlobRsp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import filepackets.FileDataPacket;
import filepackets.FileInfosCodec;
import filepackets.GetFileInfosPacket;
import filepackets.MtuValidationPacket;
import filepackets.StartTransferPacket;
import filepackets.StopTransferPacket;
import filepackets.UnknownOpPacket;

/**
 * Root of the head unit's file characteristic (0xE036): the first byte is the opcode of a
 * filepackets class.
 */
public final class CustomE036Packet {

    /**
     * Private so the class is never instantiated; only the static decode is used.
     */
    private CustomE036Packet() {
    }

    /** Null for an unknown opcode or a reply cut short. */
    public static Packet decode(Decoder decoder) {
        // Unsigned, 0 to 255, compared against each class's OPCODE constant.
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case GetFileInfosPacket.OPCODE:
                return new GetFileInfosPacket.GetFileInfosRsp(decoder);
            case FileInfosCodec.OPCODE:
                return new FileInfosCodec.FileInfosBlob(decoder);
            // The braces give each blob-reply case its own scope, so both cases can declare rsp.
            case StartTransferPacket.OPCODE: {
                // When StdBlobCodec gives null, no wrapper is built and decode returns null.
                StdBlobRsp rsp = StdBlobCodec.decode(decoder);
                return rsp != null ? new StartTransferPacket.StartTransferRsp(rsp) : null;
            }
            case StopTransferPacket.OPCODE:
                return new StopTransferPacket.StopTransferRsp(decoder);
            case FileDataPacket.OPCODE:
                return new FileDataPacket.FileDataBlob(decoder);
            // FileDataPacket has two opcodes: OPCODE for a data blob, RSP_OPCODE for the standard
            // reply that wraps a StdBlobRsp.
            case FileDataPacket.RSP_OPCODE: {
                StdBlobRsp rsp = StdBlobCodec.decode(decoder);
                return rsp != null ? new FileDataPacket.FileDataRsp(rsp) : null;
            }
            case MtuValidationPacket.OPCODE:
                return new MtuValidationPacket.MtuValidationRsp(decoder);
            case UnknownOpPacket.OPCODE:
                return new UnknownOpPacket.UnknownOpRsp(decoder);
            default:
                LogHelper.error2("CustomE036Packet", "decode unknown opcode", opcode);
                return null;
        }
    }
}
