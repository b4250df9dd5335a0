/*
 * Runs a worker loop that takes captured frames from the shared outFrameQueue and turns them into
 * per-side card-strip bitmaps. Each frame is cropped by ratios and turned into a mask by a native
 * HSV call. The mask is split into up to three configured regions ("left", "right", "pop"), and
 * each region's outer contours are filtered by size. A matching contour's colour crop is compared
 * with the previous crop for that side and, if it qualifies, offered to leftQueue, rightQueue or
 * popQueue. applyConfig must run first, because the loop skips work while virH is 0, and
 * setLandscape(true) must be called before run or the loop exits at once.
 */
package com.ixtazo.mn.yhp.capture.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardlayout.config.CardBean;
import com.ixtazo.cardlayout.config.ServiceCardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ReadOutsTask implements Runnable {
    /**
     * These queues are static, so they are shared with every other user of BitmapQueues.
     * sourceQueue is the input, and the other three are the per-side outputs.
     */
    private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    /**
     * Only read when myMode is 1, where mCrop[0] and mCrop[3] bound the columns kept from the
     * frame before the ratio crop.
     */
    protected int[] mCrop = new int[4];

    private String TAG = "截取出牌区域线程";
    private int[] HSV;
    private String serviceName = "";
    private CopencvUtil copencvUtil;
    private boolean isRUN = false;
    private ImageComparator compareImg = new ImageComparator();
    private CardBean regionConfig = new CardBean();
    /**
     * Scale factor taken from the bitmap info in applyConfig. Every pixel size below is a
     * configured size multiplied by it, and 0 means "not configured yet".
     */
    private double virH = 0;
    private float x1 = 0, y1 = 0;
    private float ww = 0, hh = 0;
    private int selectZBottom = 0;
    private float selectY1 = 0;
    private float SELF_CARD_SIZE_w = 0;
    private float SELF_CARD_SIZE_h = 0;
    private float cardHH = 0;
    private int selectPopTopHh = 0;
    private float FOUND_POP_OFFSET = 0;
    private float OUT_RIGHT_AREA = 0;
    /**
     * Similarity at or above this counts a crop as unchanged from the previous one for the same
     * side.
     */
    private double YUZHI = 0.9999;
    private int backgroundColor = 15131875;
    /**
     * Last crop seen per side, with a run length of near-identical frames. Once a side has been
     * static for 10 frames in a row, its crops stop being queued.
     */
    private Bitmap lastLeftBitmap = null;
    private int leftBitmapCount = 0;
    private Bitmap lastRightBitmap = null;
    private int rightBitmapCount = 0;
    private Bitmap lastPopBitmap = null;
    private int popBitmapCount = 0;
    private boolean RIGHT_MULTI = false;
    /**
     * Top trim in unscaled units, scaled by virH in processContours.
     */
    private int CARD_LEFT_PENDING = 0;
    /**
     * Already scaled by virH. Used as a right-edge trim in selectSend and as an offset in
     * cropSecondRow.
     */
    private int CARD_LEFT_REDUCE = 0;
    private OpenCvServiceBridge outsComputer;
    private BitmapEdgeScanner bitmapEdgeScanner;
    private int myMode = 0;

    /**
     * myMode comes from preferences. For Child_TtDdzService the background colour used for edge
     * scanning is replaced.
     */
    public ReadOutsTask(Context ctx, Service activity) {
        this.myMode = UpdatePrefs.getOpenBlack(ctx);
        outsComputer = new OpenCvServiceBridge(ctx, activity);
        this.copencvUtil=new CopencvUtil();
        this.serviceName = ServiceStopper2.getContextSimpleName(ctx);
        this.bitmapEdgeScanner = new BitmapEdgeScanner();
        if (serviceName.equals("Child_TtDdzService")) {
            this.backgroundColor = 15461355;
        }

    }

    /**
     * Crops the first card row and, when present, appends a second row next to it.
     */
    private Bitmap cropSecondRow(Bitmap b2, int minHeight, int bgColor, Bitmap edgeBitmap, int cardLeft) {
        // A second row is tried only when the crop is taller than minHeight (falg) and wider than six
        // card widths (open). For example, width 40 with virH 1.5 needs more than 360 px.
        boolean falg = false;
        boolean open = false;
        Bitmap n2 = null;
        if (b2.getHeight() > minHeight) {
            falg = true;
        }
        if (b2.getWidth() > SELF_CARD_SIZE_w * virH * 6) {
            open = true;
        }
        // The first crop is the top band of b2, selectZBottom pixels tall, leaving 2 px off the
        // right edge.
        int w2 = b2.getWidth() - 2;
        n2 = bitmapEdgeScanner.cropRect(b2, 0, 0,
                w2, this.selectZBottom);
        if (n2 != null) {
            try {
                if (falg && open) {
                    // A second row is looked for on the edge bitmap at row selectY1 scaled by
                    // virH. The left and right edges are found where pixels differ from bgColor.
                    int max_scan_y = (int) (selectY1 * this.virH);
                    int part_max = bitmapEdgeScanner.findLeftEdge(edgeBitmap, bgColor, max_scan_y);
                    int part_max_x = bitmapEdgeScanner.findRightEdge(edgeBitmap, bgColor, max_scan_y);
                    if (this.serviceName.contains("Child_Wl")) {
                        part_max = 1;
                    }
                    System.out.println("第二排：" + part_max + "," + part_max_x + "," + max_scan_y
                            + ",imgw=" + b2.getWidth() + ",ingh="
                            + b2.getHeight() + ",h=" + selectZBottom);
                    // The second row is appended only if a right edge was found and the span
                    // between the edges exceeds one scaled card width.
                    if (part_max >= 0 && part_max_x != 0
                            && part_max_x - part_max > (int) (SELF_CARD_SIZE_w * virH)) {
                        // The right bound is pulled in by cardLeft. For example, part_max 10,
                        // part_max_x 300 and cardLeft 30 give 272. If that would fall left of
                        // part_max, it falls back to part_max_x - 2.
                        int max_w_x = part_max_x - cardLeft + 2;
                        if (max_w_x - part_max < 0) {
                            max_w_x = part_max_x - 2;
                        }
                        // Requires that rows remain below selectZBottom + max_scan_y, so the
                        // second crop stays inside b2.
                        int max_scan_h = b2.getHeight() - (selectZBottom + max_scan_y);
                        if (max_w_x - part_max > 0 && max_scan_h > 0) {
                            Bitmap nn = null;
                            try {
                                nn = bitmapEdgeScanner.cropRect(b2, part_max,
                                        max_scan_y, max_w_x,
                                        max_scan_y + selectZBottom);
                                // The second row is placed to the right of the first, so the
                                // caller gets one wide strip. The temporary crop is recycled once
                                // it is joined.
                                n2 = compareImg.concatHorizontal(n2, nn);
                                compareImg.recycleBitmap(nn);
                            } catch (Exception e9) {
                                e9.printStackTrace();
                            }
                        }
                    }
                } else if (selectPopTopHh > 1) {
                    Bitmap nn = null;
                    int cutStart = selectZBottom - (int) (virH * 3);

                    int cutHeight = selectZBottom + selectPopTopHh;
                    try {
                        nn = bitmapEdgeScanner.cropRect(b2, 0, cutStart, b2.getWidth(), cutHeight);
                        n2 = compareImg.concatHorizontal(n2, nn);
                        compareImg.recycleBitmap(nn);
                    } catch (Exception e9) {
                        e9.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return n2;
    }

    /**
     * Both submats share the rectangle, so mask and colour stay pixel-aligned for processContours.
     */
    private void cropRegion(String side, Mat src, Mat srcColor, int x, int y, int width, int height) {
        Mat cu = new Mat(src, new Rect(x, y, width, height));
        Mat useColor = new Mat(srcColor, new Rect(x, y, width, height));

        processContours(cu, useColor, side);
        cu.release();
        useColor.release();
    }

    /**
     * Note the argument order: top and bottom come before left and right.
     */
    public void processFrame(Bitmap bitmap2, float top, float bottom, float left, float right, String type) {
        long start=System.currentTimeMillis();
        Bitmap bitmap = bitmap2;
        // In mode 1, a column band is cut from the frame first, so the ratio crop below applies to
        // that band rather than the full frame.
        if (this.myMode == 1) {
            if (mCrop[0] > 0 || MyApp.valuesX[2] > 0) {
                bitmap = bitmapEdgeScanner.cropRectSafe(bitmap, mCrop[0], 0, mCrop[3], bitmap2.getHeight());

            }
        }
        // left/top/right/bottom are ratios of the bitmap. run passes y1, hh, x1, ww from the
        // configured out area.
        Bitmap cbitmap = bitmapEdgeScanner.cropByRatioAlt(bitmap, left, top, right, bottom);
        Mat mat = MatBitmapConverter.toMat(cbitmap);

        Mat mask = new Mat();

        // The mask is built only for type "out". Any other type leaves it empty and falls into the
        // reset branch below.
        if (type.equals("out")) {
            if (this.serviceName.contains("Child_Wl_sj")) {
                copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),mask.getNativeObjAddr(), HSV[0],HSV[1],HSV[2],HSV[3],HSV[4],HSV[5],HSV[6],1450);

            } else {
                copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),mask.getNativeObjAddr(), HSV[0],HSV[1],HSV[2],HSV[3],HSV[4],HSV[5],HSV[6],1450);
            }
        }


        // Each region is enabled by element 0 == 1. Elements 1–4 are divisors of the frame size.
        // For example, width 1000 with divisor 4 gives x offset 250, and a divisor of 0 leaves x
        // or y at 0.
        if (mask.cols() > 0 && mask.rows() > 0) {
            int vl_w = mat.cols();
            int vl_h = mat.rows();
            if (regionConfig.getCardFrame()[0] == 1.0F) {
                int dx1 = 0;
                if (regionConfig.getCardFrame()[1] > 0) {
                    dx1 = (int) (vl_w / regionConfig.getCardFrame()[1]);
                }
                int dy1 = 0;
                if (regionConfig.getCardFrame()[2] > 0) {
                    dy1 = (int) (vl_h / regionConfig.getCardFrame()[2]);
                }
                int dw = (int) (vl_w / regionConfig.getCardFrame()[3]);
                // With no height divisor, the region runs from dy1 to the bottom of the frame.
                int dh = vl_h - dy1;
                if (regionConfig.getCardFrame()[4] > 0) {
                    dh = (int) (vl_h / regionConfig.getCardFrame()[4]);
                }
                cropRegion("left", mask, mat, dx1, dy1, dw, dh);
            }

            if (regionConfig.getCardShade()[0] == 1.0F) {
                int dx2 = 0;
                if (regionConfig.getCardShade()[1] > 0) {
                    dx2 = (int) (vl_w / regionConfig.getCardShade()[1]);
                }
                int dy2 = 0;
                if (regionConfig.getCardShade()[2] > 0) {
                    dy2 = (int) (vl_h / regionConfig.getCardShade()[2]);
                }
                int dw2 = (int) (vl_w / regionConfig.getCardShade()[3]);
                int dh2 = vl_h - dy2;
                if (regionConfig.getCardShade()[4] > 0) {
                    dh2 = (int) (vl_h / regionConfig.getCardShade()[4]);
                }
                cropRegion("right", mask, mat, dx2, dy2, dw2, dh2);
            }
            if (regionConfig.getCardCorner()[0] == 1.0F) {
                int dx3 = 0;
                if (regionConfig.getCardCorner()[1] > 0) {
                    dx3 = (int) (vl_w / regionConfig.getCardCorner()[1]);
                }
                int dy3 = 0;
                if (regionConfig.getCardCorner()[2] > 0) {
                    dy3 = (int) (vl_h / regionConfig.getCardCorner()[2]);
                }
                int dw3 = (int) (vl_w / regionConfig.getCardCorner()[3]);
                int dh3 = vl_h - dy3;
                if (regionConfig.getCardCorner()[4] > 0) {
                    dh3 = (int) (vl_h / regionConfig.getCardCorner()[4]);
                }
                cropRegion("pop", mask, mat, dx3, dy3, dw3, dh3);
            }

        } else {
            // An empty mask means nothing was extracted. Every side is notified and its static-run
            // counter is cleared, so the next crop starts a fresh count.
            outsComputer.sendSelfCard("left");
            outsComputer.sendSelfCard("right");
            outsComputer.sendSelfCard("pop");
            leftBitmapCount = 0;
            rightBitmapCount = 0;
            popBitmapCount = 0;
        }
        // The intermediate bitmap and both Mats are released here. The source frame itself is
        // recycled by run after polling.
        cbitmap.recycle();
        mat.release();
        mask.release();
    }

    /**
     * Copies the area, HSV and card-size settings into fields and precomputes the scaled sizes.
     * For example, card height 80 and virH 1.5 give selectZBottom 120.
     */
    public void applyConfig(ServiceCardConfig cardInfo) {
        this.regionConfig.applyConfig(cardInfo);
        this.virH = regionConfig.getBitmapInfo()[2];
        this.HSV = regionConfig.getOutArrHsv();
        this.x1 = regionConfig.getOutArea()[0];
        this.y1 = regionConfig.getOutArea()[1];
        this.ww = regionConfig.getOutArea()[2];
        this.hh = regionConfig.getOutArea()[3];
        this.OUT_RIGHT_AREA = regionConfig.getOutArea()[6];
        this.FOUND_POP_OFFSET = regionConfig.getTwoOutArea()[1];
        this.SELF_CARD_SIZE_w = regionConfig.getCardWidth();
        this.SELF_CARD_SIZE_h = regionConfig.getCardHeight();
        this.cardHH = regionConfig.getRatio();
        this.selectZBottom = (int) (SELF_CARD_SIZE_h * this.virH);
        this.selectPopTopHh = (int) (this.cardHH * this.virH);
        // RIGHT_MULTI is only ever set to true here, never back to false.
        if (regionConfig.getPlayerInfo()[1] == 1) {
            this.RIGHT_MULTI = true;
        }
        this.CARD_LEFT_REDUCE = (int) (regionConfig.getCardInfo()[4] * this.virH);
        this.CARD_LEFT_PENDING = regionConfig.getCardInfo()[5];
        this.selectY1 = regionConfig.getTwoOutArea()[2];
    }

    /**
     * mRgba is the colour crop and j2 is the matching mask crop, which cropSecondRow uses for edge
     * scanning.
     */
    public void selectSend(Mat mRgba, String type, Mat j2) {
        boolean checkSize = false;
        int cutw = (int) (SELF_CARD_SIZE_w * this.virH);
        // For Child_Wl services the right-edge trim applies only when the crop is at least 80*virH
        // wide. Other services always allow it.
        if (serviceName.contains("Child_Wl")) {
            if (mRgba.cols() >= this.virH * 80) {
                checkSize = true;
            }
        } else {
            checkSize = true;
        }
        // The trim applies only when what remains is still wider than one card and 20*virH. For
        // example, 300 wide with a 30 trim and card width 60 leaves 270.
        if (checkSize && this.CARD_LEFT_REDUCE > 0) {
            if (mRgba.cols() - this.CARD_LEFT_REDUCE > cutw && mRgba.cols() - this.CARD_LEFT_REDUCE > this.virH * 20) {
                mRgba = new Mat(mRgba, new Rect(0, 0, mRgba.cols() - this.CARD_LEFT_REDUCE, mRgba.rows()));
            }
        }
        // 创建临时图像
        Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(mRgba);
        Bitmap bitmapJ2 = MatBitmapConverter.toBitmapRgb565(j2);
        boolean sendTaskFlag = false;
        // Crops 12 px wide or less, or shorter than one scaled card height, are skipped entirely.
        if (bitmap.getWidth() > 12 && bitmap.getHeight() >= this.selectZBottom) {
            sendTaskFlag = true;
        }
        if (sendTaskFlag) {
            // cenRatio stays at 0.01 when there is no previous crop or the type is unknown, so the
            // first crop of a side is never queued.
            double cenRatio = 0.01;
            // Counts consecutive frames that are nearly identical to the previous one
            if (type.equals("left")) {
                if (this.lastLeftBitmap != null) {
                    cenRatio = this.compareImg.similarityExact(bitmap, this.lastLeftBitmap);
                    if (cenRatio >= this.YUZHI) {
                        this.leftBitmapCount++;
                    } else {
                        this.leftBitmapCount = 0;
                    }
                } else {
                    this.leftBitmapCount = 0;
                }
                // The current crop becomes the reference for the next frame of the same side.
                this.lastLeftBitmap = bitmap;
            } else if (type.equals("right")) {
                if (this.lastRightBitmap != null) {
                    cenRatio = this.compareImg.similarityExact(bitmap, this.lastRightBitmap);
                    if (cenRatio >= this.YUZHI) {
                        this.rightBitmapCount++;
                    } else {
                        this.rightBitmapCount = 0;
                    }
                } else {
                    this.rightBitmapCount = 0;
                }
                this.lastRightBitmap = bitmap;
            } else if (type.equals("pop")) {
                if (this.lastPopBitmap != null) {
                    cenRatio = this.compareImg.similarityExact(bitmap, this.lastPopBitmap);
                    if (cenRatio >= this.YUZHI) {
                        this.popBitmapCount++;
                    } else {
                        this.popBitmapCount = 0;
                    }
                } else {
                    this.popBitmapCount = 0;
                }
                this.lastPopBitmap = bitmap;
            }
            // Only crops reasonably similar to the previous one are forwarded. A crop that changed
            // a lot is skipped for one frame until it settles.
            if (cenRatio > 0.8) {
                // The minimum height for two-row handling is (FOUND_POP_OFFSET + 5) * virH. For
                // example, offset 60 with virH 1.5 gives 97.
                int h = (int) ((FOUND_POP_OFFSET + 5) * virH);
                Bitmap bitCard = cropSecondRow(bitmap, h, this.backgroundColor, bitmapJ2, CARD_LEFT_REDUCE);
                if (bitCard != null) {
                    if (type.equals("left")) {
                        // Run counts of 0–9 are queued, so a side that has been identical for 10
                        // or more frames stops producing output.
                        if (leftBitmapCount < 10 && leftBitmapCount > -1) {
                            leftQueue.offer(bitCard);
                        }
                    } else if (type.equals("right")) {
                        if (rightBitmapCount < 10 && rightBitmapCount > -1) {
                            rightQueue.offer(bitCard);
                        }
                    } else if (type.equals("pop")) {
                        if (popBitmapCount < 10 && popBitmapCount > -1) {
                            popQueue.offer(bitCard);
                        }
                    }
                }
            }
            bitmapJ2.recycle();
        }


    }

    /**
     * @param src
     * @param type
     */
    public void processContours(Mat src, Mat color, String type) {


        // src is the binary mask region and color is the matching colour region. Both are released
        // at the end.
        try {
            long start=System.currentTimeMillis();
                List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
                Mat hierarchy = new Mat();

                // RETR_EXTERNAL keeps only outer contours, so each card group counts once and not
                // also its inner shapes.
                Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
                if (contours.size() > 0) {
                    int x = 0;
                    for (MatOfPoint contour : contours) {
                        x++;
                        double area = Imgproc.moments(contour).m00;
                        // m00 is the contour area. x - 1 is the index of the current contour, used
                        // for boundingRect and drawContours.
                        if (area > 1300) {
                            Rect r = Imgproc.boundingRect(contours.get(x - 1));
                            // The box must exceed 50 by 65 scaled pixels yet be strictly smaller
                            // than the region in both dimensions, which rejects a contour spanning
                            // the whole region.
                            boolean checkBack = (r.width > this.virH * 50 && r.height > this.virH * 65) && (r.width < src.cols() && r.height < src.rows());
                            if (checkBack) {
                                boolean checkBackSelf = false, checkBackSelf2 = false;
                                // The standard rule needs the box larger than outArea[4] by
                                // outArea[5] and shorter than outArea[7]. The alternative below
                                // needs it wider than OUT_RIGHT_AREA and taller than
                                // FOUND_POP_OFFSET.
                                if (r.width > regionConfig.getOutArea()[4] * this.virH && r.height > regionConfig.getOutArea()[5] * this.virH) {
                                    checkBackSelf = true;
                                }
                                if (r.height < regionConfig.getOutArea()[7] * this.virH) {
                                    checkBackSelf2 = true;
                                }
                                boolean out_right_ok = false;
                                if (r.width > this.OUT_RIGHT_AREA * this.virH && r.height > this.FOUND_POP_OFFSET * this.virH) {
                                    out_right_ok = true;
                                }
                                // The top is trimmed by the scaled pending offset, and the left by
                                // about one scaled pixel, with the same amount taken off the
                                // width.
                                int pendigTop = (int) ((this.CARD_LEFT_PENDING) * this.virH);
                                int cutLeft = (int) (1 * this.virH);
                                int cutRight = cutLeft;
                                int w = r.width - cutRight;
                                boolean checkColor = true;
                                // For Child_Wl_ services, a box touching the top of the region
                                // gets an extra top trim. It is measured by scanning down one
                                // column near its left edge, or near its right edge for the right
                                // side.
                                if (this.serviceName.contains("Child_Wl_") && r.y == 0) {
                                    int top_check = r.x + cutRight * 2;
                                    if (type.contains("right")) {
                                        top_check = r.x + r.width - 2 * cutRight;
                                    }
                                    int find_top = bitmapEdgeScanner.findTopColorEdge(
                                            MatBitmapConverter.toBitmapRgb565(src),
                                            16777215, top_check);
                                    // A found edge also satisfies the height check, since the
                                    // trimmed strip is shorter than the box.
                                    if (find_top > 0) {
                                        pendigTop += find_top;
                                        if (!checkBackSelf2) {
                                            checkBackSelf2 = true;
                                        }
                                    }
                                    // For non-pop sides of these services, only boxes wider than
                                    // 200*virH are used. Those wider than 410*virH are clipped to
                                    // 400*virH, taken from the right end for the right side. For
                                    // example, at virH 1 a width of 500 gives cutLeft 100 and w
                                    // 400.
                                    if (!type.contains("pop")) {
                                        checkColor = false;
                                        if (r.width > this.virH * 200) {
                                            checkColor = true;
                                            if (r.width > this.virH * 410) {
                                                if (type.contains("right")) {
                                                    cutLeft = r.width
                                                            - (int) (this.virH * 400);
                                                }
                                                w = (int) (this.virH * 400);
                                            }
                                        }
                                    }
                                }
                                if ((checkBackSelf && checkBackSelf2) || out_right_ok) {
                                    if (checkColor) {
                                        // Filling the contour turns the mask crop taken next into
                                        // a solid shape, since cardSrc is a submat of src.
                                        Imgproc.drawContours(src, contours, x - 1, new Scalar(255,255,255), Imgproc.FILLED);//填充白色
                                        // The rectangle starts after the left and top trims, and
                                        // its height drops by pendigTop so the bottom stays on the
                                        // box edge.
                                        Rect cardRect = new Rect(r.x + cutLeft, r.y + pendigTop, w,
                                                r.height - pendigTop);
                                        Mat cardColor = new Mat(color, cardRect);//背景图片
                                        Mat cardSrc = new Mat(src, cardRect);//主图片

                                        this.selectSend(cardColor, type, cardSrc);
                                        cardColor.release();
                                    }

                                }
                            }

                        }

                    }
                }
                color.release();//回收素材
                hierarchy.release();//回收素材
                src.release();//回收素材

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag that keeps run looping. Passing false makes the loop end after its current
     * iteration.
     */
    public void setLandscape(boolean z2) {
        isRUN = z2;
        Log.e(TAG, "isLandscape=" + z2);
    }

    @Override
    public void run() {
        // Names the thread with its id so each worker can be told apart.
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            while (isRUN) {
                long start=System.currentTimeMillis();

                // The 28 ms sleep paces polling. An interrupt during the sleep ends the loop
                // through the outer catch.
                Thread.sleep(28);
                if (this.virH != 0) {
                    if (sourceQueue.size() > 0) {
                        // The size is checked again under the lock because another thread may have
                        // drained the queue after the first check.
                        synchronized (sourceQueue) {
                            if (sourceQueue.size() > 0) {
                                // The frame is only peeked while processing, and it is removed and
                                // recycled only after processFrame returns. Because the exception
                                // is caught, a failing frame is still dropped rather than retried
                                // forever.
                                Bitmap m = sourceQueue.peek();
                                try {
                                    this.processFrame(m, this.y1, this.hh, this.x1, this.ww, "out");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sourceQueue.poll();
                                compareImg.recycleBitmap(m);
                            }
                        }
                    }

                } else {
                    Log.e("没有获取到值", "virH=" + virH + "," + regionConfig.getOutArea()[1]
                            + "," + regionConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }

    }

}
