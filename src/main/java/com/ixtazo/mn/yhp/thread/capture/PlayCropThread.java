/*
 * Takes screen captures of the played-card area from a shared queue, finds each played card by
 * colour mask and contour, and hands the card images to three shared output queues. run polls
 * outQueue about every 39 ms while the landscape flag is true and scale is non-zero. processFrame
 * trims and crops the frame, builds an HSV mask through the native helper, and splits the frame
 * and mask into up to three configured sub-regions. findCards keeps contours that pass area and
 * size tests and passes each crop to offerResult. offerResult compares the crop with the previous
 * one for that direction, counts repeats, joins one or two card rows into a single strip through
 * cropOverlap, and offers it to the matching queue. setConfig must run first, because hsvRange,
 * scale and every pixel size come from it.
 */
package com.ixtazo.mn.yhp.thread.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.service.tools.PixelScanner;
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
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class PlayCropThread implements Runnable {
    private String logTag = "截取出牌区域重叠线程"; // 标签（用于日志输出时标识属于当前类）
    private String gameName = ""; // 游戏名称（用于判断游戏类型，从而确定特定游戏的处理方式）

    /**
     * run loops only while this is true. If it is still false when run starts, the thread returns
     * at once, so setLandscape(true) has to come first.
     */
    private boolean landscape = false; // 横屏标识（同时控制run循环）

    /**
     * No method here assigns it. Only [0] and [3] are read, and both are passed to cropRectSafe in
     * processFrame.
     */
    protected int[] regionBounds = new int[4]; // 区域边界（[0]左、[3]右）

    private PixelScanner pixelScanner = new PixelScanner(); // 像素扫描
    private CopencvUtil openCvUtil; // OpenCV的JNI工具
    private BitmapEdgeScanner bitmapCutter; // 位图裁剪工具
    private ImageComparator imageMatcher = new ImageComparator(); // 图像比较、拼接工具
    private GameServiceBridge resultWriter; // 用于回收位图

    private int[] hsvRange; // HSV参数（传给JNI）
    private CardBean regionConfig = new CardBean(); // 声明游戏配置类对象（包含区域信息、HSV参数等）
    private double scale = 0; // 缩放倍数
    private float playMinHeight = 0; // 出牌区域最小高度（大于此高度才判断第二排）
    private float leftEdgeRatio = 0; // 宽度比例（判断宽牌）
    private float actualCardHeight = 0; // 卡牌宽度（判断第二排宽度）
    private float playHeight = 0; // 第一排卡牌高度（标准高度）
    private float cardGapScale = 0; // 第二排高度（标准高度）
    private float virH2 = 0; // 第二排的纵向偏移（标准高度）

    /**
     * A similarity below this counts as a new image and resets the repeat counter. At or above it,
     * the counter for that direction grows.
     */
    private double maxCompensate = 0.9999; // 相似度阈值

    /**
     * Both are set in setConfig as standard heights times scale. For example, a playHeight of 60
     * at scale 1.5 gives a cardScalePx of 90.
     */
    private int twoRowHMaxPx = 0,cardScalePx = 0; // 第二排高度（像素）,第一排高度（像素）

    /**
     * This value is passed to the edge searches in cropOverlap as the background colour, and the
     * constructor replaces it for one game.
     */
    private int typeRight = 15131875; // 出牌区域去除背景色值
    /**
     * Pixel width equal to cardInfo[4] times scale. offerResult trims it from the right of each
     * crop, and cropOverlap subtracts it from the second row's right edge.
     */
    private int disCard = 0; // 牌盖住区域

    private Bitmap lastLeft = null; // 上次的左侧图像
    /**
     * Counts consecutive crops that are nearly identical. Once it reaches 30, crops for that side
     * stop being queued until a differing crop resets it to 0.
     */
    private int leftNCount = 0; // 左侧连续相同图像的计数

    private Bitmap lastRight = null; // 上次的右侧图像
    private int rightNCount = 0; // 右侧连续相同图像的计数

    private Bitmap lastPop = null; // 上次的底部图像
    private int popNCount = 0; // 底部连续相同图像的计数
    private boolean isDoublePai = false; // 两排牌模式
    /**
     * An unscaled value, multiplied by scale in findCards to get the rows trimmed from the top of
     * each card.
     */
    private int backWard = 0; // 牌顶部偏移

    /**
     * These static queues are shared with other threads through BitmapQueues. Each offer is
     * followed by notify while holding that queue's monitor, so a thread waiting on it wakes.
     */
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    /* 公共的队列（全局共享实例） */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue; // 待处理的出牌区域截图队列

    private int orientation = 0; // 横竖屏

    /* 构造 */
    public PlayCropThread(Context context, Service cs) {
        // An orientation of 1 enables the left and right trimming in processFrame.
        orientation = UpdatePrefs.getOpenBlack(context);
        openCvUtil = new CopencvUtil();
        this.gameName = ServiceStopper2.getContextSimpleName(context);
        bitmapCutter = new BitmapEdgeScanner();
        this.resultWriter = new GameServiceBridge(context, cs);
        // This is an exact match, while most other game checks in this class use contains.
        if (gameName.equals("Child_TtDdzService")) {
            typeRight = 15461355;
        }
    }

    /**
     * 截取第一排；图片高度、宽度够大时再截取第二排，并与第一排横向拼接
     * 
     * @param _bitmap   传入图片对象
     * @param _typeMax  判断是否有第二排的高度
     * @param typeRight 背景色值
     * @param HSV_arr   HSV掩码位图
     * @param disCard   牌盖住区域
     * @return 返回最后处理的图片位图对象（拼接后总是单个图片位图对象）
     */
    private Bitmap cropOverlap(Bitmap _bitmap, int _typeMax, int typeRight, Bitmap HSV_arr, int disCard) {
        // 获取位图对象的高度，以及右边界要减去的宽度
        int coveredW = 0, virBitH = _bitmap.getHeight();
        // Starts as the first-row crop and may be replaced by the joined strip. It is null if that
        // first crop fails.
        Bitmap bmpPlay2;// 创建一个空的位图对象（用于存放处理后的图片）

        // 判断位图对象高度大于传入高度参数、且位图对象宽度大于卡牌宽度的6倍
        boolean compriseCard = virBitH > _typeMax && _bitmap.getWidth() > actualCardHeight * this.scale * 6;

        // 取第一行
        bmpPlay2 = bitmapCutter.cropRect(_bitmap, 0, 0, _bitmap.getWidth() - 2, this.cardScalePx);
        // If the first-row crop is null, the method returns null and offerResult prints that the
        // played area is empty.
        if (bmpPlay2 != null) {
            try {
                // compriseCard requires the image to be taller than _typeMax and wider than six
                // card widths. For example, actualCardHeight 40 at scale 1.5 needs a width above
                // 360.
                if (compriseCard) { // 第二排
                    // offY is the scaled vertical offset of the second row, and the right edge of
                    // that row is searched from it.
                    int offY = (int) (this.virH2 * this.scale);
                    int virBitMidHalf = bitmapCutter.findRightEdge(HSV_arr, typeRight, offY);
                    int virBitMidHalf1 = 0;

                    // Each game family picks the second row's edges differently. Most of them fix
                    // the left edge at column 1 and take the covered width from disCard.
                    if (gameName.contains("Child_TrxxylSrDdzService")) {
                        // When the image is taller than 135 times scale, the whole first-row width
                        // becomes the right edge and nothing is subtracted. Otherwise disCard is
                        // subtracted.
                        if (_bitmap.getHeight() > this.scale * 135 && gameName.contains("Child_TrxxylSrDdzService")) {
                            virBitMidHalf = bmpPlay2.getWidth();
                        } else {
                            coveredW = disCard;
                        }
                        virBitMidHalf1 = 1;
                    } else if (gameName.contains("Child_JxqpPy")) {
                        coveredW = disCard;
                        virBitMidHalf1 = 1;
                    } else if (gameName.contains("Child_Hlmj")) {
                        coveredW = disCard;
                        virBitMidHalf1 = 1;
                    } else if (gameName.contains("Child_Wzcy")) {
                        virBitMidHalf = bmpPlay2.getWidth();
                        virBitMidHalf1 = 1;
                    } else {
                        // 第二排左边界
                        virBitMidHalf1 = bitmapCutter.findLeftEdge(HSV_arr, typeRight, offY);
                        coveredW = disCard;
                    }
                    System.out.println("第二排：" + virBitMidHalf1 + "," + virBitMidHalf + "," + offY + ",imgw=" + _bitmap.getWidth() + ",ingh=" + _bitmap.getHeight() + ",h=" + this.cardScalePx);

                    // The second row is used only when its left edge is not negative, a right edge
                    // was found, and the span between them is wider than one card. Example: left
                    // 1, right 300 and a card width of 60 pixels passes.
                    if (virBitMidHalf1 >= 0 && virBitMidHalf != 0 && (virBitMidHalf - virBitMidHalf1) > (int) (this.actualCardHeight * this.scale)) {
                        // Removes the covered width and adds back 2 pixels, unless that would
                        // cross the left edge. Example: right 300 and coveredW 30 give 272. With a
                        // larger coveredW, only 2 pixels are taken off instead.
                        if (virBitMidHalf - coveredW + 2 - virBitMidHalf1 >= 0) {
                            virBitMidHalf = virBitMidHalf - coveredW + 2;
                        } else {
                            virBitMidHalf = virBitMidHalf - 2;
                        }

                        // Rows left below the first row and the offset. Only whether this is
                        // positive is checked.
                        int imgSecondH = _bitmap.getHeight() - (this.cardScalePx + offY);// 去除第一行

                        if (virBitMidHalf - virBitMidHalf1 > 0 && imgSecondH > 0) {
                            // The second-row piece uses the same pixel height, cardScalePx, as the
                            // first row, starting at offY.
                            Bitmap bmpPlay3 = bitmapCutter.cropRect(_bitmap, virBitMidHalf1, offY, virBitMidHalf, offY + this.cardScalePx);

                            // 合并图片
                            bmpPlay2 = imageMatcher.concatHorizontal(bmpPlay2, bmpPlay3);
                            // The piece is recycled once joined, and the joined bitmap returned by
                            // concatHorizontal replaces bmpPlay2.
                            this.resultWriter.recycleBitmap(bmpPlay3);
                        }

                    }
                } else {
                    // For images too small for the edge search, a band starting 3 times scale
                    // pixels above the first row's bottom is appended instead. At scale 1.5 that
                    // overlap is 4 pixels.
                    if (this.twoRowHMaxPx > 1) {// 第二排
                        Bitmap bmpPlay5 = bitmapCutter.cropRect(_bitmap, 0, (this.cardScalePx - (int) (this.scale * 3)), _bitmap.getWidth(), this.cardScalePx + this.twoRowHMaxPx);

                        // 合并图片
                        bmpPlay2 = imageMatcher.concatHorizontal(bmpPlay2, bmpPlay5);
                        this.resultWriter.recycleBitmap(bmpPlay5);
                    }
                }

            } catch (Exception e) {
                // On an exception the method still returns whatever bmpPlay2 held last.
                e.printStackTrace();
            }
        }
        return bmpPlay2;
    }

    // 处理图像：按HSV生成掩码，再在各区域内按轮廓找牌
    public void processFrame(Bitmap bitmap, float top, float height, float left, float width, String out) {
        try {
            long startTime = System.currentTimeMillis();
            // Stays the caller's bitmap unless trimming applies. run recycles that input after
            // this method returns.
            Bitmap bitmap2 = bitmap; // 传入的出牌区域截取，添加取位图对象变量

            // 按设置裁掉左右边界
            if (this.orientation == 1 && (this.regionBounds[0] > 0 || MyApp.valuesX[2] > 0)) {
                // Trimming happens when orientation is 1 and either regionBounds[0] or
                // MyApp.valuesX[2] is positive.
                bitmap2 = bitmapCutter.cropRectSafe(bitmap, this.regionBounds[0], 0, this.regionBounds[3], bitmap.getHeight());
            }

            // 比例信息：x、y、w、h
            Bitmap bitmapT = null;

            // 按比例截取出牌区域
            bitmapT = bitmapCutter.cropByRatioAlt(bitmap2, left, top, width, height);

            // The frame and the mask below share coordinates, so every sub-region rectangle is cut
            // from both.
            Mat mat = MatBitmapConverter.toMat(bitmapT);
            // Stays empty unless out is "out". An empty mask fails the size check, and then no
            // region is processed.
            Mat mask = new Mat();

            // 出牌区域按HSV范围生成掩码
            if (out.equals("out"))
            {
                // For this one game the native call gets an extra argument, 1900.
                if (this.gameName.equals("Child_HlmjDdzSirService")) {
                    openCvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mask.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1900);
                } else {
                    openCvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mask.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6]);
                }
            }

            // 掩码不为空时才处理
            if (mask.cols() > 0 && mask.rows() > 0) {
                // Each region array works as follows. [0] equal to 1 enables the region. [1] and
                // [2] divide the frame width and height to get the start point, or 0 when not
                // positive. [3] divides the width. [4] divides the height, or the region runs to
                // the bottom when not positive. Example: width 600 with [1]=2 and [3]=2 gives x
                // 300 and width 300.
                int matWidth = mat.cols();
                int matHeight = mat.rows();
                int wTmp = 0;
                int hTmp = 0;

                // 【第一部分】左侧区域
                if (this.regionConfig.getTopRegion()[0] == 1) {
                    // The top region config is searched under the direction "left".
                    int rowLeftW = 0;
                    int colLeftH = 0;

                    // 起始X坐标
                    if (this.regionConfig.getTopRegion()[1] > 0) {
                        rowLeftW = (int) (matWidth / this.regionConfig.getTopRegion()[1]);
                    }

                    // 起始Y坐标
                    if (this.regionConfig.getTopRegion()[2] > 0) {
                        colLeftH = (int) (matHeight / this.regionConfig.getTopRegion()[2]);
                    }

                    // 区域
                    wTmp = (int) (matWidth / this.regionConfig.getTopRegion()[3]);// 宽
                    if (this.regionConfig.getTopRegion()[4] > 0) {
                        hTmp = (int) (matHeight / this.regionConfig.getTopRegion()[4]);
                    } else {
                        hTmp = matHeight - colLeftH;
                    }

                    Rect cropRect = new Rect(rowLeftW, colLeftH, wTmp, hTmp);
                    // The Mat(Mat, Rect) constructor makes a view onto the parent's data, so the
                    // fills that findCards draws into the mask region land in mask itself. A
                    // rectangle outside the frame throws, and the outer catch then skips every
                    // later region of this frame.
                    Mat bmp2 = new Mat(mat, cropRect);
                    Mat bmpMask2 = new Mat(mask, cropRect);

                    // findCards releases the mats it is given at its end.
                    findCards(bmpMask2, bmp2, "left");
                    bmpMask2.release();
                    bmp2.release();
                }

                // 【第二部分】右侧区域
                if (this.regionConfig.getBottomRegion()[0] == 1) {
                    // The bottom region config is searched under the direction "right", using the
                    // same divisor rules as the first region.
                    int rowRightW = 0;
                    int colRightH = 0;

                    // 起始X坐标
                    if (this.regionConfig.getBottomRegion()[1] > 0) {
                        rowRightW = (int) (matWidth / this.regionConfig.getBottomRegion()[1]);
                    }

                    // 起始Y坐标
                    if (this.regionConfig.getBottomRegion()[2] > 0) {
                        colRightH = (int) (matHeight / this.regionConfig.getBottomRegion()[2]);
                    }

                    // 区域
                    wTmp = (int) (matWidth / this.regionConfig.getBottomRegion()[3]);

                    if (this.regionConfig.getBottomRegion()[4] > 0) {
                        hTmp = (int) (matHeight / this.regionConfig.getBottomRegion()[4]);
                    } else {
                        hTmp = matHeight - colRightH;
                    }

                    Rect cropRect = new Rect(rowRightW, colRightH, wTmp, hTmp);

                    Mat bmpArr3 = new Mat(mask, cropRect);
                    Mat bmp3 = new Mat(mat, cropRect);

                    findCards(bmpArr3, bmp3, "right");
                    bmpArr3.release();
                    bmp3.release();
                }

                // 【第三部分】底部区域
                if (this.regionConfig.getLeftRegion()[0] == 1) {
                    // The left region config is searched under the direction "pop".
                    int rowLeftW, colLeftH;
                    rowLeftW = 0;
                    colLeftH = 0;
                    // 起始X坐标
                    if (this.regionConfig.getLeftRegion()[1] > 0) {
                        rowLeftW = (int) (matWidth / this.regionConfig.getLeftRegion()[1]);
                    }
                    // 起始Y坐标
                    if (this.regionConfig.getLeftRegion()[2] > 0) {
                        colLeftH = (int) (matHeight / this.regionConfig.getLeftRegion()[2]);
                    }
                    // 区域
                    wTmp = (int) (matWidth / this.regionConfig.getLeftRegion()[3]);
                    if (this.regionConfig.getLeftRegion()[4] > 0) {
                        hTmp = (int) (matHeight / this.regionConfig.getLeftRegion()[4]);
                    } else {
                        hTmp = matHeight - colLeftH;
                    }

                    Rect cropRect = new Rect(rowLeftW, colLeftH, wTmp, hTmp);
                    Mat bmpArr4 = new Mat(mask, cropRect);
                    Mat bmp4 = new Mat(mat, cropRect);

                    findCards(bmpArr4, bmp4, "pop");

                    bmpArr4.release();
                    bmp4.release();
                }
            }
            // Only the ratio crop, the Mat and the mask are freed here. The input frame is
            // recycled by run.
            bitmapT.recycle();
            mat.release();
            mask.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setConfig(TableLayoutConfig tableCfg) {
        // Every field set below is derived from this copy of the table config.
        this.regionConfig.copyFrom(tableCfg);

        // run keeps idling and logging while this stays 0, so a config with bmpInfo[2] equal to 0
        // never processes frames.
        this.scale = this.regionConfig.getBmpInfo()[2];

        // processFrame reads indices 0 to 6 of this array.
        this.hsvRange = this.regionConfig.getOutArrHsv();

        // outArea=[0]=x,[1]=y,[2]=w,[3]=h
        this.outAreaX = this.regionConfig.getOutArea()[0];
        this.outAreaY = this.regionConfig.getOutArea()[1];
        this.outAreaW = this.regionConfig.getOutArea()[2];
        this.outAreaH = this.regionConfig.getOutArea()[3];
        // Used in findCards as a divisor of the region width to decide what counts as a wide card.
        this.leftEdgeRatio = this.regionConfig.getOutArea()[6];

        this.playMinHeight = this.regionConfig.getTwoOutArea()[1];
        this.actualCardHeight = this.regionConfig.getCardWidth();
        this.playHeight = this.regionConfig.getCardHeight();
        this.cardGapScale = this.regionConfig.getCardScale();
        // Example: playHeight 60 and cardGapScale 30 at scale 1.5 give 90 and 45 pixels.
        this.cardScalePx = (int) (this.playHeight * this.scale);
        this.twoRowHMaxPx = (int) (this.cardGapScale * this.scale);

        if (this.regionConfig.getPlayerInfo()[1] == 1) {
            this.isDoublePai = true;
        }

        // Example: cardInfo[4] of 20 at scale 1.5 gives a 30-pixel disCard.
        this.disCard = (int) (this.regionConfig.getCardInfo()[4] * this.scale);
        this.backWard = this.regionConfig.getCardInfo()[5];
        // Unscaled. cropOverlap multiplies it by scale to get the second row's offset.
        this.virH2 = this.regionConfig.getTwoOutArea()[2];
    }

    /**
     * 从轮廓截出的卡牌图像与上次的图像比较相似度，处理后放入对应方向的队列
     * 
     * @param origin    当前轮廓的图像
     * @param direction 方向（left、right、pop）
     * @param result    当前轮廓的掩码图像
     */

    public void offerResult(Mat origin, String direction, Mat result) {
        // Cuts disCard columns off the right only if more than 10 columns would remain. Example:
        // 100 columns with a disCard of 30 leaves 70.
        if (this.disCard > 0 && origin.cols() - this.disCard > 10) {
            Rect rect = new Rect(0, 0, origin.cols() - this.disCard, origin.rows());
            origin = new Mat(origin, rect);
        }
        // This bitmap becomes the new reference image for its direction when it differs from the
        // last one.
        Bitmap newBitmap = MatBitmapConverter.toBitmapRgb565(origin);
        // The mask as a bitmap, which cropOverlap searches for second-row edges.
        Bitmap bitmapNew = MatBitmapConverter.toBitmapRgb565(result);

        double maxS = 0;
        // Crops 10 pixels wide or narrower are dropped without any comparison.
        if (newBitmap.getWidth() > 10) {
            if (direction.equals("left")) {
                // The first crop for a direction is only stored. maxS stays 0, so it is not
                // queued.
                if (this.lastLeft == null) {
                    this.lastLeft = newBitmap;
                    this.leftNCount = 0;
                } else {
                    maxS = this.imageMatcher.similarityExact(newBitmap, this.lastLeft);
                    // Crops with a similarity between 0.80 and maxCompensate still pass the
                    // queuing check below, with the counter reset.
                    if (maxS < this.maxCompensate) {
                        this.lastLeft = newBitmap;
                        this.leftNCount = 0;
                    } else {
                        this.leftNCount++;
                    }
                }
            }

            if (direction.equals("right")) {
                if (this.lastRight == null) {
                    this.lastRight = newBitmap;
                    this.rightNCount = 0;
                } else {
                    maxS = this.imageMatcher.similarityExact(newBitmap, this.lastRight);
                    if (maxS < this.maxCompensate) {
                        this.lastRight = newBitmap;
                        this.rightNCount = 0;
                    } else {
                        this.rightNCount++;
                    }
                }
            }

            if (direction.equals("pop")) {
                if (this.lastPop == null) {
                    this.lastPop = newBitmap;
                    this.popNCount = 0;
                } else {
                    maxS = this.imageMatcher.similarityExact(newBitmap, this.lastPop);
                    if (maxS < this.maxCompensate) {
                        this.lastPop = newBitmap;
                        this.popNCount = 0;
                    } else {
                        this.popNCount++;
                    }
                }
            }

            // 与上次图像相似度大于0.8时才处理
            if (maxS > 0.80) {
                // 出牌区域：重叠、分栏
                Bitmap bitmapNew2 = null;

                // Height the crop must exceed to count as two rows: playMinHeight plus 5, scaled.
                // Example: 100 at scale 1.5 gives 157.
                int h = (int) ((this.playMinHeight + 5) * this.scale);
                // This game uses the height without the 5-pixel margin.
                if (this.gameName.contains("Child_Wzcy")) {
                    h = (int) (this.playMinHeight * this.scale);
                }

                // 处理后的图像
                bitmapNew2 = cropOverlap(newBitmap, h, this.typeRight, bitmapNew, this.disCard);
                if (bitmapNew2 != null) {
                    // Repeats 1 to 29 are still queued, and from the 30th identical crop on
                    // nothing is queued for that side.
                    if (direction.equals("left") && this.leftNCount < 30) {
                        // Offered first, then notify is called under the queue's monitor so a
                        // consumer waiting on the queue wakes.
                        leftQueue.offer(bitmapNew2);
                        synchronized (leftQueue) {
                            leftQueue.notify();
                        }
                    }
                    if (direction.equals("right") && this.rightNCount < 30) {
                        rightQueue.offer(bitmapNew2);
                        synchronized (rightQueue) {
                            rightQueue.notify();
                        }
                    }

                    if (direction.equals("pop") && this.popNCount < 30) {
                        popQueue.offer(bitmapNew2);
                        synchronized (popQueue) {
                            popQueue.notify();
                        }
                    }
                } else {
                    System.out.println("出牌为空");
                }
            }
            // The mask bitmap is freed here, while newBitmap may still be kept as the last image.
            bitmapNew.recycle();
        }

    }

    // 根据轮廓找牌（originc为掩码，origin为原图）
    public void findCards(Mat originc, Mat origin, String direction) {
        try {
            long startTime = System.currentTimeMillis();

            List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
            Mat hierarchy = new Mat();

            // RETR_EXTERNAL keeps only outer contours, so marks inside a card do not produce extra
            // shapes.
            Imgproc.findContours(originc, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.size() > 0) {
                Mat contour;
                double cw, ch, cx, cy;
                Moments contourRect;
                Rect br;
                int i = 0;
                // i is raised before use, so i - 1 always indexes the current contour for
                // boundingRect and drawContours.
                for (Iterator<MatOfPoint> iterator = contours.iterator(); iterator.hasNext(); ) {
                    contour = iterator.next();
                    i++;
                    contourRect = Imgproc.moments(contour);
                    // m00 is the contour's area. The fixed 1300 threshold is not scaled.
                    if (contourRect.m00 > 1300) {
                        cw = contourRect.m01;
                        ch = contourRect.m00;
                        cx = contourRect.m10;
                        cy = contourRect.m00;

                        boolean cri = false;
                        br = Imgproc.boundingRect(contours.get(i - 1));// 获得轮廓对应的边界框
                        // Both branches need a box wider than 50 times scale, taller than 65 times
                        // scale and narrower than the region. Only this game also accepts a height
                        // equal to the region's height.
                        if (gameName.contains("Child_Hlmj")) {
                            if (br.width > scale * 50 && br.height > scale * 65 && br.width < originc.cols() && br.height <= originc.rows()) {
                                cri = true;
                            }
                        } else {
                            if (br.width > scale * 50 && br.height > scale * 65 && br.width < originc.cols() && br.height < originc.rows()) {
                                cri = true;
                            }
                        }

                        if (cri) {
                            // cri2 is the minimum size from outArea[4] and outArea[5], and lowCard
                            // is the maximum height from outArea[7], all scaled.
                            boolean cri2 = br.width > regionConfig.getOutArea()[4] * scale && br.height > regionConfig.getOutArea()[5] * scale;
                            boolean lowCard = br.height < regionConfig.getOutArea()[7] * scale;
                            // originc.cols() is an int divided by a float, so a leftEdgeRatio of 0
                            // yields Infinity or NaN. wideCard is then always false rather than
                            // throwing.
                            boolean wideCard = br.width > (originc.cols() / leftEdgeRatio) && br.height > playMinHeight * scale;

                            // The default crop trims backWard times scale rows at the top and 1
                            // times scale columns at the left.
                            int tophh = (int) (backWard * scale);
                            int left = (int) (1 * scale);
                            int width = br.width - left;
                            if (gameName.contains("Child_Hlmj")) {
                                // For tall right-side cards in this game, the left and top offsets
                                // are found by scanning the mask at two-thirds of the box's
                                // bottom, but only where that pixel is not white.
                                if (br.height > scale * 104 && direction.contains("right")) {
                                    Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(originc);
                                    int y_1 = (int) ((br.y + br.height) / 1.5);
                                    if (!pixelScanner.isPixelMatch(bitmap, 16777215, br.x, y_1)) {
                                        int left1 = pixelScanner.findFirstColumn(bitmap, y_1);
                                        if (left1 > br.x) {
                                            left = left1 - br.x;
                                            width = br.x + br.width - left1;
                                        }
                                        int tophh1 = pixelScanner.findFirstRow(bitmap, br.x + br.width - disCard);
                                        if (tophh1 > br.y) {
                                            tophh = tophh1 - br.y;
                                        }
                                        Log.e("RIGHTS", "x1=" + br.x + ",x2=" + left + ",x3=" + left1 + "y1=" + br.y + ",y2=" + tophh + ",y3=" + tophh1);
                                    }
                                }
                            } else {
                                // Other games accept a box that meets the minimum and stays low,
                                // or one that is wide and taller than playMinHeight.
                                cri2 = (cri2 && lowCard) || wideCard;// 宽高的判定规则
                            }

                            if (cri2) {
                                // The contour is filled into the mask view, which is part of the
                                // full mask, so the mask crop is solid inside the card.
                                Imgproc.drawContours(originc, contours, i - 1, new Scalar(255, 255, 255), Imgproc.FILLED);// 填充
                                // Example: br.x 10 and width 80 at scale 1.5 give left 1 and width
                                // 79, so the crop starts at column 11.
                                Rect cropRect = new Rect(br.x + left, br.y + tophh, width, br.height - tophh);
                                Mat bmp3 = new Mat(origin, cropRect);
                                offerResult(bmp3, direction, new Mat(originc, cropRect));
                                bmp3.release();
                            }
                        }
                    }
                }
            }

            // Releases the region views the caller passed in, which the caller releases again.
            origin.release();
            hierarchy.release();
            originc.release();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 横屏
    public void setLandscape(boolean l) {
        landscape = l;
        Log.e(logTag, "isLandscape=" + l);
    }

    private float outAreaX = 0, outAreaY = 0, outAreaW = 0, outAreaH = 0;// 出牌区域比例（x、y、w、h）

    @Override
    public void run() {
        // The thread name gets the thread id, so each instance can be told apart in logs.
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

        try {
            while (landscape) {
                long currentTimeMillis = System.currentTimeMillis();
                // The sleep runs on every pass, even when the queue is empty, which caps the rate
                // at about 25 frames a second.
                Thread.sleep(39);
                if (scale != 0) {
                    // The size is checked again inside the lock, because another thread may empty
                    // the queue between the two checks.
                    if (outQueue.size() > 0) {
                        // 同步锁（竞争访问队列时保持了原子性）
                        synchronized (outQueue) {
                            if (outQueue.size() > 0) {
                                // The frame is peeked, processed and only then polled, so it
                                // leaves the queue only after processing ends.
                                Bitmap img = outQueue.peek();
                                processFrame(img, outAreaY, outAreaH, outAreaX, outAreaW, "out");
                                outQueue.poll();
                                this.resultWriter.recycleBitmap(img);// 回收
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + scale + "," + regionConfig.getOutArea()[1] + "," + regionConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            // An interrupt during the sleep ends the loop through this catch.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }

}
