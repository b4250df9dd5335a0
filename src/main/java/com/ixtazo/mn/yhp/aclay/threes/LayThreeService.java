/*
 * Base foreground service for a card counter that reads the screen: it mirrors the display into an
 * ImageReader, turns the newest frame into a scaled Bitmap, and keeps text state per screen region
 * so recognized text is passed on only once it repeats. initProjection must run first to set the
 * screen size and the reader; captureScreen then pulls frames, and handleDirection filters text
 * using the recognizer that initServices creates. Static bitmap queues taken from BitmapQueues are
 * emptied fully or partly between rounds, and resetTexts or resetAll wipe the text state.
 */
package com.ixtazo.mn.yhp.aclay.threes;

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
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ixtazo.mn.R;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;

public class LayThreeService extends Service  {
    protected String logTag = "LayThreeService";
	
	/**
	 * These fields copy references from BitmapQueues when the class loads, so clearing one clears
	 * that shared queue for all code using it; C and D hold the same dipaiQueue, and G and J the
	 * same havespQueue.
	 */
	protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> bitmapQueueB = BitmapQueues.queueB;
	protected static Queue<Bitmap> bitmapQueueD = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueE = BitmapQueues.queueE;

	protected static Queue<Bitmap> bitmapQueueC = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueF = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> bitmapQueueH = BitmapQueues.queueH;
	protected static Queue<Bitmap> bitmapQueueG = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.queueI;

	protected static Queue<Bitmap> bitmapQueueJ = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.queueK;
	protected static Queue<Bitmap> bitmapQueueL = BitmapQueues.queueL;

	protected static Queue<Bitmap> bitmapQueueM = BitmapQueues.queueM;
	protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.queueN;


    protected CardRecognizer textRecognizer;
    protected BitmapEdgeScanner ocrHelper;
    protected ForegroundNotifier resultNotifier;
    /**
     * handleDirection returns "" unless both running and ready are true; resetAll sets both false,
     * and nothing in this class sets them true.
     */
    protected boolean running = false;
    protected boolean scanning = false;
    protected boolean ready = false;
    protected boolean autoDetect = false;
	/**
	 * Filled by initProjection from the real display metrics; captureScreen and logDeviceInfo rely
	 * on them being set first.
	 */
	protected int screenHeight;
	protected int screenWidth;
	protected double scaleY = 0;
	protected double scaleX = 0;

    protected float touchX1 = 0, touchY1 = 0, touchX2 = 0, touchY2 = 0;
    protected float startX = 0;
    protected float startY = 0;
    protected float endX = 0;
    protected float endY = 0;
    protected float dragX = 0;
    protected float dragY = 0;
    protected float posX = 0;
    protected float posY = 0;
    protected int charCount = 0;
    protected int maxChars = 0;
    protected String configKey;
    protected MediaProjectionManager projectionManager = null;
    protected MediaProjection mediaProjection = null;
    protected int resultCode;
    protected Intent projectionIntent;
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;
    protected int screenDensity;//dpi
    protected boolean isCapturing = false;
    protected String textLeft = "";
    protected int countLeft = 0;
    protected int typeCode = 0;
    protected String resultTextA = "";
    protected String resultTextB = "";
    protected ArrayList<Integer> codeList = null;

    /**
     * Reference resolution that logDeviceInfo divides the real size by to get scaleX and scaleY.
     */
    protected int baseWidth = 720;
    protected int baseHeight = 1280;
    protected int colorA = 15131875;
    protected int colorB = 16777215;

    protected boolean hasEMarker = false;

    /**
     * Per-region repeat state for handleDirection: Text1 and Text2 hold the last two distinct
     * readings, Current holds the text last emitted.
     */
    protected String leftText1 = "";
    protected String rightText1 = "";
    protected String popText1 = "";
    protected String centerText = "";
    protected String midText = "";


    protected String leftText2 = "";
    protected String rightText2 = "";
    protected String popText2 = "";

    protected String lastText = "";

