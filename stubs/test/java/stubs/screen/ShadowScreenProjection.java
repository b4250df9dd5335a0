// Stand-in for android.media.projection.MediaProjection under Robolectric: the virtual display it
// makes is a plain one of Robolectric's DisplayManager; what it shows comes from ScreenshotScreen
// through ShadowScreenImageReader.
package stubs.screen;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowScreenProjection {

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        return dm.createVirtualDisplay(name, width, height, dpi, surface, 0);
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
    }

    @Implementation
    protected void stop() {
    }
}
