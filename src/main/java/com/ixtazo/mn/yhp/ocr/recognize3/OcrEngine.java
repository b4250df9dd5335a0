/*
 * Turns one cropped card region into a code. The image is filtered with an SP-style filter sized
 * by the configured plate width and the app scale, then read by a TessEngineLoader built for the
 * given language. The raw result is saved for debugging and then normalized. The constructor must
 * finish before recognition, since it creates the engine and sets the width.
 */
package com.ixtazo.mn.yhp.ocr.recognize3;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr.config.CardCodeNormalizer;
import com.ixtazo.mn.yhp.ocr.config.OcrRegionSize;
import com.ixtazo.mn.yhp.ocr.config.OcrSizeConfig;
import com.ixtazo.mn.yhp.ocr.image.filter.BitmapMatUtil;
import com.ixtazo.mn.yhp.ocr.image.filter.FilterRunner;
import com.ixtazo.mn.yhp.ocr.image.filter.SpImageFilter;
import com.ixtazo.mn.yhp.ocr.recognize.tess.TessEngineLoader;
import com.ixtazo.cardscan.service.ServiceStopper2;

public class OcrEngine {
    private Context context;
    private String dataPath = "";
    private TessEngineLoader engine;
    private int h = 150;
    private int w = 150;

    public OcrEngine(String language, Context context) {
        try {
            // TessEngineLoader handles its own setup failures, so the engine exists here even when
            // its language data still has to be downloaded.
            this.engine = new TessEngineLoader(language, context);
            this.dataPath = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            Logger.writeLog("tess init 0");
            // w feeds each filter call; h is read from the card width setting.
            this.w = OcrRegionSize.getPlateWidth(this.dataPath);
            int cardWidth = OcrSizeConfig.getCardWidth(this.dataPath);
            this.h = cardWidth;
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            // Failures here leave w at its default of 150.
            ServiceStopper2.stopAllServices(context);
        }
    }

    public String recognize(Bitmap cropedBitmap, String mark) {
        String recognizedCode = "";
        try {
            cropedBitmap = SpImageFilter.applySpFilter("", cropedBitmap, 0, 0, MyApp.scale, this.w);
            recognizedCode = this.engine.recognize(cropedBitmap, mark, "", 0, 0);
            // Debug output records the raw code, before normalization.
            OcrDebugLog.saveDebugImage(cropedBitmap, recognizedCode, mark);
            recognizedCode = CardCodeNormalizer.normalizeCardCode(recognizedCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If any step throws, the result is what was reached by then: "" before recognition, or
        // the unnormalized code if normalization fails.
        return recognizedCode;
    }


    /**
     * Like recognize, but the filter runner also gets dataPath, and the filtered image is saved
     * under "org/out/02/" plus mark before recognition.
     */
    public String recognizeWithDebugDump(Bitmap cropedBitmap, String mark) {
        String recognizedCode = "";
        try {
            cropedBitmap = FilterRunner.runSpFilter("", cropedBitmap, 0, 0, MyApp.scale, this.w, this.dataPath);
            BitmapMatUtil.saveBitmap(cropedBitmap, "org/out/02/" + mark);
            recognizedCode = this.engine.recognize(cropedBitmap, mark, "", 0, 0);
            OcrDebugLog.saveDebugImage(cropedBitmap, recognizedCode, mark);
            recognizedCode = CardCodeNormalizer.normalizeCardCode(recognizedCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recognizedCode;
    }
}
