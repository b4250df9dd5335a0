/*
 * Polls a shared frame queue, crops each frame to the played-card area, thresholds it in HSV
 * through a native call, and finds outer contours that are big enough to be played cards. Each
 * accepted contour is routed by its centroid x to a left, right or, when isContons is set, middle
 * slot. There it is trimmed on the right, compared with the last image in that slot, flattened
 * from two card rows into one strip and offered to the matching output queue. The constructor
 * fixes the trims by service name, setPram supplies the virH scale and the card ratios, and run
 * only loops while setLandscape(true) is in force. The last image and repeat count of each slot
 * persist across frames on this one instance.
 */
package com.ixtazo.mn.yhp.thread.crop2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardRegionThread implements Runnable {
	/**
	 * These static queues are shared with other threads through BitmapQueues; run() takes frames
	 * from outQueue under its lock, and saveSideImg offers finished strips to the left, right and
	 * pop queues.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue; // 公出牌缓冲区
	// 提取左右出牌的图片的队列
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue; // 搓牌
	private String logTag = "截取出牌区域线程";
	private String serviceName = ""; // 服务的类名
	private boolean landscape = false; // 是否横屏
	// 拼接图片工具
	private ImageComparator stitcher = new ImageComparator();
	/**
	 * Seven HSV bounds passed in order to the native threshold call; setPram stores the caller's
	 * array itself.
	 */
	private int[] HSV_range = new int[7];
	private double ratioL = 0;
	/**
	 * Scale factor applied to every pixel constant in this class, e.g. with virH 1.5 the minimum
	 * contour width of 50 becomes 75 px.
	 */
	private double virH = 0; // 尺寸缩放系数
	private float ROI_Left = (float) 0;
	private float ROI_Right = (float) 0;
	private float ROI_top = (float) 0;
	private float ROI_bottom = (float) 0;
	private float ROI_startY = (float) 0;
	private float ROI_startX = (float) 0;
	private float ROI_endY = (float) 0;
	private float Card_relatio201w = (float) 0;
	private float Card_relatio202h = (float) 0;
	private float Card_full_Wmin = (float) 0;
	private float Card_cutX = (float) 0.;
	private float Card_cutY = (float) 0;
	/**
	 * A similarity at or above this value counts as the same image and increments the slot's
	 * repeat count instead of replacing the stored image.
	 */
	private double sameThreshold = 0.99994;// 判定两张图片相同的相似系数
	private int dowColor = 0xe6e4e3; // 填充颜色
	/**
	 * Set in setPram as virH times a per-service constant, e.g. 45 × 2.0 = 90 px; names matching
	 * no branch keep 0, so no right trim happens.
	 */
	private int cutDow = 0;// cutDow 右侧裁剪掉的灰色区域垂直条
	/**
	 * cutH and cutTop are unscaled units, multiplied by virH in ScanContours before trimming the
	 * card crop.
	 */
	private int cutH = 1; // 裁剪掉左边区域的宽度
	private Bitmap queueImgL = null;
	/**
	 * Reset to 0 when a new image arrives; only counts 0 to 14 let a strip be queued, so an
	 * unchanged area stops being sent after 15 offers in a row.
	 */
	private int xyleveCountL = 0; // 连续相同图片的个数
	private Bitmap queueImgR = null;
	private int xyleveCountR = 0; // 连续相同图片的个数
	private Bitmap queuePopImg = null; // 搓牌区域的最后一张
	private int xyleveCountPop = 0; // 搓牌区域连续相同图片的个数
	/**
	 * Only when true are contours in the middle band sent to the pop slot; the constructor sets it
	 * for a single service name.
	 */
	private boolean isContons = false;// 搓牌区域
	private int cutTop = 0; // 裁剪掉上面的区域高度:后面乘以virH
	private CopencvUtil util = new CopencvUtil();
	private BitmapEdgeScanner BmpTool;
	private GameServiceBridge iRecyId;

	/**
	 * The else-if chain is checked in order, so exact names are matched before the contains
	 * checks; e.g. "Child_GgPdkService" gets cutTop 1 and cutH 2, while any unlisted name gets
	 * cutTop 3 with cutH left at 1.
	 */
	public CardRegionThread(Context context, Service ser) {
		this.serviceName = ServiceStopper2.getContextSimpleName(context);// 得到 子服务名字 不带包名路径
		BmpTool = new BitmapEdgeScanner();
		iRecyId = new GameServiceBridge(context, ser);
		if (this.serviceName.equals("ChildWxhlDdzService") || this.serviceName.equals("Child_TyDdzService")) {
			this.cutTop = 2;
		} else if (this.serviceName.equals("Child_HnPdkService") || this.serviceName.equals("Child_DlPdkService")
				|| this.serviceName.equals("Child_TtDdzService") || this.serviceName.equals("Child_WxTtDdzService")
				|| this.serviceName.equals("Child_WlDdzService") || this.serviceName.equals("Child_WlPdkService")
				|| this.serviceName.equals("Child_WxJjDdzService")) {
			this.cutTop = 1;
		} else if (this.serviceName.equals("Child_TcyPdkService") || this.serviceName.equals("Child_TcyDdzService")) {
			this.cutTop = 0;
			this.cutH = 2;
		} else if (this.serviceName.contains("Child_Gg")) {

			this.cutTop = 1;
			this.cutH = 2;
		} else if (this.serviceName.contains("Child_JjDdzService")) {
			this.cutTop = 1;
		} else {
			this.cutTop = 3;
		}
		if (this.serviceName.equals("ChildErDdzService"))
			this.isContons = true;
		// dowColor is the background colour that the edge scans in appendCroppedSegment look for.
		if (this.serviceName.equals("Child_TtDdzService"))
			this.dowColor = 0xebebeb; // 填充颜色
	}

	/**
	 * CardHeightRatioH is stored as Card_cutX (first-row height) and Card_relatio202w as Card_cutY
	 * (second-row start); both are scaled by virH in appendCroppedSegment.
	 */
	public void setPram(double virH, double ratioL, float ROI_Left, float ROI_Right, float ROI_bottom, float ROI_top,
			float ROI_startY, float ROI_startX, float ROI_endY, float CardHeightRatioH, float CardWidthMin,
			float card_relatio201w, float Card_relatio202h, float Card_relatio202w, int[] HSV_Temp) {
		this.virH = virH;
		this.ratioL = ratioL;
		this.ROI_Left = ROI_Left;
		this.ROI_Right = ROI_Right;
		this.ROI_bottom = ROI_bottom;
		this.ROI_top = ROI_top;
		this.ROI_startY = ROI_startY;
		this.ROI_startX = ROI_startX;
		this.ROI_endY = ROI_endY;
		this.Card_cutX = CardHeightRatioH;
		this.Card_full_Wmin = CardWidthMin;// 卡牌最短的宽度距离
		this.Card_relatio201w = card_relatio201w;
		this.Card_relatio202h = Card_relatio202h;
		this.Card_cutY = Card_relatio202w;
		this.HSV_range = HSV_Temp;
		System.out.println("ThreadReadT=" + "virH=" + virH);
		// The first matching branch wins, and names matching none keep the previous cutDow; e.g.
		// "Child_WlDdzService" hits contains("Child_Wl") and gets 74 × virH, which is 111 px at
		// virH 1.5.
		if (this.serviceName.equals("child_QqHlddzService")) {
			this.cutDow = (int) (virH * 45.);
		} else if (this.serviceName.equals("Child_XlDdzService") || this.serviceName.equals("Child_WxTtDdzService")) {
			this.cutDow = (int) (virH * 50.);
		} else if (this.serviceName.equals("ChildWxhlDdzService")) {
			this.cutDow = (int) (virH * 54.);
		} else if (this.serviceName.equals("Child_TtDdzService") || this.serviceName.equals("Child_WxJjDdzService")) {
			this.cutDow = (int) (virH * 42.);
		} else if (this.serviceName.contains("Child_Wl")) {
			this.cutDow = (int) (virH * 74.);
		} else if (this.serviceName.contains("ChildDdz") || this.serviceName.contains("ChildSdDdz")
				|| this.serviceName.contains("ChildHlDdz") || this.serviceName.contains("ChildLzDdz")) {
			this.cutDow = (int) (virH * 44.0f);
		} else if (this.serviceName.contains("Child_DlPdk")) {

			this.cutDow = (int) (virH * 32.0f);
		} else if (this.serviceName.contains("Child_Tcy")) {
			this.cutDow = (int) (virH * 47);
		} else if (this.serviceName.contains("Child_GgDdz")) {
			this.cutDow = (int) (virH * 55);
		} else if (this.serviceName.contains("ChildErDdzService")) {
			this.cutDow = (int) (virH * 60.);
		}

	}

	// 读取出牌区域
	public void ReadOut(Bitmap bmp, float TopRatioA, float LRightRatioB, float RLeftRatioC, String title) {
		long timestart = System.currentTimeMillis();
		Bitmap inImage = null;// 出牌区域所在的工作图像
		// For this one service, RLeftRatioC and the 0 trade argument positions in the crop call.
		if (this.serviceName.equals("ChildPdkErService")) {
			inImage = BmpTool.cropByRatio(bmp, 0, TopRatioA, RLeftRatioC, LRightRatioB); // 截取工作区域
		} else {
			inImage = BmpTool.cropByRatio(bmp, RLeftRatioC, TopRatioA, 0, LRightRatioB); // 截取工作区域
		}

		Mat src = MatBitmapConverter.toMat(inImage); // 把工作区域转换为 OpenCv 的 MAT 图片结构
		Mat dest = new Mat(); // 创建新的 MAT 结构，用于存放处理结果
		// Only the "out" title fills dest; all three branches make the same native call, and any
		// other title leaves dest empty so the reset branch below runs.
		if (title.equals("out")) { // 如果是公共区域，则用公共处理
			if (this.serviceName.equals("child_QqHlddzService")) {

				this.util.jniImageOutHsvCom(src.getNativeObjAddr(), dest.getNativeObjAddr(), HSV_range[0], HSV_range[1], HSV_range[2], HSV_range[3],
						HSV_range[4], HSV_range[5], HSV_range[6]);
			} else if (serviceName.equals("ChildSdDdzService") || serviceName.equals("ChildLzDdzService")
					|| this.serviceName.equals("Child_JjDdzService") || serviceName.equals("ChildHlDdzService")
					|| serviceName.equals("ChildPdkService") || serviceName.equals("ChildPdkErService")
					|| serviceName.equals("ChildErDdzService")) {
				this.util.jniImageOutHsvCom(src.getNativeObjAddr(), dest.getNativeObjAddr(), HSV_range[0], HSV_range[1], HSV_range[2], HSV_range[3],
						HSV_range[4], HSV_range[5], HSV_range[6]);
			} else {
				this.util.jniImageOutHsvCom(src.getNativeObjAddr(), dest.getNativeObjAddr(), HSV_range[0], HSV_range[1], HSV_range[2], HSV_range[3],
						HSV_range[4], HSV_range[5], HSV_range[6]);
			}
		}

		// An empty result resets all three repeat counts, but the stored slot images are kept for
		// the next comparison.
		if (dest.cols() > 0 && dest.rows() > 0) { // 判断处理后的图像是否有效

			ScanContours(dest, inImage, title); // 用轮廓检测，把区域识别出来

		} else { // 如果区域无效 清空计数，方便再次接收。
			this.xyleveCountL = 0;
			this.xyleveCountR = 0;
			this.xyleveCountPop = 0;
		}

		// 释放内存
		inImage.recycle();
		// When dest is non-empty, ScanContours releases it and also hands inImage to
		// recycleBitmap.
		src.release();

	}

	//查找轮廓
	public void ScanContours(Mat srchBinary, Bitmap inImage, String title) {
		try {
			long timestart = System.currentTimeMillis();
			Mat srchRgb = new Mat(); // 保存区域的彩色图片

			Utils.bitmapToMat(inImage, srchRgb);

			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();// 存放单独的轮廓点坐标
			Mat hierarchy = new Mat();
			Imgproc.findContours(srchBinary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				int contourIdx = 0;
				for (MatOfPoint c : contours) {
					// contourIdx is incremented before use, so contourIdx - 1 is the index of c in
					// contours for boundingRect and drawContours.
					contourIdx++;

					Moments calculateContour = Imgproc.moments(c);// 计算轮廓的矩
					double s = calculateContour.m00;// 轮廓面积
					// The area limit of 1300 px is not scaled by virH; it also keeps m00 nonzero
					// for the centroid division below.
					if (s > 1300) { // 过滤太小的轮廓
						int contourWH = (int) (calculateContour.m10 / calculateContour.m00);// 轮廓质心的x坐标
						Rect boundRect = Imgproc.boundingRect(contours.get(contourIdx - 1));
						if (title.equals("out")) { // 如果是公出牌区域的
							Rect boundRect1 = boundRect;
							// The first size gate is 50 × 65 units scaled by virH; smaller shapes
							// are skipped before any per-service test.
							if ((boundRect1.width > this.virH * 50.0)
									&& boundRect1.height > this.virH * 65.0) {
								Scalar color = new Scalar(255, 255, 255);
								// Filling the contour white in the binary mask gives the later
								// carBinary crop a solid card shape for the edge scans.
								Imgproc.drawContours(srchBinary, contours, contourIdx - 1, color, Imgproc.FILLED);

								// Each service accepts a contour either inside a fixed size window
								// scaled by virH or by the ratio test; e.g. with 900 columns and
								// Card_relatio201w 6, the ratio test needs width > 150 and height
								// > Card_relatio202h × virH.
								boolean isPlayedCard = false;
								if (this.serviceName.equals("Child_DlPdkService")
										|| this.serviceName.equals("Child_WxJjDdzService")) {
									isPlayedCard = (boundRect1.width > 70. * this.virH
											&& boundRect1.height > 85. * this.virH && boundRect1.height < 155. * this.virH)
											|| (boundRect1.width > srchBinary.cols() / this.Card_relatio201w
													&& boundRect1.height > this.Card_relatio202h * this.virH); // 防止卡片被切割成两半，过滤掉较小的部分；
								} else if (this.serviceName.equals("Child_HnPdkService")
										|| this.serviceName.equals("Child_TtDdzService")
										|| this.serviceName.equals("Child_WxTtDdzService")
										|| this.serviceName.equals("Child_TcyDdzService")) {
									isPlayedCard = (boundRect1.width > 60. * this.virH
											&& boundRect1.height > 80. * this.virH && boundRect1.height < 155. * this.virH)
											|| (boundRect1.width > srchBinary.cols() / this.Card_relatio201w
													&& boundRect1.height > this.Card_relatio202h * this.virH);
								} else if (this.serviceName.equals("child_QqHlddzService")) {
									isPlayedCard = (boundRect1.width > 60. * this.virH
											&& boundRect1.height > 80. * this.virH && boundRect1.height < 150. * this.virH)
											|| (boundRect1.width > srchBinary.cols() / this.Card_relatio201w
													&& boundRect1.height > this.Card_relatio202h * this.virH);
								} else if (this.serviceName.equals("Child_TyDdzService") || this.serviceName.equals("Child_XlDdzService")) {
									isPlayedCard = (boundRect1.width > 70. * this.virH
											&& boundRect1.height > 100. * this.virH && boundRect1.height < 155. * this.virH)
											|| (boundRect1.width > srchBinary.cols() / this.Card_relatio201w
													&& boundRect1.height > this.Card_relatio202h * this.virH);
								} else if (this.serviceName.equals("Child_GgPdkService")) {
									isPlayedCard = (boundRect1.width > 60. * this.virH
											&& boundRect1.height > 75. * this.virH && boundRect1.height < 155. * this.virH)
											|| (boundRect1.width > srchBinary.cols() / this.Card_relatio201w
													&& boundRect1.height > this.Card_relatio202h * this.virH);
								} else if (this.serviceName.equals("Child_JjDdzService")) {
									// This branch and the next multiply Card_relatio201w by virH
									// instead of dividing the column count by it.
									boolean T1 = (boundRect1.width > 70. * this.virH
											&& boundRect1.height > 110. * this.virH && boundRect1.height < 140. * this.virH);
									boolean T2 = (boundRect1.width > this.Card_relatio201w * this.virH
											&& boundRect1.height > this.Card_relatio202h * this.virH);
									if (T1 || T2) {
										isPlayedCard = true;
									}
								} else if (this.serviceName.equals("ChildSdDdzService") || this.serviceName.equals("ChildLzDdzService") || this.serviceName.equals("ChildHlDdzService")) {
									// 顶部贴边且位置像底牌的区域不算出牌
									boolean T3 = boundRect1.y == 0
											&& ((boundRect1.x > (srchBinary.cols() / 5)) && (boundRect1.x < (srchBinary.cols() / 1.4)) || boundRect1.x == 0 || boundRect1.x + boundRect1.width == srchBinary.cols())
											&& (boundRect1.width < 140. * this.virH);
									if (T3) {
										Log.e("底牌误记_3：x=" + boundRect1.x, "y=" + boundRect1.y + ",w=" + boundRect1.width
												+ ",h=" + boundRect1.height);
									} else {
										boolean T1 = (boundRect1.width > 70. * this.virH
												&& boundRect1.height > 110. * this.virH && boundRect1.height < 155. * this.virH);
										boolean T2 = (boundRect1.width > this.Card_relatio201w * this.virH
												&& boundRect1.height > this.Card_relatio202h * this.virH);
										if (T1 || T2) {
											isPlayedCard = true;
										}
									}
								} else if (this.serviceName.equals("Child_WlDdzService") || this.serviceName.equals("Child_WlDdzWxService")) {
									// 位置像底牌的区域不算出牌
									boolean T3 = boundRect1.y > (srchBinary.rows() / 15)
											&& ((boundRect1.x > (srchBinary.cols() / 5)) && (boundRect1.x < (srchBinary.cols() / 1.4)) || boundRect1.x == 0 || boundRect1.x + boundRect1.width == srchBinary.cols())
											&& (boundRect1.width < 140. * this.virH);// 底牌
									if (T3) {
										Log.e("底牌误记_3：x=" + boundRect1.x, "y=" + boundRect1.y + ",w=" + boundRect1.width
												+ ",h=" + boundRect1.height + ",h1=" + srchBinary.rows());
									} else {
										isPlayedCard = (boundRect1.width > 95. * this.virH
												&& boundRect1.height > 130. * this.virH && boundRect1.height < 190. * this.virH)
												|| (boundRect1.width > srchBinary.cols() / this.Card_relatio201w
														&& boundRect1.height > this.Card_relatio202h * this.virH);
									}
								} else if (this.serviceName.contains("Child_Dtmj")) {
									// Here the ratio test compares width with Card_relatio201w
									// itself, without column count or virH.
									boolean T1 = (boundRect1.width > 76. * this.virH
											&& boundRect1.height > 112. * this.virH
											&& boundRect1.height < 135. * this.virH)
											|| (boundRect1.width > this.Card_relatio201w
													&& boundRect1.height > this.Card_relatio202h * this.virH);

									if (T1) {
										isPlayedCard = true;
									}
								} else {
									boolean T1 = (boundRect1.width > 85. * this.virH
											&& boundRect1.height > 114. * this.virH && boundRect1.height < 160. * this.virH)
											|| (boundRect1.width > srchBinary.cols() / this.Card_relatio201w
													&& boundRect1.height > this.Card_relatio202h * this.virH);// 防止卡片被切割成两半，过滤掉较小的部分
									if (T1) {
										isPlayedCard = true;
									}
								}

								// The trim values are truncated after scaling, e.g. cutTop 3 at
								// virH 1.5 gives 4 px from the top, and cutH comes off the left
								// edge and the width.
								if (isPlayedCard) {
									int cutTop = (int) (this.cutTop * this.virH);
									int cutH = (int) (this.cutH * this.virH);
									Rect roi = new Rect(boundRect1.x + cutH, boundRect1.y + cutTop, boundRect1.width - cutH, boundRect1.height - cutTop);// 去掉左边和顶部的边缘

									Mat carRgb = new Mat(srchRgb, roi); // 把图片裁剪出来
									Mat carBinary = new Mat(srchBinary, roi);
									// With 1200 columns, a centroid x above 666 goes right, below
									// 500 goes left, and anything in between is used only when
									// isContons is set.
									if ((double) contourWH > (double) (srchBinary.cols() / 1.8)) { // 质心x > 图像宽度除以1.8
										this.saveSideImg(carRgb, "right", carBinary);
									} else if ((double) contourWH < (double) (srchBinary.cols() / 2.4)) { // 质心x < 图像宽度除以2.4
										this.saveSideImg(carRgb, "left", carBinary);
									} else {
										if (this.isContons) {
											this.saveSideImg(carRgb, "pop", carBinary);
										}
									}
									carRgb.release();
								}
							}
						}
					}
				}
			}

			// 释放内存
			srchRgb.release();
			hierarchy.release();
			srchBinary.release();
			iRecyId.recycleBitmap(inImage);// 释放BMP
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void saveSideImg(Mat src, String FullTitle, Mat carBinary) {// 保存轮廓图像
		int cutLeft = this.cutDow;
		// The right trim applies only if more than 10 px would remain, and for Child_Wl names
		// crops narrower than 100 × virH keep their full width.
		if (cutLeft > 0 && src.cols() - cutLeft > 10) {
			boolean cutboo = true;
			if (this.serviceName.contains("Child_Wl")) {
				if (src.cols() < (double) 100 * this.virH) {
					cutboo = false;
				}
			}
			if (cutboo) {
				// Colour and mask are cut with the same rectangle so that mask columns still line
				// up with the colour image for the edge scans.
				Rect roi2 = new Rect(0, 0, src.cols() - cutLeft, src.rows());
				src = new Mat(src, roi2); // 把图片裁剪出来
				carBinary = new Mat(carBinary, roi2);
			}

		}

		// The colour bitmap is used for the similarity check and as the output strip, and the mask
		// bitmap is used only for the edge scans.
		Bitmap Rgb565 = MatBitmapConverter.toBitmapRgb565(src); // 转换为 Bitmap
		Bitmap singleImg = MatBitmapConverter.toBitmapRgb565(carBinary);
		double queueImgRate2 = 0.0;
		// Crops 10 px wide or narrower are ignored entirely: no slot image, count or queue is
		// changed.
		if (Rgb565.getWidth() > 10) {
			if (FullTitle.equals("left")) {
				// The first image in a slot is stored with similarity 0; later ones either replace
				// it, if below sameThreshold, or only bump the count.
				if (this.queueImgL != null) {
					// 与上一张图片对比，得到相似系数
					queueImgRate2 = this.stitcher.similarityExact(Rgb565, this.queueImgL);
					if (queueImgRate2 < sameThreshold) { // 不符合系数，说明是新的一张图像，保存下来
						this.queueImgL = Rgb565;
						this.xyleveCountL = 0;
					} else {
						this.xyleveCountL++; // 相同的图片就累加
					}
				} else {
					this.queueImgL = Rgb565;

					this.xyleveCountL = 0;
				}
			} else if (FullTitle.equals("right")) {
				if (this.queueImgR != null) {
					// 与上一张图片对比，得到相似系数
					queueImgRate2 = this.stitcher.similarityExact(Rgb565, this.queueImgR);
					if (queueImgRate2 < sameThreshold) { // 不符合系数，说明是新的一张图像，保存下来
						this.queueImgR = Rgb565;
						this.xyleveCountR = 0;
					} else {
						this.xyleveCountR++; // 相同的图片就累加
					}
				} else {
					this.queueImgR = Rgb565;
					this.xyleveCountR = 0;
				}
			} else {
				if (FullTitle.equals("pop")) {
					if (this.queuePopImg != null) {
						// 与上一张图片对比，得到相似系数
						queueImgRate2 = this.stitcher.similarityExact(Rgb565, this.queuePopImg);
						if (queueImgRate2 < sameThreshold) { // 不符合系数，说明是新的一张图像，保存下来
							this.queuePopImg = Rgb565;
							this.xyleveCountPop = 0;
						} else {
							this.xyleveCountPop++; // 相同的图片就累加
						}
					} else {
						this.queuePopImg = Rgb565;
						this.xyleveCountPop = 0;
					}

				}
			}
			// A strip is built only when similarity exceeds 0.8, so the first image of a slot and
			// very different images are not sent on that frame; they become the reference that the
			// next frame is compared with.
			if (queueImgRate2 > 0.8) {

				// Example: Card_relatio202h 120 at virH 1.5 gives (125 × 1.5) = 187 px, which the
				// crop must exceed in height before a second row is appended.
				int KeepImgHigh = (int) ((this.Card_relatio202h + 5.0F) * this.virH); // 卡牌高度加 5像素
				Bitmap patchImg = this.appendCroppedSegment(Rgb565, KeepImgHigh, this.dowColor, singleImg, this.cutDow);
				if (patchImg != null) { // 图片裁剪有效
					if (FullTitle.equals("left")) {
						// Counts 0 to 14 pass, so an unchanged area is offered at most 15 times in
						// a row before it stops being queued.
						if (this.xyleveCountL < 15 && this.xyleveCountL > -1) {
							leftQueue.offer(patchImg);
						}

					} else if (FullTitle.equals("right")) {
						if (this.xyleveCountR < 15 && this.xyleveCountR > -1) {
							rightQueue.offer(patchImg);
						}

					} else {
						if (FullTitle.equals("pop")) {
							if (this.xyleveCountPop < 15 && this.xyleveCountPop > -1) {
								popQueue.offer(patchImg);
							}

						}
					}
				}

			}
			// Only the mask is recycled here, because Rgb565 may now be held as the slot's
			// reference image.
			singleImg.recycle();
		}
	}

	//截取第一排区域，并拼接第二排的出牌区域
	public Bitmap appendCroppedSegment(Bitmap src, int KeepImgHigh, int colorB, Bitmap singleImg, int cutDow) {
		// 图片右侧去掉两个像素
		Bitmap readysrcImg = BmpTool.cropRect(src, 0, 0, src.getWidth() - 2, (int) (this.Card_cutX * this.virH));
		boolean cutboo;
		// For most services the crop must be wider than six minimum card widths, e.g.
		// Card_full_Wmin 30 at virH 1.5 needs more than 270 px; two services need only one.
		if (this.serviceName.equals("ChildPdkErService") || this.serviceName.equals("Child_GgPdkService")) {
			cutboo = src.getHeight() > KeepImgHigh && src.getWidth() > this.Card_full_Wmin * this.virH;
		} else {
			// 必须高于第一排区域，宽度大于6张卡
			cutboo = src.getHeight() > KeepImgHigh && src.getWidth() > this.Card_full_Wmin * this.virH * 6;
		}
		if (readysrcImg != null && cutboo) {
			// h is the row where the second row starts; the edge scans read the mask at that row
			// for colours other than colorB.
			int h = (int) (this.Card_cutY * this.virH);
			int startX;
			int endX;
			if (this.serviceName.equals("ChildSdDdzService") || this.serviceName.equals("ChildLzDdzService")
					|| this.serviceName.equals("Child_JjDdzService") || this.serviceName.equals("ChildHlDdzService")
					|| this.serviceName.equals("ChildPdkService") || this.serviceName.equals("ChildPdkErService")
					|| this.serviceName.equals("ChildErDdzService")) {
				// For these services only the right edge is searched and startX is fixed at 1; an
				// edge within 2 px of the width sets the local cutDow to 2, so X2 below equals
				// endX.
				endX = BmpTool.findRightEdgeOffset2(singleImg, colorB, h);
				if (endX >= src.getWidth() - 2) {
					cutDow = 2;
				}
				startX = 1;
			} else if (this.serviceName.contains("Child_Dtmj")) {
				endX = BmpTool.findRightEdgeOffset2(singleImg, colorB, h);
				if (endX >= src.getWidth() - 2) {
					cutDow = 2;
				}
				startX = 1;
			} else {
				startX = BmpTool.findLeftEdge(singleImg, colorB, h);
				endX = BmpTool.findRightEdge(singleImg, colorB, h);
			}
			System.out.println("第二排：" + startX + "," + endX + "," + h + ",imgw=" + src.getWidth() + ",ingh=" + src.getHeight()
					+ ",cutW=" + cutDow);
			// 右边缘为 0 说明不需要截取；区域太窄也不截取
			if (startX >= 0 && endX != 0 && endX - startX > (int) (this.Card_full_Wmin * this.virH)) {
				// Example: endX 500 with cutDow 90 gives X2 = 412, which drops the trimmed grey
				// strip on the right of the second row.
				int X2 = endX - cutDow + 2;
				if (X2 > 0) {
					Bitmap readyImg;
					if (this.serviceName.equals("child_QqHlddzService")) {
						readyImg = BmpTool.cropRect(src, startX, h, endX, h + (int) (this.Card_cutX * this.virH));
					} else {
						readyImg = BmpTool.cropRect(src, startX, h, X2, h + (int) (this.Card_cutX * this.virH));
					}

					// The second row is joined to the right of the first; if no second row
					// qualifies, the first-row crop is returned alone.
					readysrcImg = this.stitcher.concatHorizontal(readysrcImg, readyImg);
					iRecyId.recycleBitmap(readyImg); // 释放BMP
				}
			}
		}

		return readysrcImg;
	}

	/**
	 * 设置是否横屏
	 *
	 * @param isLandscape
	 */
	public void setLandscape(boolean isLandscape) {
		// This flag also drives run(): setting it false ends the loop after the current pass.
		this.landscape = isLandscape;
		Log.e(this.logTag, "isLandscape=" + isLandscape);

	}

	@Override
	public void run() {
		// Every 30 ms the queue size is checked, then checked again under the lock, because other
		// threads may change the queue between the two checks.
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		Bitmap bitmap = null;
		try {
			while (this.landscape) {
				long startTime = System.currentTimeMillis();
				Thread.sleep(30);
				// 公出牌轮询
				if (outQueue.size() > 0) {
					synchronized (outQueue) {
						if (outQueue.size() > 0) {
							// The frame is peeked rather than polled, so it stays at the head of
							// the queue while ReadOut uses it; it is removed and recycled only
							// afterwards, even if ReadOut throws.
							bitmap = outQueue.peek();
							// 出牌区域
							try {
								this.ReadOut(bitmap, this.ROI_startX, this.ROI_endY, this.ROI_startY, "out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outQueue.poll();
							// 顺便回收
							iRecyId.recycleBitmap(bitmap);
						}
					}
				}

			}
		} catch (Exception e) {
			// Any exception escaping the loop, including an interrupt during sleep, ends the
			// thread after being printed.
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}

	}
}
