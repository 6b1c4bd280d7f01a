/*
 * Tests one at a time the rules the job tests rest on: the launcher's permission checks, night
 * hours and sleep-mode overrides, the size and alpha clamps, fixLp's on-screen clamp, the random
 * throttle in say, the duration phrases, which packages count as a foreground app, quiet hours for
 * usage remarks, the report wording for each usage band, and PetWatch's bubble and speech.
 */
package com.syvemex.pet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The rules that the jobs rest on, grouped. */
public class RulesTest extends PetTest {
    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60000;

    @Test public void launcherAsksForNothingAlreadyGranted() {
        // With overlays granted and usage access left at the shadow's default, neither settings
        // screen opens, yet the service is still started.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(shadowOf(a).getNextStartedService());
    }

    @Test public void nightHoursAndSleepModeSettings() {
        PetService s = launch();
        for (int h : new int[] {19, 20, 5, 6}) {
            hour(h);
            s.applyNow();
            // Checks both edges of the night: hours 20 and 5 are inside, 19 and 6 outside.
            assertEquals("hour " + h, h == 20 || h == 5, s.nightLock);
        }
        hour(22);
        // sleepmode 0 turns the night lock off even at 22; setting the static sSleepMode to 1
        // turns it back on while the stored value is still 0.
        prefs().edit().putInt("sleepmode", 0).commit();
        s.applyNow();
        assertFalse(s.nightLock);
        PetService.sSleepMode = 1;
        s.applyNow();
        assertTrue(s.nightLock);
    }

    @Test public void sizeAndAlphaClamps() {
        PetService s = launch();
        prefs().edit().putInt("size", 300).putInt("alpha", 5).commit();
        s.applyNow();
        idle(40);
        // Size 300 is clamped to 180 (270 is 1.5 times that) and alpha 5 is raised to 0.1.
        assertEquals(List.of(270, 327), List.of(lp(pet()).width, lp(pet()).height));
        assertEquals(0.1f, iv().getAlpha(), 0.001f);
        prefs().edit().putInt("size", 10).putInt("alpha", 200).commit();
        s.applyNow();
        idle(40);
        // Size 10 is raised to 50 (75x91), and alpha 200 is capped at 1.
        assertEquals(List.of(75, 91), List.of(lp(pet()).width, lp(pet()).height));
        assertEquals(1f, iv().getAlpha(), 0.001f);
    }

    @Test public void fixLpKeepsTheWindowOnScreen() {
        PetService s = launch();
        WindowManager.LayoutParams p = lp(pet());
        p.x = -50; p.y = 1000;
        s.fixLp();
        // The window is held inside the 320x470 screen: x at least 0, y at most 470 minus 182.
        assertEquals(List.of(0, 288), List.of(p.x, p.y));
        p.x = 500; p.y = -5;
        s.fixLp();
        // x is held at no more than 320 minus 150, and y at no less than 0.
        assertEquals(List.of(170, 0), List.of(p.x, p.y));
    }

    @Test public void sayThrottle() {
        PetService s = launch();
        // The 9 s idle leaves a quiet gap since the last bubble.
        idle(9000);
        int shown = 0;
        for (int i = 0; i < 200; i++) {
            PetService.lastBubAt = 0;
            s.say("x");
            // A shown bubble sets lastBubAt, so counting nonzero values counts shows; bounds of 50
            // to 150 out of 200 allow for the random choice.
            if (PetService.lastBubAt != 0) shown++;
        }
        assertTrue("after a quiet gap about half show: " + shown, shown > 50 && shown < 150);
        // Seven seconds after the last bubble, every call must show its line.
        PetService.lastBubAt = SystemClock.uptimeMillis() - 7000;
        for (int i = 0; i < 20; i++) {
            s.say("y" + i);
            assertEquals("y" + i, said());
        }
    }

    @Test public void durationWords() {
        // 30 s reads as under a minute, 70 minutes as one hour, 95 as over one hour, and 110
        // rounds up to two hours.
        assertEquals(List.of("不到一分钟", "30分钟", "1个小时", "1个多小时", "2个小时"),
                List.of(Usage.dur(30000), Usage.dur(30 * MIN), Usage.dur(70 * MIN), Usage.dur(95 * MIN), Usage.dur(110 * MIN)));
    }

