/*
 * Zamjena (stubs/) za opcije ML Kit skenera dokumenata. Skener je ovdje uređaj koji igra onaj ko
 * pokreće aplikaciju (test, primjer), pa se opcije samo primaju.
 */
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int RESULT_FORMAT_PDF = 102;
    public static final int SCANNER_MODE_FULL = 1;

    public static class Builder {
        public Builder setGalleryImportAllowed(boolean dozvoljen) { return this; }

        public Builder setPageLimit(int najvise) { return this; }

        public Builder setResultFormats(int format, int... ostali) { return this; }

        public Builder setScannerMode(int nacin) { return this; }

        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(); }
    }
}
