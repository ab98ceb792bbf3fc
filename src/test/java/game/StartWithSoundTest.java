/*
 * Reaches the title with key -6 and checks that sound is on at a positive volume, then moves the
 * title selection with keys 56 and 50.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartWithSoundTest {
    @Test
    public void leftSoftKeyTurnsSoundOnAndTheTitleMenuWrapsItsSelection() {
        GameCanvas canvas = Emulator.toTitle(-6);
        assertTrue(GameCanvas.soundOn);
        assertTrue(GameCanvas.volumeLevel > 0);
        assertEquals(0, canvas.selectedIndex);
        Emulator.press(56);
        assertEquals(1, canvas.selectedIndex);
        // From index 1 the first press of 50 reaches 0 and the second wraps to the last action.
        Emulator.press(50);
        Emulator.press(50);
        assertEquals("up from the first entry wraps to the last", canvas.choiceActions.length - 1, canvas.selectedIndex);
        Emulator.press(56);
        assertEquals(0, canvas.selectedIndex);
    }
}
