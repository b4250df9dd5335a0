package com.ixtazo.mn.yhp.h.k.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.adz.hlbymj.Child_hlbymj_GdyService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * Forwards results to the hosting service. Every method does nothing, or returns false or 0,
 * unless the service's simple name is Child_hlbymj_GdyService. Only then is the cast made.
 */
public class ServiceBridge {
    private String serviceName;
    private BaseLoaderCallback opencvLoader;
    private Service service;
    private Context context;

    public ServiceBridge(Context context, Service service) {
        super();
        this.serviceName = "";
        this.opencvLoader = new BaseLoaderCallback(this.context) {
            @Override
            public void onManagerConnected(int i) {
                String message;
                if (i != 0) {
                    super.onManagerConnected(i);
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
        // Passing 0 takes the success branch, so "成功加载1" is logged without checking what initDebug
        // returned.
        this.opencvLoader.onManagerConnected(0);
        Log.e("检测", "" + this.serviceName);
    }

    /**
     * Ignores null and already recycled bitmaps, so a second call on the same bitmap does nothing.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Only card strings longer than 4 characters are forwarded.
     */
    public void reportCard(String player, String card) {
        if (card.length() > 4 && this.serviceName.equals("Child_hlbymj_GdyService")) {
            ((Child_hlbymj_GdyService) this.service).onResult(card);
        }
    }

    public boolean isSpActive() {
        if (this.serviceName.equals("Child_hlbymj_GdyService")) {
            return ((Child_hlbymj_GdyService) this.service).isReady();
        }
        return false;
    }

    public void activateSp() {
        if (this.serviceName.equals("Child_hlbymj_GdyService")) {
            ((Child_hlbymj_GdyService) this.service).setGameStarted(true);
        }
    }

    public void reportOcrResult(String region, String text) {
        if (text.length() > 0 && this.serviceName.equals("Child_hlbymj_GdyService")) {
            ((Child_hlbymj_GdyService) this.service).onChoice(region, text);
        }
    }

    /**
     * Logs the count on every call; other services always get 0.
     */
    public int getRemainingCount() {
        int remaining;
        if (this.serviceName.equals("Child_hlbymj_GdyService")) {
            remaining = ((Child_hlbymj_GdyService) this.service).getRemainingCount();
        } else {
            remaining = 0;
        }
        Log.e("剩余王", remaining + "");
        return remaining;
    }

    public void sendOcrResult(String region, String text) {
        if (text.length() > 0 && this.serviceName.equals("Child_hlbymj_GdyService")) {
            ((Child_hlbymj_GdyService) this.service).onSideCards(region, text);
        }
    }

    /**
     * Ends in the same call as sendOcrResult; OcrThread picks between the two by phoneType.
     */
    public void forwardOcrResult(String command, String text) {
        sendOcrResult(command, text);
    }
}
