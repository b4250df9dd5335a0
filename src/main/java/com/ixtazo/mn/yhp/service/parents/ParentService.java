/*
 * Captures the screen through a MediaProjection and holds the card-tracking state that subclasses
 * update. initProjection has to run first, because it fills the screen size fields and creates
 * imageReader; until then captureScreen returns null. nextCommand accepts a card reading for the
 * "left", "right" or "pop" region only after repeated equal readings, then strips marker letters.
 * It needs roundActive and selfTurn, which subclasses set, and cardMatcher, which initServices
 * builds. The static queues alias lists in BitmapQueues, so every user of BitmapQueues sees the
 * same contents.
 */
package com.ixtazo.mn.yhp.service.parents;

import android.app.Notification;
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
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.tools.TokenCounter;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class ParentService extends Service {

    protected BitmapEdgeScanner edgeScanner;
    protected ForegroundNotifier foregroundNotifier;
    protected CardRecognizer cardMatcher;

    protected String tag = "BaseDdzService";//日志标签

    /**
     * Several names share one queue: E and C are both dipaiQueue, F and H are both outFrameQueue,
     * and G and J are both havespQueue.
     */
    protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> bitmapQueueB = BitmapQueues.bitmapQueueB;
    protected static Queue<Bitmap> bitmapQueueD = BitmapQueues.bitmapQueueD;
    protected static Queue<Bitmap> bitmapQueueE = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> bitmapQueueC = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> bitmapQueueF = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> bitmapQueueH = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> bitmapQueueG = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.bitmapQueueI;
    protected static Queue<Bitmap> bitmapQueueJ = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.bitmapQueueK;
    protected static Queue<Bitmap> bitmapQueueL = BitmapQueues.bitmapQueueL;
    protected static Queue<Bitmap> bitmapQueueM = BitmapQueues.bitmapQueueM;
    protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.bitmapQueueN;

    protected MediaProjectionManager projectionManager = null;//屏幕录制管理者
    protected MediaProjection mediaProjection = null;//屏幕录制类
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;

    /**
     * 获取截图
     */
    public Bitmap captureScreen(int heightDistitle) {
        Image image;
        Image.Plane[] planes;
        ByteBuffer buffer;
        int pixelStride;
        int rowStride;
        int rowPadding;
        Bitmap bitmap = null;
        try {
            if (imageReader != null) {
                // acquireLatestImage drops older queued frames and returns null when no new frame
                // is ready, and the method then returns null.
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    planes = image.getPlanes();
                    buffer = planes[0].getBuffer();
                    pixelStride = planes[0].getPixelStride();
                    rowStride = planes[0].getRowStride();
                    // Rows can be wider than the visible pixels. Example: width 1280 at
                    // pixelStride 4 needs 5120 bytes, so a rowStride of 5184 leaves 64 padding
                    // bytes, or 16 pixels.
                    rowPadding = rowStride - pixelStride * screenHeight;
                    // The reader was created with screenHeight as its width and screenWidth as its
                    // height, so the same swap is used here. The temporary bitmap is widened by
                    // the padding (1296 in the example) so copyPixelsFromBuffer takes whole rows;
                    // the next step crops it back to screenHeight.
                    bitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, BitmapHelper.PIXEL_CONFIG);
                    bitmap.copyPixelsFromBuffer(buffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                    } finally {
                    // Closing in finally hands the buffer back to the reader, which holds at most
                    // three images; once all three are held, further acquires throw
                    // IllegalStateException.
                    image.close();
                    }
                    if (null != bitmap) {
                        // The frame is resized by scaleBitmap, using the value that getScaleHeight
                        // derives from this frame and heightDistitle.
                        bitmap = BitmapHelper.scaleBitmap(bitmap, BitmapHelper.getScaleHeight(bitmap, heightDistitle));
                    }
                }
            }
        } catch (Exception e) {
            // A failure is printed, and the method returns whatever bitmap was built before it,
            // possibly null.
            e.printStackTrace();
        }
        return bitmap;
    }

    protected String execCommand;
    protected String lastCards = "";


    /**
     * logStartupInfo divides the real screen size by this reference size. Example: a 1080 by 2340
     * screen gives widthRatio 1.5 and heightRatio 1.828125.
     */
    protected int refWidth = 720;
    protected int refHeight = 1280;
    protected double heightRatio = 0;
    protected double widthRatio = 0;
    protected int screenWidth = 0, screenHeight = 0, screenDensity = 0;

    protected boolean hasEMarker = false;//发现E记号
    /**
     * Both roundActive and selfTurn have to be true for nextCommand to return anything.
     */
    protected boolean roundActive = false;//开始接收牌
    protected boolean bottomCardsReady = false;//接收到底牌
    protected boolean selfTurn = false;//轮到自己出牌了
    protected boolean myCardsReady = false;//已经拿到手牌
    protected boolean playing = false;


    protected String outCards = "";//出完的牌

    protected String myCards = "";//我的牌
    protected ArrayList<Integer> myCardValues = null;
    protected int cardCount = 0;

    protected String popCards = "";//对面手牌
    protected ArrayList<Integer> popCardValues = null;
    protected int bottomCount = 0;

    protected String lastPlayed = "";

    /**
     * Each region has three stages of the same reading: Prev holds the last reading, PrevCheck
     * holds a reading seen twice, and Current holds the last reading that nextCommand accepted.
     */
    protected String leftPrev = "";
    protected String rightPrev = "";
    protected String popPrev = "";
    protected String pendingCmd = "";

    protected String prevCmd = "";
    protected String leftPrevCheck = "";
    protected String rightPrevCheck = "";
    protected String popPrevCheck = "";
    protected String lastSent = "";
    protected String lastRecord = "";
    protected String lastMine = "";
    protected String lastOpponent = "";

    protected String leftCurrent = "";
    protected String rightCurrent = "";
    protected String popCurrent = "";


    //同一区域连续多次识别到相同的牌，且与上次记录不同时，才视为新的出牌
    public String nextCommand(String field, String inputCmd) {
        // Outside an active round, or when it is not the player's turn, readings are ignored and
        // the staging strings stay as they are.
        if (!roundActive || !selfTurn) {
            return "";
        }
        boolean proceed = false;
        // Trace for "left" with input "55", starting from empty state: the first call stores
        // leftPrev, the second stores leftPrevCheck, and the third sets leftCurrent and proceeds.
        // A fourth "55" matches leftCurrent and yields "". A field other than the three names
        // returns "".
        if (field.equals("left")) {
            if (leftPrev.equals(inputCmd)) {
                if (leftPrevCheck.equals(inputCmd)) {
                    if (!leftCurrent.equals(inputCmd)) {
                        leftCurrent = inputCmd;
                        proceed = true;
                    }
                } else {
                    leftPrevCheck = inputCmd;
                }
            } else {
                leftPrev = inputCmd;
            }
        } else if (field.equals("right")) {
            if (rightPrev.equals(inputCmd)) {
                if (rightPrevCheck.equals(inputCmd)) {
                    if (!rightCurrent.equals(inputCmd)) {
                        rightCurrent = inputCmd;
                        proceed = true;
                    }
                } else {
                    rightPrevCheck = inputCmd;
                }
            } else {
                rightPrev = inputCmd;
            }
        } else if (field.equals("pop")) {
            if (popPrev.equals(inputCmd)) {
                if (popPrevCheck.equals(inputCmd)) {
                    if (!popCurrent.equals(inputCmd)) {
                        popCurrent = inputCmd;
                        proceed = true;
                    }
                } else {
                    popPrevCheck = inputCmd;
                }
            } else {
                popPrev = inputCmd;
            }
        }

        if (proceed) {
            String result = inputCmd;
            // When the input contains "E" and hasMarkerCount, given outCards, the input, "E" and
            // 4, returns true, every "E" is removed. This reads cardMatcher, so initServices has
            // to have run.
            if (inputCmd.contains("E") && cardMatcher.hasMarkerCount(this.outCards, inputCmd, "E", 4)) {
                result = result.replace("E", "");
            }
            result = stripMarkers(result);
            if (result.length() > 0) {
                return result;
            }
        }
        return "";
    }

    /**
     * context has to be the MyApp application, or the cast throws ClassCastException. The
     * application supplies the projection manager, plus the result code and intent that
     * getMediaProjection needs.
     */
    public void initProjection(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        winMgr.getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        MyApp app = (MyApp) context;
        projectionManager = app.getProjectionManager();
        projectionResultCode = app.getResultCode();
        projectionIntent = app.getProjectionIntent();
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(projectionResultCode, projectionIntent);
            if (null != mediaProjection) {
                // Width and height are swapped relative to the metrics, matching captureScreen;
                // the reader keeps up to three RGBA_8888 frames.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }
    }

    protected Intent projectionIntent;

    protected int projectionResultCode;

    /**
     * This only sets the flag. BasesService clears it when bottom cards arrive or the round ends.
     */
    protected void markEFlag(String candidateCards) {
        if (candidateCards.contains("E")) {
            hasEMarker = true;
        }
    }

    /**
     * Returns true in three cases. First, the played group is as long as cardCount. Second, its
     * length equals bombLen while more than bombLen cards are held (cardCount 10, bombLen 4,
     * "5555" gives true). Third, its length equals shunzLen while exactly bombLen cards are held.
     * The parameter shadows the lastPlayed field.
     */
    protected boolean isRoundEnd(String lastPlayed, int bombLen, int shunzLen) {
        if (cardCount == lastPlayed.length()) {
            return true;
        } else if (lastPlayed.length() == bombLen && this.cardCount > bombLen) {
            return true;
        }
        if (lastPlayed.length() == shunzLen && this.cardCount == bombLen) {
            return true;
        }
        return false;
    }

    /**
     * Removes R, T, Y, P, F and all spaces, but keeps "E". Example: "3R4 T" becomes "34". trim
     * then removes only other whitespace at the ends, such as tabs or line breaks.
     */
    public String stripMarkers(String input) {
        String result = input.replace("R", "");
        result = result.replace("T", "");
        result = result.replace("Y", "");
        result = result.replace("P", "");
        result = result.replace("F", "");
        result = result.replace(" ", "");
        result = result.trim();
        return result;
    }

    /**
     * The check runs only when cardCount equals minCards and the candidate has exactly threshold
     * characters; otherwise the method returns false and logs nothing.
     */
    protected boolean checkSameRound(String candidateCards, int threshold, int minCards) {
        if (!(this.cardCount == minCards && candidateCards.length() == threshold)) {
            return false;
        }
        // True when lastRecord has at least as many of each digit 1 to 9 and each letter A to E as
        // the candidate, and has at most 8 extra letters. Example: candidate "1123" against
        // lastRecord "112345" gives true.
        boolean match = TokenCounter.isWithinLimit(candidateCards, this.lastRecord, 8);
        String logMsg = "";
        if (match) {
            logMsg = " 同一局=" + candidateCards + "," + lastRecord + ",tj=" + match;
        } else {
            logMsg = " 新一局=" + candidateCards + "," + lastRecord + ",tj=" + match;
        }
        Logger.writeLog(logMsg + "\n\r");
        Log.e("提示—", logMsg);
        return match;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any attempt to bind throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    protected void clearAllQueues() {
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
    }

    /**
     * Clears every queue except bitmapQueueD and dipaiQueue (named both C and E), whose contents
     * are kept.
     */
    public void clearPartialQueues() {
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
    }


    /**
     * Every call builds a new recognizer, scanner and notifier. It then moves the service to the
     * foreground with notification id 1879 and reports the run through AppActions with execCommand
     * and the current game id.
     */
    public void initServices() {
        cardMatcher = new CardRecognizer();
        edgeScanner = new BitmapEdgeScanner();
        foregroundNotifier = new ForegroundNotifier();
        Notification notification = foregroundNotifier.buildNotification(this);
        startForeground(1879, notification);
        AppActions.reportGameRun(execCommand, this, MyApp.currentGameId);
    }

    public boolean isRoundActive() {
        return roundActive;
    }

    /**
     * Clears the region staging strings, so each region again needs three readings, along with the
     * last mine, opponent and command strings. lastRecord, pendingCmd and lastSent are left
     * unchanged.
     */
    protected void resetCardStrings() {
        leftCurrent = "";
        leftPrevCheck = "";
        leftPrev = "";
        rightCurrent = "";
        rightPrevCheck = "";
        rightPrev = "";
        popCurrent = "";
        popPrevCheck = "";
        popPrev = "";
        lastOpponent = "";
        lastMine = "";
        prevCmd = "";
    }
}
