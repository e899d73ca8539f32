/*
 * Robolectric tests that drive the app from both ends. posalji plays the page through the eupSken
 * interface, vratiSken plays the scanner device with an activity result, and paket reads the JSON
 * the app passed back in the last evaluated JavaScript. The order matters: vratiSken answers the
 * last scanner request, and paket waits for the processing dialog that a scan opens. Pokreni
 * reuses these static helpers.
 */
package net.torberen.zev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkenerAndroidTest {
    @Rule
    public TemporaryFolder privremeni = new TemporaryFolder();

    static GlavnaAktivnost pokreni() { return Robolectric.buildActivity(GlavnaAktivnost.class).setup().get(); }

    /**
     * The WebView is the content frame's only child, because GlavnaAktivnost passes it straight to
     * setContentView.
     */
    static WebView pregled(Activity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /** Kao stranica: window.eupSken.postMessage(json). */
    static void posalji(Activity a, String json) throws Exception {
        // This is the object EupMost registered, so the call goes through the same JSON parsing
        // and main-thread hand-off as a call from the page.
        Object kanal = shadowOf(pregled(a)).getJavascriptInterface("eupSken");
        Method m = kanal.getClass().getMethod("postMessage", String.class);
        m.setAccessible(true);
        m.invoke(kanal, json);
        // postMessage only posts the handler, so the main looper must be idled for the handler to
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Kao uređaj skenera: PDF i slike strana kao rezultat zahtjeva koji je aplikacija poslala. */
    static void vratiSken(Activity a, int kod, File pdf, String... slike) {
        Intent r = new Intent();
        if (pdf != null) r.setData(Uri.fromFile(pdf));
        for (String s : slike) {
            ClipData.Item strana = new ClipData.Item(Uri.fromFile(new File(s)));
            // A null PDF leaves the data unset. The first page creates the ClipData and later ones
            // are appended, so ClipData order is page order.
            if (r.getClipData() == null) r.setClipData(new ClipData("strane", new String[]{"image/*"}, strana));
            else r.getClipData().addItem(strana);
        }
        // Answers with the request code of the last IntentSender launch, so a scan request must
        // have been sent on this activity first.
        shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, kod, r);
    }

    /** Čeka da se dijalog obrade zatvori. */
    static void cekaj() throws InterruptedException {
        // Polls every 20 ms for up to two minutes and idles the main looper each round; if no
        // dialog was ever shown, getLatestDialog gives null and this fails.
        for (long kraj = System.currentTimeMillis() + 120_000; ShadowDialog.getLatestDialog().isShowing(); Thread.sleep(20)) {
            assertTrue("obrada traje predugo", System.currentTimeMillis() < kraj);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Paket koji je stranica dobila kad se obrada završi. */
    static JSONObject paket(Activity a) throws Exception {
        cekaj();
        String js = shadowOf(pregled(a)).getLastEvaluatedJavascript();
        // Takes the text after the last __eupAndroidRezultat( (21 characters) and drops the final
        // ");", so window.__eupAndroidRezultat && window.__eupAndroidRezultat({...}); parses as
        // just {...}.
        return new JSONObject(js.substring(js.lastIndexOf("__eupAndroidRezultat(") + 21, js.length() - 2));
    }

    File pdf() throws Exception {
        File pdf = privremeni.newFile();
        Files.write(pdf.toPath(), "%PDF-1.4 sken".getBytes());
        return pdf;
    }

    /** Paket skena sa jednom stranom (slikom iz test resursa). */
    JSONObject skeniraj(String slika) throws Exception {
        GlavnaAktivnost a = pokreni();
        posalji(a, "{\"tip\":\"skeniraj\"}");
        vratiSken(a, Activity.RESULT_OK, pdf(), "src/test/resources/slike/" + slika);
        return paket(a);
    }

    @Test
    public void pokretanjeUcitavaFormuSaMostom() {
        GlavnaAktivnost a = pokreni();
        assertEquals("http://localhost/ulazni.php?id=novo", pregled(a).getUrl());
        assertTrue(pregled(a).getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(pregled(a)).getJavascriptInterface("eupSken"));
    }

    @Test
    public void zahtjevOtvaraSkenerIPamtiPolje() throws Exception {
        GlavnaAktivnost a = pokreni();
        // A galerija request also opens the scanner with ZAHTJEV, and its field name comes back in
        // the package.
        posalji(a, "{\"tip\":\"galerija\",\"polje\":\"prilog\"}");
        assertEquals(SkenerAndroid.ZAHTJEV, shadowOf(a).getLastIntentSenderRequest().requestCode);
        vratiSken(a, Activity.RESULT_OK, pdf());
        assertEquals("prilog", paket(a).getString("polje"));
        // bez „polje” ide podrazumijevano „fajl”; bez liste strana „strana” je 1
        posalji(a, "{\"tip\":\"skeniraj\"}");
        vratiSken(a, Activity.RESULT_OK, pdf());
        JSONObject p = paket(a);
        assertEquals("fajl", p.getString("polje"));
        assertEquals(1, p.getInt("strana"));
    }

    @Test
    public void skenDajePaketSaPdfomTekstomIQrKodovima() throws Exception {
        GlavnaAktivnost a = pokreni();
        posalji(a, "{\"tip\":\"skeniraj\",\"polje\":\"racun\"}");
        File pdf = pdf();
        // The same image twice makes two pages, so the QR readings and the total lines appear once
        // per page, in page order.
        vratiSken(a, Activity.RESULT_OK, pdf, "src/test/resources/slike/latinica.png", "src/test/resources/slike/latinica.png");
        JSONObject p = paket(a);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("racun", p.getString("polje"));
        assertEquals(Base64.encodeToString(Files.readAllBytes(pdf.toPath()), Base64.NO_WRAP), p.getString("pdf"));
        // The name is the field name, an ISO date and four more digits, then .pdf.
        assertTrue(p.getString("ime").matches("racun_\\d{4}-\\d{2}-\\d{2}_\\d{4}\\.pdf"));
        assertEquals(2, p.getInt("strana"));
        assertEquals(new JSONArray(List.of("https://torberen.net/racun/17", "https://torberen.net/racun/17")).toString(), p.getJSONArray("qr").toString());
        JSONArray obs = p.getJSONArray("obs");
        int ukupno = 0;
        // ukupno counts the matches: the first total line must lie on page 1 and the second on
        // page 2, each with zero slope.
        for (int i = 0; i < obs.length(); i++) {
            JSONObject o = obs.getJSONObject(i);
            if (!o.getString("t").startsWith("Ukupno za uplatu")) continue;
            // strana 2 počinje ispod visine strane 1 (1000) + 1000
            assertTrue(o.toString(), ukupno == 0 ? o.getInt("y") < 1000 : o.getInt("y") >= 2000);
            assertEquals(0, o.getDouble("nagib"), 0);
            ukupno++;
        }
        assertEquals(2, ukupno);
    }

    @Test
    public void otkazanSkenNistaNeSaljeAGreskeSeJavljaju() throws Exception {
        GlavnaAktivnost a = pokreni();
        posalji(a, "{\"tip\":\"skeniraj\"}");
        // The PDF is ignored here: a cancelled result opens no dialog and sends nothing to the
        // page.
        vratiSken(a, Activity.RESULT_CANCELED, pdf());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(pregled(a)).getLastEvaluatedJavascript());
        // No new request is sent, so this answers the earlier request again; without a PDF, only a
        // toast appears.
        vratiSken(a, Activity.RESULT_OK, null, "src/test/resources/slike/latinica.png");
        assertEquals("Skener nije vratio PDF.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // PDF koji se ne može pročitati: dijalog se zatvara, ostaje samo poruka
        vratiSken(a, Activity.RESULT_OK, new File(privremeni.getRoot(), "nema.pdf"), "src/test/resources/slike/latinica.png");
        cekaj();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Greška pri obradi računa"));
        assertNull(shadowOf(pregled(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void maliQrKojiCijelaStranaPromasiNalaziSeUIsjeccima() throws Exception {
        // The test expects a QR code too small to read on the whole page to be found in cropped
        // parts of it.
        assertEquals("https://torberen.net/racun/99?kod=MALIQR-2026-12-16-ABCDEF", skeniraj("mali_qr.jpg").getJSONArray("qr").getString(0));
    }

    @Test
    public void cirilicuCitaTesseractSrpIzAsseta() throws Exception {
        JSONArray obs = skeniraj("cirilica.png").getJSONArray("obs");
        // The app must copy srp.traineddata from assets into filesDir, and equal length is taken
        // as a complete copy.
        File kopija = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tesseract/tessdata/srp.traineddata");
        assertEquals(new File("src/main/assets/tessdata/srp.traineddata").length(), kopija.length());
        assertTrue(obs.toString(), obs.getJSONObject(0).getString("t").startsWith("РАЧУН"));
        assertTrue(obs.toString(), obs.getJSONObject(obs.length() - 1).getString("t").startsWith("Укупно"));
        for (int i = 0; i < obs.length(); i++) assertEquals(0, obs.getJSONObject(i).getDouble("nagib"), 0);
    }

    @Test
    public void fiskalniQrDajePodatkeRacunaBezOcrANepoznatIdeNaOcr() throws Exception {
        suf.SufServer.pokreni();
        JSONObject p = skeniraj("fiskalni.png");
        assertEquals("{\"fiskalni\":\"1\",\"iznos\":\"1250.50\",\"dobavljac\":\"Torberen d.o.o.\",\"broj\":\"A1B2C3D4-A1B2C3D4-17\","
                + "\"datum\":\"2026-12-16\",\"jibDobavljaca\":\"4400000000001\"}", p.getJSONObject("fiskalni").toString());
        assertEquals("https://suf.poreskaupravars.org/v/?vl=QTFCMkMzRDQ", p.getJSONArray("qr").getString(0));
        // A known fiscal QR gives the receipt data and skips OCR; an unknown one gets no fiskalni
        // key and is read by OCR.
        assertEquals(0, p.getJSONArray("obs").length());
        p = skeniraj("fiskalni_nepoznat.png");
        assertFalse(p.has("fiskalni"));
        assertTrue(p.getJSONArray("obs").toString().contains("Ukupno za uplatu"));
    }

    @Test
    public void prebaciPaSpremanPonovoSaljePaketJednom() throws Exception {
        GlavnaAktivnost a = pokreni();
        WebView w = pregled(a);
        posalji(a, "{\"tip\":\"prebaci\",\"id\":5}");
        posalji(a, "{\"tip\":\"spreman\"}");
        // Advances the main looper clock by 300 ms so that delayed posts run; before any scan,
        // nothing may reach the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull("prije skena nema paketa", shadowOf(w).getLastEvaluatedJavascript());
        posalji(a, "{\"tip\":\"skeniraj\"}");
        vratiSken(a, Activity.RESULT_OK, pdf());
        String poslat = "window.__eupAndroidRezultat && window.__eupAndroidRezultat(" + paket(a) + ");";
        w.evaluateJavascript("", null);                   // nova stranica još ništa nije dobila
        posalji(a, "{\"tip\":\"prebaci\",\"id\":7}");
        // prebaci navigates to izaberi.php with the id, and passes the current page,
        // ulazni.php?id=novo, URL-encoded as nazad.
        assertEquals("http://localhost/izaberi.php?id=7&nazad=ulazni.php%3Fid%3Dnovo", w.getUrl());
        posalji(a, "{\"tip\":\"spreman\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(poslat, shadowOf(w).getLastEvaluatedJavascript());
        // Blanking the last script lets the final assert show that a further spreman resends
        // nothing, so the package goes out once.
        w.evaluateJavascript("", null);
        posalji(a, "{\"tip\":\"spreman\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("", shadowOf(w).getLastEvaluatedJavascript());
    }
}
