/*
 * Scans paper invoices on Android and hands the result to the web page. A message on the eupSken
 * channel opens the ML Kit document scanner, and the activity result comes back into rezultat. A
 * background thread then reads the PDF and collects QR codes from every page. When no fiscal QR
 * yields invoice data, it runs OCR page by page, with ML Kit first and Tesseract as a fallback.
 * Everything ends up in one JSON package that is passed to window.__eupAndroidRezultat and also
 * kept in zadnji, so it can be delivered again after a „prebaci” navigation followed by „spreman”.
 */
package net.torberen.zev;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Skener dokumenata za Android (Google ML Kit Document Scanner). Web stranica ga poziva preko
 * eupSken kanala, a Java ovdje otvara nativni ekran skenera (najviše 10 strana, uvoz iz galerije
 * dozvoljen) koji vraća JPEG stranice i jedan PDF.
 * <p>
 * Sa svake stranice se čitaju QR kodovi; fiskalni QR daje podatke računa direktno. Inače se radi
 * OCR: (1) ML Kit (latinica) i (2) Tesseract sa {@code srp.traineddata} iz assets paketa za tekst
 * koji ML Kit ne prepozna kao račun. Datoteka podataka se pri prvoj upotrebi kopira iz assets
 * paketa u direktorij aplikacije i zatim se koristi odatle.
 */
class SkenerAndroid {
    /**
     * Request code under which otvori launches the scanner screen, so the scan result can be told
     * apart from other activity results.
     */
    static final int ZAHTJEV = 7701;

    /**
     * Bridge used in both directions: registruj subscribes to page messages, izvrsi receives
     * JavaScript strings for the page, and webView exposes the page's WebView for navigation.
     */
    private final EupMost most;
    private final Activity akt;
    /** Ime polja u web formi kojem je rezultat namijenjen (podrazumijevano „fajl”). */
    private String polje = "fajl";
    /** Zadnji gotov paket (JSON); ponovo se šalje kad poslije „prebaci” stigne „spreman”. */
    private String zadnji;
    /**
     * Set when „prebaci” starts a navigation and cleared on the next „spreman”, so the stored
     * package is replayed once, only after a hand-over, not on every page load.
     */
    private boolean cekaPrebacivanje = false;
    /**
     * Progress dialog shown while rezultat works; it is dismissed on the UI thread on both the
     * success and the failure path.
     */
    private AlertDialog cekaj;

    SkenerAndroid(EupMost most, Activity akt) {
        this.most = most;
        this.akt = akt;
        // From construction on, every message on the eupSken channel is routed to poruka.
        most.registruj("eupSken", this::poruka);
    }

    /**
     * Dispatches on the message's „tip”; unknown or missing types fall through all branches and do
     * nothing.
     */
    private void poruka(JSONObject p) {
        String tip = p.optString("tip");
        if ("prebaci".equals(tip)) {
            String lokacija = most.webView().getUrl();
            // Without a current URL there is no host to build on, so nothing happens and the
            // waiting flag stays unchanged.
            if (lokacija == null) return;
            cekaPrebacivanje = true;
            // Keeps the scheme and host of the current page but replaces its path and query with
            // /izaberi.php plus id and nazad, both added as encoded query values.
            Uri ciljna = Uri.parse(lokacija).buildUpon()
                    .encodedPath("/izaberi.php").clearQuery()
                    .appendQueryParameter("id", p.optString("id"))
                    .appendQueryParameter("nazad", "ulazni.php?id=novo").build();
            most.webView().loadUrl(ciljna.toString());
        } else if ("spreman".equals(tip)) {
            // zadnji stays null until a scan has finished, so a „spreman” before any result, or
            // without a preceding „prebaci”, sends nothing.
            if (cekaPrebacivanje && zadnji != null) {
                cekaPrebacivanje = false;
                // The && guard makes the call a no-op if the freshly loaded page has not defined
                // the handler.
                most.webView().postDelayed(() ->
                        most.izvrsi("window.__eupAndroidRezultat && window.__eupAndroidRezultat(" + zadnji + ");"), 300);
            }
        } else if ("skeniraj".equals(tip) || "galerija".equals(tip)) {
            // „skeniraj” and „galerija” open the same scanner, since gallery import is enabled
            // there. The field name falls back to „fajl” when the message omits it, and it
            // replaces any earlier value.
            polje = p.optString("polje", "fajl");
            otvori();
        }
    }

