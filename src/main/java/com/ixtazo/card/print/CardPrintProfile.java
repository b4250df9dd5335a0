/*
 * Computes card layout numbers for an image of a given size and one of five named services. The
 * constructor stores the image size, derives aspectRatio and scaleRatio against a 720 by 1280
 * reference, and only then calls loadProfile, because applyProfile reads both values. applyProfile
 * picks a per-service table by exact name and then applies one shared set of corner, top, bottom
 * and side areas. An unknown name returns before that step, leaving every field at its zero
 * default. CardPrintBean.applyConfig later copies the fields out.
 */
package com.ixtazo.card.print;

import com.ixtazo.mn.util.log.Logger;

public class CardPrintProfile {

	protected float screenHeight = 0;
	protected float screenWidth = 0;
	/**
	 * Image height over width as a float; the A1 services compare it with 2.19 to choose a larger
	 * play-area scale.
	 */
	protected float aspectRatio = 0;
	protected String serviceName = "";

	/**
	 * Equal to aspectRatio times 720/1280. For example, a 1080x2400 image has scaleX 1.5 and
	 * scaleRatio 2400/1920 = 1.25.
	 */
	protected float scaleRatio = 0;

	protected float cardWidth = 0;

	protected float cardHeight = 0;

	protected float margin = 0;

	protected float[] cornerArea = { 0, 0, 0, 0, 0 };

	protected float[] topArea = { 0, 0, 0, 0, 0 };

	protected float[] bottomArea = { 0, 0, 0, 0, 0 };

	protected float[] sideArea = { 0, 0, 0, 0, 0 };

	/**
	 * The constructor replaces this five-element default with four values: width, height,
	 * width/720 and height/1280.
	 */
	protected float[] bmpInfo = { 0, 0, 0, 0, 0 };

	protected int[] playerInfo = { 0, 0, 0 };

	protected int[] cardInfo = { 0, 0, 0, 0, 0, 0 };

