/*
 * Tests CruxDisplayCfg, an ordered list of display pages with a page-id counter, and
 * CruxDisplayPage, an ordered list of field definitions. The defaults depend on the three
 * getDefault flags and the last argument, which the test comments call the Bolt type. A config
 * must give back the same output after a JSON round trip and after a binary one. Page ids keep
 * growing after removals, and field lists refuse duplicates and can be trimmed.
 */
package com.ralrevio.crux.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.codec.PacketEncoder;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CruxDisplayCfgTest {

    @Test
    public void defaultConfigSurvivesJsonAndBinaryRoundTrips() throws JSONException {
        // All three flags on with type 0 give nine pages. After decoding, the counter reads 9, one
        // past the pedal monitor's id 8.
        CruxDisplayCfg cfg = CruxDisplayCfg.getDefault(true, true, true, 0);
        assertEquals(9, cfg.getPageCount());
        assertEquals(CruxDisplayPageType.BOLTAPP_MULTISPORT, cfg.getPage(2).getPageType());
        assertEquals(3, cfg.indexOf(CruxDisplayPageType.BOLTAPP_CLIMB));
        assertEquals(8, cfg.getPage(CruxDisplayPageType.BOLTAPP_PEDAL_MONITOR).getId());
        assertEquals(11, cfg.getPage(CruxDisplayPageType.BOLTAPP_LAP).getDefnCount());

        String json = cfg.toJson().toString();
        // Comparing the JSON text rather than the objects checks that fromJson keeps every field
        // that toJson writes.
        assertEquals(json, CruxDisplayCfg.fromJson(json).toJson().toString());

        byte[] encoded = cfg.encode();
        CruxDisplayCfg decoded = CruxDisplayCfg.decode(new Decoder(encoded));
        // Re-encoding the decoded config must give the same bytes, so decode keeps everything
        // encode writes, the next page id included.
        assertArrayEquals(encoded, decoded.encode());
        assertEquals(9, decoded.nextPageId());
    }

    @Test
    public void pagesAndFieldsAreAddedRemovedAndTrimmed() throws JSONException {
        // Bolt type 1 shows at most 9 fields on a lap page: the last two defaults are cut.
        CruxDisplayPage lap = CruxDisplayCfg.getDefault(false, false, false, 1).getPage(CruxDisplayPageType.BOLTAPP_LAP);
        assertEquals(9, lap.getDefnCount());
        // Index 8, the ninth field, is the last one kept after the cut.
        assertEquals(CruxDefnType.DURATION_ACTIVE_BEST, lap.getDefn(8));

        CruxDisplayCfg cfg = CruxDisplayCfg.getDefault(false, false, false, 0);
        // addPage refuses this hand-made zoom page with id 0, while addDefaultPage draws the next
        // id from the config, 6.
        assertFalse(cfg.addPage(new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_ZOOM, 0, 5)));
        CruxDisplayPage zoom = cfg.addDefaultPage(CruxDisplayPageType.BOLTAPP_ZOOM, 0);
        assertEquals(6, zoom.getId());
        assertTrue(cfg.removePage(zoom));
        // Removing a page does not give its id back: the next page gets 7, not 6.
        assertEquals(7, cfg.addDefaultPage(CruxDisplayPageType.BOLTAPP_ZOOM, 0).getId());
        // With lap as the second argument, the segment page lands at index 1. A second include
        // with a null second argument returns false while the page is present. Excluding it
        // returns true, and indexOf then gives -1.
        assertTrue(cfg.setPageIncluded(CruxDisplayPageType.BOLTAPP_SEGMENT, CruxDisplayPageType.BOLTAPP_LAP, true, 0));
        assertEquals(1, cfg.indexOf(CruxDisplayPageType.BOLTAPP_SEGMENT));
        assertFalse(cfg.setPageIncluded(CruxDisplayPageType.BOLTAPP_SEGMENT, null, true, 0));
        assertTrue(cfg.setPageIncluded(CruxDisplayPageType.BOLTAPP_SEGMENT, null, false, 0));
        assertEquals(-1, cfg.indexOf(CruxDisplayPageType.BOLTAPP_SEGMENT));

        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_ZOOM, 1, 5);
        assertTrue(page.addDefn(CruxDefnType.SPEED));
        assertFalse(page.addDefn(CruxDefnType.SPEED));
        // Position 0 inserts at the front and 99, past the end, appends, giving cadence, speed,
        // heart rate. The repeated SPEED above was refused.
        assertTrue(page.addDefn(CruxDefnType.CADENCE, 0));
        assertTrue(page.addDefn(CruxDefnType.HEARTRATE, 99));
        assertEquals(Arrays.asList(CruxDefnType.CADENCE, CruxDefnType.SPEED, CruxDefnType.HEARTRATE), page.getCruxDefnTypes());
        assertTrue(page.removeDefn(CruxDefnType.SPEED));
        // trimDefns(1) keeps only the first entry, cadence.
        page.trimDefns(1);
        assertEquals(Arrays.asList(CruxDefnType.CADENCE), page.getCruxDefnTypes());

        // A config read from JSON without a planned workout page gets one, with the next id.
        CruxDisplayCfg mini = CruxDisplayCfg.fromJson(CruxDisplayCfg.getDefault(false, false, false, 2).toJson().toString());
        // Type 2 with no flags gives two pages, so the added planned workout page takes id 2 and
        // the count becomes 3.
        assertEquals(3, mini.getPageCount());
        assertEquals(2, mini.getPage(CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT).getId());
    }

    @Test
    public void unknownFieldsAreSkippedInBinaryButRejectedInJson() throws JSONException {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_MAP, 4, 1);
        page.setTitle("Map");
        page.addDefn(CruxDefnType.SPEED);
        PacketEncoder encoder = new PacketEncoder();
        page.encode(encoder);
        byte[] encoded = encoder.toByteArray();
        // The last two bytes hold the single field's code little-endian. Decoding skips the
        // unknown code but still reads the title and id.
        encoded[encoded.length - 2] = (byte) 0xE7; // defn code 999
        encoded[encoded.length - 1] = 0x03;
        CruxDisplayPage decoded = CruxDisplayPage.decode(new Decoder(encoded));
        assertEquals("Map", decoded.getTitle());
        assertEquals(4, decoded.getId());
        assertEquals(0, decoded.getDefnCount());

        String json = "{\"nextPageId\":1,\"pages\":[{\"type\":3,\"id\":0,\"zoomLevel\":1,\"enabled\":true,\"title\":\"\",\"defns\":[%s]}]}";
        // Code 36 is a known field and is kept, while 999 in JSON throws instead of being skipped.
        assertEquals(1, CruxDisplayCfg.fromJson(String.format(json, "36")).getPage(0).getDefnCount());
        try {
            CruxDisplayCfg.fromJson(String.format(json, "999"));
            fail();
        } catch (JSONException expected) {
        }
        try {
            // A config whose pages list is empty and whose nextPageId is 0 is also rejected.
            CruxDisplayCfg.fromJson("{\"nextPageId\":0,\"pages\":[]}");
            fail();
        } catch (JSONException expected) {
        }
    }
}
