/*
 * Covers firmware updates at the data level. A combined firmware file is parsed into plain and
 * encrypted sections, and the plain one is read back packet by packet. Version lists from the
 * server are parsed, matched, sorted and turned into download locations. The file is written to a
 * temporary folder, and the numeric version parser is checked alongside.
 */
package app.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.version.VersionParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads one packet into a 20-byte buffer and copies only the bytes written, up to the buffer
     * position. The returned type must equal the first byte, or 0 when nothing was written.
     */
    private static byte[] next(FirmwareTransfer transfer) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        byte type = transfer.nextPacket(buffer);
        byte[] packet = Arrays.copyOf(buffer.array(), buffer.position());
        assertEquals(type, packet.length > 0 ? packet[0] : 0);
        return packet;
    }

    @Test
    public void combinedFirmwareFileIsSentBlockByBlock() throws Exception {
        File file = folder.newFile("kickr.WFFirmware");
        // A file marker line starts each section, an at-sign line gives the load address, hex
        // lines carry the data and a key line adds extra bytes. The preamble before the first
        // marker belongs to no section.
        Files.write(file.toPath(), String.join("\n",
                "preamble",
                "; file:firmwareB",
                "@A000",
                "FF",
                "; file:firmwareA",
                "; a: 34 12 78 56",
                "@8000",
                "01 02 03",
                "; file:firmwareA_Encrypted",
                "; a_enc: 00 00",
                "@9000",
                "AA").getBytes());

        // With true the plain firmware is the section at 0x8000, and with false it is the one at
        // 0xA000, so the flag chooses which plain section is used.
        FirmwarePackage pkg = FirmwarePackage.fromFile(file, true);
        assertEquals(1, pkg.getEncryptedFirmware().getEncryptedFlag());
        FirmwareTransfer plain = pkg.getPlainFirmware();
        assertEquals(0, plain.getEncryptedFlag());
        assertEquals(0x8000, plain.getFirstAddress());
        assertEquals(0xA000, FirmwarePackage.fromFile(file, false).getPlainFirmware().getFirstAddress());

        // The transfer is reset before sending, and the bootload command version is set before the
        // first packet is taken.
        assertTrue(plain.reset());
        plain.setBootloadCommandVersion((byte) 2);
        // Traced: type 4 carries the start address 0x8000 as little-endian bytes 00 80 00 00, type
        // 5 the three data bytes, and type 6 the values 3 and 0. Type 7 carries the key bytes 34
        // 12 and 78 56, each pair followed by zeros.
        assertArrayEquals(new byte[]{4, 0, (byte) 0x80, 0, 0}, next(plain));
        assertArrayEquals(new byte[]{5, 0, 1, 2, 3}, next(plain));
        assertArrayEquals(new byte[]{6, 3, 0}, next(plain));
        assertArrayEquals(new byte[]{7, 0x34, 0x12, 0, 0, 0, 0, 0x78, 0x56, 0, 0}, next(plain));
        // After the key packet nothing is left, and asking again writes an empty packet.
        assertFalse(plain.hasDataToSend());
        assertEquals(0, next(plain).length);

        // A file that does not exist gives null.
        assertNull(FirmwarePackage.fromFile(new File(folder.getRoot(), "missing"), true));
    }

    @Test
    public void versionListFromTheServer() {
        // The second entry has no simple number or current flag, and its trailing commas in the
        // object and the list are accepted.
        List<?> versions = FirmwareVersion.parseList("[{\"firmware_name\":\"KICKR\",\"firmware_directory\":\"kickr\","
                + "\"firmware_vendor\":\"wf\",\"firmware_version\":\"1.4.0\",\"firmware_comment\":\"\","
                + "\"firmware_version_simple\":40,\"firmware_current_version\":true},"
                + "{\"firmware_name\":\"KICKR\",\"firmware_directory\":\"kickr\",\"firmware_vendor\":\"wf\","
                + "\"firmware_version\":\"9.1.3.26\",\"firmware_comment\":\"\",},]");
        assertEquals(2, versions.size());
        FirmwareVersion older = (FirmwareVersion) versions.get(0);
        FirmwareVersion current = (FirmwareVersion) versions.get(1);
        assertEquals("1.3.26", older.getVersionName());
        assertTrue(current.isCurrentVersion());
        // A version matches by its name or its simple number, ignoring surrounding spaces. An
        // entry without a simple number does not match a bare number.
        assertTrue(current.matchesVersion("1.4.0"));
        assertTrue(current.matchesVersion(" 40"));
        assertFalse(current.matchesVersion("41"));
        assertFalse(older.matchesVersion("40"));
        // The location is built from the directory, name, vendor and version, ending with the
        // suffix of the requested file type.
        assertEquals("https://update.vendor.example/kickr/KICKR_wf.1.4.0.bin",
                current.getUrl(FirmwareVersion.FileType.BIN));
        assertNull(FirmwareVersion.parseList("not a list"));

        // Trainers older than 1.3.26 speak the legacy power protocol.
        assertEquals(1003026, (int) VersionParser.parseVersionNumber("1.3.26"));
        // Each part takes three decimal digits, so 1.3.26 is 1*1000000 + 3*1000 + 26 = 1003026. A
        // missing patch counts as 0, and a non-numeric part or a fourth part gives null.
        assertEquals(1003000, (int) VersionParser.parseVersionNumber("1.3"));
        assertNull(VersionParser.parseVersionNumber("1.3.x"));
        assertNull(VersionParser.parseVersionNumber("1.2.3.4"));
    }

    @Test
    public void privateFirmwareIsInThePrivateFolderAndVersionsSortByNumber() {
        // The entry carrying a password goes in the private folder. Sorting is numeric, so 1.9.2
        // comes before 1.10.0 although it would follow it as text.
        List<?> versions = FirmwareVersion.parseList("[{\"firmware_name\":\"KICKR\",\"firmware_directory\":\"kickr\","
                + "\"firmware_vendor\":\"wf\",\"firmware_version\":\"1.10.0\",\"firmware_comment\":\"\","
                + "\"firmware_password\":\"pw\"},{\"firmware_name\":\"KICKR\",\"firmware_directory\":\"kickr\","
                + "\"firmware_vendor\":\"wf\",\"firmware_version\":\"1.9.2\",\"firmware_comment\":\"\"}]");
        assertEquals("1.9.2", ((FirmwareVersion) versions.get(0)).getVersionName());
        assertEquals("https://update.vendor.example/kickr/private/KICKR_wf.1.10.0.bin",
                ((FirmwareVersion) versions.get(1)).getUrl(FirmwareVersion.FileType.BIN));
    }
}
