package com.ixtazo.mn.yhp.outreader;

import android.app.Service;
import android.content.Context;

import com.ixtazo.mn.yhp.card.reader.ServiceBridge;
import com.ixtazo.mn.yhp.card.reader.SpCardReader;

/**
 * 手牌检测线程：即 card.reader 的 SpCardReader（手牌区、底牌区、找手牌区截图，静止的手牌图放入
 * 识别线程读取的队列），服务状态经本包的 GameOcrBridge 查询与通知
 */
public class DetectWorker extends SpCardReader {

	public DetectWorker(Context context, Service service) {
		super(context, service);
		final GameOcrBridge bridge = new GameOcrBridge(context, service);
		frameSaver = new ServiceBridge(context, service) {
			@Override
			public boolean isServiceReady() {
				return bridge.isReady();
			}

			@Override
			public void activateService() {
				bridge.enableOcr();
			}
		};
	}

	public void configure(double vrH, double vrW, int vx, int KPY, float[] KPX, int kcutw, int count, int count1) {
		setParams(vrH, vrW, vx, KPY, KPX, kcutw, count, count1);
	}
}
