/*
 * Works the pause menu on one game shared by tests run in name order. Setup plays into a stage and
 * places a producer. Each test then opens the menu, works one row and resumes, so each must end
 * back in play (board state 6) for the next test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu of a stage in play and the shop behind its row 2. The volume row, the purchase of
 * items and of the Triple card, and row 4 answered yes are played in HidePauseTest and
 * SaveContinueTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    static GameCanvas canvas;
    static GameBoard board;
    /**
     * Found after setup; its pressStart is nonzero only while the game is paused.
     */
    static Turret producer;

    @BeforeClass
    public static void startInPlayWithAProducer() {
        // Answers the sound question with the right soft key; HidePauseTest answers it with the
        // left one to play with sound.
        canvas = Emulator.toTitle(-7);
        board = Emulator.newGame();
        // the producer card (50) is the first card: fire arms it, fire again places it in lane 0
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor("the producer", () -> board.cells[0][0] == 50);
        for (int i = 0; i < board.items.size(); i++)
            if (((Unit) board.items.elementAt(i)).getType() == 50)
                producer = (Turret) board.items.elementAt(i);
    }

    /**
     * Draws the current screen into a screen-sized offscreen image; only a thrown exception would
     * fail the test.
     */
    static void paint() {
        canvas.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
    }

    /** Opens the pause menu with the left soft key and picks a row with down and fire. */
    static void chooseRow(int row) {
        Emulator.press(-6);
        assertEquals(3, board.state);
        for (int i = 0; i < row; i++)
            Emulator.press(-2);
        // Holds only if each opening starts on row 0; test a leaves the highlight on row 1 before
        // resuming.
        assertEquals(row, board.highlight);
        Emulator.press(-5);
    }

    static void resume() {
        Emulator.press(-7);
        assertEquals(6, Emulator.boardState());
    }

    @Test
    public void a_leftSoftKeyPausesAndRightSoftKeyResumes() {
        Emulator.press(-6);
        assertEquals(14, Emulator.boardState());
        assertEquals(3, board.state);
        assertEquals(4, canvas.leftHud);
        assertEquals(5, canvas.rightHud);
        // pressStart is nonzero while paused and returns to 0 on resume.
        assertNotEquals("the producer holds its pay", 0, producer.pressStart);
        // Clock 18 is the wave clock of spawn point 0; it must not advance over the 300 ms sleep.
        long waveClock = Clock.elapsed(18);
        Emulator.sleep(300);
        assertEquals("the clocks stand still", waveClock, Clock.elapsed(18));
        paint();
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-1);
        assertEquals(1, board.highlight);
        resume();
        assertEquals("the producer pays again", 0, producer.pressStart);
        Emulator.sleep(100);
        assertTrue("the clocks run again", Clock.elapsed(18) > waveClock);
    }

    @Test
    public void b_aboutRowShowsTheAboutText() {
        chooseRow(3);
        assertTrue(canvas.aboutScreenOpen);
        // The menu lists the about text wrapped to the screen width less 8 pixels; only its first
        // line is compared.
        assertEquals(canvas.wrapText(GameCanvas.strings[3], GameCanvas.screenWidth - 8)[0], canvas.menuItems[0]);
        paint();
        // The right soft key closes the about text and returns to the menu, state 3, not to play.
        Emulator.press(-7);
        assertFalse(canvas.aboutScreenOpen);
        assertEquals(3, board.state);
        resume();
    }

    static String description(int row) {
        // fieldAccess writes the text of column 3 into this one-element array.
        String[] text = { "" };
        canvas.fieldAccess(canvas.shopTable, row, 3, 0, text, false);
        // Wrapped at '|' markers to the width menuRect[10] - menuRect[8]; the hint shows only this
        // first line.
        return canvas.wrapColored(text[0], '|', board.menuRect[10] - board.menuRect[8])[0];
    }

    @Test
    public void c_shopAsksBeforeItSellsAnUpgradeForCoins() {
        chooseRow(2);
        assertEquals(6, board.state);
        assertEquals(description(0), board.hintLines[0]);
        // Down moves the shop cursor to row 7, and the list's scroll offset becomes 5.
        while (board.cursor < 7)
            Emulator.press(-2);
        assertEquals("the list scrolls", 5, board.scroll);
        assertEquals(description(7), board.hintLines[0]);
        paint();
        // With no coins in gold[2], fire fails at once with message (6, 5) and asks nothing.
        board.gold[2] = 0;
        Emulator.press(-5);
        assertTrue(board.failed);
        assertEquals(canvas.stringAt(6, 5), board.message);
        assertFalse(board.confirming);
        paint();
        board.gold[2] = 100; // shortcut: coins, as stages and coin drops would give them
        Emulator.press(-5);
        assertTrue("the purchase is asked first", board.confirming);
        paint();
        Emulator.press(-7);
        assertFalse("the right soft key cancels the question", board.confirming);
        assertEquals(6, board.state);
        assertFalse(board.unlocked[7]);
        // Fire asks and fire again confirms. The upgrade unlocks, its price from column 2 of row 7
        // leaves the coins, and save slot 0 is written.
        Emulator.press(-5);
        Emulator.press(-5);
        assertFalse(board.confirming);
        assertTrue("quick cards: every card recharges in one second", board.unlocked[7]);
        assertEquals(100 - canvas.fieldAccess(canvas.shopTable, 7, 2, 0, null, false), board.gold[2]);
        assertTrue("the purchase is saved", board.hasSave(0));
        paint();
        Emulator.press(-7);
        assertEquals(3, board.state);
        resume();
    }

    @Test
    public void d_backToTheTitleAskedNoKeepsTheMenu() {
        // Row 4 goes back to the title only after a question; the right soft key answers no.
        chooseRow(4);
        Emulator.waitFor("the question", () -> GameBoard.paused);
        Emulator.press(-7);
        Emulator.waitFor("the answer", () -> !GameBoard.paused);
        assertEquals(101, canvas.gameState);
        assertEquals(14, Emulator.boardState());
        assertEquals(3, board.state);
        resume();
    }
}
