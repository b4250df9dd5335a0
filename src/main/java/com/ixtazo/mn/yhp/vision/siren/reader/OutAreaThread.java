package com.ixtazo.mn.yhp.vision.siren.reader;

import android.app.Service;
import android.content.Context;

import com.ixtazo.mn.yhp.capture5.CardRegionCutter;
import com.ixtazo.mn.yhp.card.layout.ServiceLayout;
import com.ixtazo.mn.yhp.card.layout.ServiceLayoutProfile;

/**
 * 出牌区域截取线程（按 ServiceLayout 布局）：即 CardRegionCutter
 */
public class OutAreaThread extends CardRegionCutter {

    public OutAreaThread(Context context, Service service) {
        super(context, service);
    }

    public void applyParams(ServiceLayout layout) {
        applyProfile(new ServiceLayoutProfile(layout));
    }
}
