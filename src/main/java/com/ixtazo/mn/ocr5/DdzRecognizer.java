package com.ixtazo.mn.ocr5;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr11.CardRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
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
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 手牌与底牌区域识别线程：从截图队列取图，识别部分手牌、手牌与底牌区域
 */
public class DdzRecognizer implements Runnable {
	protected int blackHitCount = 0;
	private static Queue<Bitmap> spcardQueue = BitmapQueues.spCardQueue;// 抓取部分牌队列
	private static Queue<Bitmap> spcardCache = BitmapQueues.selfQueue;// 抓取部分牌的缓存队列
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;// 抓取的底牌队列
	private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;// 抓取的手牌队列
	private CardRecognizer spStateMonitor;// 牌状态监控对象

	private int scaledCardWidth;// 部分手牌的缩放尺寸
	private double virtualHeight;// 部分手牌的虚拟高度
	private double virtualWidth;// 部分手牌的虚拟宽度
	private float[] offsets = { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };// 底牌尺寸阀值数组（下标4、5为最小宽、高）
	private int cropHeight;// 识别窗口时裁剪图片的高度
	private String serviceName = "";

	private int cutWidth;// 图片的裁剪宽度
	private int offsetY; // 图片裁剪的Y偏移度
	private int offsetX; // 图片裁剪的X偏移度

	private String regionThreadTag = "手牌与底牌区域线程";
	private boolean landscape;// 主控的屏幕方向，默认为false
	private Bitmap lastFrame = null;// 缓存图片比对用的上一张图片
	private int stableCount=0;// 缓存图片比对的稳定次数缓存
	private int lastSpWidth = 0;
	private int spHitCount = 0;// 记录手牌命中的次数
	private boolean spTriggered = false;// 手牌宽度显著增加标志

	private double similarityThreshold = 0.9999; // 手牌截图相似判断阀值
	private ImageComparator frameComparer = new ImageComparator();// 缓存图片比对类

	private int dipaiCount = 0;
	private int gameOverState = 0;// 游戏结束状态
	private String handState = "Havesp";
	private String lastLog = "", statusLog = "";

	private CopencvUtil nativeUtil = new CopencvUtil();// jni接口类
	private int[] hsvRange = new int[6];// 手牌识别的hsv阀值
	private int mode = 0;
	private BitmapEdgeScanner imageScanner = new BitmapEdgeScanner();// 图片边限检测类
	public DdzRecognizer(Context head, Service mService) {
		spStateMonitor = new CardRecognizer(head, mService);// 初始化牌检测核心服务 类
		serviceName = ServiceStopper2.getContextSimpleName(head);
		mode = UpdatePrefs.getOpenBlack(head);// 获取可识别黑牌的模式
		updateHsvRange();
	}

	/**
	 * 根据游戏名称设置hsv阀值
	 */
	public void updateHsvRange() {
		if (serviceName.contains("Child_Sjzmj_DdzService")) {
			hsvRange = new int[] { 0, 0, 185, 180, 20, 255 };
		} else {
			hsvRange = new int[] { 0, 0, 178, 150, 20, 255 };
		}
	}

	/**
	 * 
	 * @param offH:手牌的虚拟高度
	 * @param offW:手牌的虚拟宽度
	 * @param scaledCardWidth：缩放尺寸
	 * @param cardHeight：裁剪高度
	 * @param areaOffset：底牌尺寸阀值数组
	 * @param areaCutWidth：裁剪宽度
	 * @param areaOffsetY：y偏移
	 * @param areaOffsetX：x偏移
	 */
	public void configure(double offH, double offW, int scaledCardWidth, int cardHeight, float[] areaOffset, int areaCutWidth, int areaOffsetY, int areaOffsetX) {
		this.virtualHeight = offH;
		this.virtualWidth = offW;
		// Stored already scaled, e.g. 400 * 1.5 = 600; later comparisons use it as is.
		this.scaledCardWidth = (int) (scaledCardWidth * offH);
		this.cropHeight = cardHeight;
		// The caller's array is kept, not copied, so later changes to it apply here.
		this.offsets = areaOffset;
		this.cutWidth = areaCutWidth;
		this.offsetY = areaOffsetY;
		this.offsetX = areaOffsetX;
		System.out.println(regionThreadTag + ",virH=" + offH + "，virW=" + offW + "，" + areaCutWidth);
		MyApp.scale = offH;
	}

