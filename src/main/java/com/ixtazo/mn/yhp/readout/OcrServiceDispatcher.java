/*
 * Delivers card strings and state calls from the reader threads to the game service that created
 * them. Each method compares the service's simple name, read once in the constructor, against a
 * fixed list of class names, then casts the stored Service to that class. The name and the
 * instance must therefore belong to the same class. Unlisted names make every call do nothing, and
 * isReady returns false. The constructor also starts OpenCV's in-app initialization, and the class
 * offers a shared bitmap recycler.
 */
package com.ixtazo.mn.yhp.readout;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jj.Child_JjWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.gmmj.Child_Gmmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_LzDdzQuanService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz3Service;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.qyyl.Child_Qyyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.rmqpttmj.Child_Rmqpttmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzMxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_Ddz2Service;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * Supporting another service means adding a branch with the same name test to dispatchResult,
 * isReady, enableLandscape and sendCardDetail. A service missing from any one of them silently
 * gets no call from that method.
 */
public class OcrServiceDispatcher {

    /**
     * Simple class name from ServiceStopper2, fixed in the constructor; it alone chooses the cast
     * target in every routing method.
     */
    private String serviceName = "";
    /**
     * Held as the base type and cast in each method according to serviceName.
     */
    private Service service;
    private Context context;

    /**
     * Loader callback: id 0 logs the first message, and any other id defers to
     * BaseLoaderCallback's own handling and then logs the second message.
     */
    private BaseLoaderCallback opencvLoader = new BaseLoaderCallback(context) {
        @Override
        public void onManagerConnected(int id) {
            String loadMsg = "";
            if (id == 0) {
                loadMsg = "成功加载1";
            } else {
                super.onManagerConnected(id);
                loadMsg = "加载失败2";
            }
            Log.i("opencv", loadMsg);
        }
    };

    public OcrServiceDispatcher(Context context, Service service) {
        // Every routing method reads this name and never refreshes it, so it must be set before
        // any dispatch.
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        // The boolean returned by initDebug is not checked. The callback is then invoked directly
        // with 0, so the id 0 branch runs and logs its message whatever initDebug returned.
        OpenCVLoader.initDebug();
        opencvLoader.onManagerConnected(0);
        Log.e("检测-COcr_ddz", "" + serviceName);
    }

    /**
     * Null bitmaps and already recycled ones are left alone, so a second call on the same bitmap
     * does nothing.
     */
    public void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Hand strings of 10 characters or fewer are ignored, and this length guard also keeps the
     * substring calls below in range. Every listed name calls onResult except
     * child_QqHlddzService, which uses onHandCardsRecognized. Matching uses equals, so the full
     * simple name must match exactly, unlike the contains tests in the reader threads.
     */
    public void dispatchResult(String seat, String result) {
        if (result.length() > 10) {
            if (serviceName.equals("Child_JjWx_DdzService")) {
                ((Child_JjWx_DdzService) service).onResult(result);
            } else if (serviceName.equals("Child_Jj_DdzService")) {
                ((Child_Jj_DdzService) service).onResult(result);
            } else if (serviceName.equals("Child_JjgameDdzService")) {
                ((Child_JjgameDdzService) service).onResult(result);
            } else if (serviceName.equals("Child_JjDdzService")) {
                ((Child_JjDdzService) service).onResult(result);
            } else if (serviceName.equals("Child_Wl_DdzService")) {
                ((Child_Wl_DdzService) service).onResult(result);
            } else if (serviceName.equals("Child_Jj_LzDdzQuanService")) {
                ((Child_Jj_LzDdzQuanService) service).onResult(result);
            } else if (serviceName.equals("Child_WxBfDdz_Ddz2Service")) {
                ((Child_WxBfDdz_Ddz2Service) service).onResult(result);
            } else if (serviceName.equals("Child_FeiyDdz_DdzService")) {
                ((Child_FeiyDdz_DdzService) service).onResult(result);
            } else if (serviceName.equals("Child_Gmmj_DdzService")) {
                ((Child_Gmmj_DdzService) service).onResult(result);
            } else if (serviceName.equals("Child_Rmqpttmj_DdzService")) {
                ((Child_Rmqpttmj_DdzService) service).onResult(result);
            } else if (serviceName.equals("Child_Qmnmgmj_Ddz3Service")) {
                ((Child_Qmnmgmj_Ddz3Service) service).onResult(result);
            } else if (serviceName.equals("Child_Qyyl_DdzService")) {
                // Replace a B in the first two positions with E
                String first = result.substring(0, 1);
                String second = result.substring(1, 2);
                // Example: BB34 becomes EE34, and 3B4 becomes 3E4; characters from index 2 onward
                // are never touched.
                if (first.contains("B") || second.contains("B")) {
                    StringBuilder sb = new StringBuilder(result);
                    if (first.contains("B")) {
                        sb.replace(0, 1, "E");
                    }
                    if (second.contains("B")) {
                        sb.replace(1, 2, "E");
                    }
                    result = sb.toString();
                }
                // The log shows the first two characters as read, before any replacement.
                Log.e("仟亿娱乐", first + "," + second);
                ((Child_Qyyl_DdzService) service).onResult(result);
            } else if (serviceName.equals("Child_Wl_Ddz2Service")) {
                ((Child_Wl_Ddz2Service) service).onResult(result);
            } else if (serviceName.equals("child_QqHlddzService")) {
                ((child_QqHlddzService) service).onHandCardsRecognized(result);
            } else if (serviceName.equals("Child_Wl_DdzMxService")) {
                ((Child_Wl_DdzMxService) service).onResult(result);
            } else if (serviceName.equals("ChildWxhlDdzService")) {
                ((ChildWxhlDdzService) service).onResult(result);
            }
        }
    }

