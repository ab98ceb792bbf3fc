package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Owned items are put on the quick keys in the card menu, then used in play on 1 and 3. */
public class QuickItemTest {
    @Test
    public void itemsAreEquippedUsedAndExpire() {
        // The right soft key at the start leaves sound off.
        GameCanvas canvas = Emulator.toTitle(-7);
        GameBoard board = canvas.stage;
        // owned as a reward or the shop leaves them: Freeze (8) and Gold rush (10)
        board.ownedItems[0][0] = 8;
        board.ownedItems[1][0] = 10;
        // bonus counts the owned items, here the two set above.
        board.bonus = 2;
        Emulator.choose(0);
        Emulator.waitFor("the item page of the card menu", () -> {
            if (GameBoard.paused)
                Emulator.press(-5);
            return board.phase == 2 && board.state == 1;
        });
        Emulator.press(-5);
        Emulator.press(54);
        Emulator.press(-5);
        assertEquals(8, GameBoard.assigned[0]);
        assertEquals(10, GameBoard.assigned[1]);
        // '0' closes the card menu and goes back to play.
        Emulator.press(48);
        Emulator.waitFor("play", () -> {
            if (GameBoard.paused)
                Emulator.press(-5);
            return Emulator.boardState() == 6 && !GameBoard.paused;
        });

        int funds = board.gold[0];
        board.gold[0] = 0; // only the funds check stands between the key and the item
        Emulator.press(49);
        assertEquals(canvas.stringAt(6, 3), board.message);
        // Item effects and stats are indexed by item id minus 4, so Freeze is entry 4.
        assertFalse(GameBoard.itemEffectActive[8 - 4]);
        board.gold[0] = funds;
        Emulator.press(49);
        assertTrue(GameBoard.itemEffectActive[8 - 4]);
        // Using the item takes its cost, itemStats[4][0], from the gold.
        assertEquals(funds -= GameBoard.itemStats[8 - 4][0], board.gold[0]);
        Emulator.press(49);
        assertEquals("the item cools down", canvas.stringAt(6, 2), board.message);
        assertEquals(funds, board.gold[0]);
        Emulator.press(51);
        assertEquals("gold rush needs a producer", canvas.stringAt(6, 10), board.message);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(51);
        assertTrue(GameBoard.itemEffectActive[10 - 4]);
        Emulator.waitFor("freeze to wear off", () -> !GameBoard.itemEffectActive[8 - 4]);
        // itemStats[4][5] is in seconds and elapsed in milliseconds, so a value of 5 needs at
        // least 5000.
        assertTrue(Clock.elapsed(8 - 4) >= GameBoard.itemStats[8 - 4][5] * 1000);
    }
}
