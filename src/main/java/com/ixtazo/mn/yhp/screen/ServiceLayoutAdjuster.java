/*
 * Computes a set of screen-layout parameters for one named service from the size of a captured
 * bitmap, then passes them to that service's applyLayout. The method first scales the bitmap
 * against a 1280x720 reference: a width factor, a height factor, the aspect ratio, and aCLeft,
 * which measures how much wider the capture is than 16:9. A long chain of string comparisons then
 * picks hard-coded values for the service. Some of those values are multiplied or divided by
 * aCLeft, and some are chosen by aspect-ratio thresholds. A second chain, partly built from
 * substring tests, picks the int array jsfs, so its branch order decides which array each name
 * receives. A static flag on MyApp can lower layoutBottom by 40, after which the service object is
 * cast to the matched class and the values are printed.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxTtDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkErWxService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkWxService;
import com.ixtazo.mn.yhp.service.actself.dlgame.Child_DlPdkService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgDdzService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgPdkService;
import com.ixtazo.mn.yhp.service.actself.hngame.Child_HnPdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildErDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildLzDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkErService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildSdDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyDdzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyPdkService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;
import com.ixtazo.mn.yhp.service.actself.tygame.Child_TyDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzWxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlSandaiService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlWakenService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlZlmzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSdService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjErDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjLfDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjPdkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpErDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPdkService;
import com.ixtazo.mn.yhp.service.acttl.wbhld.Child_WbhldDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsanrService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_XdqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlErDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlPdkService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_XymjDdzService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_SandaiService;

/**
 * Holds one static method and no fields, so each call depends only on its arguments and on the
 * MyApp.counterY value read while it runs.
 */
public class ServiceLayoutAdjuster {

