package com.journeyapps.barcodescanner2;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

public interface BarcodeCallback {
    /**
     * Triggered with a result.
     *
     * @param result the scan result.
     */
    void barcodeResult(BarcodeResult result);

    /**
     * Called with ResultPoints (possible targets, even if there is no scan result).
     *
     * @param resultPoints the result points.
     */
    void possibleResultPoints(List<ResultPoint> resultPoints);
}
