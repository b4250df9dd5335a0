/*
 * Builds a set of table layout numbers for one screen size and one game service name, and exposes
 * them through getters. The constructor derives the aspect ratio, per-axis scales against a 720 by
 * 1280 reference and a scale factor, then calls applyConfig. applyConfig picks one of four family
 * methods by substrings of the name. Each family method matches exact names and overwrites a set
 * of scalar and array fields. Values multiplied by scaleFactor or unitSize are computed once, when
 * they are assigned, so scaleFactor must exist before applyConfig runs. Fields that no branch
 * touches keep their zero defaults or whatever an earlier applyConfig call left in them.
 */
package com.ixtazo.card.layout;

/**
 * 牌桌布局配置管理类
 * 
 * 根据游戏服务名称管理牌桌布局参数，包括：
 * - 单位尺寸
 * - 区域范围
 * - 手牌偏移
 * - 屏幕适配参数
 */
public class TableLayoutConfig
{
	// ==================== 基础配置参数 ====================
	/** 屏幕高度 */
	protected float screenHeight = 0;
	/** 屏幕宽度 */
	protected float screenWidth = 0;
	/** 屏幕高宽比 */
	protected float aspectRatio = 0;
	/** 游戏服务名称 */
	protected String serviceName = "";
	
	// ==================== 尺寸参数 ====================
	/** 屏幕缩放因子 */
	protected float scaleFactor = 0;
	/** 单位尺寸 */
	protected float unitSize = 0;
	/** 单位高度 */
	protected float unitHeight = 0;
	/** 单位边距 */
	protected float unitMargin = 0;
	
	// ==================== 手牌布局偏移 ====================
	/** 起始手牌偏移参数 */
	protected float[] startOffsets = {0.f,0.f,0.f,0.f,0.f};
	/** 中间手牌偏移参数 */
	protected float[] midOffsets = {0.f,0.f,0.f,0.f,0.f};
	/** 结束手牌偏移参数 */
	protected float[] endOffsets = {0.f,0.f,0.f,0.f,0.f};
	/** 尾部手牌偏移参数 */
	protected float[] tailOffsets = {0.f,0.f,0.f,0.f,0.f};
	/** 屏幕缩放参数：宽、高、宽/720、高/1280 */
	protected float[] screenScales = {0.f,0.f,0.f,0.f,0.f};
	/** 玩家相关配置 */
	protected int[] playerCounts = {0,0,0};
	/** 区域范围配置 */
	protected int[] areaBounds = {0,0,0,0,0,0};
	/** 范围配置 */
	protected int[] rangeConfig = {0,0,0,0,0,0,0};
	/** 屏幕范围参数 */
	protected float[] screenRange = {0.f,0.f,0.f,0.f,0.f,0.f,0.f};
	/** 额外范围参数 */
	protected float[] extraRange = {0.f,0.f,0.f,0.f,0.f,0.f,0.f};
	/** 间距参数 */
	protected float[] spacingValues = {0.f,0.f,0.f,0.f,0.f,0.f,0.f};
	/** 尺寸参数 */
	protected float[] sizeValues = {0.f,0.f,0.f,0.f,0.f,0.f,0.f,0.f,0.f};
	/** 边界参数 */
	protected float[] boundValues = {0.f,0.f,0.f,0.f,0.f};

