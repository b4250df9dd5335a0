/*
 * Pulls captured frames from a shared queue on a background loop, crops the played-card area,
 * turns it into a mask with native HSV routines and looks for card-shaped contours in up to four
 * configured sub-regions named left, right, pop and popr. Each card crop is compared with the last
 * crop kept for the same region, and while a region stays nearly unchanged for a few frames, an
 * image joining its first and second card rows goes onto that region's output queue. setParams
 * must be called before frames are handled, since run skips work while scale is zero.
 * setLandscape(true) must also be set before run starts, or the loop exits at once.
 */
package com.ixtazo.mn.yhp.capture9;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.cardmodel.CardBean;
import com.ixtazo.mn.yhp.cardmodel.CardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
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

public class OutRegionReader implements  Runnable{
    /**
     * Input frames. run takes the head of this queue under a lock on the queue object.
     */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
    /**
     * Output queues for the four regions, filled only by collectSample once a region has been
     * stable for a short run of frames.
     */
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> poprQueue = BitmapQueues.poprQueue;
    /**
     * Set by setParams and null before it; elements 0 to 6 are passed to the native thresholding
     * calls.
     */
    private int[] hsvParams;
    /**
     * Only elements 0 and 3 are read here, as the x offset and width of an extra crop used when
     * screenType is 1.
     */
    protected int[] cropBounds = new int[4];
    private CopencvUtil imageProcessor;
    private String logTag = "截取出牌区域线程",serviceName="";
    private BitmapEdgeScanner bitmapUtil;
    private boolean landscape = false;
    private ImageComparator comparer = new ImageComparator();
    private CardBean regionParams = new CardBean();
    /**
     * Multiplier applied to every pixel threshold in this class; it stays zero until setParams,
     * and run idles while it is zero.
     */
    private double scale = 0;
    private float valX = 0,valXW = 0,valY = 0,valYH = 0,minW = 0,secondRowMinW = 0,rowW=0,rowH = 0,r=0;
    /**
     * rh is the first-row height in pixels and rt the height of the extra strip, both filled in by
     * setParams.
     */
    private int rh = 0,rt = 0;
    private float cuts = 0;
    /**
     * Similarity at or above this counts as "unchanged" and advances a region's stable counter.
     */
    private double val = 0.9999;
    /**
     * keyColor is the colour the edge scanner looks for when locating the second row; rgt is a
     * right-side trim in pixels.
     */
    private int keyColor = 0xE6E4E3,rgt=0;
    /**
     * Each region keeps its last reference crop and a count of consecutive near-identical frames
     * since that reference was taken.
     */
    private Bitmap lastLeftBitmap = null;
    private int leftIndex = 0;
    private Bitmap lastRightBitmap = null;
    private int rightIndex = 0;
    private Bitmap lastPopBitmap = null;
    private int popIndex = 0;
    private Bitmap lastPoprBitmap = null;
    private int poprIndex = 0;
    private boolean useFlag = false;
    private int hmin = 0;
    private int screenType = 0;
    /**
     * Reads screenType from preferences and chooses keyColor from the simple name of the running
     * service.
     */
    public OutRegionReader(Context context,Service service) {
        screenType = UpdatePrefs.getOpenBlack(context);
        this.imageProcessor = new CopencvUtil();
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.bitmapUtil = new BitmapEdgeScanner();
        if (serviceName.equals("Child_TtDdzService")){
            this.keyColor = 0xEBEBEB;
        }
    }

