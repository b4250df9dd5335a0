// Stand-in for org.opencv.android.LoaderCallbackInterface of the OpenCV Android SDK (not in the
// desktop build of org.openpnp:opencv): the status code the app compares against.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
