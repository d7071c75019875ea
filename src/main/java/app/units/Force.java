/*
 * An immutable newton value with one factory and one getter. toString appends "N", and instances
 * compare by identity.
 */
package app.units;

/**
 * A force, kept in newtons.
 */
public final class Force {

    private final double newtons;

    private Force(double newtons) {
        this.newtons = newtons;
    }

    public static Force fromNewtons(double newtons) {
        return new Force(newtons);
    }

    public double getNewtons() {
        return newtons;
    }

    @Override
    public String toString() {
        return newtons + "N";
    }
}
