/*
 * Builds the special-card detection parameters for a service name. The constructor derives a
 * screen-aspect factor into acLeft, and init selects per-game values through loadGameConfig. init
 * then packs them into the arrays that CardSpBean.loadFrom copies and publishes cardSize to
 * MyApp.sensorValuesS. bmpInfo is never loaded from a ScreenScaler, so it only supplies the 1280
 * by 720 reference size and shows its zero defaults in toString.
 */
package com.ixtazo.mn.jpq.layout;

import com.ixtazo.ocr.activity.app.MyApp;

import java.util.Arrays;

public class SpecialVal {

	protected float[] spArea = { 0, 0, 0, 0 };
	protected int[] spAreaHsv = { 0, 0, 0, 0, 0, 0 };
	protected int[] spAreaHsvDeal = { 0, 0 };
	protected float[] cardSize = { 0, 0, 0, 0 };
	protected float[] areaSize = { 0, 0, 0 };
	protected float rightCut = 0;
	protected String serviceName = "";
	protected float acLeft = 0;
	protected float cardWidth = 0;
	protected float cardHeight = 0;
	protected float sLeft = 0;
	protected float sRight = 0;
	protected float sTop = 0;
	protected float sBottom = 0;
	protected int cwMin = 0;
	protected int cwMax = 0;
	protected int chMin = 0;
	protected int chMax = 0;
	protected int areaWMin = 0;
	protected int areaWMax = 0;
	protected int areaH = 0;
	protected int rightCutW = 0;

	protected BmpBean bmpInfo = new BmpBean();

	public SpecialVal(float width, float height, String serviceName) {
		// The same ratio CardLayoutConfig stores as scaleHeight, kept here in acLeft; none of the
		// per-game values below multiply by it.
		this.acLeft = height
				/ ((width / bmpInfo.compHeight) * bmpInfo.compWidth);
		this.serviceName = serviceName;
		init(serviceName);
	}

	public void init(String serviceName) {
		// Two gates: the name must contain one of the three spellings here, and loadGameConfig
		// then requires the exact key. A name such as "TestDdz" passes this check but sets
		// nothing.
		if (serviceName.contains("Ddz") || serviceName.contains("ddz")
				|| serviceName.contains("DDZ")) {
			loadGameConfig(serviceName);
		}
		// Runs whether or not a game matched, so unknown names get zero-filled arrays. cardSize
		// puts both widths before both heights, {22, 46, 48, 60} for JJ_JDDDZ, while areaSize puts
		// the height first, {68, 1185, 1279}.
		spArea = new float[] { sLeft, sRight, sTop, sBottom };
		cardSize = new float[] { cwMin, cwMax, chMin, chMax };
		areaSize = new float[] { areaH, areaWMin, areaWMax };
		rightCut = rightCutW;
		MyApp.sensorValuesS = cardSize;
	}

	public void loadGameConfig(String serviceName) {
		if (serviceName.equals("JJ_JDDDZ")) {
			sLeft = 0;
			sRight = 1;
			sTop = 1.42f;
			sBottom = 1.24f;
			cwMin = 22; // 特殊牌过滤最小宽度
			chMin = 48;// 特殊牌过滤最小高度
			cwMax = 46;// 特殊牌过滤最大宽度
			chMax = 60;// 特殊牌过滤最大高度
			areaWMin = 1185;
			areaWMax = 1279;
			areaH = 68;
			rightCutW = 0;// 右侧账号报警图标识别区域
			spAreaHsv = new int[] { 0, 0, 180, 180, 18, 255 };// 特殊牌背景识别最小值 特殊牌背景识别最大值
			spAreaHsvDeal = new int[] { 1, 1 };// 混合海明距离过滤、采样次数
		}
	}

	@Override
	public String toString() {
		return "SpVal [sparea=" + Arrays.toString(spArea) + ", sparea_hsv="
				+ Arrays.toString(spAreaHsv) + ", sparea_hsv_deal="
				+ Arrays.toString(spAreaHsvDeal) + ", cardsize="
				+ Arrays.toString(cardSize) + ", areasize="
				+ Arrays.toString(areaSize) + ", right_cut=" + rightCut
				+ ", Servicename=" + serviceName + ", acleft=" + acLeft
				+ ", cardWidth=" + cardWidth + ", cardHeight=" + cardHeight
				+ ", s_left=" + sLeft + ", s_right=" + sRight + ", s_top="
				+ sTop + ", s_bottom=" + sBottom + ", cw_min=" + cwMin
				+ ", cw_max=" + cwMax + ", ch_min=" + chMin + ", ch_max="
				+ chMax + ", area_w_min=" + areaWMin + ", area_w_max="
				+ areaWMax + ", area_h=" + areaH + ", right_cut_w=" + rightCutW
				+ ", bmpBean=" + bmpInfo + "]";
	}

}
