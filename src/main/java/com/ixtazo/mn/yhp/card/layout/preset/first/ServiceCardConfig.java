/*
 * Builds one layout's parameters from the source image size and a service name. The constructor
 * derives screenScale, scale and aspectRatio, then configure hands off to loadLayout, which fills
 * the unit card size and the slot and area arrays for the single name it recognises. Any other
 * name leaves every array at its zero-filled default, and a CardBean later takes the arrays by
 * reference through fillFrom.
 */
package com.ixtazo.mn.yhp.card.layout.preset.first;

/**
 * <p>
 * 这个类主要用于服务的配置，可以根据服务的名字来得到其配置
 * </p>
 * <p>
 * 根据输入进来的参数(参考图片大小)，来计算实际图片的数据
 * </p>
 * 
 */
public class ServiceCardConfig {

	/** 服务名称 */
	protected String serviceName = "";
	/** 单位牌尺寸 */
	protected float unitWidth = 0f;
	protected float scale = 0f;
	protected float unitHeight = 0f;
	protected float unitDepth = 0f;

	protected float[] zoneA = { 0, 0, 0, 0, 0, };
	protected float[] zoneB = { 0, 0, 0, 0, 0, };
	protected float[] zoneC = { 0, 0, 0, 0, 0, };
	protected float[] zoneD = { 0, 0, 0, 0, 0, };
	/** 源图片宽高及相对720*1280的缩放比例 */
	protected float[] screenScale = { 0, 0, 0, 0, 0, };
	protected int[] playerSlots = { 0, 0, 0 };
	protected int[] cardSlots = { 0, 0, 0, 0, 0, 0 };
	protected int[] outSlots = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] dpAreas = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] popAreas = { 0, 0, 0, 0, 0, 0, 0 };
	protected float[] outAreas = { 0, 0, 0, 0, 0, 0, 0 };
	/** 出牌区域 */
	protected float[] spAreas = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	protected float[] twoOutAreas = { 0, 0, 0, 0, 0 };
	/** 高宽比 */
	protected double aspectRatio;

	/**
	 * 初始化配置 按源图片宽高相对于720*1280的比例计算
	 * 
	 * @param srcWidth 源图片的宽
	 * @param srcHeight 源图片的高
	 * @param serviceName 服务名称
	 */
	public ServiceCardConfig(float srcWidth, float srcHeight, String serviceName) {
		this.screenScale = new float[] { srcWidth, srcHeight, srcWidth / 720, srcHeight / 1280 };
		// Real height over the height a 720x1280 image would have at this width: 1080x2340 gives
		// 1080/720*1280 = 1920 and scale = 2340/1920 = 1.21875, while 1080x1920 gives 1. A zero
		// width yields Infinity or NaN rather than an exception.
		this.scale = srcHeight / (srcWidth / 720 * 1280);
		this.serviceName = serviceName;
		this.aspectRatio = ((double) srcHeight / srcWidth);
		// Must come after scale is set, because loadLayout multiplies it into spAreas[0], here
		// 1.21875 * 6.0 = 7.3125.
		configure(serviceName);
	}

	/**
	 * 根据服务名称加载配置
	 * 
	 * @param serviceName 需要配置的服务名称
	 */
	public void configure(String serviceName) {
		loadLayout(serviceName);
	}

	/**
	 * 按服务名称填入对应的布局参数
	 * 
	 * @param serviceName 需要加载的服务
	 */
	public void loadLayout(String serviceName) {
		// Exact, case-sensitive match, and a null name throws NullPointerException; unitWidth is
		// set before spAreas and twoOutAreas because they use 18 * 10 = 180 and 18 * 8.5 = 153.
		if (serviceName.equals("Child_ZzGnqWx_DspService")) {
			unitWidth = 18.0f;
			unitHeight = 26.0f;

			playerSlots = new int[] { 4, 0, 0 };
			cardSlots = new int[] { 0, 0, 51, 65, 24, 0 };
			dpAreas = new float[] { 0, 1.218f, 1f, 1.1f, 1200, 1279, 44 };
			outAreas = new float[] { 20, 0, 1.5f, 9, 50, 50 };
			popAreas = new float[] { 8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32 };
			spAreas = new float[] { scale * 6.0f, 4.94f, scale * 6.0f, 1.92f, 51, 65, unitWidth * 10.0f, 90, 30 };
			twoOutAreas = new float[] { unitWidth * 8.5f, 98, 39 };
			outSlots = new int[] { 0, 0, 170, 180, 30, 254, 2 };
			zoneA = new float[] { 1, 0, 2.05f, 2.2f, 0 };
			zoneB = new float[] { 1, 2.05f, 1.9f, 2f, 0 };
			zoneC = new float[] { 1, 3.5f, 0, 2f, 1.85f };
			zoneD = new float[] { 0, 0, 0, 0, 0, };

		}

	}
}
