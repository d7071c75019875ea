package random;

/**
 * A source of random numbers.
 */
public abstract class RandomSource {

    public abstract int nextInt();
}
