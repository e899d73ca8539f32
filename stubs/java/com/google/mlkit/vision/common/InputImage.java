/* Zamjena (stubs/) za ML Kit InputImage: slika kao Bitmap, iz koje čitaju zamjene za QR i tekst. */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final Bitmap slika;

    private InputImage(Bitmap slika) { this.slika = slika; }

    public static InputImage fromFilePath(Context kontekst, Uri uri) throws IOException {
        try (InputStream u = kontekst.getContentResolver().openInputStream(uri)) {
            Bitmap slika = BitmapFactory.decodeStream(u);
            if (slika == null) throw new IOException("Slika se ne može učitati: " + uri);
            return new InputImage(slika);
        }
    }

    /**
     * Drops the rotation, whereas ML Kit keeps it and its detectors treat the image as rotated.
     */
    public static InputImage fromBitmap(Bitmap slika, int rotacija) { return new InputImage(slika); }

    public int getHeight() { return slika.getHeight(); }

    public Bitmap getBitmapInternal() { return slika; }
}
