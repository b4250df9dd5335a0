/*
 * Probes Bitmap pixel colours through CardRecognizer.isColorMatch. The two scans look for the
 * first near-white pixel within tolerance 20, and isPixelMatch tests one pixel within tolerance
 * 25.
 */
package com.ixtazo.mn.yhp.service.tools;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.image.CardRecognizer;

public class PixelScanner {

    protected CardRecognizer cardMatcher = new CardRecognizer();

    /**
     * 扫描指定行，返回第一个与白色匹配的像素的X轴值，未找到时返回1
     */
    public int findFirstColumn(Bitmap img, int y) {
        // A width of 0 skips the loop and returns 0, and a y outside the bitmap makes getPixel
        // throw IllegalArgumentException.
        int w = img.getWidth();
        int x=0;
        while(x<w){
            if (cardMatcher.isColorMatch(0xFFFFFF, img.getPixel(x, y), 20)) {
                return x;
            }
            if (++x >= w) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * 扫描指定列，返回第一个与白色匹配的像素的Y轴值，未找到时返回1
     */
    public int findFirstRow(Bitmap img, int x) {
        int h = img.getHeight();
        int y=0;
        while(y<h){
            if (cardMatcher.isColorMatch(0xFFFFFF,img.getPixel(x, y),20)) {
                return y;
            }
            if (++y >= h) {
                return 1;
            }
        }
        return 0;
    }

    public Boolean isPixelMatch(Bitmap img, int color, int x, int y) {
        return cardMatcher.isColorMatch(color,img.getPixel(x, y),25);
    }

}
