package com.ixtazo.mn.yhp.card.scan;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.e.b.h.sxlldq.CardLayoutAlt;
import com.ixtazo.mn.yhp.e.b.h.sxlldq.SxlldqCardLayout;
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
import org.opencv.imgproc.Moments;

public class OutputRegionReader implements Runnable {
    private static Queue<Bitmap> outputBitmaps = BitmapQueues.outFrameQueue;

    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> poprQueue = BitmapQueues.poprOuts;

    private String logTag = "截取出牌区域线程";
    private String serviceName = "";
    private boolean    landscape       = false;
    private ImageComparator          imageOps        = new ImageComparator();
    private CardLayoutAlt regionSettings  = new CardLayoutAlt();
    private double               scale           = 0;
    private float regionLeft      = 0;
    private float regionRight     = 0;
    private float regionTop       = 0;
    private float regionBottom    = 0;
    private float minSideWidth    = 0;
    private float minSideHeight   = 0;
    private float minWidth        = 0;
    private float cardHeight      = 0;
    private float cardWidth       = 0;
    private int cropHeight       = 0;
    private int cropWidth        = 0;
    private float offsetY         = 0;
    private int[] hsvRange;
    protected int[]CropBounds = new int[4];
    private double                   threshold       = 0.9999;
    private int                      color           = 0xe6e4e3;

    private int cropBottom = 0;
    private Bitmap lastLeft       = null;
    private int    leftCallCount  = 0;
    private Bitmap lastRight      = null;
    private int    rightCallCount = 0;
    private Bitmap lastPop        = null;
    private int    popCallCount   = 0;
    private Bitmap lastPopr       = null;
    private int    poprCallCount  = 0;

    private ServiceBridge someCommands;

    private CopencvUtil       cvApis;
    private BitmapEdgeScanner bmpOps;
    private boolean                settingsLoaded = false;
    private int blurIgnore    = 0;
    private int screenRotation = 0;

    public OutputRegionReader(Context mContext, Service mService) {
        screenRotation = UpdatePrefs.getOpenBlack(mContext);
        someCommands = new ServiceBridge(mContext, mService);
        cvApis = new CopencvUtil();
        serviceName = ServiceStopper2.getContextSimpleName(mContext);
        bmpOps = new BitmapEdgeScanner();
        if (serviceName.equals("Child_TtDdzService")) {
            color = 0xebebeb;
        }
    }

