package app.log2;

/**
 * A Poller that does something at regular time intervals.
 */
abstract class DefaultPoller extends Poller {

    /**
     * Constructor
     */
    protected DefaultPoller() {
        // A zero interval and a null name give a handler named "Handler-null".
        super(0, null);
    }

}
