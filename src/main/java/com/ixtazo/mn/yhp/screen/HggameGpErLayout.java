/*
 * Picks layout constants for one of two services by exact class name, builds the shared seven-int
 * array, and hands both to the matching service's applyLayout before printing the values. Only
 * Child_HggameGpErService scales cleft by acleft; the A1 variant uses a fixed cleft of 4. veda
 * stays all zero for both services. Unknown names keep zero constants and get no call.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameGpErService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameGpErA1Service;

/**
 * 按服务类名计算HggameGpEr类服务的布局参数并交给对应服务
 */
public class HggameGpErLayout {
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
        // This uses the same 1280x720 base as the other layout classes, so a 1920x1080 bitmap
        // gives virW and virH of 1.5 and an acleft of 1.
        virW = bitmap.getWidth() / 1280.0;
        virH = bitmap.getHeight() / 720.0;
        int screenHeight = bitmap.getHeight();
        float newWidth = screenHeight / (float) 720 * (float) 1280;
        acleft = (float) ((float) bitmap.getWidth() / newWidth);
        if (className.equals("Child_HggameGpErService")) {
            veda = new float[]{0, 0, 0, 0, 0, 0};
            spLeft = (float) 1.2;
            spTop = (float) 1.52;

            ctop = 3.6f;
            // With acleft 1.25 (a 2400x1080 bitmap), cleft is 3.75.
            cleft = 3 * acleft;
            cbottom = 2f;

            cRadios = 24;
            zoomR = 34;
            cRadiosWide = 216;
            distance = 140;
            startX = 900;
            SharedZoom = 52;
            SharedWide = 46;
        } else if (className.equals("Child_HggameGpErA1Service")) {
            veda = new float[]{0, 0, 0, 0, 0, 0};
            spLeft = (float) 1.2;
            spTop = (float) 1.541;
            ctop = 5;
            cleft = 4;
            cbottom = 2.4f;
            cRadios = 25;
            zoomR = 37;
            cRadiosWide = 225;
            distance = 140;
            startX = 820;
            SharedZoom = 58;
            SharedWide = 46;

        }
        // startX 900 becomes 860, or 820 becomes 780 for the A1 service.
        if (MyApp.counterY == 1) {
            startX = startX - 40;
        }


        int dianshu = 1;
        int originalX = 0, originalY = 0, BigW = 170, BigH = 180;
        originalY = 0;
        BigW = 170;
        BigH = 180;
        cSpeed = 16;
        holdSpeed = 255;
        dianshu = 1;
        // Both exact names pass this substring test, so each dispatched service gets BigW 165,
        // cSpeed 30 and dianshu 345; originalX is never reassigned and stays 0.
        if (className.contains("Child_HggameGpErService") ||
                className.contains("Child_HggameGpErA1Service")) {
            originalY = 0;
            BigW = 165;
            BigH = 180;
            cSpeed = 30;
            holdSpeed = 255;
            dianshu = 345;

        }

        // The seven values are packed in the same order as in the other layout classes, so each
        // position must keep its meaning.
        int[] ChildxymjInes = {originalX, originalY, BigW, BigH, cSpeed, holdSpeed, dianshu};


        // The cast fails with ClassCastException if service is not of the named class.
        if (className.equals("Child_HggameGpErService")) {
            ((Child_HggameGpErService) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_HggameGpErA1Service")) {
            ((Child_HggameGpErA1Service) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        }
        System.out.println(className + "，spTop=" + spTop + "，ctop=" + ctop + "，cbottom=" + cbottom + "，cleft=" + cleft + ",acleft=" + acleft + ", virH=" + virH + "," + ChildxymjInes[2] + "," + ChildxymjInes[3]);
    }
}
