package com.ixtazo.mn.yhp.scan.hand.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.siren.LaySiService;

/**
 * 手牌识别线程与四人服务之间的状态桥：服务是否就绪
 */
public class CardServiceBridge {
    private Service service;

    public CardServiceBridge(Context context, Service service) {
        this.service = service;
    }

    /** 服务运行（isRunning：已取得手牌）时为 true */
    public boolean isServiceReady() {
        if (service instanceof LaySiService) {
            return ((LaySiService) service).isRunning();
        }
        return false;
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