    protected String prevText = "";
    protected String leftCurrent = "";
    protected String rightCurrent = "";
    protected String popCurrent = "";
    protected String fullText = "";
    protected String textA = "";
    protected String textB = "";
    /**
     * Compared with the length of incoming text in checkLength and checkFormat.
     */
    protected int charLength = 0;
    protected String textC = "";
    protected ArrayList<Integer> codeList2 = null;
    protected int count2 = 0;
    protected boolean flagB = false;
    protected String textD = "";
    /**
     * Stays 0 until handleDirection first emits text containing "E", which sets it to 6;
     * countEMarkers treats 0 as nothing to count.
     */
    protected int eCount = 0;

    public LayThreeService() {}

    @Override
    public IBinder onBind( Intent intent ){
        throw new UnsupportedOperationException( "Not yet implemented" );
    }

    @Override
    public void onCreate(){
        super.onCreate();
        createNotificationChannel3();
    }

    @Override
    public void onDestroy(){
        stopForeground( true );//停止前台服务--参数：表示是否移除之前的通知
        super.onDestroy();
    }

    public boolean isRunning(){
        return running;
    }

    /**
     * Subtracts the number of "E" characters in resultTextB plus resultTextA from eCount; with
     * eCount 6 and three E's in the two texts it returns 3. The result goes negative if the texts
     * hold more E's than eCount.
     */
    public int countEMarkers(){
        if( eCount > 0 ){
            return eCount - ( ( resultTextB + resultTextA ).length() - ( resultTextB + resultTextA ).replaceAll("E","").length() );
        }else{
            return 0;
        }

    }

    /**
     * A target height of 0 falls back to 540, which also avoids dividing by zero. For a
     * 1080-pixel-high bitmap and target 540 the ratio is 2.0.
     */
    protected double getScaleRatio(Bitmap bitmap, int bitmapScreenHeight) {

        if(bitmapScreenHeight==0) {
            bitmapScreenHeight=540;
        }

        // 返回位图高度与目标高度的比例值
        return (double) bitmap.getHeight() / bitmapScreenHeight;
    }

