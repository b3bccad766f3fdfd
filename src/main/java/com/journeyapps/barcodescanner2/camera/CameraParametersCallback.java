package com.journeyapps.barcodescanner2.camera;

import android.hardware.Camera;

/**
 * Called with a {@link Camera.Parameters} instance.
 * <p/>
 * Must return the same {@link Camera.Parameters} instance, with any changes.
 */
public interface CameraParametersCallback {
    Camera.Parameters changeCameraParameters(Camera.Parameters parameters);
}
