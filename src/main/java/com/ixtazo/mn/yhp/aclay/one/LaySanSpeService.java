/*
 * Base Android service that mirrors the screen through MediaProjection into an ImageReader and
 * turns the newest frame into a bitmap. It can scale that bitmap down to a target height and cut a
 * strip off its top. It also holds the recognition state that subclasses read and write:
 * per-direction text histories that confirm a reading after three identical calls, counters, and
 * layout ratios set by configureParams and logDisplayInfo. The bitmap queues are static aliases of
 * the BitmapQueues queues, so every instance shares them. initProjection must run before
 * captureBitmap and logDisplayInfo, which read the reader and the screen size it sets, and
 * initHelpers must create bitmapCropper before a top crop is needed.
 */
package com.ixtazo.mn.yhp.aclay.one;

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
import android.view.Display;
import android.view.WindowManager;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

/**
 * Only started, never bound: onBind throws, and subclasses supply game behaviour by overriding the
 * empty hook methods near the end.
 */
public class LaySanSpeService extends Service {

    /**
     * Passed to AppActions.reportGameRun in initHelpers.
     */
    protected String serverUrl;
    protected String appKey;


    protected Handler handler;
    protected Context appContext;


    /**
     * recordDirectionText does nothing unless both this and isRunning are true; resetAllState
     * clears both, resetState neither.
     */
    protected boolean isReady = false;
    protected boolean isRunning = false;

    protected boolean isStarted = false;

    /**
     * Read here only for the startup log line in logDisplayInfo.
     */
    protected int serviceType = 0;

    // 屏幕尺寸相关
    protected int designWidth = 720;

    protected boolean isPaused = false;
    /**
     * logDisplayInfo divides screenHeight by this for widthRatio and screenWidth by designWidth
     * for heightRatio; for a 1080x2400 screen that gives 2400/1280 = 1.875 and 1080/720 = 1.5.
     */
    protected int designHeight = 1280;    // 参考设计高度

    /**
     * These are the same queue objects as in BitmapQueues, so clearing them here empties them for
     * every other user too.
     */
    protected static Queue<Bitmap> firstQueue = BitmapQueues.firstQueue;
    protected static Queue<Bitmap> secondQueue = BitmapQueues.secondQueue;
    protected static Queue<Bitmap> fourthQueue = BitmapQueues.fourthQueue;
    protected static Queue<Bitmap> fifthQueue = BitmapQueues.fifthQueue;
    protected static Queue<Bitmap> thirdQueue = BitmapQueues.thirdQueue;
    protected static Queue<Bitmap> sixthQueue = BitmapQueues.sixthQueue;
    protected static Queue<Bitmap> eighthQueue = BitmapQueues.eighthQueue;

    protected static Queue<Bitmap> seventhQueue = BitmapQueues.seventhQueue;
    protected static Queue<Bitmap> ninthQueue = BitmapQueues.ninthQueue;
    protected static Queue<Bitmap> tenthQueue = BitmapQueues.tenthQueue;

    protected static Queue<Bitmap> eleventhQueue = BitmapQueues.eleventhQueue;
    protected static Queue<Bitmap> twelfthQueue = BitmapQueues.twelfthQueue;
    protected static Queue<Bitmap> thirteenthQueue = BitmapQueues.thirteenthQueue;
    protected static Queue<Bitmap> fourteenthQueue = BitmapQueues.fourteenthQueue;
    protected static Queue<Bitmap> nineteenthQueue = BitmapQueues.nineteenthQueue;
    protected static Queue<Bitmap> twentiethQueue = BitmapQueues.twentiethQueue;

    // 核心引擎实例
    protected CardRecognizer ocrManager;
    /**
     * Used by captureBitmap to cut the top strip when rotationMode is above zero; it is null until
     * initHelpers runs.
     */
    protected com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner bitmapCropper;
    protected ForegroundNotifier notificationHelper;

   /**
    * Written by both configureParams and logDisplayInfo; whichever ran last holds.
    */
   protected double heightRatio = 0;

    protected double widthRatio = 0;

