package com.ixtazo.mn.yhp.service.aawx.wx;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;

/** Child_JjDdzService's counter for this game: its layout is the one ServiceLayoutAdjuster keeps under this class's name. */
public class Child_WxTtDdzService extends Child_JjDdzService {
    @Override
    protected void measureLayout(Bitmap cacheB) {
        ServiceLayoutAdjuster.adjustLayout(cacheB, "Child_WxTtDdzService", "wx", "wx", this);
    }
}
