package com.ixtazo.mn.yhp.card.sp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.ocr2.ServiceBridge;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardConfig;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardLayoutBean;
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
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpCardReader implements Runnable {
	private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
	private static Queue<Bitmap> similarFrameQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> opponentQueue = BitmapQueues.opponentFrames;
	private static Queue<Bitmap> selfQueue = BitmapQueues.selfFrames;
	private static Queue<Bitmap> popQueue = BitmapQueues.partnerHandFrames;
	private static Queue<Bitmap> spQueue = BitmapQueues.havespQueue;
	protected int blackEdgeCount = 0;
	private String logTag = "掼蛋手牌线程";
	private Bitmap lastFrame = null;
	private int stableFrameCount = 0;
	private double similarityThreshold = 0.9999;
	private String serviceName = "";
	private boolean landscape = false;
	private ImageComparator imageComparer = new ImageComparator();
	private XianyiCardLayoutBean detectParams = new XianyiCardLayoutBean();
	private int yOffset = 0;
	private String detectState = "Havesp";
	private int havespCount = 0;
	private double scaleFactor = 0;
	private boolean pendingSpCard = false;
	private int cardCount = 0;
	private String lastLogLine = "";
	private String statusMessage = "";
	private int cardWidthUnits = 0;
	private int cropWidth = 0;
	private int lastCardWidth = 0;
	private int altX = 0;
	private int altY = 0;
	private int sideFlag = 1;
	private int sideCount = 1;
	private int blackCheckMode = 0;
	private int[] hsvRange = new int[6];
	private int frameStreak = 0;
	private ServiceBridge serviceBridge;
	private CopencvUtil opencvUtil = new CopencvUtil();
	private BitmapEdgeScanner bitmapCropper = new BitmapEdgeScanner();

	public SpCardReader(Context context, Service service) {
		serviceBridge = new ServiceBridge(context, service);
		serviceName = ServiceStopper2.getContextSimpleName(context);
		blackCheckMode = UpdatePrefs.getOpenBlack(context);
		if (serviceName.equals("Child_FhMkService")) {
			sideFlag = 0;
			sideCount = 2;
		}
		loadHsvRange();
	}

	public void loadHsvRange() {
		if (serviceName.equals("Child_TrxxylSrDdzService")) {
			hsvRange = new int[] { 0, 0, 160, 180, 35, 255 };
		} else {
			hsvRange = new int[] { 0, 0, 170, 180, 30, 255 };
		}
	}

	public void detectSpRegion(Bitmap bitmap, float vy1, float vy2, float vx1, float vx2, String type) {
		long startTime = System.currentTimeMillis();
		Bitmap cropBitmap = null;

		if (type.contains("sp")) {
			cropBitmap = bitmapCropper.cropByRatio(bitmap, vx1, vy1, vx2, vy2);
		} else {
			cropBitmap = bitmapCropper.cropByRatioAlt(bitmap, vx1, vy1, vx2, vy2);
		}

		Mat cropMat = MatBitmapConverter.toMat(cropBitmap);

		if (blackCheckMode == 1) {
			checkBlackEdge(cropMat, type);
		}
		

		Mat hsvMat = new Mat();
		if (type.equals("spcard")) {
			if (!serviceName.contains("Child_Hlmj")) {
				if (serviceName.contains("Child_Zjyx_Wzsk") || serviceName.contains("Child_Zjsk_SkhService")) {
					opencvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1, 1);
				} else {
					opencvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1);
				}
			
			} else {
				opencvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1, 1,60000);
			}
		} else if (type.equals("Havesp")) {
			if (!serviceName.contains("Child_Hlmj")) {
				if (serviceName.contains("Child_Zjyx_Wzsk")) {
					opencvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1, 1);
				} else {
					opencvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 2);
				}
					
			} else {
				opencvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1, 1,60000);
			}
		}
		if (hsvMat.cols() > 0 && hsvMat.rows() > 0) {
			findCards(hsvMat, cropBitmap, type);
		}
		cropBitmap.recycle();
		cropMat.release();

	}

	public void filterFrame(Bitmap frontBmp, Bitmap leftBmp) {
		double score = 0.0;
		if (leftBmp != null) {
			try {
				if (lastFrame == null) {
					lastFrame = leftBmp;
					stableFrameCount = 0;
				} else {
					score = imageComparer.similarityExact(leftBmp, lastFrame);
					lastFrame = leftBmp;
					if (score < similarityThreshold) {
						stableFrameCount = 0;
					} else {
						stableFrameCount = stableFrameCount + 1;
					}
				}

				// queue the crop while the frame is similar but not yet stuck on the same image
				if (score > 0.9) {
					if (stableFrameCount < 6) {
						if (frontBmp.getWidth() > cardWidthUnits * scaleFactor - 50) {
							String logMsg;
							if (similarFrameQueue.size() > 20) {
								similarFrameQueue.clear();
								logMsg = "已清除," + stableFrameCount;
							} else {
								similarFrameQueue.offer(frontBmp);
								logMsg = "已添加," + stableFrameCount;
							}
							Log.e("", logMsg);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void applyParams(XianyiCardConfig config) {
		this.detectParams.applyConfig(config);
		scaleFactor = this.detectParams.getBmpInfo()[2];
		cardWidthUnits = (int) this.detectParams.getSpArea()[4];
		cropWidth = (int) this.detectParams.getSpArea()[6];
		if (this.detectParams.getPlayerInfo()[2] == 1) {
			altX = (int) this.detectParams.getPopArea()[4];
			altY = (int) this.detectParams.getPopArea()[6];
		}
		MyApp.scale = scaleFactor;
		Log.e("virH", "" + scaleFactor);
	}

	public void findCards(Mat mat, Bitmap bitmap, String type) {
		try {
			if (!serviceBridge.isReady()) {
				havespCount = 0;
				pendingSpCard = false;
				stableFrameCount = 0;
				frameStreak = 0;
			}

			long start = System.currentTimeMillis();
			Mat bitmapMat = new Mat();
			Utils.bitmapToMat(bitmap, bitmapMat);
			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			int count = 0;
			if (contours.size() > 0) {
				Iterator<MatOfPoint> iter = contours.iterator();
				while (iter.hasNext()) {
					MatOfPoint contour = iter.next();
					count++;

					Moments moments = Imgproc.moments(contour);
					if (moments.m00 > 300) {
						Rect rect = Imgproc.boundingRect(contours.get(count - 1));
						boolean pass = true;
						if (serviceName.contains("Child_WlGdwxService") && rect.y == 0) {
							pass = false;
						}
						if (pass) {
							if ((type.equals("spcard")) && (moments.m00 > 2000) && (rect.width > mat.cols() / 2)) {
								if ((rect.width > cardWidthUnits * scaleFactor) && (rect.width <= mat.cols()) && (rect.height > 50.0 * scaleFactor) && (rect.height <= mat.rows())) {
									Mat cardMat;
									Mat maskMat;
									int offsetY = (int) ((double) yOffset * scaleFactor);
									int marginX;
									if (serviceName.contains("Child_Wx_BfGdService") || serviceName.contains("Child_Bbmj_SkService")) {
										marginX = 1;
									} else {
										marginX = (int) (scaleFactor * 2.0) * 2;
									}

									if (cropWidth != 0) {
										Rect cropRect = new Rect(rect.x + marginX, rect.y + offsetY, rect.width - (marginX * 2), (int) ((double) cropWidth * scaleFactor));
										cardMat = new Mat(bitmapMat, cropRect);
										maskMat =new Mat(mat, cropRect);
									} else {
										Rect cropRect = new Rect(rect.x + marginX, rect.y + offsetY, rect.width - marginX, rect.height - offsetY);
										cardMat = new Mat(bitmapMat, cropRect);
										maskMat = new Mat(mat, cropRect);
									}

									compareRegions(cardMat, maskMat, "spcard");
								} else {
									detectState = "Havesp";
								}
								if ((havespCount == 0) && serviceBridge.isReady()) {
									detectState = "Havesp";
								}
								lastCardWidth = rect.width;
							} else if (type.equals("Havesp") && rect.width > 200 * scaleFactor) {
								havespCount++;
								if (serviceBridge.isReady()) {
									// a clearly wider card row means the hand has been dealt
									if (rect.width > lastCardWidth + 20 * scaleFactor) {
										pendingSpCard = true;
									}
									if (pendingSpCard && (rect.width > cardWidthUnits * scaleFactor)) {
										detectState = "spcard";
										pendingSpCard = false;
									}
								} else {
									detectState = "spcard";
									pendingSpCard = false;
								}
								lastCardWidth = rect.width;
							}
						} else {
							String logInfo = "";
							logInfo = ("宽：" + rect.width + "，高：" + rect.height + "，Y：" + rect.y);
							Log.i(logTag, logInfo);
						}
					}
				}
			}
			if ((type.equals("Havesp") || type.equals("spcard"))) {
				if (type.equals("Havesp") && count == 0) {
					lastCardWidth = 0;
				}
				statusMessage = "Check_SP：," + "Ishavesp=" + detectState + "，SP_STA=" + serviceBridge.isReady();
				if (!statusMessage.equals(lastLogLine)) {
					lastLogLine = statusMessage;
				}
			}
			bitmapMat.release();
			hierarchy.release();
			mat.release();
			serviceBridge.recycleBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkBlackEdge(Mat mat, String type) {
		if (serviceBridge.isReady()) {
			if (type.contains("sp")) {
				if (blackEdgeCount == 0) {
					int[] blackEdge = { 0, 0, 0, 0 };
					Mat dst = new Mat();
					opencvUtil.jniImageBlack(mat.getNativeObjAddr(), dst.getNativeObjAddr(), blackEdge);
					Log.e("黑边检测", "x=" + blackEdge[0] + ",w=" + blackEdge[1] + ",x1=" + blackEdge[2] + ",w1=" + blackEdge[3] + "图c=" + mat.cols() + ",图r=" + mat.rows());
					MyApp.valuesX = blackEdge;
					blackEdgeCount++;

				}
			}
		} else {
			blackEdgeCount = 0;
		}
	}

	public void compareRegions(Mat frontMat, Mat leftMat, String type) {
		int rightTrim = (int) (scaleFactor * 40);
		Rect trimRect = new Rect(0, 0, frontMat.cols() - rightTrim, frontMat.rows());
		Mat frontCrop = new Mat(frontMat, trimRect);
		Mat leftCrop = new Mat(leftMat, trimRect);
		Bitmap frontBitmap = MatBitmapConverter.toBitmapRgb565(frontCrop);
		Bitmap leftBitmap = MatBitmapConverter.toBitmapRgb565(leftCrop);
		if (frontBitmap.getWidth() > 550 * scaleFactor && (frontBitmap != null) && (type.equals("spcard"))) {
			filterFrame(frontBitmap, leftBitmap);
		}
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(logTag, "isLandscape=" + landscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
		while (landscape) {
			try {
				long start = System.currentTimeMillis();
				Thread.sleep(38);
				if (scaleFactor == 0) {
					Log.e("没有获取到值", "virH=" + scaleFactor + "," + detectParams.getOutArea()[1] + "," + detectParams.getServiceName());
					continue;
				}

				if (spCardQueue.size() > 0) {
					synchronized (spCardQueue) {
						if (spCardQueue.size() > 0) {
							Bitmap bitmap = spCardQueue.peek();
							if (bitmap != null) {
								try {
									detectSpRegion(bitmap, detectParams.getSpArea()[1], detectParams.getSpArea()[3], detectParams.getSpArea()[0], detectParams.getSpArea()[2], "spcard");
								} finally {
									spCardQueue.poll();
									serviceBridge.recycleBitmap(bitmap);
								}
							} else {
								Log.e("queue_sp", "bitmap is null");
							}
						}
					}
				}

				if (spQueue.size() > 0) {
					synchronized (spQueue) {
						if (spQueue.size() > 0) {
							Bitmap bitmap = spQueue.peek();
							try {
								detectSpRegion(bitmap, detectParams.getSpArea()[1], detectParams.getSpArea()[3], detectParams.getSpArea()[0], detectParams.getSpArea()[2], detectState);
							} finally {
								spQueue.poll();
								serviceBridge.recycleBitmap(bitmap);
							}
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
