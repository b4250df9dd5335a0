/*
 * Builds layout number arrays from a screen size and a service name, the same way as the primary
 * package. The constructor works out scale factors, a height ratio and an aspect, then
 * selectService passes the name to configureService. Only one exact name is recognized here; its
 * values depend on the aspect alone, and any other name keeps the zero defaults. The branch
 * installs new arrays, so the matching CardLayoutBean must copy after configuration.
 */
package com.ixtazo.mn.yhp.card.layout.config.secondary;

/**
 * 根据屏幕尺寸和服务名生成牌局布局参数。
 */
public class CardConfig {
    protected String serviceName = "";                            // service 服务名
    protected float heightRatio = 0;                              //高度比值
    protected float unit = 0;                                     //固定单位值
    protected float cardSpacing = 0;
    protected float padding = 0;
    protected float[] baseSizes = {0, 0, 0, 0, 0};
    protected float[] sizes2 = {0, 0, 0, 0, 0};
    protected float[] sizes3 = {0, 0, 0, 0, 0};
    protected float[] sizes4 = {0, 0, 0, 0, 0};
    protected float[] scales = {0, 0, 0, 0, 0};                //屏幕宽、高及相对 720x1280 的缩放比
    protected int[] intSizes3 = {0, 0, 0};
    protected int[] intSizes6 = {0, 0, 0, 0, 0, 0};
    protected int[] intSizes7 = {0, 0, 0, 0, 0, 0, 0};                //通用参数
    protected float[] cardLayout = {0, 0, 0, 0, 0, 0, 0};
    protected float[] handLayout = {0, 0, 0, 0, 0, 0, 0};
    protected float[] bottomLayout = {0, 0, 0, 0, 0, 0, 0};
    protected float[] tableLayout = {0, 0, 0, 0, 0, 0, 0, 0, 0};   //出牌区域
    protected float[] bottomArea = {0, 0, 0, 0, 0};

    protected double aspect;                  //高宽比
    protected float screenWidth;
    protected float screenHeight;

    /**
     * Instantiates a new Card config.
     *
     * @param screenWidth  the screen width
     * @param screenHeight the screen height
     * @param cmd          the service name
     */
    public CardConfig(float screenWidth, float screenHeight, String cmd) {
        scales = new float[]{screenWidth, screenHeight, screenWidth / 720, screenHeight / 1280};
        // 实际高度与按宽度等比缩放后的 1280 高度之比
        heightRatio = (screenHeight / (1280 * scales[2]));
        serviceName = cmd;
        // Height over width in double, for example 2160 / 1080 = 2.0 exactly. configureService
        // tests this value for equality with 2.
        aspect = (double) screenHeight / screenWidth;
        this.screenWidth = screenHeight;
        this.screenHeight = screenWidth;
        // Called after aspect is set, because the branch depends on it. A null cmd fails at
        // cmd.equals.
        selectService(serviceName);
    }

    /**
     * select servicename
     *
     * @param cmd the cmd
     */
    public void selectService(String cmd) {
        configureService(cmd);
    }

    /**
     * 按服务名填充布局参数，未知服务名保持默认值。
     */
    public void configureService(String cmd) {

        // The constructor still computes heightRatio, but this branch reads only aspect. The later
        // bean copy prints heightRatio.
        if (cmd.equals("Child_Wyiqp_DdzwrService")) {
            unit = 31;
            cardSpacing = 52;
            float fw = 1.368f;
            int sh = 70;
            int lwidth = 1150;
            // There are three bands. Above 2, as with 1080x2340, gives fw 1.42 and sh 80. Exactly
            // 2, as with 1080x2160, gives 1.39 and 74. Below 2, as with 720x1280, keeps 1.368 and
            // 70 and drops lwidth to 1100. The middle band needs an exact double match, so
            // 1080x2159 (about 1.999) falls into the last band.
            if (aspect > 2) {
                fw = 1.42f;
                sh = 80;
            } else if (aspect == 2) {
                fw = 1.39f;
                sh = 74;
            } else {
                lwidth = 1100;
            }
            intSizes3 = new int[]{4, 0, 0};
            intSizes6 = new int[]{0, 0, 65, 92, 20, 1};
            // fw, lwidth and sh go to indexes 1, 4 and 6.
            cardLayout = new float[]{0, fw, 1, 1.18f, lwidth, 1279, sh};
            bottomLayout = new float[]{20, 0, 1.5f, 9, 50, 50};
            handLayout = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // Index 6 is unit * 8 = 248, and bottomArea[0] on the next line is unit * 8.5 = 263.5,
            // so both depend on unit being set first.
            tableLayout = new float[]{5.6f, 5.25f, 5.6f, 1.72f, 65, 92, unit * 8f, 106, 30};
            bottomArea = new float[]{unit * 8.5f, 115, 50};
            intSizes7 = new int[]{0, 0, 180, 180, 25, 255, 1};
            baseSizes = new float[]{1, 0, 2.3f, 2.1f, 0};
            sizes3 = new float[]{1, 0, 0, 2.1f, 2};
            sizes2 = new float[]{1, 1.8f, 2.3f, 2.2f, 0};
            sizes4 = new float[]{1, 1.8f, 0, 2.2f, 2};
        }
    }


}
