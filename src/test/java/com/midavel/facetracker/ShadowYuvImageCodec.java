/*
 * Gives Robolectric a working YuvImage.compressToJpeg for NV21 data. Every pixel is converted to
 * opaque ARGB, the requested rectangle is cut from the full bitmap, and Robolectric's bitmap JPEG
 * compression writes it to the stream and supplies the return value.
 */
package com.midavel.facetracker;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The device's part that Robolectric lacks: YuvImage's JPEG encoder, here for NV21 through a
 * bitmap that Robolectric's native graphics compress.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageCodec {

    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = yuvImage.getWidth();
        int height = yuvImage.getHeight();
        byte[] data = yuvImage.getYuvData();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xff;
                // In NV21 an interleaved V,U plane at half resolution follows the width*height
                // luma bytes, and each 2x2 block shares one pair. Row y/2 and the even column x&~1
                // find it: for width 4, pixel (3,3) reads offset 16 + 1*4 + 2 = 22.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                // These are the JFIF full-range BT.601 coefficients. Each channel is clamped
                // before shifting, so a value cannot spill into its neighbour's byte.
                argb[y * width + x] = 0xff000000
                        | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8
                        | clamp(luma + 1.772f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // The rectangle must lie inside the image, since Bitmap.createBitmap throws otherwise.
        return Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height())
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // Rounds to the nearest integer, then limits the result to 0..255; for example 300.4 gives
        // 255 and -3.2 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
