/*
 * Watches captured game frames for played-card areas and hands stable crops of them to shared
 * output queues. run() takes each frame from the shared frame queue, readImgWithThread crops it
 * and turns it into a binary mask with a native HSV call, and findOutAreas keeps large contours
 * and labels them left, right or middle by centroid. readyBitmap compares each crop with the
 * previous one for its side, and once it has stayed unchanged for a few frames, copyImage builds
 * the bitmap offered to leftQueue, rightQueue or popQueue. configure must run before frames
 * arrive, since most size thresholds scale by its px value, and setLandscape(true) must be called
 * before run() or the loop exits at once.
 */
package com.ixtazo.mn.ocr.thread;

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

/**
 * 出牌区域识别线程
 */
public class OutRegionReader implements Runnable {
    /**
     * Static references to the queues held in BitmapQueues, so every instance reads the same frame
     * queue and feeds the same output queues.
     */
    private static Queue<Bitmap> yuanqueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftqueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightqueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popqueue = BitmapQueues.popQueue;

    /**
     * setLandscape replaces this with the MyApp.valuesX array itself; readImgWithThread uses index
     * 0 as the crop's left offset and index 3 for its other horizontal bound.
     */
    protected int[] blackArea = new int[4];
    private String tag = "pdk2出牌区域线程";
    private String serciename = "";
    private boolean isLandscape = false;
    private ImageComparator imgDiff = new ImageComparator();

    /**
     * Seven values passed in order to the native HSV thresholding call; configure replaces this
     * array with the caller's grayValue.
     */
    private int[] hsv = new int[7];
    /**
     * Scale factor set from configure's px; it multiplies the pixel constants and configured sizes
     * so they fit the capture resolution.
     */
    private double scales = 0.0;
    private double bili = 0.0;
    private float outX = 0;
    private float outwidth = 0;
    private float bottoms = 0;
    private float rightx = 0;
    private float S_lefty = 0;
    private float popwidth = 0;
    private float bottomY = 0;
    /**
     * Set by configure as rR, rT and rD times px; findOutAreas uses them as minimum width, minimum
     * height and maximum height in one of its accept tests. copyImage declares int locals with
     * these names that hide them inside it.
     */
    private double boundleft = 0;
    private double boundtop = 0;
    private double boundbottom = 0;
    private float outheight = 0;
    private CopencvUtil copencv;
    private BitmapEdgeScanner copyImg;

    /**
     * Similarity at or above which a crop counts as unchanged from the previous crop for its side;
     * configure lowers it to 0.91 for one service.
     */
    private double matchThreshold = 0.9999;
    /**
     * Background colour the edge scanner looks for when copyImage searches the mask for left and
     * right edges.
     */
    private int bg_color = 0x00E6E4E3;
    /**
     * Columns trimmed from the right of each crop in readyBitmap and subtracted again in
     * copyImage's crop width; zero turns the trim off.
     */
    private int rectionleft = 0;


    /**
     * Left inset, times scales, removed from each accepted contour box before cropping; configure
     * sets it to 0 for one service.
     */
    private int rightchead = 1;
    /**
     * Previous crop and stability counter per side: bitmapLast and step_l for left, bitmapLast2
     * and step_r for right, bitmapLast3 and step_d for the middle pop area. A counter rises by one
     * for each consecutive near-identical crop and drops to zero on a change or on a frame with an
     * empty mask.
     */
    private Bitmap bitmapLast = null;
    private int step_l = 0;
    private Bitmap bitmapLast2 = null;
    private int step_r = 0;
    private Bitmap bitmapLast3 = null;
    private int step_d = 0;
    /**
     * Middle contours are handled only while this is true.
     */
    private boolean has_popAera = false;
    /**
     * Top inset, times scales, removed from each accepted contour box.
     */
    private int topX = 0;

    private GameServiceBridge mgetbitmap;
    private int carScreen = 0;

