package com.syvemex.pet;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

// tracks the foreground app via UsageStats so the companion can comment
// in context. keeps its own little state machine: an app you dwell in
// gets ONE line after a grace period, then waits a long while before it
// may be spoken again. switching to another app starts the grace over
// for that app. if usage access isn't granted or there's no foreground
// app, it just stays silent.
public class Usage {

    // grace before the first line in an app (15s)
    static final long GRACE = 15_000L;
    /**
     * cooldown after a line: 20 * 60 * 1000 = 1,200,000 ms.
     */
    static final long COOL = 20 * 60 * 1000L;

    public static boolean spoken;
    public static long lastSpeak;

    // no-op
    public static void onPkg(String p) {}
    // launcher / oneself / system apps -- never commented on
    static boolean blacklisted(String p) {
        // null counts as blacklisted, so it is never commented on.
        if (p == null) return true;
        if (p.startsWith("com.syvemex.pet")) return true;   // self
        if (p.startsWith("com.petduo")) return true;
        if (p.startsWith("com.zuoji")) return true;
        if (p.equals("android")) return true;
        if (p.startsWith("com.android.systemui")) return true;   // prefixes cover whole package families
        if (p.startsWith("com.miui.home")) return true;
        if (p.startsWith("com.miui.personalassistant")) return true;
        if (p.startsWith("im.weshine")) return true;
        if (p.startsWith("com.miui.mishare")) return true;
        if (p.startsWith("com.android.intentresolver")) return true;
        if (p.startsWith("com.miui.securitycenter")) return true;
        if (p.startsWith("com.android.settings")) return true;
        if (p.startsWith("com.miui.securityadd")) return true;
        return false;
    }

    // ---- reflection cache for UsageEvents.Event ----
    static Method eventType, eventPkg, eventTime, nextEvent;
    static Object eventObj;
    static Class<?> eventClass;
    public static String cur;        // the app the user is "in"
    public static long enter;        // first seen in this app (after grace, one line may fire)
    // cached UsageStats getters, looked up once
    static Method statsPkg, statsLast, statsFg;

    static void cacheStatsGetters(Object s) {
        try {
            // the getters come from the first stats object's class and are never looked up again.
            // If the lookup throws, statsPkg stays null and callers stop scanning.
            if (statsPkg != null) return;  // cache it only once
            Class<?> c = s.getClass();
            statsPkg = c.getMethod("getPackageName");
            statsLast = c.getMethod("getLastTimeUsed");
            statsFg = c.getMethod("getTotalTimeInForeground");
        } catch (Throwable ignored) {}
    }

    // the app whose foreground time was last read by top(), and that time
    static String lastFgPkg;
    static long lastFgMs = 0;

    // cache of the foreground app + when it was read; within 10s no re-scan
    static String lastForePkg; static long lastForeAt;
    // the latest foreground app: scan a fresh UsageEvents cursor over the last four hours
    // and take the package of the newest resume event
    static String fore(Context ctx) {
        try {
            long now = System.currentTimeMillis();
            // within 10s the previous result comes back without a query. A null result is never
            // served from here, because a null lastForePkg forces a rescan.
            if (lastForePkg != null && now - lastForeAt < 10_000) return lastForePkg;
            lastForeAt = now;
            Object um = ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (um == null) return null;
            Object it = um.getClass().getMethod("queryEvents", long.class, long.class)
                .invoke(um, now - 4 * 60 * 60 * 1000L, now);
            if (it == null) return null;
            if (eventClass == null) {
                eventClass = Class.forName("android.app.usage.UsageEvents$Event");
                eventObj = eventClass.getDeclaredConstructor().newInstance();
                nextEvent = it.getClass().getMethod("getNextEvent", eventClass);
                eventType = eventClass.getMethod("getEventType");
                eventPkg = eventClass.getMethod("getPackageName");
                eventTime = eventClass.getMethod("getTimeStamp");
            }
            String maxPkg = null; long maxTs = -1;
            // a single Event object is refilled by every getNextEvent call, so its fields hold
            // only until the next call. nextEvent was looked up on the first cursor's class and is
            // reused for every later cursor.
            while ((Boolean) nextEvent.invoke(it, eventObj)) {
                int ty = (Integer) eventType.invoke(eventObj);
                // only ACTIVITY_RESUMED: the app just left logs its ACTIVITY_STOPPED after it.
                if (ty != UsageEvents.Event.ACTIVITY_RESUMED) continue;
                String pk = (String) eventPkg.invoke(eventObj);
                if (pk == null) continue;
                long ts = (Long) eventTime.invoke(eventObj);
                // >= lets a later-delivered event with the same timestamp replace an earlier one.
                if (ts >= maxTs) { maxTs = ts; maxPkg = pk; }
            }
            lastForePkg = maxPkg;
            return maxPkg;
        } catch (Throwable e) {
            return null;
        }
    }

