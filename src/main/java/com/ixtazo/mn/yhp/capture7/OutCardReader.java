package com.ixtazo.mn.yhp.capture7;

import android.app.Service;
import android.content.Context;

import com.ixtazo.card.print.CardPrintProfile;
import com.ixtazo.card.print.PrintTableConfig;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;

/**
 * ImageCropThread (the play-area cropper) for the services laid out by a CardPrintProfile.
 */
public class OutCardReader extends ImageCropThread {

	public OutCardReader(Context context, Service service) {
		super(context, service);
	}

	public void applyConfig(CardPrintProfile profile) {
		updateScreenInfo(new PrintTableConfig(profile));
	}
}
