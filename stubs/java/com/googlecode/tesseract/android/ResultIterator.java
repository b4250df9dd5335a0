// Stand-in for com.googlecode.tesseract.android.ResultIterator (tess-two): walks the words
// (level 3) or symbols (level 4) that Debian's tesseract reported in its hOCR output.
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultIterator {
    private static final Pattern WORD = Pattern.compile(
            "<span class='ocrx_word'[^>]*title='bbox (\\d+) (\\d+) (\\d+) (\\d+); x_wconf (\\d+)'[^>]*>(.*?)</span>\\s*(?=<span class='ocrx_word'|</span>)",
            Pattern.DOTALL);
    private static final Pattern SYMBOL = Pattern.compile(
            "<span class='ocrx_cinfo' title='x_bboxes (\\d+) (\\d+) (\\d+) (\\d+); x_conf ([0-9.]+)'>(.*?)</span>",
            Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private final List<Object[]> words = new ArrayList<>();
    private final List<Object[]> symbols = new ArrayList<>();
    private int index;

    ResultIterator(String hocr) {
        Matcher w = WORD.matcher(hocr);
        while (w.find()) {
            words.add(item(w, unescape(TAG.matcher(w.group(6)).replaceAll(""))));
        }
        Matcher s = SYMBOL.matcher(hocr);
        while (s.find()) {
            symbols.add(item(s, unescape(s.group(6))));
        }
    }

    private static Object[] item(Matcher m, String text) {
        return new Object[]{text, new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))}, Float.parseFloat(m.group(5))};
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private List<Object[]> items(int level) {
        return level == 4 ? symbols : words;
    }

    private Object[] current(int level) {
        List<Object[]> list = items(level);
        return index < list.size() ? list.get(index) : null;
    }

    public void begin() {
        index = 0;
    }

    /** Moves to the next element at the level; false when there is none. */
    public boolean next(int level) {
        if (index + 1 < items(level).size()) {
            index++;
            return true;
        }
        return false;
    }

    public String getUTF8Text(int level) {
        Object[] c = current(level);
        return c == null ? null : (String) c[0];
    }

    public float confidence(int level) {
        Object[] c = current(level);
        return c == null ? 0f : (Float) c[2];
    }

    /** left, top, right, bottom */
    public int[] getBoundingBox(int level) {
        Object[] c = current(level);
        return c == null ? new int[4] : ((int[]) c[1]).clone();
    }

    public Rect getBoundingRect(int level) {
        int[] b = getBoundingBox(level);
        return new Rect(b[0], b[1], b[2], b[3]);
    }

    public void delete() {
        words.clear();
        symbols.clear();
    }
}