    @Test public void blacklistedForegroundFallsBackToLastUsedApp() {
        // null, this app's own package, the launcher, system UI and the android framework package
        // all count as blacklisted.
        for (String p : new String[] {null, "com.syvemex.pet", "com.miui.home", "com.android.systemui", "android"})
            assertTrue(p, Usage.blacklisted(p));
        assertFalse(Usage.blacklisted(WECHAT));
        long now = System.currentTimeMillis();
        used("com.tencent.mobileqq", 10 * MIN, now - 300000);
        used(WECHAT, 30 * MIN, now - MIN);
        used("com.miui.home", 50 * MIN, now);
        // With stats but no events, there is no foreground app and top returns null.
        assertNull("no foreground app", Usage.top(app()));
        usage().addEvent("com.miui.home", now - 1000, UsageEvents.Event.ACTIVITY_RESUMED);
        // A blacklisted launcher in front falls back to the non-blacklisted app used most
        // recently, here WECHAT at one minute ago rather than the other at five, and curMs takes
        // its foreground time.
        assertEquals(WECHAT, Usage.top(app()));
        assertEquals(30 * MIN, Usage.curMs);
    }

    @Test public void quietHours() {
        long now = System.currentTimeMillis();
        usage().addEvent(WECHAT, now - MIN, UsageEvents.Event.ACTIVITY_RESUMED);
        used(WECHAT, 30 * MIN, now - 1000);
        for (int h : new int[] {0, 1, 5, 6}) {
            hour(h);
            Usage.cur = WECHAT; Usage.enter = now - Usage.GRACE; Usage.spoken = false;
            // Remarks are held back at hours 1 and 5 but allowed at 0 and 6.
            assertEquals("hour " + h, h == 1 || h == 5, Usage.due(app()) == null);
        }
    }

    @Test public void usagePhrasingsByBand() throws Exception {
        String a = "com.example.a", b = "com.example.b", c = "com.example.c";
        long now = System.currentTimeMillis();
        used(a, 30000, now);
        used(b, 25 * MIN, now);
        used(c, 90 * MIN, now);
        String r = PetUsage.reportOf(app(), a);
        // Under a minute of use gives a report that names the app and contains no digits.
        assertTrue(r, r.contains(a) && !r.matches(".*\\d.*"));
        r = PetUsage.reportOf(app(), b);
        assertTrue(r, r.contains("25分钟") || r.equals("关掉" + b + "，跟我说句话") || r.equals("别在" + b + "里耗着了，理理我"));
        while (System.currentTimeMillis() % 5000 > 800) Thread.sleep(20);
        assertEquals("你已经刷1个小时30分" + c + "了", PetUsage.reportOf(app(), c));
        r = PetWatch.text(app(), a);
        assertTrue(r, r.contains(a) && !r.matches(".*\\d.*"));
        assertTrue(PetWatch.text(app(), b).contains("25分钟"));
        assertTrue(PetWatch.text(app(), c).contains("1小时30分"));
    }

    @Test public void watchBubbleSitsAboveThePetFollowsItThenHides() {
        PetService s = launch();
        new PetWatch(s);
        PetWatch.bubble(s, "看这里", s);
        View b = PetWatch.bubbleView;
        int h = b.getMeasuredHeight();
        // The watch bubble is centred on the pet's x 60, floored at 0, and sits 36 px above the
        // pet's top at y 400.
        assertEquals(List.of(Math.max(0, 60 - b.getMeasuredWidth() / 2), 400 - h - 36), List.of(lp(b).x, lp(b).y));
        lp(pet()).y = 300;
        idle(150);
        // Within 150 ms the bubble has followed the pet down to y 300.
        assertEquals(300 - h - 36, lp(b).y);
        idle(4000);
        // Within 4 s the bubble is hidden rather than removed.
        assertEquals(View.GONE, b.getVisibility());
    }

    @Test public void watchSpeaksThroughTextToSpeech() {
        PetWatch.ttsInit(app());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Locale.CHINA and SIMPLIFIED_CHINESE both stand for zh_CN, matching the language
        // foregroundWatch sees.
        assertEquals(Locale.CHINA, shadowOf(tts).getCurrentLanguage());
        PetWatch.say("你好");
        // 我在 is spoken before the requested line, so it comes first in the list.
        assertEquals(List.of("我在", "你好"), shadowOf(tts).getSpokenTextList());
    }
}
