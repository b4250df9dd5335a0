/*
 * Holds the card-print layout numbers computed by CardPrintProfile and exposes them through
 * getters and setters. applyConfig copies every value from a profile, prints the profile's
 * scaleRatio and outArea[0], then prints the whole bean through toString. Array fields receive the
 * profile's own array objects, so afterwards the bean and the profile share them and a change made
 * through either one shows in both.
 */
package com.ixtazo.card.print;

public class CardPrintBean {

	protected String serviceName = "";
	protected float cardWidth = 0;
	protected float cardHeight = 0;
	protected float margin = 0;
	/**
	 * These zero defaults last only until applyConfig runs. toString reads fixed indexes up to
	 * bmpInfo[3], dpArea[3], outArea[7] and twoOutArea[2], so any replacement array must be at
	 * least that long.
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
	 * bpf must be a constructed profile, since its constructor computes scaleRatio and loads the
	 * service table. For an unrecognised service name, the arrays copied here are still the
	 * profile's zero defaults.
	 */
	public void applyConfig(CardPrintProfile bpf) {
		setServiceName((bpf.serviceName));
		setCardWidth(bpf.cardWidth);
		setCardHeight(bpf.cardHeight);
		setMargin(bpf.margin);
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
		// These two prints read the profile directly rather than the bean. outArea[0] is the
		// scaled value, for example 6.5 * 1.21875 = 7.921875 for a 1080x2340 image.
		System.out.println("比值" + bpf.scaleRatio);
		System.out.println("出牌区域比值" + bpf.outArea[0]);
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
	 * Returns the stored array itself, so writes through it reach this bean and also the profile
	 * it was copied from.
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
	 * Lists only the leading elements of each array, for example four of outArrHsv's seven values.
	 * It concatenates directly, so a null serviceName prints as null while a null array throws
	 * NullPointerException.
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
