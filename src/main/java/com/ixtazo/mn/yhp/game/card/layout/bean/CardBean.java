/*
 * Holds one card-table layout as a float card size and scale, plus fixed-length float and int
 * arrays for the screen, frame, shade, corner, player, selection, info, move-to and played-card
 * areas. applyConfig fills every field from a SkillLayout through its getters and then prints a
 * summary, and the other accessors let code read or replace single values. Setters keep the array
 * references they are given, and getters return them directly. The arrays are therefore shared,
 * not copied, with whoever supplied or fetched them.
 */
package com.ixtazo.mn.yhp.game.card.layout.bean;

import com.ixtazo.cardlayout.bean.SkillLayout;

public class CardBean {
    protected String serviceName = "";
    protected float cardWidth = 0.0f;
    /**
     * The zero defaults hold until applyConfig or a setter runs, and the default arrays are long
     * enough for every index that toString reads.
     */
    protected float cardHeight = 0.0f;
    //卡牌在手牌上的缩放比例
    protected float ratio = 0.0f;
    //屏幕宽，屏幕高，宽度比例，高度比例
    protected float[] bitmapInfo = {0.0f, 0.0f, 0.0f, 0.0f};
    //外框坐标，可视宽，可视高
    protected float[] cardFrame = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡阴影坐标，可视宽，可视高
    protected float[] cardShade = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡牌gif位置坐标
    protected float[] cardCorner = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡牌矩形坐标和宽高，保持0即可
    protected float[] cardEdge = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //用户区坐标和宽高，选择技能时判定用
    protected int[] playerInfo = {0, 0, 0};
    //卡牌数量，隔空取物区y,卡整体下移部分坐标，x,宽，高，模式
    protected int[] cardInfo = {0, 0, 0, 0, 0, 0};;
    //卡牌ready数，上，下，hsv
    protected int[] outArrHsv = {0, 0, 0, 0, 0, 0, 0};
    //卡牌选择区域,phase,x宽高,y宽高,image
    protected float[] spArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //卡牌信息区域
    protected float[] popArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //移至区域和状态的位置
    protected float[] dpArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //已出牌区域
    protected float[] outArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    //已出牌区域整体下偏和y宽高,区域数
    protected float[] twoOutArea = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    public String getServiceName() {
        return serviceName;
    }

    public void setCardHeight(float height) {
        this.cardHeight = height;
    }