    private void otvori() {
        GmsDocumentScannerOptions opcije = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(10)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
        // Obtaining the launch intent is asynchronous; on failure only a toast is shown and the
        // page gets no callback.
        GmsDocumentScanning.getClient(opcije).getStartScanIntent(akt)
                .addOnSuccessListener(k -> {
                    try {
                        // The scan output arrives later through the activity result carrying
                        // ZAHTJEV, not here.
                        akt.startIntentSenderForResult(k, ZAHTJEV, null, 0, 0, 0);
                    } catch (Exception e) {
                        greska("Skener se nije pokrenuo: " + e.getMessage());
                    }
                })
                .addOnFailureListener(e -> greska("Skener nije dostupan (Google Play usluge): " + e.getMessage()));
    }

    /** Rezultat iz onActivityResult: složi PDF + OCR u jedan paket i javi web stranici.
     *  Sav posao sa datotekama i OCR-om ide u pozadinsku nit, da glavna nit ne bi bila blokirana.
     *  Dijalog „u obradi” korisniku govori da je nešto u toku. */
    void rezultat(int kod, Intent namjera) {
        // Cancelled scans return silently, so the page receives no callback at all.
        if (kod != Activity.RESULT_OK || namjera == null) return;
        GmsDocumentScanningResult rez = GmsDocumentScanningResult.fromActivityResultIntent(namjera);
        // The PDF is the main payload of the package, so a result without one is not processed.
        if (rez == null || rez.getPdf() == null) { greska("Skener nije vratio PDF."); return; }
        cekaj = new AlertDialog.Builder(akt).setTitle("Obrađujem račun…")
                .setMessage("Pravim PDF i čitam tekst.").setCancelable(false).show();
        // Everything below runs off the main thread; the dialog and the page are touched only
        // through runOnUiThread.
        // One worker per scan; shutdown after execute lets the thread end once the work is done.
        ExecutorService nit = Executors.newSingleThreadExecutor();
        nit.execute(() -> {
        com.google.mlkit.vision.text.TextRecognizer ocr =
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        com.google.mlkit.vision.barcode.BarcodeScanner qrSkener =
                BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        try {
            Uri pdfUri = rez.getPdf().getUri();
            byte[] pdfBajtovi = procitajBajtove(pdfUri);
            // NO_WRAP keeps the Base64 on one line, so it sits inside the JavaScript call as a
            // JSON string without line breaks.
            String pdf = Base64.encodeToString(pdfBajtovi, Base64.NO_WRAP);

            // obs gathers text lines from all pages as objects with t, x, y, w, h and nagib; qr
            // gathers every decoded QR value in page order.
            JSONArray obs = new JSONArray();
            JSONArray qr = new JSONArray();
            JSONObject fiskalni = null;
            if (rez.getPages() != null) {
                for (GmsDocumentScanningResult.Page strana : rez.getPages()) {
                    for (String qrKod : qrKodovi(qrSkener, strana.getImageUri())) {  // svi QR kodovi sa stranice
                        qr.put(qrKod);
                        // Only the first fiscal QR is looked up over the network; later ones are
                        // still recorded in qr.
                        if (fiskalni == null && qrKod.startsWith("https://suf.poreskaupravars.org/v/"))
                            fiskalni = fiskalniPodaci(qrKod);  // fiskalni QR: javni API daje iznos/dobavljača/broj/datum, bez OCR-a
                    }
                }
            }
            // Offset added to each line's y so all pages share one coordinate space. With pages
            // 3000 px high, page two's lines start at 4000, which is 3000 plus a 1000 gap.
            int pomakY = 0;                                      // stranice se slažu jedna ispod druge
            if (rez.getPages() != null && fiskalni == null)      // OCR samo ako nema fiskalnih podataka
                for (GmsDocumentScanningResult.Page strana : rez.getPages()) {
                    InputImage slika = InputImage.fromFilePath(akt, strana.getImageUri());
                    // Tasks.await blocks until recognition finishes; it may only be used off the
                    // main thread, which the executor provides.
                    com.google.mlkit.vision.text.Text tekst = Tasks.await(ocr.process(slika));
                    // tekst koji ne liči na račun čita Tesseract; ako on ne uspije, ostaje ML Kit
                    JSONArray t = null;
                    // Fewer than two invoice keywords in the ML Kit text sends the page to
                    // Tesseract; a null return from it keeps the ML Kit lines.
                    if (!latinicaPoznata(tekst.getText())) t = tesseract(strana.getImageUri(), pomakY);
                    if (t == null) {
                        for (com.google.mlkit.vision.text.Text.TextBlock blok : tekst.getTextBlocks())
                            for (com.google.mlkit.vision.text.Text.Line linija : blok.getLines()) {
                                Rect b = linija.getBoundingBox();
                                // Lines without a bounding box cannot be placed and are dropped.
                                if (b == null) continue;
                                double nagib = 0;
                                Point[] c = linija.getCornerPoints();
                                // Slope is dy/dx along the edge from the first two corner points,
                                // and dx ≤ 0 keeps 0 to avoid dividing by zero. For example,
                                // corners (100,200) and (500,220) give 20/400 = 0.05.
                                if (c != null && c.length >= 2 && c[1].x - c[0].x > 0)
                                    nagib = (double) (c[1].y - c[0].y) / (c[1].x - c[0].x);  // nagib linije iz prva dva ugla
                                obs.put(new JSONObject().put("t", linija.getText())
                                        .put("x", b.left).put("y", b.top + pomakY)
                                        .put("w", b.width()).put("h", b.height())
                                        .put("nagib", nagib));
                            }
                    } else {
                        for (int i = 0; i < t.length(); i++) obs.put(t.get(i));
                    }
                    // The image height, not the text extent, drives the offset, so pages without
                    // text still advance it.
                    pomakY += slika.getHeight() + 1000;
                }
            // The root locale keeps the digits ASCII; names have minute precision, so two scans
            // within the same minute get the same name.
            String ime = "racun_" + new java.text.SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ROOT)
                    .format(new java.util.Date()) + ".pdf";
            // Falls back to 1 when the scanner returned no page list, even though a PDF exists.
            int brojStrana = rez.getPages() == null ? 1 : rez.getPages().size();
            JSONObject paket = new JSONObject().put("polje", polje).put("pdf", pdf).put("ime", ime)
                    .put("strana", brojStrana).put("obs", obs).put("qr", qr);
            if (fiskalni != null) paket.put("fiskalni", fiskalni);
            // Stored before delivery so the same package can be replayed after a
            // „prebaci”/„spreman” round trip.
            zadnji = paket.toString();
            akt.runOnUiThread(() -> {
                if (cekaj != null) cekaj.dismiss();
                // The package's JSON text is pasted in as a JavaScript object literal, and the
                // call is skipped if the page defines no handler.
                most.izvrsi("window.__eupAndroidRezultat && window.__eupAndroidRezultat(" + zadnji + ");");
            });
        } catch (Exception e) {
            Log.w("EUP", "skener", e);
            // On any failure the page receives nothing and the user only sees a toast.
            akt.runOnUiThread(() -> { if (cekaj != null) cekaj.dismiss(); greska("Greška pri obradi računa: " + e.getMessage()); });
        } finally {
            ocr.close();                                         // detektori se zatvaraju na svakom putu
            qrSkener.close();
        }
        });
        nit.shutdown();
    }

    /** Da li tekst iz ML Kit-a liči na račun: bar dvije poznate riječi. Ako ne liči,
     *  stranica se čita Tesseract-om. */
    private static boolean latinicaPoznata(String tekst) {
        // Root-locale lowercasing avoids locale-specific case rules. Keywords match as substrings,
        // so „Ukupno” and „ukupan” both hit „ukupn”.
        String nisko = tekst.toLowerCase(Locale.ROOT);
        String[] poznate = {"ukupn", "iznos", "racun", "račun", "datum", "pdv", "faktur", "uplat", "total",
                "kupac", "dobavlj"};
        int pogodak = 0;
        // Counts distinct keywords, not occurrences, and stops at the second. „Ukupno” with „PDV”
        // returns true, while „Ukupno” alone, however often repeated, returns false.
        for (String k : poznate) if (nisko.contains(k) && ++pogodak >= 2) return true;
        return false;
    }

    /** Tesseract (srp) za stranice koje ML Kit ne prepozna → linije u istom formatu kao ML Kit.
     *  Vraća null ako se Tesseract ne pokrene, slika se ne učita ili dođe do greške. */
    private JSONArray tesseract(Uri slika, int pomakY) {
        com.googlecode.tesseract.android.TessBaseAPI tess = new com.googlecode.tesseract.android.TessBaseAPI();
        try {
            // init receives the parent directory, under which the language file must sit at
            // tessdata/srp.traineddata.
            File podaci = new File(akt.getFilesDir(), "tesseract");
            File fajl = new File(podaci, "tessdata/srp.traineddata");
            // The asset is copied only when the file is absent; later calls reuse the copy.
            if (!fajl.exists()) {
                fajl.getParentFile().mkdirs();
                try (InputStream u = akt.getAssets().open("tessdata/srp.traineddata");
                     OutputStream iz = new FileOutputStream(fajl)) {
                    byte[] bajtovi = new byte[65536];
                    for (int k; (k = u.read(bajtovi)) > 0; ) iz.write(bajtovi, 0, k);
                }
            }
            // A failed init returns null, so the caller keeps ML Kit's lines for this page.
            if (!tess.init(podaci.getAbsolutePath(), "srp")) return null;
            android.graphics.Bitmap bmp;
            try (InputStream u = akt.getContentResolver().openInputStream(slika)) {
                bmp = android.graphics.BitmapFactory.decodeStream(u);
            }
            if (bmp == null) return null;
            tess.setPageSegMode(com.googlecode.tesseract.android.TessBaseAPI.PageSegMode.PSM_AUTO);
            tess.setImage(bmp);
            // Recognition has to run before the iterator is requested; the returned text itself is
            // not used.
            tess.getUTF8Text();                                  // pokreće prepoznavanje prije iteratora
            JSONArray obs = new JSONArray();
            com.googlecode.tesseract.android.ResultIterator it = tess.getResultIterator();
            it.begin();
            do {
                String tekst = it.getUTF8Text(com.googlecode.tesseract.android.TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                Rect b = it.getBoundingRect(com.googlecode.tesseract.android.TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                // continue inside do-while still evaluates the next() condition, so empty or
                // boxless lines are skipped without ending iteration.
                if (tekst == null || tekst.trim().isEmpty() || b == null) continue;
                obs.put(new JSONObject().put("t", tekst.trim())
                        .put("x", b.left).put("y", b.top + pomakY)
                        .put("w", b.width()).put("h", b.height())
                        .put("nagib", 0));                       // Tesseract ne daje nagib
            } while (it.next(com.googlecode.tesseract.android.TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE));
            it.delete();
            return obs;
        } catch (Exception e) {
            Log.w("EUP", "tesseract", e);
            return null;
        } finally {
            // Runs on every path, including the early null returns and exceptions.
            tess.recycle();
        }
    }

    /**
     * Reads the whole stream into memory; used for the scanner's PDF before it is Base64-encoded.
     */
    private byte[] procitajBajtove(Uri uri) throws Exception {
        try (InputStream u = akt.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream iz = new ByteArrayOutputStream()) {
            byte[] bajtovi = new byte[16384];
            for (int k; (k = u.read(bajtovi)) > 0; ) iz.write(bajtovi, 0, k);
            return iz.toByteArray();
        }
    }

    /** Svi QR kodovi na jednoj skeniranoj stranici. Ako dekoder na cijeloj slici ništa ne nađe,
     *  pretražuju se preklapajući isječci (mreža 2×2 pa 3×3), po potrebi uvećani na oko 2000 px. */
    private List<String> qrKodovi(com.google.mlkit.vision.barcode.BarcodeScanner skener, Uri slika) {
        List<String> sadrzaj = new ArrayList<>();
        try {
            // First pass on the full image; any value found ends the search and the tiling
            // fallback is skipped.
            for (Barcode k : Tasks.await(skener.process(InputImage.fromFilePath(akt, slika))))
                if (k.getRawValue() != null) sadrzaj.add(k.getRawValue());
            if (!sadrzaj.isEmpty()) return sadrzaj;
            android.graphics.Bitmap cijela;
            try (InputStream u = akt.getContentResolver().openInputStream(slika)) {
                cijela = android.graphics.BitmapFactory.decodeStream(u);
            }
            // An undecodable image returns the empty list, so the page simply contributes no QR.
            if (cijela == null) return sadrzaj;
            int w = cijela.getWidth(), h = cijela.getHeight();
            for (int mreza : new int[]{2, 3})               // 4 pa 9 preklapajućih isječaka
                for (int r = 0; r < mreza; r++)
                    for (int s = 0; s < mreza; s++) {
                        // Each tile starts a quarter cell before its grid cell and spans 1.5
                        // cells, so neighbouring tiles overlap. For w = 1200 on the 2×2 grid, the
                        // cell is 600 and tile s=1 starts at 600 − 150 = 450. That tile is
                        // min(1200, 450 + 900) − 450 = 750 wide.
                        int x = Math.max(0, s * (w / mreza) - w / mreza / 4), y = Math.max(0, r * (h / mreza) - h / mreza / 4);
                        android.graphics.Bitmap dio = android.graphics.Bitmap.createBitmap(cijela, x, y,
                                Math.min(w, x + w / mreza * 3 / 2) - x, Math.min(h, y + h / mreza * 3 / 2) - y);
                        // Scales the longer side to about 2000 px, so a 750×900 tile gets f ≈
                        // 2.22. Tiles with f ≤ 1.05 keep their size, and large tiles are never
                        // shrunk.
                        float f = 2000f / Math.max(dio.getWidth(), dio.getHeight());  // mali isječak se uvećava na oko 2000 px
                        if (f > 1.05f) dio = android.graphics.Bitmap.createScaledBitmap(dio, Math.round(dio.getWidth() * f), Math.round(dio.getHeight() * f), true);
                        for (Barcode k : Tasks.await(skener.process(InputImage.fromBitmap(dio, 0))))
                            if (k.getRawValue() != null) sadrzaj.add(k.getRawValue());
                        // The fallback stops at the first tile that yields any code, so other QR
                        // codes elsewhere on the page are not collected.
                        if (!sadrzaj.isEmpty()) return sadrzaj;  // prvi pogodak je dovoljan
                    }
        } catch (Exception e) { Log.w("EUP", "QR", e); }
        // Whatever was collected before an exception is still returned.
        return sadrzaj;
    }

    /** Fiskalni QR vodi na stranicu za provjeru računa koja uz Accept: application/json vraća
     *  podatke računa. Greška je tiha (vraća null), pa se račun obrađuje OCR-om. */
    private static JSONObject fiskalniPodaci(String javnaAdresa) {
        try {
            java.net.HttpURLConnection veza = (java.net.HttpURLConnection)
                    new java.net.URL(javnaAdresa).openConnection();
            veza.setRequestProperty("Accept", "application/json");
            veza.setConnectTimeout(8000);
            veza.setReadTimeout(12000);
            // Any status other than 200 means no fiscal data, and the pages then go through OCR
            // instead.
            if (veza.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return null;
            byte[] sadrzaj;
            try (InputStream u = veza.getInputStream()) {
                ByteArrayOutputStream iz = new ByteArrayOutputStream();
                byte[] bajtovi = new byte[8192];
                for (int k; (k = u.read(bajtovi)) > 0; ) iz.write(bajtovi, 0, k);
                sadrzaj = iz.toByteArray();
            }
            JSONObject o = new JSONObject(new String(sadrzaj, "UTF-8"));
            JSONObject zahtjev = o.optJSONObject("invoiceRequest");
            JSONObject rezultat = o.optJSONObject("invoiceResult");
            // Both objects must be present; otherwise the response is not treated as invoice data.
            if (zahtjev == null || rezultat == null) return null;
            // The „fiskalni” flag marks the object as coming from the QR lookup; the other fields
            // are added only when present and non-empty.
            JSONObject p = new JSONObject().put("fiskalni", "1");
            if (rezultat.has("totalAmount"))
                p.put("iznos", String.format(Locale.ROOT, "%.2f", rezultat.optDouble("totalAmount")));
            String firma = zahtjev.optString("businessName", "").trim();
            String prodajnoMjesto = zahtjev.optString("locationName", "").trim();
            if (!firma.isEmpty()) p.put("dobavljac", firma);            // naziv firme, inače naziv prodajnog mjesta
            else if (!prodajnoMjesto.isEmpty()) p.put("dobavljac", prodajnoMjesto);
            if (!rezultat.optString("invoiceNumber").isEmpty()) p.put("broj", rezultat.optString("invoiceNumber"));
            String vremePFR = rezultat.optString("sdcTime", "");
            // Keeps the first ten characters, which is the date part when sdcTime begins with
            // yyyy-MM-dd.
            if (vremePFR.length() >= 10) p.put("datum", vremePFR.substring(0, 10));
            if (!zahtjev.optString("taxId").isEmpty()) p.put("jibDobavljaca", zahtjev.optString("taxId"));
            return p;
        } catch (Exception e) {
            Log.w("EUP", "fiskalni", e);
            return null;
        }
    }

    /**
     * Every user-facing error goes through a long toast; the background-thread caller wraps it in
     * runOnUiThread.
     */
    private void greska(String poruka) { Toast.makeText(akt, poruka, Toast.LENGTH_LONG).show(); }
}
