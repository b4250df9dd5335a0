/*
 * Builds layout values for two named services. It follows the same path as the child config: the
 * constructor stores the screen size and its 720x1280 factors, computes screenRatio and calls
 * configure through loadConfig. Unlike the child config, outArea here uses a fixed 8.5 in slots 0
 * and 2 instead of scaling by screenRatio. XianyiCardLayoutBean.applyConfig then copies
 * configuredScaleArray into its bmpArea and scaleArray into its bmpInfo.
 */
package com.ixtazo.mn.yhp.cardlayout.xianyi;

public class XianyiCardConfig {
    protected String serviceName = "";

    protected float screenRatio = 0;

    protected float cardWidth = 0;
    protected float cardHeight = 0;

    protected float scale = 0;

    protected float[] playerArea = {0, 0, 0, 0, 0};
    protected float[] cardArea = {0, 0, 0, 0, 0};
    /**
     * This array becomes the bean's bmpArea, not its bmpInfo.
     */
    protected float[] configuredScaleArray = {0, 0, 0, 0, 0};

    //专用底牌区域
    protected float[] boardArea = {0, 0, 0, 0, 0};

    //屏幕宽高及缩放比
    protected float[] scaleArray = {0, 0, 0, 0, 0};

    protected int[] playerInfo = {0, 0, 0};
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    protected float[] spArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] popArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] dpArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] outArea = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    protected float[] twoOutArea = {0, 0, 0, 0, 0};

    public XianyiCardConfig(float width, float height, String serviceName) {


        // For 1080x1920 this gives {1080, 1920, 1.5, 1.5}, so screenRatio below is 1920 / (1.5 ×
        // 1280) = 1.
        this.scaleArray = new float[]{width, height, width / 720f, height / 1280f};

        //实际高度与按宽度缩放后的1280高度之比
        screenRatio = height / (scaleArray[2] * 1280f);
        this.serviceName = serviceName;


        // Runs last, after serviceName and screenRatio are set. A null name throws
        // NullPointerException in configure.
        loadConfig(serviceName);
    }

    public void loadConfig(String serviceName) {

        configure(serviceName);
    }

    public void configure(String serviceName) {

        // Matching is exact. Any other name returns early with all fields at their zero defaults.
        if (serviceName.equals("Child_Lhdzd_DzdService")) {

            //卡牌宽高
            cardWidth = 30f;
            cardHeight = 42f;

            //设置头像相关信息
            playerInfo = new int[]{4, 0, 0};
            //设置牌相关信息
            cardInfo = new int[]{0, 0, 60, 85, 28, 1};


            spArea = new float[]{0, 1.44f, 1, 1.2f, 1200, 1279, 57};

            dpArea = new float[]{20, 0, 1.5f, 9f, 50, 50};
            popArea = new float[]{0f, 0f, 0f, 0f, 650, 750, 32};
            // Slot 6 and twoOutArea[0] are 30 × 8 = 240, so cardWidth must already be set.
            outArea = new float[]{8.5f, 6.4f, 8.5f, 2f, 60, 85, cardWidth * 8, 105f, 30f};
            twoOutArea = new float[]{cardWidth * 8, 156, 70};

            outArrHsv = new int[]{0, 0, 180, 180, 25, 255, 1};

            //自己位置
            playerArea = new float[]{1f, 0, 2f, 2.2f, 0};
            cardArea = new float[]{1f, 1.9f, 2f, 2.15f, 0};
            configuredScaleArray = new float[]{1f, 6f, 0f, 1.5f, 2.2f};

        } else if (serviceName.equals("C_Xianyi_Dzd27Service")) {


            //卡牌宽高
            cardWidth = 34f;
            cardHeight = 40f;

            //设置头像相关信息
            playerInfo = new int[]{4, 0, 0};
            //设置牌相关信息
            cardInfo = new int[]{0, 0, 60, 85, 28, 0};


            spArea = new float[]{0, 1.555f, 1, 1.2f, 1200, 1279, 57};

            dpArea = new float[]{20, 0, 1.5f, 9f, 50, 50};
            popArea = new float[]{0f, 0f, 0f, 0f, 650, 750, 32};
            // Slot 1 is 0 here, and slot 6 is 34 × 8 = 272.
            outArea = new float[]{8.5f, 0, 8.5f, 2.18f, 80, 110, cardWidth * 8, 140f, 30f};
            twoOutArea = new float[]{cardWidth * 8, 160, 63};

            outArrHsv = new int[]{0, 0, 175, 180, 25, 255, 1};


            //自己位置
            playerArea = new float[]{1f, 0, 2.4f, 2.2f, 0};
            cardArea = new float[]{1f, 1.9f, 2.4f, 2.15f, 0};
            configuredScaleArray = new float[]{1f, 2f, 0f, 2.2f, 1.9f};


        } else {
            return;
        }
        // Runs only for a matched service.
        boardArea = new float[]{0, 0, 0, 0, 0};

    }

}
