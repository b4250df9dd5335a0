/*
 * Selects constants for seven Gdy services by exact class name, then chooses the seven-int array
 * values by substring in a separate chain, and calls the matching service. The target method
 * differs by service: configureParams for Child_GdyService and Child_JJ_GdyService,
 * setCaptureParams for Child_Wlddz_GdyWuService, and applyLayout for the rest. All of them take
 * the same argument list. The counterY shift here is 45 rather than 40. Unknown names keep zero
 * constants, take the else-branch integers and get no call.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_Gdy22Service;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JJ_GdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdySirService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyWuService;

/**
 * 按服务类名计算Gdy类服务的布局参数并交给对应服务
 */
public class WlddzGdyLayout {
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
        // For a 16:9 bitmap acleft is 1; a 2400x1080 bitmap gives 2400 / 1920 = 1.25.
        acleft = (float) ((float) bitmap.getWidth() / newWidth);

        if (className.equals("Child_Wlddz_GdyService")) {
            veda = new float[]{2.25f, 9, 1.7f, 4.5f, 70, 30};
            spLeft = (float) 1.28;
            spTop = (float) 1.69;
            ctop = 7.2f;
            // cleft is scaled by acleft, giving 8.6 * 1.25 = 10.75 on a 2400x1080 bitmap.
            cleft = 8.6f * acleft;
            cbottom = (float) 2.1;
            cRadios = 35;
            zoomR = 52;
            cRadiosWide = 350;
            distance = 165;
            startX = 390;
            SharedZoom = 71;
            SharedWide = 71;
        } else if (className.equals("Child_Bfgdywx_GdyService")) {

            // Child_Bfgdywx_GdyService and Child_Bfgdywx_Gdy22Service get identical constants and
            // differ only in which service receives them.
            veda = new float[]{2.25f, 9, 1.7f, 4.5f, 70, 30};
            spLeft = (float) 1.28;
            spTop = (float) 1.69;
            ctop = 7.2f;
            cleft = 8.6f * acleft;
            cbottom = (float) 2.2;
            cRadios = 25;
            zoomR = 35;
            cRadiosWide = 250;
            distance = 165;
            startX = 580;
            SharedZoom = 72;
            SharedWide = 71;

        } else if (className.equals("Child_Bfgdywx_Gdy22Service")) {

            veda = new float[]{2.25f, 9, 1.7f, 4.5f, 70, 30};
            spLeft = (float) 1.28;
            spTop = (float) 1.69;
            ctop = 7.2f;
            cleft = 8.6f * acleft;
            cbottom = (float) 2.2;
            cRadios = 25;
            zoomR = 35;
            cRadiosWide = 250;
            distance = 165;
            startX = 580;
            SharedZoom = 72;
            SharedWide = 71;

        } else if (className.equals("Child_GdyService")) {

            // Child_GdyService and Child_JJ_GdyService use spLeft 1.16 and spTop 1.41 instead of
            // 1.28 and 1.69, and a shorter distance of 125.
            veda = new float[]{2.25f, 9, 1.7f, 4.5f, 70, 30};
            spLeft = (float) 1.16;
            spTop = (float) 1.41;
            ctop = 3.6f;
            cleft = 5.8f * acleft;
            cbottom = (float) 2.05;
            cRadios = 30;
            zoomR = 38;
            cRadiosWide = 270;
            distance = 125;
            startX = 335;
            SharedZoom = 72;
            SharedWide = 50;

        } else if (className.equals("Child_Wlddz_GdySirService")) {

            veda = new float[]{2.25f, 4.5f, 1.7f, 3, 60, 30};
            spLeft = (float) 1.28;
            spTop = (float) 1.69;
            ctop = 18;
            // Sir and Wu use a fixed cleft of 7.5 that does not change with acleft. Their veda has
            // 4.5, 3 and 60 where the other services have 9, 4.5 and 70.
            cleft = (float) 7.5;
            cbottom = (float) 2.5;
            cRadios = 38;
            zoomR = 52;
            cRadiosWide = 380;
            distance = 205;
            startX = 390;
            SharedZoom = 71;
            SharedWide = 71;

        } else if (className.equals("Child_Wlddz_GdyWuService")) {

            veda = new float[]{2.25f, 4.5f, 1.7f, 3, 60, 30};
            spLeft = (float) 1.28;
            spTop = (float) 1.69;
            ctop = 11;
            cleft = (float) 7.5;
            cbottom = (float) 2.0;
            cRadios = 38;
            zoomR = 52;
            cRadiosWide = 380;
            distance = 205;
            startX = 390;
            SharedZoom = 71;
            SharedWide = 71;

        } else if (className.equals("Child_JJ_GdyService")) {

            veda = new float[]{2.25f, 9, 1.7f, 4.5f, 70, 30};
            spLeft = (float) 1.16;
            spTop = (float) 1.41;
            ctop = 4.6f;
            cleft = 4.2f * acleft;
            cbottom = (float) 2.55;
            cRadios = 37;
            zoomR = 37;
            cRadiosWide = 333;
            distance = 125;
            startX = 335;
            SharedZoom = 72;
            SharedWide = 50;
        }
        // startX 390 becomes 345, and 335 becomes 290.
        if (MyApp.counterY == 1) {
            startX = startX - 45;
        }

