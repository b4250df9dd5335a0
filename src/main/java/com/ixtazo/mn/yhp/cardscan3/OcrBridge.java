/*
 * Forwards OCR results and readiness calls to whichever of two game services created it, chosen by
 * the exact simple class name of the context, and loads the OpenCV native library on construction.
 * For any other service name, results are dropped and isServiceReady reports false.
 */
package com.ixtazo.mn.yhp.cardscan3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CtService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class OcrBridge {

    private Context context;

    private Service service;

    private String serviceName = "";

    /**
     * Its callback only logs, and the constructor calls it directly with SUCCESS rather than
     * waiting for an asynchronous load.
     */
    private BaseLoaderCallback loader = new BaseLoaderCallback(context) {

        @Override
        public void onManagerConnected(int status) {

            if (status != LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status);
                Log.i("opencv", "加载失败2");

            } else {
                Log.i("opencv", "成功加载1");
            }
        }
    };

    public OcrBridge(Context context, Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        // initDebug loads OpenCV from the app's own native libraries; the callback call below logs
        // success whatever initDebug returned.
        OpenCVLoader.initDebug();

        loader.onManagerConnected(LoaderCallbackInterface.SUCCESS);

        Log.e("检测", serviceName + "");
    }

    public void recycleBitmap(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so callers may pass the same bitmap twice.
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void sendSelfResult(String position, String data) {
        // Self results must be longer than 4 characters; position is not used.
        if (data.length() > 4 && serviceName.equals("Child_Wl_CtService")) {
            ((Child_Wl_CtService) service).onResult(data);
        } else if (data.length() > 4 && serviceName.equals("Child_GzService")) {
            ((Child_GzService) service).onResult(data);
        }
    }

    public boolean isServiceReady() {
        if (serviceName.equals("Child_Wl_CtService")) {
            return ((Child_Wl_CtService) service).isReady();
        } else if (serviceName.equals("Child_GzService")) {
            return ((Child_GzService) service).isReady();
        } else {
            return false;
        }
    }

    public void enableService() {
        if (serviceName.equals("Child_Wl_CtService")) {
            ((Child_Wl_CtService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_GzService")) {
            ((Child_GzService) service).setGameStarted(true);
        }
    }

    /**
     * Empty strings are dropped; position and data go to the service's onData.
     */
    public void sendResult(String position, String data) {

        if (data.length() > 0) {
            if (serviceName.equals("Child_Wl_CtService")) {
                ((Child_Wl_CtService) service).onData(position, data);

            } else if (serviceName.equals("Child_GzService")) {
                ((Child_GzService) service).onData(position, data);
            }
        }
    }

    /**
     * Same as sendResult, so both result branches in OcrThread end in the same call.
     */
    public void sendOutput(String position, String data) {
        sendResult(position, data);
    }


}
