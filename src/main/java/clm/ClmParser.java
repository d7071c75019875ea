package clm;

/**
 * Parser of the diagnostic CLM messages of a sensor; the diagnostic helper keeps one per device.
 */
public class ClmParser {
}
