package com.journeyapps.barcodescanner2.camera;

import com.journeyapps.barcodescanner.SourceData;

public interface PreviewCallback {

    /**
     * Called as preview frames are displayed.
     *
     * @param sourceData the camera data and preview settings for the frame
     */
    void onPreview(SourceData sourceData);

    /**
     * Called when there is an error displaying the preview.
     *
     * @param error the error that occurred
     */
    void onPreviewError(Exception error);
}
