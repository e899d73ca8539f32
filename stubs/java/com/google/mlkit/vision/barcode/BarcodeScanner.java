/*
 * Zamjena (stubs/) za ML Kit skener bar kodova: QR kodove sa piksela slike zaista dekodira ZXing
 * (com.google.zxing:core).
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    /** Zamjena ne drži izvorne resurse (svaki process pokreće svoj posao), pa nema šta osloboditi. */
    public void close() {}

    public Task<List<Barcode>> process(InputImage slika) {
        Bitmap b = slika.getBitmapInternal();
        int w = b.getWidth(), h = b.getHeight();
        int[] pikseli = new int[w * h];
        b.getPixels(pikseli, 0, w, 0, 0, w, h);
        List<Barcode> kodovi = new ArrayList<>();
        try {
            for (Result r : new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pikseli))),
                    Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER, true)))
                kodovi.add(new Barcode(r.getText()));
        } catch (NotFoundException e) {
            // nema QR koda na slici
        }
        return Tasks.forResult(kodovi);
    }
}
