/*
 * Takes captured screen frames from a shared queue, isolates the card-play areas on the left,
 * right and centre ("pop") of the table, and hands cropped card strips to per-position queues for
 * the OCR consumer. run() polls the raw frame queue every 35 ms while the landscape flag is set
 * and passes each frame to processFrame. processFrame optionally trims black borders, crops by
 * ratios, builds a colour-filtered mask through native code and splits it into three overlapping
 * regions. Each region goes through detectContours, which picks card-sized contours, then
 * classifyCard, which compares each crop with the last image of that position and queues an image
 * only after it has stayed the same for a few frames. setParams must run before frames arrive,
 * because every size threshold is scaled by a factor that starts at 0.
 */
package com.ixtazo.mn.yhp.cardscan3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/*
 * 1.对出牌区域进行初步锁定，缩小识别区域
 * 2.分别对左，右和前三个区域进行截图处理，
 * */
public class CardAreaThread implements Runnable {

    private String threadName = "截取出牌区域线程";

    /**
     * Shared queues from BitmapQueues: frames are consumed from the raw queue, and finished crops
     * are offered to the left, right and pop queues, which another thread drains. The raw queue is
     * read while holding a lock on the queue object itself.
     */
    private static Queue<Bitmap> rawQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private String serviceName = "";

    /**
     * setLandscape replaces this with the MyApp.valuesX array itself, so later changes to that
     * array are seen here. Index 0 and index 3 are passed as the horizontal crop bounds in
     * processFrame.
     */
    protected int black_area[] = new int[4];

    private boolean isLandscape = false;

    private ImageComparator imageUtils = new ImageComparator();

    private CopencvUtil opencvUtil;

    private GameServiceBridge ocrThread;

    private BitmapEdgeScanner bitmapCropper;

    /**
     * setParams stores the caller's array reference here, and the seven values are passed in order
     * to the native mask call.
     */
    private int hsvRange[] = new int[7];//手动控制的过滤值，7个参数

    private double ratioY = 0;


    //计算处理用的截取大小比率
    private double scale = 0;

    /**
     * Frame crop ratios: outsVStart is passed as the left, outsVEnd as the top and outsHcur as the
     * bottom argument of processFrame.
     */
    private float outsVStart = 0f;

    private float outsVEnd = 0f;

    private float outsHcur = 0f;


    /**
     * Base-unit sizes multiplied by scale at use. A contour at least spFitWidth wide and
     * headHeight tall counts as a free window, and headHeight plus 5 is the minimum strip height
     * for a second row in cropCardArea.
     */
    private float spFitWidth = 0f;

    private float headHeight = 0;

    //外牌区域截图的最小宽度
    private float outMinWidth = 0;

    //外牌区域截图的高度
    private float outMinHeight = 0;

    //识别外牌矩形的最小宽度
    private double minOutXlen = 0;
    //识别外牌矩形的最小高度
    private double minOutYlen = 0;
    //识别外牌矩形的最大高度
    private double maxOutYlen = 0;


    /**
     * Top of the second card row in base units. Multiplied by scale, it gives the row where edges
     * are scanned and the second strip starts.
     */
    private float outStartS = 0;

    //与上一张相似度低于此值时视为新的一张
    private double similarityThreshold = 0.9999;

    //查找第二排左右边界时使用的颜色值
    private int cutBgColorSmall = 15131875;

    /**
     * Columns trimmed from the right of each contour crop in classifyCard. The same value is also
     * passed to cropCardArea as that method's cutOffsetW argument.
     */
    private int blackWidth = 0;


    /**
     * Left inset in base units applied to each contour crop. cropCardArea has a parameter with the
     * same name that hides this field.
     */
    private int cutOffsetW = 1;

    /**
     * Last distinct image per position and the number of consecutive frames that matched it.
     * classifyCard owns these bitmaps and recycles the old one when a different image replaces it.
     */
    private Bitmap lastLeft = null;

    private int lastLeftCount = 0;

    private Bitmap lastRight = null;

    private int lastRightCount = 0;

    private Bitmap lastPop = null;

    private int lastPopCount = 0;


    private boolean isChild = false;
    private int topHeight = 0;

    /**
     * 1 when black-border trimming is switched on in preferences; read once in the constructor.
     */
    private int isBlack = 0;

