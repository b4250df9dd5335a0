/*
 * Android Service base that owns screen capture and the state shared by the card-counting
 * subclasses. initScreenCapture connects a MediaProjection to an ImageReader. captureScreen then
 * turns the newest frame into a rotated, optionally downscaled Bitmap. The protected fields carry
 * the layout, the round flags and the per-seat debounce slots that subclasses read and write. The
 * no-op hooks at the end (initHandler, onResult, onData and others) are overridden by subclasses.
 * resolveCandidate and isCardStringValid confirm recognized text only after it repeats or matches
 * the expected length.
 */
package com.ixtazo.mn.yhp.aclay.shu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class ScreenCaptureService extends Service {

	/**
	 * Static and bound once at class load, so every instance and every other user of BitmapQueues
	 * shares these queues. H and J also name one queue, so clearing one empties the other.
	 */
	protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> bitmapQueueB = BitmapQueues.bitmapQueueB;
	protected static Queue<Bitmap> bitmapQueueC = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> bitmapQueueD = BitmapQueues.bitmapQueueD;

	protected static Queue<Bitmap> bitmapQueueE = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueF = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> bitmapQueueG = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueH = BitmapQueues.havespQueue;
	
	
	protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.bitmapQueueI;
	protected static Queue<Bitmap> bitmapQueueJ = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.bitmapQueueK;
	protected static Queue<Bitmap> bitmapQueueL = BitmapQueues.bitmapQueueL;
	protected static Queue<Bitmap> bitmapQueueM = BitmapQueues.bitmapQueueM;
	protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.bitmapQueueN;
	

	/**
	 * Null until a subclass's initHandler creates it.
	 */
	protected Handler handler;

	/** 轮正在进行中 */
	protected boolean roundInProgress = false;
	/**
	 * Set by subclasses; no code here reads it.
	 */
	protected boolean dealPending = false;
	/** true表示可以拿底牌了，false表示不可以了 */
	protected boolean bottomCardsReady = false;
	protected boolean roundRunning = false;

	protected ForegroundNotifier notificationHelper;
	protected CardRecognizer cardRecognizer;

	protected String execCommand;
	protected String gameDate;
	protected int screenWidth;
	protected int screenHeight;
	protected int screenDensity;
	protected BitmapEdgeScanner bitmapEdgeScanner;

	protected int[] intValues;
	protected float[] floatValues;
	
	protected double heightScale = 0;
	protected double widthScale = 0;
	
	protected float leftMargin = 0;
	protected float topMargin = 0;
	protected float bottomMargin = 0;
	protected float rightMargin = 0;
	protected float cardWidth = 0;
	protected float cardHeight = 0;
	protected float cardGapX = 0;
	protected float cardOffsetY = 0;
	protected float cardScaleX = 0;
	protected float cardOffsetX = 0;
	protected float cardGapY = 0;
	protected float cardScaleY = 0;

	protected int gridColumns = 0;
	protected int gridRows = 0;

	protected Context context;
	protected String tag="LaySanService";

	protected String playedHistoryText = "";
	protected int turnIndex = 0;
	protected int gameType = 0;
	protected String outputRecord = "";
	protected String handCards = "";
	protected ArrayList<Integer> handCardIds = null;
	/**
	 * Reference resolution used in logStartup: a 1080x1920 screen gives widthScale and heightScale
	 * of 1.5.
	 */
	protected int refWidth = 720;
	protected int refHeight = 1280;
	protected int lightGrayColor = 15131875;
	protected int whiteColor = 16777215;
	protected boolean hasSpecialCard = false;

	/**
	 * Per-seat slots for resolveCandidate: First and Second hold the last two readings, and Third
	 * holds the last committed reading.
	 */
	protected String leftFirst = "";
	protected String rightFirst = "";
	protected String popFirst = "";
	protected String lastCandidate = "";
	protected String extraFirst = "";
	protected String leftSecond = "";
	protected String rightSecond = "";
	protected String popSecond = "";
	protected String pastPast1 = "";
	protected String extraSecond = "";
	protected String leftThird = "";
	protected String rightThird = "";
	protected String popThird = "";
	protected String pastString = "";
	protected String extraThird = "";
	protected String lastInput = "";

	/** 期望字符串长度，当接收n个字符的时候，不能扫描字符串长度小于n的，但会扫描大于的 */
	protected int neetShowSize = 0;
	protected String installedPackages = "";
	protected String fourString = "";
	protected String threeString = "";

	/**
	 * Parameter and field names differ: leftCardY goes to topMargin, rightCardX to rightMargin,
	 * rightCardY to bottomMargin, and leftOutX/leftOutY to cardScaleX/cardScaleY. It also
	 * overwrites the scales that logStartup computes, so whichever runs last wins. The arrays are
	 * stored as given.
	 */
	public void setRegionLayout(double widthScale, double heightScale, float leftCardX, float leftCardY, float rightCardX,
			float rightCardY, float standardX, float standardY, float cardX, float cardY, float outX, float outY, 
			float leftOutX, float leftOutY, int col, int rows, int[] in, float[] fl) {
		this.widthScale = widthScale;
		this.heightScale = heightScale;
		leftMargin = leftCardX;
		topMargin = leftCardY;
		rightMargin = rightCardX;
		bottomMargin = rightCardY;
		cardWidth = standardX;
		cardHeight = standardY;

		cardGapX = cardX;
		cardGapY = cardY;

		cardOffsetX = outX;
		cardOffsetY = outY;
		cardScaleX = leftOutX;
		cardScaleY = leftOutY;

		gridColumns = col;
		gridRows = rows;
		
		intValues = in;
		floatValues = fl;

		System.out.println("virH=" + widthScale);
	}

	/**
	 * 进行图片的角度旋转
	 * 
	 * @param degree 角度值
	 * @param bitmap 需要旋转图片
	 * @return 旋转后的图片
	 */
	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// With a 90-degree matrix the result has width and height swapped; filtering is on.
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return rotatedBitmap;
	}

	protected MediaProjectionManager projectionManager = null;
	protected MediaProjection mediaProjection = null;
	protected VirtualDisplay virtualDisplay = null;
	protected ImageReader imageReader = null;
	protected boolean captureStarted = false;
	
	
	
	/**
	 * ct must be a MyApp, or the cast throws. When the projection manager or projection is null,
	 * imageReader stays null and captureScreen returns null.
	 */
	public void initScreenCapture(Context ct) {
		WindowManager windowManager = (WindowManager) ct.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getRealMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		screenDensity = displayMetrics.densityDpi;

		MyApp ap = (MyApp) ct;
		projectionManager = ap.getProjectionManager();

		resultCode = ap.getResultCode();
		resultData = ap.getProjectionIntent();
		if (projectionManager != null) {
			mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
			if (mediaProjection != null) {
				// Up to 3 buffered frames let
				// acquireLatestImage skip stale ones. The reader keeps the real screen size read
				// above, so captureScreen assumes that size never changes.
				imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 3);
				virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenWidth, screenHeight, screenDensity,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
			}
		}
	}

	/**
	 * 进行屏幕截屏
	 */
	protected Bitmap captureScreen(int scaledTargetHeight) {
		long t = System.currentTimeMillis();
		Bitmap realImage = null;
		try {
			if (imageReader != null) {
				Image image = imageReader.acquireLatestImage(); // 获得图片
				if (image != null) {
					try {
					Image.Plane[] planes = image.getPlanes(); // 图片分层
					ByteBuffer buffer = planes[0].getBuffer(); // 获取buffer
					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// Rows may be wider than the image. With width 1080, pixelStride 4 and
					// rowStride 4352, the padding is 32 bytes, so the bitmap is 1088 wide and the
					// buffer fits copyPixelsFromBuffer. The next createBitmap crops it back to
					// 1080.
					int rowPadding = rowStride - pixelStride * screenWidth; // 计算间隔
					// 创建Bitmap对象
					realImage = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight,
							BitmapHelper.PIXEL_CONFIG);
					realImage.copyPixelsFromBuffer(buffer); // 将buffer理的图片复制到bitmap中
					realImage = Bitmap.createBitmap(realImage, 0, 0, screenWidth, screenHeight);
					} finally {
					// Closing in finally frees the reader's slot even if copying throws. Without
					// it the three buffers would run out and no new frame could be acquired.
					image.close(); // 关闭image
					}
					realImage = rotateBitmap(90, realImage);
					// A negative target skips scaling; 0 means 540 through computeScale.
					if (realImage != null && scaledTargetHeight >= 0) {
						double scaledTargetHeightScale = computeScale(realImage, scaledTargetHeight);
						realImage = scaleBitmap(realImage, scaledTargetHeightScale);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return realImage;
	}

	/**
	 * 进行图片压缩
	 * 
	 * @param bitmapRaw 需要被压缩的图片
	 * @param factor    被压缩的倍数
	 * @return 压缩完成的图片
	 */
	protected Bitmap scaleBitmap(Bitmap bitmapRaw, double factor) {
		// Only shrinks: a 1920x1080 frame with target 540 gives factor 2 and 960x540, and factor 1
		// or less returns the input unchanged.
		if (factor > 1) {
			int nWidth = (int) (bitmapRaw.getWidth() / factor);
			int nHeight = (int) (bitmapRaw.getHeight() / factor);
			return Bitmap.createScaledBitmap(bitmapRaw, nWidth, nHeight, true);
		}
		return bitmapRaw;
	}

	protected double computeScale(Bitmap bitmap, int stdHeight) {
		if (stdHeight == 0) {
			stdHeight = 540;
		}
		// Height over target, for example 1080 / 540 = 2.0.
		return (double) bitmap.getHeight() / stdHeight;
	}

	/**
	 * 比较当前字符串与上次的字符串是否长度相同
	 * 
	 * @param card    当前字符串
	 * @param minSize 最小长度
	 * @param maxSize 最大长度
	 */
	protected boolean isCardStringValid(String card, int minSize, int maxSize) {
		// Accepts the expected length itself, 17 when more than 17 was expected, and 20 when 17
		// was expected. For example, neetShowSize 17 and length 18 gives false.
		if (neetShowSize == card.length() || (card.length() == minSize && neetShowSize > minSize)
				|| (card.length() == maxSize && neetShowSize == minSize)) {
			return true;
		}
		return false;
	}

	/**
	 * 去除某些特定字符
	 */
	protected String stripMarkers(String card) {
		card = card.replace("R", "");
		card = card.replace("T", "");
		card = card.replace("Y", "");
		card = card.replace("P", "");
		card = card.replace("F", "");
		card = card.replace(" ", "");
		return card.trim();
	}

	/**
	 * 同一位置连续三次识别到相同且与上次记录不同的字符串时，返回去除标记后的字符串，否则返回空串
	 * 
	 * @param leftOrPop     左边、右边还是中间
	 * @param currentString 当前字符串
	 */
	protected String resolveCandidate(String leftOrPop, String currentString) {
		// Before the round is ready no slot changes, so the readings seen then do not count toward
		// the three repeats.
		if (!roundInProgress || !bottomCardsReady) {

			return "";
		}
		String rts = "";
		boolean duplicat = false;
		// A new reading goes into First, a repeat into Second, and a third repeat that differs
		// from Third is committed. For "35" read three times, Third becomes "35" and it is
		// returned. A fourth "35" returns "" because Third already equals it. Seats other than
		// left, right and pop touch no slot and return "".
		if (leftOrPop.equals("left")) {
			if (leftFirst.equals(currentString)) {
				if (leftSecond.equals(currentString)) {
					if (!leftThird.equals(currentString)) {
						leftThird = currentString;
						duplicat = true;
					}
				} else {
					// 刷新2
					leftSecond = currentString;
				}
			} else {
				// 刷新1
				leftFirst = currentString;
			}

		} else if (leftOrPop.equals("right")) {
			if (rightFirst.equals(currentString)) {
				if (rightSecond.equals(currentString)) {
					if (!rightThird.equals(currentString)) {
						rightThird = currentString;
						duplicat = true;
					}
				} else {
					// 刷新2
					rightSecond = currentString;
				}
			} else {
				// 刷新1
				rightFirst = currentString;
			}
		} else if (leftOrPop.equals("pop")) {
			if (popFirst.equals(currentString)) {
				if (popSecond.equals(currentString)) {
					if (!popThird.equals(currentString)) {
						popThird = currentString;
						duplicat = true;
					}
				} else {
					// 刷新2
					popSecond = currentString;
				}
			} else {
				// 刷新1
				popFirst = currentString;
			}
		}
		if (duplicat) {

			if (currentString.contains("E")) {
				// E is removed only when cardRecognizer.hasMarkerCount, given outputRecord and the
				// count 2, returns true.
				if (cardRecognizer.hasMarkerCount(outputRecord, currentString, "E", 2)) {
					// 比较有相同的数量
					currentString = currentString.replace("E", "");
				}
			}
			currentString = stripMarkers(currentString);
			// If nothing is left after stripping, the slot stays committed but "" is returned.
			if (currentString.length() > 0) {
				return currentString;
			}
		}
		return rts;
	}

	/**
	 * 比较本轮的底牌字符串与上轮的底牌字符串是否相同
	 */
	protected boolean isRepeatRound(String card, int minSize, int maxSize) {
		// Only the case of 20 expected and 17 now, similar to pastString by TextSimilarity, is
		// treated as the same deal.
		return neetShowSize == 20 && card.length() == 17 && isSimilar(card, pastString);
	}

	/** 含有E时做标记 */
	protected void markSpecialCard(String card) {
		if (card.contains("E")) {
			// Set only here; only the subclass resets clear it.
			hasSpecialCard = true;
		}
	}

	/**
	 * 比较字符串是否相似
	 */
	protected boolean isSimilar(String card, String fingMax) {
		return TextSimilarity.isVerySimilar(card, fingMax);
	}

	/**
	 * Empties all fourteen queues. clearCaptureQueues names neither C, D nor E, but C is A's queue
	 * and E is G's, so it keeps only D; clearTempQueues clears only A, C, D and E.
	 */
	protected void clearBitmapQueues() {
		bitmapQueueA.clear();
		bitmapQueueB.clear();
		bitmapQueueC.clear();
		bitmapQueueD.clear();
		bitmapQueueE.clear();
		bitmapQueueF.clear();
		bitmapQueueG.clear();
		bitmapQueueH.clear();
		bitmapQueueI.clear();
		bitmapQueueJ.clear();
		bitmapQueueK.clear();
		bitmapQueueL.clear();
		bitmapQueueM.clear();
		bitmapQueueN.clear();
	}

	public void clearCaptureQueues() {
		bitmapQueueA.clear();
		bitmapQueueB.clear();
		bitmapQueueF.clear();
		bitmapQueueG.clear();
		bitmapQueueH.clear();
		bitmapQueueI.clear();
		bitmapQueueJ.clear();
		bitmapQueueK.clear();
		bitmapQueueL.clear();
		bitmapQueueM.clear();
		bitmapQueueN.clear();
	}

	/** 清空临时队列 */
	public void clearTempQueues() {
		bitmapQueueA.clear();
		bitmapQueueC.clear();
		bitmapQueueD.clear();
		bitmapQueueE.clear();
	}

	/** 重置本轮状态 */
	protected void resetRound() {
		// Clears every debounce and seat slot and the round flags. It leaves roundRunning,
		// dealPending, hasSpecialCard and lastInput as they were.
		pastString = "";
		pastPast1 = "";
		lastCandidate = "";
		leftThird = "";
		leftSecond = "";
		leftFirst = "";
		rightThird = "";
		rightSecond = "";
		rightFirst = "";
		extraThird = "";
		extraSecond = "";
		extraFirst = "";
		popThird = "";
		popSecond = "";
		popFirst = "";

		bottomCardsReady = false;
		roundInProgress = false;
		handCardIds = null;
		handCards = "";
		outputRecord = "";
		threeString = "";
		fourString = "";
	}

	/** 重置左右上候选者的值 */
	protected void resetCandidates() {
		// Clears the seat slots only; pastString, pastPast1 and lastCandidate keep their values.
		leftThird = "";
		leftSecond = "";
		leftFirst = "";
		rightThird = "";
		rightSecond = "";
		rightFirst = "";
		popThird = "";
		popSecond = "";
		popFirst = "";
		extraThird = "";
		extraSecond = "";
		extraFirst = "";
		threeString = "";
		fourString = "";
	}

	protected void logStartup() {
		// Aspect ratio rounded HALF_UP to three places: 2340/1080 gives 2.167. If screenWidth is
		// still 0 the result is NaN or Infinity and new BigDecimal throws NumberFormatException.
		double virSH = (double) screenHeight / screenWidth;
		BigDecimal bds = new BigDecimal(virSH);
		virSH = bds.setScale(3, RoundingMode.HALF_UP).doubleValue();
		heightScale = (double) screenHeight / refHeight;
		widthScale = (double) screenWidth / refWidth;
		String out = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + screenWidth + " , " + screenHeight + " , "
				+ heightScale + " , " + widthScale + " , " + virSH;
		Logger.writeLog(out);
		Logger.logError("记牌器", out);
	}

	protected int resultCode;
	protected Intent resultData;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		// Removes the foreground notification; the subclass's onDestroy calls this before its own
		// stopService.
		stopForeground(true);
		super.onDestroy();
	}

	// 记牌流程的挂钩，由各竖屏记牌器实现
	public void initHandler() {
	}

	public void initRecognizer() {
	}

	public void onResult(String cards) {
	}

	public void onData(String seat, String cards) {
	}

	public void setRunning(boolean started) {
	}

	public void requestBottomCards() {
	}

	public void gameOver() {
	}

	public void checkEndOfDeal() {
	}

	public void resetGame() {
	}

	public void stopService() {
	}

	/**
	 * True once the bottom cards were requested, until a reset clears bottomCardsReady.
	 */
	public boolean isReady() {
		return bottomCardsReady;
	}

	/**
	 * 当前状态是否值在游戏中
	 */
	public boolean getRoundInProgress() {
		return roundInProgress;
	}

	protected void initServices() {
		// Must run before any posting path in a subclass uses cardRecognizer. It also promotes the
		// service to the foreground with the notifier's notification.
		cardRecognizer = new CardRecognizer();
		bitmapEdgeScanner = new BitmapEdgeScanner();
		notificationHelper = new ForegroundNotifier();
		startForeground(1879, notificationHelper.buildNotification((Context) this));
		AppActions.reportGameRun(execCommand, this, MyApp.currentGameId);
	}
}
