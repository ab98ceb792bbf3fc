package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a stage, played through: a won stage gives its reward and the next stage, an enemy at
 * the left edge ends the game, and the last stage ends in the final victory.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEndTest {
    /**
     * Shared across tests. b goes on from the stage 2 that a loaded, and c plays the stage that b
     * continued, so the name order matters.
     */
    static GameCanvas canvas;
    static GameBoard board;

    @BeforeClass
    public static void startAtTitle() {
        canvas = Emulator.toTitle(-7);
    }

    static void paint() {
        // Paints into an off-screen image, so the drawing code runs and any exception fails the
        // test.
        canvas.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
    }

    /** The lines of the open dialog box (a private field of the canvas). */
    static String[] dialogLines() {
        try {
            Field lines = GameCanvas.class.getDeclaredField("dialogLines");
            lines.setAccessible(true);
            return (String[]) lines.get(canvas);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test, so no throws clause is needed.
            throw new AssertionError(e);
        }
    }

    static Slot script() {
        // The last pending entry is the running script, or null when none runs.
        return board.pending.isEmpty() ? null : (Slot) board.pending.lastElement();
    }

    /** Plays on until the condition holds, answering script dialogs, tip key waits and the card menu. */
    static void playUntil(String what, Emulator.Condition condition) {
        // Gives up after ninety seconds of play, and the failure names what was awaited.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Slot script = script();
            // Script level 11 waits for fire and level 13 is the card menu, which '0' closes.
            // Otherwise sleeping lets the game run.
            if (GameBoard.paused || Emulator.boardState() == 13 && script != null && script.level == 11)
                Emulator.press(-5);
            else if (Emulator.boardState() == 13 && script != null && script.level == 13 && board.state == 1)
                Emulator.press(48);
            else
                Emulator.sleep(50);
        }
    }

    /** Places a shooter (card 41) in column 0 of each lane, by keys. */
    static void placeShooters(int... lanes) {
        for (int lane : lanes) {
            // There are seven cells per lane, so column 0 of lane 3 is cell 21.
            int cell = lane * 7;
            playUntil("a shooter on lane " + lane, () -> {
                if (board.cells[cell][0] == 41)
                    return true;
                if (Emulator.boardState() != 6 || GameBoard.paused)
                    return false;
                // -4 steps the card cursor until it is on the shooter.
                if (board.deck[board.cursorIndex][0] != 41)
                    Emulator.press(-4);
                else if (board.cursorState == 0 && board.cardPlaced
                        && Clock.elapsed(board.cursorIndex + 23) <= board.deck[board.cursorIndex][1] * 1000)
                    Emulator.sleep(100);
                else if (board.cursorState == 0 || board.placeCursor[0] == lane)
                    Emulator.press(-5);
                else
                    Emulator.press(-2);
                return false;
            });
        }
    }

    /** The title's sprite sets, which New game and Continue released, are loaded with their images. */
    static void assertTitleDraws() {
        Emulator.waitFor("the title", () -> canvas.gameState == 100 && canvas.loadProgress <= 0 && !GameBoard.paused);
        for (Vector set : new Vector[] { canvas.titleSprites, canvas.menuAnimSprites, canvas.choiceSprites }) {
            assertFalse(set.isEmpty());
            // Element 0 of each set lists the image indexes it uses, and each of those images must
            // be loaded.
            for (short image : (short[]) set.elementAt(0))
                assertNotNull("image " + image, canvas.images[image]);
        }
        Emulator.waitFor("the menu texts", () -> canvas.choiceTexts != null);
        paint();
    }

    @Test
    public void a_winningGivesTheRewardItemThenTheNextStageIsLoadedAndSaved() {
        board = Emulator.newGame();
        assertEquals(1, GameBoard.level);
        assertEquals("stage 1 rewards item 5", 5, board.gold[1]);
        // a wave entry of eight numbers plays its first four
        canvas.fieldAccess(canvas.waveTable, 1, 1, 0, new String[] { "1^8^1^0^2^9^2^1" }, true);
        placeShooters(1, 2, 3);
        playUntil("lane 1's second wave", () -> GameBoard.spawners[1][0] == 1 && GameBoard.spawners[1][5] == 1);
        assertEquals("1^8^1^0", GameBoard.spawners[1][1] + "^" + GameBoard.spawners[1][2] + "^" + GameBoard.spawners[1][3] + "^" + GameBoard.spawners[1][4]);
        playUntil("the reward screen", () -> Emulator.boardState() == 14);
        assertEquals(2, board.state);
        assertEquals(GameBoard.itemNames[5][0], board.message);
        paint();
        // bonus is the next free index of ownedItems, so the reward lands there.
        int items = board.bonus;
        Emulator.press(-5);
        assertEquals(5, board.ownedItems[items][0]);
        assertEquals(items + 1, board.bonus);
        assertEquals(2, GameBoard.level);
        assertEquals("stage 2 is loaded", 53, board.gold[1]);
        assertTrue(board.hasSave(0));
        playUntil("stage 2 in play", () -> Emulator.boardState() == 6);
        paint();
    }

    @Test
    public void b_anEnemyAtTheLeftEdgeEndsTheGameAndTheTitleComesBack() {
        // a shot takes the shooter's attack less the enemy's defence, once: lane 1 sends a brute
        placeShooters(1);
        // A one-element array, because the lambda can only capture effectively final locals.
        Unit[] brute = { null };
        playUntil("the brute", () -> {
            for (int i = 0; i < GameBoard.allUnits.size(); i++) {
                Unit unit = (Unit) GameBoard.allUnits.elementAt(i);
                // The unit with a defence (unitData[3]) above zero is taken as the brute.
                if (unit.unitData != null && unit.unitData[3] > 0)
                    brute[0] = unit;
            }
            return brute[0] != null;
        });
        int hp = brute[0].unitData[0];
        playUntil("a hit on the brute", () -> brute[0].unitData[0] < hp);
        // The unit table is indexed by card id minus 20, and field 3 is the shooter's attack.
        int attack = canvas.fieldAccess(canvas.unitTable, 41 - 20, 3, 0, null, false);
        // For example, hp 100, attack 30 and defence 10 leave 80 after one shot.
        assertEquals(hp - (attack - brute[0].unitData[3]), brute[0].unitData[0]);
        playUntil("the game over", () -> Emulator.boardState() == 14 && board.state == 1 && GameBoard.paused);
        assertEquals(canvas.lineAt(GameCanvas.strings[4], 15), dialogLines()[0]);
        Emulator.press(-5);
        // Emulator also paints from a thread of its own, unlike the phone, whose paints run between
        // updates: a board frame in flight while the session is torn down can open the box again
        // over the title, and fire closes it there.
        playUntil("the title", () -> canvas.gameState == 100 && !GameBoard.paused);
        assertTitleDraws();
        // the save of the reward is still there: Continue plays stage 2 with item 5
        Emulator.choose(1);
        playUntil("stage 2 continued", () -> canvas.gameState == 101 && Emulator.boardState() == 6);
        assertEquals(2, GameBoard.level);
        // The reward from a is still the first owned item.
        assertEquals(5, board.ownedItems[0][0]);
    }

    @Test
    public void c_theLastStageEndsInTheFinalVictoryAndFireReturnsToTheTitle() {
        // Shortcuts: level 3 makes stage 2 the last one (the map script sets gold[3] = 4 and
        // gold[4] = 100), and funds pay for a shooter in each of the five lanes.
        GameBoard.level = 3;
        board.gold[0] = 1000;
        placeShooters(2, 1, 3, 0, 4);
        playUntil("the final victory", () -> Emulator.boardState() == 14);
        assertEquals(7, board.state);
        paint();
        Emulator.press(-5);
        assertTitleDraws();
        board = Emulator.newGame();
        assertEquals(1, GameBoard.level);
    }
}
