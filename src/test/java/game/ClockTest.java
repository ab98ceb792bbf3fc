/*
 * Runs clock 0 of two through reset, pause, a second pause, resume and penalize with real sleeps:
 * elapsed time stays frozen while paused, resumes within 15 of the frozen value, and grows by at
 * least 80000 after penalize.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {
    @Test
    public void pausedTimeNeverCountsAsElapsed() throws Exception {
        Clock.init(2);
        Clock.reset(0);
        Thread.sleep(40);
        Clock.pause(0);
        long frozen = Clock.elapsed(0);
        Thread.sleep(60);
        assertEquals(frozen, Clock.elapsed(0));
        Clock.pause(0);
        Thread.sleep(20);
        assertEquals("a second pause keeps the first moment", frozen, Clock.elapsed(0));
        Clock.resume(0);
        long resumed = Clock.elapsed(0);
        assertTrue(resumed >= frozen && resumed < frozen + 15);
        Clock.penalize(0);
        assertTrue(Clock.elapsed(0) >= resumed + 80000);
    }
}
