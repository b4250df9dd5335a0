/*
 * Holds one flat set of layout values: card size, padding, and float or int arrays for screen
 * areas, HSV thresholds and player and card info. applyConfig copies these in one step from a
 * CardLayoutConfig, and the getters read them back. applyConfig reads the config's protected
 * fields directly, which works because both classes sit in the same package, then logs the result
 * through toString. Every array setter stores the caller's array itself, not a copy, so after
 * applyConfig this bean and the config share the same array objects.
 */
package com.ixtazo.mn.yhp.card.layout.config.gd;

public class CardBean {
    protected String serviceName = ""; //游戏标识
    protected float cardWidth = 0; //牌宽
    protected float cardHeight = 0; //牌高
    protected float cardPadding = 0; //牌之间间隔

    /**
     * Filled by applyConfig from the config's upperArea, not from the config's own frameArea; the
     * toString output leaves it out.
     */
    protected float[] frameArea = new float[]{0,0,0,0,0};
    /**
     * After applyConfig it holds the config's frameArea: width, height, width/720 and height/1280.
     * For example, a 1080 by 2340 frame gives {1080, 2340, 1.5, 1.828125}.
     */
    protected float[] bmpInfo = new float[]{0,0,0,0}; //位图宽高及缩放比

    protected float[] upperArea = new float[]{0,0,0,0,0};
    protected float[] lowerArea = new float[]{0,0,0,0,0};

    protected float[] sideArea = new float[]{0,0,0,0,0};

    protected int[] playerInfo = new int[]{0,0,0}; //玩家信息
    protected int[] cardInfo = new int[]{0,0,0,0,0,0}; //牌信息
    protected int[] outArrHsv = new int[]{0,0,0,0,0,0,0}; //出牌区域hsv阈值
    protected float[] spArea = new float[]{0,0,0,0,0,0,0}; //自动识别区域
    protected float[] popArea = new float[]{0,0,0,0,0,0,0}; //碰杠等区域
    protected float[] dpArea = new float[]{0,0,0,0,0,0,0}; //断牌区域
    protected float[] outArea = new float[]{0,0,0,0,0,0,0,0,0}; //出牌区域
    /**
     * Five zeros until applyConfig; the config branches supply three entries, which is still
     * enough for toString, as it reads only indices 0 to 2.
     */
    protected float[] twoOutArea = new float[]{0,0,0,0,0};

    public String getServiceName() {
        return serviceName;
    }

    public void setCardHeight(float cardHeight) {
        this.cardHeight = cardHeight;
    }


    /**
     * The bean must be non-null. If a copied array is shorter than the indices the logging below
     * reads, an ArrayIndexOutOfBoundsException ends the call after every field has already been
     * assigned.
     */
    public void applyConfig(CardLayoutConfig bean){

        setServiceName(bean.serviceName);
        setCardWidth(bean.cardWidth);
        setCardHeight(bean.cardHeight);
        setCardPadding(bean.padding);
        // The four hand areas land one slot over: the config's upperArea, lowerArea, sideArea and
        // innerArea go into frameArea, upperArea, lowerArea and sideArea, so getLowerArea returns
        // the config's sideArea.
        setFrameArea(bean.upperArea);
        setUpperArea(bean.lowerArea);
        setLowerArea(bean.sideArea);
        setSideArea(bean.innerArea);

        // bmpInfo gets the four-entry frame array built in the config constructor, which matches
        // the four indices toString reads.
        setBmpInfo(bean.frameArea);
        setPlayerInfo(bean.playerInfo);
        setCardInfo(bean.cardInfo);
        setOutArrHsv(bean.outArrHsv);

        setDpArea(bean.dpArea);
        setSpArea(bean.spArea);
        setPopArea(bean.popArea);
        setOutArea(bean.outArea);
        setTwoOutArea(bean.twoOutArea);

        // bean.outArea[0] needs a non-empty outArea. The printed scale is height/(width/720*1280),
        // e.g. 1.0 for a 720 by 1280 frame.
        System.out.println("比值"+bean.scale);
        System.out.println("出牌区域比值"+bean.outArea[0]);
        System.out.println(this.toString());
    }



    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Keeps the passed reference, so a later write into that array changes this bean as well.
     */
    public void setFrameArea(float[] frameArea) {
        this.frameArea = frameArea;
    }

