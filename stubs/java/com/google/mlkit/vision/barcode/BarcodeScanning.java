/* Zamjena (stubs/) za ML Kit BarcodeScanning: daje skener QR kodova (ZXing). */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions opcije) { return new BarcodeScanner(); }
}
