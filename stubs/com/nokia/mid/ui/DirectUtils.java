// Stand-in for the Nokia UI API's DirectUtils, for building and running in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only getDirectGraphics is given here; Nokia's DirectUtils also has createImage methods.
 */
public class DirectUtils {
    /**
     * MIDP Sprite transforms, indexed by quarter turns counter-clockwise, plus 4 when the image is
     * flipped horizontally.
     */
    private static final int[] TRANSFORMS = { 0, 6, 3, 5, 2, 7, 1, 4 };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flip = ( manipulation & FLIP_HORIZONTAL ) != 0;
                int quarters = ( manipulation & 0x1FFF ) / 90;
                // A vertical flip is a horizontal flip turned by 180 degrees.
                if ( ( manipulation & FLIP_VERTICAL ) != 0 ) {
                    flip = !flip;
                    quarters += 2;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[( flip ? 4 : 0 ) + ( quarters & 3 )], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
