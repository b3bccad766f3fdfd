package com.journeyapps.barcodescanner2;

import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.Decoder;

import java.util.Map;

public interface DecoderFactory {
    /**
     * Creates a {@link Decoder}, given the specified barcode format hints.
     *
     * @param baseHints a map with DecodeHintType as keys (may be null)
     * @return the created decoder
     */
    Decoder createDecoder(Map<DecodeHintType, ?> baseHints);
}