    public OutRegionReader(Context context, Service activity) {
        // A value of 1 turns on cutting away the black side area in readImgWithThread.
        carScreen = UpdatePrefs.getOpenBlack(context);
        copencv = new CopencvUtil();
        serciename = ServiceStopper2.getContextSimpleName(context);
        copyImg = new BitmapEdgeScanner();
        mgetbitmap = new GameServiceBridge(context, activity);
    }

    /*
     * 出牌区域处理
     */

    private Bitmap copyImage(Bitmap bitmap, int oldnum, int bg_color, Bitmap maskVs, int rL, String arears) {
        // Builds the bitmap for the output queue from a stable crop: a top strip of the crop, with
        // a second piece cut between edges found in the mask joined to its right when the crop is
        // large enough and the edges far enough apart. When any check fails it returns just the
        // strip, which is null if that first crop failed.
        boolean isok = true;

        Bitmap copyBit = null;
        // Locals that hide the fields of the same name; they hold pixel columns found in maskVs.
        int boundleft = 0;
        int boundtop = 0;
        int boundright = 0;
        int boundbottom = 0;


        // Top strip of height bottomY*scales, which is always the first part of the result.
        copyBit = copyImg.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, (int) (bottomY * scales));

        if (copyBit != null) {
            // The crop must be taller than oldnum, (outheight+5)*scales from readyBitmap, and
            // wider than six scaled pop widths; for example with scales 2 and popwidth 20 it must
            // be wider than 240.
            if (bitmap.getHeight() > oldnum && (bitmap.getWidth() > popwidth * scales * 6)) {
                isok = true;
            } else {
                isok = false;
            }
        } else {
            isok = false;
        }

