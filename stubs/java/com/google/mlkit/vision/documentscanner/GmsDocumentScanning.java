/* Zamjena (stubs/) za ML Kit GmsDocumentScanning: daje klijenta skenera, uređaja zamjene. */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions opcije) { return new GmsDocumentScanner(); }
}
