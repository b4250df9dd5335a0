/*
 * Saves a recognized image and logs the result. The folder is built from type, code length and
 * code, so "A1" of type "x" goes under "octxt/p1/x/2/A1/". An empty code is not logged.
 */
package com.ixtazo.mn.yhp.ocr.recognize3;

import android.graphics.Bitmap;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr.image.filter.BitmapMatUtil;

public class OcrDebugLog {
    public static void saveDebugImage(Bitmap bitmap, String recognizedCode, String imageType) {
        BitmapMatUtil.saveBitmap(bitmap, "octxt/p1/" + imageType + "/" + recognizedCode.length() + "/" + recognizedCode + "/");
        logDebugText(recognizedCode, imageType, bitmap.getWidth());
    }

    public static void logDebugText(String recognizedCode, String imageType, int width) {
        if (recognizedCode.length() > 0) {
            Logger.writeLog("debug-" + imageType + "=" + recognizedCode + "-Len=" + recognizedCode.length() + "-W=" + width);
        }
    }
}
