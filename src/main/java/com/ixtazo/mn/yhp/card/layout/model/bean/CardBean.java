package com.ixtazo.mn.yhp.card.layout.model.bean;

/**
 * The layout values of one service, copied from a CardConfig. Until then every array is all zero
 * and serviceName is empty, so a service compares getServiceName() with its own name to know
 * whether the config still has to be built.
 */
public class CardBean {

	protected String serviceName = "";
	protected float cardWidth = 0;
	protected float cardHeight = 0;
	protected float scaleFactor = 0;
	protected float[] ratios = { 0, 0, 0, 0, 0 };
	protected float[] subRatios = { 0, 0, 0, 0, 0 };
	protected float[] blockInfo = { 0, 0, 0, 0, 0 };
	protected float[] bmpInfo = { 0, 0, 0, 0 };
	protected int[] playerInfo = { 0, 0, 0 };
	protected int[] cardInfo = { 0, 0, 0, 0, 0, 0 };
	protected int[] outArrHsv = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	protected float[] twoOutArea = { 0, 0, 0, 0, 0 };

	/** Arrays are kept by reference. */
	public void applyConfig(CardConfig config) {
		serviceName = config.serviceName;
		cardWidth = config.cardWidth;
		cardHeight = config.cardHeight;
		scaleFactor = config.unitSize;
		ratios = config.leftRegion;
		subRatios = config.rightRegion;
		blockInfo = config.popRegion;
		bmpInfo = config.bmpInfo;
		playerInfo = config.playerInfo;
		cardInfo = config.cardInfo;
		outArrHsv = config.outArrHsv;
		spArea = config.spArea;
		popArea = config.popArea;
		dpArea = config.dpArea;
		outArea = config.outArea;
		twoOutArea = config.twoOutArea;
	}

	public String getServiceName() {
		return serviceName;
	}

	public float getCardWidth() {
		return cardWidth;
	}

	public float getCardHeight() {
		return cardHeight;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public float[] getRatios() {
		return ratios;
	}

	public float[] getSubRatios() {
		return subRatios;
	}

	public float[] getBlockInfo() {
		return blockInfo;
	}

	public float[] getBmpInfo() {
		return bmpInfo;
	}

	public int[] getPlayerInfo() {
		return playerInfo;
	}

	public int[] getCardInfo() {
		return cardInfo;
	}

	public int[] getOutArrHsv() {
		return outArrHsv;
	}

	public float[] getSpArea() {
		return spArea;
	}

	public float[] getPopArea() {
		return popArea;
	}

	public float[] getDpArea() {
		return dpArea;
	}

	public float[] getOutArea() {
		return outArea;
	}

	public float[] getTwoOutArea() {
		return twoOutArea;
	}
}
