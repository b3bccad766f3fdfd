package com.journeyapps.barcodescanner2.camera;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

/**
 * A {@link PreviewScalingStrategy} which does not maintain the image aspect ratio.
 * The preview image will be filled into the PreviewView.
 *
 * It does so by finding the preview size with the least relative scaling (stretching).
 */
public class FitXYStrategy extends PreviewScalingStrategy {
    private static final String TAG = FitXYStrategy.class.getSimpleName();

    private static float absRatio(float ratio) {
        if (ratio < 1) {
            return 1.0f / ratio;
        } else {
            return ratio;
        }
    }

    @Override
    protected float getScore(Size size, Size desired) {
        // Ratio of the size to the desired size
        if (size.width <= 0 || size.height <= 0) {
            return 0f;
        }
        float scaleX = absRatio((1f * size.width) / desired.width);
        float scaleY = absRatio((1f * size.height) / desired.height);

        float scaleScore = 1f / scaleX / scaleY;

        float desiredRatio = (1f * desired.width) / desired.height;
        float imageRatio = (1f * size.width) / size.height;

        float distortion = absRatio(imageRatio / desiredRatio);
        float distortionScore = 1f / distortion / distortion / distortion;

        // Combined score for the two factors, from 0.0 to 1.0 (potentially even less)
        return scaleScore * distortionScore;
    }

    @Override
    public Rect scalePreview(Size previewSize, Size viewfinderSize) {
        return new Rect(0, 0, viewfinderSize.width, viewfinderSize.height);
    }
}