        int dianshu = 1;
        int originalX = 0, originalY = 0, BigW = 170, BigH = 180;
        // "Child_Wlddz_GdySirService" does not contain "Child_Wlddz_GdyService", and
        // "Child_JJ_GdyService" does not contain "Child_GdyService". So JJ and both Bfgdywx names
        // fall to the else branch, with BigW 170 and cSpeed 15.
        if (className.contains("Child_Wlddz_GdyWuService") || className.contains("Child_Wlddz_GdySirService")) {
            originalX = 0;
            BigW = 175;
            BigH = 180;
            cSpeed = 25;
            // holdSpeed is 253 only for Wu and Sir; all other names get 255.
            holdSpeed = 253;
            dianshu = 1;
        } else if (className.contains("Child_Wlddz_GdyService")) {

            cSpeed = 25;
            holdSpeed = 255;
            dianshu = 1;
            originalX = 0;
            BigW = 175;
            BigH = 180;
        } else if (className.contains("Child_GdyService")) {
            cSpeed = 20;
            holdSpeed = 255;
            dianshu = 1;
            originalX = 0;
            BigW = 185;
            BigH = 180;
        } else {
            originalX = 0;
            BigW = 170;
            BigH = 180;
            cSpeed = 15;
            holdSpeed = 255;
            dianshu = 1;
        }

        // originalY is never reassigned, so it is 0 for every name.
        int[] ChildxymjInes = {originalX, originalY, BigW, BigH, cSpeed, holdSpeed, dianshu};


        // Each cast throws ClassCastException if service does not match the name.
        if (className.equals("Child_Wlddz_GdyService")) {
            ((Child_Wlddz_GdyService) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_Bfgdywx_GdyService")) {
            ((Child_Bfgdywx_GdyService) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_GdyService")) {
            ((Child_GdyService) service).configureParams(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_Wlddz_GdySirService")) {
            ((Child_Wlddz_GdySirService) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_Wlddz_GdyWuService")) {
            ((Child_Wlddz_GdyWuService) service).setCaptureParams(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_JJ_GdyService")) {
            ((Child_JJ_GdyService) service).configureParams(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        } else if (className.equals("Child_Bfgdywx_Gdy22Service")) {
            ((Child_Bfgdywx_Gdy22Service) service).applyLayout(virH, virW, spTop, row, spLeft, col, cleft, ctop,
                    cbottom, cRadios, zoomR, cRadiosWide, distance, SharedWide, startX, SharedZoom,
                    ChildxymjInes, veda);
        }
        System.out.println(className + "，spTop=" + spTop + "，ctop=" + ctop + "，cbottom=" + cbottom + "，cleft=" + cleft + ",acleft=" + acleft + ", virH=" + virH + "," + ChildxymjInes[2] + "," + ChildxymjInes[3]);
    }
}
