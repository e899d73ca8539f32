/*
 * Zamjena (stubs/) za rezultat ML Kit skenera dokumenata: čita Intent uređaja, čiji su podaci Uri
 * PDF-a, a ClipData Uri slika strana redom.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final Pdf pdf;
    private final List<Page> strane;

    private GmsDocumentScanningResult(Pdf pdf, List<Page> strane) {
        this.pdf = pdf;
        this.strane = strane;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent namjera) {
        ClipData slike = namjera.getClipData();
        List<Page> strane = null;
        if (slike != null) {
            strane = new ArrayList<>();
            for (int i = 0; i < slike.getItemCount(); i++) strane.add(new Page(slike.getItemAt(i).getUri()));
        }
        return new GmsDocumentScanningResult(namjera.getData() == null ? null : new Pdf(namjera.getData()), strane);
    }

    public Pdf getPdf() { return pdf; }

    public List<Page> getPages() { return strane; }

    public static class Pdf {
        private final Uri uri;

        Pdf(Uri uri) { this.uri = uri; }

        public Uri getUri() { return uri; }
    }

    public static class Page {
        private final Uri uri;

        Page(Uri uri) { this.uri = uri; }

        public Uri getImageUri() { return uri; }
    }
}
