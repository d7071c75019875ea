package app.status;

/**
 * The wifi state of a bike computer.
 */
public interface DeveloperFieldDefinition {
}
