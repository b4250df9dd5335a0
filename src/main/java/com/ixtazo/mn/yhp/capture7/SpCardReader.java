package com.ixtazo.mn.yhp.capture7;

import android.app.Service;
import android.content.Context;

import com.ixtazo.card.print.CardPrintProfile;
import com.ixtazo.card.print.PrintTableConfig;

/**
 * SpFrameProcessor for the services laid out by a CardPrintProfile.
 */
public class SpCardReader extends SpFrameProcessor {

	public SpCardReader(Context mContext, Service service) {
		super(mContext, service);
	}

	public void applyGeometry(CardPrintProfile profile) {
		updateScreenInfo(new PrintTableConfig(profile));
	}
}
