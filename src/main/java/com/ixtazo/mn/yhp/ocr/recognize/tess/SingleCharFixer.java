package com.ixtazo.mn.yhp.ocr.recognize.tess;

import com.ixtazo.mn.yhp.ocr.model.RecognizedBox;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.List;

public class SingleCharFixer {
    /**
     * Decides what a one-character result becomes from its mean confidence. Above 75 it is kept.
     * If it contains E or F, it is kept above 25 and otherwise becomes "?". For the rest, 62 or
     * below gives "". Between 62 and 75 the symbol boxes are checked, and the result is mark only
     * if some box lies off the top and left edges and fits the size window; otherwise it is "!".
     */
    public static String fixSingleChar(String mark, double score, int w, int h, String fileName, TessBaseAPI tessBaseAPI) {
        if (((double) score) > 75.0d) {
            return mark;
        }
        try {
            if (TessResultReader.containsRejectChars(mark)) {
                if (((double) score) > 25.0d) {
                    return mark;
                }
                return "?";
            } else if (!(((double) score) > 62.0d)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        String text = "!";
        try {
            // readWords clears the engine's results, so this runs after recognition and consumes
            // them.
            List<RecognizedBox> boxes = TessResultReader.readWords(fileName, tessBaseAPI);
            if (boxes.size() > 0) {
                for (int i = 0; i < boxes.size(); i++) {
                    int left = boxes.get(i).getBounds().left;
                    int top = boxes.get(i).getBounds().top;
                    if (top > 0 && left > 0) {
                        int ww = boxes.get(i).getBounds().width();
                        int hh = boxes.get(i).getBounds().height();
                        // Example with w 60 and h 40: hh must exceed 15, be at least 29.6 and be
                        // under about 38.1, while ww must be over 11 and under 24.
                        if (ww < w && hh < h && ww > 11 && hh > 15 && ((double) hh) >= ((double) h) / 1.35d && ((double) hh) < ((double) h) / 1.05d && ((double) ww) < ((double) w) / 2.5d) {
                            text = mark;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
}
