/*
 * Cuts the card strip out of captured screen frames and decides when it is worth recognising.
 * While the landscape flag is set, run() polls two shared queues every 38 ms. Each frame is
 * cropped by the ratios in CardBean, thresholded by a native HSV routine and scanned for outer
 * contours. The current mode in sub decides what a scan does. In "Havesp" mode a scan only watches
 * the strip's width and flips sub to "spcard" when it grows. In "spcard" mode a scan crops the
 * strip and passes it through a similarity filter into the queue that DealOcrThread reads.
 * setParams must run first, because while virH is zero the loop only logs.
 */
package com.ixtazo.mn.yhp.ocr.card.sp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardBean;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.capture6.ResultRouter;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpReader implements Runnable
{
	// SP按钮事件,原队列
	private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;
	// 手牌图片队列，交给识别线程
	private static Queue<Bitmap> recentFrames = BitmapQueues.selfQueue;
	private static Queue<Bitmap> extraQueue = BitmapQueues.extraQueue;
	private static Queue<Bitmap> spareQueue = BitmapQueues.spareQueue;
	private static Queue<Bitmap> selfPlayQueue = BitmapQueues.selfPlayQueue;
	/**
	 * Frames taken from this queue are processed in whatever mode sub holds at that moment, so
	 * earlier scans steer how they are handled.
	 */
	private static Queue<Bitmap> popQueue = BitmapQueues.spStateQueue;
	/**
	 * Set to 1 after a black-edge measurement and back to 0 whenever the service is not ready, so
	 * the native detection runs once per ready period.
	 */
	protected int blackEdgeCount = 0;
	private String className = "掼蛋手牌线程";
	/**
	 * The previous HSV crop, kept only to compare with the next one. This object owns it and
	 * recycles it when it is replaced.
	 */
	private Bitmap lastBitmap = null;
	/**
	 * Counts consecutive frames whose similarity reached threshold. After 6 such frames, new
	 * frames are no longer enqueued.
	 */
	private int unchangedCount = 0;
	private double threshold = 0.9999;// 相似度
	private String localServiceName =
																				"";
	private boolean isLandscape = false;
	private ImageComparator compareUtil = new ImageComparator();
	private CardBean sets = new CardBean();
	private int mSpOffset = 0;
	/**
	 * Current scan mode, either "Havesp" or "spcard". scanCards switches it and run() passes it to
	 * processSpRegion for popQueue frames.
	 */
	private String sub = "Havesp";
	private int spCount = 0;
	/**
	 * Scale factor read from the layout config. Every pixel limit in this class is multiplied by
	 * it, and 0 means setParams has not supplied it yet.
	 */
	private double virH = 0;
	/**
	 * Armed when the strip has widened past the last reference width. It is consumed once the
	 * width also exceeds spWidth*virH.
	 */
	private boolean isC = false;
	private int countD = 0;
	private String showLog = "";
	private String showLogD = "";
	private int spWidth = 0;
	private int spHeight = 0;
	/**
	 * Reference width of the last accepted strip contour. A later Havesp contour must exceed it by
	 * 20*virH to arm isC.
	 */
	private int spWidthT = 0;
	private int spX = 0;
	private int spY = 0;
	private int rowCount = 1;
	private int columnCount = 1;
	private int openBlackEdge = 0;
	/**
	 * Six bounds passed in order to the native HSV call, and only used for the service names
	 * listed in processSpRegion.
	 */
	private int[] hsvStr = new int[6];
	private int cardCput = 0;

	private CopencvUtil openCvUtils = new CopencvUtil();
	private BitmapEdgeScanner bitmapUtils = new BitmapEdgeScanner();
	private ResultRouter dealResultUtils;

	public SpReader(Context context, Service service){
		dealResultUtils = new ResultRouter(context, service);
		localServiceName = ServiceStopper2.getContextSimpleName(context);
		openBlackEdge = UpdatePrefs.getOpenBlack(context);
		// For this one service name the row and column counts are changed from their defaults of 1
		// and 1.
		if (localServiceName.equals("Child_FhMkService"))
		{
			rowCount = 0;
			columnCount = 2;
		}
		//初始化颜色值
		initHsvStr();
	}
	public void initHsvStr(){
		// One service name gets its own bound set. Every other service uses the second array.
		if (localServiceName.equals("Child_TrxxylSrDdzService"))
		{
			hsvStr = new int[]
			{ 0, 0, 160, 180, 35, 255 };
		}
		else
		{
			hsvStr = new int[]
			{ 0, 0, 170, 180, 30, 255 };
		}
	}
	
	/**
	 * 裁剪sp区域并按模式做hsv处理
	 *
	 * @param bitmap
	 *            整体bitmap
	 * @param subcontrary
	 *            处理模式，spcard 或 Havesp
	 */
	public void processSpRegion(Bitmap bitmap,
			float partition, float olds, float endHeight, float xishu,
			String subcontrary)
	{
		long t = System.currentTimeMillis();
		Bitmap newBitmap ;
		// Both "spcard" and "Havesp" contain "sp", so both modes use cropByRatio, and
		// cropByRatioAlt is reached only for a mode string without "sp".
		if (subcontrary.contains("sp")) {
			newBitmap = bitmapUtils.cropByRatio(
					bitmap, endHeight, partition,
					xishu, olds);
		} else {
			newBitmap = bitmapUtils.cropByRatioAlt(
					bitmap, endHeight, partition,
					xishu, olds);
		}
		Mat spMat = MatBitmapConverter.toMat(
				newBitmap);
		// Black-edge detection runs only when the stored preference equals 1.
		if (openBlackEdge == 1)
		{
			detectBlackEdge(spMat, subcontrary);
		}
		Mat hsvMat = new Mat();
		// The native routine depends on the mode and the service. Most services use jniImageHsvSp,
		// which gets 1 for spcard and 2 for Havesp, while a few service names use the bounded
		// variant with hsvStr.
		if (subcontrary.equals("spcard"))
		{
			if (localServiceName.contains("Child_Dydg_dgsrService")
					|| localServiceName.contains("Child_Dq_TsdgService")
					|| localServiceName.contains("Child_DouqiWx_Cydg")
					|| localServiceName.contains("Child_Dq_xtqfService")
					|| localServiceName.contains("Child_Dq_Jzxlmj_xtqfService")
					|| localServiceName.contains("Child_Dq_Jzxlmj_"))
			{
				openCvUtils.jniImageOutHsvCom(
						spMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvStr[0],
						hsvStr[1], hsvStr[2], hsvStr[3], hsvStr[4], hsvStr[5], 1, 25000);

			}
			else
			{
				openCvUtils.jniImageHsvSp(
						spMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1);
			}
		}
		else if (subcontrary.equals("Havesp"))
		{
			if (localServiceName.contains("Child_Dydg_dgsrService"))
			{
				openCvUtils.jniImageOutHsvCom(
						spMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvStr[0],
						hsvStr[1], hsvStr[2], hsvStr[3], hsvStr[4], hsvStr[5], 1, 25000);
			}
			else
			{
				openCvUtils.jniImageHsvSp(
						spMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 2);
			}
		}

		// hsvMat stays empty if the mode matched neither branch, and then no scan is done.
		// scanCards takes over both hsvMat and newBitmap and releases them.
		if (hsvMat.cols() > 0 && hsvMat.rows() > 0)
		{
			scanCards(hsvMat, newBitmap,
					subcontrary);
		}
		newBitmap.recycle();
		spMat.release();
	}

	// 相邻两帧足够相似且未连续不变时，把手牌图片加入识别队列
	public void saveFrameIfChanged(Bitmap bitmap,
			Bitmap changedBitmap)
	{
		// similar stays 0.0 on the very first frame, so that frame is only stored as lastBitmap
		// and never enqueued.
		double similar = 0.0;
		try
		{
			if (changedBitmap != null)
			{
				if (lastBitmap == null)
				{
					lastBitmap = changedBitmap;
					unchangedCount = 0;
				}
				else
				{
					similar = compareUtil
							.similarityExact(
									changedBitmap,
									lastBitmap);
					lastBitmap.recycle();
					lastBitmap = changedBitmap;
					// Similarity below 0.9999 counts as a change and resets the run of unchanged
					// frames. Anything at or above it extends the run.
					if (similar < threshold)
					{
						unchangedCount = 0;
					}
					else
					{
						unchangedCount++;
					}
				}
				if (similar > 0.9)
				{
					// A frame is enqueued only when it is close to the previous one (above 0.9),
					// has not been static for 6 frames, and is wide enough. For example, with
					// spWidth 600 and virH 1.5 the bitmap must be wider than 850 px.
					if (unchangedCount < 6 && bitmap.getWidth() > (spWidth * virH - 50))
					{
						// Once more than 20 frames are waiting, the queue is emptied and the
						// current frame is not added, which bounds the backlog.
						if (recentFrames.size() > 20)
						{
							// 队列超过20则清空
							recentFrames.clear();
							Log.e("", "已清除,"
									+ unchangedCount);
						}
						else
						{
							recentFrames.offer(bitmap);
							Log.e("", "已添加,"
									+ unchangedCount);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setParams(CardConfig cardConfig)
	{
		sets.applyConfig(cardConfig);
		// virH comes from index 2 of the bitmap info and is also published to MyApp.scale for
		// other code to read.
		virH = sets.getBmpInfo()[2];
		spWidth = (int) sets.getSpArea()[4];// 占用的宽度
		spHeight = (int) sets.getSpArea()[6];// 占用的高度
		if (sets.getPlayerInfo()[2] == 1)
		{
			spX = (int) sets.getPopArea()[4];
			spY = (int) sets.getPopArea()[6];
		}
		MyApp.scale = virH;
		Log.e("virH", "" + virH);
	}

	public void scanCards(Mat matTemporary, Bitmap bmp,
			String subordinate)
	{
		try
		{
			// While the service is not ready, all the per-scan state is cleared so that detection
			// starts over when it becomes ready.
			if (!dealResultUtils.isServiceReady())
			{
				// 清空sp按钮事件对应的状态
				spCount = 0;
				isC = false;
				unchangedCount = 0;
				cardCput = 0;
			}
			long t = System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<>();
			Mat matClone = new Mat();
			// A colour copy of the cropped bitmap is made so that the strip can be cut from the
			// original image, not only from the threshold mask.
			Utils.bitmapToMat(bmp, matClone);
			Mat hierarchy = new Mat();
			// 只取外轮廓
			Imgproc.findContours(matTemporary, contours, hierarchy, Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE);
			// Counts every contour, including small ones, and also serves as the index of the
			// current contour through contoursSeen - 1.
			int contoursSeen = 0;
			if (contours.size() > 0)
			{
				for (MatOfPoint contour : contours)
				{
					contoursSeen++;
					Moments moments = Imgproc.moments(contour);
					// 跳过面积过小的轮廓
					if (moments.m00 > 300)
					{
						Rect rect2 = Imgproc.boundingRect(contours.get(contoursSeen - 1));
						if (subordinate.equals("spcard")
								&& moments.m00 > 2000
								&& rect2.width > matTemporary.cols() / 2)
						{
							// The box must be at least the configured strip size but no larger
							// than the mask. Otherwise the mode falls back to Havesp.
							if (rect2.width > (spWidth * virH)
									&& rect2.width <= matTemporary
											.cols()
									&& rect2.height > 50 * virH
									&& rect2.height <= matTemporary
											.rows())
							{
								// Example with virH 1.5: BianYuan is (int)3.0*2 = 6, so the crop
								// starts 6 px in and is 12 px narrower when spHeight is set.
								int spTop = (int) (mSpOffset * virH);
								int BianYuan = (int) (2 * virH) * 2;
								if (localServiceName.contains("Child_Wx_BfGdService"))
								{
									BianYuan = 1;
								}

								Rect cropRect;
								if (spHeight != 0)
								{
									cropRect = new Rect(
											rect2.x
													+ BianYuan,
											rect2.y
													+ spTop,
											rect2.width
													- (BianYuan * 2),
											(int) (spHeight * virH));
								}
								else
								{
									cropRect = new Rect(
											rect2.x
													+ BianYuan,
											rect2.y
													+ spTop,
											rect2.width
													- BianYuan,
											rect2.height
													- spTop);
								}
								// 同一区域分别从原图和hsv图中截取
								handleCropPair(
										new Mat(matClone, cropRect),
										new Mat(matTemporary, cropRect),
										"spcard");
							}
							else
							{
								sub = "Havesp";
							}
							// If the service is ready but no wide Havesp contour has yet been
							// counted, spcard mode is abandoned.
							if (spCount == 0
									&& dealResultUtils
											.isServiceReady())
							{
								sub = "Havesp";
							}
							spWidthT = rect2.width;
						}
						else if (subordinate.equals("Havesp"))
						{
							// In Havesp mode only wide contours (over 200*virH) count. Example
							// with virH 1: reference 500 and width 530 > 520 arms isC, and with
							// spWidth 520 the same width then switches sub to spcard.
							if (rect2.width > virH * 200)
							{
								spCount++;
								if (dealResultUtils
										.isServiceReady())
								{
									if (rect2.width >
                   						(spWidthT + 20 * virH))
									{
										isC = true;
									}
									if (isC
											&& rect2.width > (spWidth * virH))
									{
										sub = "spcard";
										isC = false;
									}
								}
								else
								{
									sub = "spcard";
									isC = false;
								}

								// Only contours wider than a quarter of the mask become the new
								// reference width.
								if (rect2.width > (matTemporary
										.cols() / 4)) {
									spWidthT =
											rect2.width;
								}
							}
						}
					}
				}
			}
			if (subordinate.equals("Havesp")
					|| subordinate.equals("spcard"))
			{
				// A Havesp frame with no contours at all clears the reference width, so the next
				// strip that appears counts as a change.
				if (subordinate.equals("Havesp") && contoursSeen == 0)
				{
					spWidthT = 0;
				}
				showLog = "Check_SP：,Ishavesp=" + sub + "，SP_STA="
						+ dealResultUtils.isServiceReady();
				// The status line is stored only when it differs from the last one.
				if (!showLog.equals(showLogD))
				{
					showLogD = showLog;
				}
			}
			matClone.release();
			hierarchy.release();
			// matTemporary belongs to the caller but is released here, so callers must not use it
			// afterwards.
			matTemporary.release();
			dealResultUtils.recycleBitmap(bmp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 裁掉右侧边缘后转成bitmap，宽度足够时交给相似度过滤
	 *
	 * @param matE
	 *            原图截取部分
	 * @param crop3
	 *            hsv图截取部分
	 * @param cartype
	 *            处理模式
	 */
	public void handleCropPair(Mat matE,
			Mat crop3,
			String cartype)
	{

		// A right-hand margin of 8*virH px is trimmed (3*virH for one service). For example, 12 px
		// at virH 1.5.
		int spoffs = (int) (8 * virH);
		if (localServiceName.contains("Child_Dq_TsdgService"))
		{
			spoffs = (int) (3 * virH);
		}
		Rect rects2 = new Rect(0, 0, matE.cols()
				- spoffs, matE.rows());
		Mat matE2 = new Mat(matE, rects2);
		Mat crop_ = new Mat(crop3, rects2);
		Bitmap bmp = MatBitmapConverter.toBitmapRgb565(
				matE2);
		Bitmap crops = MatBitmapConverter.toBitmapRgb565(
				crop_);
		matE2.release();
		crop_.release();
		matE.release();
		crop3.release();
		// Only spcard crops wider than 550*virH move on to the similarity filter. Otherwise the
		// HSV crop is recycled here.
		if (bmp.getWidth() > (550 * virH)
				&& bmp != null
				&& cartype.equals("spcard"))
		{
			saveFrameIfChanged(bmp, crops);
		}
		else
		{
			crops.recycle();
		}
	}

	/**
	 * 黑边检测
	 *
	 * @param subcontrary
	 */
	public void detectBlackEdge(Mat cutBitmap,
			String subcontrary)
	{

		// Measurement needs the service to be ready, and it runs only on the first sp frame of
		// each ready period.
		if (dealResultUtils.isServiceReady())
		{
			if (subcontrary.contains("sp") && blackEdgeCount == 0)
			{

				int[] arr = new int[]
				{ 0, 0, 0, 0 };
				// 黑边检测
				Mat matE = new Mat();
				openCvUtils.jniImageBlack(
						cutBitmap.getNativeObjAddr(), matE.getNativeObjAddr(), arr);
				Log.e("黑边检测", "x="
						+ arr[0] + ",w=" + arr[1] + ",x1="
						+ arr[2] + ",w1=" + arr[3]
						+ "图c=" + cutBitmap.cols()
						+ ",图r=" + cutBitmap.rows());
				// The four values filled in by the native call are published to MyApp.valuesX.
				MyApp.valuesX = arr;
				blackEdgeCount++;
			}
		}
		else
		{
			blackEdgeCount = 0;
		}
	}

	/**
	 * 设置是否横竖屏
	 *
	 * @param isLandScape
	 */
	public void setLandscape(boolean isLandScape)
	{

		isLandscape = isLandScape;
		Log.e(className, "isLandscape=" + isLandscape);
	}

	@Override
	public void run()
	{
		// 设置线程名
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
		// The loop ends after the current pass once setLandscape(false) is called.
		while (isLandscape)
		{
			try
			{
				long t = System.currentTimeMillis();

				Thread.sleep(38);
				if (virH != 0)
				{
					if (spQueue.size() > 0)
					{
						// Size is checked again under the lock. The frame is peeked, processed and
						// only then polled, so it stays at the head while it is in use, and it is
						// recycled afterwards.
						synchronized (spQueue)
						{
							if (spQueue.size() > 0)
							{
								Bitmap bmp = spQueue
										.peek();
								if (bmp != null)
								{
									processSpRegion(bmp,
											sets.getSpArea()[1],
											sets.getSpArea()[3],
											sets.getSpArea()[0],
											sets.getSpArea()[2], "spcard");
									spQueue.poll();
									dealResultUtils.recycleBitmap(
											bmp);
								}
								else
								{
									Log.e("queue_sp", "bitmap is null");
								}
							}
						}
					}
					if (popQueue.size() > 0)
					{
						synchronized (popQueue)
						{
							if (popQueue.size() > 0)
							{
								Bitmap bmp = popQueue
										.peek();
								// Uses the current sub mode, so the outcome of earlier spcard
								// scans decides how this frame is handled.
								processSpRegion(bmp,
										sets.getSpArea()[1],
										sets.getSpArea()[3],
										sets.getSpArea()[0],
										sets.getSpArea()[2], sub);
								popQueue.poll();
								dealResultUtils.recycleBitmap(bmp);
							}
						}
					}
				}
				else
				{
					Log.e("没有获取到值", "virH=" + virH
							+ "," + sets.getOutArea()[1]
							+ "," + sets.getServiceName());
				}
			}
			catch (Exception e)
			{
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}
		}
	}

}
