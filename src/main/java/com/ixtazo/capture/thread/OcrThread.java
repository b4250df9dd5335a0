package com.ixtazo.capture.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.CardOcr;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * 从截图队列中取出图片并识别牌面
 */
public class OcrThread implements Runnable {
    private Service service;// 当前服务
    private String threadName="图片识别线程";
    private CardOcr recognizer=null;//字库识别
    private GameServiceBridge resultHandler;//游戏控制器
    private String serviceName="";//子类名称
    private boolean landscape=false;//是否为横屏
    private int phoneType=0;//手机型号
    /**
     * These queues are static, so every OcrThread instance drains the same shared BitmapQueues.
     */
    private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;//自己
    private static Queue<Bitmap> nbQueue = BitmapQueues.nbBitmaps;//NB类型对家手牌
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;//左家
    private static Queue<Bitmap> rightQueue= BitmapQueues.rightQueue;//右家
    private static Queue<Bitmap> popQueue= BitmapQueues.popQueue;//对家
    
    /**
     * Defaults for any service the constructor does not match: threshold 160, scale 4, mode 1,
     * char width 43.
     */
    private int binThreshold=160;//二值化阀值
    private int binThreshold2=160;//二值化阀值
    private double scaleFactor=4;//缩放倍数
    private int ocrMode=1;//识别模式
    private int charWidth=43;//字符宽度
    private double matchRatio=0.85d;

