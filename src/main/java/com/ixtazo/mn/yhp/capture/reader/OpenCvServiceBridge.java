/*
 * Routes OCR results from the worker threads to the owning service and recycles bitmaps for them.
 * Every send method casts the stored Service to one of three concrete service classes chosen by
 * exact match of the context's simple name, and does nothing for any other name. The constructor
 * also loads OpenCV in-process and logs the loader status.
 */
package com.ixtazo.mn.yhp.capture.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.hlsj.Child_Hlsj_SjService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SjService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_sjService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class OpenCvServiceBridge {
    private Service service;
    private Context context;
    private String serviceName = "";
    private BaseLoaderCallback opencvLoader;
    public OpenCvServiceBridge(Context context, Service service) {
        opencvLoader = new BaseLoaderCallback(this.context) {
            @Override
            public void onManagerConnected(int status) {
                String msg;
                // BaseLoaderCallback.SUCCESS is 0; any other status is handed to the base
                // implementation before the failure message is logged.
                if (status == BaseLoaderCallback.SUCCESS) {
                    msg ="成功加载1";
                } else {
                    super.onManagerConnected(status);
                    msg = "加载失败2";
                }
                Log.i("opencv", msg);
            }
        };
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service =service;
        this.context = context;
        // Loads the OpenCV native library bundled with the app, without any manager service.
        OpenCVLoader.initDebug();
        // Called directly with 0, which equals SUCCESS, so it only logs the success message.
        opencvLoader.onManagerConnected(0);
        Log.e("检测", "" + serviceName );
    }
    // lets recycle our image bitmap ;)
    public void recycleBitmap(Bitmap image){
        // The guard makes recycling repeat-proof: null or already recycled images are skipped.
        if (image !=null && !image.isRecycled()) {
            image.recycle();
        }
    }
    /*发送自家手牌 手牌识别*/
    public void sendSelfCard(String cards){
        // Exact equals, unlike the contains checks in the threads, so a name that only contains
        // one of these strings reaches no service here.
        if (serviceName .equals("Child_Wl_sjService")) {
            ((Child_Wl_sjService) service).onOpponentCards(cards);
        } else if (serviceName .equals("Child_SjService")) {
            ((Child_SjService) service).onOpponentCards(cards);
        } else if (serviceName .equals("Child_Hlsj_SjService")) {
            ((Child_Hlsj_SjService) service).onOpponentCards(cards);
        }
    }
    /*发送手牌识别*/
    public void sendHandCards(final String position, String cards){
        // Only results longer than 15 characters reach a service's onResult.
        if (cards.length() > 15) {
            if (serviceName .equals("Child_Wl_sjService")) {
                ((Child_Wl_sjService) service).onResult(cards);
            } else if (serviceName .equals("Child_SjService")) {
                ((Child_SjService) service).onResult(cards);
            } else if (serviceName .equals("Child_Hlsj_SjService")) {
                ((Child_Hlsj_SjService) service).onResult(cards);
            }
            Log.e("手牌传递", "result=" + cards);
        }
    }
    /*返回主线程当前状态*/
    public boolean isServiceRunning(){
        // Stays false for any service name not listed below.
        boolean isrun = false;
        if (serviceName .equals("Child_Wl_sjService")) {
            isrun = ((Child_Wl_sjService) service).isRunning();
        } else if (serviceName .equals("Child_SjService")) {
            isrun = ((Child_SjService) service).isRunning();
        } else if (serviceName .equals("Child_Hlsj_SjService")) {
            isrun = ((Child_Hlsj_SjService) service).isRunning();
        }
        return isrun;
    }
    /*返回识别到的牌*/
    public void sendRecognized(final String position, String cards){
        // Empty results are dropped before any dispatch.
        if (cards.length() > 0){
            if (serviceName .equals("Child_Wl_sjService")) {
                ((Child_Wl_sjService) service).onData(position,cards);
            } else if (serviceName .equals("Child_SjService")) {
                ((Child_SjService) service).onData(position,cards);
            } else if (serviceName .equals("Child_Hlsj_SjService")) {
                ((Child_Hlsj_SjService) service).onData(position,cards);
            }
        }
    }

    /**
     * Delegates unchanged, so both branches the threads choose by handset type deliver the same
     * onData call.
     */
    public void sendOutcome(final String position, String cards){
        sendRecognized(position, cards);
    }


}