    /**
     * 截取第一排牌区域，并拼接第二排区域
     * */
    private Bitmap mergeCropped(Bitmap imgBmp, int cutH,int keyColor,Bitmap outBmp,int colorR) {
        // The first row is always the top rh rows of the crop, less two columns at the right; if
        // this crop is null, the method returns null without trying a second row.
        Bitmap newBitmap = bitmapUtil.cropRect(imgBmp, 0,0, imgBmp.getWidth()-2,rh);
        if(newBitmap!=null){
            try {
                // A second row is looked for only when the crop is taller than cutH and wider than
                // seven times the scaled second-row width.
                boolean isGt = imgBmp.getHeight()>cutH && imgBmp.getWidth() > secondRowMinW*scale*7;
                if(isGt){
                    // k is the scaled row offset; the edge scans run on the mask bitmap at that
                    // offset to find where the key colour starts and ends.
                    int k = (int) (cuts*scale);
                    int x1 = bitmapUtil.findLeftEdge(outBmp, keyColor,k);
                    int x2 = bitmapUtil.findRightEdge(outBmp, keyColor,k);
                    int rightCut = 0;
                    // Some services override the scanned left edge, and one also takes the full
                    // first-row width as the right edge; the rest trim colorR from the right.
                    if(serviceName.contains("Child_Wl")|| serviceName.contains("Child_JxqpPy")){
                        x1 = 1;
                        rightCut = colorR;
                    }else if(serviceName.contains("Child_Wzcy")){
                        x1 = 1;
                        x2 = newBitmap.getWidth();
                    }else{
                        rightCut = colorR;
                    }
                    System.out.println("第二排："+x1+","+x2+","+k + ",imgw="+imgBmp.getWidth()+",ingh="+imgBmp.getHeight()+
                            ",h="+rh);
                    if(x1>=0 && x2!=0 && (x2-x1)>(int) (secondRowMinW*scale)){
                        // Example: x1=10, x2=400, rightCut=20 gives W=382; since W-x1=372 is not
                        // negative, x2 becomes 382.
                        int W = x2-rightCut+2;
                        x2 = W - x1 < 0 ? (x2-2) : W;
                        int H = imgBmp.getHeight() - (rh+k);
                        if(x2 - x1>0 && H>0){
                            Bitmap subnBP = bitmapUtil.cropRect(imgBmp, x1, k, x2, rh+k);
                            // The second row is placed beside the first, so consumers get a single
                            // strip; the temporary piece is recycled at once.
                            newBitmap = comparer.concatHorizontal(newBitmap, subnBP);
                            comparer.recycleBitmap(subnBP);
                        }
                    }
                }else{
                    // When no second row qualifies, a strip reaching from 3*scale above the first
                    // row's bottom down to rh+rt is appended instead, but only if rt exceeds 1.
                    if(rt>1){
                        Bitmap subnBP = bitmapUtil.cropRect(imgBmp, 0, rh-(int)(scale*3), imgBmp.getWidth(), rh+rt);
                        newBitmap = comparer.concatHorizontal(newBitmap, subnBP);
                        comparer.recycleBitmap(subnBP);
                    }
                }
            }catch (Exception e){
                // Any failure here still returns whatever strip was built so far.
                e.printStackTrace();
            }
        }
        return newBitmap;
    }

    private void cropRegion(String name,Mat matGrray,Mat mats,int x,int y,int w,int h){
        // Both mats are views of the same rectangle of the full mask and colour images, so the
        // contours found in the mask line up with the colour pixels.
        Rect btRect = new Rect(x, y, w, h);
        Mat t = new Mat(matGrray,btRect);
        Mat s = new Mat(mats,btRect);
        scanContours(t,s,name);
        t.release();
        s.release();
    }