    /**
     * Reads only the width and height of the bitmap, never its pixels. serviceName must equal one
     * of the simple class names tested below for values to be set and for applyLayout to be
     * called. service must be an instance of that same class, or the cast throws
     * ClassCastException. A null serviceName throws NullPointerException at the first equals call.
     * A name that matches nothing still reaches the final print, with zero parameters and the
     * fallback jsfs array.
     */
    public static void adjustLayout(Bitmap bitmap, String serviceName, String label, String detail, Service service) {
        // Unknown services keep all parameters at zero.
        float spTop = 0f, ctop = 0f, cbottom = 0f, cleft = 0f;
        // Every matched branch overwrites these floats. They start at zero because Java requires
        // definite assignment, so a name that matches no branch still has defined values when they
        // are printed at the end.
        float top = 0f, rightLayoutRatio = 0f, canLayoutMin = 0f, canLayoutNumeber = 0f, cardWidth = 0f, bottom = 0f, realHeightRange = 0f;
        // These are ints, so the later subtraction of 40 is exact integer arithmetic. For a name
        // that matches no branch, layoutBottom ends at 0, or at -40 when MyApp.counterY is 1.
        int layoutBottom = 0, btmOffset = 0;
        // Six zeros by default. Branches that never assign gjb1, such as ChildPdkService,
        // Child_DlPdkService, Child_HnPdkService and Child_GgPdkService, pass these zeros on to
        // applyLayout unchanged.
        float[] gjb1 = new float[]{0f, 0, 0, 0, 0, 0};
        // Declared without a value. The compiler accepts the later uses only because every path
        // through the second if-else chain assigns it, so any branch added there must assign it as
        // well.
        int[] jsfs;

        // Width divided by height, computed in float so that a 2400x1080 capture gives about 2.222
        // rather than the integer 2. Several branches compare it against double thresholds, which
        // widens the float to double first.
        float aBi = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        // Horizontal scale against a 1280-pixel reference width: a 2400-wide capture gives 1.875.
        // It is passed to applyLayout as the second argument.
        double wBi = (double) bitmap.getWidth() / 1280.0;
        // Vertical scale against a 720-pixel reference height: a 1080-high capture gives 1.5. It
        // is passed to applyLayout first, ahead of wBi.
        double hBi = (double) bitmap.getHeight() / 720.0;
        // The width the capture would have if it were exactly 16:9 at its real height. For a
        // height of 1080 this is 1280 * 1.5 = 1920.
        float sw = 1280.0f * ((float) bitmap.getHeight() / 720.0f);
        // The real width divided by that 16:9 width, which equals aBi * 9 / 16. It is 1.0 for
        // 1280x720 or 1920x1080, 1.125 for 2160x1080 and 1.25 for 2400x1080. Branches that
        // multiply cleft or gjb1 entries by it make those values grow on screens wider than 16:9.
        float aCLeft = (float) bitmap.getWidth() / sw;
        // Four names share one parameter set here, and only layoutBottom is split inside. The
        // dispatch further down lists each of these names separately, so adding a name to this
        // test also needs its own cast branch there.
        if (serviceName.equals("Child_JjDdzService") || serviceName.equals("Child_JjgameDdzService") || serviceName.equals("ChildHlDdzService") || serviceName.equals("ChildSdDdzService")) {
            spTop = 1.43f;
            // cleft here is a fixed 4.9 and gjb1 below is unscaled, so for these four services
            // neither changes with the screen's aspect ratio.
            cleft = 4.9f;
            ctop = 5.0f;
            cbottom = 2.05f;
            top = 0.0f;
            rightLayoutRatio = 1.19f;
            canLayoutMin = 43.0f;
            canLayoutNumeber = 45.0f;
            cardWidth = 344.0f;
            realHeightRange = 150.0f;
            bottom = 47.0f;
            // All four names get btmOffset 76, unlike layoutBottom, which differs by name just
            // below.
            btmOffset = 76;
            gjb1 = new float[]{3.2f, 0, 1.45f, 9, 25, 34};
            // Child_JjDdzService and ChildHlDdzService take 1130. Child_JjgameDdzService and
            // ChildSdDdzService, the other two names admitted by the outer test, take 880.
            if (serviceName.equals("Child_JjDdzService") || serviceName.equals("ChildHlDdzService")) {
                layoutBottom = 1130;
            } else {
                layoutBottom = 880;
            }
        } else if (serviceName.equals("ChildLzDdzService")) {
            // cleft scales with aCLeft here: 5.8 on a 1920x1080 capture, and 5.8 * 1.25 = 7.25 on
            // a 2400x1080 capture. btmOffset is set explicitly to 0.
            spTop = 1.42f;
            cleft = 5.8f * aCLeft;
            ctop = 6.66f;
            cbottom = 2.0f;
            top = 0.0f;
            rightLayoutRatio = 1.237f;
            canLayoutMin = 43.0f;
            canLayoutNumeber = 48.0f;
            cardWidth = 365.5f;
            realHeightRange = 200.0f;
            bottom = 67.0f;
            layoutBottom = 960;
            btmOffset = 0;
            gjb1 = new float[]{3.2f, 0, 1.45f, 9, 25, 34};
        } else if (serviceName.equals("ChildPdkService")) {
            // Uses the same spTop, top and cbottom as the ChildLzDdzService branch but a larger
            // ctop of 9. gjb1 is not assigned here, so the six zeros from the top reach
            // applyLayout.
            spTop = 1.42f;
            cleft = 6.2f * aCLeft;
            ctop = 9.0f;
            cbottom = 2.0f;
            top = 0.0f;
            rightLayoutRatio = 1.24f;
            canLayoutMin = 38.0f;
            canLayoutNumeber = 46.0f;
            cardWidth = 304.0f;
            realHeightRange = 170.0f;
            bottom = 72.0f;
            layoutBottom = 1050;
            btmOffset = 0;
        } else if (serviceName.equals("ChildPdkErService")) {
            // Shares canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange and bottom with
            // ChildPdkService. It changes cleft, ctop, cbottom and layoutBottom; cleft is 1.15 *
            // aCLeft, which is 1.4375 on a 2400x1080 capture.
            spTop = 1.42f;
            cleft = 1.15f * aCLeft;
            ctop = 14.4f;
            cbottom = 2.7f;
            top = 0.0f;
            rightLayoutRatio = 1.24f;
            canLayoutMin = 38.0f;
            canLayoutNumeber = 46.0f;
            cardWidth = 304.0f;
            realHeightRange = 170.0f;
            bottom = 72.0f;
            layoutBottom = 880;
            btmOffset = 0;
        } else if (serviceName.equals("ChildErDdzService")) {
            // gjb1 in this branch differs from the common {3.2, 0, 1.45, 9, 25, 34} set in its
            // third, fifth and sixth entries: 1.6, 30 and 25.
            spTop = 1.42f;
            cleft = 4.8f * aCLeft;
            ctop = 6.0f;
            cbottom = 2.0f;
            top = 0.0f;
            rightLayoutRatio = 1.25f;
            canLayoutMin = 33.0f;
            canLayoutNumeber = 42.0f;
            cardWidth = 280.5f;
            realHeightRange = 190.0f;
            bottom = 70.0f;
            layoutBottom = 1150;
            btmOffset = 0;
            gjb1 = new float[]{3.2f, 0, 1.6f, 9, 30, 25};
        } else if (serviceName.equals("ChildWxhlDdzService")) {
            // Sets a non-zero btmOffset of 69, whereas the ChildLzDdzService, ChildPdkService,
            // ChildPdkErService and ChildErDdzService branches pass 0. gjb1 keeps its unscaled
            // form but changes the first, third and fourth entries.
            spTop = 1.61f;
            cleft = 7.1f * aCLeft;
            ctop = 4.85f;
            cbottom = 2.1f;
            top = 0.0f;
            rightLayoutRatio = 1.2f;
            canLayoutMin = 39.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 390.0f;
            realHeightRange = 120.0f;
            bottom = 57.0f;
            layoutBottom = 1100;
            btmOffset = 69;
            gjb1 = new float[]{3.0f, 0, 1.6f, 8, 25, 34};
        } else if (serviceName.equals("Child_DlPdkService")) {
            // This is the only branch that sets top to a non-zero value (28); every other branch
            // sets it to 0. cleft is a fixed 5.5, not scaled by aCLeft.
            spTop = 1.56f;
            cleft = 5.5f;
            ctop = 4.8f;
            cbottom = 1.92f;
            top = 28.0f;
            rightLayoutRatio = 1.2f;
            canLayoutMin = 29.0f;
            canLayoutNumeber = 44.0f;
            cardWidth = 290.0f;
            realHeightRange = 125.0f;
            bottom = 54.0f;
            layoutBottom = 920;
            btmOffset = 59;
        } else if (serviceName.equals("Child_HnPdkService")) {
            // canLayoutNumeber (30) is below canLayoutMin (35) here, as it is for
            // Child_TyDdzService (34.5 against 35). The values are passed on as given, with no
            // ordering check in this method.
            spTop = 1.67f;
            cleft = 5.0f * aCLeft;
            ctop = 6.0f;
            cbottom = 2.8f;
            top = 0.0f;
            rightLayoutRatio = 1.28f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 30.0f;
            cardWidth = 350.0f;
            realHeightRange = 110.0f;
            bottom = 34.0f;
            layoutBottom = 1100;
            btmOffset = 60;
        } else if (serviceName.equals("Child_TyDdzService")) {
            // gjb1 entries 0 and 2 scale with aCLeft, becoming 4.0 and about 1.81 on a 2400x1080
            // capture. Entries 1, 3, 4 and 5 stay fixed.
            spTop = 1.7f;
            cleft = 6.5f * aCLeft;
            ctop = 9.5f;
            cbottom = 2.4f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 34.5f;
            cardWidth = 350.0f;
            realHeightRange = 110.0f;
            bottom = 59.0f;
            layoutBottom = 980;
            btmOffset = 60;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 25, 34};
        } else if (serviceName.equals("child_QqHlddzService")) {
            // This is the only branch that divides cleft by aCLeft instead of multiplying, so
            // cleft shrinks on wider screens: 4.7 / 1.25 = 3.76 on a 2400x1080 capture. gjb1 is
            // unscaled, with its own fourth to sixth entries.
            spTop = 1.61f;
            cleft = 4.7f / aCLeft;
            ctop = 5.7f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.32f;
            canLayoutMin = 36.0f;
            canLayoutNumeber = 48.0f;
            cardWidth = 288.0f;
            realHeightRange = 140.0f;
            bottom = 56.0f;
            layoutBottom = 900;
            btmOffset = 70;
            gjb1 = new float[]{2.6f, 0, 1.6f, 3.6f, 70, 45};
        } else if (serviceName.equals("Child_TtDdzService")) {
            // btmOffset is 0 here, while gjb1 scales entries 0 and 2 by aCLeft in the same shape
            // as the Child_TyDdzService array.
            spTop = 1.6f;
            cleft = 5.75f * aCLeft;
            ctop = 5.5f;
            cbottom = 2.4f;
            top = 0.0f;
            rightLayoutRatio = 1.417f;
            canLayoutMin = 25.0f;
            canLayoutNumeber = 31.0f;
            cardWidth = 250.0f;
            realHeightRange = 106.0f;
            bottom = 31.0f;
            layoutBottom = 1100;
            btmOffset = 0;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 25, 34};
        } else if (serviceName.equals("Child_WlDdzService")) {
            // gjb1 is the fixed, unscaled common set here. The Child_WlDdzWxService and
            // Child_WlSandaiService branches multiply the same first and third numbers by aCLeft.
            spTop = 1.63f;
            cleft = 6.5f * aCLeft;
            ctop = 7.2f;
            cbottom = 2.4f;
            top = 0.0f;
            rightLayoutRatio = 1.24f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 350.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1200;
            btmOffset = 70;
            gjb1 = new float[]{3.2f, 0, 1.45f, 9, 25, 34};
        } else if (serviceName.equals("Child_WxTtDdzService")) {
            // gjb1 scales entries 0 and 2 by aCLeft and sets entries 3 to 5 to 8, 46 and 60
            // instead of the common 9, 25 and 34.
            spTop = 1.7f;
            cleft = 6.1f * aCLeft;
            ctop = 4.5f;
            cbottom = 2.5f;
            top = 0.0f;
            rightLayoutRatio = 1.35f;
            canLayoutMin = 30.0f;
            canLayoutNumeber = 36.0f;
            cardWidth = 300.0f;
            realHeightRange = 145.0f;
            bottom = 71.0f;
            layoutBottom = 1190;
            btmOffset = 64;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 8, 46, 60};
        } else if (serviceName.equals("Child_WlPdkService")) {
            // Aspect-ratio switch. A 2400x1080 capture (aBi about 2.222) takes spTop 1.68 and
            // btmOffset 69; a 2160x1080 capture (aBi 2.0) takes 1.645 and 68. The
            // Child_WlZlmzService and Child_WlPdkErService branches repeat the same threshold and
            // values as separate copies.
            if (aBi > 2.045d) {
                spTop = 1.68f;
                btmOffset = 69;
            } else {
                spTop = 1.645f;
                btmOffset = 68;
            }
            cleft = 8.4f * aCLeft;
            ctop = 6.85f;
            cbottom = 2.5f;
            top = 0.0f;
            rightLayoutRatio = 1.285f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 53.0f;
            cardWidth = 350.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1090;
        } else if (serviceName.equals("Child_TcyPdkService")) {
            // canLayoutMin and canLayoutNumeber are equal (37) here, as they are in the
            // Child_XdqpDdzService branch (40).
            spTop = 1.46f;
            cleft = 6.8f * aCLeft;
            ctop = 4.0f;
            cbottom = 1.9f;
            top = 0.0f;
            rightLayoutRatio = 1.2f;
            canLayoutMin = 37.0f;
            canLayoutNumeber = 37.0f;
            cardWidth = 370.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 950;
            btmOffset = 58;
        } else if (serviceName.equals("Child_TcyDdzService")) {
            // gjb1 scales entries 0 and 2: on a 2400x1080 capture they become 2.55 * 1.25 = 3.1875
            // and 1.68 * 1.25 = 2.1.
            spTop = 1.55f;
            cleft = 7.1f * aCLeft;
            ctop = 4.8f;
            cbottom = 2.6f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 34.0f;
            canLayoutNumeber = 36.0f;
            cardWidth = 340.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1000;
            btmOffset = 46;
            gjb1 = new float[]{2.55f * aCLeft, 0, 1.68f * aCLeft, 10, 45, 50};
        } else if (serviceName.equals("Child_NbMkService")) {
            // The dispatch below calls this service's applyLayout without a gjb1 argument, so this
            // branch leaves gjb1 alone and nothing from it reaches the service.
            spTop = 1.46f;
            cleft = 8.4f * aCLeft;
            ctop = 6.85f;
            cbottom = 2.5f;
            top = 0.0f;
            rightLayoutRatio = 1.24f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 350.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1130;
            btmOffset = 51;
        } else if (serviceName.equals("Child_GgDdzService")) {
            // gjb1 entry 0 is 27 * aCLeft, which is 27 at 16:9 and 33.75 on a 2400x1080 capture,
            // far above the 2 to 3.2 most branches use there. Entry 3 is 14.4.
            spTop = 1.44f;
            cleft = 4.15f * aCLeft;
            ctop = 4.35f;
            cbottom = 2.35f;
            top = 0.0f;
            rightLayoutRatio = 1.17f;
            canLayoutMin = 40.0f;
            canLayoutNumeber = 44.0f;
            cardWidth = 400.0f;
            realHeightRange = 115.0f;
            bottom = 45.0f;
            layoutBottom = 1210;
            btmOffset = 64;
            gjb1 = new float[]{27.0f * aCLeft, 0, 4.2f * aCLeft, 14.4f, 45, 34};
        } else if (serviceName.equals("Child_GgPdkService")) {
            // No gjb1 is assigned, so applyLayout receives the six zeros. cleft scales with
            // aCLeft: 6.0 at 16:9, 7.5 at 2400x1080.
            spTop = 1.56f;
            cleft = 6.0f * aCLeft;
            ctop = 4.1f;
            cbottom = 2.2f;
            top = 0.0f;
            rightLayoutRatio = 1.29f;
            canLayoutMin = 38.0f;
            canLayoutNumeber = 47.0f;
            cardWidth = 380.0f;
            realHeightRange = 130.0f;
            bottom = 60.0f;
            layoutBottom = 1040;
            btmOffset = 57;
        } else if (serviceName.equals("Child_WxJjDdzService")) {
            // bottom is 91 here, the largest bottom value set anywhere in this method. gjb1 scales
            // entries 0 and 2 by aCLeft.
            spTop = 1.53f;
            cleft = 4.6f * aCLeft;
            ctop = 3.46f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.24f;
            canLayoutMin = 30.0f;
            canLayoutNumeber = 39.0f;
            cardWidth = 300.0f;
            realHeightRange = 165.0f;
            bottom = 91.0f;
            layoutBottom = 950;
            btmOffset = 57;
            gjb1 = new float[]{2.28f * aCLeft, 0, 1.7f * aCLeft, 6.0f, 35.0f, 35.0f};
        } else if (serviceName.equals("Child_XlDdzService")) {
            // gjb1 entry 1 is 120 here, where most branches pass 0 in that position. cleft is a
            // fixed 6.0 while gjb1 entries 0 and 2 still scale.
            spTop = 1.44f;
            cleft = 6.0f;
            ctop = 6.5f;
            cbottom = 2.4f;
            top = 0.0f;
            rightLayoutRatio = 1.17f;
            canLayoutMin = 34.0f;
            canLayoutNumeber = 41.0f;
            cardWidth = 272.0f;
            realHeightRange = 150.0f;
            bottom = 46.0f;
            layoutBottom = 1100;
            btmOffset = 63;
            gjb1 = new float[]{2.65f * aCLeft, 120, 1.65f * aCLeft, 9, 30, 40};
        } else if (serviceName.equals("Child_XlPdkService")) {
            // Copies the Child_XlDdzService spTop, ctop, cbottom, rightLayoutRatio and bottom,
            // with its own card values and a fixed cleft of 6.2. gjb1 stays at its zero default.
            spTop = 1.44f;
            cleft = 6.2f;
            ctop = 6.5f;
            cbottom = 2.4f;
            top = 0.0f;
            rightLayoutRatio = 1.17f;
            canLayoutMin = 37.0f;
            canLayoutNumeber = 40.0f;
            cardWidth = 296.0f;
            realHeightRange = 155.0f;
            bottom = 46.0f;
            layoutBottom = 1140;
            btmOffset = 63;
        } else if (serviceName.equals("Child_XlErDdzService")) {
            // gjb1 entry 0 is 0 and entry 1 is 9. Only entry 2 scales with aCLeft: 5.0 * 1.25 =
            // 6.25 on a 2400x1080 capture.
            spTop = 1.44f;
            cleft = 6.0f;
            ctop = 6.5f;
            cbottom = 2.48f;
            top = 0.0f;
            rightLayoutRatio = 1.17f;
            canLayoutMin = 33.0f;
            canLayoutNumeber = 40.0f;
            cardWidth = 264.0f;
            realHeightRange = 152.0f;
            bottom = 46.0f;
            layoutBottom = 1100;
            btmOffset = 63;
            gjb1 = new float[]{0.0f, 9, 5.0f * aCLeft, 4.5f, 35, 40};
        } else if (serviceName.equals("Child_DtmjDdzService")) {
            spTop = 1.46f;
            cleft = 8.0f * aCLeft;
            ctop = 6.6f;
            cbottom = 2.13f;
            top = 0.0f;
            rightLayoutRatio = 1.15f;
            canLayoutMin = 31.0f;
            canLayoutNumeber = 43.0f;
            cardWidth = 248.0f;
            realHeightRange = 150.0f;
            bottom = 46.0f;
            layoutBottom = 940;
            // A 2400x1080 capture gives aBi 2.2222, just above 2.22, so btmOffset is 73. A
            // 2340x1080 capture gives about 2.1667, so it is 71.
            if (aBi > 2.22d) {
                btmOffset = 73;
            } else {
                btmOffset = 71;
            }
            gjb1 = new float[]{2.0f, 0, 1.1f, 9, 30, 40};
        } else if (serviceName.equals("Child_DtmjErDdzService")) {
            // Differs from the Child_DtmjDdzService branch only in cbottom (2.12 against 2.13) and
            // in a fixed btmOffset of 74 with no aspect-ratio test.
            spTop = 1.46f;
            cleft = 8.0f * aCLeft;
            ctop = 6.6f;
            cbottom = 2.12f;
            top = 0.0f;
            rightLayoutRatio = 1.15f;
            canLayoutMin = 31.0f;
            canLayoutNumeber = 43.0f;
            cardWidth = 248.0f;
            realHeightRange = 150.0f;
            bottom = 46.0f;
            layoutBottom = 940;
            btmOffset = 74;
            gjb1 = new float[]{2.0f, 0, 1.1f, 9, 30, 40};
        } else if (serviceName.equals("Child_DtmjPdkService")) {
            spTop = 1.46f;
            cleft = 8.0f * aCLeft;
            ctop = 6.5f;
            cbottom = 2.15f;
            top = 0.0f;
            rightLayoutRatio = 1.15f;
            canLayoutMin = 31.0f;
            canLayoutNumeber = 43.0f;
            cardWidth = 263.5f;
            realHeightRange = 150.0f;
            bottom = 44.0f;
            // Tests aCLeft, not aBi. A 2400x1080 capture gives 1.25, which is above 1.2, so
            // layoutBottom is 1000 and btmOffset 84. A 2160x1080 capture gives 1.125 and takes 940
            // and 73. The float is widened for the comparison, so 2304x1080, where aCLeft is 1.2f
            // (about 1.2000000477), also counts as above.
            if (aCLeft > 1.2d) {
                layoutBottom = 1000;
                btmOffset = 84;
            } else {
                layoutBottom = 940;
                btmOffset = 73;
            }
        } else if (serviceName.equals("Child_DtmjLfDdzService")) {
            // gjb1 combines one scaled entry (20 * aCLeft) with fixed fractional entries 3.7, 1.02
            // and 2.5.
            spTop = 1.42f;
            cleft = 8.0f * aCLeft;
            ctop = 6.5f;
            cbottom = 2.15f;
            top = 0.0f;
            rightLayoutRatio = 1.15f;
            canLayoutMin = 31.0f;
            canLayoutNumeber = 42.0f;
            cardWidth = 263.5f;
            realHeightRange = 150.0f;
            bottom = 44.0f;
            layoutBottom = 930;
            btmOffset = 72;
            gjb1 = new float[]{20.0f * aCLeft, 3.7f, 1.02f, 2.5f, 25, 35};
        } else if (serviceName.equals("Child_XymjDdzService")) {
            // cleft is a fixed 6.8, while gjb1 entries 0 and 2 scale with aCLeft. The
            // Child_WbhldDdzService branch uses the same gjb1.
            spTop = 1.7f;
            cleft = 6.8f;
            ctop = 7.2f;
            cbottom = 2.0f;
            top = 0.0f;
            rightLayoutRatio = 1.25f;
            canLayoutMin = 43.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 365.5f;
            realHeightRange = 205.0f;
            bottom = 73.0f;
            layoutBottom = 1200;
            btmOffset = 68;
            gjb1 = new float[]{2.5f * aCLeft, 0, 1.4f * aCLeft, 8.0f, 50.0f, 40.0f};
        } else if (serviceName.equals("Child_WbhldDdzService")) {
            // cardWidth 405 and layoutBottom 1240 come with a fixed cleft of 6.5.
            spTop = 1.42f;
            cleft = 6.5f;
            ctop = 8.0f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.17f;
            canLayoutMin = 45.0f;
            canLayoutNumeber = 48.0f;
            cardWidth = 405.0f;
            realHeightRange = 205.0f;
            bottom = 73.0f;
            layoutBottom = 1240;
            btmOffset = 70;
            gjb1 = new float[]{2.5f * aCLeft, 0, 1.4f * aCLeft, 8.0f, 50.0f, 40.0f};
        } else if (serviceName.equals("Child_JxqpDdzService")) {
            // cleft is a fixed 6.8, and gjb1 scales entries 0 and 2 with fourth to sixth entries
            // 9, 50 and 40. The Child_JxqpPdkService branch uses the same gjb1.
            spTop = 1.68f;
            cleft = 6.8f;
            ctop = 7.0f;
            cbottom = 2.15f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 42.0f;
            canLayoutNumeber = 50.0f;
            cardWidth = 378.0f;
            realHeightRange = 200.0f;
            bottom = 71.0f;
            layoutBottom = 1230;
            btmOffset = 71;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 50, 40};
        } else if (serviceName.equals("Child_JxqpPdkService")) {
            // Matches the Child_JxqpDdzService branch except for cleft 8.5, canLayoutNumeber 51
            // and layoutBottom 1000.
            spTop = 1.68f;
            cleft = 8.5f;
            ctop = 7.0f;
            cbottom = 2.15f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 42.0f;
            canLayoutNumeber = 51.0f;
            cardWidth = 378.0f;
            realHeightRange = 200.0f;
            bottom = 71.0f;
            layoutBottom = 1000;
            btmOffset = 71;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 50, 40};
        } else if (serviceName.equals("Child_JxqpErDdzService")) {
            // cardWidth is 630, the largest set in this method. gjb1 entry 0 is 28 * aCLeft and
            // entry 2 is 5.0 * aCLeft.
            spTop = 1.68f;
            cleft = 5.0f;
            ctop = 6.2f;
            cbottom = 2.4f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 42.0f;
            canLayoutNumeber = 51.0f;
            cardWidth = 630.0f;
            realHeightRange = 200.0f;
            bottom = 71.0f;
            layoutBottom = 1220;
            btmOffset = 71;
            gjb1 = new float[]{28.0f * aCLeft, 10, 5.0f * aCLeft, 4.8f, 35, 35};
        } else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
            // cleft scales with aCLeft: 6.4 at 16:9, 8.0 at 2400x1080. gjb1 scales entries 0 and
            // 2.
            spTop = 1.635f;
            cleft = 6.4f * aCLeft;
            ctop = 6.2f;
            cbottom = 2.4f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 40.0f;
            canLayoutNumeber = 49.0f;
            cardWidth = 340.0f;
            realHeightRange = 152.0f;
            bottom = 50.0f;
            layoutBottom = 960;
            btmOffset = 71;
            gjb1 = new float[]{3.0f * aCLeft, 0, 1.35f * aCLeft, 9, 50, 40};
        } else if (serviceName.equals("Child_XdqpDdzService")) {
            // ctop 3.4 is among the smallest ctop values here, and canLayoutMin equals
            // canLayoutNumeber at 40.
            spTop = 1.65f;
            cleft = 7.5f * aCLeft;
            ctop = 3.4f;
            cbottom = 2.08f;
            top = 0.0f;
            rightLayoutRatio = 1.27f;
            canLayoutMin = 40.0f;
            canLayoutNumeber = 40.0f;
            cardWidth = 340.0f;
            realHeightRange = 152.0f;
            bottom = 50.0f;
            layoutBottom = 1100;
            btmOffset = 66;
            gjb1 = new float[]{2.7f, 0, 1.48f, 9, 40, 50};
        } else if (serviceName.equals("Child_WlDdzWxService")) {
            // cleft is a fixed 7.1, unlike the Child_WlDdzService branch, which uses 6.5 * aCLeft.
            // gjb1 here scales entries 0 and 2.
            spTop = 1.628f;
            cleft = 7.1f;
            ctop = 7.2f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.28f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 350.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 945;
            btmOffset = 70;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 25, 34};
        } else if (serviceName.equals("Child_QsPdkWxService") || serviceName.equals("Child_QsPdkErWxService")) {
            // The two names share every value except spTop and cleft: 1.65 and 7.5 for
            // Child_QsPdkWxService, 1.66 and 2.0 for Child_QsPdkErWxService. Neither cleft is
            // scaled by aCLeft.
            if (serviceName.equals("Child_QsPdkWxService")) {
                spTop = 1.65f;
                cleft = 7.5f;
            } else {
                spTop = 1.66f;
                cleft = 2.0f;
            }
            ctop = 7.5f;
            cbottom = 2.15f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 36.0f;
            canLayoutNumeber = 48.0f;
            cardWidth = 342.0f;
            realHeightRange = 180.0f;
            bottom = 69.0f;
            layoutBottom = 1200;
            btmOffset = 77;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 50, 40};
        } else if (serviceName.equals("Child_WlDdzErService")) {
            // gjb1 entry 0 is 128 * aCLeft, which is 128 at 16:9 and 160 on a 2400x1080 capture.
            // Entry 2 is 7.2 * aCLeft.
            spTop = 1.628f;
            cleft = 4.6f * aCLeft;
            ctop = 6.26f;
            cbottom = 2.5f;
            top = 0.0f;
            rightLayoutRatio = 1.405f;
            canLayoutMin = 42.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 504.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1200;
            btmOffset = 0;
            gjb1 = new float[]{128.0f * aCLeft, 8, 7.2f * aCLeft, 5.2f, 40, 30};
        } else if (serviceName.equals("Child_WlSandaiService")) {
            // Matches the Child_Xymj_SandaiService branch except for canLayoutNumeber, which is 52
            // here and 54 there.
            spTop = 1.628f;
            cleft = 6.5f * aCLeft;
            ctop = 5.53f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.405f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 280.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1200;
            btmOffset = 0;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 25, 34};
        } else if (serviceName.equals("Child_WlWakenService")) {
            // Differs from the Child_Wl_WakenSdService branch in spTop (1.67 against 1.68), ctop
            // (5.53 against 5.7), layoutBottom (1170 against 970) and btmOffset (72 against 73).
            spTop = 1.67f;
            cleft = 7.1f;
            ctop = 5.53f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 280.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1170;
            btmOffset = 72;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 25, 34};
        } else if (serviceName.equals("Child_WlZlmzService")) {
            // The same aspect-ratio switch as the Child_WlPdkService branch, and every other value
            // matches that branch except canLayoutNumeber, which is 52 here and 53 there.
            if (aBi > 2.045d) {
                spTop = 1.68f;
                btmOffset = 69;
            } else {
                spTop = 1.645f;
                btmOffset = 68;
            }
            cleft = 8.4f * aCLeft;
            ctop = 6.85f;
            cbottom = 2.5f;
            top = 0.0f;
            rightLayoutRatio = 1.285f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 350.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1090;
        } else if (serviceName.equals("Child_WlPdkErService")) {
            // The same aspect-ratio switch again, with ctop 36, the largest ctop in this method,
            // and realHeightRange 200.
            if (aBi > 2.045d) {
                spTop = 1.68f;
                btmOffset = 69;
            } else {
                spTop = 1.645f;
                btmOffset = 68;
            }
            cleft = 6.0f * aCLeft;
            ctop = 36.0f;
            cbottom = 2.88f;
            top = 0.0f;
            rightLayoutRatio = 1.285f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 280.0f;
            realHeightRange = 200.0f;
            bottom = 71.0f;
            layoutBottom = 1090;
        } else if (serviceName.equals("Child_Xymj_SandaiService")) {
            spTop = 1.628f;
            cleft = 6.5f * aCLeft;
            ctop = 5.53f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.405f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 54.0f;
            cardWidth = 280.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 1200;
            btmOffset = 0;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 25, 34};
        } else if (serviceName.equals("Child_Wl_WakenSdService")) {
            spTop = 1.68f;
            cleft = 7.1f;
            ctop = 5.7f;
            cbottom = 2.25f;
            top = 0.0f;
            rightLayoutRatio = 1.3f;
            canLayoutMin = 35.0f;
            canLayoutNumeber = 52.0f;
            cardWidth = 280.0f;
            realHeightRange = 165.0f;
            bottom = 71.0f;
            layoutBottom = 970;
            btmOffset = 73;
            gjb1 = new float[]{3.2f * aCLeft, 0, 1.45f * aCLeft, 9, 25, 34};
        }

        // Runs after the service branches, so it overrides every chosen layoutBottom, including
        // the aCLeft-based choice: Child_DtmjPdkService on a 2400x1080 capture ends at 960 instead
        // of 1000. The result depends on what MyApp.counterY holds at the moment of the call.
        if (MyApp.counterY == 1) {
            layoutBottom = layoutBottom - 40;
        }
        // This chain mixes contains and equals tests, so order matters: a name caught by an
        // earlier substring never reaches a later branch. Child_Wl_WakenSdService is tested first;
        // otherwise it would fall to the later contains("Child_Wl") branch and receive 255 instead
        // of 253 in entry 5.
        if (serviceName.contains("Child_Wl_WakenSdService")) {
            jsfs = new int[]{0, 0, 170, 180, 30, 253, 2};
        } else if (serviceName.contains("ChildWxhlDdz")) {
            // Catches ChildWxhlDdzService ahead of the wx/Wx filter below, which would otherwise
            // send the name to the final else.
            jsfs = new int[]{0, 0, 178, 180, 22, 255, 11};
        } else if (serviceName.contains("child_QqHlddz")) {
            // child_QqHlddzService starts with a lower-case c, so none of the Child_ substring
            // tests further down would match it.
            jsfs = new int[]{0, 0, 224, 100, 10, 255, 303};
        } else if (serviceName.equals("Child_WxJjDdzService")) {
            // An exact match placed ahead of the wx/Wx filter, which Child_WxJjDdzService would
            // otherwise meet.
            jsfs = new int[]{0, 0, 190, 110, 10, 255, 2};
        } else if (serviceName.contains("Child_QsPdkEr")) {
            // Catches Child_QsPdkErWxService. Child_QsPdkWxService lacks the Er, so it falls
            // through to the final else and gets {0, 0, 178, 180, 16, 255, 2}.
            jsfs = new int[]{0, 0, 140, 180, 70, 255, 2};
        } else if (!serviceName.contains("wx") && !serviceName.contains("Wx")) {
            if (serviceName.equals("Child_HnPdkService")) {
                jsfs = new int[]{0, 0, 177, 180, 35, 255, 1};
            } else if (serviceName.equals("Child_TtDdzService")) {
                jsfs = new int[]{0, 0, 195, 180, 12, 255, 2};
            } else if (serviceName.equals("ChildPdkService") || serviceName.equals("ChildPdkErService") || serviceName.equals("ChildErDdzService")) {
                // Three exact names share one array. Entry 6 here is 1, against 2 in the wx/Wx
                // fallback.
                jsfs = new int[]{0, 0, 185, 180, 15, 255, 1};
            } else if (serviceName.equals("ChildSdDdzService") || serviceName.equals("ChildLzDdzService") || serviceName.equals("ChildHlDdzService")) {
                // Covers ChildSdDdzService, ChildLzDdzService and ChildHlDdzService.
                // Child_JjDdzService and Child_JjgameDdzService, which share a layout branch with
                // two of these, get separate arrays just below.
                jsfs = new int[]{0, 0, 185, 180, 18, 251, 1};
            } else if (serviceName.equals("Child_JjDdzService")) {
                jsfs = new int[]{0, 0, 178, 180, 14, 250, 1};
            } else if (serviceName.equals("Child_JjgameDdzService")) {
                jsfs = new int[]{0, 0, 185, 180, 18, 250, 1};
            } else if (serviceName.equals("Child_DlPdkService") || serviceName.contains("Child_Tcy")) {
                // contains("Child_Tcy") admits both Child_TcyPdkService and Child_TcyDdzService,
                // alongside the exact Child_DlPdkService match.
                jsfs = new int[]{0, 0, 170, 180, 20, 255, 1};
            } else if (serviceName.contains("Child_GgDdz")) {
                jsfs = new int[]{0, 0, 162, 180, 30, 255, 2};
            } else if (serviceName.contains("Child_GgPdk")) {
                jsfs = new int[]{0, 0, 180, 180, 20, 255, 1};
            } else if (serviceName.contains("Child_Dtmj") || serviceName.contains("Child_Xl")) {
                // The substring tests take all four Child_Dtmj names and all three Child_Xl names.
                jsfs = new int[]{0, 0, 170, 180, 20, 255, 2};
            } else if (serviceName.contains("Child_WlPdk")) {
                // Placed before the broader contains("Child_Wl") test, so Child_WlPdkService and
                // Child_WlPdkErService get this array rather than the next one.
                jsfs = new int[]{0, 0, 175, 180, 25, 255, 1};
            } else if (serviceName.contains("Child_Wl") || serviceName.contains("Child_Xymj") || serviceName.contains("Child_Jxqp")) {
                // Receives the remaining Child_Wl names without wx or Wx (Child_WlDdzService,
                // Child_WlDdzErService, Child_WlSandaiService, Child_WlWakenService,
                // Child_WlZlmzService), both Child_Xymj names and the three Child_Jxqp names.
                jsfs = new int[]{0, 0, 170, 180, 30, 255, 2};
            } else if (serviceName.contains("Child_Hlmj")) {
                jsfs = new int[]{0, 0, 160, 180, 30, 255, 2};
            } else if (serviceName.contains("Child_Xdqp")) {
                // Catches Child_XdqpDdzService, whose entry 2 differs from the Child_Wl group by
                // 5.
                jsfs = new int[]{0, 0, 165, 180, 30, 255, 2};
            } else if (serviceName.contains("Child_WxBfDdz")) {
                jsfs = new int[]{0, 0, 170, 180, 25, 255, 1};
            } else {
                // Fallback for names without wx or Wx that matched no test above, for example
                // Child_TyDdzService, Child_NbMkService and any unknown name.
                jsfs = new int[]{0, 0, 170, 180, 15, 255, 1};
            }
        } else {
            // Shared array for names containing wx or Wx that none of the earlier tests caught.
            jsfs = new int[]{0, 0, 178, 180, 16, 255, 2};
        }

        // Each branch casts service to the class whose simple name matched. It passes hBi before
        // wBi, a literal 0.0f in the sixth position, and the per-service values in a fixed order.
        // A name with no branch here leaves the service untouched. The Child_NbMkService call is
        // the one that omits gjb1.
        if (serviceName.equals("Child_JjDdzService")) {
            ((Child_JjDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("ChildHlDdzService")) {
            ((ChildHlDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("ChildSdDdzService")) {
            ((ChildSdDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("ChildLzDdzService")) {
            ((ChildLzDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("ChildPdkService")) {
            ((ChildPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("ChildErDdzService")) {
            ((ChildErDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("ChildWxhlDdzService")) {
            ((ChildWxhlDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_DlPdkService")) {
            ((Child_DlPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_HnPdkService")) {
            ((Child_HnPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_TyDdzService")) {
            ((Child_TyDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("child_QqHlddzService")) {
            ((child_QqHlddzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_XlDdzService")) {
            ((Child_XlDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_XlPdkService")) {
            ((Child_XlPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_TtDdzService")) {
            ((Child_TtDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlDdzService")) {
            ((Child_WlDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlPdkService")) {
            ((Child_WlPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_NbMkService")) {
            ((Child_NbMkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs);
        } else if (serviceName.equals("ChildPdkErService")) {
            ((ChildPdkErService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WxTtDdzService")) {
            ((Child_WxTtDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_TcyPdkService")) {
            ((Child_TcyPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_TcyDdzService")) {
            ((Child_TcyDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_GgDdzService")) {
            ((Child_GgDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_GgPdkService")) {
            ((Child_GgPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WxJjDdzService")) {
            ((Child_WxJjDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
            ((Child_WxBfDdzHyDdzsanrService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_XlErDdzService")) {
            ((Child_XlErDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_DtmjDdzService")) {
            ((Child_DtmjDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_DtmjPdkService")) {
            ((Child_DtmjPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_DtmjErDdzService")) {
            ((Child_DtmjErDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_XymjDdzService")) {
            ((Child_XymjDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WbhldDdzService")) {
            ((Child_WbhldDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_JxqpDdzService")) {
            ((Child_JxqpDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_JxqpPdkService")) {
            ((Child_JxqpPdkService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_JxqpErDdzService")) {
            ((Child_JxqpErDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_DtmjLfDdzService")) {
            ((Child_DtmjLfDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_XdqpDdzService")) {
            ((Child_XdqpDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlDdzWxService")) {
            ((Child_WlDdzWxService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_QsPdkWxService")) {
            ((Child_QsPdkWxService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_QsPdkErWxService")) {
            ((Child_QsPdkErWxService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_JjgameDdzService")) {
            ((Child_JjgameDdzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlDdzErService")) {
            ((Child_WlDdzErService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlSandaiService")) {
            ((Child_WlSandaiService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlWakenService")) {
            ((Child_WlWakenService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlZlmzService")) {
            ((Child_WlZlmzService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_WlPdkErService")) {
            ((Child_WlPdkErService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_Xymj_SandaiService")) {
            ((Child_Xymj_SandaiService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        } else if (serviceName.equals("Child_Wl_WakenSdService")) {
            ((Child_Wl_WakenSdService) service).applyLayout(hBi, wBi, spTop, top, rightLayoutRatio, 0.0f, cleft, ctop, cbottom, canLayoutMin, canLayoutNumeber, cardWidth, realHeightRange, bottom, layoutBottom, btmOffset, jsfs, gjb1);
        }
        // Prints the chosen values plus jsfs[2] and jsfs[3] to standard output, whether or not a
        // service matched. Every jsfs array assigned above has seven elements, so both indexes are
        // in range on every path.
        System.out.println(serviceName + "，spTop=" + spTop + "，ctop=" + ctop + "，cbottom=" + cbottom + "，cleft=" + cleft + ",acleft=" + aCLeft + ", virH=" + hBi + "," + jsfs[2] + "," + jsfs[3]);
    }

}