    /**
     * Asks the matching service whether it is ready. child_QqHlddzService answers through
     * isHandActive, and any unlisted name yields false.
     */
    public boolean isReady() {
        if (serviceName.equals("Child_JjWx_DdzService")) {
            return ((Child_JjWx_DdzService) service).isReady();
        } else if (serviceName.equals("Child_Jj_DdzService")) {
            return ((Child_Jj_DdzService) service).isReady();
        } else if (serviceName.equals("Child_JjgameDdzService")) {
            return ((Child_JjgameDdzService) service).isReady();
        } else if (serviceName.equals("Child_JjDdzService")) {
            return ((Child_JjDdzService) service).isReady();
        } else if (serviceName.equals("Child_Wl_DdzService")) {
            return ((Child_Wl_DdzService) service).isReady();
        } else if (serviceName.equals("Child_Jj_LzDdzQuanService")) {
            return ((Child_Jj_LzDdzQuanService) service).isReady();
        } else if (serviceName.equals("Child_WxBfDdz_Ddz2Service")) {
            return ((Child_WxBfDdz_Ddz2Service) service).isReady();
        } else if (serviceName.equals("Child_FeiyDdz_DdzService")) {
            return ((Child_FeiyDdz_DdzService) service).isReady();
        } else if (serviceName.equals("Child_Gmmj_DdzService")) {
            return ((Child_Gmmj_DdzService) service).isReady();
        } else if (serviceName.equals("Child_Rmqpttmj_DdzService")) {
            return ((Child_Rmqpttmj_DdzService) service).isReady();
        } else if (serviceName.equals("Child_Qmnmgmj_Ddz3Service")) {
            return ((Child_Qmnmgmj_Ddz3Service) service).isReady();
        } else if (serviceName.equals("Child_Qyyl_DdzService")) {
            return ((Child_Qyyl_DdzService) service).isReady();
        } else if (serviceName.equals("Child_Wl_Ddz2Service")) {
            return ((Child_Wl_Ddz2Service) service).isReady();
        } else if (serviceName.equals("child_QqHlddzService")) {
            return ((child_QqHlddzService) service).isHandActive();
        } else if (serviceName.equals("Child_Wl_DdzMxService")) {
            return ((Child_Wl_DdzMxService) service).isReady();
        } else if (serviceName.equals("ChildWxhlDdzService")) {
            return ((ChildWxhlDdzService) service).isReady();
        }
        return false;
    }

