package com.lanteza.meter;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The content provider that shares the app's files keeps their folders for the life of the
 * process, and Robolectric gives each test's app folders of its own in one JVM: before each test
 * sets up its app, the folders are forgotten, as when the app's process goes. Robolectric makes
 * it before its sandbox is ready, so it is left as compiled.
 */
@DoNotInstrument
public final class SharedFoldersReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
