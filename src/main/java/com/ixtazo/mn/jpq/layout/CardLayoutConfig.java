/*
 * Builds the hand, played-card and tray layout for one game key. The constructor derives a
 * screen-aspect factor, loadGameConfig fills the per-game scalars, and init packs them into the
 * arrays that CardOutBean.loadFrom later copies. init also writes cardSize and trayX into static
 * MyApp fields, so each new instance overwrites values that other code reads from there. A key
 * other than "JJ_JDDDZ" leaves every scalar at 0 and the HSV arrays at their zero defaults.
 */
package com.ixtazo.mn.jpq.layout;

import com.ixtazo.ocr.activity.app.MyApp;

/**
 * 建议使用外部配置
 * 
 * 各游戏类型配置画面布局
 */
public class CardLayoutConfig {

	protected float[] outArea = { 0, 0, 0, 0 };
	protected int[] outAreaHsv = { 0, 0, 0, 0, 0, 0 };
	protected int[] outAreaHsvDeal = { 0, 0 };
	protected float[] cardSize = { 0, 0, 0, 0 };
	protected float[] areaSize = { 0, 0, 0, 0, 0, 0 };
	protected float[] trayArea = { 0, 0, 0, 0 };
	protected float[] trayCardSize = { 0, 0, 0 };
	protected float rightCut = 0;
	protected boolean playerLeft = true;
	protected boolean playerRight = true;
	protected boolean playerPop = true;
	protected float[] outLeft = { 0, 0, 0, 0 };
	protected float[] outRight = { 0, 0, 0, 0 };
	protected float[] outPop = { 0, 0, 0, 0 };
	protected String gameKey = "";
	protected float scaleHeight = 0;
	protected float trayX = 0;
	protected float trayY = 0;
	protected float trayPad = 0;
	protected float trayGap = 0;
	protected float trayWidth = 0;
	protected float trayHeight = 0;
	protected float traySpacing = 0;
	protected float handWidth = 0;
	protected float handY = 0;
	protected float handHeight = 0;
	protected float handAlpha = 0;
	protected int cardMin = 0;
	protected int cardMax = 0;
	protected int rowMin = 0;
	protected int rowMax = 0;
	protected int outMin = 0;
	protected int outMax = 0;
	protected int outGapMin = 0;
	protected int outGapMax = 0;
	protected int rightCutW = 0;

	protected BmpBean bmpInfo = new BmpBean();

	public CardLayoutConfig(float width, float height, String gameKey) {
		// Screen height divided by the height a 1280x720 frame would have at this width. A 1080 by
		// 2340 screen gives 2340 / 1920 = 1.21875, and an exact 16:9 screen gives 1.
		scaleHeight = height
				/ ((width / bmpInfo.compHeight) * bmpInfo.compWidth);
		this.gameKey = gameKey;

		init(gameKey);
	}

	public void init(String gameKey) {
		loadGameConfig(gameKey);

		// Must run after loadGameConfig. For JJ_JDDDZ at scaleHeight 1, outArea is {5.8, 0, 6.6,
		// 2.0} and cardSize is {16, 34, 32, 42}.
		outArea = new float[] { handWidth, handY, handHeight, handAlpha };
		cardSize = new float[] { cardMin, cardMax, rowMin, rowMax };
		areaSize = new float[] { outMin, outMax, outGapMin, outGapMax };
		trayArea = new float[] { trayX, trayY, trayPad, trayGap };
		trayCardSize = new float[] { trayWidth, traySpacing, trayHeight };
		rightCut = rightCutW;

		MyApp.sensorValuesT = cardSize;
		MyApp.valueU = trayX;
	}

	public void loadGameConfig(String gameKey) {

		if (gameKey.equals("JJ_JDDDZ")) {
			handWidth = scaleHeight * 5.8f;// 玩家手牌左上角x 玩家手牌左上角y 玩家手牌右下角x 玩家手牌右下角y
			handY = 0;
			handHeight = 6.6f;
			handAlpha = 2.0f;
			cardMin = 16;// 左右牌最小宽度 上下牌最大宽度
			rowMin = 32;// 左右牌最小高度 上下牌最大高度
			cardMax = 34;// 左右牌最大宽度
			rowMax = 42;// 左右牌最大高度
			outMin = 85;// 出牌最小间距
			trayX = 43;// 牌盒x
			// The cast binds to trayX before the multiply, giving 43 * 8 = 344. trayX must be
			// assigned above this line, or outMax becomes 0.
			outMax = (int) trayX * 8;// 出牌最大间距
			outGapMin = 110;// 出牌区域最小厚度
			outGapMax = 160;// 出牌区域最大厚度
			rightCutW = 64;// 右侧报警图标宽度
			trayY = 48;// 牌盒y
			trayPad = 2; // 牌盒外间距
			trayGap = 2;// 牌盒间间距
			trayWidth = 200;// 牌盒大屏宽度
			traySpacing = 1;// 牌盒宽度
			trayHeight = 68;// 牌盒高度

			outAreaHsv = new int[] { 0, 0, 180, 180, 20, 255 };
			outAreaHsvDeal = new int[] { 1, 1 };
		}

	}
}
