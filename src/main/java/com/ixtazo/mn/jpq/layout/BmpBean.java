/*
 * Holds one snapshot of screen-scaling values, which loadFrom fills from a ScreenScaler. The other
 * layout classes create their own fresh instance only to read its compWidth and compHeight
 * defaults, 1280 by 720.
 */
package com.ixtazo.mn.jpq.layout;

import java.util.Arrays;

public class BmpBean {

	/**
	 * Reference width and height that the scale factors in this package divide by; no method
	 * changes them.
	 */
	protected float compWidth = 1280;
	protected float compHeight = 720;
	protected int tempImageHeight = 0;
	protected float compScale = 0;
	protected int[] bmpSize = { 0, 0 };
	protected int[] tempSize = { 0, 0 };
	protected float[] compBee = { 0, 0 };
	protected boolean isBlackArea = false;
	protected float[] blackArea = { 0, 0 };

	public void setCompScale(float compScale) {
		this.compScale = compScale;
	}

	public void setTempImageHeight(int tempImageHeight) {
		this.tempImageHeight = tempImageHeight;
	}

	/**
	 * Copies array references, not contents, so later writes to the scaler's arrays show through
	 * here. baseWidth lands in tempImageHeight. flag and extraScale stay false and {0, 0}, because
	 * ScreenScaler never assigns them.
	 */
	public void loadFrom(ScreenScaler scaler) {
		setIsBlackArea(scaler.flag);
		setBlackArea(scaler.extraScale);
		setBmpSize(scaler.screenSize);
		setTempSize(scaler.scaledSize);
		setCompScale(scaler.scale);
		setCompBee(scaler.scaleFactors);
		setTempImageHeight(scaler.baseWidth);

		System.out.println("获取值：" + this.toString());
	}

	public void setIsBlackArea(boolean isBlackArea) {
		this.isBlackArea = isBlackArea;
	}

	public void setCompBee(float[] compBee) {
		this.compBee = compBee;
	}

	public void setBmpSize(int[] bmpSize) {
		this.bmpSize = bmpSize;
	}

	public int[] getTempSize() {
		return tempSize;
	}

	public void setBlackArea(float[] blackArea) {
		this.blackArea = blackArea;
	}

	public void setTempSize(int[] tempSize) {
		this.tempSize = tempSize;
	}

	@Override
	public String toString() {
		return "BmpBean [comp_w=" + compWidth + ", comp_h=" + compHeight
				+ ", temp_imgh=" + tempImageHeight + ", comp_scale="
				+ compScale + ", bmpsize=" + Arrays.toString(bmpSize)
				+ ", tempsize=" + Arrays.toString(tempSize) + ", compbee="
				+ Arrays.toString(compBee) + ", is_black_area=" + isBlackArea
				+ ", black_area=" + Arrays.toString(blackArea) + "]";
	}

}
