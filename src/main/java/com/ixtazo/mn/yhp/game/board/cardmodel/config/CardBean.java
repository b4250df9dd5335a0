/*
 * Holds card-table layout values that applyConfig copies from a CardConfig by reading that class's
 * protected fields directly, which the shared package allows. Other code then reads them through
 * the getters. applyConfig stores the config's own arrays, so the bean and the config share them,
 * and the getters return them uncopied. toString, which also runs at the end of applyConfig, reads
 * fixed indices, so the config's arrays must be long enough.
 */
package com.ixtazo.mn.yhp.game.board.cardmodel.config;

public class CardBean {
    /**
     * Defaults are empty or zero, and each default array covers the indices toString reads, so a
     * bean that has not been configured still prints.
     */
    protected String servicename = "";
    protected float cardWidth = 0.0f;
    protected float cardHeight = 0.0f;
    protected float cardScale = 0.0f;
    /**
     * applyConfig replaces this with CardConfig's screenSizes, which holds {height, width,
     * height/720, width/1280}.
     */
    protected float[] array_bmpinfo = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_playerarea = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_cardarea = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_seidearea = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_desktoparea = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected int[] array_palyerinfo = new int[]{0, 0, 0};
    protected int[] array_cardinfo = new int[]{0, 0, 0, 0, 0, 0};
    protected int[] array_out_arr_hsv = new int[]{0, 0, 0, 0, 0, 0, 0};
    protected float[] array_sp_are = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_pop_area = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_dp_area = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_out_area = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_two_out_area = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    public String getServiceName() {
        return this.servicename;
    }

    public void setCardHeight(float f) {
        this.cardHeight = f;
    }

    /**
     * The names map as follows: unitSize, rowUnit and heightUnit become card width, height and
     * scale. sideSlots, seatSlots, tableSlots and bottomSlots become the player, card, side and
     * desktop areas. screenSizes, layoutFlags, positionOffsets and colorRange become bmpinfo,
     * playerinfo, cardinfo and out_arr_hsv. tableMargins, cardLayout, cardSpacing, popLayout and
     * panelLayout become dp_area, sp_area, pop_area, out_area and two_out_area.
     */
    public void applyConfig(CardConfig cardConfig) {
        setServiceName(cardConfig.serviceName);
        setCardWidth(cardConfig.unitSize);
        setCardHeight(cardConfig.rowUnit);
        setCardScale(cardConfig.heightUnit);
        setPlayerArea(cardConfig.sideSlots);
        setCardArea(cardConfig.seatSlots);
        setSeidearea(cardConfig.tableSlots);
        setDesktoparea(cardConfig.bottomSlots);
        setBmpinfo(cardConfig.screenSizes);
        setPlayerinfo(cardConfig.layoutFlags);
        setCardinfo(cardConfig.positionOffsets);
        setOutArrHsv(cardConfig.colorRange);
        setDp_area(cardConfig.tableMargins);
        setSpArea(cardConfig.cardLayout);
        setPopArea(cardConfig.cardSpacing);
        setOut_area(cardConfig.popLayout);
        setTwooutarea(cardConfig.panelLayout);
        // Logs scaleRatio and popLayout[0], which is 6.9 for the Child_Dtmj_ZgzWrService profile
        // at scaleRatio 1.0. No field changes here.
        System.out.println("比值" + cardConfig.scaleRatio);
        System.out.println("出牌区域比值" + cardConfig.popLayout[0]);
        // Runs after every setter so it shows the new state. The profiles give tableMargins 6
        // elements and panelLayout 3, still enough for the dp_area[3] and two_out_area[2] reads.
        System.out.println(String.valueOf(toString()));
    }

    public void setServiceName(String str) {
        this.servicename = str;
    }

    /**
     * Stores the caller's array, not a copy. The same holds for every array setter here.
     */
    public void setPlayerArea(float[] fArr) {
        this.array_playerarea = fArr;
    }

    public void setCardinfo(int[] iArr) {
        this.array_cardinfo = iArr;
    }

    public float getCardHeight() {
        return this.cardHeight;
    }

    public void setCardScale(float f) {
        this.cardScale = f;
    }

    public void setCardArea(float[] fArr) {
        this.array_cardarea = fArr;
    }

