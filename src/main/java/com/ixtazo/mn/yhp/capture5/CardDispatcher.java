/*
 * Routes card text recognised from screenshots to whichever game service created it, chosen by
 * that service's class simple name. The constructor also starts OpenCV and logs the result through
 * the callback below. Every forwarding method compares serviceName against the same four names and
 * casts the stored Service to the matching type; any other name makes the call do nothing. Hand
 * results go to onResult, played cards go to onData with a position tag, and readiness and turn
 * preparation are asked of the same service.
 */
package com.ixtazo.mn.yhp.capture5;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_TaoshangService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_ZhadanService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzsrService;
import com.ixtazo.mn.yhp.service.actself.clddz.Child_Clddz_DdzSirService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * 手牌、出牌分发器
 *
 */
public class CardDispatcher {

	/**
	 * Kept from construction but not used by the methods below.
	 */
	private Context context;
	private String serviceName = "";
	private String gameName = "四人斗地主";
	private Service service;

	public CardDispatcher(Context context, Service service) {
		// Set once here and compared with equals in every dispatch, so it must be the exact simple
		// name of one of the four service classes.
		this.serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		this.context = context;
		OpenCVLoader.initDebug();
		// The callback is called directly with SUCCESS rather than by the loader, so it logs
		// "成功加载1" whatever initDebug returned.
		cvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		Log.e("检测", "" + serviceName);
	}

	/**
	 * Skips null and already-recycled bitmaps, so recycling the same bitmap twice is harmless.
	 */
	public void recycleBitmap(Bitmap bitmap){
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

	// 创建时 context 尚未赋值，回调以 null 构造
	private BaseLoaderCallback cvLoader = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			String str = null;
			if (status != LoaderCallbackInterface.SUCCESS) {
				super.onManagerConnected(status);
				str = "加载失败2";
			} else {
				str = "成功加载1";
			}
			Log.i("opencv", str);
		}
	};

	public void onStatus(String type, String data) {
	}

	/**
	 * Reports false for any service name outside the four handled ones, not only when the service
	 * is stopped.
	 */
	public boolean isServiceReady() {
		boolean isReady = false;
		if (serviceName.equals("Child_BfDdzsrService")) {
			isReady = ((Child_BfDdzsrService) service).isRunning();
		} else if (serviceName.equals("Child_Zhongzhi_TaoshangService")) {
			isReady = ((Child_Zhongzhi_TaoshangService) service).isRunning();
		} else if (serviceName.equals("Child_Zhongzhi_ZhadanService")) {
			isReady = ((Child_Zhongzhi_ZhadanService) service).isRunning();
		} else if (serviceName.equals("Child_Clddz_DdzSirService")) {
			isReady = ((Child_Clddz_DdzSirService) service).isRunning();
		}
		return isReady;
	}

	/**
	 * Asks the matched service to prepare its turn; an unmatched name does nothing.
	 */
	public void enableService() {
		if (serviceName.equals("Child_BfDdzsrService")) {
			((Child_BfDdzsrService) service).prepareTurn(true);
		} else if (serviceName.equals("Child_Zhongzhi_TaoshangService")) {
			((Child_Zhongzhi_TaoshangService) service).prepareTurn(true);
		} else if (serviceName.equals("Child_Zhongzhi_ZhadanService")) {
			((Child_Zhongzhi_ZhadanService) service).prepareTurn(true);
		} else if (serviceName.equals("Child_Clddz_DdzSirService")) {
			((Child_Clddz_DdzSirService) service).prepareTurn(true);
		}
	}
	
	/**
	 * 纸牌数据
	 * @param type
	 * @param data
	 */
	public void sendHandCards(String type, String data) {
		// Results of ten characters or fewer are dropped without logging; a null data throws here.
		if (data.length() > 10) {
			if (serviceName.equals("Child_BfDdzsrService")) {
				((Child_BfDdzsrService) service).onResult(data);
			} else if (serviceName.equals("Child_Zhongzhi_TaoshangService")) {
				((Child_Zhongzhi_TaoshangService) service).onResult(data);
			} else if (serviceName.equals("Child_Zhongzhi_ZhadanService")) {
				((Child_Zhongzhi_ZhadanService) service).onResult(data);
			} else if (serviceName.equals("Child_Clddz_DdzSirService")) {
				((Child_Clddz_DdzSirService) service).onResult(data);
			}
			// Logged for every result over ten characters, even when no service name matched and
			// nothing was delivered.
			Log.e(gameName + "手牌传递", "result=" + data + "，len=" + data.length());
		}
	}
	
	/**
	 * 传递出牌状态
	 * @param type 出牌位置
	 * @param data
	 */
	public void sendPlayCards(String type, String data){
		// Empty strings are ignored; type is passed on unchanged as the seat label.
		if (data.length() > 0) {
			if (serviceName.equals("Child_BfDdzsrService")) {
				((Child_BfDdzsrService) service).onData(type, data);
			}else if (serviceName.equals("Child_Zhongzhi_TaoshangService")) {
				((Child_Zhongzhi_TaoshangService) service).onData(type, data);
			}else if (serviceName.equals("Child_Zhongzhi_ZhadanService")) {
				((Child_Zhongzhi_ZhadanService) service).onData(type, data);
			}else if (serviceName.equals("Child_Clddz_DdzSirService")) {
				((Child_Clddz_DdzSirService) service).onData(type, data);
			}
		}
	}
	
	/**
	 * 转发出牌状态
	 * @param type 出牌位置
	 * @param data
	 */
	public void forwardPlayCards(String type, String data){
		// Forwarding and sending follow the same path, so the caller's phone-type choice makes no
		// difference to what the service receives.
		sendPlayCards(type, data);
	}

}
