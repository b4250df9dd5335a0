/*
 * Loads OpenCV when constructed, then relays recognised card strings and readiness checks between
 * the recognition worker and the hosting Service. Each method that reaches the service first
 * compares the host's simple class name, read once in the constructor, with
 * Child_Wyiqp_DdzwrService. For any other host those methods do nothing, and isSpReady returns
 * false.
 */
package com.ixtazo.mn.yhp.crop3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzwrService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class CardOcrHelper {

    private Context context;
	private BaseLoaderCallback openCvLoader;
	private String service_name = "";

	private Service service;

	private String kbzz = "打大A";

	public CardOcrHelper(final Context c, Service s) {
		// context 此时尚未赋值
		this.openCvLoader = new BaseLoaderCallback(this.context) {
			@Override
			public void onManagerConnected(int status) {
				switch (status) {
				case BaseLoaderCallback.SUCCESS:
					Log.i("opencv", "成功加载1");
					break;
				default:
					super.onManagerConnected(status);
					Log.i("opencv", "加载失败2");
					break;
				}

			}
		};
		// Every cast to Child_Wyiqp_DdzwrService below is guarded by comparing this name, so a
		// different host never reaches a cast.
		service_name = ServiceStopper2.getContextSimpleName(c);
		this.service = s;
		this.context = c;

		OpenCVLoader.initDebug();
		// Calls the callback's SUCCESS branch directly, which only writes the success log line.
		this.openCvLoader.onManagerConnected(BaseLoaderCallback.SUCCESS);

		Log.e("检测",""+service_name);
	}

	public void recycleBitmap(Bitmap b) {
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
	}

	public void sendCards(String index, String cards) {
			// Strings of 19 characters or fewer are dropped; OcrWorker only calls this with
			// lengths 20, 21, 26 or 50.
			if (cards.length() > 19) {
				if (service_name.equals("Child_Wyiqp_DdzwrService")) {
					((Child_Wyiqp_DdzwrService)service).onResult(cards);
				}
				Log.e(kbzz+"手牌传递", "result=" + cards + ",len=" + cards.length());
			}
			}

	public boolean isSpReady() {
		if (service_name.equals("Child_Wyiqp_DdzwrService")) {
			return ((Child_Wyiqp_DdzwrService)service).isReady();
		}
		return false;
	}

	public void markSpDetected() {
		if (service_name.equals("Child_Wyiqp_DdzwrService")) {
			((Child_Wyiqp_DdzwrService)service).setGameStarted(true);
		}
	}

	public void sendResult(String which, String result) {
		// Empty results never reach the service; forwardResult goes through this same check.
		if (result.length() > 0) {
			if (service_name.equals("Child_Wyiqp_DdzwrService")) {
				((Child_Wyiqp_DdzwrService)service).onData(which,result);
			}
		}
	}

	public void forwardResult(String which, String result) {
		sendResult(which, result);
	}

}