    /**
     * Builds one strip from the top cropHeight rows, then appends a second strip to its right. On
     * any exception the first strip alone is returned. null comes back only when the first crop
     * yields null.
     */
    private Bitmap trimBitmap(Bitmap mainBmp, int minAreaHeight, int cardColor, Bitmap sourceBmp, int offsetX) {
        Bitmap subBmp = bmpOps.cropRect(mainBmp, 0, 0, mainBmp.getWidth()-2, cropHeight);
        if (subBmp != null) {
            try {
                Bitmap partBmp;
                // The two-row path needs the crop to be taller than minAreaHeight and wider than
                // seven minimum widths. Otherwise, when cropWidth exceeds 1, the band from 3*scale
                // above cropHeight down to cropHeight+cropWidth is appended instead.
                if (mainBmp.getHeight() > minAreaHeight && mainBmp.getWidth() > minWidth * scale * 7) {

                    // The second row starts offsetY*scale from the top. For example, offsetY 50 at
                    // scale 1.5 gives 75.
                    int offsetTop = (int)(offsetY*scale);
                    int startOffsetX = bmpOps.findLeftEdge(sourceBmp, cardColor, offsetTop);
                    int oldPartWidth = bmpOps.findRightEdge(sourceBmp, cardColor, offsetTop);

                    if (serviceName.contains("Child_Wl")||serviceName.contains("Child_JxqpPy")) {
                        startOffsetX = 1;
                    } else if (serviceName.contains("Child_Wzcy")){
                        startOffsetX = 1;
                        oldPartWidth = subBmp.getWidth();
                        offsetX = 0;
                    }
                    System.out.println("第二排："+startOffsetX+","+oldPartWidth+","+offsetTop+",imgw="+mainBmp.getWidth()+",ingh="+mainBmp.getHeight()+",h="+cropHeight);

                    // A negative left edge, or a right edge of 0, keeps only the first strip.
                    if (startOffsetX < 0) {
                    } else if (oldPartWidth != 0) {
                        if (oldPartWidth - startOffsetX > (int) (minWidth * scale)) {
                            // Example: a right edge of 400 with offsetX 30 ends the crop at 372.
                            // If that falls before the left edge, it becomes the right edge minus
                            // 2.
                            int endOffsetX = oldPartWidth - offsetX + 2;
                            if (endOffsetX - startOffsetX < 0) {
                                endOffsetX = oldPartWidth -2;
                            }
                            int outputHeight = mainBmp.getHeight()-(cropHeight+offsetTop);
                            // The bitmap must have rows left below the second strip. The strip
                            // must also have a positive width.
                            if (endOffsetX - startOffsetX > 0 && outputHeight>0) {
                                partBmp = bmpOps.cropRect(mainBmp, startOffsetX, offsetTop, endOffsetX, offsetTop+cropHeight);
                                subBmp = imageOps.concatHorizontal(subBmp, partBmp);
                                imageOps.recycleBitmap(partBmp);
                            }
                        }
                    }
                } else if (cropWidth > 1) {
                    partBmp = bmpOps.cropRect(mainBmp, 0, cropHeight-(int)(3*scale), mainBmp.getWidth(), cropHeight+cropWidth);
                    subBmp = imageOps.concatHorizontal(subBmp, partBmp);
                    imageOps.recycleBitmap(partBmp);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subBmp;
    }

    /*
     * 处理出牌区域截取
     */
    private void processSubRegion(String from, Mat outMat, Mat bgrMat, int x, int y, int w, int h) {
        // Both Mats are views on the parent buffers. Releasing them does not free the full frame.
        Mat subBgr  = new Mat(bgrMat, new Rect(x, y, w, h));
        Mat subHsv  = new Mat(outMat, new Rect(x, y, w, h));
        detectCards(subHsv, subBgr, from);
        subBgr.release();
        subHsv.release();
    }

    public void processFrame(Bitmap screenBitmap, float top, float bottom, float left, float right, String from) {
        try {
            long dst = System.currentTimeMillis();
            // 处理屏幕旋转
            if (screenRotation == 1 && (CropBounds[0] > 0 || MyApp.valuesX[2] > 0)) {
                // With rotation mode 1, CropBounds[0] is used as the x start and CropBounds[3] as
                // the width, keeping full height.
                screenBitmap = bmpOps.cropRectSafe(screenBitmap, CropBounds[0], 0, CropBounds[3], screenBitmap.getHeight());
            }

            screenBitmap = bmpOps.cropByRatioAlt(screenBitmap, left, top, right, bottom);

            Mat bgrMat = MatBitmapConverter.toMat(screenBitmap);
            Mat hsvMat = new Mat();

            // 转 hsv 数据格式
            if (from.equals("out")) {
                cvApis.jniImageOutHsvCom(bgrMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1500);
            }
            if (hsvMat.cols() > 0 && hsvMat.rows() > 0) {
                int w = bgrMat.cols();
                int h = bgrMat.rows();
                // 按各区域配置截取子区域
                int x = 0;
                int y = 0;
                if (regionSettings.getDataArea()[0] == 1) {
                    x = (regionSettings.getDataArea()[1] > 0 ? (int) (w / regionSettings.getDataArea()[1]) : 0);
                    y = (regionSettings.getDataArea()[2] > 0 ? (int) (h / regionSettings.getDataArea()[2]) : 0);
                    processSubRegion("left", hsvMat, bgrMat, x, y, (int) (w / regionSettings.getDataArea()[3]),
                            (regionSettings.getDataArea()[4] > 0 ? (int) (h / regionSettings.getDataArea()[4]) : h - y));
                }
                if (regionSettings.getBodyArea()[0] == 1) {
                    x = (regionSettings.getBodyArea()[1] > 0 ? (int) (w / regionSettings.getBodyArea()[1]) : 0);
                    y = (regionSettings.getBodyArea()[2] > 0 ? (int) (h / regionSettings.getBodyArea()[2]) : 0);
                    processSubRegion("right", hsvMat, bgrMat, x, y, (int) (w / regionSettings.getBodyArea()[3]),
                            (regionSettings.getBodyArea()[4] > 0 ? (int) (h / regionSettings.getBodyArea()[4]) : h - y));
                }
                if (regionSettings.getBottomArea()[0] == 1) {
                    x = (regionSettings.getBottomArea()[1] > 0 ? (int) (w / regionSettings.getBottomArea()[1]) : 0);
                    y = (regionSettings.getBottomArea()[2] > 0 ? (int) (h / regionSettings.getBottomArea()[2]) : 0);
                    processSubRegion("pop", hsvMat, bgrMat, x, y, (int) (w / regionSettings.getBottomArea()[3]),
                            (regionSettings.getBottomArea()[4] > 0 ? (int) (h / regionSettings.getBottomArea()[4]) : h - y));
                }
                if (regionSettings.getHeadArea()[0] == 1) {
                    x = (regionSettings.getHeadArea()[1] > 0 ? (int) (w / regionSettings.getHeadArea()[1]) : 0);
                    y = (regionSettings.getHeadArea()[2] > 0 ? (int) (h / regionSettings.getHeadArea()[2]) : 0);
                    processSubRegion("popr", hsvMat, bgrMat, x, y, (int) (w / regionSettings.getHeadArea()[3]),
                            (regionSettings.getHeadArea()[4] > 0 ? (int) (h / regionSettings.getHeadArea()[4]) : h - y));
                }
            } else {
                // 区域为空，重置出牌回调
                someCommands.sendCommand("left");
                someCommands.sendCommand("right");
                someCommands.sendCommand("pop");
                someCommands.sendCommand("popr");
                leftCallCount = 0;
                rightCallCount = 0;
                popCallCount = 0;
                poprCallCount = 0;
            }
            screenBitmap.recycle();
            bgrMat.release();
            hsvMat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 读取配置信息
     */
    public void loadSettings(SxlldqCardLayout config) {
        // Must run before the thread does useful work. run() skips frames while scale is 0.
        // processFrame reads hsvRange without a null check.
        regionSettings.applyConfig(config);
        scale = regionSettings.getBmpInfo()[2];
        hsvRange = regionSettings.getOutArrHsv();
        regionLeft = regionSettings.getOutArea()[0];
        regionTop = regionSettings.getOutArea()[1];
        regionRight = regionSettings.getOutArea()[2];
        regionBottom = regionSettings.getOutArea()[3];
        minSideWidth = regionSettings.getOutArea()[6];
        minSideHeight = regionSettings.getTwoOutArea()[1];
        cardHeight = regionSettings.getCardHeight();
        cardWidth = regionSettings.getCardScale();
        // Pixel sizes are truncated after scaling. For example, a card height of 40 at scale 1.5
        // gives 60.
        cropHeight = (int) (cardHeight * scale);
        cropWidth = (int) (cardWidth * scale);
        // settingsLoaded is set only when playerInfo[1] is 1. Once set, it is never cleared here.
        if (regionSettings.getPlayerInfo()[1] == 1) {
            settingsLoaded = true;
        }
        cropBottom = (int)(regionSettings.getCardInfo()[4] *scale);
        blurIgnore = (int)(regionSettings.getCardInfo()[5]);
        offsetY = regionSettings.getTwoOutArea()[2];
    }

    /*
     * 检测重复并将图片加入对应队列
     */
    public void queueFrame(Mat mat, String from, Mat sourceMat) {
        // Columns are cut from the right only when more than 10 would remain. For example, 80
        // columns with cropBottom 30 keeps 50, while 35 columns keeps all 35.
        if (cropBottom > 0) {
            if (mat.cols()-cropBottom > 10) {
                Rect slice = new Rect(0, 0, mat.cols()-cropBottom, mat.rows());
                mat = new Mat(mat, slice);
            }
        }

        Bitmap mBitmap = MatBitmapConverter.toBitmapRgb565(mat);
        Bitmap sourceBitmap = MatBitmapConverter.toBitmapRgb565(sourceMat);
        double  like    = 0;
        // Crops 10 pixels wide or narrower leave the stored frame and counters untouched.
        if (mBitmap.getWidth() > 10) {
            if (from.equals("left")) {
                if (lastLeft != null) {
                    like = imageOps.similarityExact(mBitmap, lastLeft);
                    // Only a similarity at or above threshold counts as a repeat. A NaN result
                    // also counts as one, because the test is negated rather than written as like
                    // >= threshold.
                    if (!(like < threshold)) {
                        leftCallCount++;
                    } else {
                        lastLeft = mBitmap;
                        leftCallCount = 0;
                    }
                } else {
                    lastLeft = mBitmap;
                    leftCallCount = 0;
                }
            } else if (from.equals("right")) {
                if (lastRight != null) {
                    like = imageOps.similarityExact(mBitmap, lastRight);
                    if (!(like < threshold)) {
                        rightCallCount++;
                    } else {
                        lastRight = mBitmap;
                        rightCallCount = 0;
                    }
                } else {
                    lastRight = mBitmap;
                    rightCallCount = 0;
                }
            } else if (from.equals("pop")) {
                if (lastPop != null) {
                    like = imageOps.similarityExact(mBitmap, lastPop);
                    if (!(like < threshold)) {
                        popCallCount++;
                    } else {
                        lastPop = mBitmap;
                        popCallCount = 0;
                    }
                } else {
                    lastPop = mBitmap;
                    popCallCount = 0;
                }
            } else if (from.equals("popr")) {
                if (lastPopr != null) {
                    like = imageOps.similarityExact(mBitmap, lastPopr);
                    if (!(like < threshold)) {
                        poprCallCount++;
                    } else {
                        lastPopr = mBitmap;
                        poprCallCount = 0;
                    }
                } else {
                    lastPopr = mBitmap;
                    poprCallCount = 0;
                }
            }
            // like stays 0 when there is no previous frame, so the first crop of a region is never
            // queued. A crop is queued only once a later frame scores above 0.9 against the stored
            // one. Any score below 0.9999 replaces the stored frame and resets the counter.
            if (like > 0.9) {
                // cropBottom is passed on as the right-edge offset for the second row.
                mBitmap = trimBitmap(mBitmap, (int) ((minSideHeight + 5) * scale), color, sourceBitmap, cropBottom);
                if (mBitmap != null) {
                    Queue queue;
                    if (from.equals("left")) {
                        // A frame is offered while its repeat count is 0 to 9, so an unchanged
                        // region is queued at most ten times in a row. A changed crop resets the
                        // count.
                        if (leftCallCount < 10 && leftCallCount > -1) {
                            queue = leftQueue;
                            queue.offer(mBitmap);
                        }
                    } else if (from.equals("right")) {
                        if (rightCallCount < 10 && rightCallCount > -1) {
                            queue = rightQueue;
                            queue.offer(mBitmap);
                        }
                    } else if (from.equals("pop")) {
                        if (popCallCount < 10 && popCallCount > -1) {
                            queue = popQueue;
                            queue.offer(mBitmap);
                        }
                    } else if (from.equals("popr")) {
                        if (poprCallCount < 10 && poprCallCount > -1) {
                            queue = poprQueue;
                            queue.offer(mBitmap);
                        }
                    }
                }
            }
            sourceBitmap.recycle();
        }
    }

    public void detectCards(Mat hsvImage, Mat bgrImage, String from) {
        try {
            long                 dst      = System.currentTimeMillis();
            List<MatOfPoint> findContourList = new ArrayList<>();
            Mat              findContourMat  = new Mat();

            // Only outer contours are retrieved.
            Imgproc.findContours(hsvImage, findContourList, findContourMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (findContourList.size() > 0) {
                int index = 0;
                double mian = 0;
                for (MatOfPoint contour : findContourList) {
                    // index follows the for-each position so the current contour can be addressed
                    // by number below. It is one ahead of the zero-based position.
                    index++;
                    Moments contourMoments = Imgproc.moments(contour);
                    // m00 is the contour area. Blobs of 1300 pixels or less are skipped.
                    if (contourMoments.m00 > 1300) {
                        mian = contourMoments.m01 / contourMoments.m00 * contourMoments.m10 / contourMoments.m00;
                        Rect boundRect = Imgproc.boundingRect(findContourList.get(index - 1));
                        // The box must be strictly narrower than the sub-image. It may be as tall
                        // as it.
                        if (boundRect.width > scale * 50 && boundRect.height > scale * 65 && boundRect.width < hsvImage.cols() && boundRect.height <= hsvImage.rows()) {

                            // 横牌
                            boolean horizontalCard = (boundRect.width > regionSettings.getOutArea()[4] * scale && boundRect.height > regionSettings.getOutArea()[5]* scale);
                            // 竖牌
                            boolean standCard      = (boundRect.height < regionSettings.getOutArea()[7] * scale);
                            boolean reserveCard    = (boundRect.width > (minSideWidth * scale) && boundRect.height > (minSideHeight * scale));
                            // A box is accepted if it is large enough yet below the stand-height
                            // limit. It is also accepted if it exceeds the reserve minimum on both
                            // sides.
                            boolean filteredCard   = (horizontalCard && standCard) || (reserveCard);
                            int oldAreaWidth = (int) (blurIgnore * scale) ;
                            int offsetX        = (int) (1 * scale);
                            int pixelsToRemove   = boundRect.width - offsetX;
                            boolean isValidCard  = filteredCard;
                            if (isValidCard) {
                                // 避免影响其它图形裁剪
                                Imgproc.drawContours(hsvImage, findContourList, index - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
                                // Drops offsetX columns on the left and blurIgnore*scale rows on
                                // top. For example, at scale 2 with blurIgnore 10, x moves by 2
                                // and 20 rows are removed. The right and bottom edges stay on the
                                // box.
                                Rect slice = new Rect(boundRect.x + offsetX, boundRect.y + oldAreaWidth, pixelsToRemove, boundRect.height - oldAreaWidth);
                                Mat mat = new Mat(bgrImage, slice);
                                queueFrame(mat, from, new Mat(hsvImage, slice));
                                mat.release();
                            }
                        }
                    }
                }
            }
            // The caller's sub-region Mats are released here as well as in processSubRegion.
            bgrImage.release();
            findContourMat.release();
            hsvImage.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // The loop ends once setLandscape(false) is seen. It polls roughly every 39 ms.
            while (landscape) {
                Thread.sleep(39);
                long dst2 = System.currentTimeMillis();
                if (scale != 0) {
                    if (outputBitmaps.size() > 0) {
                        //禁止其他线程修改该队列
                        synchronized (outputBitmaps) {
                            //二次检查，避免队列已被取空
                            if(outputBitmaps.size() > 0){
                                // peek, process, then poll under the lock. This way the frame
                                // stays at the queue head until it has been handled.
                                Bitmap bitmap = outputBitmaps.peek();
                                processFrame(bitmap, regionTop, regionBottom, regionLeft, regionRight, "out");
                                outputBitmaps.poll();
                                imageOps.recycleBitmap(bitmap);
                                continue;
                            }
                        }

                    }
                } else {
                    // Without loaded settings this logs on every pass and never drains the queue.
                    Log.e("没有获取到值", "virH=" + (scale) + "," + (regionSettings.getOutArea()[1]) + "," + regionSettings.getServiceName());
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }

}
