/*
 * Base class for the Robolectric tests. Before each test it resets the statics that the app keeps
 * across service instances and sets the local hour to noon. Its helpers launch the app as the
 * launcher does, advance the paused main looper, find the pet window (a plain FrameLayout) and the
 * speech bubble (a TextView), compare shown bitmaps with assets, send touches and seed usage
 * stats. Statics live as long as the JVM, so without the reset a test would see values left by the
 * one before it.
 */
package com.syvemex.pet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the app as the launcher does and reads what it shows; the screen is 320x470 px at 1 px a dp. */
@RunWith(RobolectricTestRunner.class)
public abstract class PetTest {
    /**
     * Asset names that shows compares pixel by pixel against the ImageView's bitmap.
     */
    static final String IDLE = "pet_idle.png", HAPPY = "pet_happy.png", ANGRY = "pet_angry.png",
            CAT = "pet_cat.png", SLEEP = "pet_sleep.png";
    static final String WECHAT = "com.tencent.mm";

    @Before public void resetStatics() {
        // Noon lies outside the night hours, so the pet starts awake unless a test changes the
        // hour.
        hour(12);
        PetService.sManualSleep = false; PetService.sNapUntil = 0; PetService.sSize = 0; PetService.sAlpha = 0;
        PetService.sWalk = -1; PetService.sSleepMode = -1; PetService.sShiftCur = 0; PetService.lastBubAt = 0;
        Usage.spoken = false; Usage.lastSpeak = 0; Usage.cur = null; Usage.enter = 0; Usage.curMs = 0;
        Usage.lastFgPkg = null; Usage.lastFgMs = 0; Usage.lastForePkg = null;
        PetWatch.H = null; PetWatch.TTS = null; PetWatch.TINIT = false; PetWatch.lastPkg = null; PetWatch.said = false;
        PetWatch.bubbleView = null; PetWatch.windowManager = null; PetWatch.follow = null; PetWatch.hide = null;
        UsageTick.H = null; PetA11y.svc = null;
    }

    /** Sets the default time zone so that the local hour is h now. */
    static void hour(int h) {
        int utc = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Example: a UTC hour of 3 and a wanted h of 22 give (19 + 36) % 24 - 12 = -5, so GMT-5
        // puts the local hour at 22; the +36 keeps Java's negative remainder from going below
        // zero, and offsets stay within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((h - utc) % 24 + 36) % 24 - 12)));
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Launcher activity, then the PetService it asked for, then the first tick. */
    static PetService launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent i = shadowOf(app()).getNextStartedService();
        // The service is built from the intent the launcher actually started.
        PetService s = Robolectric.buildService(PetService.class, i).create().get();
        idle(40);
        return s;
    }

    /**
     * Runs the tasks posted to the main looper that fall due within ms and advances the looper
     * clock by that much.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static FrameLayout pet() {
        // An exact class match keeps the bubble and any FrameLayout subclass from being taken for
        // the pet; returns null once the window is removed.
        for (View v : windows()) if (v.getClass() == FrameLayout.class) return (FrameLayout) v;
        return null;
    }

    static ImageView iv() { return (ImageView) pet().getChildAt(0); }

    static TextView bubble() {
        for (View v : windows()) if (v instanceof TextView) return (TextView) v;
        return null;
    }

    /**
     * Throws a NullPointerException when no bubble window exists, so tests check bubble() for null
     * first.
     */
    static String said() { return bubble().getText().toString(); }

    static WindowManager.LayoutParams lp(View v) { return (WindowManager.LayoutParams) v.getLayoutParams(); }

    static boolean shows(ImageView v, String asset) throws Exception {
        // sameAs compares dimensions, config and pixels, so only a bitmap decoded identically from
        // the same asset matches.
        return ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(app().getAssets().open(asset)));
    }

    /**
     * Down and event times are 0, so any timing a test needs comes from sleeps or idle, not from
     * the event.
     */
    static void touch(View v, int action, float x, float y) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); }

    static void tap(View v) { touch(v, MotionEvent.ACTION_DOWN, 10, 10); touch(v, MotionEvent.ACTION_UP, 10, 10); }

    static SharedPreferences prefs() { return app().getSharedPreferences("pet", Context.MODE_PRIVATE); }

    static ShadowUsageStatsManager usage() {
        return shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE));
    }

    /** A day's stats for pkg: ms in the foreground, last used at lastUsed. */
    static void used(String pkg, long ms, long lastUsed) {
        long now = System.currentTimeMillis();
        // The daily bucket spans the last hour up to now; ms becomes the total foreground time and
        // lastUsed the last-used time.
        usage().addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 3600000).setLastTimeStamp(now)
                .setLastTimeUsed(lastUsed).setTotalTimeInForeground(ms).build());
    }

    static void set(Object o, String field, Object value) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so inherited fields are
        // not found; setAccessible allows private ones.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }
}
