/*
 * Derives scaled frame sizes and scale factors from the real screen size and a per-game base
 * width, all in the constructor. It keeps them in fields for BmpBean.loadFrom and also writes
 * three of them to static MyApp fields.
 */
package com.ixtazo.mn.jpq.layout;

import com.ixtazo.ocr.activity.app.MyApp;

public class ScreenScaler {

	protected int baseWidth = 0;
	protected float scale = 0;
	protected int[] screenSize = { 0, 0 };
	protected int[] scaledSize = { 0, 0 };
	protected float[] scaleFactors = { 0, 0 };
	protected boolean flag = false;
	protected float[] extraScale = { 0, 0 };
	protected String gameName = "";
	protected float heightScale = 0;
	protected float widthScale = 0;
	protected float scaleRatio = 0;
	protected int scaledWidth = 0;
	protected int scaledHeight = 0;

	protected BmpBean bmpInfo = new BmpBean();

	/**
	 * Example for JJ_JDDDZ with height 1080 and width 1920: scale 540 / 1080 = 0.5, scaledHeight
	 * 960, scaledWidth 540. Then heightScale 540 / 720 = 0.75, widthScale 960 / 1280 = 0.75 and
	 * scaleRatio 960 / 960 = 1.
	 */
	public ScreenScaler(int height, int width, String gameName) {
		if (gameName.equals("JJ_JDDDZ")) {
			baseWidth = 540;// 斗地主540
		}

		// Any other game leaves baseWidth at 0, so scale is 0 and both scaled sizes become 0.
		// scaleRatio then works out as 0 / 0, which in float gives NaN rather than an exception.
		float minDim = height <= baseWidth ? height : baseWidth;
		float maxDim = height > baseWidth ? height : baseWidth;
		scale = minDim / maxDim;

		if (scale > 1.0F) {
			scaledHeight = (int) (width / scale);
			scaledWidth = (int) (height / scale);
		} else {
			scaledHeight = (int) (width * scale);
			scaledWidth = (int) (height * scale);
		}

		scaleRatio = (float) scaledWidth / bmpInfo.compHeight;
		scaleRatio *= bmpInfo.compWidth;
		scaleRatio = scaledHeight / scaleRatio;
		heightScale = (float) scaledWidth / bmpInfo.compHeight;
		widthScale = (float) scaledHeight / bmpInfo.compWidth;

		screenSize = new int[] { width, height };
		scaledSize = new int[] { scaledHeight, scaledWidth };
		scaleFactors = new float[] { widthScale, heightScale };

		MyApp.valueP = heightScale;
		MyApp.valueQ = widthScale;
		MyApp.valueR = scaleRatio;
	}

}
