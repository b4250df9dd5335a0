/*
 * Builds the layout parameters for one named card-game service on a given screen size. The
 * constructor first derives scale factors against a 720 by 1280 reference and the height-to-width
 * ratio. It then calls selectService, which passes the name to applyServiceProfile to overwrite
 * the card size and region arrays with per-service constants. Three names are recognised; any
 * other name leaves those fields at their zero defaults. CardBean.setServiceLayout later reads the
 * protected fields directly.
 */
package com.ixtazo.mn.yhp.card.layout;

public class ServiceLayout {
    //服务名称
    protected  String serviceName = "";
    //比值
    protected float aspectScale = 0;
    /**
     * Per-service card size; CardBean stores cardHeight as its width and cardWidth as its height.
     */
    protected float cardHeight = 0;
    protected float cardWidth = 0;
    /**
     * cardMarginA feeds CardBean's cardScale, and the four arrays below feed its cardRegionD, A, B
     * and C.
     */
    protected float cardMarginA = 0;
    protected float[] cardMarginB = { 0, 0, 0, 0, 0 };
    protected float[] cardMarginC = { 0, 0, 0, 0, 0 };
    protected float[] scaleFactorsLive = { 0, 0, 0, 0, 0 };
    protected float[] scaleBuffer = { 0, 0, 0, 0, 0 };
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
     * Height over width in double, e.g. 2340 / 1080 ≈ 2.1667.
     */
    protected double screenRatio;

    public ServiceLayout(float screenWidth, float screenHeight, String serviceName){
        // Holds width, height, and the width and height scales relative to 720 by 1280; 1080 by
        // 2340 gives {1080, 2340, 1.5, 1.828125}. A zero width gives a zero width scale, and the
        // float divisions after it yield Infinity or NaN instead of throwing.
        scaleFactors = new float[]{screenWidth, screenHeight, screenWidth / 720F, screenHeight / 1280F};
        // Equals about 0.5625 times the height-to-width ratio: 1080 by 2340 gives 2340 / (1.5 *
        // 1280) = 1.21875, and 720 by 1280 gives 1. CardBean.setServiceLayout prints it.
        aspectScale = screenHeight / (scaleFactors[2] * 1280);

        this.serviceName = serviceName;

        //屏幕高宽比
        screenRatio = (double) screenHeight / screenWidth;

        // A null serviceName makes the equals call in applyServiceProfile throw
        // NullPointerException.
        selectService(serviceName);
    }

    public void selectService(String serviceName) {
        applyServiceProfile(serviceName);
    }

    //按服务名称设置各区域参数，未知服务保持默认值
    public void applyServiceProfile(String service) {
        // Names match exactly and case-sensitively. In each branch cardHeight is assigned before
        // outArea and twoOutArea, which embed 10 * cardHeight when they are built. Moving the size
        // assignments lower would bake in the old value.
        if (service.equals("Child_xinyao_CbdgService")) {
            cardHeight = 31;
            cardWidth = 33;
            playerInfo = new int[]{4, 0, 0};

            cardInfo = new int[]{0, 0, 65, 90, 32,  1};
            spArea = new float[]{0, 1.57f, 1, 1.20f, 1240, 1279, 66};
            dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
            //弹窗设置
            popArea = new float[]{8.6f, 17.1f, 8.6f, 6.6f, 650, 750, 32};
            // Index 6 is 10 * 31 = 310; changing cardHeight afterwards does not update this array.
            outArea = new float[]{6.5f, 6.3f, 6.5f, 2f, 65, 90, 10 * cardHeight, 118, 30};
            twoOutArea = new float[]{10 * cardHeight, 140, 46};

            outArrHsv = new int[]{0, 0, 170, 180, 30, 255, 1};
            cardMarginB = new float[]{1, 0, 2.2f, 2, 0};
            cardMarginC = new float[]{1, 1.9f, 2.2f, 2.12f, 0};
            scaleFactorsLive = new float[]{1, 4, 0, 2, 2};
        } else if (service.equals("Child_Dq_cbdgService")) {
            // Same layout shape as the branch above but with a 28 by 40 card, so outArea[6] and
            // twoOutArea[0] are 280.
            cardHeight = 28;
            cardWidth = 40;
            playerInfo = new int[]{4, 0, 0};

            cardInfo = new int[]{0, 0, 70, 105, 38,  2};
            spArea = new float[]{0, 1.375f, 1, 1.18f, 1240, 1279, 72};
            dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
            //弹窗设置
            popArea = new float[]{8.6f, 17.1f, 8.6f, 6.6f, 650, 750, 32};
            outArea = new float[]{6.8f, 6.15f, 6.8f, 2.25f, 70, 105, 10 * cardHeight, 130, 30};
            twoOutArea = new float[]{10 * cardHeight, 140, 46};

            outArrHsv = new int[]{0, 0, 170, 180, 30, 255,  2};
            cardMarginB = new float[]{1, 0, 3, 2.1f, 0};
            cardMarginC = new float[]{1, 1.9f, 3, 2.15f, 0};
            scaleFactorsLive = new float[]{1, 4, 0, 2, 1.6f};
        } else if (service.equals("Child_Dq_Jzxlmj_CbdgService")) {
            cardHeight = 28;
            cardWidth = 38;
            playerInfo = new int[]{4, 0, 0};

            cardInfo = new int[]{0, 0, 66, 95, 36,  2};
            spArea = new float[]{0, 1.42f, 1, 1.18f, 1240, 1279, 74};
            dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
            //弹窗设置
            popArea = new float[]{8.6f, 17.1f, 8.6f, 6.6f, 650, 750, 32};
            outArea = new float[]{7.2f, 9.5f, 7.2f, 2.1f, 66, 99, 10 * cardHeight, 116, 25};
            twoOutArea = new float[]{10 * cardHeight, 140, 46};

            outArrHsv = new int[]{0, 0, 170, 180, 30, 255, 2};
            cardMarginB = new float[]{1, 0, 2.4f, 2.2f, 0};
            cardMarginC = new float[]{1, 1.9f, 2.4f, 2.2f, 0};
            scaleFactorsLive = new float[]{1, 3.5f, 0, 2.4f, 1.7f};
        } else {
            // Unknown names return here and skip the scaleBuffer reset, so every per-service field
            // keeps its previous value, which is the default when called from the constructor.
            return;
        }
        // Reached only after a recognised branch.
        scaleBuffer = new float[]{0, 0, 0, 0, 0};
    }
}
