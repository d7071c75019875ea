package random;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers from the calling thread's generator.
 */
public class FallbackRandomSource extends RandomSource {

    @Override
    public int nextInt() {
        return ThreadLocalRandom.current().nextInt();
    }
}
