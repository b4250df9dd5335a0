/*
 * Stores one service's layout values for the Xianyi configs: card size, a scale, screen size with
 * factors, and many region and threshold arrays. applyConfig pulls each field from a
 * XianyiCardConfig through the setters, taking configuredScaleArray as bmpArea. It then logs the
 * config's screenRatio, its outArea[0] and this bean's summary to standard output. The setters
 * keep the references they receive and the getters return the stored arrays, so writes through any
 * of them are seen by the bean, the config and the callers alike.
 */
package com.ixtazo.mn.yhp.cardlayout.xianyi;

public class XianyiCardLayoutBean {


    protected String serviceName = "";

    protected float cardWidth = 0;
    protected float cardHeight = 0;

    protected float scale = 0;
    /**
     * bmpInfo holds the screen width, the height, width/720 and height/1280, the four entries
     * XianyiCardConfig puts in scaleArray.
     */
    protected float[] bmpInfo = {0, 0, 0, 0};

    /**
     * The zero-filled defaults are long enough for toString, so printing before applyConfig works.
     */
    protected float[] playerArea = {0, 0, 0, 0, 0};
    protected float[] cardArea = {0, 0, 0, 0, 0};
    protected float[] bmpArea = {0, 0, 0, 0, 0};
    protected float[] boardArea = {0, 0, 0, 0, 0};

    protected int[] playerInfo = {0, 0, 0};
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    protected float[] spArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] popArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] dpArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] outArea = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The default has five slots, but each shown config supplies three, which is as many as
     * toString reads.
     */
    protected float[] twoOutArea = {0, 0, 0, 0, 0};

    public String getServiceName() {
        return serviceName;
    }

    public void setCardHeight(float cardHeight) {
        this.cardHeight = cardHeight;

    }

    /**
     * Accesses the config's protected fields, so it relies on sharing this package. An array
     * shorter than the slots toString indexes makes the closing println throw, and by then every
     * field has already been overwritten.
     */
    public void applyConfig(XianyiCardConfig config) {

        setServiceName(config.serviceName);

        //设置卡牌宽度
        setCardWidth(config.cardWidth);

        //设置卡牌高度
        setCardHeight(config.cardHeight);

        //设置缩放比例
        setScale(config.scale);

        //设置头像框
        setPlayerArea(config.playerArea);

        //设置手牌区域
        setCardArea(config.cardArea);

        // The config's configuredScaleArray feeds bmpArea; for the first service that is {1, 6, 0,
        // 1.5, 2.2}.
        setBmpArea(config.configuredScaleArray);

        //设置 底牌
        setBoardArea(config.boardArea);

        //屏幕宽高及缩放比
        setBmpInfo(config.scaleArray);

        //设置头像相关信息
        setPlayerInfo(config.playerInfo);

        //设置牌相关信息
        setCardInfo(config.cardInfo);

        //设置出牌按键相关检测
        setOutArrHsv(config.outArrHsv);

        // Each shown config gives dpArea six values, and toString prints four of them.
        setDpArea(config.dpArea);
        setSpArea(config.spArea);
        setPopArea(config.popArea);

        setOutArea(config.outArea);
        setTwoOutArea(config.twoOutArea);

        // screenRatio is only logged here and not kept in the bean. In the shown configs
        // outArea[0] is a fixed 8.5, so the second line prints 8.5 whatever the screen size.
        System.out.println("比值" + config.screenRatio);
        System.out.println("出牌区域比值" + config.outArea[0]);
        System.out.println(toString());
    }


    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setPlayerArea(float[] playerArea) {
        this.playerArea = playerArea;
    }


    public void setCardInfo(int[] cardInfo) {
        this.cardInfo = cardInfo;
    }

    public float getCardHeight() {
        return cardHeight;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setCardArea(float[] cardArea) {
        this.cardArea = cardArea;
    }

    public void setOutArrHsv(int[] outArrHsv) {
        this.outArrHsv = outArrHsv;
    }

    public float getScale() {
        return scale;
    }

    public void setCardWidth(float cardWidth) {
        this.cardWidth = cardWidth;
    }

    public void setBmpArea(float[] bmpArea) {
        this.bmpArea = bmpArea;
    }


    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public float getCardWidth() {
        return cardWidth;
    }

    public void setBoardArea(float[] boardArea) {
        this.boardArea = boardArea;
    }


    /**
     * The array received has four entries, not the five of the config's default.
     */
    public void setBmpInfo(float[] bmpInfo) {
        this.bmpInfo = bmpInfo;
    }

    /**
     * The array itself is returned, so changes made by a caller reach this bean and its source
     * config.
     */
    public float[] getPlayerArea() {
        return playerArea;
    }

    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }

    public float[] getCardArea() {
        return cardArea;
    }

    public void setOutArea(float[] outArea) {
        this.outArea = outArea;
    }

    public float[] getBmpArea() {
        return bmpArea;
    }

    public void setSpArea(float[] spArea) {
        this.spArea = spArea;
    }

    public float[] getBmpInfo() {
        return bmpInfo;
    }

    public void setPopArea(float[] popArea) {
        this.popArea = popArea;
    }

    public int[] getPlayerInfo() {
        return playerInfo;
    }

    public void setTwoOutArea(float[] twoOutArea) {
        this.twoOutArea = twoOutArea;
    }

    public int[] getCardInfo() {
        return cardInfo;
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

    /**
     * The output carries the prefix "CardBean" and prints only fixed slots: playerInfo[0..1],
     * cardInfo[0..3], the first four of each HSV and area array, outArea[0..7] and
     * twoOutArea[0..2]. cardInfo[4..5] and outArea[8] are therefore left out.
     */
    @Override
    public String toString() {
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bmpInfo[0] + '\'' + ",'" + bmpInfo[1] + "'," + bmpInfo[2] + "'," + bmpInfo[3] + '\'' +
                ",playerinfo='" + playerInfo[0] + '\'' + ",'" + playerInfo[1] + '\'' +
                ",cardinfo='" + cardInfo[0] + '\'' + ",'" + cardInfo[1] + '\'' + ',' + cardInfo[2] + "'," + cardInfo[3] + '\'' +
                ",out_arr_hsv='" + outArrHsv[0] + '\'' + ",'" + outArrHsv[1] + '\'' + ',' + outArrHsv[2] + "'," + outArrHsv[3] + '\'' +
                ",sp_area='" + spArea[0] + '\'' + ",'" + spArea[1] + "'," + spArea[2] + "'," + spArea[3] + '\'' +
                ",pop_area='" + popArea[0] + '\'' + ",'" + popArea[1] + "'," + popArea[2] + "'," + popArea[3] + '\'' +
                ",dp_area='" + dpArea[0] + '\'' + ",'" + dpArea[1] + "'," + dpArea[2] + "'," + dpArea[3] + '\'' +
                ",out_area='" + outArea[0] + '\'' + ",'" + outArea[1] + "'," + outArea[2] + "'," + outArea[3] + "'," + outArea[4] + "'," + outArea[5] + "'," + outArea[6] + "'," + outArea[7] + '\'' +
                ",two_out_area='" + twoOutArea[0] + '\'' + ",'" + twoOutArea[1] + "'," + twoOutArea[2] + "'" + '}';
    }
}
