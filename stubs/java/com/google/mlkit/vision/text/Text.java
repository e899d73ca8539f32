/* Zamjena (stubs/) za ML Kit Text: sav tekst, blokovi i njihove linije sa okvirom i uglovima. */
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final String tekst;
    private final List<TextBlock> blokovi;

    Text(String tekst, List<TextBlock> blokovi) {
        this.tekst = tekst;
        this.blokovi = blokovi;
    }

    public String getText() { return tekst; }

    public List<TextBlock> getTextBlocks() { return blokovi; }

    public static class TextBlock {
        final List<Line> linije = new ArrayList<>();

        public List<Line> getLines() { return linije; }
    }

    public static class Line {
        private final String tekst;
        private final Rect okvir;

        Line(String tekst, Rect okvir) {
            this.tekst = tekst;
            this.okvir = okvir;
        }

        public String getText() { return tekst; }

        public Rect getBoundingBox() { return okvir; }

        /** Uglovi redom: gore lijevo, gore desno, dolje desno, dolje lijevo. */
        public Point[] getCornerPoints() {
            return new Point[]{new Point(okvir.left, okvir.top), new Point(okvir.right, okvir.top),
                    new Point(okvir.right, okvir.bottom), new Point(okvir.left, okvir.bottom)};
        }
    }
}