	protected int[] outArrHsv = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] spArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] popArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] dpArea = { 0, 0, 0, 0, 0, 0, 0 };

	protected float[] outArea = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	protected float[] twoOutArea = { 0, 0, 0, 0, 0 };

	/**
	 * imgWidth must be non-zero; otherwise float division makes aspectRatio and scaleRatio
	 * infinite or NaN.
	 */
	public CardPrintProfile(float imgWidth, float imgHeight, String serviceName) {
		this.screenHeight = imgHeight;
		this.screenWidth = imgWidth;
		this.aspectRatio = imgHeight / imgWidth;
		float scaleX = imgWidth / 720.0f;
		float scaleY = imgHeight / 1280.0f;
		this.bmpInfo = new float[] { imgWidth, imgHeight, scaleX, scaleY };
		// actual height relative to a 1280 height scaled by the width factor
		this.scaleRatio = imgHeight / (scaleX * 1280f);
		this.serviceName = serviceName;
		// Must stay after aspectRatio and scaleRatio are set, since the branch tables read them; a
		// null serviceName throws NullPointerException from equals.
		loadProfile(serviceName);
		Logger.writeLog("Img：W=" + this.screenHeight + "，H=" + this.screenWidth);
	}

	public void loadProfile(String serviceName) {
		this.applyProfile(serviceName);
	}

	public void applyProfile(String serviceName) {
		if (serviceName.equals("Child_HggameYbService")) {
			this.cardWidth = 24.0f;
			this.cardHeight = 33.0f;
			this.playerInfo = new int[] { 4, 1, 0 };
			
			this.cardInfo = new int[] { 0, 0, 70, 100, 26, 1 };
			
			this.spArea = new float[] { 0, 1.455f, 1f, 1.28f, 1100, 1279, 48 };
			this.popArea = new float[] { 0, 0, 0, 0, 0, 0, 0 };
			this.dpArea = new float[] { 0f, 0f, 0f, 0f };
			// Unlike in the A1 services, this scale does not change with aspect ratio: 1.25 * 6.5
			// = 8.125 for a 1080x2400 image. Index 6 is 24 * 10 = 240, using the cardWidth set
			// above.
			this.outArea = new float[] { scaleRatio*6.5f, 4.8f, scaleRatio*6.5f, 1.9f, 70f, 100f, cardWidth * 10f, 130f, 30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 60f };
			this.outArrHsv = new int[] { 0, 0, 130, 180, 25, 255, 2 };
			
		} else if (serviceName.equals("Child_HggameLbA1Service")) {
			// Scale for outArea[0] and outArea[2]: normally 6.5 * scaleRatio, and 7.5 * scaleRatio
			// when height/width exceeds 2.19. So 1080x2400 (ratio about 2.22, scaleRatio 1.25)
			// gives 9.375, while 1080x2340 (about 2.17, scaleRatio 1.21875) stays at 7.921875.
			float scale1 = (scaleRatio*6.5f);
			if(aspectRatio > 2.19){
				scale1 = (7.5f * scaleRatio);
			}
			this.cardWidth = 29.0f;
			this.cardHeight = 35.0f;
			this.playerInfo = new int[] { 4, 1, 0 };
			this.cardInfo = new int[] { 0, 0, 70, 100, 26, 1 };
			this.spArea = new float[] { 0, 1.47f, 1f, 1.19f, 1100, 1279, 48 };
			this.popArea = new float[] { 0, 0, 0, 0, 0, 0, 0 };
			this.dpArea = new float[] { 0f, 0f, 0f, 0f };
			// Index 6 is nine card widths, 29 * 9 = 261, read from the cardWidth just assigned;
			// twoOutArea[0] below is 29 * 8.5 = 246.5.
			this.outArea = new float[] { scale1, 4.8f, scale1, 1.9f, 70f, 100f, cardWidth * 9.0f, 130f, 30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46f };
			this.outArrHsv = new int[] { 0, 0, 130, 180, 26, 255, 2 };
		} else if (serviceName.equals("Child_HggameSkyA1Service")) {
			float scale1 = (scaleRatio*6.5f);
			if(aspectRatio > 2.19){
				scale1 = (7.5f * scaleRatio);
			}
			this.cardWidth = 29.0f;
			this.cardHeight = 35.0f;
			this.playerInfo = new int[] { 4, 1, 0 };
			this.cardInfo = new int[] { 0, 0, 70, 100, 26, 1 };
			this.spArea = new float[] { 0, 1.47f, 1f, 1.19f, 1100, 1279, 48 };
			this.popArea = new float[] { 0, 0, 0, 0, 0, 0, 0 };
			this.dpArea = new float[] { 0f, 0f, 0f, 0f };
			this.outArea = new float[] { scale1, 4.5f, scale1, 1.9f, 70f, 100f, cardWidth * 9.0f, 130f, 30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 46f };
			this.outArrHsv = new int[] { 0, 0, 130, 180, 26, 255, 2 };
			
		} else if (serviceName.equals("Child_HggameSkA1Service")) {
			float scale1 = (scaleRatio*6.5f);
			if(aspectRatio > 2.19){
				scale1 = (7.5f * scaleRatio);
			}
			this.cardWidth = 29.0f;
			this.cardHeight = 35.0f;
			this.playerInfo = new int[] { 4, 1, 0 };
			this.cardInfo = new int[] { 0, 0, 70, 100, 26, 1 };
			this.spArea = new float[] { 0, 1.47f, 1f, 1.19f, 1100, 1279, 48 };
			this.popArea = new float[] { 0, 0, 0, 0, 0, 0, 0 };
			this.dpArea = new float[] { 0f, 0f, 0f, 0f };
			this.outArea = new float[] { scale1, 4.8f, scale1, 1.86f, 70f, 100f, cardWidth * 9.0f, 130f, 30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 60f };
			this.outArrHsv = new int[] { 0, 0, 130, 180, 25, 255, 2 };
			
		} else if (serviceName.equals("Child_HggameQbSkA1Service")) {
			float scale1 = (scaleRatio*6.5f);
			if(aspectRatio > 2.19){
				scale1 = (7.5f * scaleRatio);
			}
			this.cardWidth = 29.0f;
			this.cardHeight = 35.0f;
			this.playerInfo = new int[] { 4, 1, 0 };
			this.cardInfo = new int[] { 0, 0, 70, 100, 26, 1 };
			this.spArea = new float[] { 0, 1.48f, 1f, 1.19f, 1100, 1279, 48 };
			this.popArea = new float[] { 0, 0, 0, 0, 0, 0, 0 };
			this.dpArea = new float[] { 0f, 0f, 0f, 0f };
			this.outArea = new float[] { scale1, 4.8f, scale1, 1.88f, 70f, 100f, cardWidth * 9.0f, 130f, 30f };
			this.twoOutArea = new float[] { cardWidth * 8.5f, 140f, 60f };
			this.outArrHsv = new int[] { 0, 0, 130, 180, 25, 255, 2 };
			
		}  else {

			// Returning here skips the shared area assignments below, so an unrecognised service
			// keeps all-zero areas as well as zero card sizes.
			return;
		}
		// Reached only by the five named services, which all share these corner, top, bottom and
		// side values.
		this.cornerArea = new float[] { 1.0f, 0f, 0f, 3.0f, 0f };
		this.topArea = new float[] { 1.0f, 1.54f, 0f, 3.0f, 0f };
		this.bottomArea = new float[] { 1.0f, 3.0f, 0f, 3.0f, 0f };
		this.sideArea = new float[] { 0f, 0f, 0f, 0f, 0f };
	}
}
