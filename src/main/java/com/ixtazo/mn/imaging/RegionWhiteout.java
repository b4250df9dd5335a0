package com.ixtazo.mn.imaging;

import android.graphics.Bitmap;
import android.util.Log;

public class RegionWhiteout {
    private static int WHITE_MASK = 0xFFFFFF;

    /**
     * Returns a mutable ARGB_8888 copy of src with the rectangle at (x, y), width by height,
     * painted opaque white. The src bitmap is not written to. Pixels outside the bitmap are
     * skipped, so the rectangle may extend past any edge. A zero or negative width or height
     * leaves the copy unchanged.
     */
    public static Bitmap whiteout(int x, int y, int width, int height, Bitmap src) {
        int i = 0;
        int j = 0;
        Bitmap result = null;
        try {
            result = src.copy(Bitmap.Config.ARGB_8888, true);
            for (i = x; i < x + width; i++) {
                for (j = y; j < y + height; j++) {

                    if (j < 0 || j >= src.getHeight()) {
                        continue;
                    }
                    if (i < 0 || i >= src.getWidth()) {
                        continue;
                    }

                    // WHITE_MASK holds only the RGB bits; OR-ing in 0xFF000000 adds full alpha,
                    // giving 0xFFFFFFFF.
                    result.setPixel(i, j, WHITE_MASK | 0xFF000000);
                }
            }
            return result;
        } catch (Exception e) {
            // Logs the bitmap size, the requested rectangle and the loop position. The method then
            // returns whatever result holds, which is null if the copy itself threw.
            Log.e("超出边界", src.getHeight() + "," + src.getWidth() + "-" + x + "," + y + "," + width + "," + height + "-" + e + "-" + i + "," + j);
        }
        return result;
    }


}
