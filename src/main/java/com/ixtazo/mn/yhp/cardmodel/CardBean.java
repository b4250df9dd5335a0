/*
 * Holds one service's card layout values for later reading. applyConfig copies every field from a
 * CardConfig and logs the result, and the getters return the stored arrays. Setters keep the array
 * reference they are given, so a bean filled by applyConfig shares its arrays with that config,
 * and a change through either side shows in both. toString reads fixed indexes, so it throws if an
 * array is shorter than those indexes.
 */
package com.ixtazo.mn.yhp.cardmodel;

public class CardBean {
    protected String serviceName = "";
    protected float cardScale = 0.0f;
    protected float cardWidth = 0.0f;
    protected float cardHeight = 0.0f;
    /**
     * Each default is a zero array long enough for every index toString reads, so a fresh bean
     * prints without error.
     */
    protected float[] bmpInfo = {0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] spArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] popArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] dpArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected int[] playerInfo = {0, 0, 0};
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    protected float[] outArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] twoOutArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] bgInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] frameInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] borderInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] titleInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    /**
     * Reads CardConfig's protected fields directly, which works because both classes are in one
     * package. config must be non-null, and its outArea needs at least one entry for the log line
     * below.
     */
    public void applyConfig(CardConfig config) {
        setServiceName(config.serviceName);
        setCardWidth(config.cardWidth);
        setCardHeight(config.cardHeight);
        setCardScale(config.cardScale);
        setBgInfo(config.bgInfo);
        setFrameInfo(config.frameInfo);
        setBorderInfo(config.borderInfo);
        setTitleInfo(config.titleInfo);
        setBmpInfo(config.bmpInfo);
        setPlayerInfo(config.playerInfo);
        setCardInfo(config.cardInfo);
        setOutArrHsv(config.outArrHsv);

        // The WlBh presets in CardConfig never set popArea, so a bean filled from them gets its
        // seven zero defaults there.
        setDpArea(config.dpArea);
        setSpArea(config.spArea);
        setPopArea(config.popArea);
        setOutArea(config.outArea);
        setTwoOutArea(config.twoOutArea);
        // Every call prints the scale ratio, the first out-area value and the whole bean to
        // standard output.
        System.out.println("比值"+config.scaleRatio);
        System.out.println("出牌区域比值"+config.outArea[0]);
        System.out.println(this.toString());
    }
    public float[] getBgInfo() { return bgInfo; }
    public void setBgInfo(float[] bgInfo) { this.bgInfo = bgInfo; }

    public float[] getFrameInfo() { return frameInfo; }
    public void setFrameInfo(float[] frameInfo) { this.frameInfo = frameInfo; }

    public float[] getBorderInfo() { return borderInfo; }
    public void setBorderInfo(float[] borderInfo) { this.borderInfo = borderInfo; }

    public float[] getTitleInfo() { return titleInfo; }
    public void setTitleInfo(float[] titleInfo) { this.titleInfo = titleInfo; }
    /**
     * This setter and those below store the caller's array without copying, so later writes to
     * that array also change the bean.
     */
    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }
    public void setSpArea(float[] spArea) {
        this.spArea = spArea;
    }

    public void setPopArea(float[] popArea) {
        this.popArea = popArea;
    }

    public void setOutArea(float[] outArea) {
        this.outArea = outArea;
    }

    public void setTwoOutArea(float[] twoOutArea) {
        this.twoOutArea = twoOutArea;
    }

    /**
     * The parameter is named scaleRatio but it fills cardScale; applyConfig passes
     * config.cardScale, not config.scaleRatio.
     */
    public void setCardScale(float scaleRatio) {
        this.cardScale = scaleRatio;
    }

    public void setCardWidth(float width) {
        this.cardWidth = width;
    }

    public void setCardHeight(float height) {
        this.cardHeight = height;
    }

    public void setBmpInfo(float[] bmpInfo) {
        this.bmpInfo = bmpInfo;
    }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public void setCardInfo(int[] cardInfo) {
        this.cardInfo = cardInfo;
    }

    public void setOutArrHsv(int[] outArrHsv) {
        this.outArrHsv = outArrHsv;
    }

    public float getCardScale() {
        return cardScale;
    }

    public float getCardHeight() {
        return cardHeight;
    }

    public float[] getBmpInfo() {
        return bmpInfo;
    }

    public int[] getPlayerInfo() {
        return playerInfo;
    }

    public int[] getCardInfo() {
        return cardInfo;
    }

    public int[] getOutArrHsv() {
        return outArrHsv;
    }

    public float[] getDpArea() { return dpArea; }

    public float[] getOutArea() { return outArea; }

    public float[] getSpArea() { return spArea; }

    public float[] getPopArea() { return popArea; }

    public float[] getTwoOutArea() { return twoOutArea; }

    @Override
    public String toString() {
        // Only leading entries are shown: four each of bmpInfo, cardInfo, outArrHsv, spArea,
        // popArea and dpArea, two of playerInfo, eight of outArea and three of twoOutArea.
        // cardScale and the bg, frame, border and title arrays are left out.
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bmpInfo[0] + "','" + bmpInfo[1] + "'," + bmpInfo[2] + "'," + bmpInfo[3] + '\'' +
                ",playerinfo='" + playerInfo[0] + "','" + playerInfo[1] + '\'' +
                ",cardinfo='" + cardInfo[0] + "','" + cardInfo[1] + "'," + cardInfo[2] + "'," + cardInfo[3] + '\'' +
                ",out_arr_hsv='" + outArrHsv[0] + "','" + outArrHsv[1] + "'," + outArrHsv[2] + "'," + outArrHsv[3] + '\'' +
                ",sp_area='" + spArea[0] + "','" + spArea[1] + "'," + spArea[2] + "'," + spArea[3] + '\'' +
                ",pop_area='" + popArea[0] + "','" + popArea[1] + "'," + popArea[2] + "'," + popArea[3] + '\'' +
                ",dp_area='" + dpArea[0] + "','" + dpArea[1] + "'," + dpArea[2] + "'," + dpArea[3] + '\'' +
                ",out_area='" + outArea[0] + "','" + outArea[1] + "'," + outArea[2] + "'," + outArea[3] + "'," +
                outArea[4] + "'," + outArea[5] + "'," + outArea[6] + "'," + outArea[7] + '\'' +
                ",two_out_area='" + twoOutArea[0] + "','" + twoOutArea[1] + "'," + twoOutArea[2] + "'" +
                '}';
    }}
