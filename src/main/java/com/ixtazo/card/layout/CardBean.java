/*
 * Holds one service's recognition layout as a plain mutable record. copyFrom pulls every value out
 * of a TableLayoutConfig, the getters hand the stored values to readers, and toString prints most
 * of them. Setters and getters pass array references straight through, so the bean, the source
 * config and any caller of a getter share the same arrays, and a write through one is seen by the
 * others. Any array swapped in must stay at least as long as the indexes toString reads, because
 * copyFrom ends by calling it.
 */
package com.ixtazo.card.layout;

public class CardBean {
    protected String serviceName;  //游戏服务
    protected float cardHeight;     //牌高
    protected float cardWidth;    //牌宽
    protected float cardScale;
    protected float []bmpInfo;   //截屏信息
    /**
     * The four region arrays default to five zeros each; toString prints none of them.
     */
    protected float []topRegion;
    protected float []bottomRegion;
    protected float []leftRegion;
    protected float []rightRegion;
    /**
     * playerInfo, cardInfo and outArrHsv are int arrays, unlike the float arrays around them, so
     * copyFrom can only fill them from int-typed config fields: playerCounts, areaBounds and
     * rangeConfig.
     */
    protected int []playerInfo;    //玩家信息
    protected int []cardInfo;  //牌信息
    protected int []outArrHsv;    //出牌信息hsv颜色
    protected float []spArea; //不出情况识别的范围
    protected float []popArea;//识别出牌的范围
    protected float []dpArea; //检查拖牌的范围
    protected float []outArea; //出牌的范围
    protected float []twoOutArea; //另一人出牌的范围


    /**
     * Starts every number at zero and sizes each array so a fresh bean can be printed by toString
     * without going out of bounds: toString reads up to index 3 of the four-entry bmpInfo, index 7
     * of the nine-entry outArea and index 2 of the five-entry twoOutArea.
     */
    public CardBean(){
        this.serviceName = "";
        this.cardHeight = 0;
        this.cardWidth = 0;
        this.cardScale=0;
        this.bmpInfo = new float[]{0, 0, 0, 0};
        this.topRegion = new float[] {0,0,0,0,0};
        this.bottomRegion = new float[] {0,0,0,0,0};
        this.leftRegion = new float[] {0,0,0,0,0};
        this.rightRegion = new float[] {0,0,0,0,0};
        this.playerInfo = new int[]{0, 0, 0};
        this.cardInfo = new int[]{0, 0, 0, 0, 0, 0};
        this.outArrHsv = new int[]{0, 0, 0, 0, 0, 0, 0};
        this.spArea = new float[]{0, 0, 0, 0, 0, 0, 0};
        this.popArea = new float[]{0, 0, 0, 0, 0, 0, 0};
        this.dpArea = new float[]{0, 0, 0, 0, 0, 0, 0};
        this.outArea = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.twoOutArea = new float[]{0, 0, 0, 0, 0};

    }

    public String getServiceName() {
        return serviceName;
    }

    public void setCardHeight(float cardHeight) {
        this.cardHeight = cardHeight;
    }

