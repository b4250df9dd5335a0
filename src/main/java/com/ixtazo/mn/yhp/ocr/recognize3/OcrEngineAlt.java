/*
 * Offers three ways to turn a cropped card region into a code, using the plate height as the
 * filter size. Each method filters the bitmap in its own way and runs the result through one
 * shared TessEngineLoader. It saves the image and raw code for debugging, then returns the
 * normalized code. Unlike OcrEngine, mark is also passed to each filter. The constructor must run
 * first to create the engine and read the size settings.
 */
package com.ixtazo.mn.yhp.ocr.recognize3;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr.config.CardCodeNormalizer;
import com.ixtazo.mn.yhp.ocr.config.OcrRegionSize;
import com.ixtazo.mn.yhp.ocr.config.OcrSizeConfig;
import com.ixtazo.mn.yhp.ocr.image.filter.FilterRunner;
import com.ixtazo.mn.yhp.ocr.image.filter.OrgImageFilter;
import com.ixtazo.mn.yhp.ocr.image.filter.PopSpImageFilter;
import com.ixtazo.mn.yhp.ocr.recognize.tess.TessEngineLoader;
import com.ixtazo.cardscan.service.ServiceStopper2;

public class OcrEngineAlt {
    private Context context;
    private String dataPath = "";
    private TessEngineLoader engine;
    private int h = 150;
    private int w = 150;

    public OcrEngineAlt(String language, Context context) {
        try {
            this.engine = new TessEngineLoader(language, context);
            this.dataPath = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            Logger.writeLog("tess init 0");
            // w takes the plate height and is passed as the size to every filter; h takes the card
            // height setting.
            this.w = OcrRegionSize.getPlateHeight(this.dataPath);
            int cardHeight = OcrSizeConfig.getCardHeight(this.dataPath);
            this.h = cardHeight;
        } catch (Exception e) {
            // If setup throws, services are stopped, and w stays at 150 unless it was already set.
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    public String recognizeFiltered(Bitmap cropedBitmap, String mark) {
        String recognizedCode = "";
        try {
            // OrgImageFilter gets mark, the app scale and w.
            cropedBitmap = OrgImageFilter.applyOrgFilter(mark, cropedBitmap, 0, 0, MyApp.scale, this.w);
            recognizedCode = this.engine.recognize(cropedBitmap, mark, "", 0, 0);
            OcrDebugLog.saveDebugImage(cropedBitmap, recognizedCode, mark);
            // Normalization comes after the debug save, so saved folders hold the raw engine
            // output.
            recognizedCode = CardCodeNormalizer.normalizeCardCode(recognizedCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception at any step returns whatever was reached: "" before recognition, or the raw
        // code if normalization failed.
        return recognizedCode;
    }

    public String recognizeBinarized(Bitmap cropedBitmap, String mark) {
        String recognizedCode = "";
        try {
            // Only the filter differs from recognizeFiltered; recognition, debug saving and
            // normalization are the same.
            cropedBitmap = PopSpImageFilter.applyPopSpFilter(mark, cropedBitmap, 0, 0, MyApp.scale, this.w);
            recognizedCode = this.engine.recognize(cropedBitmap, mark, "", 0, 0);
            OcrDebugLog.saveDebugImage(cropedBitmap, recognizedCode, mark);
            recognizedCode = CardCodeNormalizer.normalizeCardCode(recognizedCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recognizedCode;
    }


    public String recognizeInverted(Bitmap cropedBitmap, String mark) {
        String recognizedCode = "";
        try {
            // The filter runner also receives dataPath, which the other two filters do not.
            cropedBitmap = FilterRunner.runOrgFilter(mark, cropedBitmap, 0, 0, MyApp.scale, this.w, this.dataPath);
            recognizedCode = this.engine.recognize(cropedBitmap, mark, "", 0, 0);
            OcrDebugLog.saveDebugImage(cropedBitmap, recognizedCode, mark);
            recognizedCode = CardCodeNormalizer.normalizeCardCode(recognizedCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recognizedCode;
    }
}
