/*
 * Reads cropped card-strip screenshots from shared bitmap queues on a background loop. Native HSV
 * code turns each one into a mask, and the large external contours in that mask are examined. run
 * takes spCardQueue frames as "spcard" and havespQueue frames with the current spMode, once
 * applyVirParams has set the scale and card sizes. In "Havesp" mode, a contour that widens past
 * the scaled card width switches spMode to "spcard". In "spcard" mode the strip is cut out,
 * trimmed and, after a similarity check in cacheSimilarBitmap, offered to the shared selfQueue.
 * ServiceBridge's ready flag restarts the detection counters and the black-edge scan whenever it
 * is false.
 */
package com.ixtazo.mn.yhp.crop;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.config.md.CardBeanMd;
import com.ixtazo.mn.yhp.card.layout.config.md.CardLayoutMd;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpReadTask implements Runnable
{
	/**
	 * These queues are static, so each constructor call rebinds them for every instance; they
	 * refer to the same objects BitmapQueues hands to other threads.
	 */
	private static Queue<Bitmap> spCardQueue;
	private static Queue<Bitmap> cardCache; // SP缓存
	private static Queue<Bitmap> auxQueue;
	private static Queue<Bitmap> popSpQueue;
	private static Queue<Bitmap> popSpOutQueue; // 弹窗输出队列
	private static Queue<Bitmap> haveSpQueue;

	protected int blackCount = 0;
	private String logTag = "捼蛋手牌线程";
	private Bitmap lastBitmap = null;
	private int sameFrameCount = 0;
	/**
	 * A comparison score at or above this counts the frame as unchanged and advances
	 * sameFrameCount.
	 */
	private double similarityThreshold = 0.9999;
	private String serviceName = "";
	private boolean landscape = false; // 横竖屏判定
	private ImageComparator imageComparator; // 图像比较器对像
	private CardBeanMd virParams; // 虚拟值对象
	private int yOffset = 0; // SP截取
	private String spMode = "Havesp"; // SP截取
	private int haveSpCount = 0; // 判定有没有SP
	/**
	 * Scale factor from applyVirParams that multiplies every size threshold below; while it is 0,
	 * run only logs and processes nothing.
	 */
	private double virHeight = 0;
	private boolean spSeen = false;
	private int spareInt = 0;
	private String lastLogText = "";
	private String statusText = "";

	private int cardWidth = 0;
	private int cardHeight = 0;
	/**
	 * Width of the last wide contour, used as the baseline for the Havesp growth test.
	 */
	private int lastCardWidth = 0;

	private ServiceBridge spStatusTracker; // 状态辅助工具

	private int popWidth = 0;
	private int popHeight = 0;
	private int popOffsetY = 1;
	private int popOffsetX = 1;

	/**
	 * Value 1 enables the black-edge scan in processSpBitmap; it is read from UpdatePrefs once, at
	 * construction.
	 */
	private int blackEdgeMode = 0;

	private int[] spHsvRange = new int[6];
	private int spareCounter = 0;

	private CopencvUtil nativeUtil; // native工具类对象
	private BitmapEdgeScanner bitmapCropper; // 截图工具对象

	/**
	 * virHeight stays 0 after construction, so no frame is processed until applyVirParams supplies
	 * the layout.
	 */
	public SpReadTask(Context ctx, Service serv)
	{
		this.spCardQueue = BitmapQueues.spCardQueue;
		this.cardCache = BitmapQueues.selfQueue;
		this.auxQueue = BitmapQueues.auxQueue;
		this.popSpQueue = BitmapQueues.popSpQueue;
		this.popSpOutQueue = BitmapQueues.partnerHandQueue;
		this.haveSpQueue = BitmapQueues.havespQueue;

		this.landscape = false;
		this.imageComparator = new ImageComparator(); // 图像比较器对像
		this.virParams = new CardBeanMd();

		this.spStatusTracker = new ServiceBridge(ctx, serv);
		this.serviceName = ServiceStopper2.getContextSimpleName(ctx);

		blackEdgeMode = UpdatePrefs.getOpenBlack(ctx);

		if(serviceName.equals("Child_FhMkService"))
		{
			this.popOffsetY = 0;
			this.popOffsetX = 2;
		}

		this.nativeUtil = new CopencvUtil();
		bitmapCropper = new BitmapEdgeScanner();
		updateHsvRange();
	}

	/**
	 * Picks one of two six-value HSV bound arrays by exact service name.
	 */
	public void updateHsvRange()
	{
		this.spHsvRange = serviceName.equals("Child_TrxxylSrDdzService")
				? new int[] { 0, 0, 160, 180, 35, 255 } : new int[] { 0, 0, 170, 180, 30, 255 };
	}

	/* 全屏截图 */
	public void processSpBitmap(Bitmap bitmap, float top, float bottom, float left,
			float right, String type)
	{
		long ms = System.currentTimeMillis();

		Bitmap bmp;
		// "spcard" and "Havesp" both contain "sp", so both use cropByRatio. Callers pass area
		// [1],[3],[0],[2] as top, bottom, left, right, so the crop receives area indices 0, 1, 2, 3 in order.
		if(type.contains("sp"))
			bmp = bitmapCropper.cropByRatio(bitmap, left, top, right, bottom);
		else
			bmp = bitmapCropper.cropByRatioAlt(bitmap, left, top, right, bottom);

		Mat rgb = MatBitmapConverter.toMat(bmp);

		// The scan itself runs at most once per ready period; see checkBlackEdge.
		if(blackEdgeMode == 1)
			checkBlackEdge(rgb, type); // 扫描黑边

		Mat dst = new Mat();

		// "spcard" calls the native mask with 1 and "Havesp" with 2, and services whose name
		// contains Child_Zjyx_Wzsk use the four-argument variant for both. For any other type dst
		// stays empty.
		if(type.equals("spcard"))
		{
			if(!serviceName.contains("Child_Zjyx_Wzsk"))
				nativeUtil.jniImageHsvSp(rgb.getNativeObjAddr(), dst.getNativeObjAddr(), 1);
			else
				nativeUtil.jniImageHsvSp(rgb.getNativeObjAddr(), dst.getNativeObjAddr(), 1, 1);
		} else if(type.equals("Havesp"))
		{
			if(!serviceName.contains("Child_Zjyx_Wzsk"))
				nativeUtil.jniImageHsvSp(rgb.getNativeObjAddr(), dst.getNativeObjAddr(), 2); // 判定SP
			else
				nativeUtil.jniImageHsvSp(rgb.getNativeObjAddr(), dst.getNativeObjAddr(), 1, 1); // 判定SP
		}

		// An empty mask skips detection, so that frame changes no state.
		if(dst.cols() > 0 && dst.rows() > 0)
			detectSpCards(dst, bmp, type);

		/* 释放bitmap */
		bmp.recycle();
		rgb.release();
	}

	/* 比较并缓存SP区图像 */
	public void cacheSimilarBitmap(Bitmap bitmap, Bitmap oribitmap)
	{
		double score = 0;
		try
		{
			// ////////////////图像比较方法
			{
				if(oribitmap == null)
				{
				} else
				{
					if(lastBitmap == null)
					{
						lastBitmap = oribitmap;
						sameFrameCount = 0;
					} else
					{
						score = imageComparator.similarityExact(oribitmap,
								lastBitmap);
						lastBitmap = oribitmap;

						// For example, six near-identical comparisons in a row bring the count to
						// 6 and stop caching until a frame scores below 0.9999.
						if(score < similarityThreshold)
							sameFrameCount = 0;
						else
							sameFrameCount = sameFrameCount + 1;
					}

					// A score between 0.9 and 0.9999 resets the count but still caches; a score of
					// 0.9 or less caches nothing.
					if(score > 0.9 && sameFrameCount < 6)
					{
						// For example, cardWidth 600 and virHeight 1.5 require a width above 850.
						if(bitmap.getWidth() > cardWidth * virHeight - 50)
						{
							// Above 20 entries the cache is emptied, and the current bitmap is
							// dropped rather than added.
							if(cardCache.size() > 20)
							{
								cardCache.clear();
								Log.e("", "已清除," + sameFrameCount);
							} else
							{
								cardCache.offer(bitmap);
								Log.e("", "已添加," + sameFrameCount);
							}
						}
					}
				}

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/* 读取虚拟值 */
	public void applyVirParams(CardLayoutMd vmd)
	{
		virParams.applyConfig(vmd);
		virHeight = virParams.getBmpInfo()[2];

		cardWidth = (int) virParams.getSpArea()[4];
		cardHeight = (int) virParams.getSpArea()[6];

		if(virParams.getPlayerInfo()[2] == 1)
		{
			popWidth = (int) virParams.getPopArea()[4];
			popHeight = (int) virParams.getPopArea()[6];
		}

		MyApp.scale = virHeight;

		Log.e("virH", "" + virHeight);
	}

	/**
	 * Walks the external contours of the mask over the colour crop. For "spcard" it cuts the strip
	 * out; for "Havesp" it decides whether spMode flips. It releases dst and hands bmp to
	 * ServiceBridge at the end.
	 */
	public void detectSpCards(Mat dst, Bitmap bmp, String type)
	{
		try
		{
			// While the service is not ready the counters restart, so the Havesp test begins fresh
			// once it is ready.
			if(spStatusTracker.isServiceReady()==false)
			{
				haveSpCount = 0;
				spSeen = false;
				sameFrameCount = 0;

				spareCounter = 0;
			}
			
			long ms = System.currentTimeMillis();
			Mat cutMat = new Mat();
			Utils.bitmapToMat(bmp, cutMat);
			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();

			Imgproc.findContours(dst, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			// i counts contours visited, so contours.get(i - 1) is the contour in wrapper; after
			// the loop i is 0 only when no contour was found.
			int i = 0;
			if(contours.size() > 0)
			{
				Iterator<MatOfPoint> each = contours.iterator();

				while (each.hasNext())
				{
					MatOfPoint wrapper = each.next();
					i++;

					Moments moments = Imgproc.moments(wrapper);
					double area = moments.m00; // 面积大小

					if(area > 300)// 先判断面积大小，过小的属于干扰
					{
						Rect boundRect = Imgproc
								.boundingRect(contours.get(i - 1));
						
						boolean isTrue = true;
						// For this service, a contour touching the top edge is logged and ignored.
						if(serviceName.contains("Child_WlGdwxService"))
						{
							if(boundRect.y == 0)
								isTrue = false;
							
						}

						if(isTrue)
						{
							if(type.equals("spcard"))
							{
								// The strip must have an area above 2000 and span more than half
								// the mask; on a 1000-pixel mask, only contours wider than 500
								// qualify.
								if(area > 2000 && boundRect.width > dst.cols() / 2)
								{
									// The contour must also be wider than the scaled card width
									// and taller than 50 scaled pixels, without exceeding the
									// mask.
									if(boundRect.width > cardWidth * virHeight
											&& boundRect.width <= dst.cols()
											&& boundRect.height > (50 * virHeight)
											&& boundRect.height <= dst.rows())
									{

										// yOffset never changes here, so y is 0. x is twice the
										// truncated 2 * virHeight: virHeight 1.5 gives (int) 3.0 *
										// 2 = 6 pixels.
										int y = (int) (yOffset * virHeight);
										int x = (int) (virHeight * 2) * 2;// SP截取

										if(serviceName.contains("Child_Wx_BfGdService"))
											x = 1;
										
										Rect sp = null;

										// With a card height set, the rect is inset on both sides
										// and cut to the scaled card height. Otherwise only the
										// left inset is removed and the contour height is kept. A
										// rect past the image edge makes the Mat constructor throw
										// into the outer catch.
										if(cardHeight != 0)
										{
											sp = new Rect(boundRect.x + x,
													boundRect.y + y,
													boundRect.width - x * 2,
													(int) (cardHeight * virHeight));
										} else
										{
											sp = new Rect(boundRect.x + x,
													boundRect.y + y,
													boundRect.width - x,
													boundRect.height - y);
										}

										// Both submats use the same rect, so the colour crop and
										// its mask stay aligned.
										Mat bmpMat = new Mat(cutMat, sp);
										Mat dstMat = new Mat(dst, sp);
										processSpRegion(bmpMat, dstMat, type);

									} else
									{
										// A wide contour that fails the size bounds sends havesp
										// frames back to presence detection.
										spMode = "Havesp";
									}

									// While the service is ready and no Havesp contour has been
									// counted, the mode is held at Havesp.
									if(haveSpCount == 0)
									{
										if(spStatusTracker.isServiceReady())
										{
											spMode = "Havesp";
										}
									}

									lastCardWidth = boundRect.width;
								}
							}

							if(type.equals("Havesp"))
							{
								if(boundRect.width > 200 * virHeight)
								{
									haveSpCount++;
									if(spStatusTracker.isServiceReady())
									{
										// For example, with virHeight 1 and lastCardWidth 500, a
										// width of 530 exceeds 520 and sets spSeen. With cardWidth
										// 520, the same 530 passes the next test and spMode
										// becomes "spcard".
										if(boundRect.width > lastCardWidth + 20
												* virHeight)
										{
											spSeen = true;
										}

										if(spSeen)
										{
											if(boundRect.width > cardWidth
													* virHeight)
											{
												spMode = "spcard";

												spSeen = false;
											}
										}
									} else
									{
										// When the service is not ready, any wide contour switches
										// the mode at once.
										spMode = "spcard";

										spSeen = false;
									}

									lastCardWidth = boundRect.width;
								}
							}

						} else
						{
							Log.i(logTag, "宽：" + boundRect.width + "，高："
									+ boundRect.height + "，Y：" + boundRect.y);
						}
					}

				}
			}

			if(type.equals("Havesp")
					|| type.equals("spcard"))
			{
				if(type.equals("Havesp"))
				{
					// With no contours in a Havesp frame the baseline drops to 0, so the next
					// strip counts as growth.
					if(i == 0)
					{
						lastCardWidth = 0;
					}
				}

				statusText = "Check_SP：," + "Ishavesp=" + spMode + "，SP_STA="
						+ spStatusTracker.isServiceReady();

				if(!statusText.equals(lastLogText))
				{
					lastLogText = statusText;
				}
			}

			/* 释放Mat */
			cutMat.release();
			hierarchy.release();
			dst.release();
			
			// Safe to hand off here because bmp's pixels were already copied into cutMat.
			spStatusTracker.recycleBitmap(bmp);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the native scan once per ready period and publishes its four values to MyApp.valuesX.
	 * blackCount returns to 0 whenever the service is not ready, so the scan repeats after
	 * readiness returns.
	 */
	public void checkBlackEdge(Mat rgb, String type)
	{
		if(spStatusTracker.isServiceReady())
		{
			if(!type.contains("sp"))
				return;

			if(blackCount == 0)
			{
				int[] values = { 0, 0, 0, 0 };
				Mat pintImg = new Mat();
				nativeUtil.jniImageBlack(rgb.getNativeObjAddr(), pintImg.getNativeObjAddr(), values);
				Log.e("黑边检测",
						"x=" + values[0] + ",w=" + values[1] + ",x1=" + values[2]
								+ ",w1=" + values[3] + "图c=" + rgb.cols() + ",图r="
								+ rgb.rows());
				MyApp.valuesX = values;
				blackCount++;
			}
		} else
		{
			blackCount = 0;
			return;
		}
	}

	/**
	 * Trims 40 scaled pixels from the right of both crops and converts each to RGB565. Only spcard
	 * strips wider than 550 scaled pixels reach cacheSimilarBitmap; virHeight 1.5 trims 60 pixels
	 * and needs more than 825. The colour bitmap is passed first and the mask bitmap second.
	 */
	public void processSpRegion(Mat out, Mat outHsv, String type)
	{
		int widthFix = (int) (40 * virHeight);
		Rect buff = new Rect(0, 0, out.cols() - widthFix, out.rows());

		Mat outMat = new Mat(out, buff);
		Mat outHsvMat = new Mat(outHsv, buff);

		Bitmap oribitmap = MatBitmapConverter.toBitmapRgb565(outMat);
		Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(outHsvMat);

		if(oribitmap.getWidth() > 550 * virHeight)
		{
			if(oribitmap != null)
			{
				if(type.equals("spcard"))
				{
					cacheSimilarBitmap(oribitmap, bitmap);
				}
			}
		}
	}

	/**
	 * run loops only while this is true: setting it false ends run after the current pass, and a
	 * thread started while it is false returns at once.
	 */
	public void setLandscape(boolean isLandscape)
	{
		landscape = isLandscape;
		Log.e(logTag, "isLandscape=" + landscape);
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
		while (landscape)
		{
			try
			{
				long ms = System.currentTimeMillis();

				// Each pass waits 38 ms and then takes at most one frame from each queue.
				Thread.sleep(38);

				if(virHeight != 0)
				{
					// The size is checked again under the lock because other threads share the
					// queue.
					if(spCardQueue.size() > 0)
					{
						// The head is peeked, processed and only then polled under the queue lock.
						// If processing throws, the finally still polls it.
						synchronized (spCardQueue)
						{
							if(spCardQueue.size() > 0)
							{
								Bitmap cutBitmap = spCardQueue.peek();

								if(cutBitmap != null)
								{
									try
									{
										processSpBitmap(cutBitmap, virParams.getSpArea()[1],
												virParams.getSpArea()[3], virParams.getSpArea()[0],
												virParams.getSpArea()[2], "spcard");
									} finally
									{
										spCardQueue.poll();

										spStatusTracker.recycleBitmap(cutBitmap);
									}
								} else
									Log.e("queue_sp", "bitmap is null");
							}
						}
					}
					
					// Havesp frames are processed with whatever spMode detection last set, so this
					// queue feeds both the presence test and strip reads.
					if(haveSpQueue.size() > 0)
					{
						synchronized (haveSpQueue)
						{
							if(haveSpQueue.size() > 0)
							{
								Bitmap cutBitmap = haveSpQueue.peek();
								
								try
								{
									processSpBitmap(cutBitmap, virParams.getSpArea()[1],
											virParams.getSpArea()[3], virParams.getSpArea()[0],
											virParams.getSpArea()[2], spMode);
								} finally
								{
									haveSpQueue.poll();
									
									spStatusTracker.recycleBitmap(cutBitmap);
								}
							}
						}
					}
				} else
				{
					Log.e("没有获取到值", "virH=" + virHeight + ","
							+ virParams.getOutArea()[1] + "," + virParams.getServiceName());
				}
			} catch (Exception e)
			{
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}
		}
	}
}
