/*
 * Computes the landlord-card region for a game key. The constructor derives scaleHeight the same
 * way CardLayoutConfig does, loadGameConfig sets the scalars, and init packs them into area and
 * sizes for DpBean.loadFrom. Unlike the other config classes, it writes nothing to MyApp.
 */
package com.ixtazo.mn.jpq.layout;

/**
 * 游戏类型通用参数
 */
public class GameAreaConfig {

	protected float[] area = { 0, 0, 0, 0 };
	protected int[] hsvRanges = { 0, 0, 0, 0, 0, 0 };
	protected int[] hsvDeal = { 0, 0 };
	protected float[] sizes = { 0, 0, 0 };
	protected String gameKey = "";
	protected float scaleHeight = 0;
	protected float spacing = 0;
	protected float spare = 0;
	protected float cardWidth = 0;
	protected float cardHeight = 0;
	protected float offsetX = 0;
	protected float offsetY = 0;
	protected int gapX = 0;
	protected int gapY = 0;
	protected int count = 0;

	protected BmpBean bmpInfo = new BmpBean();

	public GameAreaConfig(float width, float height, String gameKey) {
		scaleHeight = height
				/ ((width / bmpInfo.compHeight) * bmpInfo.compWidth);
		this.gameKey = gameKey;
		init(gameKey);
	}

	public void init(String gameKey) {
		loadGameConfig(gameKey);

		area = new float[] { cardWidth, cardHeight, offsetX, offsetY };
		// gapX, gapY and the int count widen to float here. Any key other than JJ_JDDDZ gives {0,
		// 0, 0} and a zero area.
		sizes = new float[] { gapX, gapY, count };
	}

	public void loadGameConfig(String gameKey) {
		if (gameKey.equals("JJ_JDDDZ")) {
			cardWidth = scaleHeight * 3.2f;// 地主牌区域宽度
			cardHeight = scaleHeight * 1.45f;// 地主牌区域高度
			offsetX = 0;// 地主牌区域与屏幕中心的X轴偏移量
			offsetY = 9;// 地主牌区域与屏幕中心的Y轴偏移量
			gapX = 25;// 地主首张牌与背景区域左边偏移量
			gapY = 34;// 地主首张牌与背景区域上边偏移量
			count = 3;// 地主牌数量
			hsvRanges = new int[] { 0, 0, 178, 180, 15, 255 };// 检测地主3张牌的背景表值
			hsvDeal = new int[] { 0, 1 };// 保留距离范围
		}
	}
}
