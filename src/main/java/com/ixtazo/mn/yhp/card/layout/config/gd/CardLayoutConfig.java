/*
 * Builds a per-game screen layout from a frame's width and height. The constructor first derives
 * frameArea, aspectRatio and scale, then configureForService picks a branch by exact service name.
 * That branch fills card size, player and card info, the recognition, played-card and HSV
 * threshold arrays, and four hand-area arrays. Several branch values are multiplied by scale or by
 * the cardWidth set earlier in the same branch, so the order of assignments in the constructor and
 * inside each branch matters. A name that matches no branch leaves every field at its previous
 * value, which right after construction means the zero initializers.
 */
package com.ixtazo.mn.yhp.card.layout.config.gd;

public   class CardLayoutConfig {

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

    /**
     * Height divided by width as a double; only the Child_WlGdwxService branch reads it.
     */
    protected double aspectRatio; //高度宽度比
    protected float[] outArea = new float[]{0,0,0,0,0,0,0,0,0}; //出牌区域

    /**
     * The branches replace this with a three-entry array.
     */
    protected float[] twoOutArea = new float[]{0,0,0,0,0};


    public CardLayoutConfig(float width, float height, String serviceName) {
        // The last two entries are the frame's width and height relative to 720 by 1280. Float
        // division means a width of 0 raises no exception; it yields 0 here and an infinite scale
        // below.
        this.frameArea = new float[]{width, height, width / 720, height / 1280};
        this.aspectRatio = (double) height / width;
        // This reduces to height*720/(width*1280), i.e. aspectRatio*0.5625, so scale depends only
        // on the frame's shape: 720 by 1280 gives 1, and 1080 by 2340 gives 2340/1920 = 1.21875.
        // It must follow frameArea, because it reads frameArea[2].
        this.scale = height / (frameArea[2] * 1280);//比值
        this.serviceName = serviceName;
        // Runs last because the branches read scale and aspectRatio, which must already hold this
        // frame's values.
        applyService(serviceName);

    }


    public void applyService(String serviceName){
        configureForService(serviceName);
    }


