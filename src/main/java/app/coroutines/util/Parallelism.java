/*
 * Validates a parallelism level, throwing IllegalArgumentException for 0 or any negative value and
 * returning quietly otherwise.
 */
package app.coroutines.util;

public final class Parallelism {
    private Parallelism() {
    }

    /**
     * Rejects a parallelism below 1.
     */
    public static void check(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }
}
