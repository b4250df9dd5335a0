package com.ixtazo.mn.yhp.card.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.ocr5.CardOcr2;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;


public class OcrThread implements Runnable{
    private String logTag="图片识别线程";
    private static Queue<Bitmap> spQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> selfQueue = BitmapQueues.partnerHandFrames;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private ServiceBridge serviceBridge;
    private CardOcr2 ocrEngine = null;
    private String gameName="";
    private boolean landscape=false;
    private Service service;
     private int phoneIndex=0;
    private int recogSize=160;
    private int spSize=160 ;
    private int cropOffset=0;
    private int detectOffset=0;
    private double scaleRatio=4.0;
    private int mode=1;
    private int cardLength=20;
    private int rowSpacing=30;
    private int spHeight=35;
    private int cropWidth=35;
    private int sideMargin=3;
    public OcrThread(Context context, Service sv_) {
        gameName=ServiceStopper2.getContextSimpleName(context);
        String modelName="jjsk";
        service=sv_;
        if(gameName.contains("Child_Bf")){
            cardLength=27;
            modelName="djl_new_bf_gd4";
            rowSpacing=35;
            cropWidth=20;
            recogSize=150;
            scaleRatio=2.0;
        }
        if(gameName.contains("Child_Wx_BfGd")){
            cardLength=27;
            modelName="djl_new_bfgdahwx";
            rowSpacing=35;
            cropWidth=20;
            recogSize=150;
            scaleRatio=2.0;
        }
        else if(gameName.contains("Child_WlGdwxService")){
            cardLength=27;
            modelName="djl_new_jj";
            spSize=150;
            recogSize=150;
        } else if (gameName.contains("Child_qsmj_gdService")) {
            cardLength=27;
            modelName="djl_qsmj_gd3";
            spSize=170;
            recogSize=170;

        }
        this.ocrEngine = new CardOcr2(modelName, context);
        this.serviceBridge = new ServiceBridge(context, service);
        phoneIndex= PhoneTypeUtil.getPhoneType(context);
        Log.e(logTag,"当前手机为="+phoneIndex+",spbiny="+spSize);
    }

    private void recognizeSelf(Bitmap bitmap){
        int widthIndex=spSize;
        String cards="";
        if(gameName.equals("Child_HggameMkService")){
            widthIndex=spSize+5;
            cards=ocrEngine.recognizeSpecial(bitmap, "sp_nb_pop", widthIndex, spHeight,33, 0, scaleRatio, mode,detectOffset);
        }else{
            cards=ocrEngine.recognizeSpecial(bitmap, "sp_nb_pop", widthIndex, spHeight,33, 0, scaleRatio, mode,detectOffset);
        }
        boolean isTrue=false;
        if(gameName.equals("Child_HggameMkService")){
            if(cards.length()>=23){
                if(bitmap.getWidth()>690* MyApp.scale){
                    // pad short results with leading "E" up to 27 characters
                    if(cards.length()>27){
                        cards= CardRules.fitLength(cards,27);
                    }else if(cards.length()==26){
                        cards="E"+cards;
                    }else if(cards.length()==25){
                        cards="EE"+cards;
                    }else if(cards.length()==24){
                        cards="EEE"+cards;
                    }else if(cards.length()==23){
                        cards="EEEE"+cards;
                    }
                    isTrue=true;
                }
            }
        }else if(gameName.equals("Child_WzcySkService")){
            if(cards.length()>=27){
                isTrue=true;
            }
        }else if(gameName.equals("Child_JxqpPyErService")){
            if(cards.length()>=27){
                if(cards.length()>=27){
                    cards= CardRules.fitLength(cards,27);
                }
                isTrue=true;
            }
        }else if(gameName.equals("Child_WlPyErService")){
            if(cards.length()>=27){
                if(cards.length()>=27){
                    cards= CardRules.fitLength(cards,27);
                }
                isTrue=true;
            }
        }

        if(CardCodes.isValidSequence(cards)){
            if(isTrue){
                serviceBridge.ignoreCallback("self", cards);
                System.out.println("双扣对家手牌："+cards);
            }
        }else{
            Logger.writeLog("猜测 牌值识别重复:"+cards);
        }
    }

