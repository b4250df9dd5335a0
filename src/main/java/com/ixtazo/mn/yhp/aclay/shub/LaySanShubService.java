/*
 * A started Android service that mirrors the screen through a MediaProjection virtual display into
 * an ImageReader, turns the newest frame into a scaled bitmap and can crop a band off its top and
 * bottom edges. It also holds the text-recognition state shared by its helpers. initProjection
 * must run before captureBitmap returns anything, and initServices must run before the crop step
 * or matchDirectionText can use their helpers. Recognized labels pass through a per-position
 * three-call check in matchDirectionText, with the left, right and pop current, previous and match
 * strings as state. resetState and resetTexts clear that state, and the empty public hooks are
 * left for game-specific code.
 */
package com.ixtazo.mn.yhp.aclay.shub;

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
import com.ixtazo.mn.update.UpdatePrefs;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class LaySanShubService extends Service {
	/**
	 * Each queue field points at a shared static queue in BitmapQueues, so clearing one here
	 * clears it for every holder. bitmapQueueA and bitmapQueueC are both spCardQueue, and
	 * bitmapQueueG and bitmapQueueL are both dipaiQueue.
	 */
	protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> bitmapQueueB = BitmapQueues.rightSayQueue;
	protected static Queue<Bitmap> bitmapQueueD = BitmapQueues.popupQueue;
	protected static Queue<Bitmap> bitmapQueueE = BitmapQueues.overlayQueue;
	protected static Queue<Bitmap> bitmapQueueC = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> bitmapQueueF = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> bitmapQueueH = BitmapQueues.topLeftQueue;
	protected static Queue<Bitmap> bitmapQueueG = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.centerQueue;
	protected static Queue<Bitmap> bitmapQueueJ = BitmapQueues.centerLeftQueue;
	protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.centerRightQueue;
	protected static Queue<Bitmap> bitmapQueueL = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueM = BitmapQueues.bottomLeftQueue;
	protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.bottomRightQueue;
	protected static Queue<Bitmap> bitmapQueueS = BitmapQueues.leftEdgeQueue;
	protected static Queue<Bitmap> bitmapQueueT = BitmapQueues.rightEdgeQueue;

	/** 主要属性类 **/
	protected Handler mainHandler;
	protected Context appContext;
	protected String logTag = "LaySanService";
	/**
	 * matchDirectionText reports nothing unless started and armed are both true. resetState sets
	 * both back to false.
	 */
	protected boolean started = false;
	protected boolean tracking = false;
	protected boolean armed = false;
	protected boolean ready = false;
	/**
	 * initDisplayInfo sets these from the screen size over the design size, and configure
	 * overwrites them with the caller's values.
	 */
	protected double scaleY = 0;
	protected double scaleX = 0;
	protected int[] sampleIndices;
	protected float[] sampleWeights;
	protected float offsetX = 0;
	protected float offsetY = 0;
	protected float thresholdA = 0;
	protected float thresholdB = 0;
	protected float thresholdC = 0;
	protected float thresholdD = 0;
	protected float thresholdE = 0;
	protected float thresholdF = 0;
	protected float thresholdG = 0;
	protected float thresholdH = 0;
	protected float thresholdI = 0;
	protected float thresholdJ = 0;
	protected int cropLeft = 0;
	protected int cropRight = 0;

	protected String lastText = "";
	protected int modeCode = 0;
	// 类型
	protected int typeCode = 0;
	protected String lastRaw = "";
	protected String lastCleaned = "";
	protected ArrayList<Integer> digitPositions = null;
	/**
	 * Design size for the ratios. A 1080x2400 screen gives scaleX 1.5 and scaleY 1.875.
	 */
	protected int designWidth = 720;
	protected int designHeight = 1280;
	protected int colorBackground = 0xE6E4E3;
	protected int colorForeground = 0xFFFFFF;
	protected boolean hasExtraMarker = false;
	protected String leftCurrent = "";
	protected String rightCurrent = "";
	protected String popCurrent = "";
	protected String topText = "";
	protected String bottomText = "";
	protected String leftPrevious = "";
	protected String rightPrevious = "";
	protected String popPrevious = "";
	protected String titleText = "";
	protected String subtitleText = "";
	protected String lastMatch = "";
	protected String rightMatch = "";
	protected String popMatch = "";
	protected String codeText = "";
	protected String captionText = "";
	protected String footerText = "";
	/**
	 * Compared with label lengths in matchesLength, and must be exactly 20 for isValidCode.
	 */
	protected int matchCount = 0;
	protected String resultA = "";
	protected String resultB = "";
	protected String resultC = "";
	protected int scanState = 0;
	/**
	 * Any positive mode turns on the edge crop in captureBitmap. topBarOffset is computed once, on
	 * first capture, and resetState does not clear it.
	 */
	protected int topBarMode = 0;
	protected int topBarOffset = 0;
	protected long lastCaptureTime = 0;

	// 屏幕宽
	protected int screenWidth;
	// 屏幕高
	protected int screenHeight;
	// 屏幕密度
	protected int screenDensity;
	// 截图返回结果码
	protected int resultCode;
	// 请求截图服务的Intent
	protected Intent projectionIntent;
	protected CardRecognizer textMatcher;

	protected BitmapEdgeScanner bitmapCropper;

	protected ForegroundNotifier notificationFactory;
	protected String launchKey;
	protected String extraKey;


	// Image => Bitmap
	private Bitmap imageToBitmap(Bitmap bitmap, Image image, int width, int height) {
		// Only the first plane is read, which for RGBA_8888 holds all four channels interleaved.
		// The bitmap parameter is ignored and a new bitmap is returned.
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();
		// 行填充间隔
		int edge = rowStride - pixelStride * width;
		int w = edge / pixelStride;
		// 宽度加上行填充的像素数，使其与缓冲区行长一致
		Bitmap bmp = Bitmap.createBitmap(width + w, height, BitmapHelper.PIXEL_CONFIG);
		// copyPixelsFromBuffer needs the buffer's layout to match the bitmap's rows, which is why
		// the width was padded first.
		bmp.copyPixelsFromBuffer(buffer);
		// 裁剪回原图宽高
		Bitmap bitmap2 = Bitmap.createBitmap(bmp, 0, 0, width, height);
		return bitmap2;
	}


	// 缩放除数（值越小，缩放越大）
	protected double computeScale(Bitmap capture, int width) {
		// Returns the divisor for scaleBitmap, with 0 meaning 540. A 1080-wide capture with width
		// 540 gives 2.0, and with 360 gives 3.0.
		return (double) capture.getWidth() / (width == 0 ? 540 : width);
	}

	/**
	 * Returns null when the reader is not created, no new frame is ready, or any step throws. A
	 * negative scale skips both scaling and cropping.
	 */
	protected Bitmap captureBitmap(int scale) {
		System.currentTimeMillis();
		Bitmap capture = null;
		Image image = null;
		try {
			if (imageReader != null) {
				image = imageReader.acquireLatestImage();
				if (image != null) {
					try {
					// The try/finally closes the image even if conversion throws. The reader holds
					// at most two images, so unclosed images would stop acquireLatestImage from
					// returning new frames.
					capture = imageToBitmap(capture, image, screenWidth, screenHeight);
					} finally {
					image.close();
					}
					if (capture != null) {
						if (scale >= 0) {
							if (capture != null) {
								capture = scaleBitmap(capture, computeScale(capture, scale));
								if (topBarMode > 0) {
									if (topBarOffset == 0) {
										// The offset comes from the height of the already scaled
										// capture. For a 1200-pixel-high capture, that is 25.
										topBarOffset = computeCropHeight(capture.getHeight());
									}
									if (topBarOffset > 0) {
										// Passes 0, the offset, the height minus the offset, and
										// the width. With height 1200 and offset 25, the third
										// argument is 1175.
										capture = bitmapCropper.cropRect(capture, 0, topBarOffset, capture.getHeight() - topBarOffset, capture.getWidth());
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return capture;
	}

	// 缩小尺寸
	protected Bitmap scaleBitmap(Bitmap bitmap, double scale) {
		// Only shrinks: 2.0 turns 1080x2400 into 540x1200, with integer truncation. Any scale of 1
		// or less returns the same bitmap.
		if (scale > 1) {
			return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), true);
		}
		return bitmap;
	}

	/**
	 * Fields are assigned by name, but the parameters put thresholdB before A and I, H before F,
	 * G, so callers must follow the parameter order. The arrays are stored by reference.
	 */
	public void configure(double scaleX, double scaleY, float offsetX, float offsetY, float thresholdB, float thresholdA, float thresholdC, float thresholdD, float thresholdE, float thresholdI, float thresholdH, float thresholdF, float thresholdG, float thresholdJ , int cropLeft, int cropRight, int[] sampleIndices, float[] sampleWeights) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.thresholdB = thresholdB;
		this.thresholdA = thresholdA;
		this.thresholdC = thresholdC;
		this.thresholdD = thresholdD;
		this.thresholdE = thresholdE;
		this.thresholdI = thresholdI;
		this.thresholdH = thresholdH;
		this.thresholdF = thresholdF;
		this.thresholdG = thresholdG;
		this.thresholdJ = thresholdJ;
		this.cropLeft = cropLeft;
		this.cropRight = cropRight;
		this.sampleIndices = sampleIndices;
		this.sampleWeights = sampleWeights;
		System.out.println("virH=" + scaleX);
	}

	// 截图相关
	protected MediaProjectionManager projectionManager = null;
	protected MediaProjection mediaProjection = null;
	protected VirtualDisplay virtualDisplay = null;
	protected ImageReader imageReader = null;
	protected boolean capturing = false;

	/**
	 * The context must be MyApp, or the cast throws, and it supplies the stored projection grant.
	 * Real metrics include the system bars. If the manager or projection is null, imageReader
	 * stays null and captureBitmap returns null.
	 */
	protected void initProjection(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay()
				.getRealMetrics(metrics);
		// 保存信息
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.densityDpi;
		// 获取截图管理器
		MyApp app = (MyApp) context;
		projectionManager = app.getProjectionManager();
		// 获取授权结果
		resultCode = app.getResultCode();
		projectionIntent = app.getProjectionIntent();
		// 判断
		if (projectionManager != null) {
			mediaProjection = projectionManager.getMediaProjection(
					resultCode, projectionIntent);
			if (mediaProjection != null) {
				// 创建图像读取器
				imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
				// 创建虚拟显示
				virtualDisplay = mediaProjection.createVirtualDisplay(
						"ocr",
						screenWidth,
						screenHeight,
						screenDensity,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
						imageReader.getSurface(),
						null,
						null
				);
			}
		}
	}

	protected boolean matchesLength(String style, int length1, int length2) {
		// With length1 17 and length2 20: a 17-character label matches when matchCount is above
		// 17, a 20-character label when matchCount is 17, and any label when matchCount equals its
		// length.
		return (this.matchCount == style.length()) || (style.length() == length1 && this.matchCount > length1) || (style.length() == length2 && this.matchCount == length1);
	}

	protected int computeCropHeight(int screenHeight) {
		// Scales a 15-pixel band against a 720 reference. A height of 1440 gives thd 2.0 and tch
		// 30; edges is only logged.
		int height = 720;
		double thd = screenHeight / (double) height;
		int tch = (int) (15.0 * thd);
		int edges = screenHeight - (tch * 2);
		String requ = "h=" + screenHeight + ",tch=" + tch + ",thd=" + thd + ",imgH=" + edges;
		Logger.writeLog("曲面 -" + requ);
		return tch;
	}

	/**
	 * 判断text是否相同,循环判断，存在text之前不相同现在开始相同
	 *
	 * @param pos   left,right,pop
	 * @param style 文字标签
	 * @return 新出现的去噪文字，否则为空串
	 */
	protected String matchDirectionText(String pos, String style) {
		// From empty state, a label must arrive on three calls in a row to be reported. The first
		// call fills current, the second fills previous, and the third sets match and reports it.
		// Repeats of the reported label return "" until another label becomes the match. An
		// unknown pos returns "".
		if (this.started && this.armed) {
			boolean appear = false;
			if (pos.equals("left")) {
				if (this.leftCurrent.equals(style)) {//是否相等
					if (this.leftPrevious.equals(style)) {//之后是否相等
						if (!this.lastMatch.equals(style)) {
							this.lastMatch = style;//当前新匹配
							appear = true;//新出现并匹配
						}
					} else {
						this.leftPrevious = style;
					}
				} else {
					this.leftCurrent = style;
				}
			} else if (pos.equals("right")) {
				if (this.rightCurrent.equals(style)) {
					if (this.rightPrevious.equals(style)) {
						if (!this.rightMatch.equals(style)) {
							this.rightMatch = style;
							appear = true;
						}
					} else {
						this.rightPrevious = style;
					}
				} else {
					this.rightCurrent = style;
				}
			} else if (pos.equals("pop")) {
				if (this.popCurrent.equals(style)) {
					if (this.popPrevious.equals(style)) {
						if (!this.popMatch.equals(style)) {
							this.popMatch = style;
							appear = true;
						}
					} else {
						this.popPrevious = style;
					}
				} else {
					this.popCurrent = style;
				}
			}
			if (appear) {
				// "E" is removed only when textMatcher confirms it against lastRaw with count 2.
				// This needs initServices to have created textMatcher.
				style = style.contains("E") && this.textMatcher.hasMarkerCount(this.lastRaw, style, "E", 2) ? style.replace("E", "") : style;
				style = this.stripNoise(style);
				// A label made only of noise letters ends up empty and is treated like no match.
				if (style.length() > 0) {
					return style;
				}
			}
		}
		return "";
	}


	protected boolean isValidCode(String s, int trim, int crop) {
		// trim and crop are not used. The code needs a 20 count, a 17-character string and close
		// similarity to codeText.
		return this.matchCount == 20 && s.length() == 17 && this.matchStrings(s, this.codeText);
	}


	protected boolean matchStrings(String  str1, String  str2){
		return TextSimilarity.isVerySimilar(str1, str2);
	}


	/**
	 * 去噪音
	 */
	protected String stripNoise(String text) {
		// Case-sensitive: only uppercase R, T, Y, P and F are removed, plus spaces. For example,
		// "10 R" becomes "10".
		return text.replace("R", "").replace("T", "").replace("Y", "").replace("P", "").replace("F", "").replace(" ", "").trim();
	}

	protected void flagExtraMarker(String text) {
		// 含E时置标记
		if (text.contains("E")) {
			// Only ever sets the flag; no method here sets it back to false.
			this.hasExtraMarker = true;
		}

	}

	// 清除所有队列
	protected void clearQueues() {
		// Because of the aliases, spCardQueue and dipaiQueue are each cleared twice, which has no
		// further effect.
		bitmapQueueA.clear();
		bitmapQueueB.clear();
		bitmapQueueD.clear();
		bitmapQueueE.clear();
		bitmapQueueC.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
		bitmapQueueG.clear();
		bitmapQueueI.clear();
		bitmapQueueJ.clear();
		bitmapQueueK.clear();
		bitmapQueueL.clear();
		bitmapQueueM.clear();
		bitmapQueueN.clear();
		bitmapQueueS.clear();
		bitmapQueueT.clear();
	}
	public void clearQueuesPartial() {
		// Leaves popupQueue and overlayQueue untouched. spCardQueue is still cleared through
		// bitmapQueueA even though C is skipped.
		bitmapQueueA.clear();
		bitmapQueueB.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
		bitmapQueueG.clear();
		bitmapQueueI.clear();
		bitmapQueueJ.clear();
		bitmapQueueK.clear();
		bitmapQueueL.clear();
		bitmapQueueM.clear();
		bitmapQueueN.clear();
		bitmapQueueS.clear();
		bitmapQueueT.clear();
	}

	protected void resetState() {
		// Stops recognition and clears texts and match state. matchCount, topBarOffset,
		// hasExtraMarker, resultA and lastText keep their values.
		codeText = "";
		titleText = "";
		topText = "";
		lastMatch = "";
		leftPrevious = "";
		leftCurrent = "";
		rightMatch = "";
		rightPrevious = "";
		rightCurrent = "";
		captionText = "";
		subtitleText = "";
		bottomText = "";
		popMatch = "";
		popPrevious = "";
		popCurrent = "";
		armed = false;
		started = false;
		digitPositions = null;
		lastCleaned = "";
		lastRaw = "";
		resultC = "";
		resultB = "";
	}

	// 重置文字过程缓存资源
	protected void resetTexts() {
		// Clears only the three-call match state and per-round texts. started, armed, codeText,
		// titleText and topText stay, so recognition continues and earlier labels can be reported
		// again.
		this.lastMatch = "";
		this.leftPrevious = "";
		this.leftCurrent = "";
		this.rightMatch = "";
		this.rightPrevious = "";
		this.rightCurrent = "";
		this.popMatch = "";
		this.popPrevious = "";
		this.popCurrent = "";
		this.captionText = "";
		this.subtitleText = "";
		this.bottomText = "";
		this.resultC = "";
		this.resultB = "";
	}

	/**
	 * 设置对应的设备比率
	 */
	protected void initDisplayInfo() {
		// Rounding mode 4 is half-up to three decimals and is used only in the log. For example,
		// 2400/1080 is logged as 2.222.
		double ratio_bytwo = (double) screenHeight / (double) screenWidth;
		double value = new BigDecimal(ratio_bytwo).setScale(3, 4).doubleValue();

		this.scaleY = (double) screenHeight / (double) this.designHeight;
		this.scaleX = (double) screenWidth / (double) this.designWidth;
		// Last decimal digit of each side. 1080x2400 gives 0 and 0, so mode 2 when the preference
		// is 1; a width of 1084 gives 4, so mode 1, and also sets MyApp.counterY.
		int shw = screenWidth % 10;
		int shh = screenHeight % 10;
		int shp = UpdatePrefs.getOpenTopBlack(this);
		if (shp == 1) {
			if (shw <= 0 && shh <= 0) {
				this.topBarMode = 2;
			} else {
				this.topBarMode = 1;
			}
		}
		if (shw > 0) {
			MyApp.counterY = 1;
		}
		String msgs = "shw=" + shw + "，shh=" + shh + "，shp=" + shp + "，topb=" + this.topBarMode;
		String message = "启动：" + SessionInfo.describe() + "：类型—" + typeCode + "，分辨=" + screenWidth + " , " + screenHeight + " , " + this.scaleY + " , " + this.scaleX + " , " + value;
		Logger.writeLog(message);
		Logger.writeLog(msgs);
		Logger.logError("记牌器", message);
	}
	/**
	 * 是否正在运行
	 *
	 * @return 是否正在运行
	 */
	public boolean isActive() {
		// Reports started, which resetState clears; no method here sets it to true.
		return started;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Binding always throws, so the service can only be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On API 26 and above, creating the channel also puts the service in the foreground right
		// away.
		createNotificationChannel2();
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	//初始化
	protected void initServices() {
		this.notificationFactory = new ForegroundNotifier();//通知
		// Calls startForeground again with fixed id 1879 and the notifier's notification.
		this.startForeground(1879, this.notificationFactory.buildNotification(this));
		this.textMatcher = new CardRecognizer();

		this.bitmapCropper = new BitmapEdgeScanner();
		// Must run before captureBitmap crops or matchDirectionText finds an "E", since those use
		// bitmapCropper and textMatcher.
		AppActions.reportGameRun(launchKey, this, MyApp.currentGameId);
	}

	protected void createNotificationChannel2() {
		// 在API>=26的时候创建通知渠道
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			//创建 NotificationChannel
			int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
			// The channel id "1362" must match the builder's channel id below, or the notification
			// has no channel.
			NotificationChannel notificationChannel = new NotificationChannel("1362", name,
					NotificationManager.IMPORTANCE_HIGH);
			NotificationManager notificationManager = (NotificationManager) getSystemService(
					NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
			Notification notification = new Notification.Builder(getApplicationContext(),
					"1362").build();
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

	public void onData(String seat, String cards) {
	}

	// 识别线程找到底牌后调用，获取底牌
	public void setGameStarted(boolean started) {
		// Only true calls requestBottomCards, which is empty here; false does nothing.
		if (started) {
			requestBottomCards();
		}
	}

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

	/**
	 * No method here assigns ready, so it keeps its initial false from within this code.
	 */
	public boolean isReady() {
		return ready;
	}

	// The overlay's switch button shows or hides the counter's views.
}
