/*
 * Routes recognised card strings to the running game service, picking the concrete service class
 * by the simple name that ServiceStopper2 derives from the context. Only Child_Lhdzd_DzdService
 * and C_Xianyi_Dzd27Service are routed. For any other name, sendResult and sendCards forward
 * nothing and isReady reports false. The constructor also starts OpenCV and logs the load status.
 */
package com.ixtazo.mn.yhp.card.sp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_Dzd27Service;
import com.ixtazo.mn.yhp.service.acttl.lhdzd.Child_Lhdzd_DzdService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class CardDispatcher {


    private String serviceName = "";

    //用来加载OpenCV库
    private BaseLoaderCallback openCvLoader;
    private Service service;
    private android.content.Context ctx;
    public CardDispatcher(Context context, Service service) {
        //此时 ctx 尚未赋值
        openCvLoader = new BaseLoaderCallback(ctx) {
            @Override
            public void onManagerConnected(int i) {
                String opencv = "";
                // Status 0 logs success. Any other status is first handed to the base class's
                // default handling and then logged as a failure.
                if (i == 0) {//判断OpenCV加载状态
                    opencv = "成功加载1";
                } else {
                    super.onManagerConnected(i);
                    opencv = "加载失败2";
                }
                Log.i("opencv", opencv);
            }
        };
        serviceName=ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        ctx=context;
        OpenCVLoader.initDebug();
        // initDebug's return value is ignored and the callback is then invoked with 0, so this
        // call always logs success.
        openCvLoader.onManagerConnected(0);
        Log.e("检测",serviceName+"");

    }

    public void recycleBitmap(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so callers may pass the same bitmap more
        // than once.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public void sendResult(String mode,String result)
    {
        // Results of ten characters or fewer are dropped, and a null result throws. mode is not
        // passed on. The log line runs even when neither service name matched.
        if (result.length()>10){
            if (serviceName.equals("Child_Lhdzd_DzdService")){
                Child_Lhdzd_DzdService childLhdzdDzdService=(Child_Lhdzd_DzdService)service;
                childLhdzdDzdService.onResult(result);
            }else if (serviceName.equals("C_Xianyi_Dzd27Service")){
                C_Xianyi_Dzd27Service childLhdzdDzdService=(C_Xianyi_Dzd27Service)service;
                childLhdzdDzdService.onResult(result);
            }
            Log.e("手牌传递","result="+result);

        }
    }

    public boolean isReady()
    {
        // Stays false for any service name other than the two routed ones.
        boolean bl=false;
        if (serviceName.equals("Child_Lhdzd_DzdService")){
           Child_Lhdzd_DzdService zhDp= (Child_Lhdzd_DzdService)service;
            bl= zhDp.isRunning();
        }else if (serviceName.equals("C_Xianyi_Dzd27Service")){
            C_Xianyi_Dzd27Service zhDp= (C_Xianyi_Dzd27Service)service;
            bl= zhDp.isRunning();
        }
        return bl;
    }

    public void sendCards(String mode,String result)
    {
        // Empty strings are dropped. mode carries the area label, such as left, right or pop from
        // OcrWorker, through to onData.
        if (result.length()>0){
            if (serviceName.equals("Child_Lhdzd_DzdService")){
                Child_Lhdzd_DzdService childLhdzdDzdService=(Child_Lhdzd_DzdService)service;
                childLhdzdDzdService.onData(mode,result);
            }else if (serviceName.equals("C_Xianyi_Dzd27Service")){
                C_Xianyi_Dzd27Service childLhdzdDzdService=(C_Xianyi_Dzd27Service)service;
                childLhdzdDzdService.onData(mode,result);
            }
        }
    }
    public void relayCards(String mode,String result)
    {
        // Same path as sendCards. OcrWorker takes this entry when the device type is non-zero.
        sendCards(mode,result);
    }
}
