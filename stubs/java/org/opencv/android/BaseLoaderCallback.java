// Stand-in for org.opencv.android.BaseLoaderCallback of the OpenCV Android SDK: the app makes one
// with its Context, overrides onManagerConnected(int) and calls it itself after
// OpenCVLoader.initDebug().
package org.opencv.android;

import android.content.Context;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
    }
}
