/*
 * Rotates bitmaps and joins two bitmaps side by side on a white canvas. Both join methods draw the
 * first bitmap at the left and the second starting at its right edge. The canvas is their widths
 * plus 2 wide and takes the second bitmap's height and config, so a taller first bitmap is
 * clipped. The two differ only in which bitmap is shifted down by top.
 */
package com.ixtazo.mn.yhp.service.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

public class BitmapTransformer {
    /**
     * 旋转图片
     */
    public static Bitmap rotate(Bitmap bm, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // The result is sized to the rotated bounds, so 90 degrees swaps width and height.
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
        return bm;
    }

    public static Bitmap joinVertically(Bitmap bitmapTop, Bitmap bitmapBottom, int top) {
        int w = bitmapTop.getWidth() + bitmapBottom.getWidth() + 2;
        int h = bitmapBottom.getHeight();

        Bitmap dst = Bitmap.createBitmap(w, h, bitmapBottom.getConfig());
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmapTop, 0, top, null);
        canvas.drawBitmap(bitmapBottom, bitmapTop.getWidth(), 0, null);
        return dst;
    }

    public static Bitmap joinHorizontally(Bitmap src, Bitmap dest, int top) {
        int w = src.getWidth() + dest.getWidth() + 2;
        int h = dest.getHeight();

        Bitmap dst = Bitmap.createBitmap(w, h, dest.getConfig());
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(dest, src.getWidth(), top, null);
        return dst;
    }
}
