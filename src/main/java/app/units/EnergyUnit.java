/*
 * An immutable kilocalorie amount that Energy.from turns into joules. It defines no equals, so
 * instances compare by identity.
 */
package app.units;

/**
 * An amount of food energy, kept in kilocalories.
 */
public final class EnergyUnit {

    private final double kcal;

    private EnergyUnit(double kcal) {
        this.kcal = kcal;
    }

    public static EnergyUnit fromKcal(double kcal) {
        return new EnergyUnit(kcal);
    }

    public double getKcal() {
        return kcal;
    }

    @Override
    public String toString() {
        return kcal + "kcal";
    }
}