        if (isok) {
            // Row at which the edge scanner looks for the background boundary in the mask.
            int lefty = (int) (S_lefty * scales);
            // The service name chooses how edges are found: some cases take the full mask width as
            // the right edge for the right side and scan only the left edge, some fix the left at
            // column 1 and scan only the right, and the default scans both.
            if (serciename.contains("Child_Qq_PdkService")) {
                if (arears.equals("right")) {
                    boundright = maskVs.getWidth();
                    boundleft = copyImg.findLeftEdge(maskVs, bg_color, lefty);
                } else {
                    boundright = copyImg.findRightEdge(maskVs, bg_color, lefty);
                    boundleft = 1;
                }

            } else if (serciename.contains("Child_Wl") || serciename.contains("Child_Jxqp") || serciename.contains("Child_Xymj")) {
                boundleft = 1;
                boundright = copyImg.findRightEdge(maskVs, bg_color, lefty);
            } else if (serciename.contains("Child_Xlsxmj_")) {
                if (arears.equals("right")) {
                    boundright = maskVs.getWidth();
                    boundleft = copyImg.findLeftEdge(maskVs, bg_color, lefty);
                } else {
                    boundright = copyImg.findRightEdge(maskVs, bg_color, lefty);
                    boundleft = 1;
                }
            } else if (serciename.contains("Child_Hggame") || serciename.contains("Child_Zhongzhi_") || serciename.contains("Child_TyDdzWx_PdkService") || serciename.contains("Child_JiuleWx_PdkService")) {
                boundleft = 1;
                boundright = copyImg.findRightEdge(maskVs, bg_color, lefty);
            } else if (serciename.contains("Child_GegePdkwx_PdkService")) {
                boundleft = 1;
                // This case scans at the fixed row 4*scales instead of lefty, using the offset
                // variant of the right-edge scan.
                boundright = copyImg.findRightEdgeOffset20(maskVs, bg_color, (int) (scales * 4));

            } else if (serciename.contains("Child_hlgc_PdkService")) {
                boundleft = 1;
                boundright = copyImg.findRightEdgeOffset20(maskVs, bg_color, lefty);

            } else if (serciename.contains("Child_Hzmj_PdkService")) {
                if (arears.equals("right")) {
                    boundright = maskVs.getWidth();
                    boundleft = copyImg.findLeftEdge(maskVs, bg_color, lefty);
                } else {
                    boundright = copyImg.findRightEdge(maskVs, bg_color, lefty);
                    boundleft = 1;
                }
            } else {
                boundleft = copyImg.findLeftEdge(maskVs, bg_color, lefty);
                boundright = copyImg.findRightEdge(maskVs, bg_color, lefty);
            }


            // The span between the edges must be wider than one scaled pop width, else only the
            // strip is returned.
            int kuan = (int) (popwidth * scales);
            if (boundleft >= 0 && boundright != 0 && (boundright - boundleft) > kuan) {
                // Width trimmed by rL, the same rectionleft already removed in readyBitmap; for
                // example boundright 300 and rL 40 give 262.
                int rectwidth = boundright - rL + 2;
                if (rectwidth > 0) {
                    Bitmap copyOut = null;

                    // The trimmed width is used only outside two services and only when the right
                    // edge leaves more than one scaled pop width of crop to its right; otherwise
                    // boundright itself is passed.
                    if (!serciename.equals("Child_GegePdkwx_PdkService") && !serciename.contains("Child_Qq_PdkService") && (boundright - boundleft - rL + 2) > 0 && (bitmap.getWidth() - boundright) > popwidth * scales) {
                        copyOut = copyImg.cropRect(bitmap, boundleft, lefty, rectwidth, lefty + (int) (bottomY * scales));
                    } else {
                        copyOut = copyImg.cropRect(bitmap, boundleft, lefty, boundright, lefty + (int) (bottomY * scales));
                    }
                    // Strip and second piece are joined side by side, and the second piece is
                    // recycled after joining so only the joined bitmap leaves the method.
                    Bitmap bmbit = imgDiff.concatHorizontal(copyBit, copyOut);
                    mgetbitmap.recycleBitmap(copyOut);
                    return bmbit;
                } else {
                    return copyBit;
                }
            } else {
                return copyBit;
            }
        } else {
            return copyBit;
        }
    }

    /**
     * Stores layout values for one game screen: px becomes scales, and rR, rT and rD are
     * multiplied by px into the bound thresholds. It must be called before run() takes frames,
     * since the crop ratios and scaled thresholds read these fields.
     */
    public void configure(double px, double py, float kuan, float gao, float r_right, float ldown, float l_right, float l_left, float r_top, float S_lefty, int[] grayValue, int rL,
                      int rR, int rT, int rD, int topX) {
        // Field names do not match parameter names. Go by position: kuan goes to outX, which run()
        // passes as leftRatio. gao goes to bottoms (topRatio), r_right to outwidth (bottomRatio).
        this.scales = px;
        this.bili = py;
        this.outX = kuan;
        this.bottoms = gao;
        this.outwidth = r_right;
        this.bottomY = ldown;
        this.popwidth = l_right;
        this.rightx = l_left;
        this.outheight = r_top;
        this.S_lefty = S_lefty;
        this.hsv = grayValue;
        this.rectionleft = rL;
        this.boundleft = rR * px;
        this.boundtop = rT * px;
        this.boundbottom = rD * px;
        this.topX = topX;
        System.out.println("ThsgReadT_pdks=virH=" + px);
        // Service overrides only ever set values, so a later configure call keeps a lowered
        // threshold or zero inset.
        if (serciename.contains("Child_TyDdzWx_")) {
            matchThreshold = 0.91;
        } else if (serciename.contains("Child_Pppdk_PdkService")) {
            rightchead = 0;
        }

    }

    /**
     * Turns one frame into a binary mask of candidate card areas and passes it with the colour
     * crop to findOutAreas. The ratios come from configure through run(); an outtype other than
     * "out" leaves the mask empty, which resets all three counters as if nothing was seen.
     */
    public void readImgWithThread(Bitmap bitmap, float topRatio, float bottomRatio, float leftRatio, String outtype) {
        long l1 = System.currentTimeMillis();
        // With the black-area option on, the frame is first cut horizontally using blackArea[0]
        // and blackArea[3] so the black border is not thresholded.
        if (carScreen == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
            bitmap = copyImg.cropRectSafe(bitmap, blackArea[0], 0, blackArea[3], bitmap.getHeight());

        }
        Bitmap cutBitmap = copyImg.cropByRatio(bitmap, leftRatio, topRatio, 0, bottomRatio);

        Mat mRgb = MatBitmapConverter.toMat(cutBitmap);
        Mat resultMat = new Mat();
        // The native call takes an extra int argument of 700 or 1400 depending on the service, and
        // none for one service.
        if (outtype.equals("out")) {

            if (serciename.contains("Child_Jj")) {

                copencv.jniImageOutHsvCom(mRgb.getNativeObjAddr(), resultMat.getNativeObjAddr(), hsv[0], hsv[1], hsv[2], hsv[3], hsv[4], hsv[5], hsv[6]);
            } else if (serciename.contains("Child_hnxhpmj_Pdk")) {
                copencv.jniImageOutHsvCom(mRgb.getNativeObjAddr(), resultMat.getNativeObjAddr(), hsv[0], hsv[1], hsv[2], hsv[3], hsv[4], hsv[5], hsv[6], 700);
            } else if (serciename.contains("Child_Pppdk_PdkService")) {
                copencv.jniImageOutHsvCom(mRgb.getNativeObjAddr(), resultMat.getNativeObjAddr(), hsv[0], hsv[1], hsv[2], hsv[3], hsv[4], hsv[5], hsv[6], 1400);
            } else {

                copencv.jniImageOutHsvCom(mRgb.getNativeObjAddr(), resultMat.getNativeObjAddr(), hsv[0], hsv[1], hsv[2], hsv[3], hsv[4], hsv[5], hsv[6], 1400);
            }
        }

        // An empty mask means nothing to track, so all three counters restart and a crop must
        // match its predecessor again several times before it is queued.
        if (resultMat.cols() > 0 && resultMat.rows() > 0) {
            findOutAreas(resultMat, mRgb, outtype);

        } else {
            step_l = 0;
            step_r = 0;
            step_d = 0;

        }

        // resultMat is released inside findOutAreas; the cropped bitmap and colour Mat are freed
        // here.
        cutBitmap.recycle();
        mRgb.release();
    }

    /**
     * Takes one accepted box, where mats is the colour crop and colormat the mask crop as passed
     * by findOutAreas, trims rectionleft columns from its right and updates its side's counter.
     * When the crop is above 0.8 similar to the previous one it is built with copyImage and
     * offered only while the counter is between 2 and 13.
     */
    public void readyBitmap(Mat mats, String hou, Mat colormat) {
        Rect rect2 = null;
        Bitmap lastBitmap;
        if (rectionleft > 0 && (mats.cols() - rectionleft) > 10) {

            // For names containing "Child_Wl" the trim is skipped when the crop is narrower than
            // 100*scales.
            if (!serciename.contains("Child_Wl") || (serciename.contains("Child_Wl") && mats.cols() >= scales * 100)) {
                rect2 = new Rect(0, 0, mats.cols() - rectionleft, mats.rows());
                Mat threerect = new Mat(mats, rect2);
                Mat twos = new Mat(colormat, rect2);
                mats = threerect;
                colormat = twos;
            }
        }

        lastBitmap = MatBitmapConverter.toBitmapRgb565(mats);
        Bitmap colorBit = MatBitmapConverter.toBitmapRgb565(colormat);

        // Crops 10 pixels wide or less are ignored and leave the counters as they were.
        if (lastBitmap.getWidth() > 10) {
            double maxVal = 0.0;

            // Left and right always keep the newest crop as reference; after a first crop, two
            // identical crops give step 1 then 2, and only the second is queued.
            if (hou.equals("left")) {
                if (bitmapLast == null) {
                    bitmapLast = lastBitmap;
                    step_l = 0;
                } else if (bitmapLast != null) {
                    maxVal = imgDiff.similarityExact(lastBitmap, bitmapLast);
                    if (maxVal < matchThreshold) {
                        step_l = 0;
                    } else {
                        step_l++;
                    }
                    bitmapLast = lastBitmap;
                }
            } else if (hou.equals("right")) {
                if (bitmapLast2 == null) {

                    bitmapLast2 = lastBitmap;
                    step_r = 0;
                } else if (bitmapLast2 != null) {
                    maxVal = imgDiff.similarityExact(lastBitmap, bitmapLast2);
                    if (maxVal < matchThreshold) {
                        step_r = 0;
                    } else {
                        step_r++;
                    }
                    bitmapLast2 = lastBitmap;
                }
            } else if (hou.equals("pop")) {
                // Unlike the sides, the pop reference is replaced only when the crop changes, so
                // similarity is measured against the first crop of an unchanged run.
                if (bitmapLast3 == null) {
                    bitmapLast3 = lastBitmap;
                    step_d = 0;
                } else if (bitmapLast3 != null) {
                    maxVal = imgDiff.similarityExact(lastBitmap, bitmapLast3);
                    if (maxVal < matchThreshold) {
                        bitmapLast3 = lastBitmap;
                        step_d = 0;
                    } else {
                        step_d++;
                    }

                }
            }
            // maxVal stays 0 for the first crop of a side, so nothing is queued until there is a
            // previous crop to compare with.
            if (maxVal > 0.8) {
                // Minimum height for copyImage, five units above the configured out-area height,
                // scaled.
                int oldnum = (int) ((outheight + 5) * scales);
                Bitmap bmap = copyImage(lastBitmap, oldnum, bg_color, colorBit, rectionleft, hou);

                if (bmap != null) {
                    if (hou.equals("left")) {

                        if (step_l < 14 && step_l > 1) {
                            leftqueue.offer(bmap);
                        }
                    } else if (hou.equals("right")) {
                        if (step_r < 14 && step_r > 1) {
                            rightqueue.offer(bmap);
                        }
                    } else if (hou.equals("pop")) {
                        if (step_d < 14 && step_d > 1) {
                            popqueue.offer(bmap);
                        }

                    }
                }
            }
            // Only the mask bitmap is recycled here, since lastBitmap may be kept as the reference
            // for the next comparison.
            colorBit.recycle();
        }
    }

    /*
     * 出牌区域检测
     */

    public void findOutAreas(Mat mat, Mat colormat, String outtype) {
        // Finds outer contours in the mask, keeps those with area above opMini and a large enough
        // box, and sends each to readyBitmap labelled by where its centroid falls. The mask Mat is
        // released at the end, so callers must not reuse it; an exception is printed and the rest
        // of the frame dropped.
        try {
            long start = System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Rect rect2 = null;
            // Minimum contour area (m00) before a contour is looked at; it is not scaled, and is
            // 500 for one service.
            int opMini = 1300;
            if (serciename.contains("Child_hnxhpmj_PdkService")) {
                opMini = 500;
            }
            Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.size() > 0) {
                int index = 0;
                for (MatOfPoint point : contours) {
                    // index follows the loop position so boundingRect reads the same contour whose
                    // moments were taken.
                    index++;
                    Moments moments = Imgproc.moments(point);
                    if (moments.m00 > opMini) {
                        // 轮廓重心的x坐标
                        int centroidX = (int) (moments.m10 / moments.m00);
                        rect2 = Imgproc.boundingRect(contours.get(index - 1));

                        // Boxes must exceed 50 by 65 scaled pixels and be narrower than the mask,
                        // so a contour spanning the full width is rejected.
                        if (outtype.equals("out") && rect2.width > scales * 50 && rect2.height > scales * 65 && rect2.width < (mat.cols())) {
                            Mat threerect = null;
                            Mat twos = null;
                            boolean ones = true, twos1 = true;
                            // Three alternative tests, any one of which accepts the box: larger
                            // than the configured out area, within the configured width and height
                            // range, or, for one service, a height between 60 and 120 scaled
                            // pixels.
                            if (rect2.width > rightx * scales && rect2.height > outheight * scales) {
                                ones = true;
                            } else {
                                ones = false;
                            }
                            if (rect2.width > boundleft && rect2.height > boundtop && rect2.height < boundbottom) {
                                twos1 = true;
                            } else {
                                twos1 = false;
                            }
                            boolean hlgc = false;
                            if (serciename.contains("Child_hlgc_PdkService")) {
                                if (rect2.width > boundleft && rect2.height > 60 * scales && rect2.height < 120 * scales) {
                                    hlgc = true;
                                }
                            }
                            boolean outarear = false;
                            if (twos1 || hlgc || ones) {
                                outarear = true;
                            } else {
                                outarear = false;
                            }

                            Log.e("outArear=" + outarear, "ones=" + twos1 + ",twos=" + ones + ",w=" + rect2.width + ",h=" + rect2.height);
                            if (outarear) {
                                // The box is shrunk by topX at the top and rightchead at the left,
                                // and the same region is cut from both the colour frame and the
                                // mask.
                                int topy = (int) (topX * scales);
                                int lefty = (int) (rightchead * scales);
                                threerect = new Mat(colormat, new Rect(rect2.x + lefty, rect2.y + topy, rect2.width - lefty, rect2.height - topy));
                                twos = new Mat(mat, new Rect(rect2.x + lefty, rect2.y + topy, rect2.width - lefty, rect2.height - topy));
                                String hou = "";
                                // A centroid right of cols/1.8 is the right side and left of
                                // cols/2.4 the left; with a mask 900 wide, centroids above 500 go
                                // right, below 375 left, and 375 to 500 to pop.
                                if (centroidX > (mat.cols()) / 1.8) {
                                    hou = "right";
                                    readyBitmap(threerect, hou, twos);
                                } else if (centroidX < (mat.cols()) / 2.4) {
                                    hou = "left";
                                    readyBitmap(threerect, hou, twos);
                                } else {
                                    if (has_popAera) {
                                        hou = "pop";
                                        readyBitmap(threerect, hou, twos);
                                    }

                                }
                                threerect.release();
                            }

                        }
                    }

                }
            }

            // Releases the hierarchy and the mask Mat handed in by readImgWithThread.
            hierarchy.release();
            mat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the flag that keeps run() looping and points blackArea at the shared MyApp.valuesX
     * array, so later changes to that array reach readImgWithThread. Calling it with false ends
     * the loop after the current pass.
     */
    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
        blackArea = MyApp.valuesX;
        Log.e(tag, "isLandscape=" + isLandscape + ",black_area=" + blackArea[0]);
    }

    @Override
    public void run() {
        // Polls the shared frame queue every 35 ms for as long as isLandscape is true.
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {

            while (isLandscape) {
                long l1 = System.currentTimeMillis();
                Thread.sleep(35);
                if (yuanqueue.size() > 0) {
                    // The size is checked again under the lock, since another thread may empty the
                    // queue between the first check and entering the block.
                    synchronized (yuanqueue) {

                        if (yuanqueue.size() > 0) {

                            // The frame is peeked, not polled, so it stays at the head while it is
                            // read, and is removed and recycled only afterwards, still under the
                            // lock.
                            Bitmap bitmap = yuanqueue.peek();

                            try {
                                readImgWithThread(bitmap, bottoms, outwidth, outX, "out");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            yuanqueue.poll();

                            mgetbitmap.recycleBitmap(bitmap);

                        }
                    }

                }

            }

        } catch (Exception e) {
            // An exception from readImgWithThread is printed and the frame still removed; any
            // other exception ends the loop and the thread.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }

}
