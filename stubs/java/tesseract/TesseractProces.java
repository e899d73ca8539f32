/*
 * Zajednički dio zamjena (stubs/) za ML Kit prepoznavanje teksta i tess-two: sliku predaje
 * Debianovom programu tesseract i iz njegovog TSV izlaza slaže linije teksta sa okvirima.
 */
package tesseract;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TesseractProces {
    /** Jedna linija teksta: blok kojem pripada, riječi i okvir svih riječi. */
    public static final class Linija {
        public final int blok;
        public String tekst;
        public final Rect okvir;

        Linija(int blok, String tekst, Rect okvir) {
            this.blok = blok;
            this.tekst = tekst;
            this.okvir = okvir;
        }
    }

    /** tessdata null znači Debianov direktorij podataka. */
    public static List<Linija> citaj(Bitmap slika, String tessdata, String jezik, int psm) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream iz = new FileOutputStream(png)) {
                slika.compress(Bitmap.CompressFormat.PNG, 100, iz);
            }
            List<String> naredba = new ArrayList<>(List.of("tesseract", png.getPath(), "stdout", "-l", jezik,
                    "--psm", String.valueOf(psm), "-c", "tessedit_create_tsv=1"));
            if (tessdata != null) naredba.addAll(List.of("--tessdata-dir", tessdata));
            ProcessBuilder pb = new ProcessBuilder(naredba).redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            // Riječ je red nivoa 5; linija je trojka (blok, pasus, linija), jer broj linije kreće ispočetka u svakom pasusu.
            Map<String, Linija> linije = new LinkedHashMap<>();
            try (BufferedReader u = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String red; (red = u.readLine()) != null; ) {
                    String[] k = red.split("\t", -1);
                    if (k.length < 12 || !"5".equals(k[0]) || k[11].trim().isEmpty()) continue;
                    int x = Integer.parseInt(k[6]), y = Integer.parseInt(k[7]);
                    Rect okvir = new Rect(x, y, x + Integer.parseInt(k[8]), y + Integer.parseInt(k[9]));
                    String kljuc = k[2] + "/" + k[3] + "/" + k[4];
                    Linija l = linije.get(kljuc);
                    if (l == null) {
                        linije.put(kljuc, new Linija(Integer.parseInt(k[2]), k[11].trim(), okvir));
                    } else {
                        l.tekst += " " + k[11].trim();
                        l.okvir.union(okvir);
                    }
                }
            }
            if (p.waitFor() != 0) throw new IOException("tesseract je završio sa kodom " + p.exitValue());
            return new ArrayList<>(linije.values());
        } finally {
            png.delete();
        }
    }
}
