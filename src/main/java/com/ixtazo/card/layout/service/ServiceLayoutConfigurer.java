/*
 * Turns a screenshot's size and a service name into recognition layout values and pushes them into
 * that service. Scale factors come from comparing the bitmap with a 1280 by 720 reference. One
 * branch per known name then picks constants, some of which depend on the aspect ratio, and a
 * global layoutMode flag can lower heightLayout. A second name chain casts the Service to its
 * concrete class and calls setRegionLayout; an unknown name computes values but calls nothing.
 */
package com.ixtazo.card.layout.service;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_Bfedy2DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdz3Service;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzErService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyEdyService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bflybh.Child_Bflybh_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bflyrs.Child_Bflyrsmj_DdzService;

public class ServiceLayoutConfigurer {
	/**
	 * 按截图尺寸和游戏服务名计算识别区域参数，并设置到对应的服务上
	 * @param bmp
	 * @param serviceName
	 */
	public static void configureLayout(Bitmap bmp, String serviceName,String charCs,String markCs,Service service) {

		// Only names that no branch matches fall back to this, and those names are never
		// dispatched below.
		float[] gd = new float[]{0,0,0,0,0,0};

		// Per-axis ratios against 1280 by 720; a 2400 by 1080 shot gives bmpX 1.875 and bmpY 1.5.
		double bmpX = (double)bmp.getWidth() / 1280;
		double bmpY = (double)bmp.getHeight() / 720;
		float screenScale = (float) bmp.getWidth() / (float) bmp.getHeight();
		// 以1280*720为基准，同高度下实际宽度的比例
		float baseWidth = bmp.getHeight() / 720f * 1280f;
		// widthScale equals the aspect ratio divided by 16/9: for 2400 by 1080, baseWidth is 1920
		// and widthScale is 1.25, so scaled card widths grow on wider screens.
		float widthScale = bmp.getWidth() / baseWidth;

		float cardWidth = 0;
		float doubleAdapt = 0;
		float doubleCard = 0;
		float diGraph = 0;
		float doubleDai = 0;
		float widthOffset = 0;
		// Branches that do not set heightOffset and heightLayout keep these defaults, as in the
		// wide-screen cases of Child_Bflybh_DdzService and Child_Bflyrsmj_DdzService.
		float heightOffset = 38;
		float yStyle = 0;
		float tableHeight = 0;
		float rising = 0;
		int heightLayout = 950;
		int divisionThreshold = 0;
		if (serviceName.equals("Child_BfedyDdzService")) {
			gd = new float[]{3.5f, 0, 1.6f, 8, 60, 40};
			cardWidth = 8.2f * widthScale;
			doubleAdapt = 1.41f;
			doubleCard = 1.18f;
			diGraph = 5.53f;
			doubleDai = 1.8f;
			widthOffset = 38;
			heightOffset = 35;
			yStyle = 315;
			tableHeight = 150;
			rising = 53;
			divisionThreshold = 64;

		} else if (serviceName.equals("Child_BfedyDdzErService")) {
			// Only this branch scales the first gd entry by widthScale.
			gd = new float[]{21f * widthScale, 8f, 3.65f, 4.3f, 60f, 40f};
			cardWidth = 3.6f * widthScale;
			doubleAdapt = 1.41f;
			doubleCard = 1.18f;
			diGraph = 5.14f;
			doubleDai = 2.7f;
			widthOffset = 38;
			heightOffset = 35;
			yStyle = 525;
			tableHeight = 150;
			rising = 63;
			divisionThreshold = 64;


		} else if (serviceName.equals("Child_Bfedy2DdzService")) {
			gd = new float[]{3.2f, 90f, 1.6f, 9f, 50f, 35f};
			cardWidth = 8.6f * widthScale;
			heightLayout = 1030;
			doubleAdapt = 1.36f;
			doubleCard = 1.16f;
			diGraph = 8f;
			doubleDai = 2.56f;
			widthOffset = 36;
			heightOffset = 28;
			yStyle = 280;
			tableHeight = 155;
			rising = 63;
			divisionThreshold = 60;


		} else if (serviceName.equals("Child_BfedyDdz3Service")) {
			gd = new float[]{3.2f, 90f, 1.6f, 9f, 50f, 35f};
			cardWidth = 8.6f * widthScale;
			doubleAdapt = 1.397f;
			doubleCard = 1.16f;
			diGraph = 7.1f;
			doubleDai = 2.4f;
			divisionThreshold = 60;
			// Three aspect bands: above 2.2, 2.0 to 2.2, and below 2.0. A 2400 by 1080 shot (ratio
			// about 2.22) takes the first, where cardWidth is a fixed 7.5 not scaled by widthScale
			// and divisionThreshold rises from 60 to 63.
			if (screenScale > 2.2) {
				cardWidth = 7.5f;
				heightLayout = 1130;
				widthOffset = 46;
				heightOffset = 40;
				divisionThreshold = 63;
			} else if (screenScale >= 2.0f) {
				cardWidth = 7.8f * widthScale;
				heightLayout = 1080;
				widthOffset = 44;
				heightOffset = 35;
			} else {
				heightLayout = 1050;
				widthOffset = 35;
				heightOffset = 30;
			}
			yStyle = 300;
			tableHeight = 155;
			rising = 63;
		} else if (serviceName.equals("Child_Bflybh_DdzService")) {
			gd = new float[]{3.2f, 36f, 1.7f, 8.4f, 55f, 40f};
			doubleAdapt = 1.44f;
			doubleCard = 1.18f;
			diGraph = 6.72f;
			doubleDai = 2.4f;
			if (screenScale >= 2.0f) {
				cardWidth = 7.3f * widthScale;
				heightLayout = 1120;
				widthOffset = 49;
			} else {
				// Below ratio 2.0, cardWidth is fixed at 8.5 and not multiplied by widthScale.
				cardWidth = 8.5f;
				heightLayout = 1050;
				widthOffset = 40;
				heightOffset = 32;
			}

			yStyle = 320;
			tableHeight = 155;
			rising = 53;
			divisionThreshold = 73;

		} else if (serviceName.equals("Child_Bflyrsmj_DdzService")) {
			gd = new float[]{3.2f, 36f, 1.7f, 8f, 55f, 36f};
			cardWidth = 8.5f * widthScale;
			heightLayout = 1050;
			doubleAdapt = 1.44f;
			doubleCard = 1.18f;
			diGraph = 6.72f;
			doubleDai = 2.4f;
			if (screenScale >= 2.0f) {
				heightLayout = 1120;
				widthOffset = 49;
			} else {
				widthOffset = 40;
				heightOffset = 32;
			}
			yStyle = 320;
			tableHeight = 155;
			rising = 53;
			divisionThreshold = 73;


		}else if(serviceName.equals("Child_BfedyEdyService")){
				gd = new float[]{3.5f, 0, 1.6f, 8, 60, 40};
				cardWidth = 8.2f * widthScale;
				doubleAdapt = 1.41f;
				doubleCard = 1.18f;
				diGraph = 5f;
				doubleDai = 1.8f;
				widthOffset = 47;
				heightOffset = 47;
				yStyle = 423;
				tableHeight = 150;
				rising = 53;
				divisionThreshold = 64;
				// Checked from the widest ratio down, so a ratio above 2.2 gets 69 rather than 68;
				// ratios of 2.1 and below keep 64.
				if (screenScale>2.2){
					divisionThreshold = 69;
				}else if (screenScale>2.1){
					divisionThreshold = 68;
				}
		} else {
			// Unknown names reach here; the dispatch below has no matching case for them, so these
			// values go nowhere.
			heightLayout = 0;
			heightOffset = 0;
		}

		// Applied after every branch, so the wide Child_BfedyDdz3Service case drops from 1130 to
		// 1090 when the mode is 1.
		if (MyApp.layoutMode == 1) {
			heightLayout = heightLayout - 40;
		}
		// The substring test matches Child_BfedyDdzService, Child_BfedyDdzErService and
		// Child_BfedyDdz3Service; Child_Bfedy2DdzService and Child_BfedyEdyService do not match
		// and get 16.
		int pop = serviceName.contains("Child_BfedyDdz")?30:16;

		// pop sits at index 4 of this seven-entry array, and the other entries are the same for
		// every service.
		int[] outImg = new int[]{0, 0, 170, 180, pop, 255, 1};
		// Each cast relies on the name matching the object's real class, and a mismatched pair
		// throws ClassCastException. Every call passes bmpY before bmpX, with literal zeros in the
		// fourth and sixth slots.
		if (serviceName.equals("Child_BfedyDdzService")) {
			((Child_BfedyDdzService) service).setRegionLayout(bmpY, bmpX, doubleAdapt, 0, doubleCard, 0,
					cardWidth, diGraph, doubleDai,
					widthOffset, heightOffset, yStyle, tableHeight,
					rising, heightLayout, divisionThreshold, outImg
					, gd);
		} else if (serviceName.equals("Child_BfedyDdzErService")) {
			((Child_BfedyDdzErService) service).setRegionLayout(bmpY, bmpX, doubleAdapt, 0, doubleCard, 0,
					cardWidth, diGraph, doubleDai,
					widthOffset, heightOffset, yStyle, tableHeight,
					rising, heightLayout, divisionThreshold, outImg
					, gd);

		} else if (serviceName.equals("Child_Bfedy2DdzService")) {
			((Child_Bfedy2DdzService) service).setRegionLayout(bmpY, bmpX, doubleAdapt, 0, doubleCard, 0,
					cardWidth, diGraph, doubleDai,
					widthOffset, heightOffset, yStyle, tableHeight,
					rising, heightLayout, divisionThreshold, outImg
					, gd);

		} else if (serviceName.equals("Child_BfedyDdz3Service")) {
			((Child_BfedyDdz3Service) service).setRegionLayout(bmpY, bmpX, doubleAdapt, 0, doubleCard, 0,
					cardWidth, diGraph, doubleDai,
					widthOffset, heightOffset, yStyle, tableHeight,
					rising, heightLayout, divisionThreshold, outImg
					, gd);
		} else if (serviceName.equals("Child_Bflybh_DdzService")) {
			((Child_Bflybh_DdzService) service).setRegionLayout(bmpY, bmpX, doubleAdapt, 0, doubleCard, 0,
					cardWidth, diGraph, doubleDai,
					widthOffset, heightOffset, yStyle, tableHeight,
					rising, heightLayout, divisionThreshold, outImg
					, gd);
		} else if (serviceName.equals("Child_Bflyrsmj_DdzService")) {
			((Child_Bflyrsmj_DdzService) service).setRegionLayout(bmpY, bmpX, doubleAdapt, 0, doubleCard, 0,
					cardWidth, diGraph, doubleDai,
					widthOffset, heightOffset, yStyle, tableHeight,
					rising, heightLayout, divisionThreshold, outImg
					, gd);
		}else if (serviceName.equals("Child_BfedyEdyService")) {
			((Child_BfedyEdyService) service).setRegionLayout(bmpY, bmpX, doubleAdapt, 0, doubleCard, 0,
					cardWidth, diGraph, doubleDai,
					widthOffset, heightOffset, yStyle, tableHeight,
					rising, heightLayout, divisionThreshold, outImg
					, gd);
		}

	}
}