	/**
	 * 
	 * @ methodsName: cacheChangedFrame
	 * @ description: 与上一帧比对相似度，将符合条件的手牌截图加入spcardCache队列
	 * @param image
	 * @param valueO
	 */
	public void cacheChangedFrame(Bitmap image, Bitmap valueO) {
		double m = 0.0D;
		try {
			if (valueO != null) {
				if (lastFrame == null) {// 判断缓存的lastframe是否为空，如果为空，则设置缓存图片为lastframe
					lastFrame = valueO;
					stableCount = 0;
				} else {// 不为空时进行两张图片的比对
					m = frameComparer.similarityExact(valueO, lastFrame);// 相似度
					// Always replaced after comparing, so each frame is compared only with the one
					// just before it.
					lastFrame = valueO;
					if (m < similarityThreshold) {
						stableCount = 0;
					} else {
						stableCount++;
					}
				}
				// m stays 0.0 when lastFrame was just set, so the first frame is never cached;
				// frames that differ too much (m <= 0.90), frames stable 8 or more times, or crops
				// no wider than scaledCardWidth - 80 * virtualHeight are dropped too (e.g. 600 -
				// 80 * 1.5 = 480).
				if (m <= 0.90 || stableCount >= 8 || (double) image.getWidth() <= scaledCardWidth - 80.0D * virtualHeight) {
					return;
				}
				// Past 20 cached frames with a repeated match, the cache is emptied and the
				// current image is not added.
				if (spcardCache.size() > 20 && stableCount > 1) {
					spcardCache.clear();
					Log.e("", "已清除," + stableCount);
				} else {
					spcardCache.offer(image);// 将手牌截图添加到缓存队列中，用于可能的匹配
					if (!spStateMonitor.checkReady()) {
						Logger.writeLog("Add-SP");
					}
					Log.e("", "已添加");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @ methodsName: detect
	 * @ description: 对输入截图进行识别，用作部分牌、底牌、手牌识别
	 * @ param bitmap
	 * @ param type，"", 参数标志
	 */
	public void detect(Bitmap bitmap, String type) {

		long startTime = System.currentTimeMillis();// 获取开始时间
		try {
			Mat valueO = MatBitmapConverter.toMat(bitmap); // 原图
			if (mode == 1) {
				updateBlackCount(valueO, type);// 检测黑牌的总数
			}
			Mat hView = new Mat();// 存放颜色区域二值化图片
			if (type.equals("spcard")) {// 获取部分手牌颜色区域二值化结果
				nativeUtil.jniImageOutHsvCom(valueO.getNativeObjAddr(), hView.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 1, 25000);
			} else if (type.equals("Havesp")) { // 获取手牌颜色区域二值化结果
				nativeUtil.jniImageOutHsvCom(valueO.getNativeObjAddr(), hView.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 2, 20000);
			} else if (type.equals("dipai")) {
				if (serviceName.contains("Child_JjWx_DdzService")) {
					nativeUtil.jniImageHsvSp(valueO.getNativeObjAddr(), hView.getNativeObjAddr());
				} else if (serviceName.contains("Child_Xmscmj_")) {
					nativeUtil.jniImageHsvSp(valueO.getNativeObjAddr(), hView.getNativeObjAddr());
				} else {
					nativeUtil.jniImageHsvSp(valueO.getNativeObjAddr(), hView.getNativeObjAddr()); // 获取底牌颜色区域二值化结果
				}
			}
			// For an unknown type hView stays empty and no contours are scanned.
			if (hView.cols() > 0 && hView.rows() > 0) {
				scanContours(hView, bitmap, type);
			}
			valueO.release();
			hView.release();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @ methodsName: scanContours
	 * @ description: 查找二值图的轮廓，按类型判断底牌、部分手牌与手牌状态
	 * @ params: 参数mat, 二值化图片
	 */

	public void scanContours(Mat dst, Bitmap bitmap, String spbatch) {
		try {
			// Counters and the stable count only accumulate while SP is active.
			if (!spStateMonitor.checkReady()) {
				spHitCount = 0;// 手牌命中计数
				spTriggered = false;// 宽度增加标志
				stableCount = 0;// 稳定次数缓存
			}
			long startTime = System.currentTimeMillis();// 检测用时记录
			Mat rgb = new Mat();
			Utils.bitmapToMat(bitmap, rgb);
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();

			// 只取外轮廓（0），压缩水平、垂直与对角线段（2）
			Imgproc.findContours(dst, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			// Counts every contour, including those dropped by the area filter, so it is 0 only
			// when none were found.
			int sortIndex = 0;// 排序索引，一张图片识别到的轮廓总和
			if (contours.size() > 0) {
				for (MatOfPoint contour : contours) {
					sortIndex++;
					Moments moments = Imgproc.moments(contour);
					// m00 is the contour area; contours of 300 pixels or less are ignored.
					if (moments.m00 > 300) {
						// sortIndex is incremented before this, so sortIndex - 1 indexes the
						// current contour.
						Rect boundRect = Imgproc.boundingRect(contours.get(sortIndex - 1));
						if (spbatch.equals("dipai")) {
							if (serviceName.contains("Child_JjWx_DdzService")) {
								if (boundRect.width >= offsets[4] * virtualHeight && boundRect.width <= dst.cols() && boundRect.height >= offsets[5] * virtualHeight && boundRect.height <= dst.rows()) {
									dipaiCount++;
									spStateMonitor.enableService();// 标志已经发牌
								}
							} else if (boundRect.width >= offsets[4] * virtualHeight && boundRect.width < dst.cols() && boundRect.height >= offsets[5] * virtualHeight && boundRect.height <= dst.rows()) {
								dipaiCount++;
								spStateMonitor.enableService();// 标志已经发牌
							}
						} else if (spbatch.equals("spcard") && moments.m00 > 3000 && boundRect.width > dst.cols() / 2) {
							// 符合部分牌放入部分牌队列的条件
							if (boundRect.width > scaledCardWidth && boundRect.width <= dst.cols() && boundRect.height > 50.0D * virtualHeight && boundRect.height <= dst.rows()) {
								int offY = (int) (offsetY * virtualHeight);// 相对虚拟高度的实Y偏移
								// The cast is applied before doubling: offsetX 10, virtualHeight
								// 1.5 gives 15 * 2 = 30.
								int offX = (int) (offsetX * virtualHeight) * 2;// 相对虚拟高度的实X偏移
								Bitmap bp = MatBitmapConverter.toBitmapArgb8888(dst);
								if (serviceName.contains("Child_Sjzmj_DdzService")) {
									int y = imageScanner.findTopColorEdge(bp, 0xffffff, dst.cols() / 4);// 获取图片纯色边缘的Y位置
									// The top is moved down only when the edge lies below the
									// contour top.
									if (y - boundRect.y > 0) {
										offY += y - boundRect.y;
									}
								}
								Rect rect;
								if (cropHeight != 0) {
									// Trims offX from both left and right; the branch below trims
									// only the left.
									rect = new Rect(boundRect.x + offX, boundRect.y + offY, boundRect.width - offX * 2, (int) (cropHeight * virtualHeight));
								} else {// 按轮廓矩形的尺寸裁剪
									rect = new Rect(boundRect.x + offX, boundRect.y + offY, boundRect.width - offX, boundRect.height - offY);
								}
								cropAndMatch(new Mat(rgb, rect), dst, "spcard");
								Log.e("手牌检测2", "w1=" + boundRect.width + ",w2=" + scaledCardWidth);
							}else{
								Log.e("手牌检测1", "w1=" + boundRect.width + ",w2=" + scaledCardWidth);
								handState = "Havesp";
							}
							// While SP is active and no Havesp hit has been counted yet, the state
							// falls back to Havesp.
							if (spStateMonitor.checkReady() && spHitCount == 0) {
								handState = "Havesp";// 先设为普通手牌
							}
							lastSpWidth = boundRect.width;// 缓存部分牌宽度
						}
						// 手牌宽度足够时计数并判断是否转为部分手牌
						else if (spbatch.equals("Havesp") && boundRect.width > 80.0D * virtualHeight) {
							spHitCount++;// 手牌命中计数
							if (spStateMonitor.checkReady()) {
								// 手牌宽度已经显著超过，开启标志
								if (boundRect.width > (lastSpWidth + 30.0D * virtualHeight)) {
									spTriggered = true;// 宽度显著超过标志
								}
								// spTriggered persists across frames until the width also exceeds
								// scaledCardWidth.
								if (spTriggered && boundRect.width > scaledCardWidth) {
									handState = "spcard";// 定为部分手牌
									spTriggered = false;// 关闭标志
								}
							} else {
								// 非SP状态
								handState = "spcard";// 定为部分手牌
								spTriggered = false;// 关闭标志
							}
							lastSpWidth = boundRect.width;// 缓存当前手牌长度
						}
					}
				}
			}
			if (spbatch.equals("Havesp") || spbatch.equals("spcard")) {
				// The cached width is cleared only for Havesp frames with no contours at all.
				if (spbatch.equals("Havesp") && sortIndex == 0) {
					lastSpWidth = 0; // 未找到轮廓时清除缓存宽度
					stableCount = 0;
				}
				statusLog = "Check_SP：,Ishavesp=" + handState + "，SP_STA=" + spStateMonitor.checkReady() + "，" + "spcardW_bak=" + lastSpWidth + ",gameover=" + gameOverState + "，jc_spW=" + spHitCount + "\n";
				if (!statusLog.equals(lastLog)) {
					lastLog = statusLog;
				}
			}
			rgb.release();
			hierarchy.release();
			for (MatOfPoint contour : contours) {
				contour.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @ methodsName: updateBlackCount
	 * @ description: SP状态下对手牌截图识别一次黑牌，结果保存到MyApp
	 * @ param:Mat mat,String type
	 */
	public void updateBlackCount(Mat mat, String type) {
		if (spStateMonitor.checkReady()) {
			// Black detection runs once per SP period; "spcard" and "Havesp" both contain "sp",
			// "dipai" does not.
			if (type.contains("sp") && blackHitCount == 0) {
				int[] colors = new int[] { 0, 0, 0, 0 };
				Mat dst = new Mat();
				nativeUtil.jniImageBlack(mat.getNativeObjAddr(), dst.getNativeObjAddr(), colors);
				MyApp.valuesX = colors;
				blackHitCount++;
			}
		} else {
			// Leaving SP state re-arms detection for the next period.
			blackHitCount = 0;
		}
	}

	/**
	 * 
	 * @ methodsName: cropAndMatch
	 * @ description: 按裁剪宽度裁剪两张图片，转为位图后交给缓存比对
	 * @ param:Mat rgb_h, Mat dst,String spbatch
	 */
	public void cropAndMatch(Mat rgb_h, Mat dst, String spbatch) {
		try {
			Mat spatial = rgb_h;
			Rect rect;
			Mat lastSpatial = dst;
			if (cutWidth > 0) {
				// Width is trimmed from the right by cutWidth * virtualHeight, e.g. 500 - 20 * 1.5
				// = 470; the same rect is applied to dst.
				rect = new Rect(0, 0, rgb_h.cols() - (int) (cutWidth * virtualHeight), rgb_h.rows());
				spatial = new Mat(spatial, rect);
				lastSpatial = new Mat(lastSpatial, rect);
			}
			cacheChangedFrame(MatBitmapConverter.toBitmapArgb8888(spatial), MatBitmapConverter.toBitmapArgb8888(lastSpatial));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @ methodsName: setLandscape
	 * @ description:true开启分析让其线程工作，false关闭
	 * @ params: 参数,boolean flag
	 */
	public void setLandscape(boolean flag) {
		landscape = flag;
		Log.e(regionThreadTag, "isLandscape=" + flag);
	}

	/**
	 * 
	 * @ methodsName: run
	 * @ description:landscape为true时循环从各队列取出图片进行分析
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
		Bitmap bitmap;
		// landscape is read once per pass, so setLandscape(false) ends the loop after the current
		// pass.
		while (landscape) {
			try {
				long startTime = System.currentTimeMillis();// 获取开始时间
				// Every pass waits 35 ms even when all queues are empty.
				Thread.sleep(35);

				// Size is checked without the lock, then checked again inside it.
				if (spcardQueue.size() > 0) {// 部分牌队列有数据
					synchronized (spcardQueue) {
						if (spcardQueue.size() > 0) {
							// The head stays in the queue while it is analysed and is removed only
							// afterwards, with the lock held throughout.
							bitmap = spcardQueue.peek();// 获取队列第一张图
							detect(bitmap, "spcard");// 算法分析,经验阀值
							spcardQueue.poll();// 删除队列第一张图
							spStateMonitor.recycleBitmap(bitmap);// 转储给逻辑处理类
						}
					}
				}
				if (dipaiQueue.size() > 0) { // 底牌队列有数据
					synchronized (dipaiQueue) {
						if (dipaiQueue.size() > 0) {
							bitmap = dipaiQueue.peek();// 获取队列第一张图
							detect(bitmap, "dipai");// 算法分析,经验阀值
							// Each dipai frame is also checked with the current hand state.
							detect(bitmap, handState);// 通过部分牌判断手牌
							dipaiQueue.poll();// 删除对列第一张图
							spStateMonitor.recycleBitmap(bitmap);// 转储给逻辑处理类
						}
					}
				}
				if (havespQueue.size() > 0) {// 手牌队列有数据
					synchronized (havespQueue) {
						if (havespQueue.size() > 0) {
							bitmap = havespQueue.peek();// 获取队列第一张图
							detect(bitmap, handState);// 算法分析,经验阀值
							havespQueue.poll();// 删除对列第一张图
							spStateMonitor.recycleBitmap(bitmap);// 转储给逻辑处理类
						}
					}
				}
			} catch (Exception e) {
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}

		}
	}
}
