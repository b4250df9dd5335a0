package com.ixtazo.mn.yhp.ocr.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;

/**
 * Reads the card characters of a cropped card strip with the Tesseract model of one game:
 * binarize, blank the left margin, then CardOcr's recognition and per-service fixes.
 */
public class OcrEngine {
    private CardOcr cardOcr;
    private CardRecognizer preprocessor;

    /** language: the traineddata name, e.g. "djl_new_jj". */
    public OcrEngine(String language, Context context) {
        cardOcr = new CardOcr(language, context);
        preprocessor = new CardRecognizer();
    }

    /**
     * The characters read from bmp ("" when it is 14 px or less on a side): it is binarized at
     * threshold, its first margin columns are blanked white, and the text is read for the region
     * type ("sp" the own hand, "left", "right", "pop", ...). format goes to CardOcr's post-processing.
     */
    public String recognize(Bitmap bmp, String type, int threshold, int format, int margin) {
        if (bmp == null || bmp.getWidth() <= 14 || bmp.getHeight() <= 14) {
            return "";
        }
        Bitmap binary = preprocessor.binarize(bmp, threshold);
        if (margin > 0) {
            binary = cardOcr.blankRegion(0, 0, margin, binary.getHeight(), binary);
        }
        String text = cardOcr.recognizeCardAlt(binary, type, binary.getWidth(), 0, format, 0);
        binary.recycle();
        return text;
    }
}