    protected Bitmap captureScreen(int bitmapScreenHeight) {
        // The returned time is discarded, so this line has no effect.
        System.currentTimeMillis();
        Bitmap bitmapD = null;

        try {
            if (imageReader != null) {
                // acquireLatestImage drops older frames and returns null when no new frame has
                // arrived, in which case the method returns null.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Row padding is the extra bytes per row beyond the visible pixels. With
                    // rowStride 7712, pixelStride 4 and screenHeight 1920, padding is 32 bytes, so
                    // the first bitmap is 1928 pixels wide and is then cropped back to 1920.
                    int rowPadding = rowStride - pixelStride * screenHeight;

                    // Create bitmap
                    bitmapD = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride,
                    screenWidth, BitmapHelper.PIXEL_CONFIG);
                    bitmapD.copyPixelsFromBuffer(buffer);

                    // Crop away the row padding
                    bitmapD = Bitmap.createBitmap(bitmapD, 0, 0, screenHeight, screenWidth);
                    } finally {
                    // Closing the Image returns its buffer to the reader; with only three buffers,
                    // frames left open would make further acquires fail.
                    image.close();
                    }

                    // Apply resize based on the target height
                    if (bitmapD != null && bitmapScreenHeight >= 0) {
                        bitmapD = scaleBitmap(bitmapD,getScaleRatio(bitmapD,bitmapScreenHeight));
                    }
                }
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }

        return bitmapD;
    }

    /**
     * The argument is a shrink ratio, not a height. Ratios of 1 or less return the same bitmap, so
     * images are never enlarged; a ratio of 2.0 turns 1920x1080 into 960x540, with fractions
     * truncated.
     */
    protected Bitmap scaleBitmap(Bitmap bitmap, double SlastHeight) {

        if (SlastHeight <= 1) {

            return bitmap;
        }else {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            // Calculate new dimensions, ensuring they are integers
            int newWidth = (int) (originalWidth / SlastHeight);
            int newHeight = (int) (originalHeight / SlastHeight);

            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            return bitmap;

        }
    }

    /**
     * The context must be the MyApp instance, otherwise the cast fails. Real metrics include
     * system bars, so the size is the whole physical display.
     */
    protected void initProjection(Context context) {
		

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;


        MyApp myApp = ((MyApp) context);
        projectionManager = myApp.getProjectionManager();
        resultCode = myApp.getResultCode();
        projectionIntent = myApp.getProjectionIntent();

        // If the app holds no projection manager or no projection can be made, imageReader stays
        // null and captureScreen always returns null.
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
            if (mediaProjection != null) {
                // Three buffers let the virtual display keep writing while one frame is held; the
                // virtual display mirrors the screen into this reader's surface.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }
    }

    protected boolean checkLength(String text, int len1, int len2) {
        // && binds tighter than ||, so this is three alternatives. With len1 17, len2 20: a length
        // equal to charLength passes; a 17-character text passes when charLength exceeds 17; a
        // 20-character text passes only when charLength is exactly 17.
        return charLength == text.length() || text.length() == len1 && charLength > len1 || text.length() == len2 && charLength == len1;
    }
	
    protected boolean checkFormat(String text, int len1, int len2) {
        // True only when charLength is 33, the text has 25 characters, and it is very similar to
        // fullText.
        return charLength == 33 && text.length() == 25 && matchText(text, fullText);
    }

    protected String stripMarkers(String text) {
        // Removes the letters R, T, Y, P, F and all spaces; "3R T4" becomes "34". trim then only
        // affects other whitespace such as newlines.
        return text.replace("R", "").replace("T", "").replace("Y", "").replace("P", "").replace("F", "").replace(" ", "").trim();
    }

    protected void markEMarker(String text) {
        // Only ever sets the flag; neither resetTexts nor resetAll clears hasEMarker.
        if (text.contains("E")) {
            hasEMarker = true;
        }

    }

    // 同一区域连续三次识别到相同文本且与上次输出不同时，才返回清理后的文本
    protected String handleDirection(String region, String text) {
        String result = "";
        // Returning before the region checks means readings taken while stopped are not recorded
        // at all.
        if (!running || !ready) return result;
        boolean isValid = false;

        if (region.equals("left")) {
            // Trace "A", "A", "A" for left: the first call stores A in leftText1, the second in
            // leftText2, the third emits A. A fourth "A" returns "" because leftCurrent already
            // equals it. After "A","A","B" the value in leftText2 is still A, so "A" then "A"
            // emits again after only two reads.
            if (leftText1.equals(text)) {
                if (leftText2.equals(text)) {
                    if (!leftCurrent.equals(text)) {
                        leftCurrent = text;
                        isValid = true;
                    }
                } else {
                    leftText2 = text;
                }
            } else {
                leftText1 = text;
            }
        } else if (region.equals("right")) {
            if (rightText1.equals(text)) {
                if (rightText2.equals(text)) {
                    if (!rightCurrent.equals(text)) {
                        rightCurrent = text;
                        isValid = true;
                    }
                } else {
                    rightText2 = text;
                }
            } else {
                rightText1 = text;
            }
        } else if (region.equals("pop")) {
            if (popText1.equals(text)) {
                if (popText2.equals(text)) {
                    if (!popCurrent.equals(text)) {
                        popCurrent = text;
                        isValid = true;
                    }
                } else {
                    popText2 = text;
                }
            } else {
                popText1 = text;
            }
        }

        if (isValid) {
            if (text.contains("E")) {
                // textRecognizer must already exist, so initServices has to run before a text
                // containing "E" reaches this point.
                if(eCount==0){
                    eCount = 6;
                }
                boolean hasMarker = textRecognizer.hasMarkerCount(resultTextA, text, "E", eCount);
                if (hasMarker) {
                    // When the recognizer reports true, every "E" is removed, not just one.
                    text = text.replace("E", "");
                }
            }

            text = stripMarkers(text);
            // A text made only of marker letters returns "", yet its region's Current value was
            // already updated, so repeats of it stay silent.
            if (text.length() > 0) {
                result = text;
            }
        }

        return result;
    }

    protected boolean matchText(String text, String text2) {
        return TextSimilarity.isVerySimilar(text, text2);
    }

    protected void resetTexts() {

        leftCurrent = "";
        leftText2 = "";
        leftText1 = "";
        rightCurrent = "";
        rightText2 = "";
        rightText1 = "";
        popCurrent = "";
        popText2 = "";
        popText1 = "";
        textA = "";
        prevText = "";
        midText = "";

    }

    protected void clearAllQueues() {
		
        // C and D are the same queue, as are G and J, so those queues are simply cleared twice.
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

    // 清空队列，但保留 C、D、E 三个队列
    public void clearQueuesPartial() {
		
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
     * Unlike resetTexts, this also clears full, last and center text, the result texts and
     * codeList. It drops ready and running, so handleDirection returns "" until both are set
     * again.
     */
    protected void resetAll() {

        fullText = "";
        lastText = "";
        centerText = "";

        leftCurrent = "";
        leftText2 = "";
        leftText1 = "";
        rightCurrent = "";
        rightText2 = "";
        rightText1 = "";
        textA = "";
        prevText = "";
        midText = "";
        popCurrent = "";
        popText2 = "";
        popText1 = "";

        ready = false;
        running = false;

        codeList = null;

        resultTextB = "";
        resultTextA = "";
    }

    protected void logDeviceInfo() {
        final String screenInfoFormat = "shw=%d，shh=%d";
        final String deviceInfoFormat = "启动：%s：类型—%d，分辨=%d , %d , %s , %s , %s";

        // Needs screen size set first: with screenWidth 0 the division yields infinity and the
        // BigDecimal constructor throws. For 1080x2400 the ratio rounds to 2.222, scaleY is 1.875
        // and scaleX is 1.5.
        final BigDecimal ratio = new BigDecimal((double) screenHeight / screenWidth);
        final double bigRatio = ratio.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        scaleY = (double) screenHeight / baseHeight;
        scaleX = (double) screenWidth / baseWidth;
        // Only the last digit of each dimension is logged; a width such as 1084 gives 4, which
        // sets MyApp.counterY to 1, and nothing here sets it back.
        int shw = screenWidth % 10;
        int shh = screenHeight % 10;

        if (shw > 0) {
            MyApp.counterY = 1;
        }

        // Locale.ROOT keeps the formatted numbers free of locale-specific digits or separators.
        final String screenInfo = String.format(Locale.ROOT, screenInfoFormat, shw, shh);
        final String deviceInfo = String.format(Locale.ROOT, deviceInfoFormat,
                SessionInfo.describe(),
                typeCode,
                screenWidth,
                screenHeight,
                scaleY,
                scaleX,
                bigRatio
        );

        Logger.writeLog(deviceInfo);
        Logger.writeLog(screenInfo);

        Logger.logError("记牌器", deviceInfo);
    }

    protected void createNotificationChannel3() {
        // The channel uses IMPORTANCE_HIGH and a fixed id; creating it again with the same id
        // reuses the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = getString( R.string.app_name );
            // Below Android O no foreground notification is posted here. The id is 1 to 10000,
            // taken from the clock; initServices later calls startForeground again with id 1879.
            int notification_id = (int) (System.currentTimeMillis() % 10000) + 1;
            String NOTIFICATION_CHANNEL_NAME = "1362";

            String CHANNEL_ONE_NAME = appName;
            String CHANNEL_ONE_ID = NOTIFICATION_CHANNEL_NAME;
            NotificationChannel notificationChannel = new NotificationChannel( CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH );
            NotificationManager manager = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
            manager.createNotificationChannel( notificationChannel );

            // 直接使用 Notification.Builder 构建通知
            Notification notification = new Notification.Builder( getApplicationContext(),
                    CHANNEL_ONE_ID )
                    .build();
            startForeground(notification_id, notification);
            Log.e("cnadd", "notification");
        }
    }

    protected void initServices() {
        // The helpers are created here and not in the constructor, so textRecognizer is null until
        // this runs.
        textRecognizer = new CardRecognizer();
        ocrHelper = new BitmapEdgeScanner();
        resultNotifier = new ForegroundNotifier();
        Notification notification = resultNotifier.buildNotification( this );
        // Calling startForeground again with a new id posts this richer notification as the
        // service's foreground notification.
        startForeground( 1879, notification);
        AppActions.reportGameRun( configKey, this, MyApp.currentGameId);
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
     * ready starts false and resetAll clears it; subclasses are expected to set it once they are
     * set up.
     */
    public boolean isReady() {
        return ready;
    }

    // The overlay's switch button shows or hides the counter's views.
}
