/*
 * Records heartbeats through HeartbeatController into a HeartbeatStore and reads back the payload:
 * Base64 of gzipped JSON. The test checks that two records on one day give a single date, that
 * reading the payload clears it, and how the global scope is granted once per day.
 */
package heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import app.info.HeartbeatInfoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeartbeatControllerTest {

    /**
     * Reverses the payload encoding: URL-safe Base64 with no padding or line breaks, then gunzip,
     * then UTF-8 JSON.
     */
    private static JSONObject decode(Object payload) throws Exception {
        byte[] zipped = Base64.decode((String) payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            in.transferTo(json);
        }
        return new JSONObject(json.toString("UTF-8"));
    }

    @Test
    public void recordedHeartbeatsArePaidOutOnceAndGlobalOncePerDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HeartbeatStore store = new HeartbeatStore(context, "app");
        // Runnable::run runs each task on the calling thread, so records are stored before the
        // payload is read and getResult needs no waiting.
        HeartbeatController controller = new HeartbeatController(() -> store, Collections.singleton("consumer"),
                Runnable::run, () -> (HeartbeatInfoProvider) () -> "meter/1.0", context);

        controller.recordHeartbeatAsync();
        controller.recordHeartbeatAsync();
        // Dates are compared as UTC calendar days.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject payload = decode(controller.getPayloadTask().getResult());
        assertEquals("2", payload.getString("version"));
        // Both records share one agent string, so they fall into a single entry.
        assertEquals(1, payload.getJSONArray("heartbeats").length());
        JSONObject agent = payload.getJSONArray("heartbeats").getJSONObject(0);
        assertEquals("meter/1.0", agent.getString("agent"));
        // Two records on the same day leave today's date only once.
        assertEquals("[\"" + day.format(new Date()) + "\"]", agent.getJSONArray("dates").toString());
        // the payload clears what it paid out
        assertEquals(0, decode(controller.getPayloadTask().getResult()).getJSONArray("heartbeats").length());

        // The first check of the day grants the global scope; a second check that day gets none.
        assertEquals(HeartbeatGate.HeartbeatScope.GLOBAL, controller.checkHeartbeatScope("tag"));
        assertEquals(HeartbeatGate.HeartbeatScope.NONE, controller.checkHeartbeatScope("tag"));
        // A day later the store counts the global heartbeat as due again.
        assertTrue(store.isGlobalDue(System.currentTimeMillis() + 24 * 3600 * 1000L));
    }
}
