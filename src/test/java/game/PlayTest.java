/*
 * Plays the first stage by key presses on one game shared by tests run in name order, so c runs
 * before d. Test a answers the script into play, and b places cards and checks costs and refusals.
 * Test c waits for a shot and the first kill's tip; d checks a producer's pay and overwriting a
 * cell.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game and playing the first stage, by keys, as a user plays it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameCanvas canvas;
    static GameBoard board;

    @BeforeClass
    public static void startAtTitle() {
        canvas = Emulator.toTitle(-7);
    }

    /**
     * The card's unit type minus 20 picks the row of unitTable; column 9 holds its cost.
     */
    static int cost(int card) {
        return canvas.fieldAccess(canvas.unitTable, board.deck[card][0] - 20, 9, 0, null, false);
    }

    /**
     * Keeps units with a type below 40; the card types placed in these tests are 41 and 50.
     */
    static Vector enemies() {
        Vector v = new Vector();
        for (int i = 0; i < GameBoard.allUnits.size(); i++)
            if (((Unit) GameBoard.allUnits.elementAt(i)).getType() < 40)
                v.addElement(GameBoard.allUnits.elementAt(i));
        return v;
    }

    @Test
    public void a_newGameRunsTheStageScriptIntoPlay() {
        Emulator.choose(0);
        Vector speakers = new Vector();
        boolean portrait = false;
        int camera = 0;
        board = canvas.stage;
        // Fire answers each dialog that pauses the board, and its title and whether a portrait
        // showed are recorded; the loop also keeps the lowest camera position.
        while (!(canvas.gameState == 101 && Emulator.boardState() == 6 && !GameBoard.paused)) {
            camera = Math.min(camera, board.cameraPos[6]);
            if (GameBoard.paused) {
                if (!speakers.contains(board.dialogTitle))
                    speakers.addElement(board.dialogTitle);
                portrait |= canvas.dialogPortrait != null;
                Emulator.press(-5);
            } else
                Emulator.sleep(20);
        }
        assertEquals("the answer yes runs trigger 9", "[Guide, Scout]", speakers.toString());
        assertTrue(portrait);
        // The camera went more than 50 below where it rests when play starts.
        assertTrue("the camera panned", camera < board.cameraPos[6] - 50);
        assertEquals("the global script loads map 0", 0, board.packedField(2, 0, false));
        for (int lane = 0; lane < 5; lane++)
            assertEquals(2 + lane, board.laneCells[lane][1]);
        assertEquals(canvas.fieldAccess(canvas.stageTable, 0, 0, 0, null, false), board.gold[0]);
        // Spawn point 0 holds -1; spawn point 1 holds the four '^'-separated fields of wave row 1.
        assertEquals("an empty lane is spent", -1, GameBoard.spawners[0][0]);
        String[] wave = { "" };
        canvas.fieldAccess(canvas.waveTable, 1, 0, 0, wave, false);
        assertEquals(wave[0], GameBoard.spawners[1][1] + "^" + GameBoard.spawners[1][2] + "^" + GameBoard.spawners[1][3] + "^" + GameBoard.spawners[1][4]);
    }

    @Test
    public void b_cardsArePlacedOnTheGridForTheirCost() {
        int funds = board.gold[0];
        Emulator.press(54);
        assertEquals("right picks the shooter card", 1, board.cursorIndex);
        for (int lane = 1; lane <= 3; lane++) {
            Emulator.press(-5);
            assertEquals("fire arms the card", 1, board.cursorState);
            // The 8 key moves the grid cursor one lane down each pass, so shooters land in lanes
            // 1, 2 and 3.
            Emulator.press(56);
            if (lane == 1) {
                board.cells[1 * 7][1] = 1; // as loadMap blocks a cell
                Emulator.press(-5);
                assertEquals("a blocked cell takes no unit", canvas.stringAt(6, 6), board.message);
                board.cells[1 * 7][1] = 0;
            }
            Emulator.press(-5);
            assertEquals(41, board.cells[lane * 7][0]);
            assertEquals(funds -= cost(1), board.gold[0]);
            if (lane == 1) {
                Emulator.press(-5);
                assertEquals("a card cools down after use", canvas.stringAt(6, 2), board.message);
                assertEquals(0, board.cursorState);
            }
            // Waits out the card's cooldown before the next lane; the test expects 3.1 seconds to
            // be enough.
            Emulator.sleep(3100);
        }
        // Fire arms the shooter; fire again on lane 3, just filled, asks to overwrite.
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue("an occupied cell asks to overwrite", board.confirming);
        Emulator.press(-7);
        assertFalse(board.confirming);
        Emulator.press(-7);
        assertEquals("the right soft key cancels placing", 0, board.cursorState);
        assertEquals(funds, board.gold[0]);

        // 4 moves to the producer card, and three presses of 2 bring the cursor from lane 3 up to
        // lane 0.
        Emulator.press(52);
        Emulator.press(-5);
        Emulator.press(50);
        Emulator.press(50);
        Emulator.press(50);
        Emulator.press(-5);
        assertEquals("at " + board.placeCursor[0] + "," + board.placeCursor[1] + " card " + board.cursorIndex + " " + board.message + " cs " + board.cursorState, 50, board.cells[0][0]);
        assertEquals(funds -= cost(0), board.gold[0]);
        Emulator.press(54);
        // Fire on the shooter card now fails with message (6, 3), not the cooldown's (6, 2), and
        // nothing is armed.
        Emulator.press(-5);
        assertEquals(canvas.stringAt(6, 3), board.message);
        assertEquals(0, board.cursorState);
    }

    @Test
    public void d_producersPayAndOverwritingCostsTheCard() {
        int funds = board.gold[0];
        Emulator.waitFor("the producer's pay", () -> board.gold[0] > funds);
        assertEquals(funds + 25, board.gold[0]);
        Emulator.waitFor("funds for a shooter", () -> board.gold[0] >= cost(1));
        // 8 moves the cursor onto lane 1's shooter; fire asks to overwrite, and a second fire pays
        // the full cost again.
        Emulator.press(-5);
        Emulator.press(56);
        int before = board.gold[0];
        Emulator.press(-5);
        assertTrue(board.confirming);
        Emulator.press(-5);
        assertFalse(board.confirming);
        assertEquals(41, board.cells[1 * 7][0]);
        assertEquals(before - cost(1), board.gold[0]);
    }

    @Test
    public void c_shootersKillTheEnemiesOfTheirLane() {
        // Runs before d; waits for a spawned enemy and records its hit points, unitData[0].
        Emulator.waitFor("an enemy", () -> enemies().size() > 0);
        Unit enemy = (Unit) enemies().elementAt(0);
        int hp = enemy.unitData[0];
        Emulator.waitFor("a shot", () -> GameBoard.effects.size() > 0);
        assertNotNull(GameBoard.effects.elementAt(0));
        Emulator.waitFor("a hit", () -> enemy.unitData[0] < hp || !GameBoard.allUnits.contains(enemy));
        // The first kill pauses for a tip; after fire the script waits for a key, and 5 returns to
        // play.
        Emulator.waitFor("the first kill's tip", () -> GameBoard.paused);
        Emulator.press(-5);
        Emulator.waitFor("the key wait", () -> GameBoard.lastKey != 0);
        Emulator.press(53);
        Emulator.waitFor("play again", () -> Emulator.boardState() == 6 && GameBoard.lastKey == 0);
    }
}
