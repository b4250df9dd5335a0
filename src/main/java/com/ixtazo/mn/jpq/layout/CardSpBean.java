/*
 * Carries the special-card detection values out of a SpecialVal. loadFrom copies its six fields by
 * reference and prints them, and the getters expose them. For JJ_JDDDZ the arrays arrive as spArea
 * {0, 1, 1.42, 1.24}, cardSize {22, 46, 48, 60} and areaSize {68, 1185, 1279}; for any other name
 * every value is 0.
 */
package com.ixtazo.mn.jpq.layout;

import java.util.Arrays;

public class CardSpBean {

	protected float[] spArea = { 0, 0, 0, 0 };
	protected int[] spAreaHsv = { 0, 0, 0, 0, 0, 0 };
	protected int[] spAreaHsvDeal = { 0, 0 };
	protected float[] cardSize = { 0, 0, 0, 0 };
	protected float[] areaSize = { 0, 0, 0 };
	protected float rightCut = 0;

	public void setRightCut(float rightCut) {
		this.rightCut = rightCut;
	}

	/**
	 * The SpecialVal must have finished its constructor, because loadFrom does not call init
	 * itself.
	 */
	public void loadFrom(SpecialVal config) {
		setAreaSize(config.areaSize);
		setCardSize(config.cardSize);
		setRightCut(config.rightCut);
		setSpArea(config.spArea);
		setSpAreaHsv(config.spAreaHsv);
		setSpAreaHsvDeal(config.spAreaHsvDeal);
		System.out.println(" " + this.toString());
	}

	public void setSpArea(float[] spArea) {
		this.spArea = spArea;
	}

	public void setSpAreaHsv(int[] spAreaHsv) {
		this.spAreaHsv = spAreaHsv;
	}

	public float[] getSpArea() {
		return spArea;
	}

	public void setCardSize(float[] cardSize) {
		this.cardSize = cardSize;
	}

	public void setSpAreaHsvDeal(int[] spAreaHsvDeal) {
		this.spAreaHsvDeal = spAreaHsvDeal;
	}

	public int[] getSpAreaHsv() {
		return spAreaHsv;
	}

	public void setAreaSize(float[] areaSize) {
		this.areaSize = areaSize;
	}

	public int[] getSpAreaHsvDeal() {
		return spAreaHsvDeal;
	}

	public float[] getAreaSize() {
		return areaSize;
	}

	public float getRightCut() {
		return rightCut;
	}

	@Override
	public String toString() {
		return "CardSpBean [sparea=" + Arrays.toString(spArea)
				+ ", sparea_hsv=" + Arrays.toString(spAreaHsv)
				+ ", sparea_hsv_deal=" + Arrays.toString(spAreaHsvDeal)
				+ ", cardsize=" + Arrays.toString(cardSize) + ", areasize="
				+ Arrays.toString(areaSize) + ", right_cut=" + rightCut + "]";
	}
}