    /**
     * Seventeen setter calls cover every field of this bean, each storing a SkillLayout getter's
     * result as is. A null layout throws NullPointerException at the first getter.
     */
    public void applyConfig(SkillLayout layout) {
        this.setServiceName(layout.getServiceName());
        this.setCardWidth(layout.getCardWidth());
        this.setCardHeight(layout.getCardHeight());
        // The stored ratio comes from layout.getCardAspect(); layout.getRatio() is only printed below.
        this.setRatio(layout.getCardAspect());
        this.setCardFrame(layout.getCardFrame());
        this.setCardShade(layout.getCardShade());
        this.setCardCorner(layout.getCardCorner());
        this.setCardEdge(layout.getCardEdge());
        this.setBitmapInfo(layout.getBitmapInfo());
        this.setPlayerInfo(layout.getPlayerInfo());
        this.setCardInfo(layout.getCardInfo());
        this.setOutArrHsv(layout.getOutArrHsv());
        this.setDpArea(layout.getDpArea());
        this.setSpArea(layout.getSpArea());
        this.setPopArea(layout.getPopArea());
        this.setOutArea(layout.getOutArea());
        this.setTwoOutArea(layout.getTwoOutArea());
        // The summary prints come last so that toString shows the values just applied.
        // getOutArea() is called a second time here, and its array must have at least one element
        // or this line throws ArrayIndexOutOfBoundsException.
        System.out.println("比值" + layout.getRatio());
        System.out.println("出牌区域比值" + layout.getOutArea()[0]);
        System.out.println(this.toString());
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Stores the caller's array itself, so later edits to that array change this bean too.
     */
    public void setCardFrame(float[] card_frame) {
        this.cardFrame = card_frame;
    }

    public void setCardInfo(int[] card_info) {
        this.cardInfo = card_info;
    }

    public float getCardHeight() {
        return cardHeight;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setCardShade(float[] card_shade) {
        this.cardShade = card_shade;
    }

    public void setOutArrHsv(int[] out_arr_hsv) {
        this.outArrHsv = out_arr_hsv;
    }

    public float getRatio() {
        return ratio;
    }

    public void setCardWidth(float card_shade) {
        this.cardWidth = card_shade;
    }

    public void setCardCorner(float[] card_corner) {
        this.cardCorner = card_corner;
    }

    public void setPlayerInfo(int[] playerInfo) {
        this.playerInfo = playerInfo;
    }

    public float getCardWidth() {
        return cardWidth;
    }

    public void setCardEdge(float[] card_edge) {
        this.cardEdge = card_edge;
    }

    public void setBitmapInfo(float[] bitmapInfo) {
        this.bitmapInfo = bitmapInfo;
    }

    /**
     * Returns the internal array, so writing into it changes this bean and anything else that
     * holds the same reference.
     */
    public float[] getCardFrame() {
        return cardFrame;
    }

    public void setDpArea(float[] dpArea) {
        this.dpArea = dpArea;
    }

    public float[] getCardShade() {
        return cardShade;
    }

    public void setOutArea(float[] out_area) {
        this.outArea = out_area;
    }

    public float[] getCardCorner() {
        return cardCorner;
    }

    public void setSpArea(float[] spArea) {
        this.spArea = spArea;
    }

    public float[] getBitmapInfo() {
        return bitmapInfo;
    }

    public void setPopArea(float[] popArea) {
        this.popArea = popArea;
    }

    public int[] getPlayerInfo() {
        return playerInfo;
    }

    public void setTwoOutArea(float[] two_out_area) {
        this.twoOutArea = two_out_area;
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

    @Override
    public String toString() {
        // Reads fixed indices: up to 3 in bitmapInfo, cardInfo, outArrHsv, spArea, popArea and
        // dpArea, up to 1 in playerInfo, up to 7 in outArea and up to 2 in twoOutArea. Shorter
        // arrays from SkillLayout throw ArrayIndexOutOfBoundsException and null ones throw
        // NullPointerException. Because applyConfig ends by calling this, such arrays also make
        // applyConfig throw after all fields are set. ratio and the frame, shade, corner and edge
        // arrays are not printed.
        return "CardBean{" +
                "servicename=" + serviceName +
                ",cardHeight='" + cardHeight + '\'' +
                ",cardWidth='" + cardWidth + '\'' +
                ",bmpinfo='" + bitmapInfo[0] + "','" + bitmapInfo[1] + "'," + bitmapInfo[2] + "'," + bitmapInfo[3] +
                "',playerinfo='" + playerInfo[0] + "','" + playerInfo[1] +
                "',cardinfo='" + cardInfo[0] + "','" + cardInfo[1] + "'," + cardInfo[2] + "'," + cardInfo[3] +
                "',out_arr_hsv='" + outArrHsv[0] + "','" + outArrHsv[1] + "'," + outArrHsv[2] + "'," + outArrHsv[3] +
                "',sp_area='" + spArea[0] + "','" + spArea[1] + "'," + spArea[2] + "'," + spArea[3] +
                "',pop_area='" + popArea[0] + "','" + popArea[1] + "'," + popArea[2] + "'," + popArea[3] +
                "',dp_area='" + dpArea[0] + "','" + dpArea[1] + "'," + dpArea[2] + "'," + dpArea[3] +
                "',out_area='" + outArea[0] + "','" + outArea[1] + "'," + outArea[2] + "'," + outArea[3] + "'," + outArea[4] + "'," + outArea[5] + "'," + outArea[6] + "'," + outArea[7] +
                "',two_out_area='" + twoOutArea[0] + "','" + twoOutArea[1] + "'," + twoOutArea[2] +
                "'}";
    }
}
