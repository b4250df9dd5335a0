/*
 * Gathers the played-card layout for one game. loadFrom pulls each array and flag from a
 * CardLayoutConfig that has already run init and prints the result, and the getters hand those
 * arrays on to callers. The arrays are shared by reference with the config, not copied.
 * CardLayoutConfig never sets outLeft, outRight, outPop or the three player flags, so these arrive
 * as zeros and true.
 */
package com.ixtazo.mn.jpq.layout;

import java.util.Arrays;

/**
 * 斗地主 出牌
 * 
 * 
 */
public class CardOutBean {

	protected float[] outArea = { 0, 0, 0, 0 };
	protected int[] outAreaHsv = { 0, 0, 0, 0, 0, 0 };
	protected int[] outAreaHsvDeal = { 0, 0 };
	protected float[] cardSize = { 0, 0, 0, 0 };
	protected float[] areaSize = { 0, 0, 0, 0 };
	protected float[] playerCardArea = { 0, 0, 0, 0 };
	protected float[] outCardSize = { 0, 0, 0 };
	protected float rightCut = 0;
	protected boolean playerLeft = true;
	protected boolean playerRight = true;
	protected boolean playerPop = true;
	protected float[] outLeft = { 0, 0, 0, 0 };
	protected float[] outRight = { 0, 0, 0, 0 };
	protected float[] outPop = { 0, 0, 0, 0 };

	public void setRightCut(float rightCut) {
		this.rightCut = rightCut;
	}

	/**
	 * Two fields are renamed on the way. The config's trayArea {trayX, trayY, trayPad, trayGap}
	 * becomes playerCardArea, and trayCardSize {trayWidth, traySpacing, trayHeight} becomes
	 * outCardSize. For JJ_JDDDZ these are {43, 48, 2, 2} and {200, 1, 68}.
	 */
	public void loadFrom(CardLayoutConfig config) {
		setAreaSize(config.areaSize);
		setCardSize(config.cardSize);
		setRightCut(config.rightCut);
		setOutArea(config.outArea);
		setOutAreaHsv(config.outAreaHsv);
		setOutAreaHsvDeal(config.outAreaHsvDeal);
		setPlayerCardArea(config.trayArea);
		setOutCardSize(config.trayCardSize);
		setOutLeft(config.outLeft);
		setOutPop(config.outPop);
		setOutRight(config.outRight);
		setPlayerLeft(config.playerLeft);
		setPlayerRight(config.playerRight);
		setPlayerPop(config.playerPop);
		System.out.println(" " + this.toString());
	}

	public void setPlayerLeft(boolean playerLeft) {
		this.playerLeft = playerLeft;
	}

	public void setOutArea(float[] outArea) {
		this.outArea = outArea;
	}

	public void setOutAreaHsv(int[] outAreaHsv) {
		this.outAreaHsv = outAreaHsv;
	}

	/**
	 * Returns the same array the config holds, so writing into it changes the config too.
	 */
	public float[] getOutArea() {
		return outArea;
	}

	public void setPlayerRight(boolean playerRight) {
		this.playerRight = playerRight;
	}

	public void setCardSize(float[] cardSize) {
		this.cardSize = cardSize;
	}

	public void setOutAreaHsvDeal(int[] outAreaHsvDeal) {
		this.outAreaHsvDeal = outAreaHsvDeal;
	}

	public int[] getOutAreaHsv() {
		return outAreaHsv;
	}

	public void setPlayerPop(boolean playerPop) {
		this.playerPop = playerPop;
	}

	public void setAreaSize(float[] areaSize) {
		this.areaSize = areaSize;
	}

	public int[] getOutAreaHsvDeal() {
		return outAreaHsvDeal;
	}

	public void setPlayerCardArea(float[] playerCardArea) {
		this.playerCardArea = playerCardArea;
	}

	public float[] getAreaSize() {
		return areaSize;
	}

	public void setOutCardSize(float[] outCardSize) {
		this.outCardSize = outCardSize;
	}

	public float[] getPlayerCardArea() {
		return playerCardArea;
	}

	public void setOutLeft(float[] outLeft) {
		this.outLeft = outLeft;
	}

	public float[] getOutCardSize() {
		return outCardSize;
	}

	public void setOutRight(float[] outRight) {
		this.outRight = outRight;
	}

	public float getRightCut() {
		return rightCut;
	}

	public void setOutPop(float[] outPop) {
		this.outPop = outPop;
	}

	/**
	 * The string leaves out playerCardArea and outCardSize, so the line printed by loadFrom does
	 * not show the tray values.
	 */
	@Override
	public String toString() {
		return "CardOutBean [outarea=" + Arrays.toString(outArea)
				+ ", outarea_hsv=" + Arrays.toString(outAreaHsv)
				+ ", outarea_hsv_deal=" + Arrays.toString(outAreaHsvDeal)
				+ ", cardsize=" + Arrays.toString(cardSize) + ", areasize="
				+ Arrays.toString(areaSize) + ", right_cut=" + rightCut
				+ ", player_left=" + playerLeft + ", player_right="
				+ playerRight + ", player_pop=" + playerPop + ", out_left="
				+ Arrays.toString(outLeft) + ", out_right="
				+ Arrays.toString(outRight) + ", out_pop="
				+ Arrays.toString(outPop) + "]";
	}

}
