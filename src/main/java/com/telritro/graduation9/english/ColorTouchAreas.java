/*
 * Checks red, then green, then blue, and returns false at the first channel whose absolute
 * difference exceeds tolerance; a difference equal to it still passes, e.g. 255 against 230 with
 * tolerance 25.
 */
package com.telritro.graduation9.english;

import android.graphics.Color;

public class ColorTouchAreas {

    /**
     * True when the red, green and blue parts of the two colors each differ by no more than
     * tolerance. Alpha is not compared.
     */
    public boolean closeMatch(int color1, int color2, int tolerance) {
        
        if (Math.abs(Color.red(color1) - Color.red(color2)) > tolerance) {
            return false;
        }
        if (Math.abs(Color.green(color1) - Color.green(color2)) > tolerance) {
            return false;
        }
        if (Math.abs(Color.blue(color1) - Color.blue(color2)) > tolerance) {
            return false;
        }
        
        return true;
        
    }

}
