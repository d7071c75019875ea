package registry;

/**
 * The sensors a head unit has paired; the sensor helper keeps one per head unit.
 */
public class SensorRegistry {
}
