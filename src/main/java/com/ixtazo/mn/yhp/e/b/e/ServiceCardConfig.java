/*
 * Turns a screen size and a service name into layout numbers. The constructor first derives screen
 * ratios; applyServiceConfig then picks one branch by exact name and overwrites the sizes and the
 * player, card and area arrays with constants. Some of those constants are scaled by baseUnit,
 * some are chosen by aspectRatio and some are derived from cardWidth. CardBean.applyConfig later
 * copies these fields out. A name that matches no branch leaves every field except screenSize,
 * aspectRatio, baseUnit and serviceName at its zero default.
 */
package com.ixtazo.mn.yhp.e.b.e;

public class ServiceCardConfig {

	protected String serviceName = "";

	protected float baseUnit = 0;

	protected float cardWidth = 0;

	protected float cardHeight = 0;

	protected float scaleY = 0;

	protected float[] rowA = { 0, 0, 0, 0, 0 };

	protected float[] rowB = { 0, 0, 0, 0, 0 };

	protected float[] slotInfo = { 0, 0, 0, 0, 0 };

	protected float[] rowC = { 0, 0, 0, 0, 0 };

	protected float[] screenSize = { 0, 0, 0, 0, 0 };

	protected int[] playerCfg = { 0, 0, 0 };

	protected int[] cardCfg = { 0, 0, 0, 0, 0, 0 };

	protected int[] outCfg = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	protected float[] twoOutArea = { 0, 0, 0, 0, 0 };

	/**
	 * Height divided by width. It is read only to pick the variant for screens at least 2.0 times
	 * as tall as wide, in three branches; 1080x2160 gives exactly 2.0.
	 */
	protected double aspectRatio;

	/**
	 * baseUnit and aspectRatio are set before selectService because several branches read them.
	 * baseUnit = height * 720 / (width * 1280) compares the screen's shape with 720x1280: 720x1280
	 * gives 1.0 and 1080x2160 gives 2160 / 1920 = 1.125. With a positive height, a zero width does
	 * not throw; float division gives Infinity, which makes aspectRatio >= 2.0 true.
	 */
	public ServiceCardConfig(float width, float height, String serviceName) {
		this.screenSize = new float[] { width, height, width / 720f, height / 1280f };
		aspectRatio = (double) height / width;
		this.baseUnit = height / (width / 720f * 1280);
		this.serviceName = serviceName;
		selectService(serviceName);
	}

	/**
	 * Only delegates. serviceName is assigned only in the constructor, so calling this later with
	 * another name changes the layout values but leaves serviceName as it was.
	 */
	public void selectService(String name) {
		applyServiceConfig(name);
	}

	/**
	 * Matches names with equals, so matching is exact and case-sensitive, and a null name throws
	 * NullPointerException. In each branch cardWidth is assigned before outArea and twoOutArea,
	 * because their entries cardWidth * 9 and cardWidth * 8.5f read it. For cardWidth 26 those
	 * entries are 234 and 221.
	 */
	public void applyServiceConfig(String name) {

		if (name.equals("Child_BfGdService")) {
			cardWidth = 26f;
			cardHeight = 33f;
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 60, 80, 35, 0 };
			spArea = new float[] { 0f, 1.47f, 1, 1.24f, 1100, 1279, 64 };
			// The first and third entries scale with baseUnit: at 1.0 they are 8.8, and at 1.125
			// they are 9.9.
			outArea = new float[] { baseUnit * 8.8f, 4.5f, baseUnit * 8.8f, 2.68f, 60, 80, cardWidth * 9, 130, 30 };
			twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46 };
			outCfg = new int[] { 0, 0, 170, 180, 25, 255, 1 };
			rowA = new float[] { 1f, 0f, 0f, 3f, 0.0f };