    /**
     * Reads the black-border preference, takes the service name from the context's simple class
     * name and creates the helpers. The GameServiceBridge is used here only to recycle bitmaps.
     */
    public CardAreaThread(Context context, Service service) {


        isBlack = UpdatePrefs.getOpenBlack(context);

        opencvUtil = new CopencvUtil();

        serviceName = ServiceStopper2.getContextSimpleName(context);

        bitmapCropper = new BitmapEdgeScanner();

        ocrThread = new GameServiceBridge(context,service);


        if (serviceName.contains("Child_Wl_CtService")) {
            isChild = true;
        }
    }

    /**
     * 对已经截取好的牌图片进行第二次截取
     */
    private Bitmap cropCardArea(Bitmap bitmap, int boundsScrXS, int cutBgColor, Bitmap origin, int cutOffsetW, String posit) {

        // The first strip covers the top outMinHeight*scale rows, minus 2 columns at the right
        // edge; for example, outMinHeight 40 at scale 2 gives an 80-row strip.
        Bitmap result = bitmapCropper.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, (int) (this.outMinHeight * scale));

        // A second row is looked for only when the image is taller than boundsScrXS, which the
        // caller sets to (headHeight+5)*scale, and wider than six minimum card widths.
        if ((result != null && bitmap.getHeight() > boundsScrXS && bitmap.getWidth() > outMinWidth * scale * 6)
                ) {

            if (this.serviceName.contains("Child_Wl_CtService")) {
                // 此服务不截取第二排

            } else {

                // Row where the second strip starts. The edges are scanned along this row of
                // origin, the mask version of the same crop.
                int H = (int) (outStartS * scale);

                int left = 0;
                int right = 0;


                // For Child_Wl services only the right edge is searched, and the left edge is
                // fixed at 1. Child_Wl_CtService never reaches here because of the check above.
                if (serviceName.contains("Child_Wl")) {

                    right = bitmapCropper.findRightEdge(origin, cutBgColor, H);
                    left = 1;
                } else {
                    left = bitmapCropper.findLeftEdge(origin, cutBgColor, H);
                    right = bitmapCropper.findRightEdge(origin, cutBgColor, H);
                }

                System.out.println("第二排：" + left + "," + right + ",cutW=" + cutOffsetW + ",top=" + H + ",imgw=" + bitmap.getWidth() + ",ingh=" + bitmap.getHeight());


                // The second strip is joined only when both edges were found, the span exceeds one
                // card width and right - cutOffsetW + 2 is positive; otherwise the first strip is
                // returned alone.
                if (left >= 0 && right != 0 && ((right - left) > (int) (this.outMinWidth * scale)) && (right - cutOffsetW + 2) > 0
                ) {

                    // The second strip is as tall as the first, so the two can sit side by side;
                    // for example, H 100 and a height of 80 give rows 100 to 180.
                    int trTopY = H + (int) (outMinHeight * scale);

                    Bitmap other = bitmapCropper.cropRect(bitmap, left, H, right, trTopY);

                    // Joining the rows horizontally puts both rows of cards on one line for OCR,
                    // and the temporary second strip is recycled afterwards.
                    result = imageUtils.concatHorizontal(result, other);

                    ocrThread.recycleBitmap(other);
                }

            }

        }

