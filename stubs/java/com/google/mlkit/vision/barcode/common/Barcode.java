/* Zamjena (stubs/) za ML Kit Barcode: pročitani kod i njegova vrijednost. */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String vrijednost;

    public Barcode(String vrijednost) { this.vrijednost = vrijednost; }

    public String getRawValue() { return vrijednost; }
}
