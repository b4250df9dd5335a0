/*
 * Builds layout values for one of three named services from the screen size given to the
 * constructor. The constructor records the width and height with their factors against a 720x1280
 * base, derives screenRatio and the height-to-width aspect, and then calls loadConfig, which hands
 * off to configure. configure matches the service name and fills in the card size, player and card
 * info, the region arrays and the HSV thresholds. Several outArea entries are scaled by
 * screenRatio or cardWidth, so those values must exist before configure writes the arrays.
 * CardLayoutBean.applyConfig reads these fields afterwards.
 */
package com.ixtazo.mn.yhp.cardlayout.child;

public class ChildCardConfig {

    protected String serviceName = "";

    protected float screenRatio = 0;

    protected float cardWidth = 0;
    protected float cardHeight = 0;

    protected float baseRatio = 0;

    protected float[] playerArea = {0, 0, 0, 0, 0};
    protected float[] cardArea = {0, 0, 0, 0, 0};
    protected float[] bmpArea = {0, 0, 0, 0, 0};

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


    protected double ratioAspect;

    public ChildCardConfig(float width, float height, String serviceName) {

        // Four entries replace the five-slot default. For 1080x2340 this gives {1080, 2340, 1.5,
        // 1.828125}, so screenRatio below is 2340 / (1.5 × 1280) = 1.21875, while a 16:9 screen
        // gives exactly 1.
        this.scaleArray = new float[]{width, height, width / 720f, height / 1280f};

        //实际高度与按宽度缩放后的1280高度之比
        screenRatio = height / (scaleArray[2] * 1280f);
        this.serviceName = serviceName;

        //宽高比
        ratioAspect = (double) height / (double) width;
        // Must come after screenRatio is set, because configure multiplies outArea entries by it.
        // A null serviceName throws NullPointerException inside configure.
        loadConfig(serviceName);
    }


    public void loadConfig(String serviceName) {

        configure(serviceName);
    }

    public void configure(String serviceName) {

        // This is an exact, case-sensitive match. An unmatched name returns early, so every field
        // keeps its zero default and boardArea is not reset.
        if (serviceName.equals("Child_Wl_DdzSirService")) {

            //卡牌宽高
            cardWidth = 40f;
            // cardWidth is assigned before outArea and twoOutArea, which use cardWidth × 8 = 320
            // here.
            cardHeight = 50f;

            //设置头像相关信息
            playerInfo = new int[]{4, 0, 0};
            //设置牌相关信息
            cardInfo = new int[]{0, 0, 80, 110, 20, 1};


            spArea = new float[]{0, 1.55f, 1, 1.26f, 1200, 1279, 66};

            dpArea = new float[]{20, 0, 1.5f, 9f, 50, 50};
            popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // With screenRatio 1.21875, slots 0 and 2 become 8.775 and slot 6 becomes 320.
            outArea = new float[]{screenRatio * 7.2f, 18f, screenRatio * 7.2f, 2.3f, 80, 110, cardWidth * 8, 130f, 30f};
            twoOutArea = new float[]{cardWidth * 8, 135, 70};

            outArrHsv = new int[]{0, 0, 185, 180, 20, 250, 1};


            //自己位置
            playerArea = new float[]{1f, 0, 3.5f, 2.15f, 0};
            cardArea = new float[]{1f, 1.9f, 3.5f, 2.15f, 0};
            bmpArea = new float[]{1f, 4f, 0f, 2f, 1.65f};


        } else if (serviceName.equals("Child_WxDdzYlService")) {


            //卡牌宽高
            cardWidth = 33f;
            cardHeight = 44f;

            //设置头像相关信息
            playerInfo = new int[]{4, 0, 0};
            //设置牌相关信息
            cardInfo = new int[]{0, 0, 65, 85, 30, 1};


            spArea = new float[]{0, 1.62f, 1, 1.26f, 1240, 1279, 70};

            dpArea = new float[]{20, 0, 1.5f, 9f, 50, 50};
            popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // For a 33-wide card, slot 6 is 33 × 9 = 297, and with screenRatio 1.21875 slots 0 and
            // 2 become 8.2875.
            outArea = new float[]{screenRatio * 6.8f, 6.6f, screenRatio * 6.8f, 2.2f, 65, 85, cardWidth * 9, 100f, 30f};
            twoOutArea = new float[]{cardWidth * 9, 145, 70};

            outArrHsv = new int[]{0, 0, 190, 180, 20, 255, 2};


            //自己位置
            playerArea = new float[]{1f, 0, 2.5f, 2.15f, 0};
            cardArea = new float[]{1f, 1.9f, 2.5f, 2.15f, 0};
            bmpArea = new float[]{1f, 5f, 0f, 1.8f, 1.7f};

        } else if (serviceName.equals("Child_QqHlddzYlService")) {


            //卡牌宽高
            cardWidth = 32f;
            cardHeight = 42f;

            //设置头像相关信息
            playerInfo = new int[]{4, 0, 0};
            //设置牌相关信息
            cardInfo = new int[]{0, 0, 65, 86, 35, 1};


            spArea = new float[]{0, 1.62f, 1, 1.26f, 1240, 1279, 70};

            dpArea = new float[]{20, 0, 1.5f, 9f, 50, 50};
            popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // Slot 6 is 32 × 9 = 288, and slots 0 and 2 scale 6.7 by screenRatio.
            outArea = new float[]{screenRatio * 6.7f, 6.5f, screenRatio * 6.7f, 2.16f, 65, 86, cardWidth * 9, 102f, 35f};
            twoOutArea = new float[]{cardWidth * 9, 145, 70};

            outArrHsv = new int[]{0, 0, 190, 180, 20, 255, 2};


            //自己位置
            playerArea = new float[]{1f, 0, 2.2f, 2.15f, 0};
            cardArea = new float[]{1f, 1.9f, 2.2f, 2.15f, 0};
            bmpArea = new float[]{1f, 6f, 0f, 1.56f, 1.8f};

        } else {
            return;
        }
        // Reached only by a matched service, and it resets boardArea to five zeros.
        boardArea = new float[]{0, 0, 0, 0, 0};

    }

}
