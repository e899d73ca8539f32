/* Zamjena (stubs/) za tess-two ResultIterator: prolazi linije koje je pročitao TessBaseAPI. */
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.util.List;

import tesseract.TesseractProces;

public class ResultIterator {
    private final List<TesseractProces.Linija> linije;
    private int i;

    ResultIterator(List<TesseractProces.Linija> linije) { this.linije = linije; }

    public void begin() { i = 0; }

    /**
     * The level is ignored, so every step moves one text line.
     */
    public boolean next(int nivo) { return ++i < linije.size(); }

    public String getUTF8Text(int nivo) { return i < linije.size() ? linije.get(i).tekst : null; }

    public Rect getBoundingRect(int nivo) { return i < linije.size() ? linije.get(i).okvir : null; }

    public void delete() { }
}
