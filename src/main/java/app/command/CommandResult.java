package app.command;

import java.util.EnumMap;
import java.util.Map;

import app.link.Transport;

/**
 * The outcome of starting discovery: a status for each transport it was started on.
 */
public final class CommandResult {

    public enum DiscoveryStatus {
        SUCCESS,
        DISCOVERY_ALREADY_IN_PROGRESS,
        HARDWARE_NOT_ENABLED,
        HARDWARE_NOT_SUPPORTED,
        FAILED;

        /**
         * A discovery that already runs serves the caller as well as a new one.
         */
        public boolean isSuccess() {
            return this == SUCCESS || this == DISCOVERY_ALREADY_IN_PROGRESS;
        }
    }

    private final Map<Transport, DiscoveryStatus> statuses;

    public CommandResult(Map<Transport, DiscoveryStatus> statuses) {
        this.statuses = new EnumMap<>(Transport.class);
        this.statuses.putAll(statuses);
    }

    /**
     * FAILED for a transport that reported nothing.
     */
    public DiscoveryStatus getStatus(Transport transport) {
        DiscoveryStatus status = statuses.get(transport);
        return status != null ? status : DiscoveryStatus.FAILED;
    }

    @Override
    public String toString() {
        return "CommandResult " + statuses;
    }
}