    public void setOutArrHsv(int[] iArr) {
        this.array_out_arr_hsv = iArr;
    }

    public float getCardScale() {
        return this.cardScale;
    }

    public void setCardWidth(float f) {
        this.cardWidth = f;
    }

    public float getCardWidth() {
        return this.cardWidth;
    }

    public void setSeidearea(float[] fArr) {
        this.array_seidearea = fArr;
    }

    public void setPlayerinfo(int[] iArr) {
        this.array_palyerinfo = iArr;
    }

    public void setDesktoparea(float[] fArr) {
        this.array_desktoparea = fArr;
    }

    /**
     * Returns the stored array itself, as every array getter here does, so writes through it
     * change the bean.
     */
    public float[] getPlayerArea() {
        return this.array_playerarea;
    }

    public void setBmpinfo(float[] fArr) {
        this.array_bmpinfo = fArr;
    }

    public float[] getCardArea() {
        return this.array_cardarea;
    }

    public void setDp_area(float[] fArr) {
        this.array_dp_area = fArr;
    }

    public float[] getSeidearea() {
        return this.array_seidearea;
    }

    public void setOut_area(float[] fArr) {
        this.array_out_area = fArr;
    }

    public float[] getDesktoparea() {
        return this.array_desktoparea;
    }

    public void setSpArea(float[] fArr) {
        this.array_sp_are = fArr;
    }

    public float[] getBmpinfo() {
        return this.array_bmpinfo;
    }

    public void setPopArea(float[] fArr) {
        this.array_pop_area = fArr;
    }

    public int[] getPlayerinfo() {
        return this.array_palyerinfo;
    }

    public void setTwooutarea(float[] fArr) {
        this.array_two_out_area = fArr;
    }

    public int[] getCardinfo() {
        return this.array_cardinfo;
    }

    public int[] getOut_arr_hsv() {
        return this.array_out_arr_hsv;
    }

    public float[] getDp_area() {
        return this.array_dp_area;
    }

    public float[] getOutArea() {
        return this.array_out_area;
    }

    public float[] getSp_area() {
        return this.array_sp_are;
    }

    public float[] getPopArea() {
        return this.array_pop_area;
    }

    public float[] getTwooutarea() {
        return this.array_two_out_area;
    }

    /**
     * Prints a fixed prefix of most arrays and leaves out cardScale and the player, card, side and
     * desktop areas. Arrays shorter than the indices read throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public String toString() {
        return "CardBean{servicename=" + this.servicename + ",cardHeight='" + this.cardHeight + "',cardWidth='" + this.cardWidth + "',bmpinfo='" + this.array_bmpinfo[0] + "','" + this.array_bmpinfo[1] + "'," + this.array_bmpinfo[2] + "'," + this.array_bmpinfo[3] + "',playerinfo='" + this.array_palyerinfo[0] + "','" + this.array_palyerinfo[1] + "',cardinfo='" + this.array_cardinfo[0] + "','" + this.array_cardinfo[1] + "'," + this.array_cardinfo[2] + "'," + this.array_cardinfo[3] + "',out_arr_hsv='" + this.array_out_arr_hsv[0] + "','" + this.array_out_arr_hsv[1] + "'," + this.array_out_arr_hsv[2] + "'," + this.array_out_arr_hsv[3] + "',sp_area='" + this.array_sp_are[0] + "','" + this.array_sp_are[1] + "'," + this.array_sp_are[2] + "'," + this.array_sp_are[3] + "',pop_area='" + this.array_pop_area[0] + "','" + this.array_pop_area[1] + "'," + this.array_pop_area[2] + "'," + this.array_pop_area[3] + "',dp_area='" + this.array_dp_area[0] + "','" + this.array_dp_area[1] + "'," + this.array_dp_area[2] + "'," + this.array_dp_area[3] + "',out_area='" + this.array_out_area[0] + "','" + this.array_out_area[1] + "'," + this.array_out_area[2] + "'," + this.array_out_area[3] + "'," + this.array_out_area[4] + "'," + this.array_out_area[5] + "'," + this.array_out_area[6] + "'," + this.array_out_area[7] + "',two_out_area='" + this.array_two_out_area[0] + "','" + this.array_two_out_area[1] + "'," + this.array_two_out_area[2] + "'}";
    }
}
