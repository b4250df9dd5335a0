/*
 * Measures the captured bitmap against a 1280x720 base and fills a fixed set of layout constants
 * when the class name matches Child_GzService. It then packs seven integer settings into an array,
 * passes everything to that service's applyLayout, and prints a summary line. The scale factors
 * are computed first because veda[0] and cleft are multiplied by acleft. The MyApp.counterY shift
 * runs after the constants, so it adjusts the startX that was chosen.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GzService;

/**
 * 按服务类名计算Gz服务的布局参数并交给对应服务
 */
public class GzLayout {
    public static void applyLayout(Bitmap bitmap, String className, String roi, String actKey,
                                   Service service) {
        float spTop = 0, spLeft = 0, acleft = 0, cleft = 0,
                cbottom = 0, cRadios = 0, ctop = 0;
        float zoomR = 0, cRadiosWide = 0, distance = 0, SharedWide = 0;
        double virH = 0, virW = 0;
        int startX = 0, SharedZoom = 0;
        int col = 0, row = 0;
        int cSpeed = 0, holdSpeed = 0;
        float[] veda = {0, 0, 0, 0, 0, 0};
        // virW and virH are the bitmap size relative to 1280x720, so a 2400x1080 bitmap gives virW
        // 1.875 and virH 1.5.
        virW = bitmap.getWidth() / 1280.0;
        virH = bitmap.getHeight() / 720.0;
        int screenHeight = bitmap.getHeight();
        // newWidth is the width a 16:9 image of this height would have, so acleft is 1 on a 16:9
        // bitmap and above 1 on a wider one: 1080 high gives newWidth 1920, and 2400 / 1920 =
        // 1.25.
        float newWidth = screenHeight / (float) 720 * (float) 1280;
        acleft = (float) ((float) bitmap.getWidth() / newWidth);

        // This check matches by substring, while the call below needs the exact name; any other
        // name keeps every value at zero and gets no call.
        if (className.contains("Child_GzService")) {
            veda = new float[]{7.5f * acleft , 13, 1.2f, 2.2f, 76, 110};
            spLeft = 1.2f;
            spTop = (float) 1.6;
            ctop = 12.6f;
            cleft = 6.5f  * acleft;
            cbottom = (float) 2.02;

            cRadios = 40;
            zoomR = 44;
            cRadiosWide = 320;
            distance = 155;
            startX = 960;
            SharedZoom = 72;
            SharedWide = 32;

        }
        // For example, startX 960 becomes 920 when counterY is 1.
        if (MyApp.counterY == 1) {
            startX = startX - 40;
        }

        int dianshu = 1;
        int originalX = 0, originalY = 0, BigW = 170, BigH = 180;
        originalY = 0;
        originalX = 0;
        BigW = 170;
        BigH = 180;
        cSpeed = 15;
        holdSpeed = 255;
        dianshu = 1;
        if (className.contains("Child_GzService")) {
            cSpeed = 20;
            holdSpeed = 255;
            dianshu = 1;
            originalX = 0;
            BigW = 185;
            BigH = 180;
        }

        int[] ChildxymjInes = {originalX, originalY, BigW, BigH, cSpeed, holdSpeed, dianshu};

        // The cast throws ClassCastException if the service passed in is not a Child_GzService,
        // even when the name matches.
        if (className.equals("Child_GzService")) {
            ((Child_GzService) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        }

        System.out.println(className + "，spTop=" + spTop + "，ctop=" + ctop + "，cbottom=" + cbottom + "，cleft=" + cleft + ",acleft=" + acleft + ", virH=" + virH + "," + ChildxymjInes[2] + "," + ChildxymjInes[3]);
    }
}
