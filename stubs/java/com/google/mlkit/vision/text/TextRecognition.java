/* Zamjena (stubs/) za ML Kit TextRecognition: daje prepoznavač latinice (Debianov tesseract). */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions opcije) { return new TextRecognizer(); }
}
