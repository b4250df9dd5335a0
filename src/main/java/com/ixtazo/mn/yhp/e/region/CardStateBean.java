/*
 * Holds card-table layout values (a service name, three float sizes and a set of float and int
 * arrays) that applyConfig fills from a TableLayoutConfig and that other code then reads through
 * the getters. Each setter replaces one field, and applyConfig sets every field through them
 * before logging the result. Arrays are kept and handed out by reference, not copied. toString
 * reads fixed indices from most arrays, so it needs them to be at least that long.
 */
package com.ixtazo.mn.yhp.e.region;

import com.ixtazo.card.layout.TableLayoutConfig;

public class CardStateBean {
    /**
     * With these defaults toString and every getter work before applyConfig runs, because each
     * default array is long enough for the indices toString reads.
     */
    protected String servicename = "";
    protected float cardWidth = 0.0f;
    protected float cardHeight = 0.0f;
    protected float cardScale = 0.0f;
    protected float[] array_bmpinfo = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_playerarea = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_cardarea = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] array_seidearea = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    /**
     * Written by setTableArea, which applyConfig feeds from getTailOffsets.
     */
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

    public float getCardHeight() {
        return this.cardHeight;
    }

    /**
     * Field names differ between the two sides: unit size, unit height and unit margin become card
     * width, height and scale, and the start, mid, end and tail offsets become the player, card,
     * side and desktop areas. If a later step throws, the fields set before it stay replaced.
     */
    public void applyConfig(TableLayoutConfig spriteBuildSpec) {
        setServiceName(spriteBuildSpec.getServiceName());
        setCardWidth(spriteBuildSpec.getUnitSize());
        setCardHeight(spriteBuildSpec.getUnitHeight());
        setCardScale(spriteBuildSpec.getUnitMargin());
        setPlayerArea(spriteBuildSpec.getStartOffsets());
        setCardArea(spriteBuildSpec.getMidOffsets());
        setSeidearea(spriteBuildSpec.getEndOffsets());
        setTableArea(spriteBuildSpec.getTailOffsets());
        setBmpinfo(spriteBuildSpec.getScreenScales());
        setPlayerinfo(spriteBuildSpec.getPlayerCounts());
        setCardinfo(spriteBuildSpec.getAreaBounds());
        setOutArrHsv(spriteBuildSpec.getRangeConfig());
        setSpArea(spriteBuildSpec.getScreenRange());
        setPopArea(spriteBuildSpec.getExtraRange());
        setDp_area(spriteBuildSpec.getSpacingValues());
        setOut_area(spriteBuildSpec.getSizeValues());
        setTwooutarea(spriteBuildSpec.getBoundValues());
        // Only prints to standard output. getSizeValues is read again here, so an empty size array
        // throws ArrayIndexOutOfBoundsException after every field is already set.
        System.out.println("比值" + spriteBuildSpec.getScaleFactor());
        System.out.println("出牌区域比值" + spriteBuildSpec.getSizeValues()[0]);
        // Runs last so the log shows the new values. It throws if a config array is shorter than
        // the indices toString reads.
        System.out.println(String.valueOf(toString()));
    }

    public void setServiceName(String str) {
        this.servicename = str;
    }

    /**
     * Keeps the caller's array itself, so later writes to that array change this bean. Every array
     * setter here works the same way.
     */
    public void setPlayerArea(float[] fArr) {
        this.array_playerarea = fArr;
    }

    public void setCardinfo(int[] iArr) {
        this.array_cardinfo = iArr;
    }

    public float getCardScale() {
        return this.cardScale;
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

    public float getCardWidth() {
        return this.cardWidth;
    }

    public void setCardWidth(float f) {
        this.cardWidth = f;
    }

    public void setSeidearea(float[] fArr) {
        this.array_seidearea = fArr;
    }

    public void setPlayerinfo(int[] iArr) {
        this.array_palyerinfo = iArr;
    }

    public void setTableArea(float[] fArr) {
        this.array_desktoparea = fArr;
    }

    public void setBmpinfo(float[] fArr) {
        this.array_bmpinfo = fArr;
    }

    /**
     * Returns the stored array, so a caller writing into it changes the bean. The other array
     * getters behave the same.
     */
    public float[] getPlayerArea() {
        return this.array_playerarea;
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

    public float[] getBmpinfo() {
        return this.array_bmpinfo;
    }

    public void setSpArea(float[] fArr) {
        this.array_sp_are = fArr;
    }

    public int[] getPlayerinfo() {
        return this.array_palyerinfo;
    }

    public void setPopArea(float[] fArr) {
        this.array_pop_area = fArr;
    }

    public int[] getCardinfo() {
        return this.array_cardinfo;
    }

    public void setTwooutarea(float[] fArr) {
        this.array_two_out_area = fArr;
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
     * Prints the name, height, width, bmpinfo[0..3], playerinfo[0..1], cardinfo, out_arr_hsv,
     * sp_area, pop_area and dp_area [0..3], out_area[0..7] and two_out_area[0..2]. cardScale and
     * the player, card, side and desktop areas are left out. A shorter array throws
     * ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
     */
    @Override
    public String toString() {
        return "CardBean{servicename=" + this.servicename + ",cardHeight='" + this.cardHeight + "',cardWidth='" + this.cardWidth + "',bmpinfo='" + this.array_bmpinfo[0] + "','" + this.array_bmpinfo[1] + "'," + this.array_bmpinfo[2] + "'," + this.array_bmpinfo[3] + "',playerinfo='" + this.array_palyerinfo[0] + "','" + this.array_palyerinfo[1] + "',cardinfo='" + this.array_cardinfo[0] + "','" + this.array_cardinfo[1] + "'," + this.array_cardinfo[2] + "'," + this.array_cardinfo[3] + "',out_arr_hsv='" + this.array_out_arr_hsv[0] + "','" + this.array_out_arr_hsv[1] + "'," + this.array_out_arr_hsv[2] + "'," + this.array_out_arr_hsv[3] + "',sp_area='" + this.array_sp_are[0] + "','" + this.array_sp_are[1] + "'," + this.array_sp_are[2] + "'," + this.array_sp_are[3] + "',pop_area='" + this.array_pop_area[0] + "','" + this.array_pop_area[1] + "'," + this.array_pop_area[2] + "'," + this.array_pop_area[3] + "',dp_area='" + this.array_dp_area[0] + "','" + this.array_dp_area[1] + "'," + this.array_dp_area[2] + "',"+this.array_dp_area[3] +"',out_area='" + this.array_out_area[0] + "','" + this.array_out_area[1] + "'," + this.array_out_area[2] + "'," + this.array_out_area[3] + "'," + this.array_out_area[4] + "'," + this.array_out_area[5] + "'," + this.array_out_area[6] + "'," + this.array_out_area[7] + "',two_out_area='" + this.array_two_out_area[0] + "','" + this.array_two_out_area[1] + "'," + this.array_two_out_area[2] + "'}";
    }
}
