package com.ixtazo.mn.yhp.capture9;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.wuren.B_BaohuangqdService;
import com.ixtazo.mn.yhp.aclay.wuren.B_BaohuangwfService;
import com.ixtazo.mn.yhp.aclay.wuren.B_BaohuangwhService;
import com.ixtazo.mn.yhp.aclay.wuren.LayWuService;

/**
 * 手牌识别线程与保皇服务之间的状态桥：手牌是否已识别、发现底牌时通知服务
 */
public class PlayStateTracker {
    private Service service;

    public PlayStateTracker(Context context, Service service) {
        this.service = service;
    }

    /** 服务已收到手牌时为 true */
    public boolean isActive() {
        if (service instanceof LayWuService) {
            return ((LayWuService) service).isRunning();
        }
        return false;
    }

    /** 发现底牌：请服务取底牌 */
    public void onDipaiFound() {
        if (service instanceof B_BaohuangqdService) {
            ((B_BaohuangqdService) service).requestBottomCards();
        } else if (service instanceof B_BaohuangwfService) {
            ((B_BaohuangwfService) service).requestBottomCards();
        } else if (service instanceof B_BaohuangwhService) {
            ((B_BaohuangwhService) service).onRoundTrigger(true);
        }
    }

    public void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
