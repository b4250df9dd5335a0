/*
 * Builds the card layout for one screen size and service name. The constructor first derives scale
 * values from the screen size against a 720x1280 frame. applyServiceLayout then overwrites the
 * zero defaults with fixed presets for six exact service names in two families. Some presets are
 * computed from scaleRatio or cardWidth, so those must be set before the arrays that use them.
 * CardBean.applyConfig copies the finished fields.
 */
package com.ixtazo.mn.yhp.cardmodel;

public class CardConfig {
    protected String serviceName = ""; //服务名字

    protected float scaleRatio = 0.0f;

    protected float cardScale = 0.0f;//牌的比例

    protected float cardWidth = 0.0f;//牌的宽度

    protected float cardHeight = 0.0f;//牌的高度

    protected float[] bmpInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] spArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] popArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] dpArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] outArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] twoOutArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected int[] playerInfo = {0, 0, 0};

    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};

    protected int[] outArrHsv = {0, 0, 0, 0, 0 , 0, 0};

    protected float[] bgInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] frameInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] borderInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected float[] titleInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    protected double aspectRatio;

    public CardConfig(float screenWidth, float screenHeight, String serviceName) {
        float standardHeight = 1280.0f; // 标准高度
        float widthRatio = screenWidth / 720.0f;

        // This replaces the five-entry default with four entries: width, height, width/720 and
        // height/1280. For 1080x2340 that gives 1080, 2340, 1.5 and about 1.828.
        this.bmpInfo = new float[]{ screenWidth, screenHeight,widthRatio,screenHeight / standardHeight};
        // This must be set before configure runs, because the presets multiply by it. For
        // 1080x2340 it is 2340 / (1.5 * 1280) = 1.21875, and for 720x1280 it is 1.
        this.scaleRatio = screenHeight / (widthRatio * standardHeight);
        this.serviceName = serviceName;
        // Height over width in double division, for example 2340 / 1080 is about 2.167.
        this.aspectRatio = (double) screenHeight / screenWidth;
        configure(serviceName);
    }

    public void configure(String serviceName) {
        applyServiceLayout(serviceName);
    }

    // 按服务名设置具体的布局参数，未知服务名保持默认值
    public void applyServiceLayout(String serviceName) {
            // Prefixes are matched case-sensitively with contains, and the two differ in case
            // (Dlbh versus WlBh). A name holding neither keeps every default, and a null name
            // throws.
            if (serviceName.contains("Child_Dlbh_")) {
                if (serviceName.equals("Child_Dlbh_whbhService")) {
                    // cardWidth comes first because outArea[6] and twoOutArea[0] read it: 26 * 10
                    // is 260 and 26 * 8.5 is 221.
                    this.cardWidth = 26;
                    this.cardHeight = 30;
                    this.playerInfo = new int[]{4, 0, 0};
                    this.cardInfo = new int[]{0, 0, 55, 80, 26, 0};
                    this.spArea = new float[]{0, 1.56f, 1, 1.14f, 800, 1000, 54};
                    this.dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
                    this.popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
                    // The first and third entries scale with scaleRatio, so 8 * 1.21875 gives 9.75
                    // on a 1080x2340 screen.
                    this.outArea=new float[]{8*scaleRatio,6.6f,8*scaleRatio,1.8f, 50, 78,cardWidth*10, 100, 30};
                    this.twoOutArea = new float[]{cardWidth * 8.5f, 140,46};


            }
            else if (serviceName.equals("Child_Dlbh_qdbhService")) {
                this.cardWidth = 26;
                this.cardHeight = 30;
                this.playerInfo = new int[]{4, 0, 0};
                this.cardInfo = new int[]{0, 0, 55, 80, 26, 0};
                // Same as the whbh preset except spArea[1], which is 1.5 instead of 1.56; wfbh
                // below repeats this preset.
                this.spArea = new float[]{0, 1.5f, 1, 1.14f, 800, 1000, 54};
                this.dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
                this.popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
                this.outArea=new float[]{8*scaleRatio,6.6f,8*scaleRatio,1.8f, 50, 78,cardWidth*10, 100, 30};
                this.twoOutArea = new float[]{cardWidth * 8.5f, 140, 46};


            }
            else if (serviceName.equals("Child_Dlbh_wfbhService")) {
                this.cardWidth = 26;
                this.cardHeight = 30;
                this.playerInfo = new int[]{4, 0, 0};
                this.cardInfo = new int[]{0, 0, 55, 80, 26, 0};
                this.spArea = new float[]{0, 1.5f, 1, 1.14f, 800, 1000, 54};
                this.dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
                this.popArea = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
                this.outArea=new float[]{8*scaleRatio,6.6f,8*scaleRatio,1.8f, 50, 78,cardWidth*10, 100, 30};
                this.twoOutArea = new float[]{cardWidth * 8.5f, 140, 46};

            }
            else{
                // A prefixed but unlisted name returns here, so outArrHsv and the four box arrays
                // below keep their zero defaults.
                return;
            }
            // Shared by all three Dlbh presets and reached only after an exact name matched.
            this.outArrHsv = new int[]{0, 0, 170, 180, 25, 255, 2};

            this.bgInfo = new float[]{1, 0.0f, 3, 3, 0.0f};
            this.borderInfo = new float[]{1, 0.0f, 0.0f, 3, 2};
            this.frameInfo = new float[]{1, 1.5f, 3, 3, 0.0f};
            this.titleInfo = new float[]{1, 1.5f, 0.0f, 3, 2};

        }
        else if (serviceName.contains("Child_WlBh")){
            if (serviceName.equals("Child_WlBh_whService")) {
                // In this family outArea[6] is 37 * 9 = 333 and twoOutArea[0] is 37 * 8 = 296.
                this.cardWidth = 37;
                this.cardHeight = 48;
                this.playerInfo = new int[]{4, 0, 0};
                this.cardInfo = new int[]{0, 0, 76, 112, 26, 2};
                this.spArea = new float[]{0, 1.845f, 1, 1.22f, 860, 1100, 60};
                this.dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
                this.outArea = new float[]{8.5f * scaleRatio, 16, 8.5f * scaleRatio, 1.8f, 76, 112,cardWidth * 9f, 125, 30};
                this.twoOutArea = new float[]{cardWidth * 8.0f, 138,80};

            }
            else if (serviceName.equals("Child_WlBh_qdService")) {
                this.cardWidth = 37;
                this.cardHeight = 48;
                this.playerInfo = new int[]{4, 0, 0};
                this.cardInfo = new int[]{0, 0, 76, 112, 26, 2};
                // qd and wf are identical; they differ from wh only in spArea[4] and spArea[5],
                // which are 900 and 1260 instead of 860 and 1100.
                this.spArea = new float[]{0, 1.845f, 1, 1.22f, 900, 1260, 60};
                this.dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
                this.outArea = new float[]{8.5f * scaleRatio, 16, 8.5f * scaleRatio, 1.8f, 76, 112,cardWidth * 9f, 125, 30};
                this.twoOutArea = new float[]{cardWidth * 8.0f,138,80};


            }
            else if (serviceName.equals("Child_WlBh_wfService")) {
                this.cardWidth = 37;
                this.cardHeight = 48;
                this.playerInfo = new int[]{4, 0, 0};
                this.cardInfo = new int[]{0, 0, 76, 112, 26, 2};
                this.spArea = new float[]{0, 1.845f, 1, 1.22f, 900, 1260, 60};
                this.dpArea = new float[]{20, 0, 1.5f, 9, 50, 50};
                this.outArea = new float[]{8.5f * scaleRatio, 16, 8.5f * scaleRatio, 1.8f, 76, 112,cardWidth * 9f, 125, 30};
                this.twoOutArea = new float[]{cardWidth * 8.0f,138,80};

            }
            else{
                return;
            }
            // Differs from the Dlbh value only in the third entry, 190 instead of 170.
            this.outArrHsv = new int[]{0, 0, 190, 180, 25, 255, 2};

            this.bgInfo = new float[]{1, 0.0f, 2.4f, 2.8f, 0.0f};
            this.borderInfo = new float[]{1, 0.0f, 0.0f, 2.8f, 1.9f};
            this.frameInfo = new float[]{1, 1.6f, 2.4f, 2.7f, 0.0f};
            this.titleInfo = new float[]{1, 1.6f, 0.0f, 2.7f, 1.9f};

        }

    }



}