    private void recognizeOpponent(Bitmap bitmap, String seat){
        int widthIndex=recogSize;
        if(gameName.contains("Child_qsmj_gdService")){
            if(bitmap.getWidth()<54* MyApp.scale){
                widthIndex=210;
            }
        }

        String cards=ocrEngine.recognizeBinarized(bitmap, seat, widthIndex, cropWidth, 40, 0, scaleRatio,mode);
        if(cards.length()>0){
            if(CardCodes.isValidSequence(cards)){
                if(phoneIndex>0){
                    serviceBridge.sendOtherPlayed(seat, cards);
                }else{
                    serviceBridge.sendPlayedCard(seat, cards);
                }
                Log.e("多家出牌："+seat,""+cards);
            }else{
                Logger.writeLog("猜测 牌值识别重复:"+cards);
            }
        }
    }

    private void recognizeMainCards(Bitmap bitmap){
        String cards = "";
        if(gameName.equals("Child_BfGdService")){
            cards = ocrEngine.recognizeSpecialCropped(bitmap,"sp", spSize, rowSpacing,cardLength, sideMargin, scaleRatio, mode,cropOffset,27);
        }else{
            cards = ocrEngine.recognizeSpecial(bitmap, "sp", spSize, rowSpacing,cardLength, sideMargin, scaleRatio, mode,cropOffset);
        }
        cards=cards.replaceAll("[^ABCDE1-9]+","");
        boolean isTrue=false;
       if(gameName.equals("Child_BfGdService")){
            if(cards.length()==27){
                isTrue=true;
            }
        }else if(gameName.equals("Child_Zjyx_WzskService")){
            if(cards.length()==27){
                isTrue=true;
            }
        } else if (gameName.equals("Child_Wx_BfGdService")) {
            if(cards.length()==27){
                isTrue=true;
            }
        }else if (gameName.equals("Child_WlGdwxService")) {
            if(cards.length()==27){
                isTrue=true;
            }
        }
       else if (gameName.equals("Child_qsmj_gdService")) {
            if(cards.length()==27){
                isTrue=true;
            }
        }
       if(CardCodes.isValidSequence(cards)){
            if((cards.length()>18)&&(cards.length()<34)&&isTrue){
                serviceBridge.sendHandCard("self", cards);
            }
        }else{
            Logger.writeLog("猜测 牌值识别重复:"+cards);
        }
    }


    public void setLandscape(boolean lsp){
        landscape=lsp;
        Log.e(logTag,"isLandscape="+landscape);
    }

    @Override
    public void run(){
        Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());
        try{
            while(landscape){
                long stime=System.currentTimeMillis();
                Thread.sleep(39);

                if(spQueue.size()>0){
                    synchronized(spQueue){
                        Bitmap bitmap;
                        if (spQueue.size() > 0) {
                            bitmap = spQueue.peek();
                            if(bitmap.getWidth()>500){
                                recognizeMainCards(bitmap);

                            }
                            spQueue.poll();
                            serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if(selfQueue.size()>0){
                    synchronized(selfQueue){
                        Bitmap bitmap;
                        if (selfQueue.size() > 0) {
                            bitmap = selfQueue.peek();
                            if(bitmap.getWidth()>500){
                                recognizeSelf(bitmap);
                            }
                            selfQueue.poll();
                            serviceBridge.recycleBitmap(bitmap);

                        }
                    }
                }

                if(leftQueue.size()>0){
                    synchronized(leftQueue){
                        Bitmap bitmap;
                        if (leftQueue.size() > 0) {
                            bitmap = leftQueue.peek();
                            recognizeOpponent(bitmap, "left");
                            leftQueue.poll();
                            serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if(rightQueue.size()>0){
                    synchronized(rightQueue){
                        Bitmap bitmap;
                        if (rightQueue.size() > 0) {
                            bitmap = rightQueue.peek();
                            recognizeOpponent(bitmap, "right");
                            rightQueue.poll();
                            serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if(popQueue.size()>0){
                    synchronized(popQueue){
                        Bitmap bitmap;
                        if (popQueue.size() > 0) {
                            bitmap = popQueue.peek();
                            recognizeOpponent(bitmap, "pop");
                            popQueue.poll();
                            serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }

            }
        }catch(Exception e){
            System.out.println("ThreadOcr："+""+e);
            e.printStackTrace();
        }
    }
}
