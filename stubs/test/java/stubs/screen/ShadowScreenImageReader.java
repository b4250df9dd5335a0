// Stand-in for the frames android.media.ImageReader receives from a virtual display under
// Robolectric: each acquire gives a new RGBA_8888 Image of the reader's size holding the picture
// ScreenshotScreen shows, or null while it shows none.
package stubs.screen;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowScreenImageReader extends ShadowImageReader {
    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        return acquireNextImage();
    }

    @Implementation
    protected Image acquireNextImage() {
        if (!ScreenshotScreen.isOn()) {
            return null;
        }
        return new FrameImage(reader.getWidth(), reader.getHeight(),
                ScreenshotScreen.frame(reader.getWidth(), reader.getHeight()));
    }

    private static class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private Plane[] planes;

        FrameImage(final int width, final int height, final byte[] rgba) {
            this.width = width;
            this.height = height;
            this.mIsImageValid = true;
            final ByteBuffer buffer = ByteBuffer.wrap(rgba);
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return 1; // PixelFormat.RGBA_8888
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
            planes = null;
        }
    }
}
