package com.ixtazo.mn.yhp.card.layout.model.bean;

/**
 * Layout values for one service, scaled against a 720 x 1280 reference screen. The callers pass
 * the frame's height first and its width second. The tree holds no per-service values for the
 * services that build this config, so every area keeps its zero default; the scale values come
 * from the frame size.
 */
public class CardConfig {

	protected String serviceName = "";

	protected float scaleY = 0;

	protected float cardWidth = 0;

	protected float cardHeight = 0;

	protected float unitSize = 0;

	/** Left, right and pop side regions: {enabled, x divisor, y divisor, width divisor, height divisor}. */
	protected float[] leftRegion = { 0, 0, 0, 0, 0 };

	protected float[] rightRegion = { 0, 0, 0, 0, 0 };

	protected float[] popRegion = { 0, 0, 0, 0, 0 };

	protected float[] bmpInfo = { 0, 0, 0, 0 };

	protected int[] playerInfo = { 0, 0, 0 };

	protected int[] cardInfo = { 0, 0, 0, 0, 0, 0 };

	protected int[] outArrHsv = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	protected float[] twoOutArea = { 0, 0, 0, 0, 0 };

	public CardConfig(float screenWidth, float screenHeight, String serviceName) {
		float scaleX = screenWidth / 720.0f;
		this.bmpInfo = new float[] { screenWidth, screenHeight, scaleX, screenHeight / 1280.0f };
		this.scaleY = screenHeight / (scaleX * 1280f);
		this.serviceName = serviceName;
	}
}
