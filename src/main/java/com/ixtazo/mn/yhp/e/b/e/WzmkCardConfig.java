/*
 * Builds the layout numbers for one service on a given screen, in the same shape as
 * ServiceCardConfig but with four row arrays and no aspectRatio. The constructor sets screenSize
 * and baseUnit before selecting the service, because the branch scales outArea by baseUnit. Only
 * the exact name Child_Zjyx_WzmkService changes anything; any other name keeps the zero defaults,
 * and a null name throws NullPointerException from equals.
 */
package com.ixtazo.mn.yhp.e.b.e;

public class WzmkCardConfig {

	protected String serviceName = "";

	protected float baseUnit = 0;

	protected float cardWidth = 0;

	protected float cardHeight = 0;

	protected float scaleY = 0;

	protected float[] rowA = { 0, 0, 0, 0, 0 };

	protected float[] rowB = { 0, 0, 0, 0, 0 };

	protected float[] rowC = { 0, 0, 0, 0, 0 };

	protected float[] rowD = { 0, 0, 0, 0, 0 };

	protected float[] screenSize = { 0, 0, 0, 0, 0 };

	protected int[] playerCfg = { 0, 0, 0 };

	protected int[] cardCfg = { 0, 0, 0, 0, 0, 0 };

	protected int[] outCfg = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	protected float[] twoOutArea = { 0, 0, 0, 0, 0 };

	public WzmkCardConfig(float width, float height, String serviceName) {
		this.screenSize = new float[] { width, height, width / 720f, height / 1280f };
		this.baseUnit = height / (width / 720f * 1280);
		this.serviceName = serviceName;
		selectService(serviceName);
	}

	public void selectService(String name) {
		applyServiceConfig(name);
	}

	public void applyServiceConfig(String name) {

		if (name.equals("Child_Zjyx_WzmkService")) {
			cardWidth = 25f;
			cardHeight = 35f;
			playerCfg = new int[] { 4, 1, 1 };
			cardCfg = new int[] { 0, 0, 70, 100, 26, 3 };
			spArea = new float[] { 0, 1.375f, 1, 1.2f, 1240, 1280, 56 };
			popArea = new float[] { 6.4f, 300, 6.4f, 7, 710, 800, 32 };
			dpArea = new float[] { 0, 0, 0, 0 };
			// cardWidth is already set above, so outArea[6] is 25 * 7.5 = 187.5, and twoOutArea[0]
			// gets the same value.
			outArea = new float[] { baseUnit * 7.2f, 6f, baseUnit * 7.2f, 2f, 65, 90, cardWidth * 7.5f, 125, 32 };
			twoOutArea = new float[] { cardWidth * 7.5f, 145f, 32 };
			outCfg = new int[] { 0, 0, 180, 180, 30, 255, 2 };
			rowA = new float[] { 1f, 0f, 3.2f, 2.0f, 0.0f };

			rowB = new float[] { 1f, 2.2f, 3.2f, 1.9f, 0.0f };
			rowC = new float[] { 0f, 7.6f, 0f, 1.3f, 1.7f };
			rowD = new float[] { 0f, 0f, 0f, 0f, 0f };

		}
	}

}
