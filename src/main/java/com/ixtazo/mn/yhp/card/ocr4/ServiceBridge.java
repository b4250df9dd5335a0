package com.ixtazo.mn.yhp.card.ocr4;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_ZgzService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_ZgzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_ZgzWrService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * Routes calls to one of three game services, chosen by the context's simple class name. For any
 * other name, queries return false and updates do nothing.
 */
public class ServiceBridge {
    private String serviceName = "";
    private BaseLoaderCallback openCvLoader;
    private Service service;
    private String tag = "扎股子";
    private Context context;

    public ServiceBridge(Context context, Service service) {
        this.openCvLoader = new BaseLoaderCallback(this.context) {
            @Override
            public void onManagerConnected(int status) {
                String msg;
                if (status != 0) {
                    super.onManagerConnected(status);
                    msg = "加载失败2";
                } else {
                    msg = "成功加载1";
                }
                Log.i("opencv", msg);
            }
        };
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        OpenCVLoader.initDebug();
        this.openCvLoader.onManagerConnected(0);
        Log.e("检测", "" + this.serviceName);
    }

    /**
     * For any service outside the three known ones, this returns false.
     */
    public boolean isRecognizing() {
        if (this.serviceName.equals("Child_Dtpq_ZgzService")) {
            return ((Child_Dtpq_ZgzService)this.service).isReady();
        }
        if (this.serviceName.equals("Child_Dtmj_ZgzWrService")) {
            return ((Child_Dtmj_ZgzWrService)this.service).isReady();
        }
        if (this.serviceName.equals("Child_Wyiqp_ZgzService")) {
            return ((Child_Wyiqp_ZgzService)this.service).isReady();
        }
        return false;
    }

    /**
     * Tolerates null and already-recycled bitmaps, so more than one release path can call it on
     * the same bitmap.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Only results longer than 8 characters are forwarded. The log line is written even when no
     * service name matches.
     */
    public void reportResult(String position, String result) {
        if (result.length() > 8) {
            if (this.serviceName.equals("Child_Dtpq_ZgzService")) {
                ((Child_Dtpq_ZgzService)this.service).onResult(result);
            } else if (this.serviceName.equals("Child_Dtmj_ZgzWrService")) {
                ((Child_Dtmj_ZgzWrService)this.service).onResult(result);
            } else if (this.serviceName.equals("Child_Wyiqp_ZgzService")) {
                ((Child_Wyiqp_ZgzService)this.service).onResult(result);
            }
            Log.e(this.tag + "手牌传递", "result=" + result + ",len=" + result.length());
        }
    }

    public void enableService() {
        if (this.serviceName.equals("Child_Dtpq_ZgzService")) {
            ((Child_Dtpq_ZgzService)this.service).setGameStarted(true);
        } else if (this.serviceName.equals("Child_Dtmj_ZgzWrService")) {
            ((Child_Dtmj_ZgzWrService)this.service).setGameStarted(true);
        } else if (this.serviceName.equals("Child_Wyiqp_ZgzService")) {
            ((Child_Wyiqp_ZgzService)this.service).setGameStarted(true);
        }
    }

    /**
     * Empty results are dropped.
     */
    public void dispatchResult(String position, String result) {
        if (result.length() > 0) {
            if (this.serviceName.equals("Child_Dtpq_ZgzService")) {
                ((Child_Dtpq_ZgzService)this.service).onData(position, result);
            } else if (this.serviceName.equals("Child_Dtmj_ZgzWrService")) {
                ((Child_Dtmj_ZgzWrService)this.service).onData(position, result);
            } else if (this.serviceName.equals("Child_Wyiqp_ZgzService")) {
                ((Child_Wyiqp_ZgzService)this.service).onData(position, result);
            }
        }
    }

    /**
     * Behaves the same as dispatchResult.
     */
    public void forwardResult(String position, String result) {
        this.dispatchResult(position, result);
    }
}
