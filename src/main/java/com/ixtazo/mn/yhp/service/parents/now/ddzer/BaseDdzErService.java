/*
 * Minimal Android service whose onBind always throws, so it can only be started, never bound.
 */
package com.ixtazo.mn.yhp.service.parents.now.ddzer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseDdzErService  extends Service{
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	 
}
