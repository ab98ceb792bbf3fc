/*
 * Declines sound, walks up the title menu to action 7, answers its question with the left soft
 * key, and checks that the right soft key on screen 66 quits the MIDlet.
 */
package game;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void rightSoftKeyOnTheExitScreenQuits() {
        GameCanvas canvas = Emulator.toTitle(-7);
        while (canvas.choiceActions[canvas.selectedIndex] != 7)
            Emulator.press(50);
        Emulator.press(53);
        Emulator.waitFor("the exit question", () -> GameBoard.paused);
        Emulator.press(-6);
        Emulator.waitFor("the exit screen", () -> canvas.gameState == 66);
        Emulator.tap(-7);
        Emulator.waitFor("the MIDlet to quit", () -> Main.instance == null);
        assertNull(Main.instance);
    }
}
