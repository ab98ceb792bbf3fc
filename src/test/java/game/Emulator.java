package game;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, on its 240 x 320 device,
 * and drives the real canvas with key presses.
 */
class Emulator {
    interface Condition {
        boolean holds();
    }

    static GameCanvas start() {
        Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "game.Main" });
        // Only returns once the canvas exists and the engine is in state 2, so the painting thread
        // never sees a null canvas.
        waitFor("the sound question", () -> Main.canvas != null && Engine.engineState == 2);
        // Headless MicroEmulator has no screen that paints; this one paints 20 frames a second.
        Thread screen = new Thread(() -> {
            Image frame = Image.createImage(240, 320);
            while (true) {
                Main.canvas.paint(frame.getGraphics());
                sleep(50);
            }
        });
        screen.setDaemon(true);
        screen.start();
        return Main.canvas;
    }

    static void waitFor(String what, Condition condition) {
        // Each wait gives up after 40 seconds; the failure message reports screen, engine state
        // and loading progress for diagnosis.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what + " (screen " + Main.canvas.gameState + ", engine " + Engine.engineState
                    + ", loading " + Main.canvas.loadProgress + ")", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A short tap: the game sees it once, on its next frame. The tap falls between two frames, as
     * the game's frame ends by clearing the input.
     */
    static void press(int key) {
        tap(key);
        // The game clears keyCode when its frame ends, so a changed value means the frame has read
        // the tap; 150 ms lets its effect settle.
        waitFor("the key to be read", () -> Main.canvas.keyCode != key);
        sleep(150);
    }

    /** The tap alone, for a key whose frame may be the game's last, so the release is never read. */
    static void tap(int key) {
        // Pressing only while the game thread sleeps keeps the frame-end clear from wiping the key
        // before any frame reads it.
        waitFor("the game to sleep between frames", () -> betweenFrames());
        Main.canvas.keyPressed(key);
        sleep(30);
        Main.canvas.keyReleased(key);
    }

    /** From the start of the MIDlet to the title menu, answering the sound question. */
    static GameCanvas toTitle(int soundAnswer) {
        GameCanvas canvas = start();
        press(soundAnswer);
        waitFor("the title menu", () -> canvas.gameState == 100 && canvas.loadProgress <= 0);
        return canvas;
    }

    static boolean betweenFrames() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = thread.getStackTrace();
            // The first thread with GameCanvas.run on its stack decides; it is between frames only
            // when timed-waiting in sleepFor, the frame called by run.
            for (int i = 0; i < stack.length; i++)
                if (stack[i].getMethodName().equals("run") && stack[i].getClassName().equals("game.GameCanvas"))
                    return thread.getState() == Thread.State.TIMED_WAITING && stack[i - 1].getMethodName().equals("sleepFor");
        }
        // No game thread yet counts as not between frames, so waitFor keeps polling.
        return false;
    }

    static int boardState() {
        return Main.canvas.stage.packedField(0, 0, false);
    }

    /** Chooses a title-menu action as a user does: down until it is selected, then fire. */
    static void choose(int action) {
        while (Main.canvas.choiceActions[Main.canvas.selectedIndex] != action)
            press(56);
        press(-5);
    }

    /** New game from the title, confirming each script dialog, until the board is in play. */
    static GameBoard newGame() {
        choose(0);
        waitFor("play", () -> {
            // Script dialogs pause the board; confirming each inside the condition lets the wait
            // last through any number of them.
            if (GameBoard.paused)
                press(-5);
            return Main.canvas.gameState == 101 && boardState() == 6 && !GameBoard.paused;
        });
        return Main.canvas.stage;
    }
}
