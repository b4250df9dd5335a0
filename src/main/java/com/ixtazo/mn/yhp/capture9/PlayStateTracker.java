package com.ixtazo.mn.yhp.capture9;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.wuren.LayWuService;

/**
 * 手牌识别线程与保皇服务之间的状态桥：服务是否就绪、发现底牌时通知服务
 */
public class PlayStateTracker {
    private Service service;

    public PlayStateTracker(Context context, Service service) {
        this.service = service;
    }

    /** 服务就绪（isReady）时为 true */
    public boolean isActive() {
        if (service instanceof LayWuService) {
            return ((LayWuService) service).isReady();
        }
        return false;
    }

    /** 发现底牌：通知服务（setGameStarted） */
    public void onDipaiFound() {
        if (service instanceof LayWuService) {
            ((LayWuService) service).setGameStarted(true);
        }
    }

    public void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
