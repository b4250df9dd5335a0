package com.ixtazo.mn.yhp.card.detect2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_AsService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * Routes recognized card strings to the owning service. Every call into the service is gated on
 * serviceName being exactly "Child_Wl_AsService"; for any other name these methods do nothing and
 * isServiceReady returns false.
 */
public class OcrResultForwarder {
    private Service service;
    private Context context;
    private String serviceName = "";
    private BaseLoaderCallback openCvLoader;

    public OcrResultForwarder(Context context, Service service) {
        this.openCvLoader = new BaseLoaderCallback(this.context) {
            @Override
            public void onManagerConnected(int status) {
                String message;
                if (status != 0) {
                    super.onManagerConnected(status);
                    message = "加载失败2";
                } else {
                    message = "成功加载1";
                }

                Log.i("opencv", message);
            }
        };
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        OpenCVLoader.initDebug();
        // status 0 is reported as a successful load
        this.openCvLoader.onManagerConnected(0);
        Log.e("检测", "" + this.serviceName);
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

    }

    public void forwardResult(String side, String cards) {
        // Own-hand results need more than 10 characters, while dispatchResult accepts any
        // non-empty string.
        if (cards.length() > 10 && this.serviceName.equals("Child_Wl_AsService")) {
            ((Child_Wl_AsService)this.service).onResult(cards);
        }

    }

    public boolean isServiceReady() {
        return this.serviceName.equals("Child_Wl_AsService") ? ((Child_Wl_AsService)this.service).isReady() : false;
    }

    public void activate() {
        if (this.serviceName.equals("Child_Wl_AsService")) {
            ((Child_Wl_AsService)this.service).setGameStarted(true);
        }

    }

    public void dispatchResult(String side, String cards) {
        if (cards.length() > 0 && this.serviceName.equals("Child_Wl_AsService")) {
            ((Child_Wl_AsService)this.service).onData(side, cards);
        }

    }

    /**
     * Same effect as dispatchResult; SelfOcrThread calls this one when phoneType is above 0.
     */
    public void relayResult(String side, String cards) {
        this.dispatchResult(side, cards);
    }
}
