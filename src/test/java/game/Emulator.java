package game;

import static org.junit.Assert.assertTrue;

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
        waitFor("the sound question", () -> Main.canvas != null && Engine.engineState == 2);
        return Main.canvas;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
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

    /** Holds the key for a few frames, as a person does, then lets it go. */
    static void press(int key) {
        Main.canvas.keyPressed(key);
        sleep(120);
        Main.canvas.keyReleased(key);
        sleep(150);
    }

    /** From the start of the MIDlet to the title menu, answering the sound question. */
    static GameCanvas toTitle(int soundAnswer) {
        GameCanvas canvas = start();
        press(soundAnswer);
        waitFor("the title menu", () -> canvas.gameState == 100 && canvas.fadeLevel <= 0);
        return canvas;
    }
}
