/*
 * Checks that reaching the title with key -7 leaves sound off and the volume level at zero.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartSilentTest {
    @Test
    public void rightSoftKeyStartsSilent() {
        GameCanvas canvas = Emulator.toTitle(-7);
        assertEquals(100, canvas.gameState);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.volumeLevel);
    }
}