			rowB = new float[] { 1f, 1.5f, 0, 3f, 0.0f };
			slotInfo = new float[] { 1f, 3f, 0f, 3f, 0f };

		} else if (name.equals("Child_Wx_BfGdService_bak")) {
			cardWidth = 20f;
			cardHeight = 23f;
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 50, 76, 32, 0 };
			spArea = new float[] { 0f, 1.56f, 1, 1.28f, 1040, 1279, 52 };
			outArea = new float[] { 8, 6.54f, 8, 2.2f, 50, 74, cardWidth * 9, 130, 30 };
			twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46 };
			outCfg = new int[] { 0, 0, 170, 180, 25, 255, 1 };
			rowA = new float[] { 1f, 0f, 2.5f, 3f, 0.0f };

			rowB = new float[] { 1f, 1.5f, 2.5f, 3f, 0.0f };
			slotInfo = new float[] { 1f, 3f, 0f, 3f, 2.2f };

		} else if (name.equals("Child_Wx_BfGdService")) {
			cardWidth = 30f;
			cardHeight = 37f;
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 65, 86, 36, 0 };
			spArea = new float[] { 0f, 1.53f, 1, 1.24f, 1100, 1279, 59 };
			outArea = new float[] { baseUnit * 8.8f, 7, baseUnit * 8.8f, 2.4f, 65, 86, cardWidth * 9, 130, 30 };
			twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46 };
			outCfg = new int[] { 0, 0, 170, 180, 25, 255, 1 };
			rowA = new float[] { 1f, 0f, 3.1f, 3.0f, 0.0f };

			rowB = new float[] { 1f, 1.5f, 3.1f, 3.0f, 0.0f };
			slotInfo = new float[] { 1f, 3f, 0f, 3f, 1.6f };

		} else if (name.equals("Child_BfGdfbService")) {
			cardWidth = 30f;
			cardHeight = 37f;
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 65, 86, 36, 0 };
			spArea = new float[] { 0f, 1.47f, 1, 1.24f, 1100, 1279, 62 };
			outArea = new float[] { baseUnit * 8.8f, 7, baseUnit * 8.8f, 2.4f, 65, 86, cardWidth * 9, 130, 30 };
			twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46 };
			outCfg = new int[] { 0, 0, 170, 180, 25, 255, 1 };
			rowA = new float[] { 1f, 0f, 3.1f, 3.0f, 0.0f };

			rowB = new float[] { 1f, 1.5f, 3.1f, 3.0f, 0.0f };
			slotInfo = new float[] { 1f, 3f, 0f, 3f, 1.6f };

		} else if (name.equals("Child_BfGdService_bak")) {
			cardWidth = 26f;
			cardHeight = 26f;
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 60, 80, 40, 0 };
			spArea = new float[] { 0f, 1.465f, 1, 1.28f, 1100, 1279, 48 };
			outArea = new float[] { baseUnit * 8.8f, 4.5f, baseUnit * 8.8f, 2.6f, 60, 80, cardWidth * 9, 130, 30 };
			twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46 };
			outCfg = new int[] { 0, 0, 170, 180, 25, 255, 1 };
			rowA = new float[] { 1f, 0f, 9.5f, 3.0f, 0.0f };

			rowB = new float[] { 1f, 1.5f, 9.5f, 3.0f, 0.0f };
			slotInfo = new float[] { 1f, 3f, 0f, 3f, 0.0f };

		} else if (name.equals("Child_BfGd_GdService")) {
			cardWidth = 34f;
			cardHeight = 40f;
			int reserveH = 60;
			// A screen at least twice as tall as it is wide raises cardHeight to 45 and the last
			// spArea entry to 61.
			if (aspectRatio >= 2.0) {
				cardHeight = 45f;
				reserveH = 61;
			}
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 65, 90, 36, 0 };
			spArea = new float[] { 0f, 1.5f, 1, 1.2f, 1100, 1279, reserveH };
			outArea = new float[] { 7f, 10, 7, 2.3f, 65, 90, cardWidth * 9, 130, 30 };
			twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46 };
			outCfg = new int[] { 0, 0, 192, 180, 17, 255, 1 };
			rowA = new float[] { 1f, 0f, 2.5f, 2.4f, 0.0f };

			rowB = new float[] { 1f, 1.7f, 2.5f, 2.33f, 0.0f };
			slotInfo = new float[] { 1f, 3f, 0f, 3f, 1.9f };

		} else if (name.equals("Child_Zjyx_WzskService")) {
			cardWidth = 25f;
			cardHeight = 35f;
			playerCfg = new int[] { 4, 1, 0 };
			cardCfg = new int[] { 0, 0, 70, 100, 32, 2 };
			spArea = new float[] { 0f, 1.375f, 1, 1.2f, 1240, 1280, 56 };
			// This is the only branch that sets popArea and dpArea, with six and four elements.
			// Every other branch leaves them as they were.
			popArea = new float[] { 0, 0, 0, 0, 0, 0 };
			dpArea = new float[] { 0, 0, 0, 0 };
			outArea = new float[] { baseUnit * 7.2f, 6f, baseUnit * 7.2f, 2f, 65, 90, cardWidth * 7.5f, 125, 32 };
			twoOutArea = new float[] { cardWidth * 7.5f, 145f, 32 };
			outCfg = new int[] { 0, 0, 180, 180, 30, 255, 2 };
			rowA = new float[] { 1f, 0f, 3.2f, 2.0f, 0.0f };

			rowB = new float[] { 1f, 2.2f, 3.2f, 1.9f, 0.0f };
			slotInfo = new float[] { 1f, 7.6f, 0f, 1.3f, 1.7f };

		} else if (name.equals("Child_Lyfjqp_GutianService")) {
			int reserveH = 52;
			cardWidth = 29f;
			cardHeight = 30f;
			float stand = 1.62f;
			float scale = 41f;
			if (aspectRatio >= 2.0) {
				cardHeight = 33f;
				stand = 1.8f;
				// The compound assignment narrows back to int: with baseUnit 1.125, 52 * 1.125 =
				// 58.5 becomes 58.
				reserveH *= baseUnit;
				scale = 46f;
			}
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 60, 90, 32, 1 };
			spArea = new float[] { 0f, stand, 1, 1.2f, 1000, 1200, reserveH };
			// The second entry shrinks as baseUnit grows: at baseUnit 1.0 it is 5.48 / 0.94, about
			// 5.83.
			outArea = new float[] { 7.2f, 5.48f / baseUnit / 0.94f, 8, 1.95f, 60, 94, cardWidth * 20, 130, 30 };

			twoOutArea = new float[] { cardWidth * 8.5f, 136f, scale };
			outCfg = new int[] { 0, 0, 168, 180, 30, 255, 456 };
			rowA = new float[] { 1f, 0f, 3.8f, 1.4f, 0.0f };

			rowB = new float[] { 1f, 3.7f, 3.8f, 1.4f, 0.0f };
			slotInfo = new float[] { 1f, 8f, 0f, 1.3f, 1.51f };

		} else if (name.equals("Child_WlGdwxService")) {
			cardWidth = 40f;
			cardHeight = 42f;
			int reserveH = 1220;
			if (aspectRatio >= 2.0) {
				// The cast truncates: with baseUnit 1.125, 1220 * 1.125 * 0.92 = 1262.7 becomes
				// 1262.
				reserveH = (int) (reserveH * baseUnit * 0.92);
			}
			playerCfg = new int[] { 4, 0, 0 };
			cardCfg = new int[] { 0, 0, 50, 76, 32, 1 };
			spArea = new float[] { 0f, 1.6f, 1, 1.28f, reserveH, 1279, 63 };
			outArea = new float[] { baseUnit * 7.1f, 8.8f, baseUnit * 7.1f, 2.45f, 69, 90, cardWidth * 9, 140, 30 };
			twoOutArea = new float[] { cardWidth * 8.5f, 160f, 46 };
			outCfg = new int[] { 0, 0, 170, 180, 25, 255, 1 };
			rowA = new float[] { 1f, 0f, 4.0f, 2.1f, 0.0f };

			rowB = new float[] { 1f, 1.9f, 4.0f, 2.11f, 0.0f };
			slotInfo = new float[] { 1f, 3f, 0f, 3f, 1.5f };

		} else {
			// Unknown service names keep the current values.
			return;
		}
		// Reached only after a matching branch. rowC is therefore reset to zeros for every known
		// service, while an unknown name leaves it untouched.
		rowC = new float[] { 0, 0, 0, 0, 0 };
	}
}