    /**
     * Plane 0 holds the packed RGBA pixels, but each row in the buffer may be longer than w
     * pixels, so a wider bitmap takes the whole buffer and is then cut back to w by h; the
     * incoming result argument is ignored and replaced.
     */
    private Bitmap convert(Bitmap result, Image image, int w, int h) {
        Image.Plane[] planes = image.getPlanes();
        Image.Plane plane = planes[0];                           //RBGA数据
        ByteBuffer buffer = plane.getBuffer();                  //ByteBuffer中获得图片信息
        int pixelStride = plane.getPixelStride();               //每个像素的间距
        // Example: w = 2400, pixelStride 4 and rowStride 9664 give rowPadding 64 bytes, so the
        // temporary bitmap is 2400 + 16 = 2416 pixels wide.
        int rowPadding = plane.getRowStride() - pixelStride * w; //总的间距
        //新建一个和图片信息大小相同bitmap，用于显示图像信息
        Bitmap bit = Bitmap.createBitmap(w + rowPadding / pixelStride, h, BitmapHelper.PIXEL_CONFIG);
        //将图片更新到新建的bitmap中
        bit.copyPixelsFromBuffer(buffer);
        //裁剪图片保证宽高和设置的大小一致
        result = Bitmap.createBitmap(bit, 0, 0, w, h);
        return result;
    }

    protected float cropLeft = 0;
    protected float cropTop = 0;
    protected float cropRight = 0;

    protected int sampleWidth = 0;
    protected int sampleHeight = 0;

    protected int[] lineIndexes;
    protected float[] lineWeights;

    /**
     * The parameter heightRatio shadows the field of the same name. heightMultiplier goes into the
     * field and the heightRatio parameter goes into topRatio. logDisplayInfo overwrites widthRatio and
     * heightRatio, so whichever of the two runs last decides their values. The arrays are kept by
     * reference.
     */
    public void configureParams(double heightMultiplier, double widthMultiplier,
                                float yOffset, float yBottomOffset, float ratioB, float heightRatio,
                                float ratioC, float ratioC1, float ratioC2, float ratioC3,
                                float ratioC4, float ratioASIZE, float b, float c,
                                int paramW, int paramH,
                                int[] paramLines, float[] paramWeights) {
        this.heightRatio = heightMultiplier;
        this.widthRatio = widthMultiplier;

        // Parameters land in fields whose names do not match them, so this list of assignments is
        // the only map from argument position to field.
        this.cropLeft = yOffset;
        this.cropTop = yBottomOffset;
        this.cropRight = ratioB;

        this.topRatio = heightRatio;
        this.leftRatio = ratioC;

        this.rightRatio = ratioC1;

        this.bottomRatio = ratioC2;
        this.leftOffset = ratioC3;
        this.rightOffset = ratioC4;

        this.topOffset = ratioASIZE;

        this.bottomOffset = b;
        this.scanRatio = c;

        this.sampleWidth = paramW;
        this.sampleHeight = paramH;

        this.lineIndexes = paramLines;
        this.lineWeights = paramWeights;

        // Prints heightMultiplier under the label virH to standard output.
        System.out.println("virH=" + heightMultiplier);
    }

    /**
     * The context must be the MyApp application object, or the cast throws; real metrics include
     * the system bars, so the size is the full panel.
     */
    protected void initProjection(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);


        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;

