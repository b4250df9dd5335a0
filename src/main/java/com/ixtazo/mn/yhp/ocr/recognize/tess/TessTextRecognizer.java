/*
 * Runs Tesseract on a cropped bitmap and picks how to turn the raw text into a result. Text above
 * 90 confidence is returned as is. A single character goes to SingleCharFixer, and longer text is
 * rebuilt box by box by TextComposer. A null bitmap or engine, empty text, or any exception gives
 * "".
 */
package com.ixtazo.mn.yhp.ocr.recognize.tess;

import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

public class TessTextRecognizer {
    public static String recognizeRegion(Bitmap cropedBitmap, String fileName, TessBaseAPI tessBaseAPI, int pos) {
        String text = "";
        try {
            if (cropedBitmap != null) {
                int w = cropedBitmap.getWidth();
                int h = cropedBitmap.getHeight();
                if (tessBaseAPI != null) {
                    tessBaseAPI.setImage(cropedBitmap);
                    String txt = tessBaseAPI.getUTF8Text().trim();
                    double score = (double) tessBaseAPI.meanConfidence();
                    // Removes newlines and spaces, so "1 2\n3" becomes "123".
                    String cleaned = txt.replaceAll("\n", "").replaceAll(" ", "");
                    if (cleaned.length() > 0) {
                        text = score > 90.0d ? cleaned
                                : cleaned.length() == 1 ? SingleCharFixer.fixSingleChar(cleaned, score, w, h, fileName, tessBaseAPI)
                                : TextComposer.composeText(fileName, w, h, pos, tessBaseAPI);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
}
