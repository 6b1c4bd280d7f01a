package com.syvemex.pet;

import android.os.Handler;
import android.os.Looper;

// A recurring timer: every 3 seconds, ask the usage-stats module whether
// to speak, and if so hand the line to PetService.say().
class UsageTick implements Runnable {
    final PetService owner;
    public static Handler H;

    UsageTick(PetService s) {
        owner = s;
        try {
            if (H == null) H = new Handler(Looper.getMainLooper());
        } catch (Throwable ignored) {}
    }

    @Override
    public void run() {
        try {
            if (owner != null) {
                String line = Usage.due(owner);
                if (line != null) owner.say(line);
            }
        } catch (Throwable ignored) {}
        // reposting after the check, even a failed one, spaces ticks 3s apart. The static
        // main-looper Handler runs due() on the main thread.
        if (H != null) H.postDelayed(this, 3000);  // 3s: dwell grace is 15s, so timeliness matters
    }
}
