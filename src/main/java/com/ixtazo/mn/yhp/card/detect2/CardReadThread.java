package com.ixtazo.mn.yhp.card.detect2;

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
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Producer for SelfOcrThread: takes frames from rawQueue, masks them with the native HSV filter,
 * finds card-sized contours in the pop, left and right regions, and queues a crop of a region once
 * it has stayed unchanged between frames.
 */
public class CardReadThread implements Runnable {
    private static Queue<Bitmap> rawQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String threadTag = "截取出牌区域线程";
    private GameServiceBridge ocrThread;
    private String serviceName;
    private boolean landscape;
    private CopencvUtil nativeUtil;
    private BitmapEdgeScanner imageUtil;
    private ImageComparator bitmapUtil;
    private int[] hsvRange;
    private double scaleM;
    private double scale;
    private float cropRatioA;
    private float cropTop;
    private float cropRatioB;
    private float cropRatioC;
    private float cropRatioD;
    private float cropRatioE;
    private float cropRatioF;
    private double minCardWidth;
    private double minCardHeight;
    private double maxCardHeight;
    private float topOffset;
    private Bitmap lastLeft;
    private Bitmap lastRight;
    private Bitmap lastPop;
    private int leftStable;
    private int rightStable;
    private int popStable;
    private double sameThreshold;
    private boolean cddMode;
    protected int[] blackArea;
    private int phoneType;
    private int fillColor;
    private int deviceType;
    private int cropWidth;
    private int gapOffset;

    public CardReadThread(Context context, Service service) {
        this.blackArea = new int[4];
        this.serviceName = "";
        this.landscape = false;
        this.bitmapUtil = new ImageComparator();
        this.hsvRange = new int[7];
        this.scaleM = 0.0D;
        this.scale = 0.0D;
        this.cropRatioA = 0.0F;
        this.cropTop = 0.0F;
        this.cropRatioB = 0.0F;
        this.cropRatioC = 0.0F;
        this.cropRatioD = 0.0F;
        this.cropRatioE = 0.0F;
        this.cropRatioF = 0.0F;
        this.minCardWidth = 0.0D;
        this.minCardHeight = 0.0D;
        this.maxCardHeight = 0.0D;
        this.topOffset = 0.0F;
        this.lastLeft = null;
        this.leftStable = 0;
        this.lastRight = null;
        this.rightStable = 0;
        this.lastPop = null;
        this.popStable = 0;
        this.sameThreshold = 0.9999D;
        this.cddMode = false;
        this.phoneType = 0;
        this.fillColor = 15131875;
        this.deviceType = 0;
        this.cropWidth = 0;
        this.gapOffset = 1;
        this.deviceType = UpdatePrefs.getOpenBlack(context);
        this.nativeUtil = new CopencvUtil();
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.imageUtil = new BitmapEdgeScanner();
        this.ocrThread = new GameServiceBridge(context, service);
        if (this.serviceName.contains("Child_Wl_Cdd")) {
            this.cddMode = true;
        }

    }

