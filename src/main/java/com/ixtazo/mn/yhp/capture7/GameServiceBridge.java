/*
 * Routes recognized card strings and status queries to whichever game service the bridge was built
 * for. The constructor stores a name for the context. Each dispatch method compares that name
 * against the same seven service class names and casts the stored Service to the matching type
 * before calling it. If the name matches none of them, calls do nothing and the queries return 0
 * or false. Building a bridge also runs OpenCV's in-process initialization, and callers only
 * forward strings that pass each method's length gate.
 */
package com.ixtazo.mn.yhp.capture7;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameLbA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkyA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameYbService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameQbMkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameQbSkA1Service;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * 游戏服务桥接类
 * 功能：手牌传递、结果分发、剩余王数检测
 */
public class GameServiceBridge {

    private Context context;           // 上下文
    /**
     * Held as the base Service type. Each method's cast assumes it really is the class whose name
     * matches serviceName; a mismatch would throw ClassCastException at the call.
     */
    private Service gameService;       // 游戏服务实例
    /**
     * Set once from ServiceStopper2.getContextSimpleName. It is the only key used to pick the cast
     * in every dispatch method, so a service whose name differs from all seven literals receives
     * nothing.
     */
    private String serviceName = "";   // 服务类名
    
    // OpenCV加载回调
    private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this.context) {
        @Override
        public void onManagerConnected(int i) {
            // Only a non-success status is handed to the base callback; success just writes a log
            // line.
            if (i != LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(i);
                Log.i("opencv", "加载失败2");
            } else {
                Log.i("opencv", "成功加载1");
            }
        }
    };

    /**
     * The order matters only for OpenCV: the library is initialized before any caller loads Mat
     * templates through the recognition thread that owns this bridge.
     */
    public GameServiceBridge(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.gameService = service;
        this.context = context;
        // Loads OpenCV's native library inside the process. The next line then invokes the
        // callback directly with SUCCESS, which only logs.
        OpenCVLoader.initDebug();
        loaderCallback.onManagerConnected(BaseLoaderCallback.SUCCESS);
        Log.e("检测", "" + this.serviceName);
    }

    /**
     * 获取剩余王数
     * @return 剩余王数
     */
    public int getRemainingCount() {
        // Stays 0 when serviceName matches none of the seven names, so a caller cannot tell an
        // unknown service from one reporting nothing remaining.
        int count = 0;
        if(serviceName.equals("Child_HggameYbService")) {
            count = ((Child_HggameYbService) gameService).getRemainingCount();
            // Only positive counts are logged; the value returned is the same either way.
            if (count > 0) {
                Log.e("剩余王", "" + count);
            }
        } else if(serviceName.equals("Child_HggameSkA1Service")) {
            count = ((Child_HggameSkA1Service) gameService).getRemainingCount();
            if (count > 0) {
                Log.e("剩余王", "" + count);
            }
        } else if(serviceName.equals("Child_HggameMkA1Service")) {
            count = ((Child_HggameMkA1Service) gameService).getRemainingCount();
            if (count > 0) {
                Log.e("剩余王", "" + count);
            }
        } else if(serviceName.equals("Child_HggameLbA1Service")) {
            count = ((Child_HggameLbA1Service) gameService).getRemainingCount();
            if (count > 0) {
                Log.e("剩余王", "" + count);
            }
        } else if(serviceName.equals("Child_HggameSkyA1Service")) {
            count = ((Child_HggameSkyA1Service) gameService).getRemainingCount();
            if (count > 0) {
                Log.e("剩余王", "" + count);
            }
        } else if(serviceName.equals("Child_HggameQbSkA1Service")) {
            count = ((Child_HggameQbSkA1Service) gameService).getRemainingCount();
            if (count > 0) {
                Log.e("剩余王", "" + count);
            }
        } else if(serviceName.equals("Child_HggameQbMkA1Service")) {
            count = ((Child_HggameQbMkA1Service) gameService).getRemainingCount();
            if (count > 0) {
                Log.e("剩余王", "" + count);
            }
        }
        return count;
    }

    /**
     * 分发出牌结果到服务
     * @param direction 方向（left/right/self）
     * @param result 出牌结果
     */
    public void dispatchResult(String direction, String result) {
        String result1 = result;

        // Results of 10 characters or fewer are dropped with no forwarding and no log. For
        // example, a 27-character string passes and a 5-character one is ignored. A null result
        // throws at length().
        if (result1.length() > 10) {
            if(serviceName.equals("Child_HggameYbService")) {
                ((Child_HggameYbService) gameService).onResult(result1);
            } else if(serviceName.equals("Child_HggameSkA1Service")) {
                ((Child_HggameSkA1Service) gameService).onResult(result1);
            } else if(serviceName.equals("Child_HggameMkA1Service")) {
                ((Child_HggameMkA1Service) gameService).onResult(result1);
            } else if(serviceName.equals("Child_HggameLbA1Service")) {
                ((Child_HggameLbA1Service) gameService).onResult(result1);
            } else if(serviceName.equals("Child_HggameSkyA1Service")) {
                ((Child_HggameSkyA1Service) gameService).onResult(result1);
            } else if(serviceName.equals("Child_HggameQbSkA1Service")) {
                ((Child_HggameQbSkA1Service) gameService).onResult(result1);
            } else if(serviceName.equals("Child_HggameQbMkA1Service")) {
                ((Child_HggameQbMkA1Service) gameService).onResult(result1);
            }

            // Runs once the length gate passes, even when no service name matched and nothing was
            // delivered.
            Log.e("手牌传递", "result=" + result1);
        }
    }

    /**
     * 发送手牌到服务
     * @param direction 方向（self/left/right）
     * @param result 手牌内容
     */
    public void sendHandCards(String direction, String result) {
        String result1 = result;

        // Same 10-character gate as dispatchResult. Only the two service classes checked below
        // receive the string, but the log line runs for any service whose string passes the gate.
        if (result1.length() > 10) {
            // 仅 Mk 系列服务接收
            if(serviceName.equals("Child_HggameMkA1Service")) {
                ((Child_HggameMkA1Service) gameService).onOpponentCards(result1);
            } else if (serviceName.equals("Child_HggameQbMkA1Service")) {
                ((Child_HggameQbMkA1Service) gameService).onOpponentCards(result1);
            }

            Log.e("手牌传递", "result=" + result1);
        }
    }

    /**
     * 发送牌到指定方向
     * @param direction 方向（left/right）
     * @param result 牌内容
     */
    public void sendCardsTo(String direction, String result) {
        String result1 = result;

        // Unlike the other senders, any non-empty string passes. The direction argument is
        // forwarded unchanged alongside the data.
        if (result1.length() > 0) {
            if(serviceName.equals("Child_HggameYbService")) {
                ((Child_HggameYbService) gameService).onData(direction, result1);
            } else if(serviceName.equals("Child_HggameSkA1Service")) {
                ((Child_HggameSkA1Service) gameService).onData(direction, result1);
            } else if(serviceName.equals("Child_HggameMkA1Service")) {
                ((Child_HggameMkA1Service) gameService).onData(direction, result1);
            } else if(serviceName.equals("Child_HggameLbA1Service")) {
                ((Child_HggameLbA1Service) gameService).onData(direction, result1);
            } else if(serviceName.equals("Child_HggameSkyA1Service")) {
                ((Child_HggameSkyA1Service) gameService).onData(direction, result1);
            } else if(serviceName.equals("Child_HggameQbSkA1Service")) {
                ((Child_HggameQbSkA1Service) gameService).onData(direction, result1);
            } else if(serviceName.equals("Child_HggameQbMkA1Service")) {
                ((Child_HggameQbMkA1Service) gameService).onData(direction, result1);
            }
        }
    }

    /**
     * 发送圆桌牌
     * @param direction 方向
     * @param result 牌内容
     */
    public void sendRoundCards(String direction, String result) {
        // Delegates straight to sendCardsTo, so both entry points reach the service the same way.
        sendCardsTo(direction, result);
    }

    /**
     * 空实现
     * @param direction 方向
     * @param result 牌内容
     */
    public void sendOtherCards(String direction, String result) {
    }

    /**
     * 检查服务是否就绪
     * @return true=已就绪，false=未就绪
     */
    public boolean isReady() {
        // Remains false for an unrecognized serviceName, the same answer as a matched service that
        // is not running.
        boolean isReady = false;

        if(serviceName.equals("Child_HggameYbService")) {
            isReady = ((Child_HggameYbService) gameService).isRunning();
        } else if(serviceName.equals("Child_HggameSkA1Service")) {
            isReady = ((Child_HggameSkA1Service) gameService).isRunning();
        } else if(serviceName.equals("Child_HggameMkA1Service")) {
            isReady = ((Child_HggameMkA1Service) gameService).isRunning();
        } else if(serviceName.equals("Child_HggameLbA1Service")) {
            isReady = ((Child_HggameLbA1Service) gameService).isRunning();
        } else if(serviceName.equals("Child_HggameSkyA1Service")) {
            isReady = ((Child_HggameSkyA1Service) gameService).isRunning();
        } else if(serviceName.equals("Child_HggameQbSkA1Service")) {
            isReady = ((Child_HggameQbSkA1Service) gameService).isRunning();
        } else if(serviceName.equals("Child_HggameQbMkA1Service")) {
            isReady = ((Child_HggameQbMkA1Service) gameService).isRunning();
        }

        return isReady;
    }

    /**
     * 检查服务是否激活
     * @return 始终为true
     */
    public boolean isEnabled() {
        // Constant result; no service is consulted.
        return true;
    }

    /**
     * 回收Bitmap
     * @param bitmap 要回收的Bitmap
     */
    public void recycleBitmap(Bitmap bitmap) {
        // Checks for null and for an already recycled bitmap, so a second call is harmless. After
        // recycle() the pixels must not be read, so callers must finish all recognition first.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 空实现
     */
    public void release() {
    }
}
