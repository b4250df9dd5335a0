// Stand-in for the device's screen under Robolectric: the capture path of the counter services
// (MediaProjectionManager.getMediaProjection -> MediaProjection.createVirtualDisplay -> ImageReader)
// runs on the shadows of this package, and every frame the ImageReader yields is the picture in a
// screenshot file. A test names the file with show() and runs with
// @Config(shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class}).
package stubs.screen;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class ScreenshotScreen {
    private static BufferedImage picture;

    /** From now on the screen shows this PNG (or any image file ImageIO reads). */
    public static void show(File screenshot) throws IOException {
        BufferedImage read = ImageIO.read(screenshot);
        if (read == null) {
            throw new IOException("not an image: " + screenshot);
        }
        picture = read;
    }

    /** Nothing on the screen: no projection is granted. */
    public static void off() {
        picture = null;
    }

    static boolean isOn() {
        return picture != null;
    }

    /**
     * One frame as a virtual display of width x height renders it, 4-byte pixels in rows of
     * width * 4 bytes: the screenshot stretched to that size (nearest pixel). The bytes of a pixel
     * come in the order this platform's ARGB_8888 Bitmap keeps them (R, G, B, A on a device), so
     * that Bitmap.copyPixelsFromBuffer reads the frame back as the screenshot.
     */
    static byte[] frame(int width, int height) {
        BufferedImage pic = picture;
        byte[] rgba = new byte[width * height * 4];
        if (pic == null) {
            return rgba;
        }
        int[] at = byteOrder();
        for (int y = 0; y < height; y++) {
            int sy = y * pic.getHeight() / height;
            for (int x = 0; x < width; x++) {
                int p = pic.getRGB(x * pic.getWidth() / width, sy);
                int i = (y * width + x) * 4;
                rgba[i + at[0]] = (byte) (p >> 16);
                rgba[i + at[1]] = (byte) (p >> 8);
                rgba[i + at[2]] = (byte) p;
                rgba[i + at[3]] = (byte) (p >>> 24);
            }
        }
        return rgba;
    }

    /** Where R, G, B and A sit in a pixel of an ARGB_8888 Bitmap's memory. */
    private static int[] byteOrder() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.setPixel(0, 0, 0xff010203);
        ByteBuffer b = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(b);
        int[] at = new int[4];
        for (int i = 0; i < 4; i++) {
            byte v = b.get(i);
            at[v == 1 ? 0 : v == 2 ? 1 : v == 3 ? 2 : 3] = i;
        }
        return at;
    }
}
