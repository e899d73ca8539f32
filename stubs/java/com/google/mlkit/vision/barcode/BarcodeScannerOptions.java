/* Zamjena (stubs/) za ML Kit BarcodeScannerOptions; zamjena skenera čita samo QR kodove. */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... ostali) { return this; }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(); }
    }
}
