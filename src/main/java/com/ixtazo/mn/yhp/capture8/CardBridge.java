package com.ixtazo.mn.yhp.capture8;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.threes.B_DspService;
import com.ixtazo.mn.yhp.aclay.threes.LayThreeService;

/**
 * 手牌识别线程与服务之间的状态桥：手牌是否已识别、发现底牌时通知服务
 */
public class CardBridge {
	private Service service;

	public CardBridge(Context context, Service service) {
		this.service = service;
	}

	/** 服务已收到手牌时为 true */
	public boolean isCardReady() {
		if (service instanceof LayThreeService) {
			return ((LayThreeService) service).isRunning();
		}
		return false;
	}

	/** 发现底牌：服务开始新一轮 */
	public void reset() {
		if (service instanceof B_DspService) {
			((B_DspService) service).setReady(true);
		}
	}

	public void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
