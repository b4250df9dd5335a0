/*
 * Passes recognition results and readiness queries to the owning service, but only when the
 * context's simple class name equals one specific service name; for any other service every call
 * does nothing. The constructor also loads OpenCV.
 */
package com.ixtazo.mn.yhp.recognize;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.ggdda.Child_GgDdaWx_DdaService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * 将识别结果转发给当前服务
 */
public class OcrBridge {

    private Context context;//上下文
    private String serviceName = "";
    private Service service;  //定义一个Service成员用来调用Service中的方法等
    private String logPrefix="打大A";
    /**
     * Created during field initialisation, before the constructor assigns context, so it receives
     * the field's initial null.
     */
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(context) {
        @Override
        public void onManagerConnected(int status) {
            String msg;
            // Status 0 logs success; any other status goes through the base handling first and
            // then logs failure.
            if (status == 0) {
                msg = "成功加载1";
            } else {
                super.onManagerConnected(status);
                msg = "加载失败2";
            }
            Log.i("opencv", msg);
        }
    };
    public OcrBridge(Context context,Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service=service;
        this.context=context;
        // The return value of initDebug is ignored, and the callback is then called with 0, so the
        // success line is logged in every case.
        OpenCVLoader.initDebug();
        openCvLoader.onManagerConnected(0);
        Log.e("检测", ""+serviceName);
    }
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    /**
     * 手牌消息
     */
    public void sendHandCard(String pos, String cards) {
        // Hand results of 10 characters or fewer are dropped.
        if (cards.length() > 10) {
            if (serviceName.equals("Child_GgDdaWx_DdaService")) {
                ((Child_GgDdaWx_DdaService) service).onResult(cards);
            }
            Log.e(logPrefix+"手牌传递", "result="+cards+",len="+cards.length());
        }
    }
    public boolean isServiceReady() {
        boolean serviceReady = false;
        if (serviceName.equals("Child_GgDdaWx_DdaService")) {
            serviceReady = ((Child_GgDdaWx_DdaService) service).isReady();
        }
        return  serviceReady;
    }
    public void startRecognize() {
        if (serviceName.equals("Child_GgDdaWx_DdaService")) {
            ((Child_GgDdaWx_DdaService) service).setGameStarted(true);
        }
    }
    /**
     * 通用发送消息
     */
    public void sendToService(String pos, String cards) {
        // Empty results are dropped.
        if (cards.length() > 0) {
            if(serviceName.equals("Child_GgDdaWx_DdaService")) {
                ((Child_GgDdaWx_DdaService) service).onData( pos,  cards);
            }
        }
    }

    /**
     * 统一发送方法
     */
    public void forwardResult(String side, String cards) {
        // Behaves the same as sendToService.
        sendToService(side,cards);
    }

}
