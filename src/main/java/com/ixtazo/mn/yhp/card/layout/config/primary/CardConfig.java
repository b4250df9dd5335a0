/*
 * Builds a set of layout number arrays from a screen size and a service name. The constructor
 * works out scale factors, a height ratio and an aspect, then calls selectService, which hands the
 * name to configureService. For either of two exact names, configureService replaces every layout
 * array with new arrays; any other name leaves the zero defaults. CardLayoutBean.copyFrom reads
 * these protected fields directly, so configuration has to finish before that call.
 */
package com.ixtazo.mn.yhp.card.layout.config.primary;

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

    /**
     * Computed in double as height over width. For example, a 1080x2340 screen gives about 2.17
     * and 720x1280 gives about 1.78; configureService compares this value with 2 and 2.1.
     */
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
        // Indexes 2 and 3 are the factors against a 720x1280 reference. For 1080x2340 they are 1.5
        // and about 1.83, so heightRatio below is 2340 / 1920 = 1.21875.
        scales = new float[]{screenWidth, screenHeight, screenWidth / 720, screenHeight / 1280};
        // 实际高度与按宽度等比缩放后的 1280 高度之比
        heightRatio = (screenHeight / (1280 * scales[2]));
        serviceName = cmd;
        aspect = (double) screenHeight / screenWidth;
        this.screenWidth = screenHeight;
        this.screenHeight = screenWidth;
        // Runs last so that the branches can read heightRatio and aspect, which are set above. A
        // null cmd fails inside configureService at cmd.equals.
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
        // The name must match exactly, so the _qu name below never enters this branch. lwidth
        // changes only when heightRatio is above 1. Above 1.16 it becomes 1229; otherwise it is
        // heightRatio * 1100 truncated, so 1.1 gives 1210.
        if (cmd.equals("Child_GgDdaWx_DdaService")) {
            int lwidth = 1100;
            float fw = 8.1f;
            if (heightRatio > 1) {
                if (heightRatio > 1.16) {
                    lwidth = 1229;
                } else {
                    lwidth = (int) (heightRatio * 1100);
                }
            }

            // A higher aspect gives a smaller fw. 1080x2340 (about 2.17) gives 6.5, exactly 2 such
            // as 1080x2160 gives 6.8, and 720x1280 (about 1.78) gives 8.1.
            if (aspect > 2.1) {
                fw = 6.5f;
            } else if (aspect >= 2) {
                fw = 6.8f;
            } else {
                fw = 8.1f;
            }

            unit = 33;
            cardSpacing = 42;
            intSizes3 = new int[]{4, 0, 0};
            intSizes6 = new int[]{0, 0, 55, 80, 26, 0};
            // Index 4 takes the lwidth chosen above; every other entry is a constant.
            cardLayout = new float[]{0, 1.44f, 1, 1.2f, lwidth, 1279, 66f};
            bottomLayout = new float[]{20, 0, 1.5f, 9, 50, 50};
            handLayout = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // fw fills indexes 0 and 2. Index 6 is unit * 10 = 330, so this line must come after
            // unit is assigned.
            tableLayout = new float[]{fw, 6.6f, fw, 1.8f, 50, 78, unit * 10f, 100, 30};
            // unit * 8.5 gives 280.5 here.
            bottomArea = new float[]{unit * 8.5f, 140, 46};
            intSizes7 = new int[]{0, 0, 175, 180, 20, 235, 1};
            baseSizes = new float[]{1, 0, 3, 2.9f, 0};
            sizes3 = new float[]{1, 0, 0, 2.9f, 2};
            sizes2 = new float[]{1, 1.55f, 3, 2.7f, 0};
            sizes4 = new float[]{1, 1.55f, 0, 2.7f, 2};
            return;
        }
        // This branch keeps lwidth at 1150 for every screen and applies the height adjustment to
        // the table entries instead.
        if (cmd.equals("Child_GgDdaWx_DdaService_qu")) {
            int lwidth = 1150;
            float fw = 8f;

            unit = 33;
            cardSpacing = 42;
            intSizes3 = new int[]{4, 0, 0};
            intSizes6 = new int[]{0, 0, 55, 80, 26, 0};
            cardLayout = new float[]{0, 1.44f, 1, 1.2f, lwidth, 1279, 66f};
            bottomLayout = new float[]{20, 0, 1.5f, 9, 50, 50};
            handLayout = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // fw is multiplied by heightRatio, so 1080x2340 gives 8 * 1.21875 = 9.75, while
            // 720x1280 keeps 8.
            tableLayout = new float[]{fw * heightRatio, 6.6f, fw * heightRatio, 1.8f, 50, 78, unit * 10f, 100, 30};
            bottomArea = new float[]{unit * 8.5f, 140, 46};
            intSizes7 = new int[]{0, 0, 175, 180, 20, 235, 1};
            baseSizes = new float[]{1, 0, 3, 3, 0};
            sizes3 = new float[]{1, 0, 0, 3, 2};
            sizes2 = new float[]{1, 1.5f, 3, 3f, 0};
            sizes4 = new float[]{1, 1.5f, 0, 3f, 2};
            return;
        }
    }


}
