/*
 * Derives per-service card layout numbers from a screen or image size. The constructor stores the
 * size and its ratios to a 720 by 1280 base, computes scale and the height-to-width aspectRatio,
 * then calls configure, which hands off to applyLayout. applyLayout picks one fixed set of arrays
 * by service name and works a few entries out from scale, aspectRatio or cardWidth.
 * CardBean.loadConfig then copies the protected fields directly from the same package.
 */
package com.ixtazo.mn.yhp.card.layout2;

public class CardLayoutConfig {

    protected double aspectRatio = 0;
    protected String serviceName = "";   // 业务名称 "Child_Kele_PyService"
    protected float scale = 0;
    /**
     * Set per service in applyLayout before outArea and twoOutArea, whose play-area widths there
     * are 7, 8 or 10 times this value.
     */
    protected float cardWidth = 0;  // 出牌区域公式
    protected float cardHeight = 0;
    protected float cardMargin = 0;
    protected float[] titleRatios = {0, 0, 0, 0, 0};
    protected float[] iconRatios = {0, 0, 0, 0, 0};
    protected float[] textRatios = {0, 0, 0, 0, 0};
    protected float[] badgeRatios = {0, 0, 0, 0, 0};
    // 用原始图片宽高除以720*1280
    protected float[] bmpInfo = {0, 0, 0, 0, 0};
    protected int[] playerInfo = {0, 0, 0};
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    protected float[] spArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] popArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] dpArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] outArea = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    protected float[] twoOutArea = {0, 0, 0, 0, 0};

    /**
     * scale and aspectRatio must be set before configure, because applyLayout reads both. Example:
     * 1080x1920 gives bmpInfo {1080, 1920, 1.5, 1.5}, scale 1.0 and aspectRatio about 1.78. Width
     * 0 throws nothing, since float division yields infinite or NaN values.
     */
    public CardLayoutConfig(float width, float height, String serviceName) {
        this.bmpInfo = new float[]{width, height, width / 720, height / 1280};
        // Reduces to (height/width)*(720/1280): 1.0 for a 9:16 portrait size, 2340/1920 = 1.21875
        // for 1080x2340, larger for taller screens.
        this.scale = height / (this.bmpInfo[2] * 1280);
        this.serviceName = serviceName;
        this.aspectRatio = height / width;
        configure(serviceName);
    }

    /**
     * 根据手机屏幕宽与高的比值来做不同业务做不同规则
     */
    public void configure(String serviceName) {

        // Only forwards to applyLayout; nothing ratio-based happens here itself.
        applyLayout(serviceName);

    }

    /**
     * 配置具体参数
     */
    public void applyLayout(String serviceName) {

        // A null name throws NullPointerException. An unmatched name leaves cardWidth, cardHeight
        // and every array at its zero default. Branches choose by the argument, not by the
        // serviceName field, which stays as the constructor set it.
        if (serviceName.equals("Child_Kele_PyService")) {
            int highPad = 66;
            // Strict comparison: 1080x2340 (about 2.17) gets 68, while 1080x2160 (exactly 2) keeps
            // 66.
            if (this.aspectRatio > 2) {
                highPad = 68;  // 刘海全屏
            }
            this.cardWidth = 24;
            this.cardHeight = 31;
            this.playerInfo = new int[]{4, 0, 0};
            this.cardInfo = new int[]{0, 0, 51, 76, 23, 1};
            this.spArea = new float[]{0, 1.4f, 1, 1.15f, 1240, 1280, highPad};
            this.popArea = new float[]{6.8f, 180f, 8.7f, 6.5f, 710, 1000, 58};
            this.dpArea = new float[]{0, 0, 0, 0};
            // Indices 0 and 2 are 3.9 at scale 1.0 and about 4.75 at 1.21875. Index 6 is 8*24 =
            // 192 because cardWidth was assigned just above.
            this.outArea = new float[]{this.scale * 3.9f, 7, this.scale * 3.9f, 2f, 51, 70  ,8 * this.cardWidth, 112, 38};
            this.twoOutArea = new float[]{8 * this.cardWidth, 113, 38};
            this.outArrHsv = new int[]{0, 0, 168, 180, 30, 255, 2};
            this.titleRatios = new float[]{1, 0, 2.5f, 2f, 0};
            this.iconRatios = new float[]{1, 2.1f, 2.5f, 2f, 0};
            this.textRatios = new float[]{1, 6, 0.0f, 1.5f, 2.2f};
            this.badgeRatios = new float[]{0, 0, 0, 0, 0};
        } else if (serviceName.equals("Child_Kele_PyErService")) {
            this.cardWidth = 24;
            this.cardHeight = 31;
            this.playerInfo = new int[]{4, 1, 1};
            this.cardInfo = new int[]{0, 0, 51, 76, 23, 1};
            this.spArea = new float[]{0, 1.4f, 1, 1.15f, 1240, 1280, 66};
            this.popArea = new float[]{6.8f, 180f, 8.7f, 6.5f, 710, 1000, 58};
            this.dpArea = new float[]{0, 0, 0, 0};
            this.outArea = new float[]{this.scale * 3.9f, 2.75f, this.scale * 3.9f, 1.84f, 51, 76, 8 * this.cardWidth, 110, 38};
            this.twoOutArea = new float[]{8 * this.cardWidth, 113, 38};
            this.outArrHsv = new int[]{0, 0, 180, 180, 30, 255, 2};
            this.titleRatios = new float[]{1, 0, 0, 2f, 0};
            this.iconRatios = new float[]{1, 2.1f, 0, 2f, 0};
            this.textRatios = new float[]{0, 7.6f, 0.0f, 1.3f, 1.7f};
            this.badgeRatios = new float[]{0, 0, 0, 0, 0};
        } else if (serviceName.equals("Child_Xkele_PyErService")) {
            this.cardWidth = 40;
            this.cardHeight = 50;
            this.playerInfo = new int[]{4, 1, 1};
            this.cardInfo = new int[]{0, 0, 80, 110, 35, 1};
            this.spArea = new float[]{0, 1.548f, 1, 1.2f, 1240, 1280, 66};
            this.popArea = new float[]{6.8f, 72, 8.7f, 4.5f, 710, 1000, 37};
            this.dpArea = new float[]{0, 0, 0, 0};
            this.outArea = new float[]{this.scale * 6.2f, 3.5f, this.scale * 6.2f, 1.88f, 80, 110, 8 * this.cardWidth, 135, 38};
            this.twoOutArea = new float[]{8 * this.cardWidth, 150, 38};
            this.outArrHsv = new int[]{0, 0, 180, 180, 30, 255, 1};
            this.titleRatios = new float[]{1, 0, 0, 2.1f, 0};
            this.iconRatios = new float[]{1, 1.9f, 0, 2f, 0};
            this.textRatios = new float[]{0, 7.6f, 0.0f, 1.3f, 1.7f};
            this.badgeRatios = new float[]{0, 0, 0, 0, 0};
        } else if (serviceName.equals("Child_Xymj_PyErService")) {
            this.cardWidth = 40;
            this.cardHeight = 50;
            this.playerInfo = new int[]{4, 1, 1};
            this.cardInfo = new int[]{0, 0, 0, 0, 45, 1};
            this.spArea = new float[]{0, 1.58f, 1, 1.3f, 1260, 1280, 62};
            // Only popArea[5] uses scale here: 850 at scale 1.0, about 1036 at 1.21875, while
            // outArea below uses a fixed 8 instead.
            this.popArea = new float[]{8.5f, 29, 8.5f, 4f, 700, 850 * this.scale, 36};
            this.dpArea = new float[]{0, 0, 0, 0};
            this.outArea = new float[]{8, 3.7f, 8, 1.9f, 80, 110, 10 * this.cardWidth, 135, 50};
            this.twoOutArea = new float[]{7 * this.cardWidth, 165, 70};
            this.outArrHsv = new int[]{0, 0, 180, 180, 30, 255, 2};
            this.titleRatios = new float[]{1, 0, 0, 2f, 0};
            this.iconRatios = new float[]{1, 2f, 0, 2f, 0};
            this.textRatios = new float[]{0, 3, 0, 3, 1.8f};
            this.badgeRatios = new float[]{0, 0, 0, 0, 0};
        } else if (serviceName.equals("Child_Cnmj_PyErService")) {
            this.cardWidth = 35;
            this.cardHeight = 32;
            this.playerInfo = new int[]{4, 1, 1};
            this.cardInfo = new int[]{0, 0, 0, 0, 45, 1};
            this.spArea = new float[]{0, 1.255f, 1, 1.14f, 1260, 1280, 55};
            // popArea[5] is 950 at scale 1.0, about 1158 at 1.21875. Below, outArea[6] is 10*35 =
            // 350 and twoOutArea[0] is 7*35 = 245.
            this.popArea = new float[]{8.5f, 120, 8.5f, 7f, 800, 950 * this.scale, 43};
            this.dpArea = new float[]{0, 0, 0, 0};
            this.outArea = new float[]{7, 3.26f, 7, 2.15f, 70, 80, 10 * this.cardWidth, 100, 50};
            this.twoOutArea = new float[]{7 * this.cardWidth, 165, 70};
            this.outArrHsv = new int[]{0, 0, 180, 180, 30, 255, 2};
            this.titleRatios = new float[]{1, 0, 0, 2f, 0};
            this.iconRatios = new float[]{1, 2f, 0, 2f, 0};
            this.textRatios = new float[]{0, 3, 0, 3, 1.8f};
            this.badgeRatios = new float[]{0, 0, 0, 0, 0};
        }
    }
}
