/*
 * Holds the card-layout numbers that a CardLayoutProfile computes, so other code can read them
 * through getters. applyConfig pulls every value out of a profile in one pass, then prints the
 * bean to standard output through toString; the other setters and getters only store and return
 * fields. Array fields start as zero-filled defaults and are then replaced by the profile's own
 * array objects, so afterwards the bean and the profile share those arrays and a change made
 * through either one shows in both.
 */
package com.ixtazo.card.layout2;

public class CardBean {

	protected String serviceName = "";
	protected float cardWidth = 0;
	protected float cardHeight = 0;
	protected float margin = 0;
	/**
	 * These default lengths matter because toString reads fixed indexes, such as bmpInfo[3],
	 * outArea[7] and twoOutArea[2]; any array stored here must be at least that long or printing
	 * throws ArrayIndexOutOfBoundsException.
	 */
	protected float[] bmpInfo = { 0, 0, 0, 0 };
	protected float[] cornerArea = { 0, 0, 0, 0, 0 };
	protected float[] topArea = { 0, 0, 0, 0, 0 };
	protected float[] bottomArea = { 0, 0, 0, 0, 0 };
	protected float[] sideArea = { 0, 0, 0, 0, 0 };
	protected int[] playerInfo = { 0, 0, 0 };
	protected int[] cardInfo = { 0, 0, 0, 0, 0, 0 };
	protected int[] outArrHsv = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	protected float[] twoOutArea = { 0, 0, 0, 0, 0 };

	public String getServiceName() {
		return serviceName;
	}

	public void setCardHeight(float cardHeight) {
		this.cardHeight = cardHeight;
	}

	/**
	 * bpf must be non-null and already constructed, since its constructor fills the values copied
	 * here. The margin is taken from the profile's unitSize field, because the profile has no
	 * field named margin.
	 */
	public void applyConfig(CardLayoutProfile bpf) {
		setServiceName((bpf.serviceName));
		setCardWidth(bpf.cardWidth);
		setCardHeight(bpf.cardHeight);
		setMargin(bpf.unitSize);
		setCornerArea(bpf.cornerArea);
		setTopArea(bpf.topArea);
		setBottomArea(bpf.bottomArea);
		setSideArea(bpf.sideArea);
		setBmpInfo(bpf.bmpInfo);
		setPlayerInfo(bpf.playerInfo);
		setCardInfo(bpf.cardInfo);
		setOutArrHsv(bpf.outArrHsv);
		setDpArea(bpf.dpArea);
		setSpArea(bpf.spArea);
		setPopArea(bpf.popArea);
		setOutArea(bpf.outArea);
		setTwoOutArea(bpf.twoOutArea);
		// Runs after all the setters so the printed line shows the new values; it throws if any
		// array set above is shorter than the indexes toString reads.
		System.out.println(this.toString());
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setCornerArea(float[] cornerArea) {
		this.cornerArea = cornerArea;
	}

	public void setCardInfo(int[] cardInfo) {
		this.cardInfo = cardInfo;
	}

	public float getCardHeight() {
		return cardHeight;
	}

	public void setMargin(float margin) {
		this.margin = margin;
	}

	public void setTopArea(float[] topArea) {
		this.topArea = topArea;
	}

	public void setOutArrHsv(int[] outArrHsv) {
		this.outArrHsv = outArrHsv;
	}

	public float getMargin() {
		return this.margin;
	}

	public void setCardWidth(float cardWidth) {
		this.cardWidth = cardWidth;
	}

	public void setBottomArea(float[] bottomArea) {
		this.bottomArea = bottomArea;
	}

	public void setPlayerInfo(int[] playerInfo) {
		this.playerInfo = playerInfo;
	}

	public float getCardWidth() {
		return cardWidth;
	}

	public void setSideArea(float[] sideArea) {
		this.sideArea = sideArea;
	}

	public void setBmpInfo(float[] bmpInfo) {
		this.bmpInfo = bmpInfo;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this bean and also
	 * the profile it was copied from.
	 */
	public float[] getCornerArea() {
		return cornerArea;
	}

	public void setDpArea(float[] dpArea) {
		this.dpArea = dpArea;
	}

	public float[] getTopArea() {
		return topArea;
	}

	public void setOutArea(float[] outArea) {
		this.outArea = outArea;
	}

	public float[] getBottomArea() {
		return bottomArea;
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

	/**
	 * Lists only the leading elements of each array, for example four of outArrHsv's seven and
	 * three of twoOutArea, so later values never appear. A null serviceName prints as the word
	 * null, while a null array throws NullPointerException.
	 */
	@Override
	public String toString() {

		return "CardBean{" + "servicename=" + serviceName + ",cardHeight='" + this.cardHeight + "',cardWidth='" + this.cardWidth
				+ "',bmpinfo='" + bmpInfo[0] + "','" + bmpInfo[1] + "'," + bmpInfo[2] + "'," + bmpInfo[3]
				+ "',playerinfo='" + this.playerInfo[0] + "','" + this.playerInfo[1] + "',cardinfo='" + this.cardInfo[0]
				+ "','" + this.cardInfo[1] + "'," + cardInfo[2] + "'," + cardInfo[3] + "',out_arr_hsv='" + this.outArrHsv[0]
				+ "','" + this.outArrHsv[1] + "'," + outArrHsv[2] + "'," + outArrHsv[3] + "',sp_area='" + this.spArea[0]
				+ "','" + this.spArea[1] + "'," + spArea[2] + "'," + spArea[3] + "',pop_area='" + this.popArea[0] + "','"
				+ this.popArea[1] + "'," + popArea[2] + "'," + popArea[3] + "',dp_area='" + this.dpArea[0] + "','"
				+ this.dpArea[1] + "'," + dpArea[2] + "'," + dpArea[3] + "',out_area='" + this.outArea[0] + "','"
				+ this.outArea[1] + "'," + outArea[2] + "'," + outArea[3] + "'," + outArea[4] + "'," + outArea[5] + "',"
				+ outArea[6] + "'," + outArea[7] + "',two_out_area='" + this.twoOutArea[0] + "','" + this.twoOutArea[1] + "',"
				+ this.twoOutArea[2] + "'" + "}";
	}
}
