/*
 * Runs a polling loop on the main thread that watches which app is in the foreground, and provides
 * the pet's speech and speech-bubble helpers. Each run() calls step() and then reposts itself
 * after 2 s. step() records package switches in static fields and calls talk() once Usage.GRACE
 * has passed, then again each time Usage.COOL elapses. bubble() places one overlay TextView above
 * the pet, whose position it reads by reflection, and moves it every 150 ms until a 4 s hide task
 * stops it. ttsInit() creates the speech engine once and say() uses it, while text() formats a
 * usage message counted from local midnight.
 */
package com.syvemex.pet;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PetWatch implements Runnable {
    /**
     * Status handed to the speech init callback; it stays -1 until that callback runs.
     */
    public static int TSTAT = -1;
    /**
     * Set before the engine is built, so ttsInit() does its work only once, even if construction
     * throws.
     */
    public static boolean TINIT = false;

    /**
     * Switch-tracking state shared by every instance. lastPkg is the last seen foreground package
     * and may be null. switchAt and lastTalk are uptimeMillis stamps. said marks whether the first
     * message for the current package has gone out.
     */
    public static String lastPkg;
    public static long switchAt;
    public static long lastTalk;
    public static boolean said;
    /**
     * Main-looper handler that runs the watch loop and every bubble task, so all view updates
     * happen on the UI thread.
     */
    public static Handler H;
    public static TextToSpeech TTS;

    /**
     * Bubble layout cache from the last bubble() call, reused by the follow task to recompute the
     * position without measuring again. followSvc is the pet object being followed; null stops
     * following.
     */
    static WindowManager.LayoutParams bubbleParams;
    static int bubbleWidth;
    static int bubbleHeight;
    static int densityPx;
    static int screenWidth;
    static Object followSvc;
    static Runnable follow;
    static Runnable hide;

    /**
     * A single overlay view is created lazily and reused by every bubble() call. windowManager is
     * fetched once, from the first context passed in.
     */
    static TextView bubbleView;
    static WindowManager windowManager;

    private final PetService svc;

    /**
     * Only the first instance creates the handler, but every instance resets both timers to now,
     * which restarts the grace period.
     */
    public PetWatch(PetService s) {
        svc = s;
        if (H == null) {
            H = new Handler(Looper.getMainLooper());
        }
        switchAt = SystemClock.uptimeMillis();
        lastTalk = switchAt;
    }

    @Override
    public void run() {
        // Errors in step() are logged and do not stop the loop, because the repost below runs
        // either way.
        try { step(); } catch (Throwable tr) { Log.d("PetW", "runErr " + tr); }
        // The repost comes 2000 ms after each step ends, so ticks drift by the time the step
        // itself takes.
        if (H != null) H.postDelayed(this, 2000);
    }

    private void step() {
        if (svc == null) return;
        String pkg = Usage.fore(svc);
        // A null-aware comparison: null to null is no switch, while null to a package, or back, is
        // one. A switch restarts both timers and re-arms the first message.
        if (pkg == null ? lastPkg != null : !pkg.equals(lastPkg)) {
            lastPkg = pkg;
            switchAt = SystemClock.uptimeMillis();
            lastTalk = switchAt;
            said = false;
            Log.d("PetW", "sw " + pkg);
        }
        long now = SystemClock.uptimeMillis();
        // 切换15s后首次
        if (!said && now - switchAt >= Usage.GRACE) {
            said = true;
            talk(pkg);
            // lastTalk is set to the switch time, not to now, so the first repeat falls due
            // Usage.COOL after the switch rather than after this message.
            lastTalk = switchAt;
            return;
        }
        // 停留20分钟复读
        if (lastTalk > 0 && now - lastTalk >= Usage.COOL) {
            talk(pkg);
            lastTalk = now;
        }
    }

    /**
     * Returns {x, y, width} in pixels, with -1 in x and y when no position is found. It first
     * reads the first element of the list field pets, expecting Float x and y and Integer w; the
     * floats are truncated, so 120.9 becomes 120. If that fails or the list is empty, it falls
     * back to the public int x and y of the field lp and reports a width of 0.
     */
    static int[] petPos(Object ps) {
        int[] res = new int[3];
        res[0] = -1;
        res[1] = -1;
        try {
            Field f = ps.getClass().getDeclaredField("pets");
            f.setAccessible(true);
            Object val = f.get(ps);
            if (val != null) {
                ArrayList list = (ArrayList) val;
                if (list.size() > 0) {
                    Object p = list.get(0);
                    Field fx = p.getClass().getDeclaredField("x");
                    fx.setAccessible(true);
                    Field fy = p.getClass().getDeclaredField("y");
                    fy.setAccessible(true);
                    Field fw = p.getClass().getDeclaredField("w");
                    fw.setAccessible(true);
                    res[0] = (int) ((Float) fx.get(p)).floatValue();
                    res[1] = (int) ((Float) fy.get(p)).floatValue();
                    res[2] = ((Integer) fw.get(p)).intValue();
                    return res;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Field f = ps.getClass().getDeclaredField("lp");
            f.setAccessible(true);
            Object lp = f.get(ps);
            if (lp != null) {
                res[0] = lp.getClass().getField("x").getInt(lp);
                res[1] = lp.getClass().getField("y").getInt(lp);
                res[2] = 0;
            }
        } catch (Throwable ignored) {
        }
        return res;
    }

    /**
     * Returns the tag of the first pet in pets as a string. When there is no tag or reflection
     * fails, it returns the class name of ps. bubble() only looks for substrings in the result.
     */
    static String petTag(Object ps) {
        try {
            Field f = ps.getClass().getDeclaredField("pets");
            f.setAccessible(true);
            Object val = f.get(ps);
            if (val != null) {
                ArrayList list = (ArrayList) val;
                if (list.size() > 0) {
                    Object p = list.get(0);
                    Field ft = p.getClass().getDeclaredField("tag");
                    ft.setAccessible(true);
                    Object tv = ft.get(p);
                    if (tv != null) return tv.toString();
                }
            }
        } catch (Throwable ignored) {
        }
        return ps.getClass().getName();
    }

    /**
     * 在宠物头顶展示提示气泡，并跟随宠物移动（如果传入 ps）
     * @param ps 宠物所在对象，可为 null
     */
    public static void bubble(final Context c, String msg, Object ps) {
        // A null message shows nothing and leaves any current bubble and its timers untouched.
        if (msg == null) return;
        try {
            Log.d("PetW", "bub " + msg);
            if (windowManager == null) {
                windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            }
            float density = c.getResources().getDisplayMetrics().density;
            String who = ps == null ? "" : petTag(ps);
            // The border color is chosen by the pet's tag: a tag containing either name of the
            // second pair gets the second color, and anything else keeps the first.
            int borderColor = 0xFFD64545;
            if (who.indexOf("小舟") >= 0 || who.indexOf("xiaozhou") >= 0) borderColor = 0xFFD64545;
            else if (who.indexOf("阿岚") >= 0 || who.indexOf("alan") >= 0) borderColor = 0xFF6C5CE7;
            // Built on the first call only. The window is added once, and later calls just update
            // its layout, text and visibility.
            if (bubbleView == null) {
                bubbleView = new TextView(c);
                bubbleView.setTextSize(15);
                bubbleView.setTextColor(0xFF222222);
                int pd = (int)(12 * density);
                bubbleView.setPadding(pd, pd / 2, pd, pd / 2);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFFFFFFFF);
                bg.setCornerRadius(14f * density);
                bg.setStroke((int)(2 * density), 0xFF7ED6A5);
                bubbleView.setBackgroundDrawable(bg);
                int layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                // Not focusable and not touchable, so input goes to whatever lies underneath. No
                // layout limits, so the window may be positioned past the screen edges.
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                bubbleParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        layoutType,
                        flags,
                        android.graphics.PixelFormat.TRANSLUCENT);
                // Top-left gravity makes x and y absolute offsets from the screen's top-left
                // corner.
                bubbleParams.gravity = Gravity.LEFT | Gravity.TOP;
                windowManager.addView(bubbleView, bubbleParams);
            }
            // A fresh background is set on every call so the border color follows the current pet.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFFFFFFF);
            bg.setCornerRadius(14f * density);
            bg.setStroke((int)(2 * density), borderColor);
            bubbleView.setBackgroundDrawable(bg);
            int sw = c.getResources().getDisplayMetrics().widthPixels;
            int sh = c.getResources().getDisplayMetrics().heightPixels;
            // 限制气泡宽度，最多占屏幕宽度 (减去左右边距)
            int maxW = sw - (int)(24 * density);
            // With a 1080 px screen at density 3, maxW is 1080 - 72 = 1008 px, and longer text
            // wraps.
            bubbleView.setMaxWidth(maxW);
            bubbleView.setText(msg);
            // 测量气泡尺寸
            int bw = 0;
            int bh = 0;
            try {
                // UNSPECIFIED specs let the view size itself to its text, still capped by
                // setMaxWidth. If measuring fails, both sizes stay 0.
                bubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                bw = bubbleView.getMeasuredWidth();
                bh = bubbleView.getMeasuredHeight();
            } catch (Throwable ignored) {
            }
            // 计算初始位置（定位在宠物上方，如果可用）
            int x;
            int y;
            int[] pos = ps == null ? new int[]{-1, -1, 0} : petPos(ps);
            if (pos[0] >= 0) {
                // Centers the bubble over the pet and lifts it 36 dp above the pet's top. A pet at
                // x 500 and 200 wide with a 300 px bubble gives x = 500 + 100 - 150 = 450. A pet
                // at y 800 with a 120 px bubble at density 3 gives y = 800 - 120 - 108 = 572.
                x = pos[0] + pos[2] / 2 - bw / 2;
                y = pos[1] - bh - (int)(36 * density);
            } else {
                // Without a pet position, the bubble is centered horizontally at 62% of the screen
                // height.
                x = sw / 2 - bw / 2;
                y = (int)(sh * 0.62f);
            }
            // 边界检查：确保气泡完全在屏幕内
            if (x + bw > sw - (int)(4 * density)) x = sw - (int)(4 * density) - bw;
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            // 保存当前气泡尺寸与密度信息，用于后续跟随更新时保持对齐
            bubbleWidth = bw;
            bubbleHeight = bh;
            // Density is truncated to an int, so 2.75 is stored as 2. The follow task scales its
            // 36 dp and 4 dp offsets by this stored value.
            densityPx = (int) density;
            screenWidth = sw;
            Log.d("PetW", "pos " + pos[0] + "," + pos[1] + " -> " + x + "," + y);
            bubbleParams.x = x;
            bubbleParams.y = y;
            windowManager.updateViewLayout(bubbleView, bubbleParams);
            bubbleView.setVisibility(View.VISIBLE);
            // 隐藏逻辑
            if (hide == null) {
                hide = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 清理跟随状态，并隐藏气泡
                            followSvc = null;
                            if (follow != null) {
                                H.removeCallbacks(follow);
                            }
                            if (bubbleView != null) {
                                bubbleView.setVisibility(View.GONE);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                };
            }
            // Dropping any pending hide before reposting gives each new message its own full 4000
            // ms.
            H.removeCallbacks(hide);
            // A null ps makes the follow task return at once without reposting, so the bubble
            // stays where it was first placed.
            followSvc = ps;
            // 跟随逻辑（每 150ms 更新一次位置，近似顺滑）
            if (follow == null) {
                follow = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // followSvc is read on every tick, so a newer bubble() call or the
                            // hide task can retarget or stop the chain. The chain also stops once
                            // the view is hidden.
                            Object o = followSvc;
                            if (bubbleView == null || o == null) return;
                            if (bubbleView.getVisibility() != View.VISIBLE) return;
                            int[] p = petPos(o);
                            int nx;
                            int ny;
                            // When no pet position is found, the bubble stays where it is, but the
                            // task still reposts itself.
                            if (p[0] >= 0) {
                                nx = p[0] + p[2] / 2 - bubbleWidth / 2;
                                ny = p[1] - bubbleHeight - densityPx * 36;
                                // 边界检查：保持在屏幕内
                                if (nx + bubbleWidth > screenWidth - densityPx * 4) {
                                    nx = screenWidth - densityPx * 4 - bubbleWidth;
                                }
                                if (nx < 0) nx = 0;
                                if (ny < 0) ny = 0;
                                bubbleParams.x = nx;
                                bubbleParams.y = ny;
                                windowManager.updateViewLayout(bubbleView, bubbleParams);
                            }
                            H.postDelayed(this, 150);
                        } catch (Throwable ignored) {
                        }
                    }
                };
            }
            // Removing first keeps only one follow chain alive across repeated calls.
            H.removeCallbacks(follow);
            H.postDelayed(follow, 150);
            H.postDelayed(hide, 4000);
        } catch (Throwable tr) {
            Log.d("PetW", "bubErr " + tr);
        }
    }

    // 判断宠物视图是否仍在显示
    static boolean petAlive(Object ps) {
        // A null target or any reflection failure counts as alive. Otherwise the first declared
        // View-typed field with a non-null value decides, through isShown(). getDeclaredFields
        // returns fields in no set order, so with several such fields the one chosen is not fixed.
        if (ps == null) return true;
        try {
            // 取第一个非空的 View 字段，返回其 isShown
            Field[] fields = ps.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                if (!View.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object view = f.get(ps);
                if (view != null) {
                    return ((View) view).isShown();
                }
            }
        } catch (Throwable ignored) {
        }
        return true; // 找不到视图字段或出错时视为仍在
    }

    /**
     * Uses the application context so the engine is not bound to a shorter-lived caller. Setup is
     * asynchronous: onInit stores the status and, on SUCCESS, sets the Chinese locale and speaks a
     * short test phrase.
     */
    public static void ttsInit(Context c) {
        if (TINIT) return;
        TINIT = true;
        try {
            TTS = new TextToSpeech(c.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    TSTAT = i;
                    Log.d("PetW", "tinit " + i);
                    if (i == TextToSpeech.SUCCESS) {
                        try {
                            int lr = TTS.setLanguage(Locale.CHINA);
                            Log.d("PetW", "lang " + lr);
                            int sr = TTS.speak("我在", TextToSpeech.QUEUE_FLUSH, null);
                            Log.d("PetW", "testSpk " + sr);
                        } catch (Throwable t2) {
                            Log.d("PetW", "init2Err " + t2);
                        }
                    }
                }
            });
        } catch (Throwable tr) {
            Log.d("PetW", "newTtsErr " + tr);
        }
    }

    /**
     * Speaks with QUEUE_FLUSH, which cuts off anything still playing or queued, and logs the
     * result code with the last init status. Before ttsInit() it only logs and returns.
     */
    public static void say(String text) {
        try {
            if (TTS == null) {
                Log.d("PetW", "ttsNull");
                return;
            }
            int r = TTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            Log.d("PetW", "spk " + r + " st=" + TSTAT);
        } catch (Throwable tr) {
            Log.d("PetW", "sayErr " + tr);
        }
    }

    /**
     * Uses the same message scheme as PetUsage.reportOf, but counts from local midnight instead of
     * the last 24 hours. It never returns null: a failed or empty query leaves the time at 0 and
     * yields a short-use phrasing.
     */
    public static String text(Context c, String pkg) {
        long foregroundTime = 0;
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            long end = System.currentTimeMillis();
            // 从当天0点开始统计
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long beginTime = calendar.getTimeInMillis();
            
            if (usageStatsManager != null) {
                List<UsageStats> list = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, end);
                Log.d("PetW", "list " + (list == null ? -1 : list.size()));
                if (list != null && !list.isEmpty()) {
                    // 累加目标包名的使用时长
                    foregroundTime = 0;
                    for (int i = 0; i < list.size(); i++) {
                        UsageStats us = list.get(i);
                        if (us != null) {
                            String usPkg = us.getPackageName();
                            if (usPkg != null && usPkg.equals(pkg)) {
                                foregroundTime += us.getTotalTimeInForeground();
                            }
                        }
                    }
                }
            }
        } catch (Throwable tr) {
            Log.d("PetW", "qErr " + tr);
        }
        // Falls back to the package name when the label lookup throws.
        String name = pkg;
        try {
            PackageManager pm = c.getPackageManager();
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            if (label != null) name = label.toString();
        } catch (Throwable ignored) {
        }
        long minutes = foregroundTime / (1000 * 60);
        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        // 90 minutes gives hours 1 and remainder 30, so both parts appear. Exactly 120 minutes
        // gives 2 hours with the minutes part left out.
        String durationText = hours + "小时" + (remainingMinutes > 0 ? remainingMinutes + "分" : "");
        // Holds the total minutes, but it is used only in the branch where hours is 0, so there it
        // ranges from 1 to 59.
        String minutesText = minutes + "分钟";
        
        // 按当前秒数轮换文案
        int variant = (int)((System.currentTimeMillis() / 1000) % 5);
        StringBuilder sb = new StringBuilder();
        if (minutes < 1) {
            if (variant == 0) sb.append("刚开").append(name).append("，找我有事？");
            else if (variant == 1) sb.append("又进").append(name).append("了");
            else if (variant == 2) sb.append(name).append("开着了，我在");
            else if (variant == 3) sb.append("一进来就是").append(name);
            else sb.append("别只盯着").append(name).append("，看看我");
        } else if (hours > 0) {
            if (variant == 0) sb.append("你今天在").append(name).append("上花了").append(durationText);
            else if (variant == 1) sb.append("关掉").append(name).append("吧，都").append(durationText).append("了");
            else if (variant == 2) sb.append(name).append("刷了").append(durationText).append("，眼睛不酸吗");
            else if (variant == 3) sb.append("你已经刷").append(durationText).append(name).append("了");
            else sb.append("又在").append(name).append("里泡了").append(durationText);
        } else {
            if (variant == 0) sb.append("你又在").append(name).append("上待了").append(minutesText);
            else if (variant == 1) sb.append("关掉").append(name).append("，都").append(minutesText).append("了");
            else if (variant == 2) sb.append(name).append("用了").append(minutesText).append("了");
            else if (variant == 3) sb.append("别在").append(name).append("里耗着了，已经").append(minutesText);
            else sb.append(name).append("待了").append(minutesText).append("，歇一下");
        }
        return sb.toString();
    }

    /**
     * Logs, then returns if a package is given; only a null package reaches the service's
     * idleSay().
     */
    private void talk(String pkg) {
        Log.d("PetW", "skip");
        if (pkg != null) return;
        if (svc != null) svc.idleSay();
    }
}
