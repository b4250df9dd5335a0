/*
 * Builds a card-layout profile for a screen size and a service name. The constructor derives scale
 * factors from the screen dimensions against a 720 by 1280 reference, then applyProfile fills the
 * layout arrays from a fixed table chosen by the exact service name. Some table entries are
 * computed from the field scaleY and from cardWidth, so the constructor must set scaleY before
 * loading the profile, and each branch must set cardWidth before the arrays that multiply it.
 * CardBean.applyConfig reads the resulting fields directly.
 */
package com.ixtazo.card.layout2;

public class CardLayoutProfile {

	protected String serviceName = "";
	
	/**
	 * Equal to aspectRatio times 720/1280. For example, 1080x2340 gives scaleX 1.5 and scaleY
	 * 2340/1920 = 1.21875, while 720x1280 gives exactly 1.0.
	 */
	protected float scaleY = 0;

	protected float cardWidth = 0;

	protected float cardHeight = 0;

	protected float unitSize = 0;

	protected float[] cornerArea = { 0, 0, 0, 0, 0 };

	protected float[] topArea = { 0, 0, 0, 0, 0 };

	protected float[] bottomArea = { 0, 0, 0, 0, 0 };

	protected float[] sideArea = { 0, 0, 0, 0, 0 };

	protected float[] bmpInfo = { 0, 0, 0, 0, 0 };

	protected int[] playerInfo = { 0, 0, 0 };

	protected int[] cardInfo = { 0, 0, 0, 0, 0, 0 };

	protected int[] outArrHsv = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	protected float[] twoOutArea = { 0, 0, 0, 0, 0 };

	protected double aspectRatio;

	public CardLayoutProfile(float screenWidth, float screenHeight, String serviceName) {

		float scaleX = screenWidth / 720.0f;
		float scaleY = screenHeight / 1280.0f;
		// bmpInfo becomes a four-element array of width, height and the two per-axis scales. The
		// local scaleY here is height/1280, not the field assigned below.
		this.bmpInfo = new float[] { screenWidth, screenHeight, scaleX, scaleY };
		// actual height relative to a 1280 height scaled by the width factor
		this.scaleY = screenHeight / (scaleX * 1280f);
		this.serviceName = serviceName;
		this.aspectRatio = (double) screenHeight / screenWidth;
		// Runs last so that applyProfile sees scaleY already computed; a null serviceName throws
		// NullPointerException from equals inside applyProfile.
		this.loadProfile(serviceName);
	}

	public void loadProfile(String serviceName) {
		this.applyProfile(serviceName);
	}

