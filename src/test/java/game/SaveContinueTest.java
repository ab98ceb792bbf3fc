package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A shop purchase saves; Continue restores the saved game; New game over a save asks first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    /**
     * Shared by both tests. b starts in play where a leaves off, and the name order keeps a first.
     */
    static GameCanvas canvas;
    static GameBoard board;

    @BeforeClass
    public static void startInPlay() {
        canvas = Emulator.toTitle(-7);
        board = Emulator.newGame();
    }

    /** In play: the left soft key opens the pause menu; down to the row, then fire. */
    static void pauseMenu(int row) {
        Emulator.press(-6);
        Emulator.waitFor("the pause menu", () -> Emulator.boardState() == 14 && board.state == 3);
        // Key '8' moves the menu selection down one row.
        for (int i = 0; i < row; i++)
            Emulator.press(56);
        Emulator.press(-5);
    }

    /** Pause menu row 4, answered yes. */
    static void backToTitle() {
        pauseMenu(4);
        Emulator.waitFor("the return question", () -> GameBoard.paused);
        // The left soft key answers yes.
        Emulator.press(-6);
        Emulator.waitFor("the title", () -> canvas.gameState == 100 && !GameBoard.paused);
    }

    @Test
    public void a_continueRestoresWhatTheShopPurchaseSaved() {
        // The test needs slot 0 to be empty before the run.
        assertFalse(board.hasSave(0));
        pauseMenu(2);
        assertEquals("the shop", 6, board.state);
        board.gold[2] = 150; // shortcut: coins as earlier stages would have left them
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue("the purchase saves", board.hasSave(0));
        for (int i = 0; i < 11; i++)
            Emulator.press(56);
        Emulator.press(-5);
        Emulator.press(-5);
        // The two purchases took the coins from 150 to 30, 120 in all.
        assertEquals(30, board.gold[2]);
        // Two right soft keys leave the shop and go back to play.
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitFor("play", () -> Emulator.boardState() == 6);
        backToTitle();

        Emulator.choose(1);
        // The saved item brings up the item page of the card screen first; '0' closes it.
        Emulator.waitFor("play", () -> {
            if (GameBoard.paused)
                Emulator.press(-5);
            else if (Emulator.boardState() == 13 && board.editing && board.state == 1)
                Emulator.press(48);
            return canvas.gameState == 101 && Emulator.boardState() == 6;
        });
        assertEquals("coins", 30, board.gold[2]);
        assertEquals("items", 1, board.bonus);
        assertEquals("the bomb", 4, board.ownedItems[0][0]);
        assertEquals("cards", 3, board.ownedCardCount);
        assertEquals("the triple card", 53, board.slots[2][0]);
        assertEquals("its upgrade puts it in the deck", 53, board.deck[2][0]);
        assertTrue("upgrades", board.unlocked[0] && board.unlocked[11]);
        assertEquals(1, GameBoard.level);
    }

    @Test
    public void b_newGameOverTheSaveAsksAndYesDeletesIt() {
        // Starts in play, where a left off.
        backToTitle();
        Emulator.choose(0);
        Emulator.waitFor("the overwrite question", () -> GameBoard.paused);
        // The right soft key answers no.
        Emulator.press(-7);
        Emulator.waitFor("the title", () -> !GameBoard.paused && canvas.dialogResult == 0);
        assertEquals(100, canvas.gameState);
        assertTrue("no keeps the save", board.hasSave(0));

        Emulator.newGame(); // answers the question with fire: yes
        // Yes deletes the save, and the new game starts with no coins, items or upgrades.
        assertFalse(board.hasSave(0));
        assertEquals(0, board.gold[2]);
        assertEquals(0, board.bonus);
        assertFalse(board.unlocked[0] || board.unlocked[11]);
    }
}
