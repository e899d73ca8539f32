/*
 * Zamjena (stubs/) za ML Kit prepoznavanje teksta (latinica): sliku zaista čita Debianov tesseract
 * sa jezikom srp_latn i vraća blokove linija sa okvirima i uglovima.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import tesseract.TesseractProces;

public class TextRecognizer {
    /** Zamjena ne drži izvorne resurse (svaki process pokreće svoj posao), pa nema šta osloboditi. */
    public void close() {}

    public Task<Text> process(InputImage slika) {
        try {
            List<Text.TextBlock> blokovi = new ArrayList<>();
            StringBuilder sve = new StringBuilder();
            int blok = -1;
            for (TesseractProces.Linija l : TesseractProces.citaj(slika.getBitmapInternal(), null, "srp_latn", 3)) {
                if (l.blok != blok) blokovi.add(new Text.TextBlock());
                blok = l.blok;
                blokovi.get(blokovi.size() - 1).linije.add(new Text.Line(l.tekst, l.okvir));
                sve.append(l.tekst).append('\n');
            }
            return Tasks.forResult(new Text(sve.toString(), blokovi));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
