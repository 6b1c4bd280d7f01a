/*
 * Drives each user-visible behaviour end to end under Robolectric. The PetTest helpers launch
 * MainActivity, build the PetService it requested, advance the paused main looper with idle, and
 * read the overlay windows, shown bitmaps, preferences and statics of PetService, Usage and
 * PetWatch. Tests skip long waits such as grace periods and cooldowns by shifting those statics or
 * by setting private fields through reflection. Each test begins at local noon, from the static
 * state that resetStatics restores.
 */
package com.syvemex.pet;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** One test a job of ../shared/JOBS.md, in its order. */
public class JobsTest extends PetTest {

    @Test public void start() throws Exception {
        // Usage access is set to ignored so the launcher has to ask for it; overlays are not
        // granted by default, so both settings screens are expected.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity main = shadowOf(a.get());
        // The shadow hands back the latest started activity first, so usage access, which was
        // requested second, comes out first.
        assertEquals(List.of(Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                List.of(main.getNextStartedActivity().getAction(), main.getNextStartedActivity().getAction()));
        assertTrue(a.get().isFinishing());
        // The service is built from the exact intent the launcher started, not a fresh one.
        PetService s = Robolectric.buildService(PetService.class, main.getNextStartedService()).create().get();
        assertEquals("桌宠", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        WindowManager.LayoutParams p = lp(pet());
        // At the default size the 150x182 window sits at (60, 400) on the 320x470 screen, with a
        // 112x130 image inside it.
        assertEquals(List.of(60, 400, 150, 182), List.of(p.x, p.y, p.width, p.height));
        assertEquals(List.of(112, 130), List.of(iv().getLayoutParams().width, iv().getLayoutParams().height));
        assertTrue(shows(iv(), IDLE));
    }

    /** Walks for 400 ms from x 100 with the given step; returns how far it went. */
    private static int walked(PetService s, float dx) throws Exception {
        set(s, "mode", 1); set(s, "modeUntil", Long.MAX_VALUE); set(s, "walkDx", dx);
        // The walk starts at x 100 and a negative walkDx lowers x, so 100 minus the end x is a
        // positive distance.
        lp(pet()).x = 100;
        idle(400);
        return 100 - lp(pet()).x;
    }

    @Test public void animationAndRoaming() throws Exception {
        // walk 1 enables roaming and speed 0 is the slowest; later speed 2 must cover at least
        // twice the distance in the same 400 ms.
        prefs().edit().putInt("walk", 1).putInt("speed", 0).commit();
        PetService s = launch();
        // Two scaleY readings 400 ms apart must differ, which shows the breathing animation runs
        // even while the pet is idle.
        float breath = iv().getScaleY();
        idle(400);
        assertNotEquals(breath, iv().getScaleY(), 0f);
        int slow = walked(s, -1.6f);
        prefs().edit().putInt("speed", 2).commit();
        // applyNow makes the new speed take effect before the second walk is measured.
        s.applyNow();
        int fast = walked(s, -1.6f);
        assertTrue(slow + " vs " + fast, slow > 0 && fast >= 2 * slow);
        // x 1 is next to the left limit 0; the pet must end at a positive x and be mirrored, where
        // a negative scaleX means facing right.
        lp(pet()).x = 1;
        idle(400);
        assertTrue("turns at the left edge and faces right", lp(pet()).x > 0 && iv().getScaleX() < 0);
        set(s, "walkDx", 1.6f);
        // 169 is one short of the right limit 170 (320 minus the 150 px window), so a rightward
        // walk must turn back and unmirror.
        lp(pet()).x = 169;
        idle(400);
        assertTrue("turns at the right edge", lp(pet()).x < 169 && iv().getScaleX() > 0);
    }

    @Test public void tap() throws Exception {
        launch();
        tap(iv());
        assertTrue(shows(iv(), HAPPY));
        assertFalse(said().isEmpty());
        // Two more quick taps make three in a row and switch to the angry face.
        tap(iv());
        tap(iv());
        assertTrue(shows(iv(), ANGRY));
        idle(1200);
        assertTrue(shows(iv(), IDLE));
    }

    @Test public void longPress() throws Exception {
        launch();
        touch(iv(), ACTION_DOWN, 10, 10);
        // The hold is timed with a real sleep rather than looper time, and 650 ms must count as a
        // long press when the finger lifts.
        Thread.sleep(650);
        touch(iv(), ACTION_UP, 10, 10);
        assertTrue(shows(iv(), CAT));
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) iv().getLayoutParams();
        // The cat image is taller than the idle one (156 against 130) and is pinned to the top
        // centre of the window.
        assertEquals(List.of(156, Gravity.TOP | Gravity.CENTER_HORIZONTAL), List.of(p.height, p.gravity));
        assertEquals("别摸。", said());
        idle(1500);
        assertTrue(shows(iv(), IDLE));
        assertEquals(130, iv().getLayoutParams().height);
    }

    @Test public void drag() throws Exception {
        PetService s = launch();
        touch(iv(), ACTION_DOWN, 100, 300);
        // The finger moves by (+30, -200), so the window moves from (60, 400) to (90, 200); the
        // angry face shows while dragging.
        touch(iv(), ACTION_MOVE, 130, 100);
        assertEquals(List.of(90, 200), List.of(lp(pet()).x, lp(pet()).y));
        assertTrue(shows(iv(), ANGRY));
        // A delta of (+800, +600) would put the window far off screen; it is clamped to (170,
        // 288), which is 320 minus 150 and 470 minus 182.
        touch(iv(), ACTION_MOVE, 900, 900);
        touch(iv(), ACTION_UP, 900, 900);
        assertEquals(List.of(170, 288), List.of(lp(pet()).x, lp(pet()).y));
        assertTrue(shows(iv(), IDLE));
        // On release the clamped position is stored under x and y in the pet preferences.
        assertEquals(List.of(170, 288), List.of(prefs().getInt("x", 0), prefs().getInt("y", 0)));
        // Destroying and relaunching the service has to restore the stored position.
        s.onDestroy();
        launch();
        assertEquals(List.of(170, 288), List.of(lp(pet()).x, lp(pet()).y));
    }

    @Test public void sleep() throws Exception {
        hour(22);
        PetService s = launch();
        // Child 1 of the pet window is the floating zzz view, which must drift and stay visible
        // while the pet sleeps.
        View zzz = pet().getChildAt(1);
        assertTrue(shows(iv(), SLEEP));
        float drift = zzz.getTranslationX();
        idle(400);
        assertEquals(View.VISIBLE, zzz.getVisibility());
        assertNotEquals(drift, zzz.getTranslationX(), 0f);
        tap(iv());
        // A tap at night wakes the pet; after 1300 ms and another applyNow the night lock must
        // still be off, so the next settings pass does not undo the wake.
        idle(1300);
        s.applyNow();
        assertFalse("a touch wakes it with protection", s.nightLock);
        assertTrue(shows(iv(), IDLE));
        assertEquals(View.GONE, zzz.getVisibility());
        hour(12);
        // At noon a manual nap must bring back the sleep face, and ending it must leave the night
        // lock off.
        PetService.napManualOn();
        s.applyNow();
        idle(40);
        assertTrue(shows(iv(), SLEEP));
        PetService.napManualOff();
        s.applyNow();
        assertFalse(s.nightLock);
    }

    /**
     * Returns outer window width and height, then image width and height.
     */
    private static List<Integer> size() {
        ViewGroup.LayoutParams i = iv().getLayoutParams();
        return List.of(lp(pet()).width, lp(pet()).height, i.width, i.height);
    }

    @Test public void settings() throws Exception {
        prefs().edit().putInt("size", 150).putInt("alpha", 50).commit();
        PetService s = launch();
        // Size 150 scales the defaults by one and a half: 150x182 becomes 225x273 and 112x130
        // becomes 168x195; alpha 50 gives 0.5.
        assertEquals(List.of(225, 273, 168, 195), size());
        assertEquals(0.5f, iv().getAlpha(), 0.001f);
        prefs().edit().putInt("size", 80).commit();
        // No applyNow here: the test expects the new size to appear after just over 300 ms of real
        // time plus one looper step.
        Thread.sleep(310);
        idle(40);
        assertEquals(List.of(120, 145, 89, 104), size());
        // With the static sSize at 100, the default dimensions come back even though the stored
        // size is still 80.
        PetService.sSize = 100;
        s.applyNow();
        assertEquals(List.of(150, 182, 112, 130), size());
    }

    @Test public void speechBubble() {
        PetService s = launch();
        s.sayNow("你好");
        assertEquals("你好", said());
        // The bubble sits 2 px above the pet window's top, 400 giving 398.
        assertEquals(398, lp(bubble()).y);
        lp(pet()).x = 100;
        lp(pet()).y = 300;
        idle(40);
        // Horizontally the bubble is centred on the 150 px window: x 100 plus 75, minus half the
        // bubble's width.
        assertEquals(List.of(175 - bubble().getWidth() / 2, 298), List.of(lp(bubble()).x, lp(bubble()).y));
        // Within 10 s the bubble window is removed again.
        idle(10000);
        assertNull(bubble());
    }

    @Test public void appUsageComments() {
        long now = System.currentTimeMillis();
        // The WECHAT package resumed a minute ago and has 95 minutes in the foreground today.
        usage().addEvent(WECHAT, now - 60000, UsageEvents.Event.ACTIVITY_RESUMED);
        used(WECHAT, 95 * 60000, now - 1000);
        PetService s = launch();
        idle(1000);
        assertEquals(WECHAT, Usage.cur);
        assertNull("quiet in the grace", bubble());
        // Moving enter back by GRACE ends the grace period without waiting for it.
        Usage.enter -= Usage.GRACE;
        idle(3000);
        // The remark names the app with a duration phrase; 95 minutes reads as 1个多小时, or the line
        // says 这么久 instead.
        assertTrue(said(), said().contains("微信") && (said().contains("1个多小时") || said().contains("这么久")));
        s.sayNow("-");
        // A remark shown just before puts usageSay in its cooldown, so the bubble keeps the dash;
        // moving lastSpeak back by COOL lets the next call speak again.
        s.usageSay();
        assertEquals("cooldown", "-", said());
        Usage.lastSpeak -= Usage.COOL;
        s.usageSay();
        assertTrue(said(), said().contains("微信"));
        now = System.currentTimeMillis();
        // The second app resumes 2 ms ago and the previous app's stop arrives 1 ms later; the
        // current app must remain the one that resumed.
        usage().addEvent("com.tencent.mobileqq", now - 2, UsageEvents.Event.ACTIVITY_RESUMED);
        usage().addEvent(WECHAT, now - 1, UsageEvents.Event.ACTIVITY_STOPPED);
        Usage.lastForePkg = null;
        idle(3000);
        assertEquals("the left app's late stop", "com.tencent.mobileqq", Usage.cur);
    }

    @Test public void appReport() {
        PetService s = launch();
        s.appSay("com.example.game");
        // With no usage stats for the package, appSay shows nothing.
        assertNull(bubble());
        used("com.example.game", 2 * 3600000, System.currentTimeMillis());
        s.appSay("com.example.game");
        assertTrue(said(), said().contains("com.example.game"));
    }

    /** A window manager that refuses the pet's window, as without the overlay permission. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class NoPetWindow extends ShadowWindowManagerImpl {
        /**
         * Refuses only the FrameLayout pet window; other views such as the text bubble are still
         * added.
         */
        @Implementation @Override public void addView(View v, ViewGroup.LayoutParams p) {
            if (v instanceof FrameLayout) throw new WindowManager.BadTokenException("no overlay permission");
            super.addView(v, p);
        }
    }

