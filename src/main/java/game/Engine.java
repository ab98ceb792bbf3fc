package game;

import javax.microedition.lcdui.Graphics;

/**
 * Owns the screen before the title loads. State 0 is a splash that moves on by itself to state 2,
 * the sound question. State 1 is the logo shown while the jingle plays, and it clears ready when it
 * is over. State 3 is the exit screen, painted in the canvas's state 66. GameCanvas reads every key.
 */
public class Engine {
    public static int engineState = 0;
    // ready stays false until the constructor runs, because the canvas may paint before that.
    public static boolean ready = false;
    public static boolean newGame;
    public static boolean loaded;
    public static boolean musicOn;

    private final GameCanvas canvas;
    private String[] lines;
    private int ticks;

    /**
     * w and h are not kept: the canvas starts its thread before it goes full screen, so the
     * drawing reads the canvas's current size instead.
     */
    public Engine(int w, int h, GameCanvas canvas) {
        this.canvas = canvas;
        ready = true;
        this.load();
    }

    public static void changeState(int s) {
        engineState = s;
        // Clearing loaded makes the next tick rebuild the text for the new state.
        loaded = false;
    }

    /**
     * The splash and the question hold their text, wrapped at '^' like the canvas's own question
     * screen. The splash shows the first line of the About text. The other states hold nothing.
     */
    private void load() {
        this.ticks = 0;
        this.lines = null;
        if (GameCanvas.strings != null && ( engineState == 0 || engineState == 2 )) {
            final String s = engineState == 0 ? this.canvas.lineAt(GameCanvas.strings[3], 0) : this.canvas.lineAt(GameCanvas.strings[4], 6);
            // The wrap width keeps 10 px on each side: 220 px on a 240 px screen.
            this.lines = this.canvas.wrapByChar(s, '^', GameCanvas.screenWidth - 20);
        }
        loaded = true;
    }

    /**
     * A tick is one 50 ms frame: the splash lasts 2 seconds and the logo 3. A state entered from
     * outside, with loaded cleared, sets itself up before its ticks are counted.
     */
    public void tick() {
        if (!loaded) {
            this.load();
        }
        ++this.ticks;
        // Ticks rise before the test, so the splash leaves on the 41st tick, just over 2 seconds.
        if (engineState == 0 && this.ticks > 40) {
            changeState(2);
            // Loading here also resets ticks. Without it, this frame would paint the splash text
            // under the question's soft labels.
            this.load();
        } else if (engineState == 1 && this.ticks > 60) {
            // The state stays 1 and ticks keep counting, so ready is cleared again on every later
            // tick.
            ready = false;
        }
    }

    public void reset() {
        this.lines = null;
        loaded = false;
    }

    public void paint(Graphics g) {
        if (GameCanvas.strings == null) {
            return;
        }
        // The exit screen has only the soft labels, white on the canvas's black.
        if (engineState == 3) {
            this.drawLabels(g, 0, 1, 16777215);
            return;
        }
        final String[] lines = this.lines;
        if (lines == null) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        final int lineHeight = this.canvas.lineHeight;
        // The block starts its own full height above the middle, so it ends there: 3 lines of 16
        // px on a 320 px screen start at y 112. Text too tall for that is kept half a line below
        // the top.
        int y = (GameCanvas.screenHeight >> 1) - lines.length * lineHeight;
        if (y < lineHeight / 2) {
            y = lineHeight / 2;
        }
        for (int i = 0; i < lines.length; ++i) {
            this.canvas.drawStyledText(g, GameCanvas.screenWidth >> 1, y + i * lineHeight, lines[i], 2, 17, 0, 0, 0);
        }
        if (engineState == 2) {
            this.drawLabels(g, 4, 5, 0);
        }
    }

    // Soft labels are lines of strings[5], set in the bottom corners.
    private void drawLabels(Graphics g, int left, int right, int color) {
        this.canvas.drawStyledText(g, 0, GameCanvas.screenHeight, this.canvas.lineAt(GameCanvas.strings[5], left), 2, 32, 0, color, 0);
        this.canvas.drawStyledText(g, GameCanvas.screenWidth, GameCanvas.screenHeight, this.canvas.lineAt(GameCanvas.strings[5], right), 2, 34, 0, color, 0);
    }
}
