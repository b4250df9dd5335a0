/*
 * Computes per-service card layout parameters for a given screen size. The constructor records the
 * size, derives scale factors against a 720 by 1280 reference, aspectScale and the height-to-width
 * ratio. Only then does it call selectService, which passes the name to applyServiceProfile. That
 * method fills the card size and region arrays for four recognised services, and some branches
 * read aspectScale or screenRatio, so they rely on the constructor setting those first.
 * CardBean.applyProfile then reads the protected fields directly.
 */
package com.ixtazo.mn.yhp.card.profile;

public class ServiceProfile {
    /**
     * Same values as scaleFactors[0] and scaleFactors[1].
     */
    protected float screenHeight = 0;
    protected float screenWidth = 0;
    //服务名称
    protected  String serviceName = "";
    //比值
    protected float aspectScale = 0;
    protected float cardHeight = 0;
    protected float cardWidth = 0;
    /**
     * cardMargin becomes CardBean's cardScale, and layoutA to layoutD become its cardRegionD, A, B
     * and C.
     */
    protected float cardMargin = 0;
    protected float[] layoutA = { 0, 0, 0, 0, 0 };
    protected float[] layoutB = { 0, 0, 0, 0, 0 };
    protected float[] layoutC = { 0, 0, 0, 0, 0 };
    protected float[] layoutD = { 0, 0, 0, 0, 0 };
    //屏幕宽、高及宽高缩放比
    protected float[] scaleFactors = { 0, 0, 0, 0, 0 };
    //玩家信息
    protected  int[] playerInfo = { 0, 0, 0 };
    //摸牌区域
    protected int[] cardInfo = { 0, 0, 0, 0, 0, 0 };
    //出牌信息
    protected int[] outArrHsv = { 0, 0, 0, 0, 0, 0, 0 };
    //选牌区域
    protected  float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };
    //弹窗区域
    protected  float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };
    //停牌区域
    protected  float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };
    //出牌区域
    protected  float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    //两家出牌区域
    protected  float[] twoOutArea = { 0, 0, 0, 0, 0 };

    /**
     * Height over width, e.g. 2340 / 1080 ≈ 2.1667; it picks size tiers in two of the services.
     */
    protected double screenRatio;

    public ServiceProfile(float width, float height, String serviceName){

        screenHeight = height;
        screenWidth = width;
        // width and height are floats, so the divisions by 720 and 1280 are floating point: 1080
        // by 2340 gives {1080, 2340, 1.5, 1.828125}.
        scaleFactors = new float[]{width, height, width / 720, height/1280};
        // Since height / ((width / 720) * 1280) = (720 / 1280) * height / width, this is 0.5625
        // times the height-to-width ratio. 1080 by 2340 gives 1.21875, and 720 by 1280 gives 1.
        aspectScale = height / (scaleFactors[2] * 1280);

        this.serviceName = serviceName;

        //屏幕高宽比
        screenRatio = (double) height / width;

        // Must stay last: applyServiceProfile reads aspectScale and screenRatio, which would still
        // be 0 if it ran earlier.
        selectService(serviceName);
    }

    public void selectService(String serviceName) {
        applyServiceProfile(serviceName);
    }

    //按服务名称设置各区域参数，未知服务保持默认值
    public void applyServiceProfile(String service) {
        // A null service throws NullPointerException here.
        if (service.equals("Child_BfDdzsrService")) {
            cardHeight = 26;
            cardWidth = 26;
            playerInfo = new int[]{4, 0, 0};

            cardInfo = new int[]{0, 0, 60, 80, 40, 0};
            spArea = new float[]{0, 1.465f, 1, 1.28f, 1100, 1279, 48};
            dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
            //弹窗设置
            popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // On 1080 by 2340, indexes 0 and 2 become 12.8 * 1.21875 = 15.6. Index 6 is 10 * 26 =
            // 260 because cardHeight is assigned above.
            outArea = new float[]{12.8f * aspectScale, 5, 12.8f * aspectScale, 2.4f, 60, 80, 10 * cardHeight, 130, 30};
            // 8.5 * 26 = 221.
            twoOutArea = new float[]{8.5f * cardHeight, 140, 46};

            outArrHsv = new int[]{0, 0, 170, 180, 25, 255,  2};
            layoutA = new float[]{1, 0, 5, 3, 0};
            layoutB = new float[]{1, 1.5f, 5, 3, 0};
            layoutC = new float[]{1, 3, 0, 3, 0};
        } else if (service.equals("Child_Clddz_DdzSirService")) {
            // Defaults for ratios below 2.0. v and s are used as the card size in both cardInfo
            // and outArea, so both change together.
            float sp = 1.28f;
            float out = 5.0f;
            float csp = 1.14f;
            int aspect = 63;
            int v = 88;
            int s = 130;
            int px = 1240;
            int ty = 35;
            int ty1 = 160;
            int popx = 173;
            int popy = 55;
            //按屏幕高宽比调整参数
            if (screenRatio >= 2.0) {
                sp = 1.34f;
                out = 4.6f;
                aspect = 70;
                cardHeight = 29;
                v = 92;
                s = 135;
                // Scales with the screen: 1080 by 2340 gives (int) (1200 * 1.21875) = 1462,
                // truncated from 1462.5. The tier above 2.2 replaces it with 1392.
                px = (int) (1200 * aspectScale);
                if (screenRatio > 2.2) {
                    px = 1392;
                    sp = 1.265f;
                    out = 4.9f;
                    csp=1.11f;
                    cardWidth = 32;
                    ty = 36;
                    ty1 = 180;
                    popx = 188;
                    popy = 66;
                } else if (screenRatio > 2.1) {
                    cardWidth = 37;
                    ty = 42;
                    ty1 = 180;
                    popx = 188;
                    popy = 66;
                } else {
                    cardWidth = 35;
                    ty = 42;
                    ty1 = 180;
                    popx = 188;
                    popy = 61;
                }
            } else {
                cardHeight = 26;
                cardWidth = 32;
            }

            playerInfo = new int[]{4, 0, 0};

            cardInfo = new int[]{0, 0, v, s, aspect, 0};
            spArea = new float[]{0, sp, 1, csp, px, 1279, ty};
            //停牌区域
            dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
            //弹窗设置
            popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // Index 6 is 8 * cardHeight: 208 below ratio 2.0 and 232 otherwise.
            outArea = new float[]{9.2f, out, 9.2f, 1.78f, v, s, 8 * cardHeight, ty1, 30};
            // popx and popy end up in twoOutArea; popArea stays constant in this branch.
            twoOutArea = new float[]{8 * cardHeight, popx, popy};

            outArrHsv = new int[]{0, 0, 140, 180, 22, 250, 1};
            layoutA = new float[]{1, 0, 6, 2.8f, 0};
            layoutB = new float[]{1, 1.6f, 6, 2.7f, 0};
            layoutC = new float[]{1, 3.1f, 0, 2.8f, 1.25f};

        } else if (service.equals("Child_Zhongzhi_TaoshangService")) {
            cardHeight = 24;
            cardWidth = 32;
            int ty = 48;
            // The test is strictly greater, so a ratio of exactly 2.0 keeps 48.
            if (screenRatio > 2) {
                ty = 51;
            }

            playerInfo = new int[]{4, 0, 0};

            cardInfo = new int[]{0, 0, 65, 90, 34, 0};
            spArea = new float[]{0, 1.40f, 1, 1.18f, 1260, 1280, ty};
            //弹窗设置
            popArea = new float[]{0, 0, 0, 0, 0, 0};
            //停牌区域
            dpArea = new float[]{5.2f * aspectScale, 45, 3.2f * aspectScale, 6.4f, 45, 55};
            // Indexes 0 and 2 use different factors, 7.1 and 7.6, each multiplied by aspectScale;
            // index 6 is 7.5 * 24 = 180.
            outArea = new float[]{7.1f * aspectScale, 4.9f, 7.6f * aspectScale, 1.81f, 65, 90, 7.5f * cardHeight, 125, 32};
            twoOutArea = new float[]{7.5f * cardHeight, 145, 32};

            outArrHsv = new int[]{0, 0, 180, 180, 30, 255, 2};
            layoutA = new float[]{1, 0, 1.9f, 2, 0};
            layoutB = new float[]{1, 2, 1.9f, 2.01f, 0};
            layoutC = new float[]{1, 7.6f, 0, 1.3f, 2.1f};

        } else if (service.equals("Child_Zhongzhi_ZhadanService")) {
            cardHeight = 21;
            cardWidth = 32;
            int ty = 68;
            int v = 55;
            int s = 80;

            playerInfo = new int[]{4, 0, 0};

            cardInfo = new int[]{0, 0, v, s, 30, 0};
            spArea = new float[]{0, 1.40f, 1, 1.18f, 1230, 1280, ty};

            //弹窗设置
            popArea = new float[]{0, 0, 0, 0, 0, 0};
            //停牌区域
            dpArea = new float[]{5.2f * aspectScale, 45, 3.2f * aspectScale, 6.4f, 45, 55};
            // Index 6 is 7.5 * 21 = 157.5.
            outArea = new float[]{7.1f * aspectScale, 6.54f, 7.1f * aspectScale, 2.3f, v, s, 7.5f * cardHeight, 125, 32};
            twoOutArea = new float[]{7.5f * cardHeight, 145, 32};

            outArrHsv = new int[]{0, 0, 180, 180, 30, 255, 2};
            layoutA = new float[]{1, 0, 2.5f, 2, 0};
            layoutB = new float[]{1, 2, 2, 2.01f, 0};
            layoutC = new float[]{1, 7.6f, 0, 1.3f, 1.9f};
        } else {
            // Unrecognised names return without touching any per-service field. The only
            // non-default values are then the name and the screen values set by the constructor.
            return;
        }

        // Reached only after a recognised branch; no branch assigns layoutD itself.
        layoutD = new float[]{0, 0, 0, 0, 0};
    }

}
