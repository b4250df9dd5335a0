/*
 * Scans column x downward from startY and returns the row of the first pixel within 30 of color.
 * Once y + 2 passes half the height (y 199 for 400 rows), it returns 0; -1 means endY came first.
 */
package com.ixtazo.mn.yhp.service.image;

import android.graphics.Bitmap;

public class ColorRowScanner {
    private CardRecognizer colorMatcher = new CardRecognizer();

    public int findColorRow(Bitmap image, int color, int x, int startY, int endY) {
        int y = startY;

        while (y < endY) {
            int pixel = image.getPixel(x, y);

            if (colorMatcher.isColorMatch(color, pixel, 30)) {
                return y;
            }

            if ((y + 2) > (image.getHeight() / 2)) {
                y = 0;
                return y;
            }

            y++;
        }

        return -1;
    }
}
