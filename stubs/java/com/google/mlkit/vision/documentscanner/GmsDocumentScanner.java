/*
 * Zamjena (stubs/) za ML Kit skener dokumenata, uređaj s kamerom. getStartScanIntent daje
 * IntentSender ekrana skenera; rezultat (Intent: podaci = Uri PDF-a, ClipData = Uri slika strana
 * redom) u onActivityResult šalje onaj ko igra uređaj.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    public Task<IntentSender> getStartScanIntent(Activity akt) {
        Intent skener = new Intent("com.google.mlkit.vision.documentscanner.SKENIRAJ").setPackage(akt.getPackageName());
        return Tasks.forResult(PendingIntent.getActivity(akt, 0, skener, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
