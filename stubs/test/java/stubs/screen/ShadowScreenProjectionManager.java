// Stand-in for android.media.projection.MediaProjectionManager under Robolectric: the screen
// capture permission the user grants on a device. A projection is granted for RESULT_OK and a
// result Intent while ScreenshotScreen shows a picture; otherwise none, as when it is refused.
package stubs.screen;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowScreenProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null || !ScreenshotScreen.isOn()) {
            return null;
        }
        return Shadow.newInstanceOf(MediaProjection.class);
    }
}
