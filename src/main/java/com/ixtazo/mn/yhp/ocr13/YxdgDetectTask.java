package com.ixtazo.mn.yhp.ocr13;

import android.app.Service;
import android.content.Context;

import com.ixtazo.mn.yhp.card.reader.ServiceBridge;
import com.ixtazo.mn.yhp.card.reader.SpCardReader;

/**
 * 手牌检测线程：即 card.reader 的 SpCardReader（手牌区、底牌区、找手牌区截图，静止的手牌图放入
 * OcrRecognizeThread 读取的队列），服务状态经本包的 OcrBridge 查询与通知
 */
public class YxdgDetectTask extends SpCardReader {

    public YxdgDetectTask(Context context, Service service) {
        super(context, service);
        final OcrBridge bridge = new OcrBridge(context, service);
        frameSaver = new ServiceBridge(context, service) {
            @Override
            public boolean isServiceReady() {
                return bridge.isReady();
            }

            @Override
            public void activateService() {
                bridge.enableLandscape();
            }
        };
    }
}