    /**
     * 对出牌区域做HSV处理，并按左、右、pop、popr区域分别检测
     * */
    public void processOutFrame(Bitmap imgBmp,float top,float bottom,float left,float right,String nm){
        long tim = System.currentTimeMillis();
        Bitmap m = imgBmp;
        // When screenType is 1, a horizontal slice is cut first using cropBounds; the ratio crop
        // below then works on that slice.
        if(screenType == 1){
            if(cropBounds[0]>0 || MyApp.valuesX[2]>0){
                m = bitmapUtil.cropRectSafe(imgBmp,cropBounds[0],0,cropBounds[3],imgBmp.getHeight());
            }
        }
        Bitmap imgR = bitmapUtil.cropByRatioAlt(m,left,top,right,bottom);
        Mat matUnGrray = MatBitmapConverter.toMat(imgR);
        Mat matGrray = new Mat();
        // Only the "out" name runs thresholding; for any other name matGrray stays empty and the
        // else branch below resets all counters.
        if(nm.equals("out")){
            if(serviceName.contains("Child_Zhongzhi_ZhadanService")){
                imageProcessor.jniImageOutHsvZhadan(matUnGrray.getNativeObjAddr(),matGrray.getNativeObjAddr(),hsvParams[6],1600);
            }else{
                imageProcessor.jniImageOutHsvCom(matUnGrray.getNativeObjAddr(),matGrray.getNativeObjAddr(),hsvParams[0],hsvParams[1],hsvParams[2]
                        ,hsvParams[3],hsvParams[4],hsvParams[5],hsvParams[6],1600);
            }
        }
        // An empty mask resets all four stable counters, so every region must rebuild its run of
        // similar frames.
        if(matGrray.cols() > 0 && matGrray.rows() > 0){
            int mw = matUnGrray.cols();
            int lh = matUnGrray.rows();
            // Each info array holds an enable flag, then divisors for x, y, width and height. A
            // zero x or y divisor means offset 0, and a zero height divisor makes the region reach
            // the bottom; e.g. lh=800, element 2 = 4, element 4 = 0 gives y0=200 and height 600.
            if(regionParams.getBgInfo()[0]==1){
                int x0 = regionParams.getBgInfo()[1] > 0 ?(int)(mw/regionParams.getBgInfo()[1]):0;
                int y0 = regionParams.getBgInfo()[2] > 0 ?(int)(lh/regionParams.getBgInfo()[2]):0;
                int y1 = regionParams.getBgInfo()[4] > 0 ?(int)(lh/regionParams.getBgInfo()[4]):(lh-y0);
                // Example: mw=1200 with element 1 = 4 and element 3 = 2 gives x0=300 and a
                // 600-wide region; x0 plus this width must stay within mw or the submat in cropRegion
                // fails.
                int x1 = (int)(mw/regionParams.getBgInfo()[3]);
                cropRegion("left",matGrray,matUnGrray, x0,y0,x1,y1);
            }
            if(regionParams.getFrameInfo()[0]==1){
                int x0 = regionParams.getFrameInfo()[1] > 0 ?(int)(mw/regionParams.getFrameInfo()[1]):0;
                int y0 = regionParams.getFrameInfo()[2] > 0 ?(int)(lh/regionParams.getFrameInfo()[2]):0;
                int y1 = regionParams.getFrameInfo()[4] > 0 ?(int)(lh/regionParams.getFrameInfo()[4]):(lh-y0);
                int x1 = (int)(mw/regionParams.getFrameInfo()[3]);
                cropRegion("right",matGrray,matUnGrray, x0,y0,x1,y1);
            }
            if(regionParams.getBorderInfo()[0]==1){
                int x0 = regionParams.getBorderInfo()[1] > 0 ?(int)(mw/regionParams.getBorderInfo()[1]):0;
                int y0 = regionParams.getBorderInfo()[2] > 0 ?(int)(lh/regionParams.getBorderInfo()[2]):0;
                int y1 = regionParams.getBorderInfo()[4] > 0 ?(int)(lh/regionParams.getBorderInfo()[4]):(lh-y0);
                int x1 = (int)(mw/regionParams.getBorderInfo()[3]);
                cropRegion("pop",matGrray,matUnGrray, x0,y0,x1,y1);
            }
            if(regionParams.getTitleInfo()[0]==1){
                int x0 = regionParams.getTitleInfo()[1] > 0 ?(int)(mw/regionParams.getTitleInfo()[1]):0;
                int y0 = regionParams.getTitleInfo()[2] > 0 ?(int)(lh/regionParams.getTitleInfo()[2]):0;
                int y1 = regionParams.getTitleInfo()[4] > 0 ?(int)(lh/regionParams.getTitleInfo()[4]):(lh-y0);
                int x1 = (int)(mw/regionParams.getTitleInfo()[3]);
                cropRegion("popr",matGrray,matUnGrray, x0,y0,x1,y1);
            }
        }else{
            leftIndex = 0;
            rightIndex = 0;
            popIndex = 0;
            poprIndex = 0;
        }
        // Frees the ratio crop and both mats; the caller recycles the frame it passed in.
        imgR.recycle();
        matUnGrray.release();
        matGrray.release();
    }

    public void setParams(CardConfig cardConfig) {
        // The config is copied into regionParams first, because every cached value below is read
        // back out of it.
        this.regionParams.applyConfig(cardConfig);
        this.scale = regionParams.getBmpInfo()[2];
        this.hsvParams = regionParams.getOutArrHsv();
        this.valX = regionParams.getOutArea()[0];
        this.valY = regionParams.getOutArea()[1];
        this.valXW = regionParams.getOutArea()[2];
        this.valYH = regionParams.getOutArea()[3];
        this.minW = regionParams.getOutArea()[6];
        this.rowW = regionParams.getTwoOutArea()[1];
        this.r = regionParams.getCardHeight();
        this.rowH = regionParams.getCardScale();
        // Example: card height r=90 and scale 1.5 give rh=135.
        this.rh = (int) (r * scale);
        this.rt = (int) (rowH * scale);
        if(regionParams.getPlayerInfo()[1]==1){
            this.useFlag = true;
        }
        // rgt is scaled here, but hmin stays unscaled; scanContours multiplies hmin by scale
        // itself.
        this.rgt  = (int)(regionParams.getCardInfo()[4]*scale);
        this.hmin = regionParams.getCardInfo()[5];
        this.cuts = regionParams.getTwoOutArea()[2];
    }

