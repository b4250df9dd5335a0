/*
 * Mirrors the device screen through a MediaProjection virtual display into an ImageReader, turns
 * the newest frame into a down-scaled and optionally top-trimmed bitmap, and filters recognized
 * text strings before they are used. initDisplay reads the screen size and the projection grant
 * from the application object and wires the reader; logDisplayInfo then derives the scale factors
 * and the top-bar mode that captureBitmap relies on when it trims each frame. Text read for the
 * left, right and pop regions passes through trackSwipe, which keeps three slots of state per
 * side, and then through parseSwipe or parseLongSwipe, which drop marker and letter characters.
 * Per-round state lives in instance fields that resetSwipeState and resetAll clear, while the
 * bitmap queues are static aliases of BitmapQueues shared by the whole process. Many public
 * methods are empty hooks for subclasses to override.
 */
package com.ixtazo.mn.yhp.aclay.siren;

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
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class LaySiService extends Service {
    protected String logTag = "LaySiService";

    protected int resultCode;
    protected boolean isStarted = false;
    protected boolean isCapturing = false;
    protected int screenWidth;
    protected int screenHeight;
    protected int screenDensity;
    protected Handler mainHandler;
    protected boolean isReady = false;
    protected boolean isPaused = false;
    protected Intent resultData;
    protected ForegroundNotifier notifier;
    protected CardRecognizer textParser;
    protected BitmapEdgeScanner bitmapCropper;
    protected double scaleY = 0, scaleX = 0;
    protected float cropLeft = 0, cropTop = 0, cropRight = 0, cropBottom = 0;
    protected float swipeLeftX = 0.0f, swipeRightX = 0.0f, swipePopX = 0.0f;
    protected float longLeftX = 0.0f, longRightX = 0.0f, longPopX = 0.0f, longSwipeX = 0.0f, longSwipeY = 0.0f;
    protected Context appContext;
    protected int virtualWidth = 0, virtualHeight = 0;
    protected MediaProjectionManager projectionManager = null;
    protected MediaProjection mediaProjection = null;
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;
    protected boolean isCaptureReady = false;
    protected int[] regionIndexes;
    protected float[] regionWeights;
    protected String textBuffer = "";
    protected int swipeCountA = 0;
    protected String recognizerKey;
    /**
     * Copies the first plane of an RGBA frame into a bitmap, then crops it to the wanted size.
     * Rows in the buffer can be wider than the image, so the bitmap is first made wide enough to
     * hold each padded row. For example, width 1280, pixel stride 4 and row stride 5184 give
     * rowBytes 5120 and padding 64, so the bitmap is 1296 pixels wide and is then cut back to
     * 1280. The bitmap argument is replaced before it is read.
     */
    private Bitmap imageToBitmap(Bitmap bitmap, Image image, int width, int height) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int rowBytes = planes[0].getPixelStride() * width;
        int rowPadding = planes[0].getRowStride() - rowBytes;
        bitmap = Bitmap.createBitmap(rowPadding / planes[0].getPixelStride() + width, height, BitmapHelper.PIXEL_CONFIG);
        bitmap.copyPixelsFromBuffer(buffer);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }
    protected int screenType = 0;
    protected String recognizerName;
    protected String pendingText = "";
    protected String lastText = "";
    protected ArrayList<Integer> historyA = null;
    protected int baseWidth = 720;
    protected int baseHeight = 1280;
    /**
     * Returns how many times taller the bitmap is than the target, and a target of 0 means 540. A
     * 1080-pixel-high frame with target 540 gives 2.0.
     */
    protected double calcScaleRatio(Bitmap bitmap, int targetHeight) {
        if (targetHeight == 0) {
            targetHeight = 540;
        }

        return (double)bitmap.getHeight() / (double)targetHeight;
    }

    protected int colorMatchA = 15131875;
    protected int colorMatchB = 16777215;

    /**
     * Returns null when there is no reader, when no new frame is waiting, or when an exception is
     * thrown before a bitmap is made. A negative targetHeight returns the full-size frame with no
     * scaling and no top trimming.
     */
    protected Bitmap captureBitmap(int targetHeight) {
        Bitmap bitmap = null;
        try {
            if (this.imageReader != null) {
                Image image = this.imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    // Width and height are passed as screenHeight and screenWidth, the same order
                    // used to create the ImageReader in initDisplay, so the crop matches the
                    // buffer's size.
                    bitmap = this.imageToBitmap(null, image, this.screenHeight, this.screenWidth);
                    } finally {
                    // Closing in finally returns the buffer to the reader, which holds at most
                    // three images; if it were left open, later acquireLatestImage calls could run
                    // out of buffers.
                    image.close();
                    }
                    if (bitmap != null && targetHeight >= 0) {
                        bitmap = this.scaleBitmap(bitmap, this.calcScaleRatio(bitmap, targetHeight));
                        if (this.topBarMode > 0) {
                            // topBarHeight is worked out once from the first scaled frame and then
                            // reused. For a 540-pixel frame calcThreshold gives 11, so every later
                            // frame loses its top 11 rows.
                            if (this.topBarHeight == 0) {
                                this.topBarHeight = this.calcThreshold(bitmap.getHeight());
                            }

                            if (this.topBarHeight > 0) {
                                bitmap = this.bitmapCropper.cropRect(bitmap, 0, this.topBarHeight, bitmap.getWidth(),
                                        bitmap.getHeight() - this.topBarHeight);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
    protected boolean hasSpecialMark = false;

    /**
     * Only shrinks: a ratio of 1.0 or less returns the same bitmap object. A 1920x1080 frame with
     * ratio 2.0 becomes 960x540.
     */
    protected Bitmap scaleBitmap(Bitmap source, double ratio) {
        Bitmap result;
        if (ratio > 1.0) {
            result = Bitmap.createScaledBitmap(source,
                    (int) (source.getWidth() / ratio),
                    (int) (source.getHeight() / ratio),
                    true);
        } else {
            result = source;
        }
        return result;
    }

    // ---- Screen parameter setup ----
    public void applyCardLayout(double screenWidth, double screenHeight, float cropLeft, float cropTop,
                                float cropRight, float cropBottom, float swipeLeftX, float swipeRightX, float swipePopX,
                                float longSwipeX, float longPopX, float longLeftX, float longRightX,
                                float longSwipeY, int virtualWidth, int virtualHeight,
                                int[] regionIndexes, float[] regionWeights) {
        // The raw width and height are stored in scaleX and scaleY here, while logDisplayInfo
        // stores ratios to the 720x1280 base in the same fields, so whichever of the two runs last
        // decides their value.
        this.scaleX = (double) screenWidth;
        this.scaleY = (double) screenHeight;
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropRight = cropRight;
        this.cropBottom = cropBottom;
        this.swipeLeftX = swipeLeftX;
        this.swipeRightX = swipeRightX;
        this.swipePopX = swipePopX;
        this.longSwipeX = longSwipeX;
        this.longPopX = longPopX;
        this.longLeftX = longLeftX;
        this.longRightX = longRightX;
        this.longSwipeY = longSwipeY;
        this.virtualWidth = virtualWidth;
        this.virtualHeight = virtualHeight;
        // The arrays are kept by reference, so a caller that changes them later also changes what
        // this service sees.
        this.regionIndexes = regionIndexes;
        this.regionWeights = regionWeights;
        System.out.println("virH=" + screenWidth);
    }

    protected void initDisplay(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();                     // 初始化展示指标
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);// 获取当前展示窗口的返回值
        Display display = wm.getDefaultDisplay();                          // 获取缺省展示返回值
        display.getRealMetrics(metrics);                                   // 获取相应展示的真实基础指标
        this.screenWidth =  metrics.widthPixels;                            // 获取屏幕宽度
        this.screenHeight = metrics.heightPixels;                           // 获取屏幕高度
        this.screenDensity = metrics.densityDpi;                            // 获取屏幕密度
        // The cast means the context must be the MyApp application object; any other context
        // throws ClassCastException.
        MyApp app = (MyApp)context;
        this.projectionManager = app.getProjectionManager();
        this.resultCode = app.getResultCode();
        this.resultData = app.getProjectionIntent();

        Logger.writeLog("启动：分辨=" + screenWidth + " , " + screenHeight + " , " + MyApp.counterC + " , " + MyApp.counterD);
        // If either stored size is larger than the real metrics, both stored sizes replace the
        // measured ones, never just one of them.
        if (MyApp.counterD > this.screenHeight || MyApp.counterC > this.screenWidth) {
            this.screenHeight = MyApp.counterD;
            this.screenWidth = MyApp.counterC;
        }

        // When there is no manager or no projection is granted, imageReader stays null and
        // captureBitmap returns null for every call.
        if (this.projectionManager != null) {
            this.mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.resultData);
            if (this.mediaProjection != null) {
                // RGBA_8888 matches the four-byte pixels that imageToBitmap copies.
                this.imageReader = ImageReader.newInstance(this.screenHeight, this.screenWidth, PixelFormat.RGBA_8888, 3);
                // The virtual display mirrors onto the reader's surface with width and height in
                // the same swapped order as the reader, so its frames fill the reader's buffers
                // exactly.
                this.virtualDisplay = this.mediaProjection.createVirtualDisplay("ocr", this.screenHeight, this.screenWidth,
                        this.screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.imageReader.getSurface(), (VirtualDisplay.Callback)null, (Handler)null);
            }
        }
    }
    protected ArrayList<Integer> historyB = null;
    protected int countB = 0;
    protected boolean isBusy = false;
    /**
     * True in three cases: the stored textLength equals the text's length; the text is firstLength
     * long and textLength is longer; or the text is secondLength long and textLength equals
     * firstLength. With textLength 20 and firstLength 17, a 17-character text matches.
     */
    protected boolean isLengthMatch(String text, int firstLength, int secondLength) {
        boolean matched;
        if (this.textLength != text.length() && (text.length() != firstLength || this.textLength <= firstLength) && (text.length() != secondLength || this.textLength != firstLength)) {
            matched = false;
        } else {
            matched = true;
        }

        return matched;
    }

    /**
     * Scales 15 pixels at a 720-pixel height in proportion to the given height: 720 gives 15, 1080
     * gives 22, because the product 22.5 is truncated.
     */
    protected int calcThreshold(int height) {
        double ratio = (double)height / 720.0;
        int threshold = (int)(ratio * 15.0);
        String info = "h=" + height + ",tch=" + threshold + ",thd=" + ratio;
        Logger.writeLog("曲面 -" + info);
        return threshold;
    }

    /**
     * The result depends only on textLength being 33, the text being 25 characters long, and the
     * text being very similar to codeTextC.
     */
    protected boolean isCodeValid(String text, int firstLength, int secondLength) {
        boolean valid;
        if (this.textLength == 33 && text.length() == 25 && this.isSameText(text, this.codeTextC)) {
            valid = true;
        } else {
            valid = false;
        }

        return valid;
    }

    /**
     * Removes every R, T, Y, P, F and space, so "R3T5 P" becomes "35".
     */
    protected String stripLetters(String text) {
        return text.replace("R", "").replace("T", "").replace("Y", "").replace("P", "").replace("F", "").replace(" ", "").trim();
    }

    // A text counts only after it has been read three times in a row and differs from the last accepted one
    protected boolean trackSwipe(String side, String text) {
        // Nothing is tracked until both isStarted and isReady are set, and an unknown side name
        // always returns false. Tracing "X" on the left from cleared state: the first call sets A,
        // the second sets B, the third sets C and returns true, and a fourth "X" returns false. A
        // different text in between overwrites A and starts the count again. After a reset, an
        // empty text never returns true, because it already equals all three slots.
        if (this.isStarted && this.isReady) {
            if (side.equals("left")) {
                if (this.leftTextA.equals(text)) {
                    if (this.leftTextB.equals(text)) {
                        if (!this.leftTextC.equals(text)) {
                            this.leftTextC = text;
                            return true;
                        }
                    } else {
                        this.leftTextB = text;
                    }
                } else {
                    this.leftTextA = text;
                }
            } else if (side.equals("right")) {
                if (this.rightTextA.equals(text)) {
                    if (this.rightTextB.equals(text)) {
                        if (!this.rightTextC.equals(text)) {
                            this.rightTextC = text;
                            return true;
                        }
                    } else {
                        this.rightTextB = text;
                    }
                } else {
                    this.rightTextA = text;
                }
            } else if (side.equals("pop")) {
                if (this.popTextA.equals(text)) {
                    if (this.popTextB.equals(text)) {
                        if (!this.popTextC.equals(text)) {
                            this.popTextC = text;
                            return true;
                        }
                    } else {
                        this.popTextB = text;
                    }
                } else {
                    this.popTextA = text;
                }
            }
        }

        return false;
    }

    protected String parseSwipe(String side, String text) {
        // Only a reading that trackSwipe has just accepted is processed, and every other reading
        // returns an empty string.
        if (this.trackSwipe(side, text)) {
            boolean hasMarker = text.contains("E");
            if (hasMarker) {
                // The E characters are removed only when the parser reports enough markers with a
                // count of 4; otherwise they remain and stripLetters keeps them.
                boolean enoughMarkers = this.textParser.hasMarkerCount(this.pendingText, text, "E", 4);
                if (enoughMarkers) {
                    text = text.replace("E", "");
                }
            }

            String stripped = this.stripLetters(text);
            // An accepted reading that holds nothing but stripped letters also gives an empty
            // string, so callers cannot tell it from a reading that was not accepted.
            if (stripped.length() > 0) {
                return stripped;
            }
        }

        return "";
    }

    /**
     * Only sets the flag and never clears it; resetAll and resetSwipeState leave hasSpecialMark
     * unchanged.
     */
    protected void markSpecial(String text) {
        if (text.contains("E")) {
            this.hasSpecialMark = true;
        }

    }
    protected String leftTextA = "";
    protected String rightTextA = "";
    protected String popTextA = "";
    protected String codeText = "";

    /**
     * Same flow as parseSwipe, but it passes a marker count of 8 to the parser instead of 4.
     */
    protected String parseLongSwipe(String side, String text) {
        if (this.trackSwipe(side, text)) {
            boolean hasMarker = text.contains("E");
            if (hasMarker) {
                boolean enoughMarkers = this.textParser.hasMarkerCount(this.pendingText, text, "E", 8);
                if (enoughMarkers) {
                    text = text.replace("E", "");
                }
            }

            String stripped = this.stripLetters(text);
            if (stripped.length() > 0) {
                return stripped;
            }
        }

        return "";
    }
    protected String bottomTextA = "";
    protected String leftTextB = "";
    protected String rightTextB = "";
    protected String popTextB = "";
    protected String codeTextB = "";
    protected String bottomTextB = "";
    protected String leftTextC = "";
    protected String rightTextC = "";
    protected String popTextC = "";
    protected String codeTextC = "";
    protected String bottomTextC = "";

    /**
     * Thin wrapper so subclasses compare texts through one method; the similarity rule is
     * TextSimilarity's.
     */
    protected boolean isSameText(String first, String second) {
        return TextSimilarity.isVerySimilar(first, second);
    }
    protected String extraTextA = "";
    protected int textLength = 0;
    protected int remainingLimit = 0;

    /**
     * Counts the E characters in lastText followed by pendingText and subtracts them from
     * remainingLimit, which onCreate sets to 4. "E5E" plus "E" holds three, leaving 1. With no
     * limit set the result is 0, and more markers than the limit give a negative number.
     */
    public int getRemainingCount() {
        int remaining;
        if (this.remainingLimit > 0) {
            String combined = this.lastText + this.pendingText;
            remaining = this.remainingLimit - (combined.length() - combined.replaceAll("E", "").length());
        } else {
            remaining = 0;
        }

        return remaining;
    }

    /**
     * Clears only the three tracking slots of each side, so the next reading of any text starts a
     * fresh count of three; codeText fields, flags and stored texts are kept.
     */
    protected void resetSwipeState() {
        this.leftTextC = "";
        this.leftTextB = "";
        this.leftTextA = "";
        this.rightTextC = "";
        this.rightTextB = "";
        this.rightTextA = "";
        this.popTextC = "";
        this.popTextB = "";
        this.popTextA = "";
        this.bottomTextC = "";
        this.bottomTextB = "";
        this.bottomTextA = "";
    }
    protected String extraTextB = "";

    /**
     * The static fields alias shared BitmapQueues queues, so this also empties them for any other
     * code that uses BitmapQueues directly. C and E, and also H and J, name the same queue, so
     * those queues are cleared twice, which does no harm.
     */
    protected void clearAllQueues() {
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

    /**
     * Leaves bitmapQueueC, D and E untouched. Through the field mapping below, these are
     * BitmapQueues.dipaiQueue, queueE and dipaiQueue.
     */
    public void clearPartialQueues() {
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
    protected String extraTextC = "";

    /**
     * Also drops isReady and isStarted, so trackSwipe ignores every reading until both are set
     * again. historyB, textLength, topBarHeight and hasSpecialMark are not reset here.
     */
    protected void resetAll() {
        this.codeTextC = "";
        this.codeTextB = "";
        this.codeText = "";
        this.leftTextC = "";
        this.leftTextB = "";
        this.leftTextA = "";
        this.rightTextC = "";
        this.rightTextB = "";
        this.rightTextA = "";
        this.bottomTextC = "";
        this.bottomTextB = "";
        this.bottomTextA = "";
        this.popTextC = "";
        this.popTextB = "";
        this.popTextA = "";
        this.isReady = false;
        this.isStarted = false;
        this.historyA = null;
        this.lastText = "";
        this.pendingText = "";
    }
    protected int topBarMode = 0;
    protected int topBarHeight = 0;
    /**
     * The queue fields are static, so every instance and subclass of this service shares the same
     * queue objects.
     */
    protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> bitmapQueueB = BitmapQueues.queueB;
    protected static Queue<Bitmap> bitmapQueueC = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> bitmapQueueD = BitmapQueues.queueE;
    protected static Queue<Bitmap> bitmapQueueE = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> bitmapQueueF = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> bitmapQueueG = BitmapQueues.queueH;
    protected static Queue<Bitmap> bitmapQueueH = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.queueI;
    protected static Queue<Bitmap> bitmapQueueJ = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.queueK;
    protected static Queue<Bitmap> bitmapQueueL = BitmapQueues.queueL;
    protected static Queue<Bitmap> bitmapQueueM = BitmapQueues.queueM;
    protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.queueN;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and above this puts the service in the foreground as soon as it is created,
        // before any subclass work runs.
        startNotificationChannel();
        remainingLimit = 4;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification when the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    protected void logDisplayInfo() {
        // The cast applies to screenHeight first, so the division is in floating point. For
        // 1080x2400, aspect is 2.2222, and setScale(3, 4) rounds half up to 2.222. scaleY becomes
        // 2400/1280 = 1.875 and scaleX becomes 1080/720 = 1.5.
        double aspect = (double) this.screenHeight / this.screenWidth;
        double roundedAspect = new BigDecimal(aspect).setScale(3, 4).doubleValue();
        this.scaleY = (double) this.screenHeight / this.baseHeight;
        this.scaleX = (double) this.screenWidth / this.baseWidth;
        int widthRemainder = this.screenWidth % 10;
        int heightRemainder = this.screenHeight % 10;
        int openTopBlack = UpdatePrefs.getOpenTopBlack(this);
        // With the preference at 1, sizes that are both multiples of ten give mode 2 and any other
        // size gives mode 1; 1080x2412 gives mode 1. Any mode above 0 makes captureBitmap trim the
        // top rows, so this method must run before capture for the trim to happen.
        if (openTopBlack == 1) {
            if (widthRemainder <= 0 && heightRemainder <= 0) {
                this.topBarMode = 2;
            } else {
                this.topBarMode = 1;
            }
        }

        // A width that is not a multiple of ten sets the shared counterY to 1, whatever the
        // preference is.
        if (widthRemainder > 0) {
            MyApp.counterY = 1;
        }

        String sizeInfo = "shw=" + widthRemainder + "，shh=" + heightRemainder + "，shp=" + openTopBlack + "，topb=" + this.topBarMode;
        String startInfo = "启动：" + SessionInfo.describe() + "：类型—" + this.screenType + "， " + this.scaleY + " , " + this.scaleX + " , " + roundedAspect;
        Logger.writeLog(startInfo);
        Logger.writeLog(sizeInfo);
        Logger.logError("记牌器", startInfo);
    }

    public boolean isRunning() {
        return this.isStarted;
    }

    // ---- Hooks each game base fills in ----
    public void initHandler() {
    }

    /**
     * Like initHandler above, this and every hook below it down to setCapturing has an empty body,
     * so a subclass that does not override one gets a call that does nothing.
     */
    public void onResult(String text) {
    }

    public void onData(String seat, String text) {
    }

    public void onOpponentCards(String text) {
    }

    public void onOpponentHidden() {
    }

    public void prepareTurn(boolean ready) {
    }

    public void requestBottomCards() {
    }

    public void onGameOver() {
    }

    public void checkWin() {
    }

    protected void initModules() {
    }

    public void resetGame() {
    }

    public void pauseModules() {
    }

    public void resumeModules() {
    }

    protected void releaseResources() {
    }

    // Starts or stops the capture when the screen turns.
    public void setCapturing(boolean capturing) {
    }

    // The overlay's switch button shows or hides the counter's views.


    protected void initServices() {
        // textParser and bitmapCropper are used without null checks by parseSwipe, parseLongSwipe
        // and captureBitmap, so this method must run before any of them.
        this.textParser = new CardRecognizer();
        this.bitmapCropper = new BitmapEdgeScanner();
        this.notifier = new ForegroundNotifier();
        // Runs the service in the foreground with the notification the notifier builds, under
        // fixed id 1879.
        this.startForeground(1879, this.notifier.buildNotification(this));
        AppActions.reportGameRun(this.recognizerKey, this, MyApp.currentGameId);
    }

    protected void startNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = this.getString(R.string.app_name);
            // currentTimeMillis modulo 10000 lies in 0..9999, so adding 1 gives an id from 1 to
            // 10000; startForeground does not accept an id of 0.
            int notificationId = (int)(System.currentTimeMillis() % 10000L) + 1;
            // The channel must exist before a notification can be posted to it on API 26 and
            // above; below that level this method does nothing.
            NotificationChannel channel = new NotificationChannel("1362", appName, NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this.getApplicationContext(), "1362").build();
            this.startForeground(notificationId, notification);
            Log.e("cnadd", "notification");
        }

    }
}
