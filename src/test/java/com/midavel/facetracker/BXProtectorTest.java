/*
 * Checks BXProtector's two static rules on synthetic images. hasRectangles runs on NV21 frames
 * built with KioskHost's gradient and white-quadrilateral helpers. compareImages runs on grey
 * crops from crop(), and the assertions treat its result as a 0..100 score.
 */
package com.midavel.facetracker;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.midavel.facetracker.KioskHost.HEIGHT;
import static com.midavel.facetracker.KioskHost.WIDTH;
import static com.midavel.facetracker.KioskHost.draw;
import static com.midavel.facetracker.KioskHost.gradientFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * BXProtector's rules: which shapes count as a photo or screen held up, and how alike crops are.
 */
@RunWith(RobolectricTestRunner.class)
public class BXProtectorTest {

    /**
     * Frames are WIDTH x HEIGHT (640 x 480) NV21 and are turned into a grey image before the
     * check.
     */
    private static boolean hasRectangles(byte[] nv21) {
        return BXProtector.hasRectangles(BXProtector.toGrayIplImage(nv21, WIDTH, HEIGHT));
    }

    @Test
    public void onlyALargeRightAngledQuadrilateralCounts() {
        assertTrue(hasRectangles(draw(gradientFrame(), 150, 100, 300, 250, 0)));
        assertFalse(hasRectangles(gradientFrame()));
        // 60 x 50 is a true rectangle but too small to count.
        assertFalse(hasRectangles(draw(gradientFrame(), 300, 200, 60, 50, 0)));
        // Skew 0.8 shifts each row right: the last of 250 rows starts round(249 * 0.8) = 199
        // pixels after the first, which gives a parallelogram without right angles.
        assertFalse(hasRectangles(draw(gradientFrame(), 100, 100, 250, 250, 0.8f)));
    }

    /**
     * A crop whose grey level is a + b * (x + 2y), with a dark square where a face could differ.
     */
    private static Bitmap crop(int size, int a, int b, boolean square) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Integer arithmetic. With size 100, a 20 and b 60, the corner (99, 99) gets 20 +
                // 60 * 297 / 100 = 198. With a 200 and b -60, the gradient runs the other way,
                // from 200 down to 22. The dark square covers x and y above size / 2.
                int grey = square && x > size / 2 && y > size / 2 ? 0 : a + b * (x + 2 * y) / size;
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        return bitmap;
    }

    @Test
    public void cropsAreAlikeDespiteLightButNotWhenTheyDiffer() {
        assertEquals(100, BXProtector.compareImages(crop(100, 20, 60, false), crop(100, 20, 60, false)));
        assertTrue(BXProtector.compareImages(crop(100, 20, 60, false), crop(100, 70, 40, false)) >= 95);
        assertTrue(BXProtector.compareImages(crop(100, 20, 60, false), crop(80, 20, 60, false)) >= 95);
        assertTrue(BXProtector.compareImages(crop(100, 20, 60, false), crop(100, 20, 60, true)) < 70);
        assertEquals(0, BXProtector.compareImages(crop(100, 20, 60, false), crop(100, 200, -60, false)));
    }
}
