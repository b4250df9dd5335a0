/*
 * Forwards recognized card text to the service this helper was built for, choosing the target by
 * the context's simple class name. The constructor loads OpenCV in-process and then runs the
 * loader callback with status 0, which only logs. sendText carries the player's own hand and needs
 * more than 10 characters. deliverResult and postResult carry a region label and accept any
 * non-empty text.
 */
package com.ixtazo.mn.yhp.ocr10;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.aclay.shub.Bs_DdzJdService;
import com.ixtazo.mn.yhp.service.adzshu.lqxx.Child_Lqxx_PdkSpeService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * Routes recognized text to the owning service: Child_Lqxx_PdkSpeService by its own handlers, the
 * Dou Dizhu services on Bs_DdzJdService by onResult/onData. For any other service every call is
 * dropped and isReady returns false.
 */
public class OcrHelper {
    private String serviceName = "";
    private Service service;
    private Context context;
	private BaseLoaderCallback loader = new BaseLoaderCallback(this.context) {
		@Override
		public void onManagerConnected(int status)
		{
			// Status 0 only logs; any other status is passed to the base callback before logging.
			String str = "成功加载1";
			if (status != 0)
			{
				super.onManagerConnected(status);
				str = "加载失败2";
			}

			Log.i("opencv", str);
		}

	};

    public OcrHelper(Context context, Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
		this.context = context;
		OpenCVLoader.initDebug();
		// Called directly with 0, so the first log message is written whatever initDebug returned.
		loader.onManagerConnected(0);

		Log.e("检测-COcr_ddz", "" + serviceName);
    }

    // 发送到对应Service
    public void sendText(String type, String text) {
        // Hand text of 10 characters or fewer is dropped before any service is chosen.
        if (text.length() > 10) {
            // Child_Lqxx is matched by exact simple name and is checked before the instanceof test
            // for Bs_DdzJdService.
            if (serviceName.equals("Child_Lqxx_PdkSpeService")) {
                ((Child_Lqxx_PdkSpeService) service).handleSelfCards(text);
            } else if (service instanceof Bs_DdzJdService) {
                ((Bs_DdzJdService) service).onResult(text);
            }
        }
    }

    // 检查是否都准备好可以接收了
    public boolean isReady() {
        if (serviceName.equals("Child_Lqxx_PdkSpeService")) {
            return ((Child_Lqxx_PdkSpeService) service).isActive();
        } else if (service instanceof Bs_DdzJdService) {
            return ((Bs_DdzJdService) service).isReady();
        }
        // Services other than these two never report ready.
        return false;
    }

    public void recycleBitmap(Bitmap bitmap) {
        // Skipping null or already recycled bitmaps lets callers pass the same bitmap more than
        // once.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void stop() {
    }

    public void deliverResult(String region, String text) {
        if (text.length() > 0) {
            if (serviceName.equals("Child_Lqxx_PdkSpeService")) {
                ((Child_Lqxx_PdkSpeService) service).handleRegionCards(region, text);
            } else if (service instanceof Bs_DdzJdService) {
                ((Bs_DdzJdService) service).onData(region, text);
            }
        }
    }

    public void postResult(String region, String text) {
        // Takes the same path as deliverResult, so OcrThread's handMode choice does not change
        // what the service receives.
        deliverResult(region, text);
    }
}
