/*
 * Passes OCR results to the running game service by casting it to one of two service classes,
 * chosen by exact simple-name match; any other name gets no updates and isOcrRunning returns
 * false. Construction also loads the OpenCV native library and logs the outcome, and recycleBitmap
 * frees bitmaps for both worker threads.
 */
package com.ixtazo.mn.yhp.recognition;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_PdkSrService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkSirService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/* 服务消息中转站 */
public class ServiceRelay {

    private Service service;
    private Context context;
    private String serviceName = "";
    /**
     * Built during field initialization, which runs before the constructor body assigns context,
     * so the callback receives null as its context.
     */
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(context) {
        @Override
        public void onManagerConnected(int status) {
            String msg = "";
            // A status other than SUCCESS goes to the base class's default handling before the
            // failure is logged.
            if (status != SUCCESS) {
                super.onManagerConnected(status);
                msg = "加载失败2";
            }
            else {
                msg = "成功加载1";
            }

            Log.i("opencv", msg);
        }
    };

    public ServiceRelay(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        //用于加载openCV C++库
        OpenCVLoader.initDebug();
        // The return value of initDebug is not checked; the callback is then called by hand with
        // 0, which is LoaderCallbackInterface.SUCCESS, so it only logs success.
        openCvLoader.onManagerConnected(0);

        Log.e("检测", "" + serviceName);
    }

    /* 回收位图内存 */
    public void recycleBitmap(Bitmap bmp) {
        // Skips null and already-recycled bitmaps, so calling this twice on one bitmap does
        // nothing the second time.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /* 将识别后的手牌发送结果中转 */
    public void dispatchResult(String direction, String cardValue) {
        // Hand results of 10 characters or fewer are dropped.
        if (cardValue.length() > 10) {
            if (serviceName.equals("Child_Wl_PdkSirService")) {
                Child_Wl_PdkSirService sir = (Child_Wl_PdkSirService) service;
                sir.updateHandCards(cardValue);  //手牌
            }
            else if (serviceName.equals("Child_FeiyDdz_PdkSrService")) {
                Child_FeiyDdz_PdkSrService sir = (Child_FeiyDdz_PdkSrService) service;
                sir.updateHandCards(cardValue);  //手牌
            }
        }
    }

    /* 检测服务是否可用 */
    public boolean isOcrRunning() {
        boolean result = false;

        // Matches the service name exactly, whereas the worker threads test it with contains.
        if (serviceName.equals("Child_Wl_PdkSirService")) {
            Child_Wl_PdkSirService sir = (Child_Wl_PdkSirService) service;
            result = sir.isReady();
        }
        else if (serviceName.equals("Child_FeiyDdz_PdkSrService")) {
            Child_FeiyDdz_PdkSrService sir = (Child_FeiyDdz_PdkSrService) service;
            result = sir.isReady();
        }

        return result;
    }

    /* 启用服务 */
    public void enableOcr() {
        if (serviceName.equals("Child_Wl_PdkSirService")) {
            Child_Wl_PdkSirService sir = (Child_Wl_PdkSirService) service;
            sir.setEnabled(true);
        }
        else if (serviceName.equals("Child_FeiyDdz_PdkSrService")) {
            Child_FeiyDdz_PdkSrService sir = (Child_FeiyDdz_PdkSrService) service;
            sir.setEnabled(true);
        }
    }

    /* 转发位置，牌值结果 */
    public void forwardResult(String position, String cardValue) {
        // An empty result is not forwarded; any non-empty value goes to updateOutCards with its
        // position.
        if (cardValue.length() > 0) {
            if (serviceName.equals("Child_Wl_PdkSirService")) {
                Child_Wl_PdkSirService sir = (Child_Wl_PdkSirService) service;
                sir.updateOutCards(position, cardValue);
            }
            else if (serviceName.equals("Child_FeiyDdz_PdkSrService")) {
                Child_FeiyDdz_PdkSrService sir = (Child_FeiyDdz_PdkSrService) service;
                sir.updateOutCards(position, cardValue);
            }
        }
    }

    /**
     * Same behaviour as forwardResult.
     */
    public void sendResult(String position, String cardValue) {
        forwardResult(position, cardValue);
    }
}
