/*
 * Draws on-screen text in two ways: paintAll shows each of five messages from messages[] at a
 * position read from its row in slots, and paint shows one centred message in a band near the top.
 * timer drops by one per paint call, so the centred message lasts that many painted frames; reset
 * hides every slot and stops it.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Banner {
    public static short[][] slots = new short[5][5];
    public static String[] messages = new String[5];
    static {
        for ( int i = 0; i < 5; i++ ) {
            slots[i][1] = (short) ( GameCanvas.screenHeight / 3 );
            slots[i][3] = 5;
            slots[i][4] = 0;
        }
    }
    public static short timer = -1;
    public static String currentMessage = "";

    public static void paintAll(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < 5; i++) {
            // Text is always drawn in the fixed colour; the grey level is not used.
            final int color = 0x56C0E3;
            // A slot shows only while slots[i][1] is below a third of the screen height, and its y
            // is measured up from the bottom; the static block and reset set it to exactly that
            // third, which keeps it hidden.
            if (slots[i][1] < GameCanvas.screenHeight / 3)
                Main.canvas.drawStyledText(g, slots[i][0], GameCanvas.screenHeight - slots[i][1], messages[i], 2, 0, 3, color, 0);
            else
                slots[i][4] = 0;
        }
    }

    public static void paint(Graphics g) {
        if ( timer > 0 ) {
            tick();
            g.setColor(0);
            g.setClip(0, 20, Main.canvas.screenWidth, Main.canvas.lineHeight);
            g.fillRect(0, 20, Main.canvas.screenWidth, Main.canvas.lineHeight);
            // Centres by halving the leftover width: a 240-wide screen and 100-wide text give x =
            // 70.
            Main.canvas.drawColorText(g, currentMessage, ( Main.canvas.screenWidth - Main.canvas.textWidth(currentMessage, true) ) >> 1, 20, 0, -1, 0, 0);
        } else {
            timer = -1;
        }
    }

    private static void tick() {
        timer--;
    }

    public static void reset() {
        for ( int i = 0; i < 5; i++ )
            slots[i][1] = (short) ( GameCanvas.screenHeight / 3 );
        timer = -1;
    }
}
