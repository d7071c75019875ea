package heartbeat;

import java.util.List;

/**
 * The days on which one user agent sent heartbeats.
 */
public final class BaseFirmwareHelper {

    private final String agent;
    private final List<String> dates;

    BaseFirmwareHelper(String agent, List<String> dates) {
        this.agent = agent;
        this.dates = dates;
    }

    public String getAgent() {
        return agent;
    }

    /** Days as yyyy-MM-dd in UTC. */
    public List<String> getDates() {
        return dates;
    }
}
