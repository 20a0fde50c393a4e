/*
 * Helpers for decoding and orienting photos: a sample-size calculator for BitmapFactory, an EXIF
 * orientation reader, and a rotation that recycles the source bitmap.
 */
package com.welvoro.hicampus.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapUtils {

    /**
     * 计算图片的缩放比例，使解码后的图片短边不小于minSideLength（-1表示不限），像素数不超过maxNumOfPixels（-1表示不限）
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // The raw factor is rounded up to a power of two when it is 8 or less, and up to a
        // multiple of 8 above that; for example, 3 becomes 4, 6 becomes 8, and 10 becomes 16.
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Works from the image size in options.outWidth and outHeight, so options must already hold
     * the bounds from a decode pass.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // The lower bound is the smallest factor that keeps the pixel count within the limit; for
        // a 4000 by 3000 image and a 1,000,000 pixel limit, sqrt(12) is about 3.46, which rounds
        // up to 4.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // The upper bound is the largest factor that keeps both sides at least minSideLength; with
        // 500 on the same image it is min(8, 6) = 6, and with no side limit it is 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the two limits conflict, the pixel limit wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            // With a side limit set, the upper bound is returned; in the example that is 6, which
            // computeSampleSize rounds to 8.
            return upperBound;
        }
    }

    /**
     * 读取图片EXIF中的旋转角度
     */
    public static int getBitmapDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing orientation tag reads as normal, and any value other than the three
            // rotations, including the mirrored ones, leaves the degree at 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            // A file that cannot be read also yields 0.
            e.printStackTrace();
        }
        return degree;
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filter flag smooths the pixels of the rotated bitmap.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself, for instance when degree is 0, so the source
        // is recycled only when a new bitmap was made; callers must use the returned bitmap and
        // not the argument afterwards.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
