/*
 * Zamjena (stubs/) za provjeru računa Poreske uprave (https://suf.poreskaupravars.org/v/...): mali
 * HTTPS server na 127.0.0.1:443 koji na GET po adresi iz QR koda vraća JSON računa iz racuni.txt
 * (red: adresa, razmak, JSON), a 404 za adresu koje nema. Ključ za to ime je u suf.p12; do njega
 * aplikaciju vode samo podešavanja JVM-a (jdk.net.hosts.file=hosts, trust store suf.p12).
 * Pokretanje iz korijena projekta: java stubs/java/suf/SufServer.java
 */
package suf;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SufServer {
    static final String MAPA = "stubs/java/suf/";

    public static void main(String[] argumenti) throws Exception { pokreni(); }

    public static HttpsServer pokreni() throws Exception {
        char[] lozinka = "zevzev".toCharArray();
        KeyStore kljucevi = KeyStore.getInstance("PKCS12");
        try (InputStream u = new FileInputStream(MAPA + "suf.p12")) {
            kljucevi.load(u, lozinka);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(kljucevi, lozinka);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Map<String, String> racuni = new HashMap<>();
        for (String red : Files.readAllLines(Path.of(MAPA + "racuni.txt"), StandardCharsets.UTF_8))
            if (red.contains(" ")) racuni.put(red.substring(0, red.indexOf(' ')), red.substring(red.indexOf(' ') + 1));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v/", razmjena -> {
            String racun = racuni.get("https://suf.poreskaupravars.org" + razmjena.getRequestURI());
            byte[] tijelo = racun == null ? new byte[0] : racun.getBytes(StandardCharsets.UTF_8);
            razmjena.getResponseHeaders().set("Content-Type", "application/json");
            razmjena.sendResponseHeaders(racun == null ? 404 : 200, tijelo.length == 0 ? -1 : tijelo.length);
            razmjena.getResponseBody().write(tijelo);
            razmjena.close();
        });
        server.start();
        return server;
    }
}
