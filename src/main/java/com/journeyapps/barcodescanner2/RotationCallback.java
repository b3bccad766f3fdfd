package com.journeyapps.barcodescanner2;

/**
 * Callback for display rotation changes.
 */
public interface RotationCallback {
    /**
     * Called when the display has rotated.
     *
     * @param screenRotation the new screen rotation
     */
    void onRotationChanged(int screenRotation);
}
