package com.ixtazo.mn.yhp.ocr12;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_PyErService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_PyService;
import com.ixtazo.mn.yhp.service.acttl.xkele.Child_Xkele_PyErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PyErService;
import com.ixtazo.mn.yhp.service.adz.cnmj.Child_Cnmj_PyErService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * Routes recognition results to the owning service by the simple class name of the context. Each
 * branch casts service to the class that matches serviceName, so service has to be an instance of
 * that class. A name with no matching branch is ignored.
 */
public class PlateDispatcher {

    private Service service;
    private String serviceName = "";
    private Context context;

    // context is still null here, as it is assigned only in the constructor
    private BaseLoaderCallback cvLoader = new BaseLoaderCallback(context) {
        @Override
        public void onManagerConnected(int status) {
            String msg;
            // Status 0 only logs success. Any other status first goes through BaseLoaderCallback's
            // default handling.
            if (status == 0) {
                msg = "成功加载1";
            } else {
                super.onManagerConnected(status);
                msg = "加载失败2";
            }
            Log.i("opencv", msg);
        }
    };

    public PlateDispatcher(Context context, Service service) {
        // serviceName comes from context, not from service, and every cast below relies on both
        // naming the same class.
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        // 初始化OpenCV
        OpenCVLoader.initDebug();
        // Calling the callback directly with 0 always takes the success branch and writes its log.
        cvLoader.onManagerConnected(0);

        Log.e("检测", "" + serviceName);
    }

    /**
     * 回收Bitmap资源
     */
    public void recycleBitmap(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so recycling the same bitmap twice does
        // nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 发送识别结果
     */
    public void sendResult(String side, String text) {
        // side is not used here. The services listed are the only receivers; for any other name
        // the text is dropped.
        if (serviceName.equals("Child_Kele_PyErService")) {
            ((Child_Kele_PyErService) service).onOpponentCards(text);
        } else if (serviceName.equals("Child_Xymj_PyErService")) {
            ((Child_Xymj_PyErService) service).onOpponentCards(text);
        } else if (serviceName.equals("Child_Cnmj_PyErService")) {
            ((Child_Cnmj_PyErService) service).onOpponentCards(text);
        } else if (serviceName.equals("Child_Xkele_PyErService")) {
            ((Child_Xkele_PyErService) service).onOpponentCards(text);
        }
    }

    /**
     * 检查服务是否准备就绪
     */
    public boolean isReady() {
        if (serviceName.equals("Child_Kele_PyErService")) {
            return ((Child_Kele_PyErService) service).isRunning();
        } else if (serviceName.equals("Child_Xymj_PyErService")) {
            return ((Child_Xymj_PyErService) service).isRunning();
        } else if (serviceName.equals("Child_Cnmj_PyErService")) {
            return ((Child_Cnmj_PyErService) service).isRunning();
        }else if (serviceName.equals("Child_Kele_PyService")) {
            return ((Child_Kele_PyService) service).isRunning();
        }else if (serviceName.equals("Child_Xkele_PyErService")) {
            return ((Child_Xkele_PyErService) service).isRunning();
        }
        // An unrecognised service name counts as not ready.
        return false;
    }

    /**
     * 启用横屏模式
     */
    public void enableLandscape() {
        if (serviceName.equals("Child_Kele_PyErService")) {
            ((Child_Kele_PyErService) service).prepareTurn(true);
        } else if (serviceName.equals("Child_Xymj_PyErService")) {
            ((Child_Xymj_PyErService) service).prepareTurn(true);
        } else if (serviceName.equals("Child_Cnmj_PyErService")) {
            ((Child_Cnmj_PyErService) service).prepareTurn(true);
        }else if (serviceName.equals("Child_Kele_PyService")) {
            ((Child_Kele_PyService) service).prepareTurn(true);
        }else if (serviceName.equals("Child_Xkele_PyErService")) {
            ((Child_Xkele_PyErService) service).prepareTurn(true);
        }
    }

    /**
     * 发送手牌结果
     */
    public void sendHand(String side, String text) {
        // Only text longer than 10 characters is forwarded. Shorter or empty text is dropped
        // without a log.
        if (text.length() > 10) {
            if (serviceName.equals("Child_Kele_PyErService")) {
                ((Child_Kele_PyErService) service).onResult(text);
            } else if (serviceName.equals("Child_Xymj_PyErService")) {
                ((Child_Xymj_PyErService) service).onResult(text);
            } else if (serviceName.equals("Child_Cnmj_PyErService")) {
                // Every "3" is removed for Cnmj after the length check, so the service can still
                // get fewer than 11 characters: "1234512345123" (13) becomes "1245124512" (10).
                text = text.replaceAll("3", "");
                ((Child_Cnmj_PyErService) service).onResult(text);
            }else if (serviceName.equals("Child_Kele_PyService")) {
                ((Child_Kele_PyService) service).onResult(text);
            }else if (serviceName.equals("Child_Xkele_PyErService")) {
                ((Child_Xkele_PyErService) service).onResult(text);
            }
            // Logs the text after any stripping, even when no branch matched.
            Log.e("手牌传递", "result=" + text);
        }
    }

    /**
     * 发送出牌结果
     */
    public void sendPlate(String side, String text) {
        // Empty text is dropped. side is passed on unchanged.
        if (text.length() > 0) {
            if (serviceName.equals("Child_Kele_PyErService")) {
                ((Child_Kele_PyErService) service).onData(side, text);
            } else if (serviceName.equals("Child_Xymj_PyErService")) {
                ((Child_Xymj_PyErService) service).onData(side, text);
            } else if (serviceName.equals("Child_Cnmj_PyErService")) {
                // Same "3" stripping as sendHand, which can leave an empty string that is still
                // forwarded.
                text = text.replaceAll("3", "");
                ((Child_Cnmj_PyErService) service).onData(side, text);
            }else if (serviceName.equals("Child_Kele_PyService")) {
                ((Child_Kele_PyService) service).onData(side, text);
            }else if (serviceName.equals("Child_Xkele_PyErService")) {
                ((Child_Xkele_PyErService) service).onData(side, text);
            }
        }
    }

    /**
     * 转发出牌结果
     */
    public void forwardPlate(String side, String text) {
        // Delegates unchanged to sendPlate, so both deviceType paths in RecognitionThread reach
        // the same receivers.
        sendPlate(side, text);
    }

    /**
     * Both arguments are discarded.
     */
    public void ignoreResult(String side, String text) {
        // 什么都不做
    }
}
