/*
 * Passes recognized card text from the worker threads to the owning Android Service, by comparing
 * the service's simple class name with a fixed list and casting the Service to the matching
 * concrete class. Hand results go through sendHand, and per-seat results through sendResult and
 * sendResultMulti. The constructor also starts OpenCV in-process, and releaseBitmap recycles crops
 * once a worker is done with them. A service name that is not in the list makes every forwarding
 * method do nothing.
 */
package com.ixtazo.mn.yhp.ocr.thread3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfgd.Child_Wx_BfGdService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGdService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGd_GdService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGdfbService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlGdwxService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_WzskService;
import com.ixtazo.mn.yhp.sign.ParamSigner;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/** 封装结果传递逻辑 */
public class ResultDispatcher {

	private String serviceName ="";
	private Service service;
	private Context context;

	// context 此时尚未赋值
    private  BaseLoaderCallback loaderCallback = new BaseLoaderCallback(context) {
        @Override
        public void onManagerConnected(int status) {
		        // Status 0 counts as success. Any other status goes to the base class and is
		        // logged as a failure.
		        String msg= "成功加载1";
		        if (status != 0) {
		            super.onManagerConnected(status);
		            msg= "加载失败2";
		        }
		        Log.i("opencv", msg);
        }
    };


	public ResultDispatcher(Context context,Service service){
		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;		
		this.context = context;

		 // The boolean that initDebug returns is not checked. The callback is then called with 0,
		 // so it logs the success message either way.
		 OpenCVLoader.initDebug();

		 
    	   loaderCallback.onManagerConnected(0);

		 Log.e("检测",serviceName+"");
	}


	public void onRecognized(String position, String text) {
	}

	/** 释放Bitmap内存 */
	public void releaseBitmap(Bitmap oldBitmap){
		// The null and isRecycled checks make releasing the same bitmap twice have no effect.
		if (oldBitmap != null && !oldBitmap.isRecycled())
			oldBitmap.recycle();
	}

	/** 服务是否在运行 */
	public boolean isServiceReady() {
		// Names are compared exactly, and any name not listed gives false.
		if(serviceName.equals("Child_BfGdService")){
			return ((Child_BfGdService)service).isRunning();
		}else if(serviceName.equals("Child_Zjyx_WzskService")){
			return ((Child_Zjyx_WzskService)service).isRunning();
		}else if(serviceName.equals("Child_Wx_BfGdService")){
			return ((Child_Wx_BfGdService)service).isRunning();
		}else if(serviceName.equals("Child_WlGdwxService")){
			return ((Child_WlGdwxService)service).isRunning();
		}else if(serviceName.equals("Child_BfGdfbService")){
			return ((Child_BfGdfbService)service).isRunning();
		}else if(serviceName.equals("Child_BfGd_GdService")){
			return ((Child_BfGd_GdService)service).isRunning();
		}
		return false;
	}

	/** 发送手牌结果到对应服务 */
	public void sendHand(String conName,String result) {
		// Results of 10 characters or fewer are ignored. For Child_WlGdwxService the text is first
		// run through ParamSigner.normalize and forwarded only if exactly 27 characters come back.
		if(result.length()>10){
			if(serviceName.equals("Child_BfGdService")){
				((Child_BfGdService)service).onResult(result);
			}else if(serviceName.equals("Child_Zjyx_WzskService")){
				((Child_Zjyx_WzskService)service).onResult(result);
			}else if(serviceName.equals("Child_Wx_BfGdService")){
				((Child_Wx_BfGdService)service).onResult(result);
			}else if(serviceName.equals("Child_WlGdwxService")){
				result = ParamSigner.normalize(result);
				if(result.length()==27)
			      ((Child_WlGdwxService)service).onResult(result);
			}else if(serviceName.equals("Child_BfGdfbService")){
				((Child_BfGdfbService)service).onResult(result);
			}else if(serviceName.equals("Child_BfGd_GdService")){
				((Child_BfGd_GdService)service).onResult(result);
			}
			// This log line runs for every result longer than 10 characters, including ones that
			// no branch forwarded.
			Log.e("手牌传递","result="+result);
		}
	}

	/** 发送单家出牌结果到对应服务 */
	public void sendResult(String conName,String result){
		// Empty results are dropped, and the seat name is passed to onData unchanged.
		if(result.length()>0){
			if(serviceName.equals("Child_BfGdService")){
				((Child_BfGdService)service).onData(conName, result);
			}else if(serviceName.equals("Child_Zjyx_WzskService")){
				((Child_Zjyx_WzskService)service).onData(conName, result);
			}else if(serviceName.equals("Child_Wx_BfGdService")){
				((Child_Wx_BfGdService)service).onData(conName, result);
			}else if(serviceName.equals("Child_WlGdwxService")){
				((Child_WlGdwxService)service).onData(conName, result);
			}else if(serviceName.equals("Child_BfGdfbService")){
				((Child_BfGdfbService)service).onData(conName, result);
			}else if(serviceName.equals("Child_BfGd_GdService")){
				((Child_BfGd_GdService)service).onData(conName, result);
			}
		}
	}

	/** 发送多家出牌结果到对应服务 */
	public void sendResultMulti(String conName,String result){
		// Delegates directly to sendResult, so both routes behave the same.
		sendResult(conName,result);
	}
   

}