    @Config(shadows = NoPetWindow.class)
    @Test public void foregroundWatch() {
        PetService s = Robolectric.buildService(PetService.class).create().get();
        // When the pet window cannot be added, the service stops itself but still registers in
        // PetA11y.svc.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertSame(s, PetA11y.svc);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // On a successful text-to-speech init the language is set to simplified Chinese.
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(tts).getCurrentLanguage());
        idle(14000);
        // Both halves pin lastBubAt to the current uptime before the last 2.1 s wait, so they
        // differ only in whether an app is in front.
        PetService.lastBubAt = SystemClock.uptimeMillis();
        idle(2100);
        assertNotNull("an idle line with no foreground app", bubble());
        usage().addEvent(WECHAT, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        // lastForePkg is cleared before the next poll, as in appUsageComments.
        Usage.lastForePkg = null;
        idle(2000);
        assertEquals(WECHAT, PetWatch.lastPkg);
        idle(14000);
        PetService.lastBubAt = SystemClock.uptimeMillis();
        idle(2100);
        assertNull("no idle line while an app is in front", bubble());
    }

    @Test public void stop() throws Exception {
        PetService s = launch();
        tap(iv());
        idle(40);
        ImageView iv = iv();
        float scale = iv.getScaleY();
        s.onDestroy();
        assertNull(pet());
        assertNull(bubble());
        idle(2000);
        // After onDestroy both windows are gone, and pending callbacks must not run: the tap's
        // happy face stays and scaleY stops changing.
        assertTrue("the face restore is cancelled", shows(iv, HAPPY));
        assertEquals("the tick is cancelled", scale, iv.getScaleY(), 0f);
    }
}
