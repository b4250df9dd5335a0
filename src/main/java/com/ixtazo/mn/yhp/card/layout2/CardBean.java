/*
 * Holds the layout numbers of one card service and hands them out through getters. loadConfig
 * fills it from a CardLayoutConfig. It copies each value through the matching setter, storing the
 * config's cardMargin as sideMargin. It then prints the config's scale, the config's first outArea
 * value and this bean's toString. Setters keep the given array itself rather than a copy. The
 * bean, the config and every getter caller therefore share one array and see each other's writes.
 */
package com.ixtazo.mn.yhp.card.layout2;

public class CardBean {

    protected String serviceName = "";   // 业务名称    "Child_Kele_PyService"
    protected float cardWidth = 0;
    protected float cardHeight = 0;
    protected float sideMargin = 0; //  侧面边距
    /**
     * Four zero slots by default, matching the four bmpInfo values toString prints; a setter
     * replaces the array rather than filling it.
     */
    protected float[] bmpInfo = {0, 0, 0, 0};
    protected float[] titleRatios = {0, 0, 0, 0, 0};
    protected float[] iconRatios = {0, 0, 0, 0, 0};
    protected float[] textRatios = {0, 0, 0, 0, 0};
    protected float[] badgeRatios = {0, 0, 0, 0, 0};
    protected int[] playerInfo = {0, 0, 0};
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    protected float[] spArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] popArea = {0, 0, 0, 0, 0, 0, 0};
    protected float[] dpArea = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Nine slots by default; toString reads indices 0 to 7, so any array put here needs at least
     * eight elements.
     */
    protected float[] outArea = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    protected float[] twoOutArea = {0, 0, 0, 0, 0};

    public String getServiceName() {
        return this.serviceName;
    }

    public void setCardHeight(float h) {
        this.cardHeight = h;
    }

    /**
     * Reads the config's protected fields directly, which works because both classes share this
     * package. Each array passed on must be non-null and at least as long as the indices toString
     * reads, since toString runs at the end. In the layouts CardLayoutConfig builds, dpArea has
     * four elements and twoOutArea has three, exactly covering what toString reads.
     */
    public void loadConfig(CardLayoutConfig config) {
        setServiceName(config.serviceName);
        setCardWidth(config.cardWidth);
        setCardHeight(config.cardHeight);
        // The config holds this value under the name cardMargin; here it becomes the bean's side
        // margin.
        setSideMargin(config.cardMargin);
        setTitleRatios(config.titleRatios);
        setIconRatios(config.iconRatios);
        setTextRatios(config.textRatios);
        setBadgeRatios(config.badgeRatios);
        setBmpInfo(config.bmpInfo);
        setPlayerInfo(config.playerInfo);
        setCardInfo(config.cardInfo);
        setOutArrHsv(config.outArrHsv);
        setDpArea(config.dpArea);
        setSpArea(config.spArea);
        setPopArea(config.popArea);
        setOutArea(config.outArea);
        setTwoOutArea(config.twoOutArea);
        // scale itself is not kept in the bean, only printed, so code that needs it must read it
        // from the config.
        System.out.println("比值" + config.scale);
        System.out.println("出牌区域比值" + config.outArea[0]);
        System.out.println(toString());
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTitleRatios(float[] titleRatios) {
        this.titleRatios = titleRatios;
    }

    public void setCardInfo(int[] cardInfo) {
        this.cardInfo = cardInfo;
    }

    public float getCardHeight() {
        return this.cardHeight;
    }

    public void setSideMargin(float sideMargin) {
        this.sideMargin = sideMargin;
    }

    public void setIconRatios(float[] iconRatios) {
        this.iconRatios = iconRatios;
    }

    public void setOutArrHsv(int[] outArrHsv) {
        this.outArrHsv = outArrHsv;
    }

    public float getSideMargin() {
        return this.sideMargin;
    }

    public void setCardWidth(float cardWidth) {
        this.cardWidth = cardWidth;
    }

    public float getCardWidth() {
        return this.cardWidth;
    }

    public void setTextRatios(float[] textRatios) {
        this.textRatios = textRatios;
    }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public void setBadgeRatios(float[] badgeRatios) {
        this.badgeRatios = badgeRatios;
    }

    public float[] getTitleRatios() {
        return this.titleRatios;
    }

    public void setBmpInfo(float[] bmpInfo) {
        this.bmpInfo = bmpInfo;
    }

    public float[] getIconRatios() {
        return this.iconRatios;
    }

    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }

    public float[] getTextRatios() {
        return this.textRatios;
    }

    public void setOutArea(float[] outArea) {
        this.outArea = outArea;
    }

    public float[] getBmpInfo() {
        return this.bmpInfo;
    }

    public void setSpArea(float[] spArea) {
        this.spArea = spArea;
    }

    public int[] getPlayerInfo() {
        return this.playerInfo;
    }

    public void setPopArea(float[] popArea) {
        this.popArea = popArea;
    }

    public int[] getCardInfo() {
        return this.cardInfo;
    }

    public void setTwoOutArea(float[] twoOutArea) {
        this.twoOutArea = twoOutArea;
    }

    public int[] getOutArrHsv() {
        return this.outArrHsv;
    }

    public float[] getDpArea() {
        return this.dpArea;
    }

    public float[] getOutArea() {
        return this.outArea;
    }

    public float[] getSpArea() {
        return this.spArea;
    }

    public float[] getPopArea() {
        return this.popArea;
    }

    public float[] getTwoOutArea() {
        return this.twoOutArea;
    }

    /**
     * Prints fixed indices only: bmpInfo, cardInfo, outArrHsv, spArea, popArea and dpArea 0 to 3,
     * playerInfo 0 to 1, outArea 0 to 7 and twoOutArea 0 to 2. It leaves out later elements, and a
     * null or shorter array makes it throw.
     */
    @Override
    public String toString() {
        return "CardBean{" +
                "servicename=" + this.serviceName + "," +
                "cardHeight='" + this.cardHeight + '\'' +
                ",cardWidth='" + this.cardWidth + '\'' +
                ",bmpinfo='" + this.bmpInfo[0] + "','" + this.bmpInfo[1] + "'," + this.bmpInfo[2] + "'," + this.bmpInfo[3] + '\'' +
                ",playerinfo='" + this.playerInfo[0] + "','" + this.playerInfo[1] + '\'' +
                ",cardinfo='" + this.cardInfo[0] + "','" + this.cardInfo[1] + "'," + this.cardInfo[2] + "'," + this.cardInfo[3] + '\'' +
                ",out_arr_hsv='" + this.outArrHsv[0] + "','" + this.outArrHsv[1] + "'," + this.outArrHsv[2] + "'," + this.outArrHsv[3] + '\'' +
                ",sp_area='" + this.spArea[0] + "','" + this.spArea[1] + "'," + this.spArea[2] + "'," + this.spArea[3] + '\'' +
                ",pop_area='" + this.popArea[0] + "','" + this.popArea[1] + "'," + this.popArea[2] + "'," + this.popArea[3] + '\'' +
                ",dp_area='" + this.dpArea[0] + "','" + this.dpArea[1] + "'," + this.dpArea[2] + "'," + this.dpArea[3] + '\'' +
                ",out_area='" + this.outArea[0] + "','" + this.outArea[1] + "'," + this.outArea[2] + "'," + this.outArea[3] + "'," + this.outArea[4] + "'," + this.outArea[5] + "'," + this.outArea[6] + "'," + this.outArea[7] + '\'' +
                ",two_out_area='" + this.twoOutArea[0] + "','" + this.twoOutArea[1] + "'," + this.twoOutArea[2] + "'" +
                '}';
    }
}
