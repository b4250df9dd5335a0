/*
 * Builds the layout numbers for one named service on a screen of a given pixel size, scaled
 * against a 720 by 1280 reference. The constructor first derives the screen scale factors and
 * ratio, then calls configure, which passes the name to applyServiceConfig. That method picks one
 * of three hard-coded branches and overwrites the card size and layout arrays; some of those
 * values are computed from ratio and cardWidth. CardBean in the same package then reads the
 * protected fields directly.
 */
package com.ixtazo.cardlayout.config;

public class ServiceCardConfig {
    protected String serviceName = "";
    //卡牌在手牌上的缩放比例
    protected float ratio = 0.0f;
    //卡宽,卡高
    protected float cardWidth = 0.0f;
    protected float cardHeight = 0.0f;
    //卡宽高比
    protected float cardAspect = 0.0f;
    //外框坐标，可视宽，可视高
    protected float[] cardFrame = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡阴影坐标，可视宽，可视高
    protected float[] cardShade = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡牌gif位置坐标
    protected float[] cardCorner = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡牌矩形坐标和宽高，保持0即可
    protected float[] cardEdge = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
   //屏幕宽，屏幕高，宽度比例，高度比例
    protected float[] bitmapInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //用户区坐标和宽高，选择技能时判定用
    protected int[] playerInfo = {0, 0, 0};
    //卡牌数量，隔空取物区y,卡整体下移部分坐标，x,宽，高，模式
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};
    //卡牌ready数，上，下，hsv
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    //卡牌选择区域,phase,x宽高,y宽高,image
    protected float[] spArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡牌信息区域
    protected float[] popArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //移至区域和状态的位置
    protected float[] dpArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //已出牌区域
    protected float[] outArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //已出牌区域整体下偏和y宽高,区域数
    protected float[] twoOutArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected double aspect;

    /**
     * Example: width 1080 and height 2340 give bitmapInfo {1080, 2340, 1.5, 1.828125}, ratio 2340
     * / (1280 * 1.5) = 1.21875 (the height scale divided by the width scale) and aspect 2340 /
     * 1080 ≈ 2.1667. At 720 by 1280, every scale factor and the ratio are 1. A zero width makes
     * the float divisions yield infinity or NaN rather than throwing.
     */
    public ServiceCardConfig(float width, float height, String servicename) {
        bitmapInfo = new float[]{width, height, width / 720, height / 1280};
        this.ratio = height / (1280 * (width / 720));
        this.serviceName = servicename;
        this.aspect = (double)height / (double) width;
        // This call must come after ratio is set, because the outArea entries multiply by
        // this.ratio. A null servicename throws NullPointerException from equals.
        this.configure(servicename);
    }

    public void configure(String servicename) {
        this.applyServiceConfig(servicename);
    }

    /**
     * Only three exact, case-sensitive names are recognised. Any other name returns early and
     * leaves the card size and every layout array, cardEdge included, as they already were (the
     * zero defaults on the first call); bitmapInfo and ratio keep their constructor values. A
     * repeated call with a known name builds new arrays, so a CardBean that already took the old
     * ones keeps them.
     */
    public void applyServiceConfig(String servicename) {
        if (servicename.equals("Child_Wl_sjService")) {
            this.cardWidth = 40;
            this.cardHeight = 51;

            this.playerInfo = new int[]{4, 0, 0};
            this.cardInfo = new int[]{0, 0, 80, 105, 38, 2};
            this.spArea = new float[]{0, (float)1.57, 1, (float)1.26, 1240, 1279, 65};
            this.dpArea = new float[]{20, 0, (float)1.5, 9, 50, 50};
            this.popArea = new float[]{(float)8.6, (float)17.1, (float)8.6, (float)6.6, 650, 750, 32};

            // cardWidth is assigned at the top of the branch so that outArea[6] and twoOutArea[0]
            // can use it: 40 * 10 = 400 and 40 * 8.5 = 340. With ratio 1.21875, outArea[0] and
            // outArea[2] are both 9.140625.
            this.outArea = new float[]{this.ratio * (float)7.5,12,this.ratio * (float)7.5, (float)2.42, 75, 110, cardWidth * 10, 130, 30};
            this.twoOutArea = new float[]{cardWidth * (float)8.5, 140, 46};


            this.outArrHsv = new int[]{0, 0, 170, 180, 30, 255, 2};

            this.cardFrame = new float[]{1, 0, (float)3.6, (float)2.1,0};
            this.cardShade = new float[]{1, (float)1.9, (float)3.6, (float)2.15,0};
            this.cardCorner = new float[]{1, 4, 0, 2, (float)1.7};
        }else if (servicename.equals("Child_SjService")) {
            this.cardWidth = 29;
            this.cardHeight = 36;

            this.playerInfo = new int[]{4, 0, 0};
            this.cardInfo = new int[]{0, 0, 70, 100, 38, 2};
            this.spArea = new float[]{0, (float)1.47, 1, (float)1.2, 1100, 1279, 64};
            this.dpArea = new float[]{20, 0, (float)1.5, 9, 50, 50};
            this.popArea = new float[]{(float)8.6, (float)17.1, (float)8.6, (float)6.6, 650, 750, 32};

            // Here cardWidth 29 gives outArea[6] = 290 and twoOutArea[0] = 246.5, while the first
            // and third entries scale 4.2 by ratio.
            this.outArea = new float[]{this.ratio * (float)4.2, 60,this.ratio * (float)4.2, (float)2.3, 70, 100, cardWidth * 10, 130, 30};
            this.twoOutArea = new float[]{cardWidth * (float)8.5, 140, 46};


            this.outArrHsv = new int[]{0, 0, 215, 180, 30, 255, 2};

            this.cardFrame = new float[]{1, 0, (float)2.5, (float)2.1,0};
            this.cardShade = new float[]{1, (float)1.9, (float)2.5, (float)2.15,0};
            this.cardCorner = new float[]{1, 4, 0, 2, (float)2.1};
        } else if (servicename.equals("Child_Hlsj_SjService")) {
            this.cardWidth = 30;
            this.cardHeight = 39;

            this.playerInfo = new int[]{4, 0, 0};
            this.cardInfo = new int[]{0, 0, 70, 100, 38, 2};
            this.spArea = new float[]{0, (float)1.555, 1, (float)1.2, 1100, 1279, 52};
            this.dpArea = new float[]{20, 0, (float)1.5, 9, 50, 50};
            this.popArea = new float[]{(float)8.6, (float)17.1, (float)8.6, (float)6.6, 650, 750, 32};

            this.outArea = new float[]{this.ratio * (float)6.2, 16,this.ratio * (float)6.2, 2, 60, 80, cardWidth * 10, 105, 30};
            this.twoOutArea = new float[]{cardWidth * (float)8.5, 140, 46};


            this.outArrHsv = new int[]{0, 0, 170, 180, 25, 255, 1};

            this.cardFrame = new float[]{1,0, 2, (float)2.1,0};
            this.cardShade = new float[]{1,(float)1.9 , 2, (float)2.15,0};
            this.cardCorner = new float[]{1, 4, 0, 2, (float)2.1};
        } else {
            return;
        }

        // Only the three recognised names reach this line, so each of them resets cardEdge to a
        // fresh zero array.
        this.cardEdge = new float[]{0, 0, 0, 0, 0};
    }
}
