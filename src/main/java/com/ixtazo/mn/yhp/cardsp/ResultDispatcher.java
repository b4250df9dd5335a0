/*
 * Routes recognition results to the host service by casting it to one of three concrete service
 * classes, chosen by the service's simple class name; for any other name, calls do nothing and
 * isRecognizing returns false. The constructor also initialises OpenCV in-process.
 */
package com.ixtazo.mn.yhp.cardsp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjfourService;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjjdService;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjsixService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class ResultDispatcher {
	private Context context;
	private String serviceName = "";
	private Service service;
	private BaseLoaderCallback openCvLoader;
	private String gradeTag = "够级";
	public ResultDispatcher(Context context, Service service) {
		// 此时 context 字段尚未赋值
		openCvLoader = new BaseLoaderCallback(this.context) {
			@Override
			public void onManagerConnected(int status) {
				String ll = "加载失败2";
				if(status == LoaderCallbackInterface.SUCCESS) {
					ll = "成功加载1";
				}else {
					super.onManagerConnected(status);
				}
				Log.i("opencv", ll);
			}
		};
		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		this.context = context;
		// initDebug loads OpenCV from the app's own native libraries, and the explicit SUCCESS
		// call below only logs the outcome.
		OpenCVLoader.initDebug();
		openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		Log.e("检测", ""+serviceName);
	}
	/**
	 * 释放资源
	 * @param bm
	 */
	public void recycleBitmap(Bitmap bm) {
		// Null and already-recycled bitmaps are skipped, so calling this twice is harmless.
		if(bm != null && !bm.isRecycled()) {
			bm.recycle();
		}
	}
	/**
	 * 传递手牌到当前服务
	 * @param key
	 * @param newCards
	 */
	public void dispatchResult(final String key, String newCards) {
		// Hand strings of 10 characters or fewer are dropped; the log line is written for any
		// longer string, even when no service name matches.
		if(newCards.length() > 10) {
			if(serviceName.equals("Child_Dlgj_gjjdService")) {
				((Child_Dlgj_gjjdService)service).onResult(newCards);
			}else if(serviceName.equals("Child_Dlgj_gjfourService")) {
				((Child_Dlgj_gjfourService)service).onResult(newCards);
			}else if(serviceName.equals("Child_Dlgj_gjsixService")) {
				((Child_Dlgj_gjsixService)service).onResult(newCards);
			}
			Log.e(gradeTag+"手牌传递", "result="+newCards);
		}
		
	}
	
	
	/**
	 * Returns the matched service's running state, or false when the name matches none of the
	 * three.
	 */
	public boolean isRecognizing() {
		if(serviceName.equals("Child_Dlgj_gjjdService")) {
			return ((Child_Dlgj_gjjdService)service).isRunning();
		}else if(serviceName.equals("Child_Dlgj_gjfourService")) {
			return ((Child_Dlgj_gjfourService)service).isRunning();
		}else if(serviceName.equals("Child_Dlgj_gjsixService")) {
			return ((Child_Dlgj_gjsixService)service).isRunning();
		}else {
			return false;
		}
	}


	/**
	 * Marks the game as started on the matched service; unmatched names do nothing.
	 */
	public void enableLandscape() {
		if(serviceName.equals("Child_Dlgj_gjjdService")) {
			((Child_Dlgj_gjjdService)service).setGameStarted(true);
		}else if(serviceName.equals("Child_Dlgj_gjfourService")) {
			((Child_Dlgj_gjfourService)service).setGameStarted(true);
		}else if(serviceName.equals("Child_Dlgj_gjsixService")) {
			((Child_Dlgj_gjsixService)service).setGameStarted(true);
		}
	}
	
	/**
	 * 传递其它位置的出牌到当前服务
	 * @param position
	 * @param outCards
	 */
	public void sendPlayedCards(String position , String outCards) {
		// Empty strings are not forwarded or logged.
		if(outCards.length() > 0) {
			if(serviceName.equals("Child_Dlgj_gjjdService")) {
				((Child_Dlgj_gjjdService)service).onData(position,outCards);
			}else if(serviceName.equals("Child_Dlgj_gjfourService")) {
				((Child_Dlgj_gjfourService)service).onData(position,outCards);
			}else if(serviceName.equals("Child_Dlgj_gjsixService")) {
				((Child_Dlgj_gjsixService)service).onData(position,outCards);
			}
			Log.e("多家出牌："+position, ""+outCards);
		}
	}

	/**
	 * Forwards to sendPlayedCards with the same arguments.
	 */
	public void relayPlayedCards(String position, String outCards) {
		sendPlayedCards(position, outCards);
	}
}
