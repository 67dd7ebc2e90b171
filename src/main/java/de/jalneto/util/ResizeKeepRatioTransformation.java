package de.jalneto.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an image to fit inside the target height and width, keeping its aspect ratio. A target
 * size of 0 (a view not yet laid out) leaves the image as it is, and so does a fitting size that
 * differs from the image's own by no more than tolerancePercent.
 */
public class ResizeKeepRatioTransformation implements Transformation {
    private final int targetHeight;
    private final int targetWidth;
    private final double tolerancePercent;

    public ResizeKeepRatioTransformation(int targetHeight, int targetWidth, double tolerancePercent) {
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
        this.tolerancePercent = tolerancePercent;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (targetHeight <= 0 || targetWidth <= 0) {
            return source;
        }
        double scale = Math.min((double) targetWidth / source.getWidth(), (double) targetHeight / source.getHeight());
        if (Math.abs(scale - 1.0) * 100.0 <= tolerancePercent) {
            return source;
        }
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "resizeKeepRatio(" + targetHeight + "," + targetWidth + "," + tolerancePercent + ")";
    }
}
