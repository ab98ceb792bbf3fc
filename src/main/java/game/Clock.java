package game;

public final class Clock {
    private static long[] totals;
    private static long[] starts;

    public static void init(int count) {
        totals = new long[count];
        starts = new long[count];
    }

    /**
     * While paused, the elapsed time is frozen at the moment of the pause. Otherwise it is the
     * current time minus the base, and the base has already been pushed forward by earlier pauses.
     */
    public static final long elapsed(int index) {
        if ( starts[index] != 0 )
            return starts[index] - totals[index];
        return now() - totals[index];
    }

    // Adds 80 seconds to the elapsed time
    public static void penalize(int index) {
        totals[index] -= 80000;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * starts marks the moment of a pause. A second start does not overwrite it, and nothing
     * happens before init.
     */
    public static final void start(int index) {
        if ( starts != null && starts[index] == 0 )
            starts[index] = now();
    }

    public static final void stop(int index) {
        if ( starts != null && starts[index] != 0 ) {
            long delta = now() - starts[index];
            // Moves the base forward by the paused span, so time spent paused never counts as
            // elapsed.
            totals[index] += delta;
            starts[index] = 0;
        }
    }

    public static final void reset(int index) {
        // Makes the current time the zero point and leaves the clock running.
        totals[index] = now();
        starts[index] = 0;
    }
}
