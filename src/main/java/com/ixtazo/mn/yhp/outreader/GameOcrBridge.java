/*
 * Forwards OCR results and state queries from the recognition thread to the one Service it was
 * built with. It picks the target by comparing a simple name, derived from the context, against
 * fixed service class names, then casts the held Service to that class. The constructor also
 * starts OpenCV and logs the load status. Forwarding methods drop results that fail a length
 * check. An unmatched name makes every call a no-op, and the queries then return false or 0.
 */
package com.ixtazo.mn.yhp.outreader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_Gdy22Service;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JJ_GdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdySirService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyWuService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class GameOcrBridge {

	/**
	 * Set once in the constructor and matched with equals, so only an exact class name selects a
	 * branch.
	 */
	private String serviceName = "";
	private BaseLoaderCallback loader;
	/**
	 * Must really be an instance of the class named by serviceName, or the casts below throw
	 * ClassCastException.
	 */
	private Service service;
	private Context context;

	/**
	 * OpenCV is loaded in-process by initDebug. The callback is then invoked by hand, so the
	 * Android OpenCV manager is never involved.
	 */
	public GameOcrBridge(Context c, Service s) {

		// the context field is still unset at this point
		loader = new BaseLoaderCallback(context) {
			@Override
			public void onManagerConnected(int status) {
				String msg = "";
				// For a failed status the base class handling runs first, then the failure message
				// is logged.
				if (status != LoaderCallbackInterface.SUCCESS) {
					super.onManagerConnected(status);
					msg = "加载失败2";
				} else {
					msg = "成功加载1";
				}
				Log.i("opencv", msg);
			}
		};

		// OcrThread derives its name with the same helper, so both objects branch on the same
		// string.
		serviceName = ServiceStopper2.getContextSimpleName(c);

		service = s;
		context = c;
		OpenCVLoader.initDebug();
		// Status 0 is LoaderCallbackInterface.SUCCESS, so this call takes the else branch and logs
		// the success message.
		loader.onManagerConnected(0);
		Log.e("检测", serviceName + "");
	}

	/**
	 * The guard makes null and repeated calls harmless. OcrThread calls this after polling each
	 * queued bitmap, so no bitmap may be used after it has been handed over.
	 */
	public void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Needs more than 4 characters: "34567" is forwarded, "3456" is dropped. A null result throws
	 * at length(). OcrThread only passes 5 or 6 character strings here.
	 */
	public void sendResult(String thread, String result) {
		if (result.length() > 4) {
			if (serviceName.equals("Child_Wlddz_GdyService")) {
				((Child_Wlddz_GdyService) service).onSelfCards(result);
			} else if (serviceName.equals("Child_Bfgdywx_GdyService")) {
				((Child_Bfgdywx_GdyService) service).onSelfCards(result);
			} else if (serviceName.equals("Child_GdyService")) {
				((Child_GdyService) service).onResult(result);
			} else if (serviceName.equals("Child_Wlddz_GdySirService")) {
				((Child_Wlddz_GdySirService) service).onSelfCards(result);
			} else if (serviceName.equals("Child_Wlddz_GdyWuService")) {
				((Child_Wlddz_GdyWuService) service).onResult(result);
			} else if (serviceName.equals("Child_JJ_GdyService")) {
				((Child_JJ_GdyService) service).onResult(result);
			}else if (serviceName.equals("Child_Bfgdywx_Gdy22Service")) {
				((Child_Bfgdywx_Gdy22Service) service).onSelfCards(result);
			}
		}
	}

	/**
	 * Each matched service is asked through its own isReady. Any other name reports not ready.
	 */
	public boolean isReady() {

		if (serviceName.equals("Child_Wlddz_GdyService")) {
			return ((Child_Wlddz_GdyService) service).isReady();
		} else if (serviceName.equals("Child_Bfgdywx_GdyService")) {
			return ((Child_Bfgdywx_GdyService) service).isReady();
		} else if (serviceName.equals("Child_GdyService")) {
			return ((Child_GdyService) service).isReady();
		} else if (serviceName.equals("Child_Wlddz_GdySirService")) {
			return ((Child_Wlddz_GdySirService) service).isReady();
		} else if (serviceName.equals("Child_Wlddz_GdyWuService")) {
			return ((Child_Wlddz_GdyWuService) service).isReady();
		}else if (serviceName.equals("Child_JJ_GdyService")) {
			return ((Child_JJ_GdyService) service).isReady();
		}else if (serviceName.equals("Child_Bfgdywx_Gdy22Service")) {
			return ((Child_Bfgdywx_Gdy22Service) service).isReady();
		}
		return false;
	}

	/**
	 * Each service gets a different call, always with true: setOcrEnabled, resetIfReady,
	 * setGameStarted or resetOnFlag. For Child_Wlddz_GdySirService, and any unmatched name,
	 * nothing is called.
	 */
	public void enableOcr() {
		if (serviceName.equals("Child_Wlddz_GdyService")) {
			((Child_Wlddz_GdyService) service).setOcrEnabled(true);
		} else if (serviceName.equals("Child_Bfgdywx_GdyService")) {
			((Child_Bfgdywx_GdyService) service).resetIfReady(true);
		} else if (serviceName.equals("Child_GdyService")) {
			((Child_GdyService) service).setGameStarted(true);
		} else if (serviceName.equals("Child_Wlddz_GdyWuService")) {
			((Child_Wlddz_GdyWuService) service).setGameStarted(true);
		}else if (serviceName.equals("Child_Bfgdywx_Gdy22Service")) {
			((Child_Bfgdywx_Gdy22Service) service).resetOnFlag(true);
		} else if (serviceName.equals("Child_JJ_GdyService")) {
			((Child_JJ_GdyService) service).setGameStarted(true);
		}
	}

	/**
	 * Any non-empty result passes. Child_GdyService and Child_JJ_GdyService receive it through
	 * onData, Child_Wlddz_GdyWuService through onPrefixResult, and the rest through onChoice.
	 */
	public void sendChoice(String thread, String result) {
		if (result.length() > 0) {
			if (serviceName.equals("Child_Wlddz_GdyService")) {
				((Child_Wlddz_GdyService) service).onChoice(thread, result);
			} else if (serviceName.equals("Child_Bfgdywx_GdyService")) {
				((Child_Bfgdywx_GdyService) service).onChoice(thread, result);
			} else if (serviceName.equals("Child_GdyService")) {
				((Child_GdyService) service).onData(thread, result);
			} else if (serviceName.equals("Child_Wlddz_GdySirService")) {
				((Child_Wlddz_GdySirService) service).onChoice(thread, result);
			} else if (serviceName.equals("Child_Wlddz_GdyWuService")) {
				((Child_Wlddz_GdyWuService) service).onPrefixResult(thread, result);
			} else if (serviceName.equals("Child_JJ_GdyService")) {
				((Child_JJ_GdyService) service).onData(thread, result);
			}else if (serviceName.equals("Child_Bfgdywx_Gdy22Service")) {
				((Child_Bfgdywx_Gdy22Service) service).onChoice(thread, result);
			}
		}
	}

	/**
	 * Starts at 0, so an unmatched name returns 0. The value is logged on every call. In OcrThread
	 * its sign decides whether an "E" may be placed into a side-card string.
	 */
	public int getRemaining() {
		int ret = 0;
		if (serviceName.equals("Child_Wlddz_GdyService")) {
			ret = ((Child_Wlddz_GdyService) service).getRemaining();
		} else if (serviceName.equals("Child_Bfgdywx_GdyService")) {
			ret = ((Child_Bfgdywx_GdyService) service).getRemaining();
		} else if (serviceName.equals("Child_Wlddz_GdySirService")) {
			ret = ((Child_Wlddz_GdySirService) service).getRemaining();
		} else if (serviceName.equals("Child_Wlddz_GdyWuService")) {
			ret = ((Child_Wlddz_GdyWuService) service).getRemainingCount();
		} else if (serviceName.equals("Child_GdyService")) {
			ret = ((Child_GdyService) service).getRemainingCount();
		} else if (serviceName.equals("Child_JJ_GdyService")) {
			ret = ((Child_JJ_GdyService) service).getRemainingCount();
		}else if (serviceName.equals("Child_Bfgdywx_Gdy22Service")) {
			ret = ((Child_Bfgdywx_Gdy22Service) service).getRemaining();
		}
		Log.e("剩余王", ret + "");
		return ret;

	}

	/**
	 * Any non-empty result passes. Child_Wlddz_GdyWuService receives it through onPlayed, every
	 * other matched service through onSideCards.
	 */
	public void sendSecond(String thread, String result) {
		if (result.length() > 0) {
			if (serviceName.equals("Child_Wlddz_GdyService")) {
				((Child_Wlddz_GdyService) service).onSideCards(thread, result);
			} else if (serviceName.equals("Child_Bfgdywx_GdyService")) {
				((Child_Bfgdywx_GdyService) service).onSideCards(thread, result);
			} else if (serviceName.equals("Child_GdyService")) {
				((Child_GdyService) service).onSideCards(thread, result);
			} else if (serviceName.equals("Child_Wlddz_GdySirService")) {
				((Child_Wlddz_GdySirService) service).onSideCards(thread, result);
			} else if (serviceName.equals("Child_Wlddz_GdyWuService")) {
				((Child_Wlddz_GdyWuService) service).onPlayed(thread, result);
			} else if (serviceName.equals("Child_JJ_GdyService")) {
				((Child_JJ_GdyService) service).onSideCards(thread, result);
			} else if (serviceName.equals("Child_Bfgdywx_Gdy22Service")) {
				((Child_Bfgdywx_Gdy22Service) service).onSideCards(thread, result);
			}
		}
	}

	/**
	 * Same effect as sendSecond. OcrThread picks between the two by device type, but both reach
	 * the same handlers.
	 */
	public void sendForward(String thread, String result) {
		sendSecond(thread, result);
	}
}
