/*
 * Zamjena (stubs/) za tess-two TessBaseAPI, kome trebaju Androidove nativne biblioteke: posao
 * predaje Debianovom programu tesseract, sa direktorijem podataka i jezikom iz init.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tesseract.TesseractProces;

public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
    }

    public static final class PageIteratorLevel {
        public static final int RIL_TEXTLINE = 2;
    }

    private String tessdata;
    private String jezik;
    private int psm = PageSegMode.PSM_AUTO;
    private Bitmap slika;
    private List<TesseractProces.Linija> linije = new ArrayList<>();

    /** putanja je roditelj direktorija tessdata, u kojem mora biti &lt;jezik&gt;.traineddata. */
    public boolean init(String putanja, String jezik) {
        this.tessdata = new File(putanja, "tessdata").getPath();
        this.jezik = jezik;
        // Only checks that the traineddata file exists, whereas tess-two loads it into the engine;
        // a corrupt file passes here and fails only when getUTF8Text runs tesseract.
        return new File(tessdata, jezik + ".traineddata").isFile();
    }

    public void setPageSegMode(int psm) { this.psm = psm; }

    public void setImage(Bitmap slika) { this.slika = slika; }

    public String getUTF8Text() {
        try {
            linije = TesseractProces.citaj(slika, tessdata, jezik, psm);
        } catch (Exception e) {
            throw new IllegalStateException("tesseract se nije izvršio", e);
        }
        StringBuilder sve = new StringBuilder();
        for (TesseractProces.Linija l : linije) sve.append(l.tekst).append('\n');
        return sve.toString();
    }

    public ResultIterator getResultIterator() { return new ResultIterator(linije); }

    public void recycle() { slika = null; }
}
