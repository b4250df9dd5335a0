/*
 * Hands card-recognition results from RecognitionThread to the service that owns it, and starts
 * OpenCV at construction. The service is only cast and called when its simple name, read once in
 * the constructor, equals Child_Fzssd_ThsService. For any other service, results are logged or
 * dropped and isServiceReady reports false.
 */
package com.ixtazo.mn.yhp.handcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.fzssd.Child_Fzssd_ThsService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * 把识别结果传递给对应的Service。
 */
public class OcrBridge {

    private Service service;
    private Context context;
    private String serviceName = "";
    private BaseLoaderCallback loader;

    public OcrBridge(Context context, Service service) {
        // OpenCV加载回调
        loader = new BaseLoaderCallback(this.context) {
            @Override
            public void onManagerConnected(int status) {
                String loadMsg;
                // A nonzero status is passed on to the base callback and logged as a failure.
                if (status != 0) {
                    super.onManagerConnected(status);
                    loadMsg = "加载失败2";
                } else {
                    loadMsg = "成功加载1";
                }
                Log.i("opencv", loadMsg);
            }
        };
        //获取当前service的类名
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        //初始化opencv
        OpenCVLoader.initDebug();
        // Invoked directly with status 0, which takes the success branch and logs the load
        // message.
        loader.onManagerConnected(0);
        Log.e("检测", "" + serviceName);
    }

    /**
     * 释放bitmap
     *
     * @param bitmap 要释放的图片
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 识别成功结果抛到Service
     *
     * @param key   位置
     * @param value 识别结果
     */
    public void passResult(String key, String value) {

        // Only strings longer than 10 characters are passed on or logged, and the key is not used;
        // value must be non-null.
        if (value.length() > 10) {
            if (serviceName.equals("Child_Fzssd_ThsService")) {
                ((Child_Fzssd_ThsService) service).onResult(value);
            }
            Log.e("手牌传递", "result=" + value);
        }
    }

    public boolean isServiceReady() {

        boolean bready = false;
        // False unless the service is the one this bridge casts.
        if (serviceName.equals("Child_Fzssd_ThsService")) {
            bready = ((Child_Fzssd_ThsService) service).isReady();
        }
        return bready;
    }

    public void release() {
    }

    /**
     * @param key   区分位置
     * @param value 牌的结果
     */
    public void dispatch(String key, String value) {
        // Empty values are dropped; key and value reach onData unchanged.
        if (value.length() > 0 && serviceName.equals("Child_Fzssd_ThsService")) {
            ((Child_Fzssd_ThsService) service).onData(key, value);
        }
    }

    public void forwardResult(String key, String value) {
        // Same effect as dispatch: both routes end in the service's onData.
        dispatch(key, value);
    }
}
