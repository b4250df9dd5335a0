/*
 * Forwards recognized text to the service that owns it by casting the service to a concrete class
 * chosen by the context's simple name. It also recycles bitmaps that the OCR threads are finished
 * with. The constructor loads OpenCV and then calls the loader callback itself with SUCCESS, which
 * only logs.
 */
package com.ixtazo.mn.yhp.ocr.dispatch;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildLzDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_LzDdzqService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class ResultDispatcher {
    private String serviceName="";
    private Service service;
    private  Context context;

    public ResultDispatcher(Context context, Service service) {
        serviceName= ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        // The result of initDebug is not checked. The next line reports success to the callback
        // whatever initDebug returned.
        OpenCVLoader.initDebug();
        openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        Log.e("检测",serviceName+"");
    }
    public void recycleBitmap(Bitmap bitmap) {
        // Null or already recycled bitmaps are skipped, so calling this twice on the same bitmap
        // has no effect.
        if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }
    public void dispatchLongResult(String source, String result) {
        // Only results longer than 10 characters are delivered. Service names that match neither
        // branch drop the text silently, and source is not passed on.
        if (result.length() > 10){
            if(serviceName.equals("ChildLzDdzService")){
                ((ChildLzDdzService) service).onSelfCardsRead(result);
            }else if(serviceName.equals("Child_LzDdzqService")){
                ((Child_LzDdzqService) service).onResult(result);
            }

        }
    }
    public void dispatchResult(String source, String result) {
        // Same exact-name routing as dispatchLongResult, but any non-empty text is delivered,
        // together with its source position.
        if (result.length() > 0){
            if(serviceName.equals("ChildLzDdzService")){
                ((ChildLzDdzService) service).onPlayedCards(source, result);
            }else if(serviceName.equals("Child_LzDdzqService")){
                ((Child_LzDdzqService) service).onData(source, result);
            }

        }
    }
    public void dispatchResultDirect(String source, String result) {
        // Delivers exactly as dispatchResult does, with no extra handling.
        dispatchResult(source,result);
    }
    // Created before the constructor body runs, so the context passed here is still null
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(context) {
        @Override
        public void onManagerConnected(int status) {
            String msg="";
            // Failure statuses are passed to the base BaseLoaderCallback handling. The SUCCESS
            // path only logs.
            if (status != LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status);

                msg = "加载失败2";
            } else {
                msg = "成功加载1";
            }
            Log.i("opencv", msg);
        }

        ;
    };
}
