// Stand-in for the Nokia UI API's DirectGraphics, for building and running in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage is declared here; Nokia's interface has more methods.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image flipped and then rotated counter-clockwise by the degrees in the low
     * bits of manipulation. An anchor of 0 means TOP|LEFT.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
