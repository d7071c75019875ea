/*
 * Checks that a CruxPlanId, a provider type plus a string id, comes back equal after encode and
 * decode, and after being stored in a Bundle under a key. It also checks how CruxPlanActionType
 * finds a constant from a numeric code or its decimal string. Finally, it checks which action
 * types map to a live CruxDataType.
 */
package com.ralrevio.crux.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CruxPlanIdTest {

    @Test
    public void planIdTravelsThroughBytesAndBundles() {
        CruxPlanId id = new CruxPlanId(CruxPlanProviderType.TRAINER_ROAD, "sweet-spot");
        assertEquals(id, CruxPlanId.decode(new Decoder(id.encode())));

        Bundle bundle = new Bundle();
        id.populateBundle(bundle, "plan");
        assertEquals(id, CruxPlanId.fromBundle(bundle, "plan"));
        // A key that was never written gives null rather than an empty id.
        assertNull(CruxPlanId.fromBundle(bundle, "other"));

        // Too few bytes, or bytes the decoder cannot turn into an id, give null instead of
        // throwing.
        assertNull(CruxPlanId.decode(new Decoder(new byte[] { 0 })));
        assertNull(CruxPlanId.decode(new Decoder(new byte[] { 0, 99, 'x', 0 })));
    }

    @Test
    public void actionTypesResolveByCodeAndCompareWithLiveData() {
        assertEquals(CruxPlanActionType.LEVEL, CruxPlanActionType.fromCode(31));
        assertEquals(CruxPlanActionType.PERCENT_FTP_LO, CruxPlanActionType.fromCodeStr("34"));
        // fromCodeStr parses the decimal code, so a constant's name does not resolve.
        assertNull(CruxPlanActionType.fromCodeStr("LEVEL"));
        assertNull(CruxPlanActionType.fromCode(99));
        // The two-argument form returns its fallback where the one-argument form gives null.
        assertEquals(CruxPlanActionType.NONE, CruxPlanActionType.fromCode(99, CruxPlanActionType.NONE));

        assertEquals(CruxDataType.HEARTRATE, CruxPlanActionType.HR_LO.getCruxDataType());
        assertEquals(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxPlanActionType.PERCENT_FTP_HI.getCruxDataType());
        assertEquals(CruxDataType.POWER, CruxPlanActionType.PWR_HI.getCruxDataType());
        assertEquals(CruxDataType.CADENCE, CruxPlanActionType.CAD_LO.getCruxDataType());
        assertEquals(CruxDataType.SPEED, CruxPlanActionType.SPD_HI.getCruxDataType());
        // Action types with no live reading to compare, RPE and ERG here, give null.
        assertNull(CruxPlanActionType.RPE_HI.getCruxDataType());
        assertNull(CruxPlanActionType.ERG.getCruxDataType());
    }
}
