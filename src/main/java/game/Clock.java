package game;

public final class Clock {
    private static long[] bases;
    private static long[] pausedAt;

    public static void init(int count) {
        bases = new long[count];
        pausedAt = new long[count];
    }

    /**
     * While paused, the elapsed time is frozen at the moment of the pause. Otherwise it is the
     * current time minus the base, and the base has already been pushed forward by earlier pauses.
     */
    public static final long elapsed(int index) {
        if ( pausedAt[index] != 0 )
            return pausedAt[index] - bases[index];
        return now() - bases[index];
    }

    // Adds 80 seconds to the elapsed time
    public static void penalize(int index) {
        bases[index] -= 80000;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * pausedAt marks the moment of a pause. A second pause does not overwrite it, and nothing
     * happens before init.
     */
    public static final void pause(int index) {
        if ( pausedAt != null && pausedAt[index] == 0 )
            pausedAt[index] = now();
    }

    public static final void resume(int index) {
        if ( pausedAt != null && pausedAt[index] != 0 ) {
            long delta = now() - pausedAt[index];
            // Moves the base forward by the paused span, so time spent paused never counts as
            // elapsed.
            bases[index] += delta;
            pausedAt[index] = 0;
        }
    }

    public static final void reset(int index) {
        // Makes the current time the zero point and leaves the clock running.
        bases[index] = now();
        pausedAt[index] = 0;
    }
}
