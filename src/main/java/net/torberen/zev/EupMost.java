package net.torberen.zev;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Most između web stranice i Jave: kanal window.&lt;ime&gt;.postMessage(JSON) i izvršavanje JavaScripta. */
class EupMost {
    private final WebView pregled;

    EupMost(WebView pregled) { this.pregled = pregled; }

    /** Stranica dobija objekat window.&lt;kanal&gt;; svaka poruka ide obradi na glavnoj niti. */
    void registruj(String kanal, Consumer<JSONObject> obrada) {
        pregled.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String json) {
                JSONObject poruka;
                try {
                    poruka = new JSONObject(json);
                } catch (JSONException e) {
                    Log.w("EUP", kanal, e);
                    return;
                }
                pregled.post(() -> obrada.accept(poruka));
            }
        }, kanal);
    }

    void izvrsi(String js) { pregled.evaluateJavascript(js, null); }

    WebView webView() { return pregled; }
}