    public void setCardInfo(int[] cardInfo) {
        this.cardInfo = cardInfo;
    }

    public float getCardHeight() {
        return cardHeight;
    }

    public void setCardPadding(float cardPadding) {
        this.cardPadding = cardPadding;
    }

    public void setUpperArea(float[] upperArea) {
        this.upperArea = upperArea;
    }

    public void setOutArrHsv(int[] outArrHsv) {
        this.outArrHsv = outArrHsv;
    }

    public float getCardPadding() {
        return cardPadding;
    }

    public void setCardWidth(float cardWidth) {
        this.cardWidth = cardWidth;
    }

    public float getCardWidth() {
        return cardWidth;
    }

    public void setLowerArea(float[] lowerArea) {
        this.lowerArea = lowerArea;
    }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public void setSideArea(float[] sideArea) {
        this.sideArea = sideArea;
    }

    public float[] getFrameArea() {
        return frameArea;
    }

    public void setBmpInfo(float[] bmpInfo) {
        this.bmpInfo = bmpInfo;
    }

    public float[] getUpperArea() {
        return upperArea;
    }

    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }

    public float[] getLowerArea() {
        return lowerArea;
    }

    public void setOutArea(float[] outArea) {
        this.outArea = outArea;
    }

    public float[] getBmpInfo() {
        return bmpInfo;
    }

    public void setSpArea(float[] spArea) {
        this.spArea = spArea;
    }

    public int[] getPlayerInfo() {
        return playerInfo;
    }

    public void setPopArea(float[] popArea) {
        this.popArea = popArea;
    }

    public int[] getCardInfo() {
        return cardInfo;
    }

    public void setTwoOutArea(float[] twoOutArea) {
        this.twoOutArea = twoOutArea;
    }

    public int[] getOutArrHsv() {
        return outArrHsv;
    }

    public float[] getOutArea() {
        return outArea;
    }

    public float[] getSpArea() {
        return spArea;
    }

    public float[] getPopArea() {
        return popArea;
    }

    public float[] getTwoOutArea() {
        return twoOutArea;
    }

    @Override
    public String toString() {
        // Reads fixed indices with no length check: playerInfo up to 1, twoOutArea up to 2,
        // outArea up to 7 and each other printed array up to 3. A shorter array throws
        // ArrayIndexOutOfBoundsException, and a null one throws NullPointerException. cardPadding,
        // frameArea, upperArea, lowerArea and sideArea are not printed.
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bmpInfo[0]+ "','"+bmpInfo[1]+ "',"+bmpInfo[2]+"'"+","+bmpInfo[3]+"'" +
                ",playerinfo='" + playerInfo[0]+ "','"+playerInfo[1]+ "'" +
                ",cardinfo='" + cardInfo[0]+ "','"+cardInfo[1]+ "',"+cardInfo[2]+"'"+","+cardInfo[3]+"'" +
                ",out_arr_hsv='" + outArrHsv[0]+ "','"+outArrHsv[1]+ "',"+outArrHsv[2]+"'"+","+outArrHsv[3]+"'" +
                ",sp_area='" + spArea[0]+ "','"+spArea[1]+ "',"+spArea[2]+"'"+","+spArea[3]+"'" +
                ",pop_area='" + popArea[0]+ "','"+popArea[1]+ "',"+popArea[2]+"'"+","+popArea[3]+"'" +
                ",dp_area='" + dpArea[0]+ "','"+dpArea[1]+ "',"+dpArea[2]+"'"+","+dpArea[3]+"'" +
                ",out_area='" + outArea[0]+ "','"+outArea[1]+ "',"+outArea[2]+"'"+","+outArea[3]+"'"+","+outArea[4]+"'"+","+outArea[5]+"'"+","+outArea[6]+"'"+","+outArea[7]+"'" +
                ",two_out_area='" + twoOutArea[0]+ "','"+twoOutArea[1]+ "',"+twoOutArea[2]+"'"+
                '}';
    }
}