    /**
     * 裁掉右侧边框后与上一帧比较，画面稳定时把拼接结果放入对应队列
     * */
    public void collectSample(Mat imgOrg,String nm,Mat imgBmp){
        // The right trim is applied only when more than 10 columns would remain; e.g. 300 columns
        // with rgt=30 leave 270.
        if(this.rgt>0 && (imgOrg.cols() - rgt) > 10){
            Rect rRect = new Rect(0, 0, imgOrg.cols()-rgt, imgOrg.rows());
            Mat near = new Mat(imgOrg,rRect);
            imgOrg = near;
        }
        // The trimmed colour crop becomes the new reference whenever it differs, so it is kept
        // instead of recycled.
        Bitmap nearBmP = MatBitmapConverter.toBitmapRgb565(imgOrg);
        Bitmap insBmp = MatBitmapConverter.toBitmapRgb565(imgBmp);
        double div = 0;
        // Crops 10 pixels wide or narrower are skipped, and their regions keep their counters.
        if(nearBmP.getWidth() > 10){
            if(nm.equals("left")){
                // The first crop of a region only sets the reference with counter 0. After that,
                // similarity below val replaces the reference and resets the counter, and anything
                // else adds one.
                if (lastLeftBitmap!=null){
                    div = comparer.similarityExact(nearBmP,lastLeftBitmap);
                    boolean diff = div < val;
                    if(diff){
                        lastLeftBitmap = nearBmP;
                        leftIndex = 0;
                    }else{
                        leftIndex++;
                    }
                }else{
                    lastLeftBitmap = nearBmP;
                    leftIndex = 0;
                }
            }
            if(nm.equals("right")){
                if (lastRightBitmap!=null){
                    div = comparer.similarityExact(nearBmP,lastRightBitmap);
                    boolean diff = div < val;
                    if(diff){
                        lastRightBitmap = nearBmP;
                        rightIndex = 0;
                    }else{
                        rightIndex++;
                    }
                }else{
                    lastRightBitmap = nearBmP;
                    rightIndex = 0;
                }
            }
            if(nm.equals("pop")){
                if (lastPopBitmap!=null){
                    div = comparer.similarityExact(nearBmP,lastPopBitmap);
                    boolean diff = div < val;
                    if(diff){
                        lastPopBitmap = nearBmP;
                        popIndex = 0;
                    }else{
                        popIndex++;
                    }
                }else{
                    lastPopBitmap = nearBmP;
                    popIndex = 0;
                }
            }
            if(nm.equals("popr")){
                if (lastPoprBitmap!=null){
                    div = comparer.similarityExact(nearBmP,lastPoprBitmap);
                    boolean diff = div < val;
                    if(diff){
                        lastPoprBitmap = nearBmP;
                        poprIndex = 0;
                    }else{
                        poprIndex++;
                    }
                }else{
                    lastPoprBitmap = nearBmP;
                    poprIndex = 0;
                }
            }
            // div stays 0 when a region has no earlier reference or the name matches none of the
            // four, so nothing is queued on that frame.
            if(div>0.80){
                // Height a crop must exceed to have a second row; e.g. rowW=99 and scale 2 give
                // 200.
                int ch =(int)((rowW+1)*scale);
                Bitmap newBmp = mergeCropped(nearBmP, ch, keyColor,insBmp,rgt);
                if(newBmp!=null){
                    if(nm.equals("left")){
                        // Only counters 1 to 9 queue an image, so a stable region is sent at most
                        // nine times until its content changes and the counter resets.
                        if (leftIndex < 10 && leftIndex > 0){
                            leftQueue.offer(newBmp);
                        }
                    }
                    if(nm.equals("right")){
                        if (rightIndex < 10 && rightIndex > 0){
                            rightQueue.offer(newBmp);
                        }
                    }
                    if(nm.equals("pop")){
                        if (popIndex < 10 && popIndex > 0){
                            popQueue.offer(newBmp);
                        }
                    }
                    if(nm.equals("popr")){
                        if (poprIndex < 10 && poprIndex > 0){
                            poprQueue.offer(newBmp);
                        }
                    }
                }
            }
            insBmp.recycle();
        }
    }

