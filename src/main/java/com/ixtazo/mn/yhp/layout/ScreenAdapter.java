/*
 * Converts a screenshot's size and a page name into a fixed set of layout numbers and passes them
 * to one game service's applyLayout. The single static method first derives scale factors from the
 * bitmap, then an if/else chain keyed on the exact page name fills the layout variables, choosing
 * sub-cases by the screen's width-to-height ratio. A second chain picks a seven-int color array,
 * partly by substring match. A final chain casts the given Service to the class that matches the
 * name and makes the call. The page name must equal one of the twelve names in that final chain
 * for anything to be passed on; otherwise the method returns after computing values that reach no
 * service.
 */
package com.ixtazo.mn.yhp.layout;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jj.Child_JjWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.gmmj.Child_Gmmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_LzDdzQuanService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz3Service;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.qyyl.Child_Qyyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.rmqpttmj.Child_Rmqpttmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzMxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_Ddz2Service;

/**
 * Turns the screenshot size and the page name into layout parameters and hands them to the
 * matching game service through applyLayout.
 */
public class ScreenAdapter {
    /**
     * Both bitmap and pgName are dereferenced before any check, so neither may be null. The
     * service must be an instance of the class whose simple name equals pgName, or the cast in the
     * dispatch throws ClassCastException.
     */
    public static void applyLayout(Bitmap bitmap, String pgName, String cardDate, String gameName, Service service) {
        float float_zj_centerWidth = 0;
        // This default and the 1.2 for float_zj_layout_MyCards below reach the call for pages that
        // never assign them. Child_JjWx_DdzService sets neither, so it passes 2.0 and 1.2.
        float float_zj_centerHeight = 2.0f;
        float float_zj_layout = 0;
        float float_zj_layout_MyCards = 1.2f;
        float float_myCenterTop = 0;
        int int_zj_centerWidth = 0;
         // Every branch that reaches applyLayout replaces this with its own six values, so
         // these zeros are never passed on.
         float[] temp = {0, 0, 0, 0, 0, 0};
        float interval=0;//自己牌区域下间隔
        float winPointY=0;//赢字坐标Y
        float ptHeight=0;//牌型slist区域高度
        float ptWidth=0;//头宽度
        int otherCenterY=0;//其他玩家中心的高度
        float playerHeight=0;//头下面的区域高度

        // For a 2400x1080 shot these are 1.875 and 1.5. applyLayout gets heightScale first and
        // widthScale second.
        double widthScale = bitmap.getWidth() / 1280.0;
        double heightScale = bitmap.getHeight() / 720.0;
        // Plain width over height in float: a 2400x1080 shot gives about 2.222, and a 2160x1080
        // shot gives exactly 2.0, which the Child_Qyyl_DdzService branch tests with ==.
        float aspectRatio = ((float) bitmap.getWidth() / (float) bitmap.getHeight());
        // The width a 16:9 screen of this height would have, e.g. 1080 / 720 * 1280 = 1920.
        float scale_8_4_height = bitmap.getHeight() / 720.0f * 1280.0f;
        // The aspect ratio relative to 16:9: 2400 / 1920 = 1.25 for a 2400x1080 shot, 1.0 for
        // 1920x1080. Branches multiply widths by it so those widths grow on wider screens.
        float scale_offset = ((float) bitmap.getWidth() / scale_8_4_height);

        // Matching is exact and case-sensitive. For this page the two ratio cases differ only in
        // winPointY, interval and otherCenterY.
        if (pgName.equals("Child_Wl_DdzService")) {

            float_zj_layout = 1.63f;
            float_zj_centerHeight = 2.4f;
            temp = new float[]{3, 0, 1.45f, 9, 25, 34};

            // On 2400x1080 this is 6.7 * 1.25 = 8.375; on 1920x1080 it stays 6.7.
            float_zj_centerWidth = 6.7f * scale_offset;

            // A 2400x1080 shot (2.222) passes the strict > 2.22 test; a 2340x1080 shot (about
            // 2.167) falls to the else case.
            if (aspectRatio > 2.22) {
                float_zj_layout_MyCards = 1.22f;
                winPointY=38;
                interval=55;
                int_zj_centerWidth = 1200;
                ptWidth=350;
                ptHeight=165;
                playerHeight=71;
                float_myCenterTop = 7.2f;
                otherCenterY=73;
            }
            else {
                float_zj_layout_MyCards = 1.22f;
                winPointY=35;
                int_zj_centerWidth = 1200;
                interval=53;
                otherCenterY=70;
                ptWidth=350;
                ptHeight=165;
                playerHeight=71;
                float_myCenterTop = 7.2f;
            }

        } else if (pgName.equals("Child_Wl_Ddz2Service")) {

            // 微鲤
            float_zj_layout = 1.63f;
            // Ends with the same values as Child_Wl_DdzService, but ptWidth, ptHeight and
            // playerHeight are set before the ratio test because they don't depend on it.
            float_zj_centerWidth = 6.7f * scale_offset;
            temp = new float[]{3, 0, 1.45f, 9, 25, 34};
            float_zj_centerHeight = 2.4f;
            ptWidth=350;
            ptHeight=165;
            playerHeight=71;
            if (aspectRatio > 2.22) {
                float_zj_layout_MyCards = 1.22f;
                winPointY=38;
                interval=55;
                int_zj_centerWidth = 1200;
                float_myCenterTop = 7.2f;
                otherCenterY=73;
            }
            else{
                float_zj_layout_MyCards = 1.22f;
                winPointY=35;
                int_zj_centerWidth = 1200;
                interval=53;
                otherCenterY=70;
                float_myCenterTop = 7.2f;
            }


        } else if (pgName.equals("Child_Jj_LzDdzQuanService")) {

            // No ratio test here. float_zj_centerWidth is a fixed 4.9 that is not scaled, and
            // float_zj_layout_MyCards keeps its 1.2 default.
            float_zj_layout = 1.435f;
            float_zj_centerHeight = 2.05f;
            temp = new float[]{3.2f, 0, 1.45f, 9, 25, 34};
            float_zj_centerWidth = 4.9f;

            winPointY=43;
            interval=45;
            int_zj_centerWidth = 1140;
            ptWidth=344;
            ptHeight=150;
            playerHeight=47;
            otherCenterY=76;
            float_myCenterTop = 5.0f;

        } else if (pgName.equals("Child_WxBfDdz_Ddz2Service")) {

            float_zj_layout = 1.635f;
            float_zj_centerWidth = 6.4f * scale_offset;
            temp = new float[]{3, 0, 1.35f, 9, 50, 40};

            // Three bands that differ only in int_zj_centerWidth: above 2.22 gives 1160, 2.0 up to
            // 2.22 gives 1110 (2.0 itself included), and below gives 965. So 2340x1080 gets 1110
            // and 1920x1080 gets 965.
            if (aspectRatio > 2.22) {
                float_zj_layout_MyCards = 1.3f;
                winPointY=40;
                interval=50;
                int_zj_centerWidth = 1160;
            } else if (aspectRatio >= 2.0) {
                float_zj_layout_MyCards = 1.3f;
                winPointY=40;
                interval=50;
                int_zj_centerWidth = 1110;
            } else {
                float_zj_layout_MyCards = 1.3f;
                winPointY=40;
                interval=50;
                int_zj_centerWidth = 965;
            }

            // Everything after the ratio test applies to every aspect ratio of this page.
            float_zj_centerHeight = 2.4f;
            ptWidth=340;
            ptHeight=152;
            playerHeight=50;
            otherCenterY=71;
            float_myCenterTop = 6.2f;

        } else if (pgName.equals("Child_JjWx_DdzService")) {

            float_zj_layout = 1.43f;
            temp = new float[]{3.2f, 0, 1.45f, 8.5f, 25, 34};
            // The test is strict, so a ratio of exactly 2.0 gets 5.8. float_zj_centerHeight and
            // float_zj_layout_MyCards are left at their defaults for this page.
            if (aspectRatio > 2.0) {
                float_zj_centerWidth = 5.5f;
            } else {
                float_zj_centerWidth = 5.8f;
            }

            winPointY=43;
            interval=51;
            int_zj_centerWidth = 1185;
            ptWidth=301;
            ptHeight=170;
            playerHeight=48;
            otherCenterY=71;
            float_myCenterTop = 7.3f;

        } else if (pgName.equals("Child_FeiyDdz_DdzService")) {

            float_zj_layout = 1.63f;
            float_zj_centerHeight = 1.9f;

            // Only the first and third entries scale with the screen: on 2400x1080 this array is
            // {3.75, 0, 1.875, 9, 45, 65}.
            temp = new float[]{3 * scale_offset, 0, 1.5f * scale_offset, 9, 45, 65};
            float_zj_centerWidth = 6.3f * scale_offset;
            float_zj_layout_MyCards = 1.24f;


            winPointY=40;
            interval=54;
            int_zj_centerWidth = 1140;
            ptWidth=400;
            ptHeight=185;
            playerHeight=71;
            otherCenterY=62;
            float_myCenterTop = 4.23f;

        } else if (pgName.equals("Child_Gmmj_DdzService")) {

            float_zj_layout_MyCards = 1.18f;
            float_zj_centerHeight = 2.6f;
            // On 2400x1080 the array starts 3.5, 0, 2.0, and float_zj_centerWidth below becomes
            // 7.5 * 1.25 = 9.375.
            temp = new float[]{2.8f * scale_offset, 0, 1.6f * scale_offset, 12, 40, 26};

            float_zj_centerWidth = 7.5f * scale_offset;


            float_zj_layout = 1.43f;
            winPointY=30;
            interval=39;

            // 2400x1080 (2.222) gives 1360. 2160x1080 (exactly 2.0) fails both strict tests and
            // gives 1140.
            if (aspectRatio > 2.1) {
                int_zj_centerWidth = 1360;
            } else if (aspectRatio > 2.0) {
                int_zj_centerWidth = 1300;
            }else {
                int_zj_centerWidth = 1140;
            }


            ptWidth=300;
            ptHeight=185;
            playerHeight=71;
            otherCenterY=70;
            float_myCenterTop = 5.91f;

        } else if (pgName.equals("Child_Rmqpttmj_DdzService")) {

            float_zj_layout = 1.561f;
            float_zj_centerHeight = 2.05f;
            // The first entry is 0 for every screen because it is 0 times scale_offset. The third
            // is 5.5 on 2400x1080.
            temp = new float[]{0 * scale_offset, 0, 4.4f * scale_offset, 6.5f, 70, 55};

            // Three bands by strict >: above 2.1 gives 1060, above 2.0 gives 1000, and exactly 2.0
            // or below gives 980.
            if (aspectRatio > 2.1) {
                int_zj_centerWidth = 1060;
            } else if (aspectRatio > 2.0) {
                int_zj_centerWidth = 1000;
            }else {
                int_zj_centerWidth = 980;
            }
            winPointY=36;
            interval=43;
            float_myCenterTop = 6.0f;
            ptWidth=360;
            ptHeight=150;
            playerHeight=52;
            otherCenterY=71;
            // Assigned last for this page and not scaled, so it is 4.7 on every screen.
            float_zj_centerWidth = 4.7f;

        }else if (pgName.equals("Child_Qmnmgmj_Ddz3Service")) {

            float_zj_layout = 1.45f;
            float_zj_centerHeight = 2.05f;
            // Both scaled entries grow with the screen: on 2400x1080 they are 5.25 and 2.5.
            temp = new float[]{4.2f*scale_offset, 0, 2f* scale_offset, 7, 30, 45};

            // Four bands by strict >, so a ratio of exactly 2.0 lands in the 980 case.
            if (aspectRatio > 2.2) {
                int_zj_centerWidth = 1050;
            }else if (aspectRatio > 2.1) {
                int_zj_centerWidth = 1030;
            } else if (aspectRatio > 2.0) {
                int_zj_centerWidth = 1000;
            }else {
                int_zj_centerWidth = 980;
            }

            winPointY=36;
            interval=48;
            float_zj_centerWidth = 6.0f;
            // This runs after the 6.0 assignment so that it overrides it. A ratio above 2.3 has
            // also already taken the 1050 band, so 2520x1080 (about 2.333) ends with 7.3 and 1050
            // and writes the ratio to the log.
            if (aspectRatio > 2.3) {
                // 超长屏
                float_zj_centerWidth = 7.3f;
                Logger.writeLog("超长屏="+aspectRatio);
            }
            ptWidth=360;
            ptHeight=155;
            playerHeight=52;
            otherCenterY=71;
            float_myCenterTop = 6.8f;

        }else if (pgName.equals("Child_Qyyl_DdzService")) {
            // For this page temp, float_zj_layout, winPointY and interval don't depend on the
            // ratio. Every sub-case uses 1.18 for float_zj_layout_MyCards and 5 for
            // float_zj_centerWidth.
            temp = new float[]{3.65f, 0, 1.95f, 9.5f, 34, 46};
            float_zj_layout = 1.4f;
            winPointY=36;
            interval=28;

            // The > 2.2 and > 2.1 cases differ only in int_zj_centerWidth (1190 vs 1180) and
            // otherCenterY (52 vs 48).
            if (aspectRatio > 2.2) {
                float_zj_layout_MyCards = 1.18f;
                int_zj_centerWidth = 1190;
                float_zj_centerWidth = 5;
                float_zj_centerHeight = 2.5f;
                ptWidth=360;
                ptHeight=155;
                playerHeight=46;
                otherCenterY=52;
                float_myCenterTop = 6.4f;
            }else if(aspectRatio > 2.1) {
                float_zj_layout_MyCards = 1.18f;
                int_zj_centerWidth = 1180;
                float_zj_centerWidth = 5;
                float_zj_centerHeight = 2.5f;
                ptWidth=360;
                ptHeight=155;
                playerHeight=46;
                otherCenterY=48;
                float_myCenterTop = 6.4f;
            }else {
                if (aspectRatio > 2.0) {
                    float_zj_layout_MyCards = 1.18f;
                    int_zj_centerWidth = 1160;
                    float_zj_centerWidth = 5;
                    otherCenterY=47;
                } else if (aspectRatio == 2.0) {
                    float_zj_layout_MyCards = 1.18f;
                    int_zj_centerWidth = 1200;
                    float_zj_centerWidth = 5;
                    otherCenterY=47;
                } else {
                    float_zj_layout_MyCards = 1.18f;
                    int_zj_centerWidth = 1100;
                    float_zj_centerWidth = 5;
                    otherCenterY=16;
                }
                // These four apply to all three nested cases above.
                float_zj_centerHeight = 2.5f;
                ptWidth=360;
                ptHeight=155;
                playerHeight=46;
                float_myCenterTop = 6.4f;
            }
        }else if (pgName.equals("child_QqHlddzService")) {
            float_zj_layout = 1.61f;
            float_zj_centerHeight = 2.25f;
            temp = new float[]{2.6f, 0, 1.6f, 3.6f, 70, 45};
            float_zj_layout_MyCards = 1.32f;
            winPointY=36;
            interval=48;

            float_myCenterTop = 5.7f;
            // This divides rather than multiplies, so the value shrinks on wider screens: 4.7 /
            // 1.25 = 3.76 on 2400x1080.
            float_zj_centerWidth=4.7f/scale_offset;
            int_zj_centerWidth = 900;
            ptWidth=288;
            ptHeight=140;
            playerHeight=56;
            otherCenterY=70;

        }
        // This is a separate if, not part of the chain above. No name in that chain equals this
        // one, so for this page the earlier chain assigned nothing and only this block sets the
        // values.
        if (pgName.equals("Child_Wl_DdzMxService")) {
            float_zj_centerWidth = scale_offset * 6.7f;
            temp = new float[]{3, 0, 1.45f, 9, 25, 34};
            // Compared with Child_Wl_DdzService, the > 2.22 case uses interval 54 and otherCenterY
            // 72; the else case uses the same numbers.
            if (aspectRatio > 2.22) {
                float_zj_layout = 1.63f;
                float_zj_layout_MyCards = 1.22f;
                float_myCenterTop = 7.2f;
                float_zj_centerHeight = 2.4f;
                winPointY=38;
                interval=54;
                ptWidth=350;
                ptHeight=165;
                playerHeight=71;
                int_zj_centerWidth = 1200;
                otherCenterY=72;
            } else {
                float_zj_layout = 1.63f;
                float_zj_layout_MyCards = 1.22f;
                float_myCenterTop = 7.2f;
                float_zj_centerHeight = 2.4f;
                winPointY=35;
                interval=53;
                ptWidth=350;
                ptHeight=165;
                playerHeight=71;
                int_zj_centerWidth = 1200;
                otherCenterY=70;
            }
        }
        // The color array is chosen separately from the layout chain. The first test uses equals
        // and the rest use contains, so any name containing one of the fragments matches, and the
        // first match in order wins.
        int[] intColorPtUpRgb=null;
        if (pgName.equals("Child_Qyyl_DdzService")) {
            intColorPtUpRgb= new int[]{0, 0, 175, 180, 25, 255, 46};
        }else if (pgName.contains("Child_Gmmj_")) {
            intColorPtUpRgb= new int[]{0, 0, 178, 180, 22, 255, 46};
        }else if (pgName.contains("Child_Wl_")) {
            intColorPtUpRgb= new int[]{0, 0, 174, 180, 25, 255, 2};
        }else if (pgName.contains("Child_Jj_LzDdzQuanService")) {
            intColorPtUpRgb= new int[]{0, 0, 180, 180, 20, 252, 1};
        }else if (pgName.contains("Child_JjWx_DdzService")) {
            intColorPtUpRgb= new int[]{0, 0, 183, 180, 16, 251, 1};
        }else if (pgName.contains("child_QqHlddz")) {
            intColorPtUpRgb= new int[]{0, 0, 224, 100, 10,255, 303};
        }else{
            // Pages with no entry of their own get this array: Child_FeiyDdz_DdzService,
            // Child_WxBfDdz_Ddz2Service, Child_Rmqpttmj_DdzService and Child_Qmnmgmj_Ddz3Service.
            intColorPtUpRgb= new int[]{0, 0, 180, 180, 20, 255, 1};
        }
        // Every call below passes the same eighteen arguments in the same order: heightScale
        // before widthScale, a literal 0f in the fourth and sixth positions, and the color array
        // and temp last. Changing the parameter list of one service's applyLayout therefore means
        // changing its call here.
        if (pgName.equals("Child_Jj_LzDdzQuanService")) {
            // The cast relies on the caller passing the service that pgName names; any other
            // Service subclass fails here.
            Child_Jj_LzDdzQuanService s= (Child_Jj_LzDdzQuanService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        } else if (pgName.equals("Child_WxBfDdz_Ddz2Service")) {
            Child_WxBfDdz_Ddz2Service s= (Child_WxBfDdz_Ddz2Service) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }else if (pgName.equals("Child_Wl_DdzService")) {
            Child_Wl_DdzService s= (Child_Wl_DdzService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        } else if (pgName.equals("Child_JjWx_DdzService")) {
            Child_JjWx_DdzService s= (Child_JjWx_DdzService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        } else if (pgName.equals("Child_FeiyDdz_DdzService")) {
            Child_FeiyDdz_DdzService s= (Child_FeiyDdz_DdzService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        } else if (pgName.equals("Child_Gmmj_DdzService")) {
            Child_Gmmj_DdzService s= (Child_Gmmj_DdzService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }else if (pgName.equals("Child_Rmqpttmj_DdzService")) {
            Child_Rmqpttmj_DdzService s= (Child_Rmqpttmj_DdzService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }else if (pgName.equals("Child_Qmnmgmj_Ddz3Service")) {
            Child_Qmnmgmj_Ddz3Service s= (Child_Qmnmgmj_Ddz3Service) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }else if (pgName.equals("Child_Qyyl_DdzService")) {
            Child_Qyyl_DdzService s= (Child_Qyyl_DdzService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }else if (pgName.equals("Child_Wl_Ddz2Service")) {
            Child_Wl_Ddz2Service s= (Child_Wl_Ddz2Service) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }else if (pgName.equals("child_QqHlddzService")) {
            child_QqHlddzService s= (child_QqHlddzService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }
        else if (pgName.equals("Child_Wl_DdzMxService")) {
            Child_Wl_DdzMxService s= (Child_Wl_DdzMxService) service;
            s.applyLayout(heightScale, widthScale, float_zj_layout, 0f,float_zj_layout_MyCards,0f, float_zj_centerWidth,float_myCenterTop, float_zj_centerHeight,
                    winPointY,interval, ptWidth, ptHeight,playerHeight, int_zj_centerWidth, otherCenterY,intColorPtUpRgb, temp);
        }
    }
}
