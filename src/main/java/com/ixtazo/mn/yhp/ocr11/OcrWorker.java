package com.ixtazo.mn.yhp.ocr11;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.TessDataChecker;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr7.CardOcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

//-----------------------------------------------------------------------
// 卡牌识别线程类，自身、左、右及出牌图片队列识别
//-----------------------------------------------------------------------
public class OcrWorker implements Runnable {

    /**
     * The hand crops the hand reader (CardScanner, a DdzRecognizer) caches, not the raw frames.
     */
    private static Queue<Bitmap> spQueue = BitmapQueues.selfQueue;  // 用于缓存自身图像
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;  // 用于缓存左侧玩家图像
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;  // 用于缓存右侧玩家图像
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;  // 用于缓存出牌图像

    private String threadLabel = "图片识别线程";  // 线程标识名称

    private CardOcrEngine ocrEngine = null;

    // 游戏名称
    private String gameName = "";

    // 游戏横竖屏
    private boolean landscape = false;
    // 手机类型
    private int deviceType = 0;

    // 左右玩家及出牌识别的阀值
    private int templateWidth = 160;
    // 自身手牌识别的二值化阀值
    private int binaryLevel = 160;

    // 图片放大倍数
    private double ocrScale = 4;

    // OCR 执行模式 、步骤
    private int ocrMode = 1;
    private int ocrStep = 1;
    // 左右玩家及出牌识别参数
    private int ocrTimeoutLimit = 30;

    // sp图片识别匹配阀值
    private double matchThreshold = 0.85;

    private double lastScale = 0;
    private int scaleCounter = 0;

    // 自身手牌识别参数
    private int sleepMillis = 35;

