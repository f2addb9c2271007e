/*
 * Holds an image as a row-major array of ARGB ints so it can be recoloured in place and turned
 * back into an Android Bitmap. loadFromResource decodes a raw resource into width, height and
 * pixels. tint then multiplies every pixel by a colour that shifts from one colour toward another
 * down the rows, and toBitmap builds a Bitmap from the current array. The static channel helpers
 * split and repack the 8-bit channels.
 */
package app.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PixelBitmap {

    int width;
    int height;

    /**
     * Pixel (x, y) is at y * width + x; after loading, the length is width * height, and before it
     * the array is null.
     */
    int[] pixels;

    /**
     * Multiplies each colour channel by the tint's and scales back to 0..255, keeping the pixel's
     * alpha; e.g. red 200 under tint red 128 gives 200 * 128 / 255 = 100.
     */
    private int blendPixel(int p, int tint) {
        int r = redOf(p) * redOf(tint) / 255;
        int g = greenOf(p) * greenOf(tint) / 255;
        int b = blueOf(p) * blueOf(tint) / 255;
        int a = alphaOf(p);
        return argb(clamp(r, 0, 255), clamp(g, 0, 255),
                clamp(b, 0, 255), a);
    }

    /**
     * Moves each colour channel the given fraction from source toward target, truncating, and
     * keeps the source alpha; e.g. red 0 toward 200 at 0.25 gives 50.
     */
    public static int interpolate(int source, int target, float proportion) {
        int r = (int) ((redOf(target) - redOf(source)) * proportion) + redOf(source);
        int g = (int) ((greenOf(target) - greenOf(source)) * proportion) + greenOf(source);
        int b = (int) ((blueOf(target) - blueOf(source)) * proportion) + blueOf(source);
        int a = alphaOf(source);
        return argb(clamp(r, 0, 255), clamp(g, 0, 255),
                clamp(b, 0, 255), a);
    }

    private static int clamp(int x, int min, int max) {
        if (x < min) return min;
        if (x > max) return max;
        return x;
    }

    private static int alphaOf(int c) {
        int val = ((c >> 24) & 0xff);
        if (val < 0) return val + 255;
        return val;
    }

    private static int blueOf(int c) {
        int val = ((c >> 0) & 0xff);
        if (val < 0) return val + 255;
        return val;
    }

    private static int greenOf(int c) {
        int val = (c >> 8) & 0xff;
        if (val < 0) return val + 255;
        return val;
    }

    private static int redOf(int c) {
        int val = (c >> 16) & 0xff;
        if (val < 0) return val + 255;
        return val;
    }

    private static int argb(int r, int g, int b, int a) {
        // Packs alpha, red, green and blue from the top byte down; callers pass values already
        // clamped to 0..255.
        return (r << 16) | (a << 24) | (g << 8) | b;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and closes it; returns null if a read fails.
     */
    private byte[] readAll(InputStream inputStream) {
        ByteArrayOutputStream s = null;
        byte[] buf = new byte[1024];
        try {
            s = new ByteArrayOutputStream();
            while (true) {
                int nRead = inputStream.read(buf);
                if (nRead <= 0) break;
                s.write(buf, 0, nRead);
            }
            inputStream.close();
            s.close();
            return s.toByteArray();
        } catch (Exception e) {
        }
        try {
            if (inputStream != null) inputStream.close();
            if (s != null) s.close();
        } catch (Exception e2) {
        }
        return null;
    }

    public Bitmap toBitmap() {
        Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return bmp;
    }

    /**
     * Each row gets a colour from colorA at the top toward colorB; the fraction y / height never
     * reaches 1, so with height 4 the rows use 0, 0.25, 0.5 and 0.75.
     */
    public void tint(int colorA, int colorB) {
        int x, y;
        if (pixels == null) return;
        for (y = 0; y < height; y++) {
            int c = interpolate(colorA, colorB, y / (float) height);
            for (x = 0; x < width; x++) {
                pixels[y * width + x] = blendPixel(pixels[y * width + x], c);
            }
        }
    }

    /**
     * Replaces width, height and pixels with the decoded resource; if memory runs out, the decoded
     * bitmap is released and the error is swallowed.
     */
    public void loadFromResource(Resources r, int resourceId) {
        Bitmap bmp = null;
        try {
            byte[] bytes = readAll(r.openRawResource(resourceId));
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            width = bmp.getWidth();
            height = bmp.getHeight();
            pixels = new int[width * height];
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError e) {
            if (bmp != null) bmp.recycle();
        }
    }
}