    private Bitmap cropSecondRow(Bitmap bitmap, int minHeight, int color, Bitmap maskBitmap, int cutWidth, String side) {
        // The first row is a band cropRatioF * scale high across the width minus 2 pixels; a null
        // crop makes the method return null, which the caller logs as empty.
        Bitmap firstRow = this.imageUtil.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, (int)(this.cropRatioF * this.scale));
        if (firstRow == null) {
            return null;
        } else {
            boolean hasSecondRow;
            // hasSecondRow ends true only when the bitmap is taller than minHeight, wider than six
            // times cropRatioE * scale, and serviceName lacks "Child_Wl_CtService"; every other
            // path returns the first row alone.
            checkSize: {
                hasSecondRow = true;
                if (bitmap.getHeight() > minHeight && bitmap.getWidth() > this.cropRatioE * this.scale * 6.0D) {
                    if (!this.serviceName.contains("Child_Wl_CtService")) {
                        break checkSize;
                    }
                } else {
                    hasSecondRow = false;
                }

                hasSecondRow = false;
            }

            Bitmap merged;
            if (!hasSecondRow) {
                return firstRow;
            } else {
                int top = (int)(this.topOffset * this.scale);
                int left;
                int right;
                // For "Child_Wl" services the left edge is fixed at 1 and only the right edge is
                // looked up.
                if (this.serviceName.contains("Child_Wl")) {
                    right = this.imageUtil.findRightEdge(maskBitmap, color, top);
                    left = 1;
                } else {
                    left = this.imageUtil.findLeftEdge(maskBitmap, color, top);
                    right = this.imageUtil.findRightEdge(maskBitmap, color, top);
                }

                System.out.println("第二排：" + left + "," + right + ",cutW=" + cutWidth + ",top=" + top + ",imgw=" + bitmap.getWidth() + ",ingh=" + bitmap.getHeight());
                // The second row is kept only if edges were found and it spans more than
                // cropRatioE * scale; it is then joined with the first row by concatHorizontal.
                if (left >= 0 && right != 0 && right - left > (int)(this.cropRatioE * this.scale)) {
                    if (right - cutWidth + 2 <= 0) {
                        return firstRow;
                    } else {
                        int bottom = top + (int)(this.cropRatioF * this.scale);
                        Bitmap secondRow = this.imageUtil.cropRect(bitmap, left, top, right, bottom);
                        merged = this.bitmapUtil.concatHorizontal(firstRow, secondRow);
                        this.ocrThread.recycleBitmap(secondRow);
                        return merged;
                    }
                } else {
                    return firstRow;
                }
            }
        }
    }

    /**
     * Argument order differs from field order: cropRatioF comes before cropRatioE. Size limits are
     * stored already multiplied by scale; minWidth 40 with scale 1.5 gives minCardWidth 60.
     */
    public void configure(double scale, double scaleM, float cropRatioA, float cropTop, float cropRatioB, float cropRatioF, float cropRatioE, float cropRatioC, float cropRatioD, float topOffset, int[] hsvRange, int cropWidth, int minWidth, int minHeight, int maxHeight, int phoneType) {
        this.scale = scale;
        this.scaleM = scaleM;
        this.cropRatioA = cropRatioA;
        this.cropTop = cropTop;
        this.cropRatioB = cropRatioB;
        this.cropRatioF = cropRatioF;
        this.cropRatioE = cropRatioE;
        this.cropRatioC = cropRatioC;
        this.cropRatioD = cropRatioD;
        this.topOffset = topOffset;
        this.hsvRange = hsvRange;
        this.cropWidth = cropWidth;
        this.minCardWidth = (double)minWidth * scale;
        this.minCardHeight = (double)minHeight * scale;
        this.maxCardHeight = (double)maxHeight * scale;
        this.phoneType = phoneType;
        System.out.println("ThsgReadT_pdks=virH=" + scale);
    }

    public void processRegion(int x, int y, int width, int height, Mat mask, Mat source, String side) {
        // The rectangle is shrunk to end one short of source.cols() and source.rows(); the same Rect
        // cuts both mask and source, so both must have the same size.
        if (x + width >= source.cols()) {
            width = source.cols() - x - 1;
        }

        if (y + height >= source.rows()) {
            height = source.rows() - y - 1;
        }

        Rect region = new Rect(x, y, width, height);
        Mat maskRegion = new Mat(mask, region);
        Mat sourceRegion = new Mat(source, region);
        this.detectCards(maskRegion, sourceRegion, side);
        sourceRegion.release();
        maskRegion.release();
    }

    public void processFrame(Bitmap inputBitmap, float cropTop, float cropRatioB, float cropRatioA, final String mode) {
        try {
            System.currentTimeMillis();

            Bitmap sourceBitmap;
            // With deviceType 1 and a black border recorded, the frame is first cropped with
            // blackArea[0] and blackArea[3] as horizontal bounds.
            if (this.deviceType == 1 && (this.blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
                sourceBitmap = this.imageUtil.cropRectSafe(inputBitmap, this.blackArea[0], 0, this.blackArea[3], inputBitmap.getHeight());
            } else {
                sourceBitmap = inputBitmap;
            }

            Bitmap croppedBitmap = this.imageUtil.cropByRatio(sourceBitmap, cropRatioA, cropTop, 0.0F, cropRatioB);
            Mat frame = MatBitmapConverter.toMat(croppedBitmap);
            Mat mask = new Mat();
            // Only mode "out" fills the mask; run always passes "out".
            if(mode.equals("out")) {
                this.nativeUtil.jniImageOutHsvCom(frame.getNativeObjAddr(), mask.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], this.hsvRange[6], 1400);
            }

            if (mask.cols() > 0 && mask.rows() > 0) {
                // Example with frame.cols() 900 and frame.rows() 600: pop starts at x 200 and is 450 by
                // 375; left starts at y 200; right starts at x 428, so left and right overlap by
                // 22.
                int leftTop = (int)((float)frame.rows() / 3.0F);
                int rightX = (int)((float)frame.cols() / 2.1F);
                int rightTop = (int)((float)frame.rows() / 3.0F);
                int popX = (int)((double)frame.cols() / 4.5D);
                int popHeight = (int)((float)frame.rows() / 1.6F);
                this.processRegion(popX, 0, (int)((float)frame.cols() / 2.0F), popHeight, mask, frame, "pop");
                this.processRegion(0, leftTop, (int)((float)frame.cols() / 2.0F), frame.rows() - leftTop, mask, frame, "left");
                this.processRegion(rightX, rightTop, frame.cols() / 2, frame.rows() - rightTop, mask, frame, "right");
            } else {
                // An empty mask resets all three stability counters, so a region has to be seen
                // unchanged again before anything is queued.
                this.leftStable = 0;
                this.rightStable = 0;
                this.popStable = 0;
            }

            croppedBitmap.recycle();
            frame.release();
            mask.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void detectCards(Mat mask, Mat source, String side) {
        try {
            System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // external contours only, simple chain approximation
            Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                int index = 0;

                Iterator<MatOfPoint> iterator;
                for(iterator = contours.iterator(); iterator.hasNext(); ) {
                    MatOfPoint contour = iterator.next();
                    // index is advanced before use, so contours.get(index - 1) is this iteration's
                    // contour.
                    ++index;
                    Moments moments = Imgproc.moments(contour);
                    // Contours with area m00 of 1300 or less are skipped; boxes must then exceed
                    // 50 * scale wide and 65 * scale high.
                    if (moments.m00 > 1300.0D) {
                        double momentX = moments.m10;
                        double area = moments.m00;
                        double momentY = moments.m01;
                        double totalArea = moments.m00;
                        Rect bounds = Imgproc.boundingRect(contours.get(index - 1));
                        if ((double)bounds.width > this.scale * 50.0D && (double)bounds.height > this.scale * 65.0D) {
                            boolean fitsCardRange = (double)bounds.width > this.minCardWidth && (double)bounds.height > this.minCardHeight && (double)bounds.height < this.maxCardHeight;
                            boolean fitsCropSize = (double)bounds.width > (double)this.cropRatioC * this.scale && (double)bounds.height > (double)this.cropRatioD * this.scale;
                            // A box passes if it fits either the configured card range or the
                            // cropRatioC/cropRatioD minimum; only boxes failing both are skipped.
                            if (!fitsCardRange) {
                                if (!fitsCropSize) {
                                    continue;
                                }
                            }

                            // By default phoneType * scale pixels are cut from the top and
                            // gapOffset * scale from the left. Example: phoneType 10, scale 2,
                            // height 200 gives offsetY 20 and cardHeight 180.
                            int offsetY = (int)((double)this.phoneType * this.scale);
                            int gap = (int)((double)this.gapOffset * this.scale);
                            int cardHeight = bounds.height - (int)((double)this.phoneType * this.scale);
                            if (fitsCropSize && this.serviceName.contains("Child_Wl_")) {
                                cardHeight = (int)((double)this.cropRatioF * this.scale);
                                // A box touching the top is shifted so the crop begins 126 * scale
                                // above its bottom; scale 2 and height 300 give offsetY 48. A
                                // negative result keeps the phoneType offset.
                                if (bounds.y == 0) {
                                    int shiftedY = bounds.height - (int)(this.scale * 126.0D);
                                    if (shiftedY >= 0) {
                                        offsetY = shiftedY;
                                    }
                                }
                            }

                            // An out-of-range Rect throws into the catch below, which ends the
                            // pass over the remaining contours.
                            Rect cardRect = new Rect(bounds.x + gap, bounds.y + offsetY, bounds.width - gap, cardHeight);
                            Mat sourceCard = new Mat(source, cardRect);
                            Mat maskCard = new Mat(mask, cardRect);
                            this.matchCardSide(sourceCard, side, maskCard);
                            sourceCard.release();
                            maskCard.release();
                        }
                    }
                }
            }

            source.release();
            hierarchy.release();
            mask.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void matchCardSide(Mat source, String side, Mat mask) {
        // By default cropWidth pixels are trimmed when source.cols() exceeds it by more than 10.
        // "Child_Wl" images narrower than 80 * scale skip that; between 70 and 80 * scale they
        // lose 18 * scale instead.
        if (this.cropWidth > 0 && source.cols() - this.cropWidth > 10) {
            boolean trimRight = true;
            if (this.serviceName.contains("Child_Wl") && source.cols() < this.scale * 80.0D) {
                if (source.cols() > this.scale * 70.0D) {
                    Rect trimRect = new Rect(0, 0, source.cols() - (int)(this.scale * 18.0D), source.rows());
                    source = new Mat(source, trimRect);
                    mask = new Mat(mask, trimRect);
                }

                trimRight = false;
            }

            if (trimRight) {
                Rect cropRect = new Rect(0, 0, source.cols() - this.cropWidth, source.rows());
                mask = new Mat(mask, cropRect);
                source = new Mat(source, cropRect);
            }
        }

        Bitmap sourceBitmap = MatBitmapConverter.toBitmapRgb565(source);
        Bitmap maskBitmap = MatBitmapConverter.toBitmapRgb565(mask);
        // similarity stays 0 when a side has no previous image, so that side's first image is
        // never queued.
        double similarity = 0.0D;
        if (sourceBitmap.getWidth() > 10) {
            // count how many consecutive frames the region stayed unchanged
            if (side.equals("left")) {
                if (this.lastLeft == null) {
                    this.leftStable = 0;
                } else {
                    similarity = this.bitmapUtil.similarityExact(sourceBitmap, this.lastLeft);
                    if (similarity < this.sameThreshold) {
                        this.leftStable = 0;
                    } else {
                        ++this.leftStable;
                    }
                }

                // The new image becomes the comparison base whether or not it matched, which is
                // why it is not recycled below.
                this.lastLeft = sourceBitmap;
            } else if (side.equals("right")) {
                if (this.lastRight == null) {
                    this.rightStable = 0;
                } else {
                    similarity = this.bitmapUtil.similarityExact(sourceBitmap, this.lastRight);
                    if (similarity < this.sameThreshold) {
                        this.rightStable = 0;
                    } else {
                        ++this.rightStable;
                    }
                }

                this.lastRight = sourceBitmap;
            } else if (side.equals("pop")) {
                if (this.lastPop == null) {
                    this.popStable = 0;
                } else {
                    similarity = this.bitmapUtil.similarityExact(sourceBitmap, this.lastPop);
                    if (similarity < this.sameThreshold) {
                        this.popStable = 0;
                    } else {
                        ++this.popStable;
                    }
                }

                this.lastPop = sourceBitmap;
            }

            // Queued only while the counter is 1 to 11: an unchanged region is offered on up to 11
            // consecutive frames, then not again until it changes.
            if (similarity > 0.8D) {
                Bitmap cardsBitmap = this.cropSecondRow(sourceBitmap, (int)((this.cropRatioD + 5.0F) * this.scale), 15131875, maskBitmap, this.cropWidth, side);
                if (cardsBitmap != null) {
                    Queue<Bitmap> queue;
                    if (side.equals("left")) {
                        if (this.leftStable < 12 && this.leftStable > 0) {
                            queue = leftQueue;
                            queue.offer(cardsBitmap);
                        }
                    } else if (side.equals("right")) {
                        if (this.rightStable < 12 && this.rightStable > 0) {
                            queue = rightQueue;
                            queue.offer(cardsBitmap);
                        }
                    } else if (side.equals("pop") && this.popStable < 12 && this.popStable > 0) {
                        queue = popQueue;
                        queue.offer(cardsBitmap);
                    }
                } else {
                    System.out.println("出牌为空");
                }
            }

            maskBitmap.recycle();
        }

    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        // blackArea now refers to the same array as MyApp.blackArea, so later changes there are
        // seen by processFrame.
        this.blackArea = MyApp.valuesX;
        Log.e(this.threadTag, "isLandscape=" + landscape + ",black_area=" + this.blackArea[0]);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

        try {
            while(this.landscape) {
                System.currentTimeMillis();
                Thread.sleep(30L);
                Bitmap bitmap;
                if (rawQueue.size() > 0) {
                    // Same peek, process, poll, recycle order as SelfOcrThread, one frame per 30
                    // ms pass, with the size check repeated under the lock.
                    synchronized(rawQueue) {
                        if (rawQueue.size() > 0) {
                            bitmap = rawQueue.peek();
                            this.processFrame(bitmap, this.cropTop, this.cropRatioB, this.cropRatioA, "out");
                            rawQueue.poll();
                            this.ocrThread.recycleBitmap(bitmap);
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
