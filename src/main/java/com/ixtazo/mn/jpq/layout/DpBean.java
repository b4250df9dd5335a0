/*
 * Holds the landlord-card region read from a GameAreaConfig. loadFrom maps sizes to areaSize, area
 * to dpArea and the two HSV arrays across, keeping the same references, then prints them. For
 * JJ_JDDDZ at scale 1, dpArea is {3.2, 1.45, 0, 9}, areaSize {25, 34, 3}, dpAreaHsv {0, 0, 178,
 * 180, 15, 255} and dpAreaHsvDeal {0, 1}.
 */
package com.ixtazo.mn.jpq.layout;

import java.util.Arrays;

/**
 * 斗地主 地主牌
 * 
 * 
 */
public class DpBean {

	protected float[] dpArea = { 0, 0, 0, 0 };
	protected int[] dpAreaHsv = { 0, 0, 0, 0, 0, 0 };
	protected int[] dpAreaHsvDeal = { 0, 0 };
	protected float[] areaSize = { 0, 0, 0 };

	public void loadFrom(GameAreaConfig config) {
		setAreaSize(config.sizes);
		setDpArea(config.area);
		setDpAreaHsv(config.hsvRanges);
		setDpAreaHsvDeal(config.hsvDeal);
		System.out.println(" " + this.toString());
	}

	public void setDpArea(float[] dpArea) {
		this.dpArea = dpArea;
	}

	public void setDpAreaHsv(int[] dpAreaHsv) {
		this.dpAreaHsv = dpAreaHsv;
	}

	public float[] getDpArea() {
		return dpArea;
	}

	public void setAreaSize(float[] areaSize) {
		this.areaSize = areaSize;
	}

	public void setDpAreaHsvDeal(int[] dpAreaHsvDeal) {
		this.dpAreaHsvDeal = dpAreaHsvDeal;
	}

	public int[] getDpAreaHsv() {
		return dpAreaHsv;
	}

	public int[] getDpAreaHsvDeal() {
		return dpAreaHsvDeal;
	}

	public float[] getAreaSize() {
		return areaSize;
	}

	@Override
	public String toString() {
		return "Dpbean [dparea=" + Arrays.toString(dpArea) + ", dparea_hsv="
				+ Arrays.toString(dpAreaHsv) + ", dparea_hsv_deal="
				+ Arrays.toString(dpAreaHsvDeal) + ", areasize="
				+ Arrays.toString(areaSize) + "]";
	}
}
