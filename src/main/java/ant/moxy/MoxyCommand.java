package ant.moxy;

/** Commands of page 16, with their command ids. */
public enum MoxyCommand {
    SET_TIME(0), START_SESSION(1), STOP_SESSION(2);

    private final int id;

    MoxyCommand(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
