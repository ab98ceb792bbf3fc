package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With sound on: the music of the title and of play; hiding the game in play freezes the board
 * and its clocks until '#'; the volume of the pause menu. The music's player is created here even
 * without a MIDI device (MicroEmulator only logs that it cannot play), so only its presence is
 * checked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HidePauseTest {
    static final int WAVE_CLOCK = 18, CARD_CLOCK = 23; // spawn point 0, card slot 0
    static GameCanvas canvas;
    static GameBoard board;

    @BeforeClass
    public static void startWithSound() {
        canvas = Emulator.start();
        // The left soft key answers the sound question with sound on; the other tests answer -7
        // and play silent.
        Emulator.press(-6);
        // Waiting for the jingle first lets the first test check that it is closed again before
        // the title music.
        Emulator.waitFor("the logo's jingle", () -> canvas.jinglePlayer != null);
        Emulator.waitFor("the title menu", () -> canvas.gameState == 100 && canvas.loadProgress <= 0);
    }

    static Player music() {
        try {
            // The music player is a private static field; null means no music is playing.
            Field field = GameCanvas.class.getDeclaredField("player");
            field.setAccessible(true);
            return (Player) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Pixels of the given colour in a frame painted now. */
    static int pixels(int colour) {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int c : rgb)
            if ((c & 0xFFFFFF) == colour)
                n++;
        return n;
    }

    @Test
    public void a_theTitleAndPlayHaveMusicAfterTheJingle() {
        // setState(100) starts the title music just after the state changes.
        Emulator.waitFor("the title music", () -> music() != null);
        assertNull("the jingle is closed", canvas.jinglePlayer);
        board = Emulator.newGame();
        assertNotNull(music());
    }

    @Test
    public void b_hidingFreezesTheBoardUntilHash() {
        Emulator.press(-5); // the producer card
        Emulator.press(-5); // placed at the grid cursor
        Emulator.waitFor("the producer", () -> board.items.size() > 1);
        Turret producer = (Turret) board.items.lastElement();
        assertEquals(50, producer.getType());
        for (int round = 0; round < 2; round++) { // twice: each hide holds the producer afresh
            // Read before hiding, so the shift below measures only what showNotify adds to the
            // producer's next pay.
            long due = producer.lastShotTime;
            Main.instance.pauseApp();
            assertTrue(canvas.paused);
            assertNull(music());
            // pressStart records when the hold began; showNotify is expected to push the pay time
            // by the time since then.
            long wave = Clock.elapsed(WAVE_CLOCK), card = Clock.elapsed(CARD_CLOCK), held = producer.pressStart;
            assertTrue("the producer holds", held != 0);
            Emulator.sleep(400);
            assertEquals(wave, Clock.elapsed(WAVE_CLOCK));
            assertEquals(card, Clock.elapsed(CARD_CLOCK));
            assertTrue("the paused screen's lines", pixels(0xFFFFFF) > 0);
            assertTrue("the board behind them: grass and the producer", pixels(0x338A33) > 0 && pixels(0xE0A020) > 0);

            // The canvas is shown again. Not through startApp: MicroEmulator's setCurrent of the
            // canvas that is already current queues a hideNotify after its showNotify.
            long before = System.currentTimeMillis();
            canvas.showNotify();
            long after = System.currentTimeMillis();
            long shift = producer.lastShotTime - due;
            // before - held and after - held bound the hidden time, as showNotify runs between the
            // two readings.
            assertTrue("the producer's pay moves by the hidden time: " + shift, shift >= before - held && shift <= after - held);
            assertTrue("still paused until '#'", canvas.paused);
            // Key '#' is the only way out of the hidden pause; showNotify alone leaves the game
            // paused.
            Emulator.press(35);
            assertFalse(canvas.paused);
            assertNotNull("the music plays again", music());
            Emulator.sleep(200);
            // After 200 ms of play the wave clock must have moved past its frozen value.
            assertTrue(Clock.elapsed(WAVE_CLOCK) > wave);
        }
    }

    @Test
    public void c_volumeZeroInThePauseMenuStopsTheMusic() {
        Emulator.press(-6);
        Emulator.waitFor("the pause menu", () -> Emulator.boardState() == 14 && board.state == 3);
        Emulator.press(56);
        Emulator.press(-5);
        assertEquals("the volume screen", 5, board.state);
        for (int i = 0; i < 5; i++)
            Emulator.press(52);
        assertEquals(0, GameCanvas.volumeLevel);
        assertFalse(GameCanvas.soundOn);
        assertNull(music());
        // Key '6' raises the volume again, turning sound and the music back on.
        Emulator.press(54);
        assertTrue(GameCanvas.soundOn);
        assertNotNull(music());
        // The first right soft key leaves the volume screen for the pause menu, the second resumes
        // play.
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitFor("play", () -> Emulator.boardState() == 6);
    }
}