    /**
     * The mapping does not line up with the field names here: unitSize becomes cardWidth,
     * unitHeight becomes cardHeight, unitMargin becomes cardScale, the four offset arrays fill
     * top, bottom, left and right in that order, spacingValues goes to dpArea, screenRange to
     * spArea and extraRange to popArea. Arrays are assigned, not copied, so later edits to base
     * show up here.
     */
    public void copyFrom(TableLayoutConfig base) {
        setServiceName(base.serviceName);
        setCardWidth(base.unitSize);
        setCardHeight(base.unitHeight);
        setCardScale(base.unitMargin);
        setTopRegion(base.startOffsets);
        setBottomRegion(base.midOffsets);
        setLeftRegion(base.endOffsets);
        setRightRegion(base.tailOffsets);
        setBmpInfo(base.screenScales);
        setPlayerInfo(base.playerCounts);
        setCardInfo(base.areaBounds);
        setOutArrHsv(base.rangeConfig);

        setDpArea(base.spacingValues);
        setSpArea(base.screenRange);
        setPopArea(base.extraRange);



        setOutArea(base.sizeValues);
        setTwoOutArea(base.boundValues);
        // scaleFactor is only logged; no field keeps it.
        System.out.println("比值"+base.scaleFactor);

        // Reading index 0 throws if sizeValues, now stored as outArea, is empty.
        System.out.println("出牌区域比值"+base.sizeValues[0]);

        // Printing last checks the new arrays against toString's fixed indexes, so a source array
        // shorter than the defaults makes copyFrom throw ArrayIndexOutOfBoundsException after
        // every field has already been replaced.
        System.out.println(toString());
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTopRegion(float[] topRegion) {
        this.topRegion = topRegion;
    }

    public void setCardInfo(int[] cardInfo) {
        this.cardInfo = cardInfo;
    }

    public float getCardHeight() {
        return cardHeight;
    }

    public void setCardScale(float cardScale) {
        this.cardScale = cardScale;
    }

    public void setBottomRegion(float[] bottomRegion) {
        this.bottomRegion = bottomRegion;
    }

    public void setOutArrHsv(int[] outArrHsv) {
        this.outArrHsv = outArrHsv;
    }

    public float getCardScale() {
        return cardScale;
    }

    public void setCardWidth(float cardWidth) {
        this.cardWidth = cardWidth;
    }

    public void setLeftRegion(float[] leftRegion) {
        this.leftRegion = leftRegion;
    }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public float getCardWidth() {
        return cardWidth;
    }

    public void setRightRegion(float[] rightRegion) {
        this.rightRegion = rightRegion;
    }

    public float[] getTopRegion() {
        return topRegion;
    }

    public void setBmpInfo(float[] bmpInfo) {
        this.bmpInfo = bmpInfo;
    }

    public float[] getBottomRegion() {
        return bottomRegion;
    }

    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }

    public float[] getLeftRegion() {
        return leftRegion;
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

    public float[] getDpArea() {
        return dpArea;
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
        // Reads fixed positions only, so extra entries are ignored and shorter arrays throw; the
        // four region arrays and cardScale are left out.
        return "CardBean{"+"servicename="+serviceName+
                ",cardHeight='" + cardHeight +
                "',cardWidth='" + cardWidth +
                "',bmpinfo='" + bmpInfo[0] +
                "','" + bmpInfo[1] +
                "'," + bmpInfo[2] +
                "'," + bmpInfo[3] +
                "',playerinfo='" + playerInfo[0] +
                "','" + playerInfo[1] +
                "',cardinfo='" + cardInfo[0] +
                "','" + cardInfo[1] +
                "'," + cardInfo[2] +
                "'," + cardInfo[3] +
                "',out_arr_hsv='" + outArrHsv[0] +
                "','" + outArrHsv[1] +
                "'," + outArrHsv[2] +
                "'," + outArrHsv[3] +
                "',sp_area='" + spArea[0] +
                "','" + spArea[1] +
                "'," + spArea[2]+
                "'," + spArea[3]+
                "',pop_area='" + popArea[0] +
                "','" + popArea[1] +
                "'," + popArea[2]+
                "'," + popArea[3]+
                "',dp_area='" + dpArea[0] +
                "','" + dpArea[1] +
                "'," + dpArea[2]+
                "'," + dpArea[3]+
                "',out_area='" + outArea[0] +
                "','" + outArea[1] +
                "'," + outArea[2]+
                "'," + outArea[3]+
                "'," + outArea[4]+
                "'," + outArea[5]+
                "'," + outArea[6]+
                "'," + outArea[7]+
                "',two_out_area='" + twoOutArea[0] +
                "','" + twoOutArea[1] +
                "'," + twoOutArea[2]+
                "'}";
    }
}
