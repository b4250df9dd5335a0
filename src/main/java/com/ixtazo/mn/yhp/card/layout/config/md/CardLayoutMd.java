/*
 * Derives a frame's scale from its width and height, then fills a fixed layout for one of two md
 * service names by exact match. Each branch sets card size, player and card info, and the
 * recognition, discard, pong-kong, played-card and HSV arrays, some of them scaled by scale or
 * derived from that branch's cardWidth. It then swaps in freshly built hand-area arrays. Unknown
 * names return early and keep whatever values the fields already held.
 */
package com.ixtazo.mn.yhp.card.layout.config.md;

public   class CardLayoutMd {

    protected String serviceName = "";//游戏标识

    protected float scale = 0; //比值

    protected float cardWidth = 0; //牌宽

    protected float cardHeight = 0; //牌高

    protected float padding = 0;//牌间距

    protected  float[] upperArea = new float[]{0,0,0,0,0}; //上方手牌区域

    protected  float[] lowerArea = new float[]{0,0,0,0,0}; //下方手牌区域

    protected  float[] sideArea = new float[]{0,0,0,0,0}; //左右两边手牌区域

    protected  float[] innerArea = new float[]{0,0,0,0,0}; //自摸隐藏牌区域

    protected  float[] frameArea = new float[]{0,0,0,0,0}; //位图宽高及缩放比

    protected  int[] playerInfo = new int[]{0,0,0}; //玩家信息

    protected  int[] cardInfo = new int[]{0,0,0,0,0,0}; //牌信息

    protected  int[] outArrHsv = new int[]{0,0,0,0,0,0,0}; //出牌区域hsv阈值

    protected  float[] spArea = new float[]{0,0,0,0,0,0,0}; //自动识别区域

    protected  float[] popArea = new float[]{0,0,0,0,0,0,0}; //碰杠等区域

    protected  float[] dpArea = new float[]{0,0,0,0,0,0,0}; //断牌区域

    protected double aspectRatio; //高度宽度比
    protected float[] outArea = new float[]{0,0,0,0,0,0,0,0,0}; //出牌区域

    protected float[] twoOutArea = new float[]{0,0,0,0,0};


    public CardLayoutMd(float width, float height, String serviceName) {
        this.frameArea = new float[]{width, height, width / 720, height / 1280};
        // This equals height*720/(width*1280), so it depends only on shape: 720 by 1280 gives 1,
        // and 1080 by 2400 gives 2400/1920 = 1.25. It must follow frameArea, which it reads.
        this.scale = height / (frameArea[2] * 1280);
        this.serviceName = serviceName;
        this.aspectRatio = (double) height / width;
        // Called last because the branches multiply by scale, which must already be set.
        applyService(serviceName);

    }


    public void applyService(String serviceName){
        configureForService(serviceName);
    }


    /**
     * A null name throws NullPointerException from equals. innerArea stays all zeros for both
     * names, and the hand arrays are written only after a branch matched.
     */
    public void  configureForService(String serviceName){
        float[] innerArea  = new float[]{0,0,0,0,0};

        float[] sideArea  = new float[]{0,0,0,0,0};

        float[] lowerArea  = new float[]{0,0,0,0,0};

        float[] upperArea  = new float[]{0,0,0,0,0};

        if (serviceName.equals("Child_Wl_MdService")) {
            this.cardWidth = 40; //牌宽
            this.cardHeight = (float) (50); //牌高

            this.playerInfo = new int[]{4, 0, 0}; //玩家信息

            this.cardInfo = new int[]{0, 0,80, 105, 20, 1}; //牌信息

            this.spArea = new float[]{0.0f, (float) 1.54, 1, (float) 1.26, 1240, (float)1279, (float) 68}; //自动识别区域

            // The trailing comma adds no entry, so this array has six values.
            this.dpArea = new float[]{20, (float) 0.0, (float) 1.5, 9, 50, 50,}; //断牌

            this.popArea = new float[]{(float) 8.5, (float) 17.1, (float) 8.5, (float) 6.6, 650, 750, 32}; //碰杠区域

            //出牌区域
            this.outArea  = new float[]{(float) (scale * 7.0), (float) 7.0, (float) (scale * 7.0), (float) 2.3,80, 110, (float) cardWidth * 8, 130, 30};

            // cardWidth was set to 40 at the top of the branch, so this entry and outArea's
            // seventh are both 40*8 = 320.
            this.twoOutArea  = new float[]{(float) cardWidth * 8, 145, 70};

            this.outArrHsv = new int[]{0, 0, 185, 180, 20, 250, 2}; //出牌区域hsv阈值

            upperArea  = new float[]{1, 0, 4, (float) 2.15,0};   //上方手牌区域

            lowerArea = new float[]{1, (float) 1.9, 4, (float) 2.15,0}; //下方手牌区域

            sideArea = new float[]{1, 4, 0, 2, (float) 1.3}; //左右两边手牌区域

        } else if (serviceName.equals("Child_Wl_Md_mfService")) {

            this.cardWidth = 40; //牌宽
            this.cardHeight = (float) (50); //牌高

            this.playerInfo = new int[]{4, 1, 1}; //玩家信息

            this.cardInfo = new int[]{0, 0,80, 105, 20, 1}; //牌信息

            this.spArea = new float[]{0.0f, (float) 1.54, 1, (float) 1.26, 1240, (float)1279, (float) 68}; //自动识别区域

            this.dpArea = new float[]{20, (float) 0.0, (float) 1.5, 9, 50, 50,}; //断牌

            // Entry 5 grows with scale, e.g. 800 at scale 1 and 1000 at scale 1.25.
            this.popArea = new float[]{(float) 5.3, 0, 5.3f, 9, 740, (float) scale * 800, 38}; //碰杠区域

            //出牌区域
            this.outArea  = new float[]{(float) (scale * 7.0), 4.8f, (float) (scale * 7.0), (float) 2.3,80, 110, (float) cardWidth * 8, 130, 30};

            this.twoOutArea  = new float[]{(float) cardWidth * 8, 145, 70};

            this.outArrHsv = new int[]{0, 0, 185, 180, 20, 254, 2}; //出牌区域hsv阈值

            upperArea  = new float[]{1, 0, 0, (float) 2.15,0};   //上方手牌区域

            lowerArea = new float[]{1, (float) 1.9, 0, (float) 2.15,0}; //下方手牌区域

            sideArea = new float[]{0, 0, 0, 0,  0}; //左右两边手牌区域

        } else {
            //未知的游戏标识，保持原有配置
            return;
        }
        // Reached only from a matched branch; the early return skips these four assignments.
        this.upperArea = upperArea;
        this.lowerArea = lowerArea;;
        this.sideArea = sideArea;
        this.innerArea = innerArea;

    }


}
