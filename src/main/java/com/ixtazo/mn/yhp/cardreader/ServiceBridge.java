/*
 * Routes results and state queries to the owning service by matching its exact simple class name
 * against two service classes; for any other service the calls do nothing and isReady returns
 * false. The constructor also loads OpenCV's native libraries in-process before any Mat work.
 */
package com.ixtazo.mn.yhp.cardreader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddService;

/**服务桥接器*/
public class ServiceBridge {
	
	private Service service;
	private Context context;
	private String serviceName="";//服务名称
	/**
	 * Only logs the load status; the constructor calls it directly rather than through a loader
	 * manager.
	 */
	private org.opencv.android.BaseLoaderCallback mLoaderCallback =new org.opencv.android.BaseLoaderCallback(context){
			@Override
			public void onManagerConnected(int status) {
				String vlog="成功加载1";
				if (status!=SUCCESS) {
					super.onManagerConnected(status);
					vlog="加载失败2";
				}
				Log.i("opencv",vlog);
			}
		};
	
	public ServiceBridge(Context context, Service pServer){
		serviceName=ServiceStopper2.getContextSimpleName(context);//获取当前服务名称
		service=pServer;
		this.context = context;
		org.opencv.android.OpenCVLoader.initDebug();//OpenCv初始化
		// 0 equals the loader interface's SUCCESS code, so this logs the success message and skips
		// the superclass handling.
		mLoaderCallback.onManagerConnected(0);
		Log.e("检测",""+serviceName);
	}
	
	/**丢弃一张图片*/ 
	public void recycleBitmap(Bitmap biMap) {
		// Null or already recycled bitmaps are skipped, so recycling the same bitmap twice does
		// nothing.
		if (biMap != null && !biMap.isRecycled()) {//判断bitmap是或为空或已被销毁
			biMap.recycle();//销毁图片
		}
	}
	
	/**发送手牌识别结果*/
	public void reportSpResult(String type,String msg){
		// Hand results of 10 characters or fewer are dropped.
		if (msg.length() > 10) {
			if (serviceName.equals("Child_Wl_CddService")) {
				((Child_Wl_CddService)service).onResult(msg);
			}else{
				if (serviceName.equals("Child_Wl_CddErService")) {
					((Child_Wl_CddErService)service).onResult(msg);
				}
			}
		}
	}
	
	/**服务是否已开始*/
	public boolean isReady(){
		if (serviceName.equals("Child_Wl_CddService")) {
			return ((Child_Wl_CddService)service).isReady();
		}else{
			if (serviceName.equals("Child_Wl_CddErService")) {
				return ((Child_Wl_CddErService)service).isReady();
			}
		}
		return false;
	}
	
	/**把服务设为激活状态*/
	public void enableLandscape(){
		if (serviceName.equals("Child_Wl_CddService")) {
			((Child_Wl_CddService) service).setGameStarted(true);
		}else{
			if (serviceName.equals("Child_Wl_CddErService")) {
				((Child_Wl_CddErService) service).setGameStarted(true);
			}
		}
	}
	
	/**发送识别结果*/
	public void reportResult(String type,String msg){
		// Empty strings are dropped.
		if(msg.length()>0){
			if (serviceName.equals("Child_Wl_CddService")) {
				((Child_Wl_CddService)service).onData(type,msg);
			}else{
				if (serviceName.equals("Child_Wl_CddErService")) {
					((Child_Wl_CddErService)service).onData(type,msg);
				}
			}
		}
	}

	/**转发识别结果*/
	public void forwardResult(String type, String msg) {
		// Delivery is identical to reportResult.
		reportResult(type, msg);
	}

}
