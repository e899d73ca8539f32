package net.torberen.zev;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Primjer pokretanja (README): aplikacija u Robolectricu, stranica šalje „skeniraj”, uređaj skenera
 * vraća slike strana i PDF sa komandne linije, a ispisuje se ono što dobija window.__eupAndroidRezultat.
 * mvn test -Dtest=Pokreni -Dslike=strana1.jpg,strana2.jpg -Dpdf=racun.pdf [-Dpolje=fajl]
 */
@RunWith(RobolectricTestRunner.class)
public class Pokreni {
    @Test
    public void skeniraj() throws Exception {
        GlavnaAktivnost a = SkenerAndroidTest.pokreni();
        SkenerAndroidTest.posalji(a, "{\"tip\":\"skeniraj\",\"polje\":\"" + System.getProperty("polje", "fajl") + "\"}");
        SkenerAndroidTest.vratiSken(a, Activity.RESULT_OK, new File(System.getProperty("pdf")), System.getProperty("slike").split(","));
        System.out.println("window.__eupAndroidRezultat(" + SkenerAndroidTest.paket(a).toString(2) + ")");
    }
}
