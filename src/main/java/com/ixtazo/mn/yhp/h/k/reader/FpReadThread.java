package com.ixtazo.mn.yhp.h.k.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.mn.yhp.e.b.h.hlbymj.CardLayout;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Watches the dealt-card ("fp") input queue and pushes a cut of the card strip onto the fp queue
 * once it has stayed unchanged for a few frames. The cp branch is kept in the detection code but
 * is only reached for labels without "fp".
 */
public class FpReadThread implements Runnable {

    private static Queue<Bitmap>    fpInputQueue  = BitmapQueues.fpSourceQueue;
    private static Queue<Bitmap>    fpOutputQueue = BitmapQueues.fpCardQueue;
    private static Queue<Bitmap>    cpOutputQueue = BitmapQueues.cpCardQueue;

    private String                  logTag          = "截取玩家发牌与出牌线程";
    private String                  serviceName     = "";
    private boolean                 isLandscape     = false;

    private GameServiceBridge   resultSender;
    private BitmapEdgeScanner  bitmapCropper;

    private ImageComparator bitmapComparator = new ImageComparator();

    private CardLayout regionConfig = new CardLayout();

    private int[] outHsvParams                             = new int[7];
    private int[] fpHsvBounds                             = new int[6];
    private double baseHeight                              = 0;
    private double scale                                   = 0;

    private float cropX                                    = 0;
    private float cropY                                    = 0;
    private float cropHeight                               = 0;
    private float cropTop                                  = 0;
    private float cropWidth                                = 0;
    private float cropLeft                                 = 0;
    private float cropBottom                               = 0;

    private float cpLeftRatio                              = 0;
    private float cpTopRatio                               = 0;
    private float fpRatioW                                 = 0;
    private float fpRatioX                                 = 0;
    private float fpRatioY                                 = 0;

    private double leftLimit                               = 0;
    private double rightLimit                              = 0;
    private double cpLimit                                 = 0;
    private int cardGap                                    = 0;
    private int cardWidthPx                                = 0;
    private int cardPadding                                = 0;
    private int cardOffset                                 = 0;

    private double similarityThreshold                     = 0.9999;
    private int backgroundColor                            = 15131875;

    private int cropOffset                                 = 0;

    private int outMargin                                  = 1;

    private Bitmap lastFpFrame                             = null;

    private int fpStableCount                              = 0;

    private Bitmap lastCpFrame                             = null;

    private int cpStableCount                              = 0;

    private CopencvUtil copencvUtil                        = new CopencvUtil();

    private int topOffset                                  = 0;


    /**
     * The name-based defaults for topOffset and outMargin must be set here because configure()
     * later overwrites topOffset but never outMargin.
     */
    public FpReadThread(Context context, Service service){
        serviceName = ServiceStopper2.getContextSimpleName(context);
        bitmapCropper = new BitmapEdgeScanner();

        resultSender = new GameServiceBridge(context, service);
        if(serviceName.contains("Child_Gg")){
            topOffset = 1;
            outMargin = 2;
        }else{
            topOffset = 3;
        }
    }

    private Bitmap cropBitmap2(Bitmap bmp, int row, String logTag){
        int startC = 0;
        int endC = bmp.getWidth() - 2;
        int startR = 0;
        int endR = row;
        bmp = bitmapCropper.cropRect(bmp, startC, startR, endC, endR);
        return bmp;
    }


    public void initHsvBounds(){
        if(serviceName.contains("Child_Wlddz_")){
            fpHsvBounds = new int[]{0, 0, 170, 180, 30, 255};
        }else{
            fpHsvBounds = new int[]{0, 0, 170, 180, 30, 255};
        }
    }

    /**
     * Must run before frames are processed; scale multiplies every pixel threshold below. A zero
     * scale makes all size limits zero.
     */
    public void configure(double scale, double height, float cropX, float cropY, float cropTop, float cropHeight, float cropWidth,
                          float cropLeft, float cropBottom, float fpRatioX, float fpRatioW, float cpLeftRatio, float cpTopRatio,
                          float fpRatioY, int[] outHsvParams, int cropOffset, int leftLimit, int rightLimit, int cpLimit,
                          int topOffset, int cardWidthPx, int cardPadding, int cardGap){
        this.scale = scale;
        this.baseHeight = height;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropTop = cropTop;
        this.cropHeight = cropHeight;
        this.cropWidth = cropWidth;
        this.cropLeft = cropLeft;
        this.cropBottom = cropBottom;
        this.fpRatioX = fpRatioX;
        this.fpRatioW = fpRatioW;
        this.cpLeftRatio = cpLeftRatio;
        this.cpTopRatio = cpTopRatio;
        this.fpRatioY = fpRatioY;

        this.outHsvParams = outHsvParams;
        this.cropOffset = cropOffset;

        // The three contour limits are stored already scaled. The other ratios are scaled at each
        // use.
        this.leftLimit = scale * leftLimit;
        this.rightLimit = scale *  rightLimit;
        this.cpLimit = scale *  cpLimit;

        this.topOffset = topOffset;

        this.cardWidthPx = cardWidthPx;
        this.cardPadding = cardPadding;
        this.cardGap = cardGap;

        System.out.println("ThreadReadT=virH=" + this.scale);
        // The cropOffset argument is discarded and recomputed from scale: 45 or 50 base pixels,
        // e.g. scale 1.5 gives 75 columns trimmed from the right of each card cut.
        cropOffset = (int) (this.scale * (serviceName.equals("child_QqHlddzService") ? 45.0 : 50.0));
        this.cropOffset = cropOffset;

        initHsvBounds();
    }