        return result;
    }


    /*设置参数*/
    public void setParams(double virH, double virSize, float leftV, float rightV, float cutH, float cardH,
                          float cardW, float imgW, float imgH, float topH, int[] colorAry,
                          int blackWidth, int xMax, int yMin, int yMax, int topHeight) {
        // Stores base-unit sizes and the scale factor. The three contour limits are converted to
        // pixels here, while the other sizes are multiplied by scale at each use; minOutXlen is
        // derived from the xMax argument.
        this.scale = virH;
        this.ratioY = virSize;
        this.outsVStart = leftV;
        this.outsVEnd = rightV;
        this.outsHcur = cutH;
        this.outMinHeight = cardH;
        this.outMinWidth = cardW;
        this.spFitWidth = imgW;
        this.headHeight = imgH;
        this.outStartS = topH;
        this.hsvRange = colorAry;
        this.blackWidth = blackWidth;

        minOutXlen = xMax * virH;
        minOutYlen = yMin * virH;
        maxOutYlen = yMax * virH;


        this.topHeight = topHeight;

        System.out.println("ThsgReadT_pdks=" + "virH=" + virH);
    }


    /*截取轮廓图像*/
    private void processRegion(int x, int y, int width, int height, Mat tmpFrameHsv, Mat tmpFrame, String posit) {

        // Both submats are views on the parent frames and share their pixel data, so the region
        // must lie inside the frame; the fractions used by processFrame keep all three regions
        // inside.
        Rect region = new Rect(x, y, width, height);
        Mat roiFrame = new Mat(tmpFrame, region);
        Mat roiHsv = new Mat(tmpFrameHsv, region);
        detectContours(roiHsv, roiFrame, posit);
        roiFrame.release();
        roiHsv.release();
    }


    /*
     * 图像处理，截取牌区域
     * */

    private void processFrame(Bitmap outsInfo, float top, float bottom, float left, String posit) {

        try {
            long current = System.currentTimeMillis();

            /*系统黑边的处理调整*/
            boolean hxp = ((isBlack == 1) && (black_area[0] > 0 || MyApp.valuesX[2] > 0));

            // Border trimming runs only when it is enabled in preferences and a border is known
            // from black_area[0] or MyApp.valuesX[2]. The trimmed copy is recycled at the end,
            // while the original stays owned by run().
            if (hxp) {
                outsInfo = bitmapCropper.cropRectSafe(outsInfo, black_area[0], 0, black_area[3], outsInfo.getHeight());
            }


            // Crops the frame by the ratios passed from run(): left is outsVStart, top is outsVEnd
            // and bottom is outsHcur.
            Bitmap topBmp = bitmapCropper.cropByRatio(outsInfo, left, top, 0f, bottom);


            Mat tempFrame = MatBitmapConverter.toMat(topBmp);


            Mat tmpFrameHsv = new Mat();

            // Only the "out" position builds the mask. The native call writes into tmpFrameHsv
            // through its native address, using the seven hsvRange values.
            if (posit.equals("out")) {
                opencvUtil.jniImageOutHsvCom(tempFrame.getNativeObjAddr(), tmpFrameHsv.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6],1400);
            }

            // An empty mask leaves nothing to scan, so all three repeat counters are reset and the
            // next image in each position starts a fresh count.
            if (tmpFrameHsv.cols() > 0 && tmpFrameHsv.rows() > 0) {

                // Region layout as fractions of the frame, shown for a 1000x600 frame. Pop spans x
                // 222 to 777 over rows 0 to 375. Left spans x 0 to 526 and right spans x 476 to
                // 988, both over rows 200 to 600, so left and right overlap in the middle columns.
                int rowStartLeft = (int) (tempFrame.rows() / 3f);

                int colStartRight = (int) (tempFrame.cols() / 2.1f);

                int rowStartRight = (int) (tempFrame.rows() / 3f);


                int colStartPop = (int) (tempFrame.cols() / 4.5);

                int xb = (int) (tempFrame.rows() / 1.6f);


                // Pop is processed first, then left, then right; each call updates only that
                // position's last image and counter.
                processRegion(colStartPop, 0, (int) (tempFrame.cols() / 1.8f), xb, tmpFrameHsv, tempFrame, "pop");

                processRegion(0, rowStartLeft, (int) (tempFrame.cols() / 1.9f), tempFrame.rows() - rowStartLeft, tmpFrameHsv, tempFrame, "left");

                processRegion(colStartRight, rowStartRight, (int) (tempFrame.cols() / 1.95), tempFrame.rows() - rowStartRight, tmpFrameHsv, tempFrame, "right");

            } else {
                lastLeftCount = 0;
                lastRightCount = 0;
                lastPopCount = 0;
            }


            // Releases the working copies; the source frame itself is recycled by run() after this
            // returns.
            topBmp.recycle();
            tempFrame.release();
            tmpFrameHsv.release();
            if (hxp) {
                outsInfo.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns one contour crop into a queued card image. It trims the black border, converts the
     * colour and mask crops to bitmaps and compares the colour bitmap with the last image of the
     * same position. A re-cropped strip is queued only once that image has stayed the same for a
     * few frames.
     */
    private void classifyCard(Mat tempFrame, String position, Mat tempFrameHsv) {

        /*特殊处理的地方，需要去黑边*/
        boolean trimmed = false;
        // Trims blackWidth columns from the right only if more than 10 columns would remain and,
        // for Child_Wl services, the crop is at least 90*scale wide. The trimmed mats are new
        // views that this method releases at the end.
        if (blackWidth > 0 && ((tempFrame.cols() - blackWidth) > 10) && (!(serviceName.contains("Child_Wl") && tempFrame.cols() < scale * 90))) {

            Rect crect = new Rect(0, 0, tempFrame.cols() - blackWidth, tempFrame.rows());

            tempFrame = new Mat(tempFrame, crect);

            tempFrameHsv = new Mat(tempFrameHsv, crect);

            trimmed = true;

        }


        Bitmap tmpBmp = MatBitmapConverter.toBitmapRgb565(tempFrame);


        // origin holds the mask for the same area and is only used by the edge scan in
        // cropCardArea.
        Bitmap origin = MatBitmapConverter.toBitmapRgb565(tempFrameHsv);


        double sContour = 0;


        // Crops 10 pixels wide or less are neither compared nor queued.
        if (tmpBmp.getWidth() > 10) {

            /*与上一张进行比较*/
            if (position.equals("left")) {


                // Repeat tracking, for example: the first image is stored with count 0, and
                // sContour stays 0. The next identical frame scores at least 0.9999 and makes the
                // count 1, and the one after makes it 2. Any image scoring below the threshold
                // replaces the stored one and resets the count to 0.
                if (lastLeft != null) {

                    sContour = imageUtils.similarityExact(tmpBmp, lastLeft);

                    if (sContour < this.similarityThreshold) {
                        lastLeft.recycle();
                        lastLeft = tmpBmp;
                        lastLeftCount = 0;

                    } else {
                        lastLeftCount++;
                    }
                } else {
                    lastLeft = tmpBmp;
                    lastLeftCount = 0;


                }


            } else if (position.equals("right")) {
                if (lastRight != null) {

                    sContour = imageUtils.similarityExact(tmpBmp, lastRight);

                    if (sContour < this.similarityThreshold) {
                        lastRight.recycle();
                        lastRight = tmpBmp;
                        lastRightCount = 0;

                    } else {
                        lastRightCount++;
                    }
                } else {
                    lastRight = tmpBmp;
                    lastRightCount = 0;

                }
            } else if (position.equals("pop")) {
                if (lastPop != null) {
                    sContour = imageUtils.similarityExact(tmpBmp, lastPop);

                    if (sContour < this.similarityThreshold) {
                        lastPop.recycle();
                        lastPop = tmpBmp;
                        lastPopCount = 0;

                    } else {
                        lastPopCount++;
                    }
                } else {
                    lastPop = tmpBmp;
                    lastPopCount = 0;

                }
            }

            // Only compared frames can score above 0.8. A frame that scored below the threshold
            // has just reset its count to 0 and is not queued below, so only repeats of the stored
            // image are queued.
            if (sContour > 0.8) {


                // The caller's blackWidth is passed as cropCardArea's cutOffsetW, and
                // (headHeight+5)*scale is the minimum height for a second row.
                Bitmap newbmp = cropCardArea(tmpBmp, (int) ((this.headHeight + 5) * scale), this.cutBgColorSmall, origin, blackWidth, position);


                if (newbmp != null) {
                    boolean offered = false;
                    if (position.equals("left")) {
                        // Counts 2 to 14 are queued, so a stable image is sent on its third
                        // through fifteenth consecutive appearance, at most 13 times. After that
                        // it is not sent again until a different image appears.
                        if (lastLeftCount < 15 && lastLeftCount > 1) {
                            offered = leftQueue.offer(newbmp);
                        }
                    } else if (position.equals("right")) {
                        if (lastRightCount < 15 && lastRightCount > 1) {
                            offered = rightQueue.offer(newbmp);
                        }
                    } else if (position.equals("pop")) {
                        if (lastPopCount < 15 && lastPopCount > 1) {
                            offered = popQueue.offer(newbmp);
                        }
                    }
                    // A strip that was not queued, because the count was out of range or the queue
                    // refused it, is recycled here; a queued strip belongs to the consumer.
                    if (!offered) {
                        newbmp.recycle();
                    }


                } else {
                    System.out.println("出牌为空");
                }
            }


            origin.recycle();
        }
        // tmpBmp is kept when it became one of the stored last images, and recycled otherwise.
        if (tmpBmp != lastLeft && tmpBmp != lastRight && tmpBmp != lastPop) {
            tmpBmp.recycle();
        }
        if (trimmed) {
            tempFrame.release();
            tempFrameHsv.release();
        }

    }


    /*
     * 查找轮廓并截取出牌区域
     * */
    private void detectContours(Mat source, Mat tempFrame, String position) {
        try {
            long current = System.currentTimeMillis();

            // Finds outer contours in the mask region and keeps those whose area exceeds 1300 and
            // whose bounding box is larger than 50x65 base units. Matching crops of the mask and
            // the colour frame go to classifyCard, and both input mats are released at the end.
            List<MatOfPoint> list = new ArrayList<MatOfPoint>();

            Mat yuv = new Mat();

            /*
             *  RETR_EXTERNAL，只检测外轮廓
             *  CHAIN_APPROX_SIMPLE，只保留轮廓的拐点
             * */
            Imgproc.findContours(source, list, yuv, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (list.size() > 0) {

                int index = 0;

                for (MatOfPoint matOfPoint : list) {
                    index++;

                    Moments moments = Imgproc.moments(matOfPoint);

                    // m00 is the contour area, so small blobs are skipped before the bounding box
                    // is computed.
                    if (moments.m00 > 1300) {

                        double total_x = moments.m10;
                        double total_y = moments.m00;
                        double total_w = moments.m01;
                        double total_h = moments.m00;


                        matOfPoint = list.get(index - 1);

                        Rect rect = Imgproc.boundingRect(matOfPoint);

                        if (rect.width > 50 * scale && rect.height > 65 * scale) {


                            // A box qualifies either as a small window, within the scaled xMax
                            // width and the yMin to yMax height limits, or as a free window at
                            // least spFitWidth by headHeight base units.
                            boolean smallWin = (rect.width > this.minOutXlen && rect.height > minOutYlen && rect.height < maxOutYlen);
                            boolean freeWin = (rect.width > (spFitWidth * scale) && rect.height > (headHeight * scale));


                            if (smallWin || freeWin) {

                                // The crop is inset by cutOffsetW on the left and topHeight at the
                                // top while keeping the box's right and bottom edges. At scale 1,
                                // a box at x 10 with width 200 and an inset of 4 becomes x 14 with
                                // width 196.
                                int leftW = (int) (cutOffsetW * scale);
                                int topH = (int) (topHeight * scale);
                                int rightW = rect.width - leftW;
                                int bottomH = rect.height - topH;


                                if (freeWin) {
                                    // For free windows in Child_Wl_CtService, the height is fixed
                                    // at outMinHeight*scale instead of reaching the box bottom.
                                    if (serviceName.contains("Child_Wl_CtService")) {
                                        bottomH = (int) (outMinHeight * scale);

                                        // 轮廓贴着顶部时，从底部向上取固定高度
                                        if (rect.y == 0) {
                                            // When the box touches the region top, the crop starts
                                            // 136*scale rows above the box bottom; for example,
                                            // height 200 at scale 1 gives topH 64. A box shorter
                                            // than that keeps the normal inset.
                                            int tmpBy = rect.height - (int) (136 * scale);

                                            if (tmpBy >= 0) {
                                                topH = tmpBy;
                                            }

                                        }

                                    }

                                }


                                // If the crop falls outside the region, the Mat constructor throws
                                // and the catch below ends the scan for this region.
                                Rect crect = new Rect(rect.x + leftW, rect.y + topH, rightW, bottomH);

                                // Both crops are views on the region mats and are released right
                                // after classifyCard, which makes its own bitmaps.
                                Mat mat = new Mat(source, crect);


                                Mat rectOrg = new Mat(tempFrame, crect);


                                classifyCard(rectOrg, position, mat);

                                mat.release();
                                rectOrg.release();
                            }

                        }

                    }


                }
            }
            source.release();
            tempFrame.release();
            yuv.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Controls the run loop: it must be true before run() starts, since the loop checks it before
     * each pass and exits when it is false. It also picks up the current black-border array.
     */
    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
        black_area = MyApp.valuesX;
        Log.e(threadName, "isLandscape=" + isLandscape + ",black_area=" + black_area[0]);
    }

    @Override
    public void run() {
        // Each pass sleeps 35 ms, then handles at most one frame. The frame stays at the head of
        // the queue while it is processed and is removed and recycled afterwards, all under the
        // queue lock, so other code locking the queue waits for the whole pass.
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

        try {

            while (isLandscape) {

                long current = System.currentTimeMillis();

                Thread.sleep(35);

                if (rawQueue.size() > 0) {
                    synchronized (rawQueue) {
                        if (rawQueue.size() > 0) {
                            Bitmap bt = rawQueue.peek();
                            processFrame(bt, this.outsVEnd, this.outsHcur, this.outsVStart, "out");
                            rawQueue.poll();
                            ocrThread.recycleBitmap(bt);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the loop and the thread.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }

}
