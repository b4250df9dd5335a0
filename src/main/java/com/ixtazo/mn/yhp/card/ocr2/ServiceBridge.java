package com.ixtazo.mn.yhp.card.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.sign.ParamSigner;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfgd.Child_Wx_BfGdService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGdService;
import com.ixtazo.mn.yhp.service.actself.qsmj.Child_qsmj_gdService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlGdwxService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class ServiceBridge {

    private Context context;
    private String serviceName = "";
    private Service service;
    private BaseLoaderCallback opencvLoader = new BaseLoaderCallback(context){
        @Override
        public void onManagerConnected(int oid) {
            String logMsg="";
            if (oid != BaseLoaderCallback.SUCCESS) {
                super.onManagerConnected(oid);
                logMsg="加载失败2";
            } else{
                logMsg="成功加载1";
            }
            Log.i("opencv",logMsg);

        }
    };
    public ServiceBridge(Context context, Service sv_){
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = sv_;
        this.context=context;
        OpenCVLoader.initDebug();
        opencvLoader.onManagerConnected(0);
        Log.e("检测",""+this.serviceName);
    }


    public void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }


    public void ignoreCallback(String position, String cards){

    }

    public boolean isReady(){
        boolean isReady=false;
        if(serviceName.equals("Child_BfGdService")){
            isReady=((Child_BfGdService)service).isRunning();

        }else if(serviceName.equals("Child_qsmj_gdService")){
            isReady=((Child_qsmj_gdService)service).isRunning();

        }else if(serviceName.equals("Child_Wx_BfGdService")){
            isReady=((Child_Wx_BfGdService)service).isRunning();

        }
        else if(serviceName.equals("Child_WlGdwxService")){
            isReady=((Child_WlGdwxService)service).isRunning();
        }
        return isReady;
    }

    public void sendHandCard(String position, String cards){
        Service service_;
        if(cards.length()>10){
            if(serviceName.equals("Child_BfGdService")){
                service_=(Child_BfGdService)service;
                ((Child_BfGdService)service_).onResult(cards);

            }else if(serviceName.equals("Child_qsmj_gdService")){
                service_=(Child_qsmj_gdService)service;
                ((Child_qsmj_gdService)service_).onResult(cards);

            }else if(serviceName.equals("Child_Wx_BfGdService")){
                service_=(Child_Wx_BfGdService)service;
                ((Child_Wx_BfGdService)service_).onResult(cards);

            }else if(serviceName.equals("Child_WlGdwxService")){
                int indexJ=0;
                cards= ParamSigner.normalize(cards);

                indexJ=cards.length();
                if(indexJ==27){
                    ((Child_WlGdwxService)service).onResult(cards);
                }
            }
            Log.e("手牌传递","result="+cards);
        }
    }

    public void sendPlayedCard(String position, String cards){
        if(cards.length()>0){
            if(serviceName.equals("Child_BfGdService")){
                ((Child_BfGdService)service).onData(position,cards);

            }else if(serviceName.equals("Child_qsmj_gdService")){
                ((Child_qsmj_gdService)service).onData(position,cards);

            }else if(serviceName.equals("Child_Wx_BfGdService")){
                ((Child_Wx_BfGdService)service).onData(position,cards);

            }else if(serviceName.equals("Child_WlGdwxService")){

                ((Child_WlGdwxService)service).onData(position,cards);
            }
        }
    }


    public void sendOtherPlayed(String position, String cards){
        sendPlayedCard(position,cards);
    }

}