        MyApp myApp = (MyApp) context;
        projectionManager = myApp.getProjectionManager();
        resultCode = myApp.getResultCode();
        // The permission result stored on MyApp is what getMediaProjection needs; if the manager
        // or projection is null, imageReader stays null and captureBitmap returns null.
        resultData = myApp.getProjectionIntent();

        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            if (mediaProjection != null) {

                // Width and height are passed swapped, so the reader is screenHeight wide and
                // screenWidth tall, for example 2400x1080 on a 1080x2400 display; two buffers let
                // acquireLatestImage drop older frames.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                // AUTO_MIRROR copies the default display into the reader's surface, with the same
                // swapped size as the reader.
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }

        }

    }

    /*
     * 截屏，按目标高度缩放，必要时裁掉顶部
     */
    protected Bitmap captureBitmap(int targetHeight) {
        // Returns null when there is no reader, no new frame, or an exception; convert gets
        // screenHeight as the width to match the reader's swapped size.
        Bitmap result = null;
        try {
            if (imageReader != null) {
                //这里拿到对应的image
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                        result = convert(result, image, screenHeight, screenWidth);
                    } finally {
                        // Closing in finally frees the reader slot even if convert throws; with
                        // both slots held, new frames could not be acquired.
                        image.close();
                    }
                    if (result != null) {
                        // A negative targetHeight returns the full-size frame, while zero is
                        // treated as 540 by getScaleRatio.
                        if (targetHeight >= 0) {
                            double zoomRatio = getScaleRatio(result, targetHeight);
                            result = scaleBitmap(result, zoomRatio);

                            if (rotationMode > 0) {
                                // The strip height is computed once from the first scaled frame
                                // and kept, since neither reset method clears topHeightRotationed;
                                // a 540-high frame gives 15 * 540 / 720 = 11.25, cut to 11.
                                if (topHeightRotationed == 0) {
                                    topHeightRotationed = computeCropHeight(result.getHeight());
                                }

                                if (topHeightRotationed > 0) {
                                    // Keeps the full width and drops the top topHeightRotationed
                                    // rows.
                                    result = bitmapCropper.cropRect(result, 0, topHeightRotationed, result.getWidth(), result.getHeight() - topHeightRotationed);
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ratio of the current height to the target; a 1080-high frame with target 540 gives 2.0.
     */
    protected double getScaleRatio(Bitmap bitmap, int targetHeight) {
        double zoomRatio;
        if (targetHeight == 0) targetHeight = 540;
        zoomRatio = 1.0 * bitmap.getHeight() / targetHeight;
        return zoomRatio;
    }

    /**
     * Only shrinks: a ratio of 1 or less returns the same bitmap. With ratio 2.0, 2400x1080
     * becomes 1200x540, each side truncated to an int.
     */
    protected Bitmap scaleBitmap(Bitmap bitmap, double zoomRatio) {
        int x;
        int y;
        if (zoomRatio > 1) {
            x = (int) (bitmap.getWidth() / zoomRatio);
            y = (int) (bitmap.getHeight() / zoomRatio);
            bitmap = Bitmap.createScaledBitmap(bitmap, x, y, true);
        }
        return bitmap;
    }


    /**
     * Removes uppercase R, T, Y, P, F and every space; lowercase letters stay. "R 3 T4" becomes
     * "34", and trim then removes only other edge whitespace such as tabs or newlines.
     */
    protected String stripLetters(String txt) {
        txt = txt.replace("R", "");
        txt = txt.replace("T", "");
        txt = txt.replace("Y", "");
        txt = txt.replace("P", "");
        txt = txt.replace("F", "");
        txt = txt.replace(" ", "");
        txt = txt.trim();

        return txt;
    }

    /**
     * Three-slot history per direction, read and written only by recordDirectionText and cleared
     * by both reset methods.
     */
    protected String leftCurrent = "";
    protected String leftPrev = "";
    protected String leftLast = "";

    protected String rightCurrent = "";
    protected String rightPrev = "";
    protected String rightLast = "";

    protected String popCurrent = "";
    protected String popPrev = "";
    protected String popLast = "";

    /**
     * A text is reported only on the third consecutive identical call for the same direction. The
     * first call stores it in *Last, the second in *Prev, and the third in *Current, which
     * returns the stripped text. Later repeats return "" until *Current changes, so switching
     * away and back to the same text is not reported again. Comparisons use the raw text, not the
     * stripped one. Unknown directions return "". When not running or not ready it returns ""
     * without touching any state.
     */
    protected String recordDirectionText(String dir, String txt) {
        if (!isRunning || !isReady) return "";
        boolean valid = false;
        if (dir.equals("left")) {

            // A differing text only replaces *Last, so *Prev can keep an older value: for A, A, B,
            // A, A the fifth call reports A, because *Prev still held A after B.
            if (leftLast.equals(txt)) {

                if (leftPrev.equals(txt)) {
                    if (!leftCurrent.equals(txt)) {
                        leftCurrent = txt;
                        txt = stripLetters(txt);
                        // If stripping leaves nothing, as with "RT", *Current is still set, so
                        // later repeats of that text stay silent.
                        if (txt.length() > 0) {
                            valid = true;
                        }
                    }


                } else {
                    leftPrev = txt;
                }

            } else {
                leftLast = txt;
            }
        } else if (dir.equals("right")) {

            if (rightLast.equals(txt)) {

                if (rightPrev.equals(txt)) {
                    if (!rightCurrent.equals(txt)) {
                        rightCurrent = txt;
                        txt = stripLetters(txt);
                        if (txt.length() > 0) {
                            valid = true;
                        }
                    }


                } else {
                    rightPrev = txt;
                }

            } else {
                rightLast = txt;
            }
        } else if (dir.equals("pop")) {

            if (popLast.equals(txt)) {

                if (popPrev.equals(txt)) {
                    if (!popCurrent.equals(txt)) {
                        popCurrent = txt;
                        txt = stripLetters(txt);
                        if (txt.length() > 0) {
                            valid = true;
                        }
                    }


                } else {
                    popPrev = txt;
                }

            } else {
                popLast = txt;
            }
        }


        if (valid) {
            return txt;
        } else {
            return "";
        }
    }

    /**
     * Empties all sixteen shared queues, including the third, fourth and fifth that clearQueues
     * keeps.
     */
    protected void clearAllQueues() {

        firstQueue.clear();
        secondQueue.clear();
        fourthQueue.clear();
        fifthQueue.clear();
        thirdQueue.clear();
        sixthQueue.clear();
        eighthQueue.clear();
        seventhQueue.clear();
        ninthQueue.clear();
        tenthQueue.clear();

        eleventhQueue.clear();
        twelfthQueue.clear();
        thirteenthQueue.clear();
        fourteenthQueue.clear();

        nineteenthQueue.clear();
        twentiethQueue.clear();
    }

    // 清空帧队列，第三、四、五队列保留
    public void clearQueues() {

        firstQueue.clear();
        secondQueue.clear();
        sixthQueue.clear();
        eighthQueue.clear();
        seventhQueue.clear();
        ninthQueue.clear();
        tenthQueue.clear();

        eleventhQueue.clear();
        twelfthQueue.clear();
        thirteenthQueue.clear();
        fourteenthQueue.clear();

        nineteenthQueue.clear();
        twentiethQueue.clear();
    }

    /**
     * Filled by initProjection from the real display metrics.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected int screenDensity;

    /**
     * All stay null until initProjection succeeds.
     */
    protected MediaProjectionManager projectionManager = null;
    protected MediaProjection mediaProjection = null;
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;

    /**
     * Copied from MyApp in initProjection and passed to getMediaProjection.
     */
    protected int resultCode;
    protected Intent resultData;

    protected String logTag = "LaySanSpeService";          // 日志标识
    /**
     * These nine values are set only by configureParams.
     */
    protected float topRatio = 0;
    protected float leftRatio = 0;
    protected float rightRatio = 0;
    protected float bottomRatio = 0;
    protected float leftOffset = 0;
    protected float rightOffset = 0;
    protected float topOffset = 0;
    protected float bottomOffset = 0;
    protected float scanRatio = 0;

    protected boolean available = false;

    protected String bufferedText = "";

    protected int modeIndex = 0;

    protected String recognizedText = "";

    protected String detectedText = "";

    protected String lastLastVendor = "";
    protected String extraText = "";

    protected String result = "";


    /**
     * Compared by isExactMatch and isLengthMatch; neither reset method changes it.
     */
    protected int matchedLength = 0;
    protected boolean hasMarker = false;
    protected String searchKeyword = "";

    /**
     * Case-sensitive, and it only ever sets the flag; no method here clears it.
     */
    protected void checkMarker(String str) {
        if (str.contains("E")) {
            hasMarker = true;
        }
    }

    /**
     * Zero means the top strip height has not been computed yet.
     */
    protected int topHeightRotationed = 0;
    protected long lastTimestamp = 0;

    /**
     * An exact match needs matchedLength equal to targetK, a text length of targetFen, and a text very
     * similar to searchKeyword.
     */
    protected boolean isExactMatch(String currentText, int targetFen, int targetK) {
        // Example with targetFen 17 and targetK 20: matchedLength 20 and a 17-character text very
        // similar to searchKeyword return true.
        return matchedLength == targetK && currentText.length() == targetFen && matchesText(currentText, searchKeyword);
    }

    /**
     * True if the length equals matchedLength, or the length is targetFen while matchedLength exceeds it, or
     * the length is targetK while matchedLength equals targetFen.
     */
    protected boolean isLengthMatch(String currentText, int targetFen, int targetK) {
        // With targetFen 17 and targetK 20: matchedLength 20 and length 17 pass by the second
        // test; matchedLength 17 and length 20 pass by the third.
        return matchedLength == currentText.length() || (currentText.length() == targetFen && matchedLength > targetFen) || (currentText.length() == targetK && matchedLength == targetFen);
    }

    // 曲面屏顶部裁剪高度，按720基准放大15像素
    protected int computeCropHeight(int height) {
        // Scales the 15-pixel strip by height over 720; a height of 1080 gives 22.5, truncated to
        // 22, and the values are logged.
        double scale = height / 720.0;
        int cropHeight = (int) (15.0 * scale);
        String info = "h=" + height + ",tch=" + cropHeight + ",thd=" + scale;
        Logger.writeLog("曲面 -" + info);
        return cropHeight;
    }

    /**
     * Delegates the similarity rule to TextSimilarity.isVerySimilar.
     */
    protected boolean matchesText(String text1, String text2) { // 检查两个文本是否匹配
            return TextSimilarity.isVerySimilar(text1, text2);

    }

    /**
     * Unlike resetState, this also clears the sample and search texts, texts and the ready/running
     * flags. It does not touch matchedLength, hasMarker or iNoteRed.
     */
    protected void resetAllState() {
        searchKeyword = "";
        prevText = "";
        titleText = "";
        leftCurrent = "";
        leftPrev = "";
        leftLast = "";
        rightCurrent = "";
        rightPrev = "";
        rightLast = "";
        extraText = "";
        pendingText = "";
        result = "";
        popCurrent = "";
        popPrev = "";
        popLast = "";
        isReady = false;
        isRunning = false;
        matchedIndexes = null;
        detectedText = "";
        recognizedText = "";
        group19Left = "";
        leftPre = "";
    }

    /**
     * Clears only the direction histories and the pending, extra, result and left texts; ready and
     * running flags, searchKeyword, detected and recognized texts and matchedIndexes survive.
     */
    protected void resetState() {
        leftCurrent = "";
        leftPrev = "";
        leftLast = "";
        rightCurrent = "";
        rightPrev = "";
        rightLast = "";
        popCurrent = "";
        popPrev = "";
        popLast = "";
        extraText = "";
        pendingText = "";
        result = "";
        group19Left = "";
        leftPre = "";
    }

    protected String titleText = "";
    protected String pendingText = "";
    protected String leftPre = "";

    protected String prevText = "";
    protected String iNoteRed = "";
    protected String group19Left = "";

    /**
     * Reports the isRunning flag, not whether a projection or reader exists.
     */
    public boolean isProjecting() {
        return isRunning;
    }

    /**
     * Counts the 'E' characters in detectedText plus recognizedText and subtracts them from
     * expectedCount. Example: expectedCount 4 with "E3E" gives 2. If there are more E's than
     * expected the result is negative. It is 0 whenever expectedCount is 0 or less.
     */
    public int getRemainingCount() {
        int count = 0;
        if (expectedCount > 0) {
            String all = detectedText + recognizedText;
            // The count of 'E' is the length lost when every 'E' is removed.
            count = expectedCount - (all.length() - all.replaceAll("E", "").length());
        }
        return count;
    }

    /**
     * Null until set and again after resetAllState, so readers must expect null.
     */
    protected ArrayList<Integer> matchedIndexes = null;

    // 绘制相关
    protected int dotColor = 15131875;
    protected int bgColor = 16777215;

    /**
     * Builds the recognizer, edge scanner and notifier, puts the service in the foreground under
     * id 1879, then reports the run with the current game id to serverUrl.
     */
    protected void initHelpers() {
        ocrManager = new CardRecognizer();
        bitmapCropper = new com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner();
        notificationHelper = new ForegroundNotifier();
        Notification notification = notificationHelper.buildNotification(this);
        startForeground(1879, notification);
        AppActions.reportGameRun(serverUrl, this, MyApp.currentGameId);
    }

    protected void startForegroundNotification() {
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {

            String CHANNEL_ONE_NAME = getString(R.string.app_name);

            // The id varies between 1 and 10000 with the clock. The channel and notification exist
            // only on API 26 and later; below that nothing is posted.
            int notificationid = (int) (System.currentTimeMillis() % 10000) + 1;
            NotificationChannel notificationChannel = new NotificationChannel("1362", CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);

            // The notification is built with no title, text or icon set here.
            Notification notification = new Notification.Builder(this.getApplicationContext(), "1362").build();
            this.startForeground(notificationid, notification);
            Log.e("cnadd", "notification");
        }

    }

    /**
     * Zero or below makes getRemainingCount return 0.
     */
    protected int expectedCount = 0;

    /**
     * Needs screenWidth and screenHeight from initProjection; it overwrites widthRatio and
     * heightRatio and may set rotationMode and MyApp.counterY.
     */
    protected void logDisplayInfo() {

        double deviceRatio = 0;
        double actualRatio = 0;
        deviceRatio = (1.0 * screenHeight) / screenWidth;
        // Rounds the aspect ratio to three places for the log only; 2400/1080 = 2.2222 is logged
        // as 2.222.
        actualRatio = new BigDecimal(deviceRatio).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        widthRatio = (1.0 * screenHeight) / designHeight;
        heightRatio = (1.0 * screenWidth) / designWidth;



        // Last digit of each dimension; with the stored flag at 1, 1080x2400 gives two zeros and
        // mode 2, while 1080x2376 gives a 6 and mode 1. Any other flag keeps the previous mode.
        int lastWidthNum = screenWidth % 10;
        int lastHeightNum = screenHeight % 10;
        int shopFlag = UpdatePrefs.getOpenTopBlack(this);

        if (shopFlag ==  1) {
            if (lastWidthNum > 0 || lastHeightNum > 0) {
                rotationMode = 1;
            }else{
                rotationMode = 2;
            }
        }


        // Set to 1 only when the width's last digit is nonzero; nothing here sets it back.
        if(lastWidthNum > 0){
            MyApp.counterY = 1;
        }



        String logMsg22 = "shw=" + lastWidthNum + "，shh=" + lastHeightNum + "，shp=" + shopFlag + "，topb=" + rotationMode;
        String logMsg1 = "启动：" + SessionInfo.describe() + "：类型—" + serviceType + "，分辨=" + screenWidth + " , " + screenHeight + " , " + widthRatio + " , " + heightRatio + " , " + actualRatio;

        Logger.writeLog(logMsg1);
        Logger.writeLog(logMsg22);
        Logger.logError("记牌器", logMsg1);
    }

    /**
     * Zero skips the top crop in captureBitmap; 1 and 2 both enable it.
     */
    protected int rotationMode = 0;

    /**
     * Binding fails with an exception, so the service has to be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later the service goes foreground as soon as it is created.
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification before the service is torn down.
        stopForeground(true);
        super.onDestroy();
    }

    // Hooks each game base fills in.
    public void initHandler() {
    }

    public void initComponents() {
    }

    /**
     * Does nothing here; subclasses receive results through this and onData.
     */
    public void onResult(String cards) {
    }

    public void onData(String seat, String cards) {
    }

    public void setGameStarted(boolean started) {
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
     * Plain accessor; the flag is cleared by resetAllState.
     */
    public boolean isReady() {
        return isReady;
    }

    // The overlay's switch button shows or hides the counter's views.
}
