/*
 * Holds the layout numbers for one card service as getter/setter pairs over float and int arrays.
 * applyConfig fills it in a single pass from a ServiceCardConfig, reading that class's protected
 * fields directly, which compiles because both classes are in the same package. Each setter stores
 * the array reference it is given, not a copy, so the bean and the config go on sharing the same
 * arrays. The default arrays are all zeros and long enough for every index toString reads, so a
 * bean that was never configured still prints without error.
 */
package com.ixtazo.mn.yhp.e.b.e;

public class CardBean {

    protected String serviceName = "";

    protected float cardWidth = 0;

    protected float cardHeight = 0;

    protected float cardScale = 0;

    /**
     * Receives the config's screenSize, which the ServiceCardConfig constructor builds as {width,
     * height, width / 720, height / 1280}.
     */
    protected float[] bmpInfo = {0, 0, 0, 0};

    protected float[] frameInfo = {0, 0, 0, 0, 0};

    protected float[] fieldInfo = {0, 0, 0, 0, 0};

    protected float[] slotInfo = {0, 0, 0, 0, 0};

    protected float[] tableInfo = {0, 0, 0, 0, 0};

    protected int[] playerInfo = {0, 0, 0};

    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};

    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};

    protected float[] spArea = {0, 0, 0, 0, 0, 0, 0};

    protected float[] popArea = {0, 0, 0, 0, 0, 0, 0};

    protected float[] dpArea = {0, 0, 0, 0, 0, 0, 0};

    protected float[] outArea = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    protected float[] twoOutArea = {0, 0, 0, 0, 0};

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setCardWidth(float cardWidth) {
        this.cardWidth = cardWidth;
    }

    public float getCardHeight() {
        return cardHeight;
    }

    public void setCardHeight(float cardHeight) {
        this.cardHeight = cardHeight;
    }

    public float getCardScale() {
        return cardScale;
    }

    public void setCardScale(float cardScale) {
        this.cardScale = cardScale;
    }

    public float[] getBmpInfo() {
        return bmpInfo;
    }

    public void setBmpInfo(float[] bmpInfo) {
        this.bmpInfo = bmpInfo;
    }

    public float[] getFrameInfo() {
        return frameInfo;
    }

    public void setFrameInfo(float[] frameInfo) {
        this.frameInfo = frameInfo;
    }

    public float[] getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(float[] fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public float[] getSlotInfo() {
        return slotInfo;
    }

    public void setSlotInfo(float[] slotInfo) {
        this.slotInfo = slotInfo;
    }

    public void setTableInfo(float[] tableInfo) {
        this.tableInfo = tableInfo;
    }

    public int[] getPlayerInfo() {
        return playerInfo;
    }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public int[] getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(int[] cardInfo) {
        this.cardInfo = cardInfo;
    }

    public int[] getOutArrHsv() {
        return outArrHsv;
    }

    public void setOutArrHsv(int[] outArrHsv) {
        this.outArrHsv = outArrHsv;
    }

    public float[] getSpArea() {
        return spArea;
    }

    public void setSpArea(float[] spArea) {
        this.spArea = spArea;
    }

    public float[] getPopArea() {
        return popArea;
    }

    public void setPopArea(float[] popArea) {
        this.popArea = popArea;
    }

    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }

    public float[] getOutArea() {
        return outArea;
    }

    public void setOutArea(float[] outArea) {
        this.outArea = outArea;
    }

    public void setTwoOutArea(float[] twoOutArea) {
        this.twoOutArea = twoOutArea;
    }

    public float[] getTwoOutArea() {
        return twoOutArea;
    }
    
    /**
     * Maps config fields onto bean fields under other names: scaleY goes to cardScale, rowA to
     * frameInfo, rowB to fieldInfo, rowC to tableInfo, screenSize to bmpInfo and outCfg to
     * outArrHsv. toString runs at the end and reads fixed indexes. An outArea shorter than eight
     * elements would therefore throw ArrayIndexOutOfBoundsException after every field had already
     * been assigned. A null config throws NullPointerException on the first read.
     */
    public void applyConfig(ServiceCardConfig config) {
        setServiceName(config.serviceName);
        setCardWidth(config.cardWidth);
        setCardHeight(config.cardHeight);
        setCardScale(config.scaleY);
        setFrameInfo(config.rowA);
        setFieldInfo(config.rowB);
        setSlotInfo(config.slotInfo);
        setTableInfo(config.rowC);
        setBmpInfo(config.screenSize);
        setPlayerInfo(config.playerCfg);
        setCardInfo(config.cardCfg);
        setOutArrHsv(config.outCfg);
        setDpArea(config.dpArea);
        setSpArea(config.spArea);
        setPopArea(config.popArea);
        setOutArea(config.outArea);
        setTwoOutArea(config.twoOutArea);
        // Both prints go to standard output. The second reads config.outArea[0] directly, so an
        // empty outArea would throw here.
        System.out.println("比值" + config.baseUnit);
        System.out.println("出牌区域比值" + config.outArea[0]);
        System.out.println(this.toString());
    }

    /**
     * Returns cardWidth. This class has no getCardWidth, so this method is the way to read the
     * width.
     */
    public float getBaseWidth() {
        return cardWidth;
    }

    /**
     * Prints only the leading elements of each array: four of bmpInfo, two of playerInfo, eight of
     * outArea, three of twoOutArea and so on. frameInfo, fieldInfo, slotInfo, tableInfo and
     * cardScale are not printed at all.
     */
    @Override
    public String toString() {
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bmpInfo[0] + "','" + bmpInfo[1] + "'," +
                bmpInfo[2] + "'," + bmpInfo[3] + '\'' +
                ",playerinfo='" + playerInfo[0] + "','" + playerInfo[1] + '\'' +
                ",cardinfo='" + cardInfo[0] + "','" + cardInfo[1] + "'," +
                cardInfo[2] + "'," + cardInfo[3] + '\'' +
                ",out_arr_hsv='" + outArrHsv[0] + "','" + outArrHsv[1] + "'," +
                outArrHsv[2] + "'," + outArrHsv[3] + '\'' +
                ",sp_area='" + spArea[0] + "','" + spArea[1] + "'," +
                spArea[2] + "'," + spArea[3] + '\'' +
                ",pop_area='" + popArea[0] + "','" + popArea[1] + "'," +
                popArea[2] + "'," + popArea[3] + '\'' +
                ",dp_area='" + dpArea[0] + "','" + dpArea[1] + "'," +
                dpArea[2] + "'," + dpArea[3] + '\'' +
                ",out_area='" + outArea[0] + "','" + outArea[1] + "'," +
                outArea[2] + "'," + outArea[3] + "'," + outArea[4] + "'," + outArea[5] + "'," + outArea[6] + "'," + outArea[7] + '\'' +
                ",two_out_area='" + twoOutArea[0] + "','" + twoOutArea[1] + "'," +
                twoOutArea[2] + "'}";
    }
}
