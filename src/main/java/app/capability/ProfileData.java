package app.capability;

/**
 * Tag interface.
 */
public interface ProfileData {}
