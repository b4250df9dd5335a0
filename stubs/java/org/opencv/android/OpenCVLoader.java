// Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK: initDebug() loads the
// native library that org.openpnp:opencv ships for this machine.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