	/**
	 * Matches names with equals, so the match is exact and case-sensitive. Each of the four
	 * branches replaces all fourteen layout values, while a name that matches none leaves every
	 * field as it was, which is the zero defaults on first load.
	 */
	public void applyProfile(String serviceName) {
		if (serviceName.equals("Child_Wl_wskService")) {
			this.cardWidth = 40f;
			this.cardHeight = 50f;
			this.playerInfo = new int[] { 4, 0, 0 };
			this.cardInfo = new int[] { 0, 0, 80, 105, 20, 0 };
			this.spArea = new float[] { 0, 1.54f, 1f, 1.26f, 1240, 1279, 68f };
			this.dpArea = new float[] { 20f, 0f, 1.5f, 9f, 50f, 50f };
			this.popArea = new float[] { 8.5f, 17.1f, 8.5f, 6.6f, 650f, 750f, 32f };
			// Indexes 0 and 2 scale with the field scaleY (1.21875 * 7.2 = 8.775 for 1080x2340),
			// and index 6 is ten card widths, 400 here, read from the cardWidth assigned just
			// above.
			this.outArea = new float[] { scaleY * 7.2f, 12f, scaleY * 7.2f, 2.4f, 80f, 110f, cardWidth * 10f, 130f,
					30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46f };
			this.outArrHsv = new int[] { 0, 0, 175, 180, 22, 254, 1 };
			this.cornerArea = new float[] { 1.0f, 0f, 3.6f, 2.15f, 0f };
			this.topArea = new float[] { 1.0f, 1.9f, 3.6f, 2.15f, 0f };
			this.bottomArea = new float[] { 1.0f, 4.0f, 0.0f, 2.0f, 1.75f };
			this.sideArea = new float[] { 0f, 0f, 0f, 0f, 0f };
		} else if (serviceName.equals("Child_Fcgg_WskService")) {
			// The panel width switches at scaleY 1.2: a 1080x2340 screen (scaleY 1.21875) gets
			// 1030 and a 720x1280 screen (1.0) gets 1000. The value goes into spArea[4].
			int iPANEL_WIDTH = (scaleY > 1.2) ? 1030 : 1000;
			this.cardWidth = 22.0f;
			this.cardHeight = 28.0f;
			this.playerInfo = new int[] { 4, 0, 0 };
			this.cardInfo = new int[] { 0, 0, 50, 80, 31, 0 };
			this.spArea = new float[] { 0, 1.4f, 1f, 1.20f, iPANEL_WIDTH, 1279, 57f };
			this.dpArea = new float[] { 20f, 0f, 1.5f, 9f, 50f, 50f };
			this.popArea = new float[] { 0f, 0f, 0f, 0f, 0, 0, 0 };
			// With cardWidth 22, index 6 is 220, and twoOutArea[0] below is also 220.
			this.outArea = new float[] { scaleY*10.0f, 3.8f, scaleY*10.0f, 1.84f, 50f, 80f, cardWidth * 10f, 100f,
					30f };
			this.twoOutArea = new float[] { cardWidth * 10f, 140f, 46f };
			this.outArrHsv = new int[] { 0, 0, 164, 180, 25, 254, 456 };
			this.cornerArea = new float[] { 1.0f, 0f, 3.8f, 2.20f, 1.7f };
			this.topArea = new float[] { 1.0f, 1.8f, 2.2f, 2.26f, 0f };
			this.bottomArea = new float[] { 1.0f, 3.2f, 0.0f, 2.6f, 2.0f };
			this.sideArea = new float[] { 0f, 0f, 0f, 0f, 0f };
		} else if (serviceName.equals("Child_Xymj_WskService")) {
			this.cardWidth = 40f;
			this.cardHeight = 50f;
			this.playerInfo = new int[] { 4, 0, 0 };
			this.cardInfo = new int[] { 0, 0, 80, 105, 38, 0 };
			this.spArea = new float[] { 0, 1.54f, 1f, 1.26f, 1240, 1279, 68f };
			this.dpArea = new float[] { 20f, 0f, 1.5f, 9f, 50f, 50f };
			this.popArea = new float[] { 8.5f, 17.1f, 8.5f, 6.6f, 650f, 750f, 32f };
			this.outArea = new float[] { scaleY * 7.2f, 12f, scaleY * 7.2f, 2.4f, 80f, 110f, cardWidth * 10f, 130f,
					30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46f };
			this.outArrHsv = new int[] { 0, 0, 175, 180, 22, 254, 1 };
			this.cornerArea = new float[] { 1.0f, 0f, 3.6f, 2.15f, 0f };
			this.topArea = new float[] { 1.0f, 1.9f, 3.6f, 2.15f, 0f };
			this.bottomArea = new float[] { 1.0f, 4.0f, 0.0f, 2.0f, 1.75f };
			this.sideArea = new float[] { 0f, 0f, 0f, 0f, 0f };
		} else if (serviceName.equals("Child_Jlkj_wskService")) {
			this.cardWidth = 32f;
			this.cardHeight = 36f;
			this.playerInfo = new int[] { 4, 0, 0 };
			this.cardInfo = new int[] { 0, 0, 65, 102, 25, 0 };
			this.spArea = new float[] { 0, 1.41f, 1f, 1.18f, 1090, 1279, 53f };
			this.dpArea = new float[] { 20f, 0f, 1.5f, 9f, 50f, 50f };
			this.popArea = new float[] { 8.5f, 17.1f, 8.5f, 6.6f, 650f, 750f, 32f };
			this.outArea = new float[] { scaleY * 8.5f, 17f, scaleY * 8.5f, 1.84f, 65f, 102f, cardWidth * 10f, 122f,
					30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46f };
			this.outArrHsv = new int[] { 0, 0, 170, 180, 25, 254, 1 };
			this.cornerArea = new float[] { 1.0f, 0f, 1.8f, 2.20f, 0f };
			this.topArea = new float[] { 1.0f, 1.9f, 1.8f, 2.2f, 0f };
			this.bottomArea = new float[] { 1.0f, 3.5f, 0.0f, 2.0f, 2.5f };
			this.sideArea = new float[] { 0f, 0f, 0f, 0f, 0f };
		}

	}
}
