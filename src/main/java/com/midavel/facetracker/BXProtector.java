package com.midavel.facetracker;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerScope;
import org.bytedeco.javacpp.indexer.IntIndexer;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Size;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC1;
import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvarrToMat;
import static org.bytedeco.opencv.global.opencv_imgproc.CHAIN_APPROX_SIMPLE;
import static org.bytedeco.opencv.global.opencv_imgproc.Canny;
import static org.bytedeco.opencv.global.opencv_imgproc.GaussianBlur;
import static org.bytedeco.opencv.global.opencv_imgproc.RETR_LIST;
import static org.bytedeco.opencv.global.opencv_imgproc.TM_CCOEFF_NORMED;
import static org.bytedeco.opencv.global.opencv_imgproc.approxPolyDP;
import static org.bytedeco.opencv.global.opencv_imgproc.arcLength;
import static org.bytedeco.opencv.global.opencv_imgproc.contourArea;
import static org.bytedeco.opencv.global.opencv_imgproc.dilate;
import static org.bytedeco.opencv.global.opencv_imgproc.findContours;
import static org.bytedeco.opencv.global.opencv_imgproc.isContourConvex;
import static org.bytedeco.opencv.global.opencv_imgproc.matchTemplate;
import static org.bytedeco.opencv.global.opencv_imgproc.resize;

/**
 * Liveness checks with OpenCV: a rectangle in the frame betrays a photo or a screen held up to
 * the camera, and two crops of a live face taken a moment apart stay alike.
 */
public class BXProtector {

    /**
     * Smallest rectangle that counts, as a share of the frame's area.
     */
    private static final double MIN_RECTANGLE_AREA = 0.05;

    /**
     * Largest cosine of a corner's angle for the corner to count as a right angle.
     */
    private static final double MAX_CORNER_COSINE = 0.3;

    /**
     * The Y plane of an NV21 frame as a one-channel 8-bit image.
     */
    public static IplImage toGrayIplImage(byte[] nv21, int width, int height) {
        IplImage image = IplImage.create(width, height, IPL_DEPTH_8U, 1);
        BytePointer data = image.imageData();
        for (int y = 0; y < height; y++) {
            data.position((long) y * image.widthStep()).put(nv21, y * width, width);
        }
        return image;
    }

    /**
     * True when the image shows a convex four-sided outline with right corners that covers at
     * least MIN_RECTANGLE_AREA of it.
     */
    public static boolean hasRectangles(IplImage image) {
        try (PointerScope scope = new PointerScope()) {
            Mat gray = cvarrToMat(image);
            Mat edges = new Mat();
            GaussianBlur(gray, edges, new Size(5, 5), 0);
            Canny(edges, edges, 50, 150);
            dilate(edges, edges, new Mat());
            MatVector contours = new MatVector();
            findContours(edges, contours, RETR_LIST, CHAIN_APPROX_SIMPLE);

            double minArea = MIN_RECTANGLE_AREA * gray.cols() * gray.rows();
            for (long i = 0; i < contours.size(); i++) {
                Mat contour = contours.get(i);
                Mat polygon = new Mat();
                approxPolyDP(contour, polygon, 0.02 * arcLength(contour, true), true);
                if (polygon.total() == 4 && contourArea(polygon) > minArea
                        && isContourConvex(polygon) && hasRightCorners(polygon)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean hasRightCorners(Mat polygon) {
        try (IntIndexer points = polygon.createIndexer()) {
            for (int i = 0; i < 4; i++) {
                int previous = (i + 3) % 4;
                int next = (i + 1) % 4;
                double x1 = points.get(previous, 0, 0) - points.get(i, 0, 0);
                double y1 = points.get(previous, 0, 1) - points.get(i, 0, 1);
                double x2 = points.get(next, 0, 0) - points.get(i, 0, 0);
                double y2 = points.get(next, 0, 1) - points.get(i, 0, 1);
                double cosine = (x1 * x2 + y1 * y2) / Math.sqrt((x1 * x1 + y1 * y1) * (x2 * x2 + y2 * y2));
                if (Math.abs(cosine) > MAX_CORNER_COSINE) return false;
            }
            return true;
        }
    }

    /**
     * How alike two crops are, from 0 to 100: the normalised correlation of their grey levels,
     * negative correlation counting as 0. A second crop of another size is scaled to the first.
     */
    public static int compareImages(Bitmap first, Bitmap second) {
        try (PointerScope scope = new PointerScope()) {
            Mat a = toGrayMat(first);
            Mat b = toGrayMat(second);
            if (a.cols() != b.cols() || a.rows() != b.rows()) resize(b, b, a.size());
            Mat result = new Mat();
            matchTemplate(a, b, result, TM_CCOEFF_NORMED);
            float correlation = new FloatPointer(result.data()).get(0);
            return Math.round(Math.max(0f, correlation) * 100);
        }
    }

    private static Mat toGrayMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat mat = new Mat(height, width, CV_8UC1);
        mat.data().put(gray);
        return mat;
    }
}
