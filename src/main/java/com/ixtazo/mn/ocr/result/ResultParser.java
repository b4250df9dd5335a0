package com.ixtazo.mn.ocr.result;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.ixtazo.mn.yhp.ocr.model.RecognizedBox;

import java.util.ArrayList;
import java.util.List;

public class ResultParser {

    /**
     * Entries with "E" go through markWord with _10val as the height limit, all others through
     * mapCharacter; an empty list gives "".
     */
    public static String buildText(List<RecognizedBox> results, int minHeight, int minWidth, int _10val) {

        String result = "";

        for (RecognizedBox word : results) {

            String w = word.getText();
            float k = (float) word.getScore();
            Rect r = word.getBounds();

            if (CharSubstitutor.containsYouYuan(w)) {
                result += CharSubstitutor.markWord(k,w,r, _10val, minWidth);

            } else {
                result += CharSubstitutor.mapCharacter(k,w,r, minHeight , minWidth);
            }
        }

        return result;
    }

    public static List<RecognizedBox> extractWords(Bitmap bitmap,String traceTitile,TessBaseAPI tessAPI) {
        List<RecognizedBox> results = new ArrayList<>();

        if (bitmap == null || tessAPI == null ) return results;

        try {
            // tess 分词
            tessAPI.setImage(bitmap);

            // 检查是否含有文字
            String text = tessAPI.getUTF8Text().trim().replaceAll("\n", "").replaceAll(" ", "");
            if (text.length() > 0) {
                ResultIterator iter = tessAPI.getResultIterator();
                iter.begin();
                do {

                    // Level 4 is the symbol level, so each RecognizedBox holds a single character.
                    Rect rect = iter.getBoundingRect(4);
                    String w = iter.getUTF8Text(4);
                    float c = iter.confidence(4); //TessBaseapi.PageIteratorLevel.RIL_SYMBOL
                    results.add(new RecognizedBox(w, c, rect));

                } while (iter.next(4));
                iter.delete();
            }
            // Clearing runs in both branches; after an exception it is skipped and any partial
            // results are returned.
            tessAPI.clear(); //清除识别结果
        }catch (Exception e){
            e.printStackTrace();
        }

        return results;
    }
}
