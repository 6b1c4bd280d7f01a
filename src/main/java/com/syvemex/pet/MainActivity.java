/*
 * Opens both settings screens without waiting for either result, so the service is started even
 * while a permission is still missing, and the activity finishes at once so it never stays on
 * screen.
 */
package com.syvemex.pet;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

// Launcher: asks for the overlay permission and usage access where they are missing, starts
// PetService and finishes.
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        AppOpsManager ops = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        if (ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED)
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        Intent i = new Intent(this, PetService.class);
        // From API 26 a service started this way has to call startForeground soon after it starts;
        // older releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
        finish();
    }
}
