/*
 * Holds energy in joules, converting from kilojoules and from an EnergyUnit's kilocalories. Values
 * compare by their joule amount.
 */
package app.units;

/**
 * An amount of energy, kept in joules.
 */
public final class Energy {

    /**
     * One thermochemical kilocalorie is 4184 J.
     */
    private static final double JOULES_PER_KCAL = 4184.0;

    private final double joules;

    private Energy(double joules) {
        this.joules = joules;
    }

    public static Energy fromJoules(double joules) {
        return new Energy(joules);
    }

    public static Energy fromKilojoules(double kilojoules) {
        return new Energy(kilojoules * 1000.0);
    }

    public static Energy from(EnergyUnit energy) {
        // For example, fromKcal(0.5) passed in here gives 2092 J.
        return new Energy(energy.getKcal() * JOULES_PER_KCAL);
    }

    public double getJoules() {
        return joules;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Energy && Double.compare(((Energy) o).joules, joules) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(joules);
    }

    @Override
    public String toString() {
        return joules + "J";
    }
}
