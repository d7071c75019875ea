/*
 * Exposes one timestamped integer configuration value through getConfig.
 */
package app.capability;

public interface ConfigSource extends SensorMessages {
    interface ConfigValue extends Timestamped {
        int getValue();
    }

    ConfigValue getConfig();
}
