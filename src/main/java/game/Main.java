/*
 * Entry point that shows the shared GameCanvas on start, passes start and pause on as show and
 * hide notifications, and lets quit end the app.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance = null;
    public static GameCanvas canvas = new GameCanvas();

    public Main() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showNotify();
    }
    public void pauseApp() {
        canvas.hideNotify();
    }
    public void destroyApp(boolean unconditional) {
    }
    /**
     * Relies on instance set by the constructor, and clears it afterwards.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
