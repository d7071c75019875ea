/*
 * Holds one firmware image parsed from text lines and emits it packet by packet for a bootloader.
 * loadLines turns '@' address lines into new blocks and hex-byte lines into bytes of the current
 * block. It turns ';' header lines into checksums, init vector, full values and the encryption
 * flag. reset must run before sending: loading leaves currentBlock on the last block, and reset
 * rewinds to the first. Each nextPacket call then walks a fixed order per block (address start,
 * data, length end), finishing with one end-of-transfer packet built from the header values.
 */
package app.firmware;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.log.TagLogger;

/**
 * Completely self contained firmware file for transfer.
 */
public class FirmwareTransfer {

    private static final TagLogger log = new TagLogger("WBFirmware");

    /**
     * Blocks in file order; blockIndex tracks the one nextPacket is sending. addBlock also
     * increments blockIndex while loading, so it equals blocks.size() after loadLines until reset.
     */
    private ArrayList blocks = new ArrayList<PacketBuffer>(32);
    private PacketBuffer currentBlock = null;
    private int blockIndex = 0;
    /**
     * Index of data packets within the current block. It is reset to 0 at each block start, and
     * only its low 8 bits reach the packet.
     */
    private char packetIndex;

    /**
     * 16-bit values from the "a:", "b:" and "i:" header lines, sent in the end-of-transfer packet;
     * the checksums are used only for bootload command version 2 and up.
     */
    private int checksumA = 0;
    private int checksumB = 0;
    private int initVector = 0;
    private boolean encrypted;

    // values from the "a_full:" / "b_full:" header lines, sent for bootload command versions below 2
    private int aFullLow;
    private int aFullHigh;
    private int bFullLow;
    private int bFullHigh;

    /**
     * Optional second 16-bit word from the "a:" / "b:" lines, sent after the init vector for
     * version 2 and up.
     */
    private int checksumAHigh = 0;
    private int checksumBHigh = 0;

    /**
     * Selects the end-of-transfer layout; stays 0, the older layout, unless
     * setBootloadCommandVersion is called.
     */
    private int bootloadCommandVersion = 0;
    /**
     * Set once the end-of-transfer packet is produced; after that nextPacket emits nothing until
     * reset.
     */
    private boolean transferEnded;

    private PacketBuffer addBlock(long address) {
        PacketBuffer block = new PacketBuffer(address);
        blocks.add(block);
        blockIndex += 1;
        currentBlock = block;
        return block;
    }

    /**
     * When the current block reports no space, a new block starts 1024 above the current block's
     * address. A run of bytes longer than one block therefore continues at consecutive addresses,
     * e.g. 0x8000 then 0x8400.
     */
    private void writeDataByte(byte dataByte) {
        if (currentBlock.hasSpace()) {
            currentBlock.addByte(dataByte);
        } else {
            long newAddress = currentBlock.getAddress() + 1024;
            addBlock(newAddress);
            currentBlock.addByte(dataByte);
        }
    }

    /**
     * Fills 11 bytes: type 7, then five 16-bit values, each written low byte first. For version 2
     * and up these are checksumA, checksumB, initVector, checksumAHigh and checksumBHigh. Below 2
     * the a_full and b_full words take the checksums' places, while initVector keeps its place.
     * E.g. checksumA 0x1234 gives bytes 0x34, 0x12.
     */
    private int encodeEndOfTransfer(byte[] packet) {
        log.verbose("encodeEndOfTransferMessage" + bootloadCommandVersion +
                " csa: "  + checksumA +
                ", csb: "  + checksumB +
                ", civ: " + initVector);
        // end of image packet
        packet[0] = (byte) 7;
        if (bootloadCommandVersion >= 2) {
            packet[1] = (byte) (checksumA);
            packet[2] = (byte) (checksumA >> 8);

            packet[3] = (byte) (checksumB);
            packet[4] = (byte) (checksumB >> 8);

            packet[5] = (byte) (initVector);
            packet[6] = (byte) (initVector >> 8);

            packet[7] = (byte) (checksumAHigh);
            packet[8] = (byte) (checksumAHigh >> 8);

            packet[9] = (byte) (checksumBHigh);
            packet[10] = (byte) (checksumBHigh >> 8);
        } else {
            packet[1] = (byte) (aFullLow);
            packet[2] = (byte) (aFullLow >> 8);

            packet[3] = (byte) (bFullLow);
            packet[4] = (byte) (bFullLow >> 8);

            packet[5] = (byte) (initVector);
            packet[6] = (byte) (initVector >> 8);

            packet[7] = (byte) (aFullHigh);
            packet[8] = (byte) (aFullHigh >> 8);

            packet[9] = (byte) (bFullHigh);
            packet[10] = (byte) (bFullHigh >> 8);
        }
        return 11;
    }

