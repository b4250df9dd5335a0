/*
 * Routes results and status queries to the host service by comparing its simple class name and
 * casting it to one of two known service classes. For any other name, the calls do nothing and
 * isServiceReady returns false, which SpReader treats as not ready. The constructor loads OpenCV
 * and invokes the loader callback once with SUCCESS only to log.
 */
package com.ixtazo.mn.yhp.ocr.deal;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzsrService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_WzmkService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;

/**
 *
 * 结果处理类
 */
public class ServiceBridge {
    private Service service;
    private String serviceName = "";
    private Context context;
    private BaseLoaderCallback openCvLoader=new BaseLoaderCallback(this.context) {// opencv 加载回调
        @Override
        public void onManagerConnected(int status) {
            String distincts = "";
            // A failed status is handed to the base callback and logged as a failure. SUCCESS is
            // only logged.
            if (status != LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status);
                distincts = "加载失败2";
            }else{
                distincts = "成功加载1";
            }
            Log.i("opencv", distincts);
        }
    };
    public ServiceBridge(Context context, Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        org.opencv.android.OpenCVLoader.initDebug();// 加载 opencv
        openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        Log.e("检测", "" + serviceName);
    }
    /**
     * 回收bitmap。以保证程序运行时不会内存溢出或抛出异常。
     *
     * @param bitmap
     */
    public void recycleBitmap(Bitmap bitmap) {
        // The guard makes repeated calls harmless, which matters because callers sometimes recycle
        // the same bitmap twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    /**
     * The first argument is ignored, and the cards go only to the one service that handles
     * opponent cards.
     */
    public void sendToWzmk(String temp, String s){
        if (serviceName.equals("Child_Zjyx_WzmkService")) {
            ((Child_Zjyx_WzmkService) service).onOpponentCards(s);
        }
    }
    public boolean isServiceReady() {
        boolean temp = false;
        // Any other service name returns false.
        if (serviceName.equals("Child_BfDdzsrService")) {
            temp = ((Child_BfDdzsrService) service).isRunning();
        }else if (serviceName.equals("Child_Zjyx_WzmkService")) {
            temp = ((Child_Zjyx_WzmkService) service).isRunning();
        }
        return temp;
    }
    public void enableService() {
        if (serviceName.equals("Child_BfDdzsrService")) {
            ((Child_BfDdzsrService) service).prepareTurn(true);// 启用应用sp校验
        } else if (serviceName.equals("Child_Zjyx_WzmkService")) {
            ((Child_Zjyx_WzmkService) service).prepareTurn(true);// 启用应用sp校验
        }
    }
    public void relayCardResult(String temp, String s) {
        // Results of 10 characters or fewer are dropped.
        if (s.length() > 10) {
            if (serviceName.equals("Child_BfDdzsrService")) {
                ((Child_BfDdzsrService) service).onResult(s);// 传入自己手牌
            } else if (serviceName.equals("Child_Zjyx_WzmkService")) {
                ((Child_Zjyx_WzmkService) service).onResult(s);// 传入自己手牌
            }
            Log.e("手牌传递", "result=" + s);
        }
    }
    public void relayCardWithSource(String self, String s) {
        // Empty strings are not forwarded. The first argument is passed on as the source side.
        if (s.length() > 0) {
            if (serviceName.equals("Child_BfDdzsrService")) {
                ((Child_BfDdzsrService) service).onData(self, s);
            } else if (serviceName.equals("Child_Zjyx_WzmkService")) {
                ((Child_Zjyx_WzmkService) service).onData(self,s);
            }
        }
    }
    public void onCardEvent(String self, String pop) {}
    /**
     * Behaves exactly like relayCardWithSource.
     */
    public void relayCard(String self, String pop) {
        relayCardWithSource(self, pop);
    }
}