    public void scanContours(Mat srcG,Mat srcRGB,String nm){
        try{
            long tim = System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList();
            Mat mat0 = new Mat();
            // Only outer contours are taken, so cards nested inside a larger blob are not found on
            // their own.
            Imgproc.findContours(srcG, contours, mat0, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size()>0){
                int c = 0;
                Iterator it = contours.iterator();
                while (it.hasNext()) {
                    MatOfPoint con = (MatOfPoint)it.next();
                    c++;
                    Moments moments = Imgproc.moments(con);
                    // Contours with moments.m00 of 1300 or less are skipped.
                    if(moments.m00 > 1300){
                        double sx = moments.m01*moments.m00;
                        double sy = moments.m10*moments.m00;
                        // c-1 is the index of the contour now being visited, which drawContours
                        // also needs.
                        Rect rect = Imgproc.boundingRect(contours.get(c-1));
                        // The box must be larger than 50 by 65 scaled pixels, narrower than the
                        // region and no taller than it.
                        boolean rs = rect.width > scale*50 && rect.height > scale*65 && rect.width<srcG.cols() && rect.height<= srcG.rows();
                        if(rs){
                            // ft and rsss check the minimum and maximum sizes from outArea. pp is
                            // a second test for wide blocks that are taller than rowW and wider
                            // than minW.
                            boolean ft = rect.width > regionParams.getOutArea()[4]*scale && rect.height > regionParams.getOutArea()[5]*scale;
                            boolean rsss = rect.height < regionParams.getOutArea()[7]*scale;
                            /**
                             * 减少扣牌区域，缩小图片
                             * */
                            boolean pp = rect.width > minW*scale && rect.height > rowW*scale;
                            int rg = (int)(hmin * scale);
                            int width =(int)(1 * scale);
                            int cc = rect.width - width;
                            // && binds tighter than ||, so either both size bounds hold or pp
                            // alone is enough.
                            if(ft && rsss || pp){
                                // The contour is filled white in the mask before cropping, so the
                                // mask crop handed on is solid inside the card outline.
                                Imgproc.drawContours(srcG, contours,c-1,new Scalar(255, 255, 255), Imgproc.FILLED);
                                // Trims scale pixels from the left and hmin*scale from the top;
                                // e.g. scale 2 and hmin 10 turn (40,30,200,150) into
                                // (42,50,198,130).
                                Rect rect2d = new Rect(rect.x + width, rect.y + rg, cc, rect.height - rg);
                                Mat near = new Mat(srcRGB,rect2d);
                                // The mask crop is what mergeCropped scans for key-colour edges.
                                collectSample(near,nm,new Mat(srcG,rect2d));
                                near.release();
                            }
                        }
                    }
                }
            }
            // Both input views are released here, after all contours have been visited.
            srcRGB.release();
            mat0.release();
            srcG.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The run loop checks this flag on every pass, so setting it false ends the thread after the
     * current frame.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(logTag,"isLandscape="+this.landscape);
    }

    @Override
    public void run() {
        // Names the thread with its id so it can be told apart in logs and dumps.
        Thread.currentThread().setName("ReadOuts"+"_"+Thread.currentThread().getId());
        try {
            while(landscape){
                long tim = System.currentTimeMillis();
                // The 39 ms pause on each pass limits processing to about 25 frames a second.
                Thread.sleep(39);
                if(scale != 0){
                    if(outQueue.size()>0){
                        synchronized (outQueue){
                            // The size is checked again inside the lock, because the queue may
                            // have been emptied between the first check and taking the lock.
                            if(outQueue.size()>0){
                                // The frame is peeked and removed only after processing, and a
                                // failed frame is still removed and recycled, so one bad frame
                                // cannot stall the queue.
                                Bitmap bmp = outQueue.peek();
                                try {
                                    processOutFrame(bmp,valY,valYH,valX,valXW,"out");
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                outQueue.poll();
                                comparer.recycleBitmap(bmp);
                            }
                        }
                    }
                }else {
                    // Logs each pass while setParams has not yet given a nonzero scale.
                    Log.e("没有获取到值","virH="+scale+","+regionParams.getOutArea()[1]+","+regionParams.getServiceName()+"");
                }
            }
        } catch (Exception e) {
            // An exception that reaches this point, such as an interrupt during sleep, ends the
            // loop for good.
            System.out.println("ReadThread："+e);
            e.printStackTrace();
        }
    }

}