    private long parseHexAddress(String line) {
        String value = line.substring(1, line.length());
        return Long.parseLong(value, 16);
    }

    /**
     * Header lines look like "; key: lo hi [lo2 hi2]" with two-digit hex bytes, low byte first. ";
     * a: 34 12" sets checksumA to 0x1234, and "; a: 34 12 78 56" also sets checksumAHigh to
     * 0x5678. Returns false for fewer than two value bytes or an unknown key; parseLine ignores
     * the result.
     */
    private boolean parseHeaderLine(String line) {
        boolean success = false;
        String[] parts = line.split(" ");
        if (parts.length > 3 && parts[2].length() == 2 && parts[3].length() == 2) {
            char hi;
            char lo;
            char fullValue = 0;
            lo = (char) Integer.parseInt(parts[2], 16);
            hi = (char) Integer.parseInt(parts[3], 16);
            fullValue = (char) (hi << 8 | lo);
            String key = parts[1];

            success = true;

            if (key.equals("a:")) {
                checksumA = fullValue;
                if (parts.length > 5 && parts[4].length() == 2 && parts[5].length() == 2) {
                    lo = (char) Integer.parseInt(parts[4], 16);
                    hi = (char) Integer.parseInt(parts[5], 16);
                    checksumAHigh = (char) (hi << 8 | lo);
                }
            } else if (key.equals("b:")) {
                checksumB = fullValue;
                if (parts.length > 5 && parts[4].length() == 2 && parts[5].length() == 2) {
                    lo = (char) Integer.parseInt(parts[4], 16);
                    hi = (char) Integer.parseInt(parts[5], 16);
                    checksumBHigh = (char) (hi << 8 | lo);
                }
            } else if (key.equals("i:") || key.equals("v:")) {
                initVector = fullValue;
            } else if (key.equals("a_enc:")) {
                encrypted = true;
            } else if (key.equals("b_enc:")) {
                encrypted = true;
            } else if (key.equals("a_full:")) {
                aFullLow = fullValue;
                lo = (char) Integer.parseInt(parts[4], 16);
                hi = (char) Integer.parseInt(parts[5], 16);
                aFullHigh = (char) (hi << 8 | lo);
            } else if (key.equals("b_full:")) {
                bFullLow = fullValue;
                lo = (char) Integer.parseInt(parts[4], 16);
                hi = (char) Integer.parseInt(parts[5], 16);
                bFullHigh = (char) (hi << 8 | lo);
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Each space-separated token of exactly two characters is read as one hex byte; longer or
     * shorter tokens are skipped. A line of only spaces splits into no tokens and is reported
     * invalid.
     */
    private boolean parseDataLine(String line) {
        String[] parts = line.split(" ");
        boolean valid = false;
        if (parts.length > 0) {
            valid = true;

            for (String part : parts) {
                if (part.length() == 2) {
                    int value = Integer.parseInt(part, 16);
                    writeDataByte((byte) value);
                }
            }
        }

        return valid;
    }


    /**
     * Dispatches on the first character: '@' starts a block, ';' is a header, 'q' is ignored, and
     * anything else is data. Header lines never make a line invalid, because their parse results
     * are discarded.
     */
    private boolean parseLine(String line) {
        int length = line.length();
        boolean valid = false;
        if (length > 0) {
            valid = true;
            char firstChar = line.charAt(0);

            switch (firstChar) {
                case '@':
                    long newAddress = parseHexAddress(line);
                    currentBlock = addBlock(newAddress);
                    valid = currentBlock.getAddress() == newAddress;
                    break;
                case ';':
                    if (line.startsWith("; v:")) {
                        isVersionString(line);
                    } else {
                        parseHeaderLine(line);
                    }
                    break;
                case 'q':
                    break;
                default:
                    valid = parseDataLine(line);
                    break;
            }

        }

        return valid;
    }

    private boolean isVersionString(String line) {
        boolean isVersionString = false;
        String[] parts = line.split(" ");
        if (parts.length > 2) {
            String[] versionParts = parts[2].split("\\.");
            isVersionString = versionParts.length > 3;
        }
        return isVersionString;
    }


    /**
     * Percent of blocks reached: with 4 blocks and blockIndex 1 this gives 25. Right after
     * loadLines it gives 100, since blockIndex then equals the block count.
     */
    public int getProgress() {
        return (blockIndex * 100) / blocks.size();
    }


    /**
     * Writes the next packet into messageBuffer and returns its type byte, 4, 5, 6 or 7, or 0 once
     * the transfer has ended. Each block sends its address header once, then data packets until
     * nothing is pending, then its length header. After the last block comes one end-of-transfer
     * packet.
     */
    public byte nextPacket(ByteBuffer messageBuffer) {

        // 20 bytes fits the largest packet: a data packet of 2 header bytes plus 18 data bytes.
        byte[] packet = new byte[20];
        int packetLength = 0;
        int packetType = 0;

        if (currentBlock.hasPending()) {
            if (!currentBlock.isAddressSent()) {
                log.verbose("encodeDataPacket block start", currentBlock.getAddress());
                // block start packet
                packetType = 4;
                packetLength = currentBlock.writeAddressHeader(packet);
                packetIndex = 0;
            } else {
                log.verbose("encodeDataPacket packet", (int) packetIndex);
                // data packet: type, index, up to 18 data bytes
                packetType = 5;
                packet[0] = (byte) packetType;
                // Post-increment, so the first data packet after a block start carries index 0.
                packet[1] = (byte) packetIndex++;
                packetLength = 18;
                // Asks for at most 18 bytes, placed from offset 2. The result plus the two header
                // bytes is the packet length, e.g. 18 drained bytes give 20.
                packetLength = currentBlock.drainTo(packetLength,
                        packet,
                        2) + 2;
            }
        } else {
            if (!currentBlock.isLengthSent()) {
                log.verbose("encodeDataPacket end of block", blockIndex, currentBlock.size());
                // block end packet
                packetType = 6;
                packetLength = currentBlock.writeLengthHeader(packet);
            } else if (blockIndex < (blocks.size() - 1)) {

                currentBlock = (PacketBuffer) blocks.get(++blockIndex);
                packetIndex = 0;
                log.verbose("encodeDataPacket new block", blockIndex, currentBlock.getAddress());
                packetType = 4;
                packetLength = currentBlock.writeAddressHeader(packet);
                packetIndex = 0;
            } else {
                if (!transferEnded) {
                    log.verbose("encodeDataPacket end of transfer");
                    packetType = 7;
                    packetLength = encodeEndOfTransfer(packet);
                    transferEnded = true;
                } else {
                    log.verbose("encodeDataPacket nothing to load", blocks.size(), blockIndex);
                }
            }
        }

        // All 20 bytes are copied, including unused tail bytes. The position is then set to
        // packetLength, and it stays 0 when no packet was made.
        if (packetLength > 0) {
            for (int i = 0; i < packet.length; i += 1) {
                messageBuffer.put(packet[i]);
            }
        }
        messageBuffer.position(packetLength);
        return (byte) packetType;
    }

    /**
     * 1 when an "a_enc:" or "b_enc:" header with two value bytes was parsed, else 0.
     */
    public byte getEncryptedFlag() {
        return (byte) (encrypted ? 1 : 0);
    }

    /**
     * False for an image with no blocks, and after the end-of-transfer packet until reset.
     */
    public boolean hasDataToSend() {
        return blocks.size() > 0 && !transferEnded;
    }

    /**
     * Parses lines in order, skipping empty ones, and stops at the first invalid line; an empty
     * list is invalid.
     */
    boolean loadLines(List lines) {

        boolean valid = lines.size() > 0;

        if (valid) {
            Iterator lineIter = lines.iterator();
            while (valid && lineIter.hasNext()) {
                String line = (String) lineIter.next();
                if (line.length() != 0) {
                    valid = parseLine(line);
                }
            }
        }


        return valid;
    }


    /**
     * Rewinds every block and the send state to the first block so the image can be sent again.
     * Returns false and changes nothing when no blocks were loaded.
     */
    public boolean reset() {
        if (blocks.size() > 0) {
            for (PacketBuffer block : (ArrayList<PacketBuffer>) blocks) {
                block.reset();
            }
            currentBlock = (PacketBuffer) blocks.get(0);
            blockIndex = 0;
            packetIndex = 0;
            transferEnded = false;
            return true;
        } else {
            return false;
        }
    }


    public void setBootloadCommandVersion(byte bootloadCommandVersion) {
        log.debug("setBootloadCommandVersion", bootloadCommandVersion);
        this.bootloadCommandVersion = bootloadCommandVersion;
    }

    /**
     * Address of the first block, or 0 when nothing was loaded.
     */
    public long getFirstAddress() {
        return blocks.size() > 0 ? ((PacketBuffer) blocks.get(0)).getAddress() : 0;
    }
}
