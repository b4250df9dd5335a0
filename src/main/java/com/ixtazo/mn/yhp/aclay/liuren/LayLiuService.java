/*
 * Captures the device screen through MediaProjection into an ImageReader, turns frames into
 * Bitmaps that can be downscaled, and filters OCR text per screen region before passing it on. It
 * is a base Service that game-specific subclasses extend through the empty hook methods.
 * initServices starts the foreground notification and creates the recognizer and helpers.
 * initProjection reads the real display size and wires a virtual display to the reader, after
 * which captureBitmap pulls the latest frame on demand. The filter methods keep per-region text
 * history in instance fields and pass text only while recognizing and ready are both true.
 */
package com.ixtazo.mn.yhp.aclay.liuren;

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
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class LayLiuService extends Service{

    /**
     * All sixteen queue fields are static aliases of the queues held in BitmapQueues, so clearing
     * them here empties the same queue objects for every other user of BitmapQueues.
     */
    protected static Queue<Bitmap> jietupic = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> jtadd = BitmapQueues.jtadd;
    protected static Queue<Bitmap> jietsd = BitmapQueues.jietsd;
    protected static Queue<Bitmap> shunsd = BitmapQueues.shunsd;
    protected static Queue<Bitmap> mouAdd = BitmapQueues.frameQueueE;
    protected static Queue<Bitmap> muosuj = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> wzbcme = BitmapQueues.wzbcme;
    protected static Queue<Bitmap> wzbcol = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> dfsohb = BitmapQueues.dfsohb;
    protected static Queue<Bitmap> wunsdl = BitmapQueues.wunsdl;

    protected static Queue<Bitmap> msgpwe = BitmapQueues.msgpwe;
    protected static Queue<Bitmap> seqOan = BitmapQueues.seqOan;
    protected static Queue<Bitmap> ufmk = BitmapQueues.ufmk;
    protected static Queue<Bitmap> sfdk = BitmapQueues.sfdk;
    protected static Queue<Bitmap> gbtke1 = BitmapQueues.gbtke1;
    protected static Queue<Bitmap> vunok1 = BitmapQueues.vunok1;

    /**
     * Filled from the display's real metrics by initProjection and zero before then; scrh is used
     * as the capture width and scrw as the capture height throughout.
     */
    protected int scrw = 0, scrh = 0, scriD = 0;
    protected int gcde = 0;
    protected Intent iac = null;
    protected CardRecognizer ocrHelper;
    protected BitmapEdgeScanner cacheHelper;
    protected ForegroundNotifier notifier;
    protected String gameName;
    protected String logTag = "LayLiuService";//标签
    /**
     * recognizing and ready gate both text filters, and resetState sets both back to false.
     */
    protected boolean recognizing = false, paused = false, ready = false, stopped = false;
    protected double heightScale = 0.0, widthScale = 0.0;
    protected float zoneX1 = 0, zoneY1 = 0, zoneX2 = 0, zoneY2 = 0;
    protected float offsetX1 = 0, offsetY1 = 0, offsetX2 = 0, offsetY2 = 0;
    protected float pointX1 = 0, pointY1 = 0, pointX2 = 0, pointY2 = 0;
    protected int paddingOffset = 0, squareBottom = 0;

    protected MediaProjectionManager projectionManager = null;
    protected MediaProjection mediaProjection = null;
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;
    protected boolean projectionReady = false;
    protected String lastOcrText = "";
    protected int gameIndex = 0, typeCode = 0;
    protected String ocrKey = "", lastKey = "";
    protected ArrayList<Integer> pendingIndexes = null;
    /**
     * The reference resolution that logScreenInfo divides the screen size by to get widthScale and
     * heightScale.
     */
    protected int baseWidth = 720, baseHeight = 1280, grayColor = 15131875, whiteColor = 16777215;
    protected boolean specialFlag = false;
    //识别文字
    protected String leftText1 = "", rightText1 = "", popText1 = "", lastTextE = "", bottomText1 = "", popLeftText1 = "";
    /**
     * Each region keeps up to three slots: the first row holds the latest reading, this row holds
     * a repeat of it, and the next row holds the value last emitted. The emitted value stops the
     * same text from being returned twice in a row.
     */
    protected String leftText2 = "", rightText2 = "", popText2 = "", lastTextD = "", bottomText2 = "", popLeftText2 = "";
    protected String leftLast = "", rightLast = "", popText3 = "", lastTextF = "", lastTextG = "", popLeftText3 = "";
    protected String popRightText1 = "", popRightText2 = "", popRightText3 = "", lastTextH = "";
    protected int sampleCount = 0;
    protected String pendingText = "";
    protected ArrayList<Integer> pendingList = null;
    protected int stepIndex = 0;
    protected boolean pendingFlag = false;
    protected String resultText = "";

    public boolean isRunning() {
        return recognizing;
    }
    /**
     * Gives how many times taller the bitmap is than the target height, falling back to 540 when
     * the target is 0; for example, a 1080-high bitmap with target 0 gives 1080 / 540 = 2.0.
     */
    protected double heightRatio(Bitmap bitmap, int targetHeight) {
        double defaultHeight = 540;
        return (double) bitmap.getHeight() / (targetHeight == 0 ? defaultHeight : targetHeight);
    }
    /**
     * Returns null when the projection was never set up or no new frame is ready. If an exception
     * is thrown, it returns whatever bitmap had been built before the failure. A negative
     * targetHardY skips scaling.
     */
    protected Bitmap captureBitmap(int targetHardY) {
        Image image = null;
        Bitmap bitmap = null;
        // 获取当前时间戳
        long startTime = System.currentTimeMillis();
        try {
            if (imageReader != null) {
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    // 获取到流
                    ByteBuffer buffers = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows in the buffer can be wider than the image. For example, with
                    // pixelStride 4 and rowStride 4 * scrh + 64, rowPadding is 64, so the first
                    // bitmap gets 16 extra columns to match the buffer layout before it is cropped
                    // back to scrh by scrw.
                    int rowPadding = rowStride - pixelStride * scrh;
                    // 创建图片
                    bitmap = Bitmap.createBitmap(scrh + rowPadding / pixelStride, scrw, BitmapHelper.PIXEL_CONFIG);
                    // bitmap从buffers
                    bitmap.copyPixelsFromBuffer(buffers);
                    // 截取图片
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, scrh, scrw);
                    // 资源回收
                    image.close();
                    // 计算缩放比例
                    if (bitmap != null && targetHardY >= 0) {
                        double scaleRatio = heightRatio(bitmap, targetHardY);
                        // 压缩图片
                        bitmap = scaleBitmap(bitmap, scaleRatio);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (image != null) image.close();
        }
        return bitmap;
    }
    /**
     * Only shrinks: a ratio of 2.0 halves both sides, while any ratio of 1 or less returns the
     * same bitmap untouched.
     */
    protected Bitmap scaleBitmap(Bitmap bitmap, double ratio) {
        return ratio > 1 ? Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() / ratio),
                (int) (bitmap.getHeight() / ratio), true) : bitmap;
    }
    /**
     * The context must be the MyApp instance, because the cast fails otherwise. It supplies the
     * projection manager, result code and intent that the projection is created from.
     */
    protected void initProjection(Context context) {
        // 创建新图像 ImageReader 对象。
        //param1: 图像的宽度，以像素为单位。
        //param2: 图像的高度，以像素为单位。
        //param3: ImageFormat（RGBA_8888格式图像）。
        //param4: 图像的最大数量。
        //append：Surface 由 ImageReader 的 getSurface() 方法获取，
        // 它与 Display 流相关联，当屏幕帧传递时，处理图像或将它们发送到 Display。
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRealMetrics(metrics);
        scrw = metrics.widthPixels;
        scrh = metrics.heightPixels;
        scriD = metrics.densityDpi;
        MyApp app = (MyApp) context;
        projectionManager = app.getProjectionManager();
        gcde = app.getResultCode();
        iac = app.getProjectionIntent();
        // If the manager or projection is null, nothing is created and imageReader stays null, so
        // captureBitmap returns null.
        if (null != projectionManager) {
            mediaProjection = projectionManager.getMediaProjection(gcde, iac);
            if (null != mediaProjection) {
                // The reader is sized scrh wide by scrw high to match the virtual display created
                // next, and it buffers at most 3 frames; acquireLatestImage in captureBitmap drops
                // older ones.
                imageReader = ImageReader.newInstance(scrh, scrw, PixelFormat.RGBA_8888, 3);

                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", scrh, scrw, scriD, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }

        }

    }
    /**
     * Removes the capital letters R, T, Y, P and F, and every space, case-sensitively; "R 10 J"
     * becomes "10J". E is not removed here.
     */
    protected String stripLetters(String text) {
        text = text.replace("R", "");
        text = text.replace("T", "");
        text = text.replace("Y", "");
        text = text.replace("P", "");
        text = text.replace("F", "");
        // 去除空格
        text = text.replace(" ", "");
        return text.trim();
    }
    // 同一区域连续识别到相同文字三次后才返回
    protected String filterAndRecord(String social, String texta) {
        //当前运行中和ocr识别完毕下运行
        if (!(recognizing && ready)) return "";

        boolean isTb = true;
        if (social.equals("left")){
            if (leftText1.equals(texta)){
                if (leftText2.equals(texta)){
                    if (!leftLast.equals(texta)) leftLast = texta;
                    else isTb = false;
                }else {
                    leftText2 = texta;
                    isTb = false;
                }
            }else {
                leftText1 = texta;
                isTb = false;
            }
        }else if (social.equals("right")){

            if (rightText1.equals(texta)){
                if (rightText2.equals(texta)){
                    if (!rightLast.equals(texta)) rightLast = texta;
                    else isTb = false;
                }else {
                    rightText2 = texta;
                    isTb = false;
                }
            }else {
                rightText1 = texta;
                isTb = false;
            }
        }else if (social.equals("pop")){
            if (popText1.equals(texta)){
                if (popText2.equals(texta)){
                    if (!popText3.equals(texta)) popText3 = texta;
                    else isTb = false;
                }else {
                    popText2 = texta;
                    isTb = false;
                }
            }else {
                popText1 = texta;
                isTb = false;
            }

        }else if (social.equals("pop_left")){
            if (popLeftText1.equals(texta)){
                if (popLeftText2.equals(texta)){
                    if (!popLeftText3.equals(texta)) popLeftText3 = texta;
                    else isTb = false;
                }else {
                    popLeftText2 = texta;
                    isTb = false;
                }
            }else {
                popLeftText1 = texta;
                isTb = false;
            }
        }else if (social.equals("pop_right")){

            if (popRightText1.equals(texta)){
                if (popRightText2.equals(texta)){
                    if (!popRightText3.equals(texta)) popRightText3 = texta;
                    else isTb = false;
                }else {
                    popRightText2 = texta;
                    isTb = false;
                }
            }else {
                popRightText1 = texta;
                isTb = false;
            }
        }else {
            isTb = false;
        }
        if (isTb){
            //检查去除后的结果
            String strip_type = texta;
            // ocrHelper is created in initServices, which must run first. E is dropped only when
            // this check passes; otherwise it stays, since stripLetters keeps it.
            if (strip_type.contains("E") && ocrHelper.hasMarkerCount(ocrKey, strip_type, "E", 8)){
                strip_type = strip_type.replace("E","");
            }
            //stripLetters 负责去除字母
            strip_type = stripLetters(strip_type);
            // Text made only of stripped letters, such as "RT", passes the repeat check but still
            // returns "".
            if (strip_type.length() > 0){
                return strip_type;
            }
        }
        return "";
    }
    // 同一区域连续识别到相同文字两次后才返回
    protected String filterSimple(String social, String texta){
        if (!(recognizing && ready)) return "";
        boolean isTb = true;
        if (social.equals("left")){
            if (leftText1.equals(texta)){
                if (!leftLast.equals(texta)) leftLast = texta;
                else isTb = false;
            }else {
                leftText1 = texta;
                isTb = false;
            }
        }else if (social.equals("right")){
            if (rightText1.equals(texta)){
                if (!rightLast.equals(texta)) rightLast = texta;
                else isTb = false;
            }else {
                rightText1 = texta;
                isTb = false;
            }
        }else if (social.equals("pop")){
            if (popText1.equals(texta)){
                if (!popText3.equals(texta)) popText3 = texta;
                else isTb = false;
            }else {
                popText1 = texta;
                isTb = false;
            }

        }else if (social.equals("pop_left")){
            if (popLeftText1.equals(texta)){
                if (!popLeftText3.equals(texta)) popLeftText3 = texta;
                else isTb = false;
            }else {
                popLeftText1 = texta;
                isTb = false;
            }
        }else if (social.equals("pop_right")){
            if (popRightText1.equals(texta)){
                if (!popRightText3.equals(texta)) popRightText3 = texta;
                else isTb = false;
            }else {
                popRightText1 = texta;
                isTb = false;
            }
        }else {
            isTb = false;
        }
        if (isTb){
            String strip_type = texta;
            if (strip_type.contains("E") && ocrHelper.hasMarkerCount(ocrKey, strip_type, "E", 8)){
                strip_type = strip_type.replace("E","");
            }
            strip_type = stripLetters(strip_type);
            if (strip_type.length() > 0){
                return strip_type;
            }
        }
        return "";
    }
    /**
     * Nothing in the reset methods of this class sets specialFlag back to false.
     */
    protected void markIfContainsE(String texta){
        // 包含E
        if (texta.contains("E")) specialFlag = true;
    }
    /**
     * Clears the per-region slots and bottom text but keeps the flags, keys and lastTextD/E/F,
     * unlike resetState.
     */
    protected void resetTextCache() {
        leftLast = leftText2 = leftText1 = "";
        rightLast = rightText2 = rightText1 = "";
        popText3 = popText2 = popText1 = "";
        lastTextG = bottomText2 = bottomText1 = "";
        popLeftText3 = popLeftText2 = popLeftText1 = "";
        popRightText3 = popRightText2 = popRightText1 = "";
    }
    /**
     * Unlike clearQueues, this also empties jietsd, shunsd and mouAdd.
     */
    protected void clearAllQueues() {
        jietupic.clear();
        jtadd.clear();
        jietsd.clear();
        shunsd.clear();
        mouAdd.clear();
        muosuj.clear();
        wzbcme.clear();
        wzbcol.clear();
        dfsohb.clear();
        wunsdl.clear();
        msgpwe.clear();
        seqOan.clear();
        ufmk.clear();
        sfdk.clear();
        gbtke1.clear();
        vunok1.clear();
    }
    /**
     * Leaves jietsd, shunsd and mouAdd with their contents.
     */
    public void clearQueues() {
        jietupic.clear();
        jtadd.clear();
        muosuj.clear();
        wzbcme.clear();
        wzbcol.clear();
        dfsohb.clear();
        wunsdl.clear();
        msgpwe.clear();
        seqOan.clear();
        ufmk.clear();
        sfdk.clear();
        gbtke1.clear();
        vunok1.clear();
    }
    /**
     * Afterwards both filters return "" until recognizing and ready are set true again.
     */
    protected void resetState() {
        lastTextF = lastTextD = lastTextE = "";
        leftLast = leftText2 = leftText1 = "";
        rightLast = rightText2 = rightText1 = "";
        lastTextG = bottomText2 = bottomText1 = "";
        popText3 = popText2 = popText1 = "";
        popLeftText3 = popLeftText2 = popLeftText1 = "";
        popRightText3 = popRightText2 = popRightText1 = "";
        ready = false;
        recognizing = false;
        pendingIndexes = null;
        lastKey = "";
        ocrKey = "";
    }
    /**
     * Must run after initProjection. With scrw and scrh still zero, the ratio is NaN, and new
     * BigDecimal throws NumberFormatException. For 1080 by 2400, the ratio 2.2222 rounds to 2.222,
     * widthScale is 1.5 and heightScale is 1.875.
     */
    protected void logScreenInfo() {
        double ratio = (double) scrh / scrw;
        double scaledRatio = new BigDecimal(ratio).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        this.heightScale = (double) scrh / baseHeight;
        this.widthScale = (double) scrw / baseWidth;

        int shw = scrw % 10;
        int shh = scrh % 10;
        // Only a width that is not a multiple of 10 sets MyApp.counterY; 1080 leaves it alone,
        // while 1081 gives shw = 1 and sets it to 1.
        int sh = shw > 0?1:0;
        if (sh > 0){
            MyApp.counterY = 1;
        }
        String sizeMsg = "shw="+shw+"，shh="+shh;

        String msg = "启动："+ SessionInfo.describe()+"：类型—" + this.typeCode + "，分辨=" + scrw + " , " + scrh + " , " + this.heightScale + " , " + this.widthScale + " , " + scaledRatio;
        Logger.writeLog(msg);
        Logger.writeLog(sizeMsg);
        Logger.logError("记牌器",msg);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Removes the notification posted by initServices as the service goes down.
        stopForeground(true);
        super.onDestroy();
    }
    /**
     * The filter methods dereference ocrHelper, so this has to run before either is called.
     * Android requires media projection to run inside a foreground service on recent versions, so
     * this should come before initProjection.
     */
    protected void initServices() {
        ocrHelper = new CardRecognizer();
        cacheHelper = new BitmapEdgeScanner();
        notifier = new ForegroundNotifier();
        Notification notification = notifier.buildNotification(this);
        startForeground(1879, notification);
        AppActions.reportGameRun(gameName,this, MyApp.currentGameId);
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
     * Reports the same flag that, together with recognizing, lets the text filters emit results.
     */
    public boolean isReady() {
        return ready;
    }

    // The overlay's switch button shows or hides the counter's views.
}