    public OcrThread(Context context,Service service) {
        serviceName=ServiceStopper2.getContextSimpleName(context);

        String ocrType="djl_new_jj";
        //根据游戏服务设置字库和识别参数
        if(serviceName.equals("Child_HnPdkService")) {
            ocrType="num";//数字
            binThreshold=170;
            binThreshold2=170;
            scaleFactor=1;
        }else if (serviceName.equals("Child_TyDdzService")){
            scaleFactor=2;
            ocrType="djl_new_wx";
        }else if (serviceName.equals("Child_WxJjDdzService")) {
            charWidth=22;
            scaleFactor=2;
        }else if (serviceName.equals("child_QqHlddzService")) {
            scaleFactor=2;
            charWidth=26;
            binThreshold=165;
            binThreshold2=165;
            ocrType="djl_new_jj";
        }else if (serviceName.equals("ChildWxhlDdzService")) {
            binThreshold=165;
            binThreshold2=150;
        }else if (serviceName.equals("Child_XlDdzService") || serviceName.equals("Child_XlPdkService")) {
            scaleFactor=2;
            ocrType="djl_new_wx";
            binThreshold=190;
            binThreshold2=190;
        }else if (serviceName.equals("Child_TtDdzService")){
            ocrType="djl_new_ttddz";
            scaleFactor=3.0;
            binThreshold=170;
            binThreshold2=170;
        }else if (serviceName.equals("Child_WlDdzService")){
            binThreshold=160;
            ocrMode=4;
            binThreshold2=160;
        }else if (serviceName.equals("Child_TcyPdkService")){
            ocrType="djl_new_gg";
            ocrMode=3;
        }else if (serviceName.equals("Child_TcyDdzService")){
            ocrType="djl_new_gg";
            binThreshold=140;
            binThreshold2=140;
            ocrMode=3;
        }else if (serviceName.equals("Child_WxTtDdzService")){
            ocrType="djl_new_ttddz";
            scaleFactor=3.0;
            binThreshold=150;
            binThreshold2=160;
        }else if (serviceName.contains("Child_GgDdz")){
            ocrType="djl_new_gg";
            binThreshold=140;
            binThreshold2=140;
        }else if (serviceName.contains("Child_GgPdk")){
            ocrType="djl_new_gg";
            binThreshold=135;
            binThreshold2=135;
            scaleFactor=2;
        }else if (serviceName.contains("Child_DlPdk")){
            scaleFactor=2;
            ocrMode=15;
        }else if (serviceName.contains("PdkService")){//跑得快
            scaleFactor=2;
        }else {
            ocrType="djl_new_jj";
        }
        recognizer=new CardOcr(ocrType,context);

        resultHandler=new GameServiceBridge(context,service);
        this.service=service;
        phoneType=PhoneTypeUtil.getPhoneType(context);
        Log.e(threadName, "当前手机为="+phoneType+",biny="+binThreshold+",ocr="+ocrType+","+serviceName+","+charWidth);
    }
    public void setLandscape(boolean isLandscape){
        landscape=isLandscape;
        Log.e(threadName, "isLandscape="+isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());
        try {
            // The loop only runs while landscape is true; if it is false when run() starts, the
            // thread returns at once, and clearing it ends the loop after the current pass.
            while (landscape) {
                final long time = System.currentTimeMillis();
                Thread.sleep(35);

                //取出牌组
                if (selfQueue.size() > 0) {
                    synchronized (selfQueue) {
                        if (selfQueue.size() > 0) {
                            // The bitmap stays at the head while it is recognised and is removed
                            // only afterwards, then recycled only after it has left the queue.
                            Bitmap bitmap = selfQueue.peek();
                            try {
                                recognizeSelfCards(bitmap);
                            } catch (Exception e) {
                                Log.e(threadName, "ThreadOcr："+e);
                            }
                            selfQueue.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }
                // NB牌对家手牌
                if (nbQueue.size() > 0) {
                    synchronized (nbQueue) {
                        if (nbQueue.size() > 0) {
                            Bitmap bitmap = nbQueue.peek();
                            try {
                                recognizeOpponentHand(bitmap);
                            } catch (Exception e) {
                                Log.e(threadName, "ThreadOcr："+e);
                            }
                            nbQueue.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }
                //取出左边牌组
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            try {
                                recognizeCards(bitmap,"left");
                            } catch (Exception e) {
                                Log.e(threadName, "ThreadOcr："+e);
                            }
                            leftQueue.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }
                //取出右边牌组
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            try {
                                recognizeCards(bitmap,"right");
                            } catch (Exception e) {
                                Log.e(threadName, "ThreadOcr："+e);
                            }
                            rightQueue.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }
                //取出对家牌组
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            try {
                                recognizeCards(bitmap,"pop");
                            } catch (Exception e) {
                                Log.e(threadName, "ThreadOcr："+e);
                            }
                            popQueue.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception outside recognition of a single bitmap, such as an interruption,
            // ends the whole loop.
            System.out.println("ThreadOcr："+ex);
            ex.printStackTrace();
        }
    }

    /********
     * 识别左右和出牌
     * @param bitmap 图片
     * @param who left right pop
     */
    private void recognizeCards(Bitmap bitmap,String who) {
        String result="";
        if (serviceName.contains("Child_GgPdk")){
            // This path passes a fixed width of 43 instead of charWidth.
            result=recognizer.recognizeOutCard(bitmap,who,binThreshold,43,20,0,scaleFactor,ocrMode);
        } else{
            if(serviceName.contains("Child_WxTtDdzService")){
                result=recognizer.recognizeCard(bitmap,who,150,charWidth,20,0,scaleFactor,ocrMode);
            }else {
                result=recognizer.recognizeCard(bitmap,who,binThreshold,charWidth,20,0,scaleFactor,ocrMode);
            }
        }

        // Empty results and results of 17 characters or more are dropped without dispatch.
        if(result.length()>0 && result.length()<17){
            if(serviceName.equals("Child_WlDdzService")){//将338、383牌变成333牌
                if(result.contains("38") || result.contains("83")){
                    result=result.replace("338","333").replace("383","333");
                }
            }
            if(serviceName.equals("Child_WlDdzService")){//将QJE、JEJ牌变成EE牌
                if(result.equals("QJE") || result.equals("JEJ")){
                    result="EE";
                }
            }
            if(serviceName.equals("child_QqHlddzService")) {
                // n1 is how many whole characters fit in the image, e.g. width 70 with charWidth
                // 26 gives 2, so a result containing "EE" is cut to its first two characters.
                int n1=bitmap.getWidth()/charWidth;
                if(n1<2){//最多显示1个
                    result=result.substring(0,1);
                }else if(result.contains("EE") && n1<3){//最多显示2个
                    result=result.substring(0,2);
                }
            }
            //这些服务的EE按发牌方法处理
            boolean dealFirst=false;
            if(serviceName.equals("Child_JjDdzService")
                    || serviceName.equals("Child_JjgameDdzService")
                    || serviceName.equals("ChildHlDdzService")
                    || serviceName.equals("ChildErDdzService")
                    || serviceName.equals("ChildSdDdzService")
                    || serviceName.equals("ChildLzDdzService")){
                dealFirst=true;
            }
            // For the services listed above, "EE" is sent as deal text; every other result goes
            // out as play text, by a route chosen by phoneType.
            if(result.equals("EE") && dealFirst){
                resultHandler.dispatchDealText(who,result);
            }else {
                if(phoneType>0){
                    resultHandler.forwardPlayText(who,result);
                }else{
                    resultHandler.dispatchPlayTextWithKey(who,result);
                }
            }
        }
    }

    /*********
     * 插入对家手牌
     *********/
    private void recognizeOpponentHand(Bitmap iamgeFull) {
        String result="";
        if(serviceName.equals("Child_NbMkService")){
            // Only Child_NbMkService is recognised here; other services still have their NB queue
            // drained and recycled with nothing dispatched.
            result=recognizer.recognizeSpaceCard(iamgeFull,"sp_nb_pop", binThreshold, 30, 33, 3, scaleFactor, ocrMode);
            // Only a result of exactly 27 characters is accepted, and it is dispatched under
            // "self".
            if(result.length()==27 && serviceName.equals("Child_NbMkService")){
                resultHandler.dispatchMkText("self",result);
                System.out.println("双扣对家手牌："+result);
            }
        }
    }

    /********* 插入识别自己的手牌 *********/
    private void recognizeSelfCards(Bitmap bitmap) {
        if (bitmap != null) {
            String result = "";
            if (serviceName.equals("ChildSdDdzService") || serviceName.equals("ChildLzDdzService")) {
                // The last argument scales with screen density, e.g. density 2.0 gives 1920 here
                // and 2200 in the next branch.
                result=recognizer.recognizeCardWithFlash(bitmap,"sp",binThreshold,35,20,3,scaleFactor,ocrMode,(int)(960.0*MyApp.density));
            }else if(serviceName.equals("Child_JjDdzService") || serviceName.equals("Child_JjgameDdzService") || serviceName.equals("ChildHlDdzService")) {
                result=recognizer.recognizeCardWithFlash(bitmap,"sp",binThreshold,35,20,3,scaleFactor,ocrMode,(int)(1100.0*MyApp.density));
            }else{
                result=recognizer.recognizeSpaceCard(bitmap,"sp", binThreshold, 35, 20, 3, scaleFactor, ocrMode);
            }

            // Only results of 11 to 20 characters reach the dispatcher.
            if (result.length() > 10 && result.length() < 21) {
                if (serviceName.equals("Child_TtDdzService")) {
                    if (result.length() > 1) {
                        result = TextSimilarity.toCards(result);
                    }
                }
                if (result.length() > 0) {
                    resultHandler.dispatchPlayText("self", result);
                }
            }
        }
    }
}
