/*
 * Runs as a foreground Android service that mirrors the screen through MediaProjection into an
 * ImageReader, turns the latest frame into a Bitmap, and keeps the text-recognition state that
 * game-specific code builds on. initScreenCapture must run before captureBitmap, which otherwise
 * returns null; logScreenInfo then derives scale factors from the real screen size against a 720
 * by 1280 reference. Recognised strings go through processInputKey, which confirms repeated
 * readings per direction before cleaning and returning them. The static frame queues are shared by
 * every instance and are emptied by the two clear methods, while the reset methods wipe the
 * per-round text state. The empty public methods near the end are hooks left blank here.
 */
package com.ixtazo.mn.yhp.aclay.wuren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class LayWuService extends Service {
	
	protected Context                  appContext            ;
	protected String                   channelKey            ;
	protected String                   appKey                ;
    
	/**
	 * running and ready must both be true before processInputKey accepts any key; resetAllState
	 * sets both back to false.
	 */
	protected boolean                  running               = false;
	protected boolean                  flagX                 = false;
	
	protected int                      resultCode            ;
	protected Intent                   resultData            ;
	protected int                      screenDensity         ;
	protected int                      screenWidth           ;
	protected int                      screenHeight          ;
	
	/**
	 * Set by setCaptureParams, but logScreenInfo overwrites both from the screen size and the 720
	 * by 1280 reference below.
	 */
	protected double                   scaleY                 = 0;
	protected double                   scaleX                 = 0;
	
	protected float                    offsetX1               = 0;
	protected float                    offsetY1               = 0;
	protected float                    offsetY2               = 0;
	protected float                    offsetX2               = 0;
	
	protected float                    cropLeft               = 0;
	protected float                    cropTop                = 0;
	protected float                    cropRight              = 0;
	protected float                    cropBottom             = 0;
	
	protected float                    threshold              = 0;
	protected int[]                    pixelIndexes           ;

	protected float[]                  floatValues            ;
	protected boolean                  ready                 = false;
	protected boolean                  flagZ                 = false;
	
	protected float                    tapX                   = 0;
	protected float                    tapY                   = 0;
	protected float                    tapRadius              = 0;
	
	protected int                      startIndex             = 0;
	protected int                      endIndex               = 0;
	
	protected MediaProjectionManager   projectionManager      = null;
	protected MediaProjection          mediaProjection        = null;
	protected VirtualDisplay           virtualDisplay         = null;
	protected ImageReader              imageReader            = null;
	protected boolean                  capturing              = false;
	
	protected Handler                  handler                ;
	protected String                   recognizedText         = "";
	protected int                      countA                 = 0;
	protected int                      typeCode               = 0;

	/**
	 * textBuffer and resultBuffer are scanned together by getRemainingCount for E markers and are
	 * cleared only by resetAllState.
	 */
	protected String                   textBuffer             = "";
	protected String                   resultBuffer           = "";
	
	protected ArrayList<Integer>       digitList              = null;
	
	/**
	 * Reference resolution that logScreenInfo divides the real screen size by.
	 */
	protected int                      sourceWidth            = 720;
	protected int                      sourceHeight           = 1280;
	protected String                   logTag                 = "LayWuService";
	protected int                      colorMin               = 0xE6E4E3;
	protected int                      colorMax               = 0xFFFFFF;

	protected boolean                  sawE                   = false;
	/**
	 * Each direction has an A slot, a B slot and a last-accepted slot, used by processInputKey to
	 * confirm a reading before accepting it.
	 */
	protected String                   leftKeyA               = "";
	protected String                   rightKeyA              = "";
	protected String                   popKeyA                = "";
	protected String                   prefixB                = "";
	protected String                   pendingKeyC            = "";
	protected String                   popRKeyA               = "";
	protected String                   leftKeyB               = "";
	protected String                   rightKeyB              = "";
	protected String                   popKeyB                = "";
	protected String                   prefixA                = "";
	protected String                   pendingKeyB            = "";
	protected String                   popRKeyB               = "";
	protected String                   lastKey                = "";
	protected String                   lastRightKey           = "";
	protected String                   lastPopKey             = "";
	protected String                   expectedText           = "";
	protected String                   pendingKeyA            = "";
	protected String                   lastPopRKey            = "";
	protected String                   extraKey               = "";
	/**
	 * Compared with recognised text lengths by matchesInputLength, isValidCode and
	 * matchesCodeLength.
	 */
	protected int                      inputLength            = 0;
	protected String                   extraText              = "";
	protected ArrayList<Integer>       digitListB             = null;
	protected int                      countB                 = 0;
	protected boolean                  flagAR                 = false;
	protected String                   stateText              = "";
	/**
	 * Number of E markers expected in total; getRemainingCount returns 0 while this is zero or
	 * negative.
	 */
	protected int                      expectedCount          = 0;
	
    protected CardRecognizer ocrHelper   ;
    protected BitmapEdgeScanner  bitmapHelper   ;
    protected ForegroundNotifier notifHelper    ;

    // 帧队列
    protected static Queue<Bitmap> frameQueueA = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> frameQueueB = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> frameQueueC = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> frameQueueD = BitmapQueues.frameQueueD;
    protected static Queue<Bitmap> frameQueueE = BitmapQueues.frameQueueE;
    protected static Queue<Bitmap> frameQueueF = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> frameQueueG = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> frameQueueH = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueI = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueJ = BitmapQueues.frameQueueJ;
    protected static Queue<Bitmap> frameQueueK = BitmapQueues.frameQueueK;
    protected static Queue<Bitmap> frameQueueL = BitmapQueues.frameQueueL;
    protected static Queue<Bitmap> frameQueueM = BitmapQueues.frameQueueM;
    protected static Queue<Bitmap> frameQueueN = BitmapQueues.frameQueueN;
    protected static Queue<Bitmap> frameQueueO = BitmapQueues.frameQueueO;
    protected static Queue<Bitmap> frameQueueP = BitmapQueues.frameQueueP;
    protected static Queue<Bitmap> frameQueueQ = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueR = BitmapQueues.frameQueueR;

	
	protected double heightRatio(Bitmap bitmap, int targetHeight) {
		// A target of 0 falls back to 540, so heightRatio never divides by zero; a bitmap 1080
		// high gives a ratio of 2.0.
		int height = targetHeight == 0 ? 540 : targetHeight;
		return (double) bitmap.getHeight() / height;
	}

	/**
	 * Returns null when the reader was never created, no new frame is ready, or any step throws. A
	 * negative targetHeight skips scaling and keeps full size.
	 */
	protected Bitmap captureBitmap(int targetHeight) {
		Bitmap bitmap = null;
		System.currentTimeMillis();
		try {
			if (imageReader != null) {
				Image img = imageReader.acquireLatestImage();
				if (img != null) {
					try {
					Image.Plane[] planes = img.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// Rows in the buffer can be longer than the image. With a width of 2400, pixel
					// stride 4 and row stride 9664, the padding is 64 bytes, so the first bitmap
					// is 2416 pixels wide and the second createBitmap crops it back to 2400.
					int rowPadding = rowStride - pixelStride * screenHeight;
					// The width is screenHeight and the height screenWidth, matching the swapped
					// sizes that initScreenCapture gave the ImageReader and virtual display.
					bitmap = Bitmap.createBitmap(screenHeight + rowPadding
							/ pixelStride, screenWidth, BitmapHelper.PIXEL_CONFIG);
					bitmap.copyPixelsFromBuffer(buffer);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight,
							screenWidth);
					} finally {
					// Closing in finally returns the buffer to the reader, which holds only three
					// images; without it, later acquireLatestImage calls fail once all three are
					// held.
					img.close();
					}
					if ((bitmap != null) && (targetHeight >= 0)) {
						bitmap = scaleBitmap(bitmap, heightRatio(bitmap,
								targetHeight));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	protected Bitmap scaleBitmap(Bitmap source, double ratio) {
		// Only shrinks: a ratio of 2.0 turns 2400 by 1080 into 1200 by 540, and a ratio of 1 or
		// less returns the source unchanged.
		if (ratio > 1) {
			return Bitmap.createScaledBitmap(source,
					(int) (source.getWidth() / ratio),
					(int) (source.getHeight() / ratio), true);
		}
		return source;
	}

	/**
	 * Stores capture geometry and tap settings in one step. Note that yScale goes to scaleY and
	 * xScale to scaleX, and the two arrays are kept as the same references the caller passed.
	 */
	public void setCaptureParams(double yScale, double xScale, float offsetX1,
								 float offsetY1, float x2, float y2, float cropLeft,
								 float cropTop, float cropRight, float cropBottom,
								 float threshold, float tapX, float tapY, float tapRadius,
								 int startIndex, int endIndex, int[] indexes, float[] values) {
		scaleY = yScale;
		scaleX = xScale;
		this.offsetX1 = offsetX1;
		this.offsetY1 = offsetY1;
		offsetX2 = x2;
		offsetY2 = y2;
		this.cropLeft = cropLeft;
		this.cropTop = cropTop;
		this.cropRight = cropRight;
		this.cropBottom = cropBottom;
		this.threshold = threshold;
		this.tapX = tapX;
		this.tapY = tapY;
		this.tapRadius = tapRadius;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.pixelIndexes = indexes;
		this.floatValues = values;
		System.out.println("virH=" + yScale);
	}
	

	

	/**
	 * ctx must be the MyApp application object, or the cast throws ClassCastException. If the app
	 * holds no projection manager or permission result, imageReader stays null and captureBitmap
	 * returns null.
	 */
	protected void initScreenCapture(Context ctx) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRealMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.densityDpi;
		MyApp myApp = (MyApp) ctx;
		projectionManager = myApp.getProjectionManager();
		resultCode = myApp.getResultCode();
		resultData = myApp.getProjectionIntent();
		if (projectionManager != null) {
			mediaProjection = projectionManager.getMediaProjection(resultCode,
					resultData);
			if (mediaProjection != null) {
				// Width and height are passed swapped, as screenHeight by screenWidth, and
				// captureBitmap reads frames with the same swap. The reader keeps at most three
				// images and uses RGBA_8888.
				imageReader = ImageReader.newInstance(screenHeight, screenWidth,
						PixelFormat.RGBA_8888, 3);
				virtualDisplay = mediaProjection.createVirtualDisplay("ocr",
						screenHeight, screenWidth, screenDensity,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
						imageReader.getSurface(), null, null);
			}
		}
	}

	/**
	 * True when the text length equals inputLength, or the text is a characters long while
	 * inputLength exceeds a, or it is b long while inputLength equals a. With a = 20 and b = 17, a
	 * 17-character text passes when inputLength is 20.
	 */
	protected boolean matchesInputLength(String text, int a, int b) {
		return inputLength == text.length()
				|| (text.length() == a && inputLength > a)
				|| (text.length() == b && inputLength == a);
	}

	/**
	 * The a and b arguments are not read; only an inputLength of 33 with a 25-character text that
	 * is very similar to expectedText passes.
	 */
	protected boolean isValidCode(String text, int a, int b) {
		return (inputLength == 33 && text.length() == 25)
				&& matchesText(text, expectedText);
	}

	/**
	 * Removes R, T, Y, P, F and spaces, so "3R 4T5" becomes "345".
	 */
	protected String stripLetters(String text) {
		return text.replace("R", "").replace("T", "").replace("Y", "")
				.replace("P", "").replace("F", "").replace(" ", "").trim();
	}

	/**
	 * Requires inputLength equal to b, text length equal to a, and text very similar to
	 * expectedText.
	 */
	protected boolean matchesCodeLength(String text, int a, int b) {
		return inputLength == b && text.length() == a
				&& matchesText(text, expectedText);
	}

	

	/**
	 * Returns a cleaned key only when a reading for the direction is confirmed; otherwise,
	 * including for an unknown direction or while not running or not ready, it returns "".
	 */
	protected String processInputKey(String direction, String key) {
		if (running && ready) {
			boolean handled = false;
			if (direction.equals("left")) {
				// From a fresh state, the first call with K stores it in the A slot, the second in
				// the B slot, and the third finds both equal and accepts K once. Later calls with
				// the same K are ignored until another key has been accepted.
				if (leftKeyA.equals(key)) {
					if (leftKeyB.equals(key)) {
						if (!lastKey.equals(key)) {
							handled = true;
							lastKey = key;
						}
					} else {
						leftKeyB = key;
					}
				} else {
					leftKeyA = key;
				}
			} else if (direction.equals("right")) {
				if (rightKeyA.equals(key)) {
					if (rightKeyB.equals(key)) {
						if (!lastRightKey.equals(key)) {
							handled = true;
							lastRightKey = key;
						}
					} else {
						rightKeyB = key;
					}
				} else {
					rightKeyA = key;
				}
			} else if (direction.equals("pop")) {
				if (popKeyA.equals(key)) {
					if (popKeyB.equals(key)) {
						if (!lastPopKey.equals(key)) {
							handled = true;
							lastPopKey = key;
						}
					} else {
						popKeyB = key;
					}
				} else {
					popKeyA = key;
				}
			} else if (direction.equals("popr")) {
				if (popRKeyA.equals(key)) {
					if (popRKeyB.equals(key)) {
						if (!lastPopRKey.equals(key)) {
							handled = true;
							lastPopRKey = key;
						}
					} else {
						popRKeyB = key;
					}
				} else {
					popRKeyA = key;
				}
			}
			if (handled) {
				String cleaned = key;
				// When the key contains E, ocrHelper.hasMarkerCount decides from textBuffer
				// whether the E characters are removed before the letter stripping.
				if (cleaned.contains("E")
						&& ocrHelper.hasMarkerCount(textBuffer, cleaned, "E", 8)) {
					cleaned = cleaned.replace("E", "");
				}
				cleaned = stripLetters(cleaned);
				// A key made only of stripped letters and spaces yields "", the same as a rejected
				// one.
				if (cleaned.length() > 0) {
					return cleaned;
				}
			}
		}
		return "";
	}

	protected void markEFound(String text) {
		// Sets sawE once an E appears; nothing in the shown code sets it back to false.
		if (text.contains("E")) {
			sawE = true;
		}
	}
	
	
	
	protected boolean matchesText(String textA, String textB) {
		return TextSimilarity.isVerySimilar(textA, textB);
	}
	
	/**
	 * Clears only the confirmation slots, leaving expectedText, the buffers and the running and
	 * ready flags as they are.
	 */
	protected void resetInputState() {
		lastKey = "";
		leftKeyB = "";
		leftKeyA = "";
		lastRightKey = "";
		rightKeyB = "";
		rightKeyA = "";
		lastPopKey = "";
		popKeyB = "";
		popKeyA = "";
		pendingKeyA = "";
		pendingKeyB = "";
		pendingKeyC = "";
		lastPopRKey = "";
		popRKeyB = "";
		popRKeyA = "";
	}

	/**
	 * The queues are static, so this empties them for every instance of the service.
	 */
	protected void clearAllQueues() {
		frameQueueA.clear();
		frameQueueB.clear();
		frameQueueC.clear();
		frameQueueD.clear();
		frameQueueE.clear();
		frameQueueF.clear();
		frameQueueG.clear();
		frameQueueH.clear();
		frameQueueI.clear();
		frameQueueJ.clear();
		frameQueueK.clear();
		frameQueueL.clear();
		frameQueueM.clear();
		frameQueueN.clear();
		frameQueueO.clear();
		frameQueueP.clear();
		frameQueueQ.clear();
		frameQueueR.clear();
	}

	/**
	 * Unlike clearAllQueues, this leaves queues C, D and E untouched.
	 */
	public void clearQueuesPartial() {
		frameQueueA.clear();
		frameQueueB.clear();
		frameQueueF.clear();
		frameQueueG.clear();
		frameQueueH.clear();
		frameQueueI.clear();
		frameQueueJ.clear();
		frameQueueK.clear();
		frameQueueL.clear();
		frameQueueM.clear();
		frameQueueN.clear();
		frameQueueO.clear();
		frameQueueP.clear();
		frameQueueQ.clear();
		frameQueueR.clear();
	}

	/**
	 * Besides the key slots, this also drops expectedText, both prefixes, digitList and both
	 * buffers, and sets ready and running to false, so processInputKey returns "" until they are
	 * set again.
	 */
	protected void resetAllState() {
		expectedText = "";
		prefixA = "";
		prefixB = "";
		lastKey = "";
		leftKeyB = "";
		leftKeyA = "";
		lastRightKey = "";
		rightKeyB = "";
		rightKeyA = "";
		pendingKeyA = "";
		pendingKeyB = "";
		pendingKeyC = "";
		lastPopKey = "";
		popKeyB = "";
		popKeyA = "";
		lastPopRKey = "";
		popRKeyB = "";
		popRKeyA = "";
		ready = false;
		running = false;
		digitList = null;
		resultBuffer = "";
		textBuffer = "";
	}

	protected void logScreenInfo() {
		// The aspect ratio is rounded half-up to three decimals, so 2400 / 1080 = 2.2222 is logged
		// as 2.222.
		double ratio = (double) screenHeight / screenWidth;
		BigDecimal bd = new BigDecimal(ratio);
		bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
		ratio = bd.doubleValue();
		// For a 1080 by 2400 screen, scaleX is 2400 / 1280 = 1.875 and scaleY is 1080 / 720 = 1.5.
		scaleX = screenHeight / (double) sourceHeight;
		scaleY = screenWidth / (double) sourceWidth;
		int wMod = screenWidth % 10;
		int hMod = screenHeight % 10;
		// A width that is not a multiple of 10, such as 1078, sets MyApp.counterY to 1; a width of
		// 1080 leaves it as it was.
		if (wMod > 0) {
			MyApp.counterY = 1;
		}
		String msg = "shw=" + wMod + "，shh=" + hMod;
		String sessionInfo = "启动："
				+ SessionInfo.describe() + "：类型—" + typeCode
				+ "，分辨=" + screenWidth + " , " + screenHeight + " , "
				+ scaleX + " , " + scaleY + " , " + ratio;
		Logger.writeLog(sessionInfo);
		Logger.writeLog(msg);
		Logger.logError("记牌器", sessionInfo);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound and has to be started instead.
		throw new UnsupportedOperationException("Not yet implemented");
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// The notification has to be posted from onCreate so that the service becomes a foreground
		// service right away.
		startForegroundNotification();
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the foreground notification.
		stopForeground(true);
		super.onDestroy();
	}

	public boolean isRunning() {
		return running;
	}

	// 获取剩余识别数量
	public int getRemainingCount() {
		// For example, with expectedCount 17 and combined buffers "3E5E", two markers are counted
		// and 15 is returned. The result can go below zero when more E markers appear than
		// expected.
		if (expectedCount <= 0) {
			return 0;
		}
		String combined = resultBuffer + textBuffer;
		int markerCount = combined.length()
				- combined.replaceAll("E", "").length();
		return expectedCount - markerCount;
	}

	protected void initServices() {
		ocrHelper = new CardRecognizer();
		bitmapHelper = new BitmapEdgeScanner();
		notifHelper = new ForegroundNotifier();
		// Calls startForeground again, this time with id 1879 and the helper's notification, which
		// replaces the service's foreground notification.
		startForeground(1879, notifHelper.buildNotification(this));
		AppActions.reportGameRun(channelKey, this, MyApp.currentGameId);

	}

	/**
	 * 启动前台服务通知，适配Android 8.0及以上版本
	 */
	protected void startForegroundNotification() {
		// Below Android 8.0 this method posts nothing, and the service does not enter the
		// foreground here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String appName = getString(R.string.app_name);
			// The id is derived from the clock and lies in 1 to 10000.
			int notificationId = (int) (System.currentTimeMillis() % 10000L) + 1;
			String jid = "1362";
			String channelName = appName;
			// The channel uses the fixed id "1362" and the app name as its label, so every call
			// registers the same channel.
			NotificationChannel existingChannel = new NotificationChannel(jid,
					channelName, NotificationManager.IMPORTANCE_HIGH);
			NotificationManager notificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(existingChannel);
			Notification.Builder builder = new Notification.Builder(
					getApplicationContext(), jid);
			// The builder sets no title, text or icon; it only supplies the channel.
			Notification notification = builder.build();
			startForeground(notificationId, notification);
			Log.e("cnadd", "notification");
		}
	}
	

	// Hooks each game base fills in.
	public void initHandler() {
	}

	public void initComponents() {
	}

	public void onResult(String cards) {
	}

	/**
	 * Receives a seat label together with its card text.
	 */
	public void onData(String seat, String cards) {
	}

	public void setGameStarted(boolean started) {
	}

	/**
	 * The argument shadows the capturing field, so this empty default leaves the field unchanged.
	 */
	public void setCapturing(boolean capturing) {
	}

	public void requestBottomCards() {
	}

	public void checkEndOfRound() {
	}

	public void pauseModules() {
	}

	public void resumeModules() {
	}

	public void resetGame() {
	}

	public void releaseResources() {
	}

	public boolean isReady() {
		// Only resetAllState changes ready in the shown code, and it sets it to false.
		return ready;
	}

	// The overlay's switch button shows or hides the counter's views.
}
