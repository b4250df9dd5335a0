package com.ixtazo.mn.yhp.crop2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.jlkj.Child_Jlkj_wskService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_wskService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_WskService;
import com.ixtazo.mn.yhp.service.adz.fcgg.Child_Fcgg_WskService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class ResultDispatcher {
    private String serviceName = "";
    private Service service;
    private Context context;
    /*1【绑定opencv引擎】*/
    private BaseLoaderCallback  openCvLoader = new BaseLoaderCallback(context) {
        @Override
        public void onManagerConnected(int status) {
            String strResult = "成功加载1";
            if(status != 0) {
                super.onManagerConnected(status);
                strResult = "加载失败2";
            }
            Log.i("opencv", strResult);
        }
    };
    //回收图片
    public void recycleBitmap(Bitmap bmp) {
        if (bmp != null && bmp.isRecycled() == false) {
            bmp.recycle();
        }
    }
    /*构造*/
    public ResultDispatcher(Context context,Service _service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = _service;
        this.context = context;
        OpenCVLoader.initDebug();
        openCvLoader.onManagerConnected(0);
        Log.e("检测", serviceName+"");
    }
    /*报出自己手里牌*/
    public void reportSelf(String part, String result){
    }

    //按服务名取对应服务的状态
    public boolean isServiceReady() {
        boolean flag = false;
        if(serviceName.equals("Child_Wl_wskService")) {
            flag=((Child_Wl_wskService)this.service).isHandReceived();

        }else if(this.serviceName.equals("Child_Fcgg_WskService")) {
            flag=((Child_Fcgg_WskService)this.service).isRunning();
        }else if(this.serviceName.equals("Child_Xymj_WskService")) {
            flag=((Child_Xymj_WskService)this.service).isRunning();
        }else if(this.serviceName.equals("Child_Jlkj_wskService")) {
            flag=((Child_Jlkj_wskService)this.service).isRunning();
        }
        return flag;
    }


    //发送自家牌
    public void sendHandCards(String part, String result){
        if(result.length()>10) {
            if(this.serviceName.equals("Child_Wl_wskService")) {
                ((Child_Wl_wskService)this.service).recordSelfCards(result);

            }else if(this.serviceName.equals("Child_Fcgg_WskService")) {
                ((Child_Fcgg_WskService)this.service).onResult(result);
            }else if(this.serviceName.equals("Child_Xymj_WskService")) {
                ((Child_Xymj_WskService)this.service).onResult(result);
            }else if(this.serviceName.equals("Child_Jlkj_wskService")) {
                ((Child_Jlkj_wskService)this.service).onResult(result);
            }
            Log.e("手牌传递", "result="+result);
        }
    }

    public void sendCards(String part, String result){
        if(result.length()>0) {
            if(this.serviceName.equals("Child_Wl_wskService")) {
                ((Child_Wl_wskService)this.service).recordTableCard(part,result);

            }else if(this.serviceName.equals("Child_Fcgg_WskService")) {
                ((Child_Fcgg_WskService)this.service).onData(part,result);
            }else if(this.serviceName.equals("Child_Xymj_WskService")) {
                ((Child_Xymj_WskService)this.service).onData(part,result);
            }else if(this.serviceName.equals("Child_Jlkj_wskService")) {
                ((Child_Jlkj_wskService)this.service).onData(part,result);
            }
        }
    }

    //同上
    public void sendCardsNow(String part, String result){
        this.sendCards(part, result);
    }
}
