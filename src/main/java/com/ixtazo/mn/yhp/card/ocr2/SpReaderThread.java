package com.ixtazo.mn.yhp.card.ocr2;

import android.app.Service;
import android.content.Context;

import com.ixtazo.mn.yhp.card.layout.config.gd.CardLayoutConfig;
import com.ixtazo.mn.yhp.card.layout.config.gd.GdLayoutMd;
import com.ixtazo.mn.yhp.crop.SpReadTask;

/**
 * 手牌截取线程（按 gd 的 CardLayoutConfig 布局）：即 SpReadTask，静止的手牌图放入本包 OcrThread
 * 读取的手牌队列
 */
public class SpReaderThread extends SpReadTask {

    public SpReaderThread(Context context, Service service) {
        super(context, service);
    }

    public void setLayout(CardLayoutConfig config) {
        applyVirParams(new GdLayoutMd(config));
    }
}
