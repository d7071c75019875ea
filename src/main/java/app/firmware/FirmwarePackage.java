/*
 * Splits a combined firmware text file into sections marked by "; file:" lines, then builds a
 * package holding a plain and an encrypted FirmwareTransfer for whichever of side A or side B the
 * caller selects. fromFile reads every line through ConfigFiles and routes each non-empty line
 * into one of four lists, chosen by the most recent marker. It then loads only the chosen side's
 * two lists into new transfers. Either transfer may be null when its section is absent, and
 * fromFile itself returns null when the file is null or cannot be read.
 */
package app.firmware;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import app.config.ConfigFiles;
import app.log.TagLogger;

/**
 * Parse WF 'combined firmware' files which contain up to 2 sets of firmware file (A & B) and up to 2
 * encrypted versions.
 */
public class FirmwarePackage {

    private static final TagLogger log = new TagLogger("WBFirmwarePackage");

    /**
     * Transfer built from the selected side's unencrypted section; null when that section had no
     * lines.
     */
    private final FirmwareTransfer plainFirmware;
    /**
     * Transfer built from the selected side's encrypted section; null when that section had no
     * lines.
     */
    private final FirmwareTransfer encryptedFirmware;

    /**
     * can be either; A or B, never A && B
     *
     * @param plainFirmware - may be null
     * @param encryptedFirmware - may be null
     */
    private FirmwarePackage(FirmwareTransfer plainFirmware, FirmwareTransfer encryptedFirmware) {
        this.plainFirmware = plainFirmware;
        this.encryptedFirmware = encryptedFirmware;
    }

    /**
     * Read a WF 'combined firmware file' into a bundle
     * @param firwareAActive - set TRUE to parse A, otherwise parse B
     */
    public static FirmwarePackage fromFile(File file, boolean firwareAActive) {
        log.debug("fromFile", file);

        if (file == null) {
            log.error("fromFile file is null");
            return null;
        }

        List lines = new ArrayList();

        ConfigFiles.ReadResult fileRead = ConfigFiles.readLines(file, lines);

        if (fileRead != ConfigFiles.ReadResult.SUCCESS) {
            log.error("fromFile reading file FAILED", file, fileRead);
            return null;
        }

        // Lines before the first recognised marker fall into NONE and are dropped. An unrecognised
        // marker leaves the slot unchanged, so the lines after it keep going to the previous
        // section.
        FirmwareSlot slot = FirmwareSlot.WF_PACKAGE_FIRMWARE_NONE;

        List aPlainLines = new ArrayList();
        List bPlainLines = new ArrayList();

        List aEncryptedLines = new ArrayList();
        List bEncryptedLines = new ArrayList();

        // Empty lines are skipped entirely. Only lines starting exactly with "; file:" switch
        // sections. Any other line, including other ';' header lines, is stored as content of the
        // current section and parsed later by FirmwareTransfer.
        for (String line : (List<String>) lines) {
            if (line.length() > 0) {
                if (line.startsWith("; file:")) {
                    String token = parseFileToken(line);
                    if (token.equalsIgnoreCase("firmwareA")) {
                        slot = FirmwareSlot.WF_PACKAGE_FIRMWARE_A;
                    } else if (token.equalsIgnoreCase("firmwareB")) {
                        slot = FirmwareSlot.WF_PACKAGE_FIRMWARE_B;
                    } else if (token.equalsIgnoreCase("firmwareA_Encrypted") || token.equalsIgnoreCase("firmwareA_Encyrpted")) {
                        slot = FirmwareSlot.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
                    } else if (token.equalsIgnoreCase("firmwareB_Encrypted") || token.equalsIgnoreCase("firmwareB_Encyrpted")) {
                        slot = FirmwareSlot.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
                    } else {
                        log.error("fromFile unexpected file token", token);
                    }
                } else {
                    switch (slot) {
                        case WF_PACKAGE_FIRMWARE_NONE:
                            break;  // ignore junk / preamble
                        case WF_PACKAGE_FIRMWARE_A:
                            aPlainLines.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_B:
                            bPlainLines.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
                            aEncryptedLines.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
                            bEncryptedLines.add(line);
                            break;
                    }
                }
            }
        }


        // Lines sorted into the other side's lists are discarded here. Each of the chosen side's
        // transfers is created only when its list is non-empty.
        if (firwareAActive) {
            log.info("fromFile creating package for firmware A");

            FirmwareTransfer plainFirmware = null;
            if (aPlainLines.size() > 0) {
                log.info("fromFile firmwareA (plain) supported");
                plainFirmware = new FirmwareTransfer();
                plainFirmware.loadLines(aPlainLines);
            } else {
                log.error("fromFile firmwareA (plain) not supported");
            }

            FirmwareTransfer encryptedFirmware = null;
            if (aEncryptedLines.size() > 0) {
                log.info("fromFile firmwareA (encrypted) supported");
                encryptedFirmware = new FirmwareTransfer();
                encryptedFirmware.loadLines(aEncryptedLines);
            } else {
                log.error("fromFile firmwareA (encrypted) not supported");
            }

            return new FirmwarePackage(plainFirmware, encryptedFirmware);
        } else {
            log.info("fromFile creating package for firmware B");

            FirmwareTransfer plainFirmware = null;
            if (bPlainLines.size() > 0) {
                log.info("fromFile firmwareB (plain) supported");
                plainFirmware = new FirmwareTransfer();
                plainFirmware.loadLines(bPlainLines);
            } else {
                log.error("fromFile firmwareB (plain) not supported");
            }

            FirmwareTransfer encryptedFirmware = null;
            if (bEncryptedLines.size() > 0) {
                log.info("fromFile firmwareB (encrypted) supported");
                encryptedFirmware = new FirmwareTransfer();
                encryptedFirmware.loadLines(bEncryptedLines);
            } else {
                log.error("fromFile firmwareB (encrypted) not supported");
            }

            return new FirmwarePackage(plainFirmware, encryptedFirmware);
        }
    }

    /**
     * Splits on every colon and keeps the trimmed second piece, so "; file: firmwareB" gives
     * "firmwareB". A line with nothing after the colon, or with a further colon, yields "", which
     * fromFile reports as an unexpected token.
     */
    private static String parseFileToken(String line) {
        String[] parts = line.split(":");
        return parts.length == 2 ? parts[1].trim() : "";
    }

    public FirmwareTransfer getEncryptedFirmware() {
        return encryptedFirmware;
    }

    public FirmwareTransfer getPlainFirmware() {
        return plainFirmware;
    }

    /**
     * Section that content lines are currently assigned to while fromFile scans the file.
     */
    public enum FirmwareSlot {
        WF_PACKAGE_FIRMWARE_NONE,
        WF_PACKAGE_FIRMWARE_A,
        WF_PACKAGE_FIRMWARE_B,
        WF_PACKAGE_FIRMWARE_A_ENCRYPTED,
        WF_PACKAGE_FIRMWARE_B_ENCRYPTED
    }

}
