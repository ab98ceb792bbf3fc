/*
 * Runs each title-menu action in turn, with the tests in name order sharing one canvas that is
 * opened once with sound on. Each test except the last ends by waiting until every sub-screen and
 * dialog is closed and the game state is 100 again, so the next test can choose its entry from the
 * title. Platform requests are caught through the emulator's message listener and checked for the
 * text line the canvas requests. The last test confirms Exit and waits for the MIDlet to quit, so
 * no test may follow it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Each title-menu action, chosen from the title as a user chooses it. Exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static GameCanvas canvas;
    /**
     * Collects the text of every emulator message so that tests can look for a requested address
     * in it.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void startAtTitle() {
        Message.addListener((level, title, text, throwable) -> requests.addElement(text));
        canvas = Emulator.toTitle(-6);
    }

    /**
     * Draws one frame off screen, to exercise painting in the state just reached.
     */
    static void paint() {
        canvas.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
    }

    /** The help text on screen is record n of helpTable, wrapped at '|'. */
    static void assertHelpShows(int record) {
        // One-element array: fieldAccess fills text[0] with the record's string.
        String[] text = { "" };
        canvas.fieldAccess(canvas.helpTable, record, 0, 0, text, false);
        // The string is wrapped to the width between areaRect[8] and areaRect[10], and its first
        // line must equal the first hint line on screen.
        assertEquals(canvas.wrapColored(text[0], '|', canvas.stage.areaRect[10] - canvas.stage.areaRect[8])[0], GameBoard.hintLines[0]);
    }

    static void assertBackAtTitle() {
        Emulator.waitFor("the title", () -> !canvas.soundScreenOpen && !canvas.helpScreenOpen && !canvas.aboutScreenOpen && !GameBoard.paused);
        assertEquals(100, canvas.gameState);
    }

    @Test
    public void a_continueWithoutSaveShowsTheNoSaveMessage() {
        Emulator.choose(1);
        Emulator.waitFor("the message", () -> GameBoard.paused);
        paint();
        Emulator.press(-5);
        assertBackAtTitle();
    }

    @Test
    public void b_moreGamesRequestsTheUrl() {
        Emulator.choose(2);
        String url = canvas.lineAt(GameCanvas.strings[4], 14);
        Emulator.waitFor("the platform request", () -> requests.toString().contains(url));
        assertBackAtTitle();
    }

    @Test
    public void c_soundScreenStepsTheVolumeAndZeroTurnsSoundOff() {
        Emulator.choose(3);
        assertTrue(canvas.soundScreenOpen);
        // Starting at 4, the two presses of 54 show that the level stops at 5 instead of reaching
        // 6.
        GameCanvas.volumeLevel = 4;
        Emulator.press(54);
        Emulator.press(54);
        assertEquals("the level stops at 5", 5, GameCanvas.volumeLevel);
        // Five presses of 52 take the level from 5 down to 0, which also turns sound off.
        for (int i = 0; i < 5; i++)
            Emulator.press(52);
        assertEquals(0, GameCanvas.volumeLevel);
        assertFalse(GameCanvas.soundOn);
        Emulator.press(54);
        assertTrue(GameCanvas.soundOn);
        paint();
        Emulator.press(-7);
        assertBackAtTitle();
    }

    @Test
    public void d_helpListABrowsesRecordsFromZero() {
        Emulator.choose(4);
        assertTrue(canvas.helpScreenOpen);
        assertTrue(canvas.stage.useAlt);
        // Keeps the first record's lines so the test can check that moving the highlight replaced
        // the hint text.
        String[] first = GameBoard.hintLines;
        paint();
        for (int i = 0; i < 6; i++)
            Emulator.press(54);
        // Six steps down from record 0 reach record 6, past the five entries that fit on one page.
        assertEquals(6, canvas.stage.highlight);
        assertTrue("the list scrolls past five entries", canvas.stage.pageOffset > 0);
        assertNotEquals(first[0], GameBoard.hintLines[0]);
        assertHelpShows(6);
        paint();
        Emulator.press(-7);
        assertBackAtTitle();
    }

    @Test
    public void e_helpListBStartsAtRecordFourteen() {
        Emulator.choose(5);
        assertFalse(canvas.stage.useAlt);
        // One step down shows record 15, so this list begins at record 14.
        Emulator.press(54);
        assertHelpShows(15);
        paint();
        Emulator.press(-7);
        assertBackAtTitle();
    }

    @Test
    public void f_aboutShowsTheAboutTextAndScrolls() {
        Emulator.choose(6);
        assertTrue(canvas.aboutScreenOpen);
        // The about text is wrapped to the screen width less 8, and its first line becomes the
        // first menu item.
        assertEquals(canvas.wrapText(GameCanvas.strings[3], GameCanvas.screenWidth - 8)[0], canvas.menuItems[0]);
        Emulator.press(56);
        assertEquals(1, canvas.menuCursor[0]);
        paint();
        Emulator.press(-7);
        assertBackAtTitle();
    }

    @Test
    public void g_exitAskedNoReturnsToTheMenu() {
        Emulator.choose(7);
        Emulator.waitFor("the exit question", () -> GameBoard.paused);
        Emulator.press(-7);
        assertBackAtTitle();
    }

    @Test
    public void h_exitConfirmedOpensTheUrlWithTheLeftSoftKeyAndQuits() {
        Emulator.choose(7);
        Emulator.waitFor("the exit question", () -> GameBoard.paused);
        Emulator.press(-6);
        Emulator.waitFor("the exit screen", () -> canvas.gameState == 66);
        assertEquals(3, Engine.engineState);
        paint();
        // Cleared here so the final check counts only the request made by the exit screen's soft
        // key.
        requests.removeAllElements();
        Emulator.tap(-6);
        // The MIDlet has quit once Main.instance is null.
        Emulator.waitFor("the MIDlet to quit", () -> Main.instance == null);
        assertTrue(requests.toString().contains(canvas.lineAt(GameCanvas.strings[4], 14)));
    }
}
