/*
 * Pixel helpers for Android bitmaps: a width ratio, white-column edge scans, rectangular crops,
 * grey-level binarization and recycling. The two edge scans test pixels through isColorSimilar.
 * Both crop methods draw a source rectangle onto a new RGB_565 bitmap through a Canvas, and return
 * null when anything inside throws. No state is kept between calls, so the methods can be called
 * in any order.
 */
package com.ixtazo.mn.jpq.vision;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapProcessor {

    /**
     * Returns 0 when the source is not wider than the target. Otherwise it returns the integer
     * quotient minus one, with a floor of 1. For example, 1000 over 300 gives 3 - 1 = 2, and 500
     * over 300 gives 0, which is raised to 1.
     */
    public int computeSampleSize(int srcWidthPx, int dstWidthPx) {
        int value1 = 0;
        if (srcWidthPx > dstWidthPx) {
            value1 = srcWidthPx / dstWidthPx;
            value1 = value1 - 1;
            if (value1 <= 0) {
                value1 = 1;
            }
        }
        return value1;
    }


    // The colour argument is ignored; columns are matched against white.
    public int findLeftEdge(Bitmap bmp, int inColor, int scanY) {
        int result = 0;
        int xNew = 1;
        final int H = bmp.getHeight();
        int y1 = H - 1;
        int thresh = 20;
        final int W = bmp.getWidth();
        // Tests column x at two rows, scanY and the bottom row, and returns the first x where both
        // pixels are near white. If no column matches, the last pass returns 1 rather than 0; only
        // a zero-width bitmap reaches the final return of 0.
        for (int x = 0; x < W; ++x) {
            int outColor = bmp.getPixel(x, scanY);
            int outColor1 = bmp.getPixel(x, y1);
            if (isColorSimilar(16777215, outColor, thresh) && isColorSimilar(16777215, outColor1, thresh)) {
                result = x;
                return result;
            }
            if ((x + 1) >= W) {
                result = xNew;
                return result;
            }
        }
        return result;
    }

    /**
     * Each ratio divides the bitmap size rather than scaling it: with height 1000 and topPer 4,
     * the crop starts at row 250. A non-positive lftPer or topPer leaves that edge at 1, and a
     * non-positive rgtPer puts the right edge at width minus the left edge. The int casts truncate
     * the float edges, and a crop with no width or height throws inside the try, so null is
     * returned.
     */
    public Bitmap cropByRatio(Bitmap srcBmp, float lftPer, float topPer, float rgtPer, float btmPer) {
        try {
            float top = 1.0f;
            float btm = 1.0f;
            float lft = 1.0f;
            float rgt = 1.0f;

            if (topPer > 0) {
                top = srcBmp.getHeight() / topPer;
            }
            btm = srcBmp.getHeight() / btmPer;

            if (lftPer > 0) {
                lft = srcBmp.getWidth() / lftPer;
            }
            if (rgtPer > 0) {
                rgt = srcBmp.getWidth() / rgtPer;
            } else {
                rgt = srcBmp.getWidth() - lft;
            }
            Rect inR = new Rect((int) lft, (int) top, (int) rgt, (int) btm);
            Paint paint = new Paint();
            // RGB_565 stores no alpha, so the cropped copy is opaque whatever the source alpha
            // was.
            Bitmap rstBmp = Bitmap.createBitmap(inR.width(), inR.height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(rstBmp);
            canvas.drawBitmap(srcBmp, inR, new Rect(0, 0, rstBmp.getWidth(), rstBmp.getHeight()), paint);
            return rstBmp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new ARGB_4444 bitmap in which every pixel is pure black or pure white and keeps its
     * alpha; the source bitmap is only read.
     */
    public Bitmap binarize(Bitmap bmpOriginal, int limit) {
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        int size = width * height;
        int[] pixelData = new int[size];
        bmpOriginal.getPixels(pixelData, 0, width, 0, 0, width, height);
        int grey = 0;
        int color = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = i * width + j;
                color = pixelData[index];
                // The arithmetic shift sign-extends alphas of 128 and up, so 0xFF becomes -1.
                // Color.argb shifts the value left by 24 again, which restores the original alpha
                // byte.
                int alpha = (color & 0xFF000000) >> 24;
                int red = (color & 0x00FF0000) >> 16;
                int green = (color & 0x0000FF00) >> 8;
                int blue = color & 0x000000FF;
                // Integer luma: the weights 77 + 151 + 28 sum to 256, so >> 8 divides by 256, and
                // white gives (255 * 256) >> 8 = 255. Values at or below limit turn black and the
                // rest turn white.
                int result = (red * 77 + green * 151 + blue * 28) >> 8;
                if (result <= limit) {
                    grey = 0;
                } else {
                    grey = 255;
                }
                pixelData[index] = Color.argb(alpha, grey, grey, grey);
            }
        }
        Bitmap returnBitmap = Bitmap.createBitmap(pixelData, width, height, Bitmap.Config.ARGB_4444);
        return returnBitmap;
    }

  /**
   * Edges are pixel coordinates with the right and bottom edges exclusive, as in Rect. A reversed
   * or empty rectangle makes createBitmap throw inside the try, and null is returned.
   */
  public Bitmap cropRegion(Bitmap bmpOriginal, int lefPxl, int topPxl, int rghPxl, int bomPxl) {
        try {
            Rect inR = new Rect(lefPxl, topPxl, rghPxl, bomPxl);
            Paint paint = new Paint();
            Bitmap rstBmp = Bitmap.createBitmap(inR.width(), inR.height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(rstBmp);
            canvas.drawBitmap(bmpOriginal, inR, new Rect(0, 0, rstBmp.getWidth(), rstBmp.getHeight()), paint);
            return rstBmp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void recycleBitmap(Bitmap bmpReformed) {
        if (null != bmpReformed && !bmpReformed.isRecycled()) {
            bmpReformed.recycle();
        }
    }

 /**
  * Each colour channel of the sample must lie strictly inside (aim - thresh, aim + thresh), and
  * alpha is not compared. With white and thresh 20, every channel must be 236 or more.
  */
 public boolean isColorSimilar(int aimColor, int samColor, int thresh) {
        int redAim = Color.red(aimColor);
        int greAim = Color.green(aimColor);
        int bluAim = Color.blue(aimColor);
        int redSam = Color.red(samColor);
        int greSam = Color.green(samColor);
        int bluSam = Color.blue(samColor);
        boolean red = (redSam < (redAim + thresh)) && (redSam > (redAim - thresh));
        boolean green = (greSam < (greAim + thresh)) && (greSam > (greAim - thresh));
        boolean blue = (bluSam < (bluAim + thresh)) && (bluSam > (bluAim - thresh));
        return red && green && blue;
    }

    // The colour argument is ignored; columns are matched against white.
    public int findRightEdge(Bitmap bmp, int outColor, int scanY) {
        int inRstX = 0;
        final int H = bmp.getHeight();
        int y1 = H - 1;
        final int W = bmp.getWidth();
        // Walks from the rightmost column leftward with the same two-row white test as
        // findLeftEdge. Column 0 is never tested, and 0 is returned when no column matches.
        for (int x = W - 1; x > 0; --x) {
            int inColor = bmp.getPixel(x, scanY);
            int inColor1 = bmp.getPixel(x, y1);
            int thresh = 20;
            if (isColorSimilar(16777215, inColor, thresh) && isColorSimilar(16777215, inColor1, thresh)) {
                inRstX = x;
                break;
            }
        }
        return inRstX;
    }

}
