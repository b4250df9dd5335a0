/*
 * Holds one service's layout values in named fields. copyFrom fills them in one step from a
 * CardConfig in the same package, reading that config's protected fields directly. Arrays are
 * stored by reference, so the bean, the config and any caller of a getter all share the same
 * arrays, and an element written through one is seen by the others. After copying, copyFrom prints
 * the height ratio, the first table entry and toString to standard output.
 */
package com.ixtazo.mn.yhp.card.layout.config.primary;

public class CardLayoutBean {
    protected String serviceName = "";  //当前service  服务名
    /**
     * copyFrom fills this from CardConfig.unit, which is 33 for both primary services.
     */
    protected float cardWidth = 0;      //牌宽
    /**
     * copyFrom fills this from CardConfig.cardSpacing, which is 42 for both primary services.
     */
    protected float cardHeight = 0;    //牌高
    /**
     * copyFrom fills this from CardConfig.padding.
     */
    protected float cardScale = 0;
    protected float[] bmpInfo = new float[]{0, 0, 0, 0};
    protected float[] playerArea = new float[]{0, 0, 0, 0, 0};
    protected float[] cardArea = new float[]{0, 0, 0, 0, 0};
    protected float[] handArea = new float[]{0, 0, 0, 0, 0};

    protected float[] tableArea = new float[]{0, 0, 0, 0, 0};
    protected int[] playerInfo = new int[]{0, 0, 0};//通用参数

    protected int[] cardInfo = new int[]{0, 0, 0, 0, 0, 0};//通用参数

    protected int[] outArrHsv = new int[]{0, 0, 0, 0, 0, 0, 0};//通用参数

    protected float[] spArea = new float[]{0, 0, 0, 0, 0, 0, 0};

    protected float[] popArea = new float[]{0, 0, 0, 0, 0, 0, 0};

    protected float[] dpArea = new float[]{0, 0, 0, 0, 0, 0, 0};

    protected float[] outArea = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    protected float[] twoOutArea = new float[]{0, 0, 0, 0, 0};

    public String getServiceName() {
        return serviceName;
    }

    public void setCardHeight(float cardHeight) {
        this.cardHeight = cardHeight;
    }

    /**
     * Takes the config's fields as they stand at call time. A later configureService on the same
     * config installs fresh arrays that this bean will not see. The names do not line up:
     * cardLayout becomes spArea, handLayout becomes popArea, bottomLayout becomes dpArea,
     * tableLayout becomes outArea, bottomArea becomes twoOutArea, and sizes2, sizes3 and sizes4
     * become cardArea, handArea and tableArea. A null config fails on the first line.
     */
    public void copyFrom(CardConfig config) {
        setServiceName(config.serviceName);
        setCardWidth(config.unit);
        setCardHeight(config.cardSpacing);
        setCardScale(config.padding);
        setPlayerArea(config.baseSizes);
        setCardArea(config.sizes2);
        setHandArea(config.sizes3);
        setTableArea(config.sizes4);
        // scales is built by the constructor with four entries: width, height, and the two factors
        // against 720x1280.
        setBmpInfo(config.scales);
        setPlayerInfo(config.intSizes3);
        setCardInfo(config.intSizes6);
        setOutArrHsv(config.intSizes7);
        setDpArea(config.bottomLayout);
        setSpArea(config.cardLayout);
        setPopArea(config.handLayout);
        setOutArea(config.tableLayout);
        setTwoOutArea(config.bottomArea);
        System.out.println("比值" + config.heightRatio);
        // This entry is fw for the first primary service and fw * heightRatio for the _qu service.
        System.out.println("出牌区域比值" + config.tableLayout[0]);
        // Printing calls toString, which reads fixed indexes in every array, so a copied array
        // shorter than those indexes makes this throw.
        System.out.println(this.toString());


    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setPlayerArea(float[] playerArea) {
        // Keeps the caller's array itself, not a copy; the other array setters behave the same
        // way.
        this.playerArea = playerArea;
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

    public void setCardArea(float[] cardArea) {
        this.cardArea = cardArea;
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

    public float getCardWidth() {
        return cardWidth;
    }

    public void setHandArea(float[] handArea) {
        this.handArea = handArea;
    }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public void setTableArea(float[] tableArea) {
        this.tableArea = tableArea;
    }

    public float[] getPlayerArea() {
        // Returns the stored array itself, so writing an element changes this bean and any config
        // that shares the array.
        return playerArea;
    }

    public void setBmpInfo(float[] bmpInfo) {
        this.bmpInfo = bmpInfo;
    }

    public float[] getCardArea() {
        return cardArea;
    }

    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }

    public float[] getHandArea() {
        return handArea;
    }

    public void setOutArea(float[] outArea) {
        this.outArea = outArea;
    }

    public float[] getTableArea() {
        return tableArea;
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
        // Reads bmpInfo 0-3, playerInfo 0-1, cardInfo 0-3, outArrHsv 0-3, spArea, popArea and
        // dpArea 0-3, outArea 0-7 and twoOutArea 0-2. Later entries are left out, and every
        // default array is long enough for these reads.
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bmpInfo[0] + "','" + bmpInfo[1] + "'," + bmpInfo[2] + "'," + bmpInfo[3] + '\'' +
                ",playerinfo='" + playerInfo[0] + "','" + playerInfo[1] + "',cardinfo='" + cardInfo[0] + "','" + cardInfo[1] + "'," + cardInfo[2] + "'," + cardInfo[3] + '\'' +
                ",out_arr_hsv='" + outArrHsv[0] + "','" + outArrHsv[1] + "'," + outArrHsv[2] + "'," + outArrHsv[3] + '\'' +
                ",sp_area='" + spArea[0] + "','" + spArea[1] + "'," + spArea[2] + "'," + spArea[3] + '\'' +
                ",pop_area='" + popArea[0] + "','" + popArea[1] + "'," + popArea[2] + "'," + popArea[3] + '\'' +
                ",dp_area='" + dpArea[0] + "','" + dpArea[1] + "'," + dpArea[2] + "'," + dpArea[3] + '\'' +
                ",out_area='" + outArea[0] + "','" + outArea[1] + "'," + outArea[2] + "'," + outArea[3] + "'," + outArea[4] + "'," + outArea[5] + "'," + outArea[6] + "'," + outArea[7] + '\'' +
                ",two_out_area='" + twoOutArea[0] + "','" + twoOutArea[1] + "'," + twoOutArea[2] + '\'' +
                '}';
    }
}