    // the app currently being used, and its total foreground time into curMs
    static String top(Context ctx) {
        try {
            Object um = ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (um == null) return null;
            long t = System.currentTimeMillis();
            // first: who is in the foreground right now
            String fg = fore(ctx);
            // a non-blacklisted foreground app wins outright. While it stays lastFgPkg, its stored
            // foreground time is reused, so curMs stays frozen until due() clears lastFgPkg.
            if (fg != null && !blacklisted(fg)) {
                // same app as last time and its foreground time is known: reuse it (no extra scan)
                if (fg.equals(lastFgPkg) && lastFgMs > 0) { curMs = lastFgMs; return lastFgPkg; }
                // read its total foreground time from a 12h window
                Method m2 = um.getClass().getMethod("queryUsageStats", int.class, long.class, long.class);
                // 12h is 43,200,000 ms. Only the first stats entry for fg counts. If none matches,
                // ms stays 0, and the lastFgMs > 0 check makes the next tick query again instead
                // of reusing 0.
                Object l2 = m2.invoke(um, UsageStatsManager.INTERVAL_DAILY, t - 12 * 60 * 60 * 1000L, t);
                long ms = 0;
                if (l2 instanceof java.util.List) {
                    java.util.List<?> list = (java.util.List<?>) l2;
                    for (int i = 0; i < list.size(); i++) {
                        Object s = list.get(i);
                        if (s == null) continue;
                        cacheStatsGetters(s);
                        if (statsPkg == null) break;
                        if (fg.equals(statsPkg.invoke(s))) {
                            Long fgl = (Long) statsFg.invoke(s);
                            ms = fgl == null ? 0 : fgl;
                            break;
                        }
                    }
                }
                lastFgPkg = fg; lastFgMs = ms; curMs = ms;
                return fg;
            }
            // reached only when fg is blacklisted. Then the most recently used non-blacklisted app
            // from the last 24h is reported instead.
            if (fg == null) return null;  // no fresh foreground -> stay silent, don't concoct an old app
            // foreground is a blacklisted app: fall back to the most recently used app in a 24h window
            Method m = um.getClass().getMethod("queryUsageStats", int.class, long.class, long.class);
            Object l = m.invoke(um, UsageStatsManager.INTERVAL_DAILY, t - 24 * 60 * 60 * 1000L, t);
            if (!(l instanceof java.util.List)) return null;
            java.util.List<?> list = (java.util.List<?>) l;
            String pkg = null; long ms = 0; long maxLast = -1;
            for (int i = 0; i < list.size(); i++) {
                Object s = list.get(i);
                if (s == null) continue;
                cacheStatsGetters(s);
                if (statsPkg == null) break;
                String pk = (String) statsPkg.invoke(s);
                if (pk == null || blacklisted(pk)) continue;
                Long lastL = (Long) statsLast.invoke(s);
                Long fgL = (Long) statsFg.invoke(s);
                if (lastL == null || fgL == null || fgL <= 0) continue;
                // strictly greater keeps the first of equal lastTimeUsed values. Apps with no
                // foreground time were already skipped.
                if (lastL > maxLast) { maxLast = lastL; ms = fgL; pkg = pk; }
            }
            if (pkg == null) return null;
            curMs = ms; return pkg;
        } catch (Throwable e) {
            return null;
        }
    }

    // whether to say something: dwell in the same app past the grace -> one line
    public static long curMs;        // this app: total foreground ms (from top)
    public static String due(Context ctx) {
        try {
            // quiet during 1~6 a.m.
            int hr = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
            // local device time, hours 1 through 5 inclusive.
            if (hr >= 1 && hr < 6) return null;
            String p = top(ctx);
            if (p == null) return null;
            long now = System.currentTimeMillis();
            // shortly before the cooldown ends, drop the cached foreground time so top() reads it fresh
            if (spoken && now - lastSpeak > 1_190_000) lastFgPkg = null;
            // a new app restarts the grace and clears spoken, so the cooldown holds only while the
            // user stays in the same app.
            if (!p.equals(cur)) { cur = p; enter = now; spoken = false; 
            android.util.Log.d("PetU", "set " + p); }
            // after a line, wait COOL; before the first line in this app, wait GRACE
            if (spoken) {
                if (now - lastSpeak < COOL) return null;
            } else if (now - enter < GRACE) return null;
            String s = say(ctx, p, curMs);
            if (s == null) return null;
            // if the foreground has meanwhile switched to another app, follow it instead of speaking
            String fin = fore(ctx);
            // clearing lastFgPkg makes the next top() read the new app's foreground time instead
            // of reusing the old app's.
            if (fin != null && !blacklisted(fin) && !fin.equals(p)) { cur = fin; enter = now; spoken = false; lastFgPkg = null; return null; }
            spoken = true; lastSpeak = now;
            android.util.Log.d("PetU", "spoke " + s);
            return s;
        } catch (Throwable e) { android.util.Log.d("PetU", "err " + e); return null; }
    }

