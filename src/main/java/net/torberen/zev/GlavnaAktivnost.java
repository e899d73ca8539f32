package net.torberen.zev;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** Početni ekran: web forma u WebView-u, sa eupSken mostom prema skeneru računa. */
public class GlavnaAktivnost extends AppCompatActivity {
    private SkenerAndroid skener;

    @Override
    protected void onCreate(Bundle stanje) {
        super.onCreate(stanje);
        WebView pregled = new WebView(this);
        pregled.getSettings().setJavaScriptEnabled(true);
        // Navigacija forme (i „prebaci”) ostaje u aplikaciji, ne ide u preglednik.
        pregled.setWebViewClient(new WebViewClient());
        setContentView(pregled);
        // Most se registruje prije učitavanja, da stranica odmah ima window.eupSken.
        skener = new SkenerAndroid(new EupMost(pregled), this);
        pregled.loadUrl(getString(R.string.adresa));
    }

    @Override
    protected void onActivityResult(int zahtjev, int kod, Intent podaci) {
        super.onActivityResult(zahtjev, kod, podaci);
        if (zahtjev == SkenerAndroid.ZAHTJEV) skener.rezultat(kod, podaci);
    }
}