    private Service service;
    // OCR接口类
    private CardRecognizer resultSender;
    // 按图片宽度区分阀值的界限
    private int widthBonus = 0;
    //--------------------------------------------------------------------------
    // 初始化设置OCR检测类别
    // Context context
    //--------------------------------------------------------------------------
    public OcrWorker(Context context, Service service) {
        // 继承游戏名称
        gameName = ServiceStopper2.getContextSimpleName(context);
        this.service=service;
        String ocrMap = "djl_new_jj";

        try {
            if (gameName.contains("Child_bflnyxDdzErService")) {
                binaryLevel = 120;
                templateWidth = 150;
                ocrTimeoutLimit = 36;
            }

            else if (gameName.contains("Child_bflnyxDdz")) {
                binaryLevel = 130;
                templateWidth = 150;
                ocrTimeoutLimit = 25;
            }

            else if (gameName.contains("Child_BfDdzService")) {
                ocrMap = "djl_new_bf_ddzsr";
                binaryLevel = 180;
                templateWidth = 160;
                ocrTimeoutLimit = 22;
            }

            else if (gameName.contains("Child_BfedyDdzEr")) {
                templateWidth = 140;
                binaryLevel = 170;
                ocrMap = "djl_new_bfedy";
            }

            else if (gameName.contains("Child_BfedyDdz3Service")) {
                templateWidth = 170;
                binaryLevel = 160;
                // This reads MyApp.virtualHeight at construction, so it stays 0 if no size has
                // been configured yet. At 1.5 it gives 90.
                widthBonus = (int) (60 * MyApp.scale);
            }


            else if (gameName.contains("Child_BfedyDdz")) {
                templateWidth = 140;
                binaryLevel = 170;
                ocrMap = "djl_new_bfedy";
            }

            else if (gameName.contains("Child_Xlsxmj_Ddz")) {
                ocrMode = 2;
                binaryLevel = 150;
                ocrMap = "djl_new_zjyxdt";

            }

            else if (gameName.contains("Child_Bfedy2Ddz")) {
                binaryLevel = 170;
                templateWidth = 140;
            }

            else if (gameName.contains("Child_BfedyEdyService")) {
                templateWidth = 140;
                binaryLevel = 170;
                ocrMap = "djl_new_bfedy";
            }

            // 确认文件
            TessDataChecker.ensureTessData(ocrMap, context);
            // 指定OCR字典语言
            ocrEngine = new CardOcrEngine(ocrMap, context);
            //初始化结果发送
            resultSender = new CardRecognizer(context, service);

            // 初始化定义手机类别
            deviceType = PhoneTypeUtil.getPhoneType(context);
            // 输出日志
            Log.e(threadLabel, "当前手机为=" + deviceType + ","+"biny="+binaryLevel
                    +","+"ocr="+ocrMap+","+gameName+","+ocrTimeoutLimit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 根据图片宽度选择识别阀值
    private int pickWidthThreshold(int width){

        int widthBinder = templateWidth;
        // Only this game picks a threshold by width: wider than widthBonus gives 140, otherwise
        // 180. All other games use templateWidth.
        if(gameName.contains("Child_BfedyDdzService"))
        {
            if(width > widthBonus) {
                widthBinder = 140;
            }
            else {
                widthBinder = 180;
            }
        }

        return widthBinder;
    }

    //--------------------------------------------------------------------------
    // 图像中指定区域的图片，调用 CardOcrEngine 类的 recognizeSp
    // 自身手牌识别
    // Bitmap bitmap ： 识别图片
    // --------------------------------------------------------------------------
    private void recognizeSelfText(Bitmap bitmap) {

        Boolean resultOk = false;

        if(bitmap != null) {
            // 识别自身图片图像
            String ocrResult = ocrEngine.recognizeSp(bitmap, "sp",
                    binaryLevel, sleepMillis, 20,
                    3, ocrScale, ocrMode, scaleCounter);

            // 结果长度、内容有效时发送
            if (ocrResult.length() > 12 && ocrResult.length() < 21 && CardCodes.isValidSequence(ocrResult) && ocrResult.length() > 10
                    && (ocrResult.length() >= 15 || gameName.contains("Sd") || gameName.contains("Lz")) ? true : resultOk) {
                // 返回自己的结果，并发送通知到手牌提示框
                resultSender.dispatchResult("self", ocrResult);
            }
        }
    }

    //--------------------------------------------------------------------------
    // 图像中指定区域的图片，调用 CardOcrEngine 类的 recognize
    // 左侧、右侧玩家传出牌点识别
    // Bitmap sub ： 识别图片、String pos ： 左侧/右侧/出牌位置标志
    // --------------------------------------------------------------------------
    private void recognizeOcr(Bitmap sub, String pos) {
        if(sub == null)
            return;

        // 卡牌图片识别传出的结果
        String result = ocrEngine.recognize(sub, pos,
                pickWidthThreshold(sub.getWidth()),
                ocrTimeoutLimit, 20, 0, ocrScale, ocrStep);

        // Results of 1 to 20 characters are kept; an empty result sends nothing.
        if (result.length() > 0 && result.length() < 21) {
            // 返回识别后的结果是否有效
            Boolean resOk = CardCodes.isValidSequence(result);

            if (resOk && result.length() < 21) {
                // 按手机类型选择发送方式
                if(deviceType > 0)
                {
                    resultSender.forwardData(pos, result);
                }
                else
                {
                    resultSender.dispatchData(pos, result);
                }
            }
        }
    }

    // 设置是否为横屏
    public void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
        Log.e(threadLabel, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {

        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());

        try {
            // The try wraps the whole loop, so any exception, including an interrupt during sleep,
            // ends this thread.
            while (landscape)// 当线程为横屏状态下
            {
                System.currentTimeMillis();
                // 每次循环间隔35毫秒
                Thread.sleep(35);

                // 首次记录虚拟高度
                if(lastScale == 0)
                    lastScale = MyApp.scale;

                // 取出手牌图像
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        // Peek, read, poll and recycle all happen under the queue lock, and the
                        // bitmap is recycled only after it leaves the queue.
                        if (spQueue.size() > 0) {
                            Bitmap bitmap = spQueue.peek();

                            // 识别自身数字
                            if(bitmap.getWidth() > 500) {
                                // 调用识别方法
                                recognizeSelfText(bitmap);
                            }

                            spQueue.poll();
                            // 回收Bitmap
                            resultSender.recycleBitmap(bitmap);
                        }
                    }
                }

                // 左侧玩家
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            // 识别OCR
                            recognizeOcr(bitmap, "left");
                            leftQueue.poll();
                            // 回收Bitmap
                            resultSender.recycleBitmap(bitmap);
                        }
                    }
                }

                // 右侧玩家
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            // 识别OCR
                            recognizeOcr(bitmap, "right");
                            rightQueue.poll();
                            // 回收Bitmap
                            resultSender.recycleBitmap(bitmap);
                        }
                    }
                }

                // 出牌图像
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            // 识别OCR
                            recognizeOcr(bitmap, "pop");
                            popQueue.poll();
                            // 回收Bitmap
                            resultSender.recycleBitmap(bitmap);

                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }
}
