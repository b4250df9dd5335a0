/*
 * Holds the card and screen layout values for one service, copied from a ServiceProfile in the
 * same package by applyProfile. The copy swaps the profile's card width and height and maps
 * cardMargin to cardScale. It maps layoutA through layoutD onto cardRegionD, A, B and C, and
 * scaleFactors becomes bmpInfo; the other arrays keep their names. Arrays are assigned, not
 * copied, so bean and profile share array objects, and each getter returns the stored array
 * itself.
 */
package com.ixtazo.mn.yhp.card.profile;

public class CardBean {
    //服务名称
    protected String serviceName = "";
    //卡牌宽度
    protected float cardWidth = 0;
    //卡牌高度
    protected float cardHeight = 0;
    /**
     * Receives ServiceProfile.cardMargin in applyProfile; 0 until then.
     */
    protected float cardScale = 0;
    //屏幕宽、高及宽高缩放比
    protected float[] bmpInfo = {0, 0, 0, 0};
    /**
     * Five zeros each by default; applyProfile replaces them with layoutA, layoutB, layoutC and
     * layoutD, in the order D, A, B, C.
     */
    protected float[] cardRegionD = {0, 0, 0, 0, 0};
    protected float[] cardRegionA = {0, 0, 0, 0, 0};
    protected float[] cardRegionB = {0, 0, 0, 0, 0};
    protected float[] cardRegionC = {0, 0, 0, 0, 0};
    //玩家信息
    protected int[] playerInfo = {0, 0, 0};
    //摸牌区域
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};
    //出牌信息
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    //选牌区域
    protected float[] spArea = {0, 0, 0, 0, 0, 0, 0};
    //弹窗区域
    protected float[] popArea = {0, 0, 0, 0, 0, 0, 0};
    //停牌区域
    protected float[] dpArea = {0, 0, 0, 0, 0, 0, 0};
    //出牌区域
    protected float[] outArea = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    //两家出牌区域
    protected float[] twoOutArea = {0, 0, 0, 0, 0};

    public String getServiceName() {
        return serviceName;
    }

    public void setCardHeight(float cardHeights) {
        cardHeight = cardHeights;
    }

    /**
     * Nothing is validated: a null or short array from the profile is stored as is. It fails only
     * later, when toString or a caller indexes it. The prints come after every setter, so the
     * logged bean is complete.
     */
    public void applyProfile(ServiceProfile profile) {
        setServiceName(profile.serviceName);
        //交换宽高数据
        setCardWidth(profile.cardHeight);
        // Example: a Child_Clddz_DdzSirService profile on 1080 by 2340 has cardHeight 29 and
        // cardWidth 37, so this bean gets cardWidth 29 and cardHeight 37.
        setCardHeight(profile.cardWidth);
        setCardScale(profile.cardMargin);
        setCardRegionD(profile.layoutA);
        setCardRegionA(profile.layoutB);
        setCardRegionB(profile.layoutC);
        // layoutD is five zeros after any recognised service, so cardRegionC ends all zero.
        setCardRegionC(profile.layoutD);
        //屏幕宽、高及缩放比
        setBmpInfo(profile.scaleFactors);
        //基本信息
        setPlayerInfo(profile.playerInfo);
        //摸牌信息
        setCardInfo(profile.cardInfo);
        //出牌信息
        setOutArrHsv(profile.outArrHsv);
        //停牌区域
        setDpArea(profile.dpArea);
        //选牌设置
        setSpArea(profile.spArea);
        //弹窗设置
        setPopArea(profile.popArea);
        setOutArea(profile.outArea);
        setTwoOutArea(profile.twoOutArea);
        // aspectScale reaches the bean only through this print; the bean has no field for it.
        System.out.println("比值"+profile.aspectScale);
        // For some services outArea[0] is already multiplied by aspectScale, e.g. 12.8 * 1.21875 =
        // 15.6 for Child_BfDdzsrService on 1080 by 2340.
        System.out.println("出牌区域比值"+profile.outArea[0]);
        System.out.println(toString());
    }

    public void setServiceName(String serviceNames) {
        serviceName = serviceNames;
    }

    public void setCardRegionD(float[] cardRegionDs) {
        cardRegionD = cardRegionDs;
    }

    public void setCardInfo(int[] cardInfos) {
        cardInfo = cardInfos;
    }

    public float getCardHeight() {
        return cardHeight;
    }

    public void setCardScale(float cardScales) {
        cardScale = cardScales;
    }

    public void setCardRegionA(float[] cardRegionAs) {
        cardRegionA = cardRegionAs;
    }

    public void setOutArrHsv(int[] outArrHsvs) {
        outArrHsv = outArrHsvs;
    }

    public float getCardScale() {
        return cardScale;
    }

    public void setCardWidth(float cardWidths) {
        cardWidth = cardWidths;
    }

    public float getCardWidth() {
        return cardWidth;
    }

    public void setCardRegionB(float[] cardRegionBs) {
        cardRegionB = cardRegionBs;
    }

    public void setPlayerInfo(int[] playerInfos) {
        playerInfo = playerInfos;
    }

    public float[] getCardRegionD() {
        return cardRegionD;
    }

    public void setCardRegionC(float[] cardRegionCs) {
        cardRegionC = cardRegionCs;
    }

    public void setBmpInfo(float[] bmpInfos) {
        bmpInfo = bmpInfos;
    }

    public float[] getCardRegionA() {
        return cardRegionA;
    }

    public void setDpArea(float[] dpAreas) {
        dpArea = dpAreas;
    }

    public float[] getCardRegionB() {
        return cardRegionB;
    }

    public void setOutArea(float[] outAreas) {
        outArea = outAreas;
    }

    public float[] getBmpInfo() {
        return bmpInfo;
    }

    public void setSpArea(float[] spAreas) {
        spArea = spAreas;
    }

    public int[] getPlayerInfo() {
        return playerInfo;
    }

    public void setPopArea(float[] popAreas) {
        popArea = popAreas;
    }

    public int[] getCardInfo() {
        return cardInfo;
    }

    public void setTwoOutArea(float[] twoOutAreas) {
        twoOutArea = twoOutAreas;
    }

    public int[] getOutArrHsv() {
        return outArrHsv;
    }

    /**
     * For both Zhongzhi services this array has six elements, with indexes 0 and 2 already
     * multiplied by aspectScale.
     */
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
        // Needs these minimum lengths: bmpInfo 4, playerInfo 2, cardInfo, outArrHsv, spArea,
        // popArea and dpArea 4, outArea 8 and twoOutArea 3. Shorter arrays throw
        // ArrayIndexOutOfBoundsException. The six-element popArea and dpArea from the Zhongzhi
        // services still fit.
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bmpInfo[0] + "','" + bmpInfo[1] + "'," + bmpInfo[2] + "'," + bmpInfo[3] +
                '\'' + ",playerinfo='" + playerInfo[0] + "','" + playerInfo[1] + '\'' +
                ",cardinfo='" + cardInfo[0] + "','" + cardInfo[1] + "'," + cardInfo[2] + "'," + cardInfo[3] +
                '\'' + ",out_arr_hsv='" + outArrHsv[0] + "','" + outArrHsv[1] + "'," + outArrHsv[2] + "'," +
                outArrHsv[3] + '\'' + ",sp_area='" + spArea[0] + "','" + spArea[1] + "'," + spArea[2] + "'," +
                spArea[3] + '\'' + ",pop_area='" + popArea[0] + "','" + popArea[1] + "'," + popArea[2] + "'," +
                popArea[3] + '\'' + ",dp_area='" + dpArea[0] + "','" + dpArea[1] + "'," + dpArea[2] +
                "'," + dpArea[3] + '\'' + ",out_area='" + outArea[0] + "','" + outArea[1] + "'," + outArea[2] + "'," +
                outArea[3] + "'," + outArea[4] + "'," + outArea[5] + "'," + outArea[6] + "'," + outArea[7] + '\'' +
                ",two_out_area='" + twoOutArea[0] + "','" + twoOutArea[1] + "'," + twoOutArea[2] + '\'' +
                '}';
    }
}