    // ---- app names ----
    // a fixed table of common apps; the rest take the system label
    static String cnOf(String pkg) {
        if (pkg.equals("com.tencent.mobileqq")) return "QQ";
        if (pkg.equals("com.ai.assistance.operit")) return "Operit";
        if (pkg.equals("com.ss.android.ugc.aweme")) return "抖音";
        if (pkg.equals("com.ss.android.ugc.aweme.lite")) return "抖音极速版";
        if (pkg.equals("com.tencent.mm")) return "微信";
        if (pkg.equals("com.taobao.taobao")) return "淘宝";
        if (pkg.equals("com.xingin.xhs")) return "小红书";
        if (pkg.equals("com.zhihu.android")) return "知乎";
        if (pkg.equals("com.tencent.qqlive")) return "腾讯视频";
        if (pkg.equals("com.qiyi.video")) return "爱奇艺";
        if (pkg.equals("com.youku.phone")) return "优酷";
        if (pkg.equals("com.kuaishou.nebula")) return "快手";
        if (pkg.equals("com.smile.gifmaker")) return "快手";
        if (pkg.equals("com.baidu.searchbox")) return "百度";
        if (pkg.equals("com.eg.android.AlipayGphone")) return "支付宝";
        if (pkg.equals("com.jingdong.app.mall")) return "京东";
        if (pkg.equals("com.tencent.qqmusic")) return "QQ音乐";
        if (pkg.equals("com.netease.cloudmusic")) return "网易云音乐";
        if (pkg.equals("com.miui.gallery")) return "相册";
        if (pkg.equals("com.android.camera")) return "相机";
        if (pkg.equals("com.miui.notes")) return "笔记";
        if (pkg.equals("com.tencent.tmgp.sgame")) return "王者荣耀";
        return null;  // not in the table -> fall back to system label
    }

    // app name: first the table, otherwise the system label, else the package name
    static String name(Context ctx, String pkg) {
        String cn = cnOf(pkg);
        if (cn != null) return cn;
        try {
            PackageManager pm = ctx.getPackageManager();
            // a package unknown to PackageManager makes getApplicationInfo throw, so the raw
            // package name is returned.
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable e) { return pkg; }
    }

    // duration in words: minutes under an hour, otherwise rounded hours
    static String dur(long ms) {
        long h = ms / (60 * 60 * 1000);
        long m = (ms % (60 * 60 * 1000)) / (60 * 1000);
        // e.g. 95 min gives h=1, m=35, so "1个多小时". 110 min gives m=50, so "2个小时". 70 min gives
        // m=10, so "1个小时".
        if (h <= 0) {   // less than 1 hour -> minutes
            if (m <= 0) return "不到一分钟";
            return m + "分钟";
        }
        // 1 hour and above: 45+ min rounds up, 15+ min is "more than h hours"
        if (m >= 45) return (h + 1) + "个小时";
        if (m >= 15) return h + "个多小时";
        return h + "个小时";
    }

    // pick one line + fill in the app name and duration
    static final String[] LINES = {
        "{n}{d}了。你不觉得有点久吗。",
        "{n}待了{d}。我看着呢。",
        "{n}{d}了。眼睛不累吗。",
        "又是{n}。都{d}了。",
        "{n}都{d}了。今天有点过了。",
        "{n}{d}。我记着呢。",
        "{d}全花在{n}上了。我不太高兴。",
        "{n}{d}了。歇一会儿吧。",
        "你{n}用了{d}。我一直在数。",
        "{n}{d}。你可真坐得住。",
        "{n}这么久。我有点没耐心了。",
        "{n}{d}了。抬个头吧。",
    };

    static String say(Context ctx, String pkg, long ms) {
        // a zero duration still yields a line; only a negative one is dropped.
        if (ms < 0) return null;
        String name = name(ctx, pkg);
        String d = dur(ms);
        // Math.random() is in [0,1), so i falls in 0..LINES.length-1.
        int i = (int) (Math.random() * LINES.length);
        if (i < 0 || i >= LINES.length) i = 0;
        return LINES[i].replace("{n}", name).replace("{d}", d);
    }
}