    /**
     * Caller keeps ownership of the source frame; this method recycles the cropped bitmap and
     * releases both Mats itself.
     */
    public void detectCards(Bitmap sourceBitmap, float ratioY, float ratioHeight, float ratioX, float ratioWidth, String label){
        long startTime = System.currentTimeMillis();
        if(serviceName.contains("fp")){
            sourceBitmap = bitmapCropper.cropByRatio(sourceBitmap, ratioX, ratioY, ratioWidth, ratioHeight);
        }else{
            sourceBitmap = bitmapCropper.cropByRatio(sourceBitmap, ratioX, ratioY, 0, ratioHeight);
        }
        Mat srcMat = MatBitmapConverter.toMat(sourceBitmap);
        Mat binaryMat = new Mat();
        if(label.contains("fp")){
            copencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), binaryMat.getNativeObjAddr(), (int) fpHsvBounds[0], (int) fpHsvBounds[1],(int) fpHsvBounds[2],(int) fpHsvBounds[3],(int) fpHsvBounds[4],(int) fpHsvBounds[5], 1, 2600);
        }else{
            copencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), binaryMat.getNativeObjAddr(), (int) outHsvParams[0], (int) outHsvParams[1],(int) outHsvParams[2],(int) outHsvParams[3],
                    (int) outHsvParams[4],(int) outHsvParams[5], outHsvParams[6], 1400);
        }
        // An empty threshold result resets the stable counter, so the next match has to build up
        // the run again before anything is queued.
        if(binaryMat.cols() <= 0 || binaryMat.rows() <= 0){
            if(label.contains("fp")){
                fpStableCount = 0;
            }else{
                cpStableCount = 0;
            }
        }else{
            scanContours(binaryMat, srcMat, label);
        }
        binaryMat.release();
        sourceBitmap.recycle();
        srcMat.release();
    }

    /**
     * Each call compares the cut with the last distinct frame and advances or resets the stable
     * counter. The cut is queued only while the counter is 2 to 14, so an unchanged image is sent
     * 13 times at most and then held until it changes.
     */
    public void processCard(Mat cardMat, String zoneType){
        // Right-side trim is skipped unless more than 10 columns would remain, e.g. 200 wide with
        // offset 75 leaves 125, but 80 wide is kept whole.
        Mat sourceMat = cardMat;
        if(this.cropOffset > 0){
            if(cardMat.cols() - this.cropOffset > 10){
                Rect cropRect = new Rect(0, 0, cardMat.cols() - this.cropOffset, cardMat.rows());
                cardMat = new Mat(cardMat, cropRect);
            }
        }
        Bitmap cardBitmap = MatBitmapConverter.toBitmapRgb565(cardMat);
        if(cardMat != sourceMat){
            cardMat.release();
        }
        double similarity = 0;
        if (cardBitmap.getWidth() > 10) {
            if(zoneType.contains("fp")){
                // The stored frame changes only when similarity drops below the threshold, so
                // later frames are measured against the first frame of a stable run.
                if (lastFpFrame != null) {
                    similarity = bitmapComparator.similarityExact(cardBitmap, lastFpFrame);
                    if(similarity < this.similarityThreshold){
                        lastFpFrame = cardBitmap;
                        fpStableCount = 0;
                    }else{
                        fpStableCount++;
                    }
                } else {
                    lastFpFrame = cardBitmap;
                    fpStableCount = 0;
                }
            }else if(zoneType.contains("cp")){
                if (lastCpFrame != null) {
                    similarity = bitmapComparator.similarityExact(cardBitmap, lastCpFrame);
                    if(similarity < this.similarityThreshold){
                        lastCpFrame = cardBitmap;
                        cpStableCount = 0;
                    }else{
                        cpStableCount++;
                    }
                } else {
                    lastCpFrame = cardBitmap;
                    cpStableCount = 0;
                }
            }
            // Similarity stays 0 for the first frame and for cuts 10 pixels wide or less, so those
            // never reach the queues.
            if(similarity > 0.80){
                int rowCount = zoneType.contains("fp") ? cardBitmap.getHeight() : (int) (fpRatioX * scale);
                Bitmap cardTopRow = cropBitmap2(cardBitmap, rowCount, zoneType);
                if(cardTopRow == null){
                    System.out.println("出牌为空");
                }else{
                    if(zoneType.equals("fp")){
                        if(fpStableCount < 15 && fpStableCount > 1){
                            fpOutputQueue.offer(cardTopRow);
                        }
                    }else if(zoneType.equals("cp")){
                        if(cpStableCount < 15 && cpStableCount > 1){
                            cpOutputQueue.offer(cardTopRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only outer contours are used. A failure on any contour, such as a rectangle outside the
     * image, abandons the rest of this frame without stopping the thread.
     */
    public void scanContours(Mat thresholdMat, Mat colorMat, String label) {
        try {
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchyMat = new Mat();
            Imgproc.findContours(thresholdMat, contours, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                int index = 0;
                for (MatOfPoint contour : contours) {
                    index++;
                    Moments info = Imgproc.moments(contour);
                    // m00 is the contour area; small blobs of 1500 pixels or fewer are noise.
                    if (info.m00 <= 1500) {
                        continue;
                    }
                    // Keeps only blobs whose centroid x lies between cols/2.4 and cols/1.8, e.g.
                    // 450 to 600 for a 1080-wide image.
                    int ration = (int) (info.m10 / info.m00);
                    double xOrX = info.m00;
                    double yOrW = info.m01;
                    if (ration < thresholdMat.cols() / 1.8
                            && ration > thresholdMat.cols() / 2.4) {
                        Rect boundRect = Imgproc.boundingRect(
                                contours.get(index - 1));
                        if (label.contains("cp")) {
                            if (boundRect.width > 50 * scale
                                    && boundRect.height > 65 * scale) {
                                boolean isRight = false, isTop = false, isCp = false;
                                if (boundRect.width > leftLimit
                                        && boundRect.height > rightLimit
                                        && boundRect.height < cpLimit) {
                                    isRight = true;
                                }
                                if (boundRect.width > cpLeftRatio * scale
                                        && boundRect.height > cpTopRatio * scale) {
                                    isTop = true;
                                }
                                isCp = (isRight || isTop);
                                if (isCp) {
                                    int offsetT = (int) (topOffset * scale);
                                    int offsetW = (int) (outMargin * scale);
                                    int roiY = boundRect.y + offsetT;
                                    int roiX = boundRect.x + offsetW;
                                    int w = boundRect.width - offsetW;
                                    int h = boundRect.height - offsetT;
                                    Rect roiRect = new Rect(roiX, roiY, w, h);
                                    Mat cardMat = new Mat(colorMat, roiRect);
                                    processCard(cardMat, "cp");
                                    cardMat.release();
                                }
                            }
                        } else {
                            if (xOrX > 2000 && boundRect.width < thresholdMat.cols() / 1.2
                                    && boundRect.width >= 90 * scale
                                    && boundRect.width < thresholdMat.cols()
                                    && boundRect.height > 50 * scale
                                    && boundRect.height <= thresholdMat.rows()) {
                                // With cardGap set, the cut is trimmed by offsetX on both sides
                                // and its height is clamped to stay inside the image, e.g. rows
                                // 300, y 100, offsetY 30, gap 200 gives height 169. Without it
                                // only the left side is trimmed.
                                int offsetY = (int) (cardWidthPx * scale);
                                int offsetX = (int) (cardPadding * scale) * 2;
                                Rect roiRect;
                                if(cardGap != 0){
                                    int offsetHeight = (int) (cardGap * scale);
                                    if(boundRect.y + offsetHeight + offsetY >= thresholdMat.rows()){
                                        offsetHeight = thresholdMat.rows() - boundRect.y - offsetY - 1;
                                    }
                                    roiRect = new Rect(boundRect.x + offsetX, boundRect.y + offsetY,  boundRect.width - offsetX * 2, offsetHeight);
                                }else{
                                    roiRect = new Rect(boundRect.x + offsetX, boundRect.y + offsetY,  boundRect.width - offsetX, boundRect.height - offsetY);
                                }
                                Mat cardMat = new Mat(colorMat, roiRect);
                                processCard(cardMat, "fp");
                                cardMat.release();
                            }
                        }
                    }
                }
            }
            hierarchyMat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean isLandscape2) {
        isLandscape = isLandscape2;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        // Runs only while landscape mode is set, so setLandscape(true) has to be called before the
        // thread starts or the loop exits at once.
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            while (isLandscape){
                long startTime = System.currentTimeMillis();
                Thread.sleep(30);
                // The size is checked without the lock to skip it when empty, then checked again
                // under the lock. The frame stays in the queue while it is processed and is polled
                // only afterwards.
                if (fpInputQueue.size() > 0) {
                    synchronized (fpInputQueue){
                        if(fpInputQueue.size() > 0){
                            Bitmap sourceBitmap = fpInputQueue.peek();
                            try {
                                detectCards(sourceBitmap, cropX, cropTop, cropY, cropHeight, "fp");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            fpInputQueue.poll();
                            resultSender.recycleBitmap(sourceBitmap);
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
