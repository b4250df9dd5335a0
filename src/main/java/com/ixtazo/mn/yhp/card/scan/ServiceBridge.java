/*
 * Relays recognition results to a service, acting only when the context's simple name equals
 * "Child_Sxlldq_LldqService". In that case it casts the held Service to that type and calls its
 * methods; for any other service, the forwarding methods do nothing and isSpActive returns false.
 * The constructor also starts OpenCV, so creating a bridge must happen before any Mat work.
 */
package com.ixtazo.mn.yhp.card.scan;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_LldqService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class ServiceBridge {
	private Context context;
	private Service service;
	private String serviceName = "";
	private String tag         = "打大A";
	
	 /**
	  * A non-zero status defers to the base class and logs a failure; zero logs success.
	  */
	 private BaseLoaderCallback cvLoader = new BaseLoaderCallback(context) {
	        @Override
	        public void onManagerConnected(int i) {
	            String tip;
	            if (i != 0) {
	                super.onManagerConnected(i);
	                tip = "加载失败2";
	            } else {
	                tip = "成功加载1";
	            }
	            
	            Log.i("opencv", tip);
	        }
	    };
	
	public ServiceBridge(Context context, Service service) {
		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		this.context = context;

		OpenCVLoader.initDebug();
		// The callback is invoked directly with SUCCESS after initDebug, so it only logs; no
		// asynchronous manager connection is used.
		cvLoader.onManagerConnected(BaseLoaderCallback.SUCCESS);
		
		Log.e("检测", "" + serviceName);
	}
	
	public void recycleBitmap(Bitmap bitmap) {
		// Null and already recycled bitmaps are skipped, so callers may pass the same bitmap more
		// than once.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	public void sendCommand(String str) {
		if (serviceName.equals("Child_Sxlldq_LldqService")) {
			((Child_Sxlldq_LldqService) service).handleCommand(str);
		}
	}

	public void reportResult(String key, String result) {
		// Results of 10 characters or fewer are dropped. Longer ones are logged even when the
		// service name does not match.
		if (result.length() > 10) { // 传递  
			if (serviceName.equals("Child_Sxlldq_LldqService")) {			 
			 ((Child_Sxlldq_LldqService) service).onResult(result);
			}
			Log.e(tag + "手牌传递", "result=" + result + ",len=" + result.length());
		}
	}
	
	public boolean isSpActive() {
	 // Any other service counts as never active, which keeps SpReader's state resets running on
	 // every frame.
	 return serviceName.equals("Child_Sxlldq_LldqService") ? ((Child_Sxlldq_LldqService)service).isReady() : false;
	}
	    
     public void activateService() {
       if (serviceName.equals("Child_Sxlldq_LldqService")) {
         ((Child_Sxlldq_LldqService) service).setGameStarted(true);
       }
     }
	
	public void sendPair(String key, String value) {
		// Empty values are never forwarded.
		if (value.length() > 0) {
			if (serviceName.equals("Child_Sxlldq_LldqService")) {
				((Child_Sxlldq_LldqService) service).onData(key, value);
			}
		}
	}
	  
		public void relayPair(String key, String value) {		
			// Identical to sendPair; OcrThread picks between the two by phone type.
			sendPair(key, value);
	    	}
			
	}
