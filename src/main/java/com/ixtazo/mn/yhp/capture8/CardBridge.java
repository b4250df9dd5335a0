package com.ixtazo.mn.yhp.capture8;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.threes.LayThreeService;

/**
 * 手牌识别线程与服务之间的状态桥：服务是否就绪、发现底牌时通知服务
 */
public class CardBridge {
	private Service service;

	public CardBridge(Context context, Service service) {
		this.service = service;
	}

	/** 服务就绪（isReady）时为 true */
	public boolean isCardReady() {
		if (service instanceof LayThreeService) {
			return ((LayThreeService) service).isReady();
		}
		return false;
	}

	/** 发现底牌：通知服务（setGameStarted） */
	public void reset() {
		if (service instanceof LayThreeService) {
			((LayThreeService) service).setGameStarted(true);
		}
	}

	public void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
