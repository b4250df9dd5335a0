/*
 * Stores one game service's card and screen-area settings for later reads. applyConfig copies
 * every value out of a SxlldqCardLayout, single setters can replace any of them, and getters
 * return them. Arrays are held by reference rather than copied, so the config, this object and
 * getter callers all share them.
 */
package com.ixtazo.mn.yhp.e.b.h.sxlldq;

public class CardLayoutAlt {
    protected String serviceName = "";
    protected float cardWidth = 0;
    protected float cardHeight = 0;
    protected float cardScale = 0;
    /**
     * Starts with four zeros because toString reads indices 0 to 3 even if no config has been
     * applied.
     */
    protected float[] bmpInfo = {0,0,0,0};
    protected float[] dataArea = {0,0,0,0,0};
    protected float[] bodyArea = {0,0, 0,0,0};
    protected float[] headArea = {0,0,0,0,0};
    protected float[] bottomArea = {0,0,0,0,0};
    protected int[] playerInfo = {0,0,0};
    protected int[] cardInfo = {0,0, 0,0,0,0};
    protected int[] outArrHsv = {0,0, 0,0,0,0,0};
    protected float[] spArea = {0,0, 0,0,0, 0,0};
    protected float[] popArea = {0,0, 0,0,0, 0,0};
    protected float[] dpArea = {0,0, 0,0,0, 0,0};
    protected float[] outArea = {0,0, 0,0,0, 0,0, 0,0};
    protected float[] twoOutArea = {0,0,0,0,0};

    public String getServiceName() {
        return serviceName;
    }

    public void setCardHeight(float cardHeight) {
        this.cardHeight = cardHeight;
    }

    /**
     * Takes the config's values as they are when called, so run it after the config's constructor.
     * It ends by printing the height ratio, the first out-area value and toString to standard
     * output.
     */
    public void applyConfig(SxlldqCardLayout config) {
        setServiceName(config.serviceName);
        setCardWidth(config.cardUnitWidth);
        setCardHeight(config.cardUnitHeight);
        // spacing is stored under the name cardScale.
        setCardScale(config.spacing);
        // Names cross over here: config bmpInfo goes to dataArea, playerBox to bodyArea, cardBox
        // to headArea and outArrBox to bottomArea.
        setDataArea(config.bmpInfo);
        setBodyArea(config.playerBox);
        setHeadArea(config.cardBox);
        setBottomArea(config.outArrBox);
        // bmpInfo takes the config's scaleInfo: height, width, height over 720 and width over
        // 1280. At 1280 by 720 that is 720, 1280, 1 and 1.
        setBmpInfo(config.scaleInfo);
        setPlayerInfo(config.playerInfo);
        setCardInfo(config.cardInfo);
        setOutArrHsv(config.outArrHsv);
        setDpArea(config.dpArea);
        setSpArea(config.spArea);
        setPopArea(config.popArea);
        setOutArea(config.outArea);
        setTwoOutArea(config.twoOutArea);
        System.out.println("比值"+config.heightRatio);
        // Index 0 is read directly, so an empty outArea throws ArrayIndexOutOfBoundsException
        // here.
        System.out.println("出牌区域比值"+config.outArea[0]);
        System.out.println(toString());
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Keeps the caller's array itself, as every array setter here does, so later writes by either
     * side are shared.
     */
    public void setDataArea(float[] dataArea) {
        this.dataArea = dataArea;
    }

    public void setCardInfo(int[] cardInfo){ this.cardInfo = cardInfo;}

    public float getCardHeight() {
        return cardHeight;
    }

    public void setCardScale(float cardScale) {
        this.cardScale = cardScale;
    }

    public void setBodyArea(float[] bodyArea){
        this.bodyArea = bodyArea;
    }
    public void setOutArrHsv(int[] outArrHsv) {this.outArrHsv= outArrHsv;}
    public float getCardScale() {
        return cardScale;
    }

    public void setCardWidth(float cardWidth) {
        this.cardWidth = cardWidth;
    }

    public void setHeadArea(float[] headArea) { this.headArea = headArea; }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public float[] getDataArea() {
        return dataArea;
    }

    public void setBottomArea(float[] bottomArea) {
        this.bottomArea = bottomArea;
    }

    public void setBmpInfo(float[] bmpInfo) {this.bmpInfo = bmpInfo; }

    public float[] getBodyArea(){
        return bodyArea;
    }

    public void setDpArea(float[] dpArea) {this.dpArea = dpArea;}

    public float[] getHeadArea(){
        return headArea;
    }

    public void setOutArea(float[] outArea) {this.outArea = outArea;}

    public float[] getBottomArea() {
        return bottomArea;
    }

    public void setSpArea(float[] spArea) {
        this.spArea = spArea;
    }

    public float[] getBmpInfo() { return bmpInfo; }

    public void setPopArea(float[] popArea) {
        this.popArea = popArea;
    }

    public int[] getPlayerInfo() {
        return playerInfo;
    }

    public void setTwoOutArea(float[] twoOutArea) {
        this.twoOutArea = twoOutArea;
    }

    public int[] getCardInfo(){ return cardInfo;}

    public int[] getOutArrHsv(){return outArrHsv;}

    public float[] getDpArea(){return dpArea;}

    public float[] getOutArea() {return outArea;}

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
     * Requires at least 4 entries in bmpInfo, cardInfo, outArrHsv, spArea, popArea and dpArea, 2
     * in playerInfo, 8 in outArea and 3 in twoOutArea. A shorter or null array throws. Later
     * entries, such as outArea's ninth, are not printed. dataArea, bodyArea, headArea, bottomArea
     * and cardScale are omitted.
     */
    @Override
    public String toString() {
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bmpInfo[0] + "','" + bmpInfo[1] +  "'," + bmpInfo[2] +  "'," + bmpInfo[3] + '\'' +
                ",playerinfo='" + playerInfo[0] + "','" + playerInfo[1] + '\'' +
                ",cardinfo='" + cardInfo[0] + "','" + cardInfo[1] +  "'," + cardInfo[2] +  "'," + cardInfo[3] + '\'' +
                ",out_arr_hsv='" + outArrHsv[0] + "','" + outArrHsv[1] +  "'," + outArrHsv[2] +  "'," + outArrHsv[3] + '\'' +
                ",sp_area='" + spArea[0] + "','" + spArea[1] +  "'," + spArea[2] +  "'," + spArea[3] + '\'' +
                ",pop_area='" + popArea[0] + "','" + popArea[1] +  "'," + popArea[2] +  "'," + popArea[3] + '\'' +
                ",dp_area='" + dpArea[0] + "','" + dpArea[1] +  "'," + dpArea[2] + "'," + dpArea[3] + '\'' +
                ",out_area='" + outArea[0] + "','" + outArea[1] + "'," + outArea[2] + "'," + outArea[3] + "'," + outArea[4] + "'," + outArea[5] + "'," + outArea[6] + "'," +outArea[7] + '\'' +
                ",two_out_area='" + twoOutArea[0] + "','" + twoOutArea[1] + "'," + twoOutArea[2] + '\'' +
                '}';
    }
}
