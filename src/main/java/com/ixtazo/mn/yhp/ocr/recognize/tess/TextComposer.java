/*
 * Rebuilds recognized text from Tesseract's per-character boxes. Confident characters are kept.
 * Doubtful ones are replaced by a character or marker chosen from the box's size, position and
 * confidence against the line height, and weak ones become "^". An empty box list gives "&".
 */
package com.ixtazo.mn.yhp.ocr.recognize.tess;

import com.ixtazo.mn.yhp.ocr.model.RecognizedBox;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.List;

public class TextComposer {
    public static String composeText(String fileName, int w, int h, int pos, TessBaseAPI tessBaseAPI) {
        String text = "";
        try {
            List<RecognizedBox> boxes = TessResultReader.readWords(fileName, tessBaseAPI);
            if (boxes.size() > 0) {
                for (int i = 0; i < boxes.size(); i++) {
                    double fscore = (double) boxes.get(i).getScore();
                    String ftext = boxes.get(i).getText();
                    if (fscore > 85.0d) {
                        text = text + ftext;
                    } else if (fscore > 50.0d) {
                        int left = boxes.get(i).getBounds().left;
                        int top = boxes.get(i).getBounds().top;
                        // The limits 8 and 10 are the minimum width and height; the line height h
                        // is the reference height.
                        text += formatWord(pos, fscore, left, top, boxes.get(i).getBounds().width(), boxes.get(i).getBounds().height(), 8, 10, h, ftext);
                    } else {
                        text += "^";
                    }
                }
            } else {
                text = "&";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Sorts a box into one of four cases. Case 4, width or height at or under the limits, gives
     * "!". Case 1 sits on the top edge at confidence 70 or below and gives "$". Case 3 is a short,
     * low-confidence box right of rightPos and gives "，"; the callers here pass 0, so it never
     * occurs. Everything else is case 2.
     */
    public static String formatWord(int rightPos, double fscore, int left, int top, int ww, int hh, int limitW, int limitH, int standardH, String ftext) {
        int money = 1;
        if (ww <= limitW || hh <= limitH) {
            money = 4;
        } else if (top == 0) {
            if (fscore > 70.0d) {
                money = 2;
            } else {
                money = 1;
            }
        } else if (fscore < 70.0d && rightPos > 100 && ((double) hh) < ((double) standardH) / 1.8d && left > rightPos) {
            money = 3;
        } else {
            money = 2;
        }
        // Example with standardH 48: a height over 24 keeps the text; a height of 20 or less gives
        // "@", or "F" if the text has B; between these it gives "-" unless the text has E or F.
        if (money == 2) {
            if (hh > standardH / 2) {
                return ftext + "";
            } else if (!(hh > ((double) standardH) / 2.4d)) {
                return ftext.contains("B") ? "F" : "@";
            } else if (!TessResultReader.containsRejectChars(ftext)) {
                return "-";
            }
            return ftext + "";
        } else if (money == 4) {
            return "!";
        } else {
            if (money == 1) {
                return "$";
            }
            return "，";
        }
    }
}