	/**
	 * 构造函数
	 * 
	 * @param width 屏幕宽度
	 * @param height 屏幕高度
	 * @param serviceName 游戏服务名称
	 */
	public TableLayoutConfig(float width, float height, String serviceName) 
    {
		// Height and width go into the fields first because the aspect ratio on the next lines
		// reads the fields, not the parameters.
		this.screenHeight = height;
		this.screenWidth = width;
		// Height over width, so a portrait 1080 by 2340 screen gives about 2.1667. A zero width
		// yields Infinity or NaN under float division rather than an exception.
		this.aspectRatio = this.screenHeight/this.screenWidth;
		// This replaces the five-slot default with a four-slot array, so index 4 no longer exists
		// after construction. For 1080 by 2340, slots 2 and 3 are 1.5 and 1.828125.
		this.screenScales = new float[]{width, height, width/720.f, height/1280.f};
		// Height divided by (width/720)*1280, which reduces to aspectRatio times 0.5625. It is 1
		// on a 720 by 1280 screen. For 1080 by 2340 it is 2340 / (1.5*1280) = 2340/1920 = 1.21875.
		this.scaleFactor = height/(this.screenScales[2]*1280.f);
		this.serviceName = serviceName;
		// Runs only after the screen-derived fields are ready. The chosen branch reads
		// scaleFactor, aspectRatio and unitSize as they stand at this moment.
		this.applyConfig(this.serviceName);
	}
	/**
	 * 应用游戏配置
	 * 根据游戏名称应用相应的布局配置
	 * 
	 * @param gameName 游戏名称
	 */
	public void applyConfig(String gameName)
	{
		// These are case-sensitive substring tests tried in order, so the first family that
		// matches wins; a name containing both Ddz and Py goes to the Ddz family. A null name
		// throws NullPointerException from contains. Example: Child_JxqpHsSdService has no Ddz or
		// Pdk but contains Hs, so it reaches applyPyConfig.
		if(gameName.contains("Ddz")||gameName.contains("ddz"))
		{
			this.applyDdzConfig(gameName);
		}
		else if(gameName.contains("Pdk")||gameName.contains("pdk"))
		{
			// applyPdkConfig has an empty body, so names routed here change nothing. On a fresh
			// object every layout field stays zero, and only the constructor's screen fields hold
			// values.
			this.applyPdkConfig(gameName);
		}
		else if(gameName.contains("py") || gameName.contains("Py") || gameName.contains("Hs"))
		{
			// Py, py and Hs are tested only after both earlier families have been ruled out.
			this.applyPyConfig(gameName);
		}
		else
			this.applyGeneralConfig(gameName);
	}
	/**
	 * 斗地主类配置
	 * 包含多种斗地主变体的布局配置
	 * 
	 * @param gameName 游戏名称
	 */
	public void applyDdzConfig(String gameName)
	{
		// Every branch in this method compares the whole name with equals, so a name that contains
		// Ddz but matches none of them updates nothing. This first branch serves four names. It
		// does not set unitMargin, extraRange or any of the four offset arrays, so those keep
		// their prior values.
		if(gameName.equals("Child_JjDdzService")||gameName.equals("ChildHlDdzService")||gameName.equals("ChildSdDdzService")||gameName.equals("ChildLzDdzService"))
		{
			// Among the four names, only screenRange[4] varies: 960 for the Sd and Lz names and
			// 1185 otherwise. The int is widened to float when it is placed into the array.
			int rangeStart = 1185;
			if(gameName.equals("ChildSdDdzService") || gameName.equals("ChildLzDdzService"))
		        rangeStart = 960;
		    // unitSize is assigned before the arrays because sizeValues[6] and boundValues[0] read
		    // it. Here they become 43*9 = 387 and 43*8.5 = 365.5.
		    this.unitSize = 43;
		    this.unitHeight = 47;
		    this.playerCounts = new int[]{3,0,0};
		    // This branch builds a four-slot areaBounds, while the other branches and the field
		    // default use six slots. Readers must not assume a fixed length.
		    this.areaBounds = new int[]{1,0,100,136};
		    this.screenRange = new float[]{0.f,1.42f,1.f,1.24f,rangeStart,1279,67.f};
		    // Slots multiplied by scaleFactor grow with the screen's height-to-width ratio, while
		    // plain constants do not. At scaleFactor 1.21875, slot 0 becomes 3.9 and slot 2 about
		    // 1.767.
		    this.spacingValues = new float[]{scaleFactor*3.2f,0.f,scaleFactor*1.45f,9.f};
		    this.sizeValues = new float[]{scaleFactor*5.8f,6.6f,scaleFactor*1.2f,2.0f,95.f,130.f,this.unitSize*9,160.f,47.f};
			this.boundValues = new float[]{this.unitSize*8.5f,200,67};
		    this.rangeConfig = new int[]{0,0,180,180,18,255,1};
		}
		else if(gameName.equals("Child_SrDdzService"))
		{
		    // This branch also sets unitMargin, extraRange and all four offset arrays. So, unlike
		    // the first branch, its result does not depend on an earlier applyConfig call.
		    this.unitSize = 26;
		    this.unitHeight = 29;
		    this.unitMargin = 24;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,70,100,38,1};
		    this.screenRange = new float[]{0.f,1.34f,1.f,1.14f,1255,1279,54.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{3.f,0.f,3.f,10.f};
		    this.sizeValues = new float[]{scaleFactor*7.2f,11.f,scaleFactor*7.2f,1.75f,56.f,80.f,this.unitSize*20,160.f,30.f};
		    this.boundValues = new float[]{this.unitSize*13.f,110,50};
		    this.rangeConfig = new int[]{0,0,180,180,20,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,1.75f,2.f,0.f};
			this.endOffsets = new float[]{1.f,2.f,0.f,2.f,1.75f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_WxDdzYlService"))
		{
		    // This branch leaves unitMargin and the offset arrays untouched, so they keep zero
		    // defaults or the values from a previous call.
		    this.unitSize = 32;
		    this.unitHeight = 41;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,65,90,43,0};
		    this.screenRange = new float[]{0.f,1.65f,1.f,1.28f,1220,1279,66.f};
		    // Only slot 0 scales with the screen. At scaleFactor 1.21875 it becomes 121.875, while
		    // the other six slots stay fixed.
		    this.extraRange = new float[]{scaleFactor*100,7.5f,100,3.34f,340.f,1600,35};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*5.8f,6.5f,scaleFactor*5.8f,2.18f,56.f,80.f,this.unitSize*20,100,40};
			this.boundValues = new float[]{this.unitSize*8.5f,120,46};
		    this.rangeConfig = new int[]{0,0,180,180,26,255,2};
		}
		else if(gameName.equals("Child_TrxxylSrDdzService"))
		{
		    // unitHeight 22 is below unitSize 30 here, the reverse of most branches. Derived slots
		    // are sizeValues[6] = 30*20 = 600 and boundValues[0] = 30*6.5 = 195.
		    this.unitSize = 30;
		    this.unitHeight = 22;
		    this.unitMargin = 0;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,56,80,41,0};
		    this.screenRange = new float[]{0.f,1.3f,1.f,1.16f,960,1280,53.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{45.f,0.f,45.f,1.5f};
		    this.sizeValues = new float[]{scaleFactor*6.8f,4.1f,scaleFactor*6.8f,1.73f,55.f,80.f,this.unitSize*20,110,40};
			this.boundValues = new float[]{this.unitSize*6.5f,120,41};
		    // rangeConfig[6] is 99 here, where every other branch uses 1 or 2.
		    this.rangeConfig = new int[]{0,0,170,180,30,255,99};
		    this.startOffsets = new float[]{1.f,0.f,0.f,3.f,0.f};
			this.midOffsets = new float[]{1.f,1.5f,0.f,3.f,0.f};
			this.endOffsets = new float[]{1.f,3.f,0.f,3.f,0.f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_WxBfDdzHyDdzsirService"))
		{
		    // This branch and the next are identical except for screenRange[4], which is 880 here
		    // and 1130 there. A change meant for both names must be made in both.
		    this.unitSize = 30;
		    this.unitHeight = 40;
		    this.unitMargin = 0;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,60,85,35,0};
		    this.screenRange = new float[]{0.f,1.5f,1.f,1.28f,880,1280,56.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    // spacingValues[0] and [2] scale with the screen: 8*1.21875 = 9.75 on the sample
		    // screen. spacingValues[3] stays 1.1.
		    this.spacingValues = new float[]{scaleFactor*8.f,0.f,scaleFactor*8.f,1.1f};
		    this.sizeValues = new float[]{scaleFactor*5.8f,18.f,scaleFactor*5.8f,2.05f,60.f,80.f,this.unitSize*20,100,40};
			this.boundValues = new float[]{this.unitSize*10.f,120,42};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,1.9f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,1.9f,2.f,0.f};
			this.endOffsets = new float[]{1.f,4.f,0.f,1.5f,1.75f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_WxBfDdzHyDdzsirenService"))
		{
		    // Only screenRange[4] = 1130 sets this name apart from the preceding branch.
		    this.unitSize = 30;
		    this.unitHeight = 40;
		    this.unitMargin = 0;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,60,85,35,0};
		    this.screenRange = new float[]{0.f,1.5f,1.f,1.28f,1130,1280,56.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{scaleFactor*8.f,0.f,scaleFactor*8.f,1.1f};
		    this.sizeValues = new float[]{scaleFactor*5.8f,18.f,scaleFactor*5.8f,2.05f,60.f,80.f,this.unitSize*20,100,40};
			this.boundValues = new float[]{this.unitSize*10.f,120,42};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,1.9f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,1.9f,2.f,0.f};
			this.endOffsets = new float[]{1.f,4.f,0.f,1.5f,1.75f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_HlmjDdzSirService"))
		{
		    // This branch differs from the Siren branch below only in unitHeight, areaBounds slots
		    // 4 and 5, screenRange[1] and sizeValues[1].
		    this.unitSize = 27;
		    this.unitHeight = 26;
		    this.unitMargin = 0;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,60,85,40,1};
		    this.screenRange = new float[]{0.f,1.45f,1.f,1.2f,1160,1280,48.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{scaleFactor*8.5f,0.f,scaleFactor*8.5f,2.6f};
		    // sizeValues[0] is a plain 5.12 while sizeValues[2] is scaleFactor*5.12. The two slots
		    // match only when scaleFactor is 1, as on a 720 by 1280 screen.
		    this.sizeValues = new float[]{5.12f,3.06f,scaleFactor*5.12f,1.75f,60.f,75.f,this.unitSize*20,95,40};
			this.boundValues = new float[]{this.unitSize*10.f,102,28};
		    this.rangeConfig = new int[]{0,0,165,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,3.f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,3.f,2.f,0.f};
			this.endOffsets = new float[]{1.f,2.1f,0.f,2.1f,1.6f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_HlmjDdzSirenService"))
		{
		    this.unitSize = 27;
		    this.unitHeight = 27;
		    this.unitMargin = 0;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,60,85,50,0};
		    this.screenRange = new float[]{0.f,1.46f,1.f,1.2f,1160,1280,48.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{scaleFactor*8.5f,0.f,scaleFactor*8.5f,2.6f};
		    this.sizeValues = new float[]{5.12f,3.15f,scaleFactor*5.12f,1.75f,60.f,75.f,this.unitSize*20,95,40};
			this.boundValues = new float[]{this.unitSize*10.f,102,28};
		    this.rangeConfig = new int[]{0,0,165,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,3.f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,3.f,2.f,0.f};
			this.endOffsets = new float[]{1.f,2.1f,0.f,2.1f,1.6f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("C_Xianyi_DdzSirService"))
		{
		    // No slot in this branch is multiplied by scaleFactor, so its numbers do not change
		    // with screen shape. Only sizeValues[6] = 25*20 = 500 and boundValues[0] = 25*8 = 200
		    // are derived, both from unitSize.
		    this.unitSize = 25;
		    this.unitHeight = 35;
		    this.unitMargin = 0;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,60,85,20,0};
		    this.screenRange = new float[]{0.f,1.44f,1.f,1.2f,1160,1280,60.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{40.f,9.f,4.f,4.1f};
		    this.sizeValues = new float[]{7.2f,6.5f,7.2f,2.2f,50.f,65.f,this.unitSize*20,90,20};
			this.boundValues = new float[]{this.unitSize*8.f,102,28};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,2.2f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,2.2f,2.f,0.f};
			this.endOffsets = new float[]{1.f,3.5f,0.f,1.5f,2.f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
	}
	/**
	 * 跑得快类配置，当前不设置任何参数
	 * 
	 * @param gameName 游戏名称
	 */
	public void applyPdkConfig(String gameName)
	{
	}
	/**
	 * 名称含 py、Py 或 Hs 的游戏配置
	 * 
	 * @param gameName 游戏名称
	 */
	public void applyPyConfig(String gameName)
	{
		// No branch in this method multiplies by scaleFactor or sets unitMargin, so unitMargin
		// keeps whatever value it already had. Child_JxqpPysrService and Child_WlPysrService
		// assign identical values. The three Er names differ only in screenRange[6] and
		// extraRange.
		if(gameName.equals("Child_JxqpPysrService"))
		{
			this.unitSize = 40;
		    this.unitHeight = 50;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,0,0,45,1};
		    this.screenRange = new float[]{0.f,1.58f,1.f,1.3f,1260,1280,60.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{7.f,13.f,7.f,2.12f,80.f,113.f,this.unitSize*10,135,50};
			this.boundValues = new float[]{this.unitSize*7.f,165,70};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,3.4f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,3.4f,2.f,0.f};
			this.endOffsets = new float[]{1.f,4.f,0.f,2.f,1.6f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_JxqpPyErService"))
		{
		    this.unitSize = 40;
		    this.unitHeight = 50;
		    // playerCounts[2] is 1 for the Er names and 0 for the others in this method. Only the
		    // Er names fill extraRange with non-zero values.
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,0,0,45,1};
		    this.screenRange = new float[]{0.f,1.58f,1.f,1.3f,1260,1280,60.f};
		    this.extraRange = new float[]{8.5f,42.f,8.5f,7.f,700.f,880.f,36.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{8.f,3.7f,8.f,1.9f,80.f,110.f,this.unitSize*10,135,50};
			this.boundValues = new float[]{this.unitSize*7.f,165,70};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,0.f,2.f,0.f};
			this.endOffsets = new float[]{0.f,3.f,0.f,3.f,1.8f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_Wl2_PyErService"))
		{
		    this.unitSize = 40;
		    this.unitHeight = 50;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,0,0,45,1};
		    this.screenRange = new float[]{0.f,1.58f,1.f,1.3f,1260,1280,61.f};
		    this.extraRange = new float[]{8.8f,45.f,8.8f,8.f,700.f,880.f,37.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{8.f,3.7f,8.f,1.9f,80.f,110.f,this.unitSize*10,135,50};
			this.boundValues = new float[]{this.unitSize*7.f,165,70};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,0.f,2.f,0.f};
			this.endOffsets = new float[]{0.f,3.f,0.f,3.f,1.8f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_WlPysrService"))
		{
		    this.unitSize = 40;
		    this.unitHeight = 50;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,0,0,45,1};
		    this.screenRange = new float[]{0.f,1.58f,1.f,1.3f,1260,1280,60.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{7.f,13.f,7.f,2.12f,80.f,113.f,this.unitSize*10,135,50};
			this.boundValues = new float[]{this.unitSize*7.f,165,70};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,3.4f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,3.4f,2.f,0.f};
			this.endOffsets = new float[]{1.f,4.f,0.f,2.f,1.6f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_WlPyErService"))
		{
		    this.unitSize = 40;
		    this.unitHeight = 50;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,0,0,45,1};
		    this.screenRange = new float[]{0.f,1.58f,1.f,1.3f,1260,1280,61.f};
		    this.extraRange = new float[]{9.f,45.f,9.f,8.f,700.f,880.f,37.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{8.f,3.7f,8.f,1.9f,80.f,110.f,this.unitSize*10,135,50};
			this.boundValues = new float[]{this.unitSize*7.f,165,70};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,0.f,2.f,0.f};
			this.endOffsets = new float[]{0.f,3.f,0.f,3.f,1.8f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_JxqpHsSdService"))
		{
		    // This name is reached through the Hs substring test. Its screenRange[4] and [5] are
		    // 760 and 900, where the other names in this method use 1260 and 1280.
		    this.unitSize = 40;
		    this.unitHeight = 50;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,0,0,48,1};
		    this.screenRange = new float[]{0.f,1.67f,1.f,1.3f,760,900,68.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{7.f,9.f,7.f,2.57f,80.f,105.f,this.unitSize*10,135,50};
			this.boundValues = new float[]{this.unitSize*8.5f,160,48};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,3.2f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.f,3.2f,2.f,0.f};
			this.endOffsets = new float[]{1.f,3.f,0.f,3.f,1.6f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
	}
	/**
	 * 通用配置
	 * 包含其他游戏类型的通用布局配置
	 * 
	 * @param gameName 游戏名称
	 */
	public void applyGeneralConfig(String gameName)
	{
		// An unknown name leaves every field as it was. No branch here sets unitMargin.
		// Child_SkService, Child_NbMkService and Child_FhMkService also leave the four offset
		// arrays untouched.
		if(gameName.equals("Child_SkService"))
		{
			this.unitSize = 26;
		    this.unitHeight = 30;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,58,80,26,1};
		    this.screenRange = new float[]{0.f,1.39f,1.f,1.2f,1100,1279,51.f};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*6.8f,4.9f,scaleFactor*6.8f,1.9f,56.f,80.f,this.unitSize*20,160,30};
			this.boundValues = new float[]{this.unitSize*8.5f,120,46};
		    this.rangeConfig = new int[]{0,0,180,180,18,255,1};
		}
		else if(gameName.equals("Child_WzcySkService"))
		{
			this.unitSize = 29;
		    this.unitHeight = 32;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,70,100,26,1};
		    this.screenRange = new float[]{0.f,1.35f,1.f,1.2f,1070,1279,51.f};
		    // extraRange slots 0 and 2 scale with the screen; at scaleFactor 1.21875 both become
		    // 9.75. The remaining slots are fixed.
		    this.extraRange = new float[]{scaleFactor*8.f,21.f,scaleFactor*8.f,8.f,700.f,1000.f,27.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*5.f,3.35f,scaleFactor*5.f,2.f,65.f,90.f,this.unitSize*10,125,31};
			this.boundValues = new float[]{this.unitSize*5.5f,135,32};
		    this.rangeConfig = new int[]{0,0,180,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.5f,0.f,1.75f,0.f};
			this.endOffsets = new float[]{0.f,7.6f,0.f,1.3f,1.7f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_WzcyHkService"))
		{
			this.unitSize = 30;
		    this.unitHeight = 32;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,70,100,26,1};
		    this.screenRange = new float[]{0.f,1.359f,1.f,1.2f,1070,1280,51.f};
		    // This extraRange has six slots, one fewer than the default and the other branches, so
		    // index 6 does not exist after this name is applied.
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*5.f,4.8f,scaleFactor*5.f,2.f,65.f,90.f,this.unitSize*20,125,31};
			this.boundValues = new float[]{this.unitSize*5.5f,131,31};
		    this.rangeConfig = new int[]{0,0,180,180,30,255,2};
		    this.startOffsets = new float[]{1.f,0.f,3.2f,2.f,0.f};
			this.midOffsets = new float[]{1.f,2.2f,3.2f,1.9f,0.f};
			this.endOffsets = new float[]{1.f,7.6f,0.f,1.3f,1.7f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_NbMkService"))
		{
			this.unitSize = 22;
		    this.unitHeight = 27;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,58,80,28,1};
		    this.screenRange = new float[]{0.f,1.51f,1.f,1.2f,1095,1279,54.f};
		    // Slots 0 and 2 use different multipliers, 4.2 and 8. At scaleFactor 1.21875 they
		    // become 5.11875 and 9.75.
		    this.extraRange = new float[]{scaleFactor*4.2f,48.f,scaleFactor*8.f,7.2f,730.f,880.f,36.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*8.8f,7.5f,scaleFactor*8.8f,1.95f,56.f,80.f,this.unitSize*20,160,27};
			this.boundValues = new float[]{this.unitSize*8.5f,110,40};
		    this.rangeConfig = new int[]{0,0,180,180,30,255,2};
		}
		else if(gameName.equals("Child_FhMkService"))
		{
			this.unitSize = 20;
		    this.unitHeight = 26;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,50,65,25,1};
		    this.screenRange = new float[]{0.f,1.47f,1.f,1.18f,1115,1279,52.f};
		    this.extraRange = new float[]{scaleFactor*4.2f,48.f,scaleFactor*8.f,7.2f,740.f,880.f,36.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*8.f,3.4f,scaleFactor*8.f,2.f,47.f,60.f,this.unitSize*20,130,26};
			this.boundValues = new float[]{this.unitSize*8.5f,105,40};
		    this.rangeConfig = new int[]{0,0,170,180,30,255,2};
		}
		else if(gameName.equals("Child_HggameSkService"))
		{
			// Child_HggameSkService and Child_HggameSkA1Service differ only in screenRange slots
			// 1, 3 and 6.
			this.unitSize = 24;
		    this.unitHeight = 33;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,70,100,26,1};
		    this.screenRange = new float[]{0.f,1.454f,1.f,1.28f,1100,1279,45};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*6.8f,4.f,scaleFactor*6.8f,1.9f,70.f,100.f,this.unitSize*10,130,30};
			this.boundValues = new float[]{this.unitSize*8.5f,140,46};
		    this.rangeConfig = new int[]{0,0,130,180,25,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,3.f,0.f};
			this.midOffsets = new float[]{1.f,1.54f,0.f,3.f,0.f};
			this.endOffsets = new float[]{1.f,3.f,0.f,3.f,0.f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_HggameMkService"))
		{
			this.unitSize = 24;
		    this.unitHeight = 33;
		    // The Hggame names containing Mk pair playerCounts[2] = 1 with a filled extraRange and
		    // endOffsets[0] = 0. The Sk names use 0, an all-zero extraRange and 1.
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,70,100,26,1};
		    this.screenRange = new float[]{0.f,1.46f,1.f,1.28f,1100,1279,44.f};
		    this.extraRange = new float[]{8.5f,17.1f,8.5f,6.6f,650.f,750.f,32.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*6.78f,3.6f,scaleFactor*6.78f,1.9f,70.f,100.f,this.unitSize*10,130,30};
			this.boundValues = new float[]{this.unitSize*8.5f,140,46};
		    this.rangeConfig = new int[]{0,0,130,180,25,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,3.f,0.f};
			this.midOffsets = new float[]{1.f,1.54f,0.f,3.f,0.f};
			this.endOffsets = new float[]{0.f,3.f,0.f,3.f,0.f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_HggameSkA1Service"))
		{
			this.unitSize = 24;
		    this.unitHeight = 33;
		    this.playerCounts = new int[]{4,1,0};
		    this.areaBounds = new int[]{0,0,70,100,26,1};
		    this.screenRange = new float[]{0.f,1.44f,1.f,1.17f,1100,1279,48};
		    this.extraRange = new float[]{0.f,0.f,0.f,0.f,0.f,0.f,0.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{scaleFactor*6.8f,4.f,scaleFactor*6.8f,1.9f,70.f,100.f,this.unitSize*10,130,30};
			this.boundValues = new float[]{this.unitSize*8.5f,140,46};
		    this.rangeConfig = new int[]{0,0,130,180,25,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,3.f,0.f};
			this.midOffsets = new float[]{1.f,1.54f,0.f,3.f,0.f};
			this.endOffsets = new float[]{1.f,3.f,0.f,3.f,0.f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_HggameQbMkA1Service"))
		{
			this.unitSize = 24;
		    this.unitHeight = 35;
		    // 宽屏（高宽比大于 2.19）使用更大的尺寸
		    float f1 = scaleFactor*6.8f;
		    // aspectRatio is a float compared against the double 2.19. A 1080 by 2400 screen
		    // (about 2.222) takes the larger factor: 1.25*7.5 = 9.375. A 1080 by 2340 screen
		    // (about 2.167) keeps 1.21875*6.8 = 8.2875. f1 fills both sizeValues[0] and [2].
		    if(this.aspectRatio>2.19)
		        f1 = scaleFactor*7.5f;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,70,100,26,1};
		    this.screenRange = new float[]{0.f,1.44f,1.f,1.17f,1100,1279,48};
		    this.extraRange = new float[]{8.5f,25.f,8.5f,6.0f,650.f,750.f,39.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{f1,3.6f,f1,1.9f,70.f,100.f,this.unitSize*10,130,30};
		    this.boundValues = new float[]{this.unitSize*8.5f,140,46};
		    this.rangeConfig = new int[]{0,0,130,180,25,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,3.f,0.f};
			this.midOffsets = new float[]{1.f,1.54f,0.f,3.f,0.f};
			this.endOffsets = new float[]{0.f,3.f,0.f,3.f,0.f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
		else if(gameName.equals("Child_HggameMkA1Service"))
		{
			this.unitSize = 24;
		    this.unitHeight = 35;
		    // 宽屏（高宽比大于 2.19）使用更大的尺寸
		    float f1 = scaleFactor*6.8f;
		    // This uses the same wide-screen choice as the previous branch. The two A1 Mk branches
		    // differ only in screenRange[1] and extraRange[1].
		    if(this.aspectRatio>2.19)
		        f1 = scaleFactor*7.5f;
		    this.playerCounts = new int[]{4,1,1};
		    this.areaBounds = new int[]{0,0,70,100,26,1};
		    this.screenRange = new float[]{0.f,1.469f,1.f,1.17f,1100,1279,48};
		    this.extraRange = new float[]{8.5f,45.f,8.5f,6.0f,650.f,750.f,39.f};
		    this.spacingValues = new float[]{0.f,0.f,0.f,0.f};
		    this.sizeValues = new float[]{f1,3.6f,f1,1.9f,70.f,100.f,this.unitSize*10,130,30};
		    this.boundValues = new float[]{this.unitSize*8.5f,140,46};
		    this.rangeConfig = new int[]{0,0,130,180,25,255,2};
		    this.startOffsets = new float[]{1.f,0.f,0.f,3.f,0.f};
			this.midOffsets = new float[]{1.f,1.54f,0.f,3.f,0.f};
			this.endOffsets = new float[]{0.f,3.f,0.f,3.f,0.f};
			this.tailOffsets = new float[]{0.f,0.f,0.f,0.f,0.f};
		}
	}
	
	
	
	
	

	// Beans outside this package copy the values through these getters.
	public String getServiceName() {
		// Returns the name given to the constructor. A later direct applyConfig call with another
		// name does not change it.
		return serviceName;
	}

	/**
	 * Fixed at construction; a later applyConfig call does not recompute it, even though branches
	 * read it.
	 */
	public float getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Holds the value from the last branch that set it. It is zero on a fresh object for Pdk names
	 * or names no branch recognises.
	 */
	public float getUnitSize() {
		return unitSize;
	}

	public float getUnitHeight() {
		return unitHeight;
	}

	/**
	 * Only the Child_SrDdzService branch sets a non-zero margin, 24. The other branches that
	 * assign it use 0, and the rest leave it as it was.
	 */
	public float getUnitMargin() {
		return unitMargin;
	}

	/**
	 * The offset getters hand back the field's own array, so writing into it changes what this
	 * object returns later. A following applyConfig that sets the array swaps in a new one rather
	 * than editing the old.
	 */
	public float[] getStartOffsets() {
		return startOffsets;
	}

	public float[] getMidOffsets() {
		return midOffsets;
	}

	public float[] getEndOffsets() {
		return endOffsets;
	}

	/**
	 * Every branch that assigns tailOffsets sets all five slots to zero.
	 */
	public float[] getTailOffsets() {
		return tailOffsets;
	}

	/**
	 * Has four slots after construction, because the constructor replaces the five-slot default.
	 */
	public float[] getScreenScales() {
		return screenScales;
	}

	/**
	 * Slot 0 is 4 in every branch except the first Ddz branch, which uses 3.
	 */
	public int[] getPlayerCounts() {
		return playerCounts;
	}

	/**
	 * Length is four after the first Ddz branch and six otherwise.
	 */
	public int[] getAreaBounds() {
		return areaBounds;
	}

	public int[] getRangeConfig() {
		return rangeConfig;
	}

	/**
	 * Has seven slots in every branch. Slots 4 and 5 are whole numbers held as floats.
	 */
	public float[] getScreenRange() {
		return screenRange;
	}

	/**
	 * Has seven slots except after Child_WzcyHkService, which stores six.
	 */
	public float[] getExtraRange() {
		return extraRange;
	}

	/**
	 * Every branch stores four slots, against a seven-slot default, so a Pdk or unknown name on a
	 * fresh object returns the longer all-zero array.
	 */
	public float[] getSpacingValues() {
		return spacingValues;
	}

	/**
	 * Has nine slots in every branch. Slot 6 is unitSize times 9, 10 or 20, depending on the
	 * branch.
	 */
	public float[] getSizeValues() {
		return sizeValues;
	}

	/**
	 * Every branch stores three slots, against a five-slot default. Slot 0 is unitSize times a
	 * branch factor, e.g. 40*7 = 280 for the Py names other than Child_JxqpHsSdService.
	 */
	public float[] getBoundValues() {
		return boundValues;
	}

}
