/*
 * Drives CruxPlanManager through the put and add callbacks that deliver answers for a request id.
 * For the ids used in the first test, answers gather in a CruxResponse that getCruxResponse hands
 * out once and then forgets. Ids -3, -2 and -1 instead route events and action values to the
 * overridable onActionValue hooks, and the test finds no response left under them.
 */
package com.ralrevio.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CruxObjectTest {

    @Test
    public void responsesAreGatheredByRequestAndTakenOnce() {
        // The plan query's answer, as the native side delivers it.
        CruxPlanManager manager = new CruxPlanManager();
        // Request ids come from a counter: each call returns one more than the previous one.
        int requestId = manager.nextRequestId();
        assertEquals(requestId + 1, manager.nextRequestId());
        // The put methods return 0, here and on the negative-id paths below.
        assertEquals(0, manager.putCruxResponseInteger(requestId, "planCount", 2));
        manager.addCruxResponseString(requestId, "planPaths", "/plans/1/a.plan");
        manager.addCruxResponseString(requestId, "planPaths", "/plans/1/b.plan");
        // A null key is stored under the empty string, as the lookup of "" below shows.
        manager.putCruxResponseDouble(requestId, null, 1.5);

        CruxObject.CruxResponse response = manager.getCruxResponse(requestId);
        assertEquals(Integer.valueOf(2), response.getInteger("planCount"));
        // Lookups are typed: an integer stored under planCount is not returned by getDouble.
        assertNull(response.getDouble("planCount"));
        assertEquals(Arrays.asList("/plans/1/a.plan", "/plans/1/b.plan"), response.getArray("planPaths"));
        assertEquals(Double.valueOf(1.5), response.getDouble(""));
        // Fetching a response removes it, so a second fetch of the same id gives null.
        assertNull(manager.getCruxResponse(requestId));

        // A key holding a plain value is restarted as an array.
        manager.putCruxResponseInteger(requestId, "k", 7);
        manager.addCruxResponseInteger(requestId, "k", 8);
        // Only the added 8 remains; the earlier plain 7 is dropped, not kept as the array's first
        // element.
        assertEquals(Arrays.asList(8), manager.getCruxResponse(requestId).getArray("k"));
    }

    @Test
    public void planEventsAndActionValuesGoToThePlanNotToResponses() {
        final List<Object> values = new ArrayList<>();
        CruxPlanManager manager = new CruxPlanManager() {
            @Override
            protected void onActionValue(CruxPlanActionType actionType, double val) {
                values.add(actionType);
                values.add(val);
            }

            @Override
            protected void onActionValue(CruxPlanActionType actionType, String val) {
                values.add(actionType);
                values.add(val);
            }
        };
        // Under -3 both the pair of doubles and a plain string are accepted, yet neither reaches
        // the hooks: values ends up holding only the entries from -2 and -1.
        assertEquals(0, manager.putCruxResponseDouble2(-3, "event", 1.0, 2.0));
        assertEquals(0, manager.putCruxResponseString(-3, "event", "not a pair"));
        // Under -2 and -1 the key is a numeric action code: "31" resolves to LEVEL with 150.0, and
        // "9" to INTERVAL_NAME with the string.
        assertEquals(0, manager.putCruxResponseDouble(-2, "31", 150.0));
        assertEquals(0, manager.putCruxResponseString(-1, "9", "Warm up"));
        // A string under -2 calls no hook, even though the string overload is overridden.
        assertEquals(0, manager.putCruxResponseString(-2, "31", "not a number"));
        assertEquals(Arrays.asList(CruxPlanActionType.LEVEL, 150.0, CruxPlanActionType.INTERVAL_NAME, "Warm up"), values);
        assertNull(manager.getCruxResponse(-3));
        assertNull(manager.getCruxResponse(-2));
        assertNull(manager.getCruxResponse(-1));
    }
}
