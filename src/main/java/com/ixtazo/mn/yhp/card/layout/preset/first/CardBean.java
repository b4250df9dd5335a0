/*
 * Holds one layout's card size, screen scale and region arrays: fillFrom copies them from this
 * package's ServiceCardConfig, and the getters hand them back. Every field is redeclared here, and
 * every setter, getter and toString is overridden. So code typed against the second preset's bean
 * reads and writes these fields, and the hidden superclass copies are left untouched by the shown
 * methods. Setters store array references, so a bean and the config it was filled from share the
 * same array objects.
 */
package com.ixtazo.mn.yhp.card.layout.preset.first;

/**
 * 这个类主要保存Card的底层信息<br/>
 * 
 * 例如cardWidth 代表纸牌宽度  bmpinfo代表源图片的大小 (我们是以720*1280为参考图片规格)
 * 
 *
 * Extends the second preset's bean, whose accessors it overrides one for one, so that readers built on
 * that bean (handcard.OutRegionThread) take this layout too.
 */
public class CardBean extends com.ixtazo.mn.yhp.card.layout.preset.second.CardBean {

	protected String serviceName = "";
	protected float cardWidth = 0f;
	protected float cardHeight = 0f;
	protected float cardDepth = 0f;
	/** 源图片宽高及相对720*1280的缩放比例 */ 
	protected float[] bmpInfo = { 0, 0, 0, 0, };
	/**
	 * Each zone array starts as five zeros until fillFrom swaps in the config's zoneA to zoneD
	 * array, whose length then follows ServiceCardConfig.loadLayout.
	 */
	protected float[] sideAreaA = { 0, 0, 0, 0, 0, };
	protected float[] sideAreaB = { 0, 0, 0, 0, 0, };
	protected float[] sideAreaC = { 0, 0, 0, 0, 0, };
	protected float[] sideAreaD = { 0, 0, 0, 0, 0, };
	
