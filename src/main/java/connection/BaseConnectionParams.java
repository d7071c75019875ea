package connection;

/**
 * The workout values a head unit last reported; the workout helper keeps one per head unit.
 */
public class BaseConnectionParams {
}
