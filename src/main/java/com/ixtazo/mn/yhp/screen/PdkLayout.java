/*
 * Fills layout constants for Child_Wl_PdkSirService or Child_FeiyDdz_PdkSrService, builds the
 * seven-int array, and dispatches to the matching service's applyLayout. The two services share
 * veda, spLeft, distance, startX and SharedWide. They differ in spTop, ctop, cleft, cbottom,
 * cRadios, zoomR, cRadiosWide and SharedZoom. veda[0] and cleft are scaled by acleft, so the
 * bitmap's aspect ratio changes them.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_PdkSrService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkSirService;

/**
 * 按服务类名计算Pdk类服务的布局参数并交给对应服务
 */
public class PdkLayout {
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
        virW = bitmap.getWidth() / 1280.0;
        virH = bitmap.getHeight() / 720.0;
        int screenHeight = bitmap.getHeight();
        float newWidth = screenHeight / (float) 720 * (float) 1280;
        acleft = (float) ((float) bitmap.getWidth() / newWidth);
        // Values are chosen here by substring match, while dispatch below uses an exact match.
        if (className.contains("Child_Wl_PdkSirService")) {
            // With acleft 1.25, veda[0] is 10.625 and cleft is 9.125.
            veda = new float[]{8.5f * acleft, 0, 3.2f, 9, 35, 50};
            spLeft = 1.2f;
            spTop = (float) 1.62;
            ctop = 15f;
            cleft = 7.3f * acleft;
            cbottom = (float) 2.2;
            cRadios = 40;
            zoomR = 50;
            cRadiosWide = 300;
            distance = 148;
            startX = 840;
            SharedZoom = 72;
            SharedWide = 71;

        } else if (className.contains("Child_FeiyDdz_PdkSrService")) {
            veda = new float[]{8.5f * acleft, 0, 3.2f, 9, 35, 50};
            spLeft = 1.2f;
            spTop = (float) 1.54;
            ctop = 6f;
            cleft = 6.5f * acleft;
            cbottom = (float) 1.9;
            cRadios = 36;
            zoomR = 38;
            cRadiosWide = 270;
            distance = 148;
            startX = 840;
            SharedZoom = 61;
            SharedWide = 71;

        }

        // startX 840 becomes 800.
        if (MyApp.counterY == 1) {
            startX = startX - 40;
        }


        int dianshu = 1;
        int originalX = 0, originalY = 0, BigW = 170, BigH = 180;
        originalY = 0;
        originalX = 0;
        BigW = 170;
        BigH = 180;
        cSpeed = 20;
        holdSpeed = 255;
        dianshu = 1;
        // Both dispatched services receive the defaults set above (BigW 170, cSpeed 20, dianshu
        // 1); only names containing Child_Wl_Cdd get BigW 180 and dianshu 2.
        if (className.contains("Child_Wl_Cdd")) {
            originalX = 0;
            originalY = 0;
            BigW = 180;
            BigH = 180;
            cSpeed = 20;
            holdSpeed = 255;
            dianshu = 2;
        }

        int[] ChildxymjInes = {originalX, originalY, BigW, BigH, cSpeed, holdSpeed, dianshu};
        // Each cast throws ClassCastException if service is not of the named class.
        if (className.equals("Child_Wl_PdkSirService")) {
            ((Child_Wl_PdkSirService) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_FeiyDdz_PdkSrService")) {
            ((Child_FeiyDdz_PdkSrService) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        }
        System.out.println(className + "，spTop=" + spTop + "，ctop=" + ctop + "，cbottom=" + cbottom + "，cleft=" + cleft + ",acleft=" + acleft + ", virH=" + virH + "," + ChildxymjInes[2] + "," + ChildxymjInes[3]);
    }
}