	protected int[] playerInfo = { 0, 0, 0, };
	protected int[] cardInfo = { 0, 0, 0, 0, 0, 0 };
	protected int[] outArrHsv = { 0, 0, 0, 0, 0, 0, 0, };
	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0, };
	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0, };
	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0, };
	/** 出牌区域 */
	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0, };
	protected float[] twoOutArea = { 0, 0, 0, 0, 0, };

	public String getServiceName(){
		return this.serviceName;
	}
	
	
	public void setCardHeight(float v){
		this.cardHeight =v;
	}
	
	
	/**
	 * This overload takes the first preset's config, while the inherited fillFrom for the second
	 * preset's config still works on this object because its setters dispatch here. Nothing is
	 * copied, so later edits to the config's arrays, or to arrays returned by the getters, show up
	 * in both objects. The area arrays cross over by name: dpArea takes cc.outAreas, spArea takes
	 * cc.dpAreas and outArea takes cc.spAreas. popArea and twoOutArea take their matching sources.
	 */
	public void fillFrom(ServiceCardConfig cc) {
		setServiceName(cc.serviceName);
		setCardWidth(cc.unitWidth);
		setCardHeight(cc.unitHeight);
		setCardDepth(cc.unitDepth);

		setSideAreaA(cc.zoneA);
		setSideAreaB(cc.zoneB);
		setSideAreaC(cc.zoneC);
		setSideAreaD(cc.zoneD);

		// bmpInfo becomes the four-entry array built by the config constructor: width, height,
		// width/720 and height/1280.
		setBmpInfo(cc.screenScale);

		setPlayerInfo(cc.playerSlots);
		setCardInfo(cc.cardSlots);
		setOutArrHsv(cc.outSlots);

		setDpArea(cc.outAreas);
		setSpArea(cc.dpAreas);
		setPopArea(cc.popAreas);
		setOutArea(cc.spAreas);
		setTwoOutArea(cc.twoOutAreas);

		// Logging only; each shown assignment of cc.spAreas has nine entries, so index 0 is
		// readable even when no layout matched.
		System.out.println("比值"+cc.scale);
		System.out.println("出牌区域比值"+cc.spAreas[0]);
		System.out.println(toString());
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setSideAreaA(float[] sideAreaA) {
		this.sideAreaA = sideAreaA;
	}

	public void setCardInfo(int[] cardInfo) {
		this.cardInfo = cardInfo;
	}

	public float getCardHeight(){
		return this.cardHeight;
	}
	public void setCardDepth(float cardDepth) {
		this.cardDepth = cardDepth;
	}

	public void setSideAreaB(float[] sideAreaB) {
		this.sideAreaB = sideAreaB;
	}

	public void setOutArrHsv(int[] outArrHsv) {
		this.outArrHsv = outArrHsv;
	}

	public float getCardDepth(){
		return this.cardDepth;
	}
	public void setCardWidth(float cardWidth) {
		this.cardWidth = cardWidth;
	}

	public void setSideAreaC(float[] sideAreaC) {
		this.sideAreaC = sideAreaC;
	}

	public void setPlayerInfo(int[] playerInfo) {
		this.playerInfo = playerInfo;
	}

	public float getCardWidth(){
		return this.cardWidth;
	}
	public void setSideAreaD(float[] sideAreaD) {
		this.sideAreaD = sideAreaD;
	}

	public void setBmpInfo(float[] bmpInfo) {
		this.bmpInfo = bmpInfo;
	}

	public float[] getSideAreaA() {
		return sideAreaA;
	}

	public void setDpArea(float[] dpArea) {
		this.dpArea = dpArea;
	}

	public float[] getSideAreaB() {
		return sideAreaB;
	}

	public void setOutArea(float[] outArea) {
		this.outArea = outArea;
	}

	public float[] getSideAreaC() {
		return sideAreaC;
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

	/**
	 * Reads fixed indexes, so outArea needs at least 8 entries, bmpInfo, cardInfo, outArrHsv,
	 * spArea, popArea and dpArea 4, twoOutArea 3 and playerInfo 2; a shorter array throws
	 * ArrayIndexOutOfBoundsException and a null one NullPointerException. cardDepth, the side
	 * areas and later entries are not printed.
	 */
	@Override
	public String toString() {
		return "CardBean{" + "servicename=" + serviceName + "" + ",cardHeight='" + cardHeight + "'" + ",cardWidth='" + cardWidth + "'" + ",bmpinfo='" + bmpInfo[0] + "','" + bmpInfo[1] + "'"
				+ "," + bmpInfo[2] + "'" + "," + bmpInfo[3] + "'" + ",playerinfo='" + playerInfo[0] + "','" + playerInfo[1] + "'" + ",cardinfo='" + cardInfo[0] + "','" + cardInfo[1] + "'" + ","
				+ cardInfo[2] + "'" + "," + cardInfo[3] + "'" + ",out_arr_hsv='" + outArrHsv[0] + "','" + outArrHsv[1] + "'" + "," + outArrHsv[2] + "'" + "," + outArrHsv[3] + "'"
				+ ",sp_area='" + spArea[0] + "','" + spArea[1] + "'" + "," + spArea[2] + "'" + "," + spArea[3] + "'" + ",pop_area='" + popArea[0]
				+ "','" + popArea[1] + "'" + "," + popArea[2] + "'" + "," + popArea[3] + "'" + ",dp_area='" + dpArea[0] + "','" + dpArea[1] + "'" + "," + dpArea[2] + "'" + "," + dpArea[3] + "'"
				+ ",out_area='" + outArea[0] + "','" + outArea[1] + "'" + "," + outArea[2] + "'" + "," + outArea[3] + "'" + "," + outArea[4] + "'" + "," + outArea[5] + "'" + ","
				+ outArea[6] + "'" + "," + outArea[7] + "'" + ",two_out_area='" + twoOutArea[0] + "','" + twoOutArea[1] + "'" + "," + twoOutArea[2] + "'" + "}";
	}

}
