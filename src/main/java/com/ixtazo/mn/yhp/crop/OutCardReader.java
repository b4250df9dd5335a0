package com.ixtazo.mn.yhp.crop;

import android.app.Service;
import android.content.Context;

import com.ixtazo.mn.yhp.card.layout.config.md.CardLayoutMd;
import com.ixtazo.mn.yhp.card.layout.config.md.MdLayoutProfile;
import com.ixtazo.mn.yhp.crop2.CardAreaCropper;

/**
 * 出牌区域截取线程（按 CardLayoutMd 布局）：即 CardAreaCropper
 */
public class OutCardReader extends CardAreaCropper {

	public OutCardReader(Context context, Service service) {
		super(context, service);
	}

	public void applyConfig(CardLayoutMd config) {
		loadConfig(new MdLayoutProfile(config));
	}
}
