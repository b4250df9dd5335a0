/*
 * Computes screen scale values and, for the single service name it recognises, fills fixed layout
 * arrays that CardLayoutAlt.applyConfig later copies out. The constructor sets the scale fields,
 * then calls loadService, which defers to applyServiceLayout. Any other name leaves every layout
 * field at its zero default.
 */
package com.ixtazo.mn.yhp.e.b.h.sxlldq;

public class SxlldqCardLayout {
    protected String serviceName = "";//服务名
    protected float heightRatio = 0; //比例
    protected float cardUnitWidth = 0; //px
    protected float cardUnitHeight = 0;
    protected float spacing = 0; //牌之间的间距
    protected float[] bmpInfo = {0,0,0,0,0};
    protected float[] playerBox = {0,0, 0,0,0};
    protected float[] cardBox = {0,0,0,0,0};
    protected float[] outArrBox = {0,0,0,0,0};
    protected float[] scaleInfo = {0,0,0,0,0};
    protected int[] playerInfo = {0,0,0};
    protected int[] cardInfo = {0,0, 0,0,0,0};
    protected int[] outArrHsv = {0,0, 0,0,0,0,0};
    protected float[] spArea = {0,0, 0,0,0, 0,0};
    protected float[] popArea = {0,0, 0,0,0, 0,0};
    protected float[] dpArea = {0,0, 0,0,0, 0,0};
    protected float[] outArea = {0,0, 0,0,0, 0,0, 0,0};
    protected float[] twoOutArea = {0,0,0,0,0};
    protected  double aspectRatio;//屏幕比例
    protected float screenWidth; //屏幕宽度
    protected float screenHeight;//屏幕高

    public SxlldqCardLayout(float screenHeight, float screenWidth, String serviceName) {
        // Holds height, width, height over 720 and width over 1280. A 2340 by 1080 screen gives
        // 1.5 and 1.828125 as the two factors.
        scaleInfo = new float[]{screenHeight, screenWidth, screenHeight/720, screenWidth/1280};//缩放信息
        // Equals width times 720 over height times 1280: 1 at 1280 by 720, and 1.21875 at 2340 by
        // 1080.
        heightRatio = scaleInfo[1]/(scaleInfo[2] * 1280);//计算缩放比例
        this.serviceName = serviceName;
        this.aspectRatio = (double) screenWidth/screenHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        loadService(serviceName);//载入配置
    }

    public void loadService(String serviceName) {
        applyServiceLayout(serviceName);
    }

    public void applyServiceLayout(String serviceName) {
        // equals is called on the name, so a null name throws NullPointerException.
        if (serviceName.equals("Child_Sxlldq_LldqService")) {
            cardUnitWidth = 34; //卡牌基准宽
            cardUnitHeight = 43;    //卡牌基准高
            playerInfo = new int[]{4,0,0};  //用户参数
            cardInfo  = new int[]{0,0,(int)80, (int)120, (int)38, 1};    //手牌区域参数
            spArea = new float[]{0,1.54f,  1,1.20f,  1200,1279,  67 };    //上听提示区域
            dpArea = new float[]{20,0,   1.5f,9f,   50,50};             //定牌区域 dingpai
            popArea = new float[]{8.5f,17.1f,   8.5f,6.6f,  650,750, 32};    //碰杠牌区域 pengpai
            // Entries 0 and 2 scale with heightRatio, which is why the constructor computes it
            // before loadService. They come to 6.0 at 1280 by 720 and 7.3125 at 2340 by 1080.
            // cardUnitWidth times 10 gives 340, and twoOutArea on the next line gives 8.5 times
            // 34, or 289.
            outArea = new float[]{heightRatio*6.0f, 7.2f,    heightRatio*6.0f,1.7f,   80,120, cardUnitWidth*10,140,  30};//出牌区域
            twoOutArea = new float[]{8.5f*cardUnitWidth,160, 46};
            outArrHsv = new int[]{0,0,    175,180,   25,255,  1 };    //出牌箭头hsv区域
            bmpInfo = new float[]{1,0,   2,3f,   0};    //图像处理数据
            cardBox = new float[]{1,0,   0,3f,   2};  //定头像区域
            playerBox = new float[]{1,1.5f,   2,3f,   0};    //定身体区域
            outArrBox = new float[]{1,1.5f,   0,3f,   2};    //定脚部区域
        }
    }
}
