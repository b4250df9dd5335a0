/*
 * Connects OCR workers to the Android Service that owns them. It matches the service's simple
 * class name exactly against eight known service classes and casts the service to call onResult,
 * onData or isRunning on it. deliverResult forwards hand strings longer than 20 characters,
 * deliverCommand forwards non-empty direction/card pairs, and forwardCommand delegates to
 * deliverCommand. When the name matches none of the eight, the calls do nothing and isServiceReady
 * returns false. The constructor also loads OpenCV, which the template matching in
 * TemplateOcrWorker depends on, and recycleBitmap releases the bitmaps the workers have finished
 * with.
 */
package com.ixtazo.mn.yhp.capture6;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_Cydg1Service;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_CydgService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.dydg.Child_Dydg_dgsrService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_tsdg28Service;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_xtqfService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_CydgErService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_TsdgService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_xtqfService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class ResultRouter {
    private Context context;
    private Service service;
    private String serviceName = "";
    /**
     * Callback that only logs the OpenCV load state; it is invoked directly by the constructor
     * rather than by an async loader.
     */
    private BaseLoaderCallback opencvLoader;
    
    public ResultRouter(Context context, Service service) {
        // The anonymous callback is created before context is assigned below, so it receives the
        // field's value at that moment.
        this.opencvLoader = new BaseLoaderCallback(this.context) {
            @Override
            public void onManagerConnected(int state) {
                String stateStr;
                // State 0 is logged as success; any other state is first passed to the base class
                // handler and then logged as failure.
                if (state != 0) {
                    super.onManagerConnected(state);
                    stateStr = "加载失败2";
                } else {
                    stateStr = "成功加载1";
                }
                Log.i("opencv", stateStr);
            }
        };

        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        // Loads the OpenCV native library bundled with the app. The boolean result is not checked.
        OpenCVLoader.initDebug();
        // Calls the callback with state 0 directly, so the success message is logged whatever
        // initDebug returned.
        this.opencvLoader.onManagerConnected(0);
        Log.e("检测", serviceName + "");
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void deliverResult(String direction, String cards) {
        // The workers only call this with 27- or 28-character strings, which pass this check.
        // Shorter strings are ignored silently, with no log.
        if (cards.length() > 20) {
            // Uses equals, so unlike the workers' contains checks the name must match exactly. A
            // service of any other class receives nothing, but the log below still runs.
            if (serviceName.equals("Child_Dydg_dgsrService")) {
                ((Child_Dydg_dgsrService) service).onResult(cards);
            } else if (serviceName.equals("Child_Dq_TsdgService")) {
                ((Child_Dq_TsdgService) service).onResult(cards);
            } else if (serviceName.equals("Child_DouqiWx_CydgService")) {
                ((Child_DouqiWx_CydgService) service).onResult(cards);
            } else if (serviceName.equals("Child_DouqiWx_Cydg1Service")) {
                ((Child_DouqiWx_Cydg1Service) service).onResult(cards);
            } else if (serviceName.equals("Child_Dq_CydgErService")) {
                ((Child_Dq_CydgErService) service).onResult(cards);
            } else if (serviceName.equals("Child_Dq_xtqfService")) {
                ((Child_Dq_xtqfService) service).onResult(cards);
            } else if (serviceName.equals("Child_Dq_Jzxlmj_xtqfService")) {
                ((Child_Dq_Jzxlmj_xtqfService) service).onResult(cards);
            } else if (serviceName.equals("Child_Dq_Jzxlmj_tsdg28Service")) {
                ((Child_Dq_Jzxlmj_tsdg28Service) service).onResult(cards);
            }
            Log.e("手牌传递", "result=" + cards);
        }
    }

    /**
     * Reports the matched service's isRunning value, and false for an unknown service name.
     */
    public boolean isServiceReady() {
        if (serviceName.equals("Child_Dydg_dgsrService")) {
            return ((Child_Dydg_dgsrService) service).isRunning();
        } else if (serviceName.equals("Child_Dq_TsdgService")) {
            return ((Child_Dq_TsdgService) service).isRunning();
        } else if (serviceName.equals("Child_DouqiWx_CydgService")) {
            return ((Child_DouqiWx_CydgService) service).isRunning();
        } else if (serviceName.equals("Child_DouqiWx_Cydg1Service")) {
            return ((Child_DouqiWx_Cydg1Service) service).isRunning();
        } else if (serviceName.equals("Child_Dq_CydgErService")) {
            return ((Child_Dq_CydgErService) service).isRunning();
        } else if (serviceName.equals("Child_Dq_xtqfService")) {
            return ((Child_Dq_xtqfService) service).isRunning();
        } else if (serviceName.equals("Child_Dq_Jzxlmj_xtqfService")) {
            return ((Child_Dq_Jzxlmj_xtqfService) service).isRunning();
        } else if (serviceName.equals("Child_Dq_Jzxlmj_tsdg28Service")) {
            return ((Child_Dq_Jzxlmj_tsdg28Service) service).isRunning();
        }
        return false;
    }

    public void deliverCommand(String direction, String cards) {
        // An empty card string is dropped. Non-empty strings reach the matched service's onData
        // together with the direction ("left", "right" or "pop" from the workers).
        if (cards.length() > 0) {
            if (serviceName.equals("Child_Dydg_dgsrService")) {
                ((Child_Dydg_dgsrService) service).onData(direction, cards);
            } else if (serviceName.equals("Child_Dq_TsdgService")) {
                ((Child_Dq_TsdgService) service).onData(direction, cards);
            } else if (serviceName.equals("Child_DouqiWx_CydgService")) {
                ((Child_DouqiWx_CydgService) service).onData(direction, cards);
            } else if (serviceName.equals("Child_DouqiWx_Cydg1Service")) {
                ((Child_DouqiWx_Cydg1Service) service).onData(direction, cards);
            } else if (serviceName.equals("Child_Dq_CydgErService")) {
                ((Child_Dq_CydgErService) service).onData(direction, cards);
            } else if (serviceName.equals("Child_Dq_xtqfService")) {
                ((Child_Dq_xtqfService) service).onData(direction, cards);
            } else if (serviceName.equals("Child_Dq_Jzxlmj_xtqfService")) {
                ((Child_Dq_Jzxlmj_xtqfService) service).onData(direction, cards);
            } else if (serviceName.equals("Child_Dq_Jzxlmj_tsdg28Service")) {
                ((Child_Dq_Jzxlmj_tsdg28Service) service).onData(direction, cards);
            }
        }
    }

    /**
     * Same behaviour as deliverCommand; the workers pick between the two based on phoneType.
     */
    public void forwardCommand(String direction, String cards) {
        deliverCommand(direction, cards);
    }
}
