/*
 * Checks that two loggers registered at the same moment under one name end up with different
 * names. The test holds the static registry's lock so both register calls wait on it, then
 * releases it to make them race.
 */
package app.log;

import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLoggerTest {

    @Test
    public void twoLoggersRegisteredAtOnceUnderOneNameGetTwoNames() throws Exception {
        // The registry is a static field, so it is reached by reflection and read with a null
        // instance.
        Field field = DataLogger.class.getDeclaredField("registry");
        field.setAccessible(true);
        Object registry = field.get(null);
        DataLogger[] loggers = new DataLogger[2];
        Thread first = new Thread(() -> loggers[0] = DataLogger.register("speed", "t"));
        Thread second = new Thread(() -> loggers[1] = DataLogger.register("speed", "t"));
        // both calls come while another register holds the registry
        synchronized (registry) {
            first.start();
            second.start();
            // BLOCKED means a thread is waiting for a monitor, so both calls are queued before the
            // held registry is released.
            while (first.getState() != Thread.State.BLOCKED || second.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
        }
        first.join();
        second.join();
        // Distinct string forms show that the two loggers got separate names.
        assertNotEquals(loggers[0].toString(), loggers[1].toString());
    }
}
