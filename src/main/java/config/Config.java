package config;

import app.config.ConfigFiles;

/**
 * Switches for developers: a switch is on while a file of its name is on the device's storage.
 */
public final class Config {

    private Config() {
    }

    public static boolean getBoolean(String key) {
        return ConfigFiles.getBoolean(key);
    }
}
