/*
 * Holds the four coefficients of a cubic curve and evaluates it; d, the cubic coefficient, has no
 * getter.
 */
package app.collections;

/**
 * A polynomial y = d x^3 + a x^2 + b x + c; c is the offset.
 */
public final class PolynomialCurve {

    private final double a;

    private final double b;

    private final double c;

    private final double d;

    public PolynomialCurve(double a, double b, double c, double d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public double getA() {
        return a;
    }

    public double getB() {
        return b;
    }

    public double getC() {
        return c;
    }

    public double evaluate(double x) {
        // Horner's form. For example, x=2, d=1, a=0, b=0, c=3 gives ((2+0)·2+0)·2+3 = 11.
        return ((d * x + a) * x + b) * x + c;
    }

    @Override
    public String toString() {
        return "PolynomialCurve [a=" + a + " b=" + b + " c=" + c + " d=" + d + "]";
    }
}