    /**
     * Calls setGameStarted(true) on the matching service, or requestBottomIfReady(true) for
     * child_QqHlddzService. It changes no state in this class, and unlisted names do nothing.
     */
    public void enableLandscape() {
        if (serviceName.equals("Child_JjWx_DdzService")) {
            ((Child_JjWx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Jj_DdzService")) {
            ((Child_Jj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_JjgameDdzService")) {
            ((Child_JjgameDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_JjDdzService")) {
            ((Child_JjDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Wl_DdzService")) {
            ((Child_Wl_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Jj_LzDdzQuanService")) {
            ((Child_Jj_LzDdzQuanService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_WxBfDdz_Ddz2Service")) {
            ((Child_WxBfDdz_Ddz2Service) service).setGameStarted(true);
        } else if (serviceName.equals("Child_FeiyDdz_DdzService")) {
            ((Child_FeiyDdz_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Gmmj_DdzService")) {
            ((Child_Gmmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Rmqpttmj_DdzService")) {
            ((Child_Rmqpttmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Qmnmgmj_Ddz3Service")) {
            ((Child_Qmnmgmj_Ddz3Service) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Qyyl_DdzService")) {
            ((Child_Qyyl_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Wl_Ddz2Service")) {
            ((Child_Wl_Ddz2Service) service).setGameStarted(true);
        } else if (serviceName.equals("child_QqHlddzService")) {
            ((child_QqHlddzService) service).requestBottomIfReady(true);
        } else if (serviceName.equals("Child_Wl_DdzMxService")) {
            ((Child_Wl_DdzMxService) service).setGameStarted(true);
        } else if (serviceName.equals("ChildWxhlDdzService")) {
            ((ChildWxhlDdzService) service).setGameStarted(true);
        }
    }

    /**
     * Delivers a side or played-card string with its seat tag, which the reader threads pass as
     * left, right or pop. Empty strings are dropped, and child_QqHlddzService receives the string
     * through onPlayedCardsRecognized instead of onData.
     */
    public void sendCardDetail(String seat, String result) {
        if (result.length() > 0) {
            if (serviceName.equals("Child_JjWx_DdzService")) {
                ((Child_JjWx_DdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_Jj_DdzService")) {
                ((Child_Jj_DdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_JjgameDdzService")) {
                ((Child_JjgameDdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_JjDdzService")) {
                ((Child_JjDdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_Wl_DdzService")) {
                ((Child_Wl_DdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_Jj_LzDdzQuanService")) {
                ((Child_Jj_LzDdzQuanService) service).onData(seat, result);
            } else if (serviceName.equals("Child_WxBfDdz_Ddz2Service")) {
                ((Child_WxBfDdz_Ddz2Service) service).onData(seat, result);
            } else if (serviceName.equals("Child_FeiyDdz_DdzService")) {
                ((Child_FeiyDdz_DdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_Gmmj_DdzService")) {
                ((Child_Gmmj_DdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_Rmqpttmj_DdzService")) {
                ((Child_Rmqpttmj_DdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_Qmnmgmj_Ddz3Service")) {
                ((Child_Qmnmgmj_Ddz3Service) service).onData(seat, result);
            } else if (serviceName.equals("Child_Qyyl_DdzService")) {
                ((Child_Qyyl_DdzService) service).onData(seat, result);
            } else if (serviceName.equals("Child_Wl_Ddz2Service")) {
                ((Child_Wl_Ddz2Service) service).onData(seat, result);
            } else if (serviceName.equals("child_QqHlddzService")) {
                ((child_QqHlddzService) service).onPlayedCardsRecognized(seat, result);
            } else if (serviceName.equals("Child_Wl_DdzMxService")) {
                ((Child_Wl_DdzMxService) service).onData(seat, result);
            } else if (serviceName.equals("ChildWxhlDdzService")) {
                ((ChildWxhlDdzService) service).onData(seat, result);
            }
        }
    }

    /**
     * Only delegates, so callers that choose between this and sendCardDetail by phone type get
     * identical delivery.
     */
    public void forwardResult(String seat, String result) {
        sendCardDetail(seat, result);
    }
}
