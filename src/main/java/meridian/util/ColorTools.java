/*
 * Blends two packed ARGB colors with the overlay formula: each color channel is mixed on its own,
 * and the destination channel picks a multiply-like or a screen-like curve, while alpha is
 * averaged.
 */
package meridian.util;

/**
 * Tools for managing and manipulating colors
 */
public class ColorTools {

    public static int overlayColorwithColor(int destination, int source) {
        int result = 0x00000000;
        int tempR = 0x00;
        int tempD = destination;
        int tempS = source;

        // RED
        tempD = (destination >> 16) & 0x000000FF;
        tempS = (source >> 16) & 0x000000FF;
        // Dark destination multiplies: destination 100 with source 200 gives 2*200*100/255 = 156.
        if (tempD < 128) {
            tempR = ((2 * tempS) * tempD) / 255;
        } else {
            // Light destination screens: destination 200 with source 100 gives 255 - 2*155*55/255
            // = 255 - 66 = 189.
            tempR = 255 - ((2 * (255 - tempS)) * (255 - tempD)) / 255;
        }
        result = result | ((tempR << 16) & 0x00FF0000);

        // GREEN
        tempD = (destination >> 8) & 0x000000FF;
        tempS = (source >> 8) & 0x000000FF;
        if (tempD < 128) {
            tempR = ((2 * tempS) * tempD) / 255;
        } else {
            tempR = 255 - ((2 * (255 - tempS)) * (255 - tempD)) / 255;
        }
        result = result | ((tempR << 8) & 0x0000FF00);

        // BLUE
        tempD = destination & 0x000000FF;
        tempS = source & 0x000000FF;
        if (tempD < 128) {
            tempR = ((2 * tempS) * tempD) / 255;
        } else {
            tempR = 255 - ((2 * (255 - tempS)) * (255 - tempD)) / 255;
        }
        result = result | tempR;

        // ALPHA
        tempD = destination >>> 24;
        tempS = source >>> 24;
        tempR = (tempD + tempS) / 2;
        result = result | ((tempR << 24) & 0xFF000000);

        return result;
    }

}
