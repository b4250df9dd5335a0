/*
 * Reads Tesseract's per-element results after recognition. readWords walks the result iterator and
 * records each element's text, confidence and bounding box. containsRejectChars flags texts
 * containing E or F.
 */
package com.ixtazo.mn.yhp.ocr.recognize.tess;

import android.graphics.Rect;

import com.ixtazo.mn.yhp.ocr.model.RecognizedBox;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;
import java.util.List;

public class TessResultReader {
    public static List<RecognizedBox> readWords(String fileName, TessBaseAPI tessBaseAPI) {
        List<RecognizedBox> boxes = new ArrayList<>();
        try {
            if (tessBaseAPI != null) {
                // Level 4 is Tesseract's symbol level, so each box is one character.
                ResultIterator ri = tessBaseAPI.getResultIterator();
                ri.begin();
                do {
                    double score = ri.confidence(4);
                    String text = ri.getUTF8Text(4);
                    int[] cs = ri.getBoundingBox(4);
                    // getBoundingBox gives left, top, right and bottom, which match android Rect's
                    // constructor order, so width() is right minus left.
                    boxes.add(new RecognizedBox(text, score, new Rect(cs[0], cs[1], cs[2], cs[3])));
                } while (ri.next(4));
                ri.delete();
            }
            // clear() drops the engine's results, so a second call without a new image finds
            // nothing.
            tessBaseAPI.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return boxes;
    }

    public static boolean containsRejectChars(String text) {
        return text.contains("E") || text.contains("F");
    }
}