    /**
     * A null name throws NullPointerException, since equals is called on it. The four hand arrays
     * are built locally and assigned only after a matched branch, so the early return for an
     * unknown name leaves them untouched. Nothing in this class assigns padding, popArea or
     * dpArea, so they keep their zero initial values.
     */
    public void  configureForService(String serviceName){
        float[] innerArea  = new float[]{0,0,0,0,0};

        float[] sideArea  = new float[]{0,0,0,0,0};

        float[] lowerArea  = new float[]{0,0,0,0,0};

        float[] upperArea  = new float[]{0,0,0,0,0};

        if (serviceName.equals("Child_BfGdService")){
            this.cardWidth = 26; //牌宽
            this.cardHeight  = 26; //牌高


            this.playerInfo = new int[]{4,0,0}; //玩家信息

            this.cardInfo = new int[]{0, 0, 60, 80, 40,  0}; //牌信息

            this.spArea = new float[]{0.0f, (float) 1.465, 1, (float) 1.28, 1100, 1279, 48}; //自动识别区域

            //出牌区域
            this.outArea  = new float[]{scale * 8.8f, (float) 4.5, scale * 8.8f, (float) 2.6,60, 80, (float) cardWidth * 9, 130, 30};

            // cardWidth was assigned at the top of this branch, so this entry is 26*8.5 = 221, and
            // outArea's seventh entry is 26*9 = 234.
            this.twoOutArea  = new float[]{(float) cardWidth * 8.5f, 140, 46};

            this.outArrHsv = new int[]{0, 0, 170, 180, 25, 255, 1}; //出牌区域hsv阈值

            upperArea  = new float[]{1, 0, (float) 9.5, 3,0};   //上方手牌区域

            lowerArea = new float[]{1, (float) 1.5, (float) 9.5, 3,0}; //下方手牌区域

            sideArea = new float[]{1, 3, 0, 3, 0}; //左右两边手牌区域

            innerArea = new float[]{0, 0, 0, 0, 0}; //自摸隐藏牌区域

        } else if(serviceName.equals("Child_Wx_BfGdService")){

            this.cardWidth = 20; //牌宽

            this.cardHeight  = 23; //牌高

            this.playerInfo = new int[]{4,0,0}; //玩家信息

            this.cardInfo = new int[]{0, 0, 50, 76, 32, 0}; //牌信息

            this.spArea = new float[]{0.0f, (float) 1.56, 1, (float) 1.28, 1040, 1279, 52}; //自动识别区域

            //出牌区域
            this.outArea  = new float[]{8, (float) 6.54, 8, (float) 2.2,50, 74, (float) cardWidth * 9, 130, 30};

            this.twoOutArea  = new float[]{(float) cardWidth * 8.5f, 140, 46};

            this.outArrHsv = new int[]{0, 0, 170, 180, 25, 255, 1}; //出牌区域hsv阈值

            upperArea  = new float[]{1, 0, (float) 2.5, 3,0};   //上方手牌区域

            lowerArea = new float[]{1, (float) 1.5, (float) 2.5, 3,0}; //下方手牌区域

            sideArea = new float[]{1, 3, 0, 3, (float) 2.2}; //左右两边手牌区域

            innerArea = new float[]{0, 0, 0, 0, 0}; //自摸隐藏牌区域


        }else if(serviceName.equals("Child_WlGdwxService")){

            this.cardWidth = 40; //牌宽

            this.cardHeight  = 48; //牌高

            int sp_h = 1220;
            // On frames at least twice as tall as wide, spArea's fifth entry follows scale, and
            // the int cast truncates it. For example, 720 by 1440 gives scale 1.125, and
            // 1220*1.125*0.92 = 1262.7 becomes 1262; a 720 by 1280 frame keeps 1220.
            if(aspectRatio >= 2.0){
                sp_h = (int) (1220 *  scale * 0.92);
            }

            this.playerInfo = new int[]{4,0,0}; //玩家信息

            this.cardInfo = new int[]{0, 0, 50, 76, 32, 1}; //牌信息

            this.spArea = new float[]{0.0f, 1.6f, 1, 1.28f, sp_h, 1279, 63}; //自动识别区域

            //出牌区域
            this.outArea  = new float[]{scale * 7.1f, (float) 8.8, scale * 7.1f, (float) 2.45,85, 120, (float) cardWidth * 9, (float) 140, (float) 30};

            this.twoOutArea  = new float[]{(float) cardWidth * (float) 8.5, 160, 46};

            this.outArrHsv = new int[]{0, 0, 170, 180, 25, 255, 1}; //出牌区域hsv阈值

            upperArea  = new float[]{1, 0, 4, (float) 2.1,0};   //上方手牌区域

            lowerArea = new float[]{1, (float) 1.9, 4, (float) 2.11,0}; //下方手牌区域

            sideArea = new float[]{1, 3, 0, 3, (float) 1.5}; //左右两边手牌区域

            innerArea = new float[]{0, 0, 0, 0, 0}; //自摸隐藏牌区域


        }else if(serviceName.equals("Child_qsmj_gdService")){

            this.cardWidth = 33; //牌宽

            this.cardHeight  = 41; //牌高

            this.playerInfo = new int[]{4,0,0}; //玩家信息

            this.cardInfo = new int[]{0, 0, 58, 88, 30, 0}; //牌信息

            this.spArea = new float[]{0.0f, (float) 1.48, 1, (float) 1.2, 1090, 1279, 72}; //自动识别区域

            //出牌区域
            this.outArea  = new float[]{(float) 7.3, (float) 6.5, (float) 7.3, (float) 2.55,58, 88, (float) cardWidth * 9, 110, 30};

            this.twoOutArea  = new float[]{(float) cardWidth * (float) 8.5, 140, 46};

            this.outArrHsv = new int[]{0, 0, 170, 180, 25, 255, 1}; //出牌区域hsv阈值

            upperArea  = new float[]{1, 0, (float) 3.2, (float) 2.3,0};   //上方手牌区域

            lowerArea = new float[]{1, (float) 1.8, (float) 3.2, (float) 2.2,0}; //下方手牌区域

            sideArea = new float[]{1, 4, 0, (float) 2.2, (float) 1.35}; //左右两边手牌区域

            innerArea = new float[]{0, 0, 0, 0, 0}; //自摸隐藏牌区域


        } else {
            //未知的游戏标识，保持原有配置
            return;
        }



        // Reached only after a matched branch, and every branch leaves innerArea all zeros.
        this.upperArea = upperArea;
        this.lowerArea = lowerArea;;
        this.sideArea = sideArea;
        this.innerArea = innerArea;

    }


}
