/*
 * Runs a floating desktop pet as a foreground service: an overlay window holding the pet image and
 * a "Zz" image, plus a second window for a speech bubble. onCreate loads bitmaps and preferences,
 * adds the overlay and starts `tick`, a 40 ms loop on the main-looper handler. Each frame it
 * animates breathing, blinking, tilt, walking and sleep, switches mode when `modeUntil` passes,
 * and reloads preferences every 300 ms. Touches drag the window, or on long press or tap swap in
 * another face and show a line through `say`. The static `s*` fields override stored preferences
 * at the next reload, and `lastBubAt` throttles bubbles.
 */
package com.syvemex.pet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Random;

public class PetService extends Service {
    private WindowManager wm;
    private WindowManager.LayoutParams lp;
    private TextView bubble;
    private WindowManager.LayoutParams bLp;
    /**
     * Root overlay view: `fl` holds `iv` centred and `zzz` in its top-right corner, and is what
     * `wm` adds and moves.
     */
    private FrameLayout fl; private ImageView zzz;
    private Bitmap bSleep, bZzz; 
    private ImageView iv;
    /**
     * Replaced in onCreate by an SDK check; the bubble window reuses it.
     */
    private int wType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

    private Bitmap bIdle, bHappy, bAngry, bCat;

    /**
     * Runs `tick`, `hideBubble` and every delayed face reset on the main thread, so all view
     * changes happen there.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Only detaches the bubble window; the TextView is kept and re-added by the next `say`.
     */
    private final Runnable hideBubble = new Runnable(){ @Override public void run(){
        try{ if(bubble!=null && bubble.isAttachedToWindow()) wm.removeView(bubble);}catch(Exception e){} }};
    /**
     * Gesture start: moves are applied as offsets from `startX`/`startY` captured on ACTION_DOWN,
     * not step by step.
     */
    private boolean dragging = false; private long downT; private float downX, downY; private int startX, startY; // 多击互动
    /**
     * `clicks` counts taps that each came less than 900 ms after the previous one.
     */
    private long lastClickT = 0; private int clicks = 0;

    // 动画状态
    private float t = 0;
    private final Random rnd = new Random();
    private int mode = 0; // 0 idle 1 walk 2 nap/sleep
    /**
     * Time after which `tick` calls `pickNext`; ignored while `nightLock` holds.
     */
    private long modeUntil = 0;
    private long nextBlink = 0, blinkUntil = 0;
    private long lastPref = 0;
    /**
     * Pixels per frame before `speedF`; its sign is the walking direction and also picks the
     * sprite's facing.
     */
    private float walkDx = 1.6f;

    private static final String[] LINES = {"嗯。","在。","看着我。","别一直刷。","我在这。","累了就歇会儿。","你又要走？","……","还没睡。","我想你了。","眼睛会疼。","今天降温了。","外面冷不冷。","你刚才没理我。","我等你。","我爱你。"};
    private long nextTalk = 0;
    private boolean walkOn = false;      // 漫游开关（默认关）
    private float curSize = 0f;   // 当前尺寸，用于变化检测
    private long lastRe = 0;
    public boolean nightLock = false;          // 夜间/手动睡眠锁
    private boolean sleepOn = false;           // 到点自动睡
    private boolean kicked = false;
    private long wakeUntil = 0;                // 手动唤醒的保护期
    /**
     * Starts at -2, unlike the -1 default of `sSleepMode`, so the first `loadPrefs` always resets
     * `wakeUntil` and `kicked`.
     */
    private int prevSleepMode = -2;            // 记录上一次设置变化
    private float sizeF = 1f, alphaF = 1f;      // 大小/透明度倍率（来自偏好）
    private float speedF = 1.0f;                // 移动速度倍率（来自偏好）
    private float ry = 0f, rvy = 0f;            // 拖动甩头：旋转值与角速度
    private float tiltT = 0f;                   // 待机重心微倾角
    private long blinkStart = 0, blinkEnd = 0;  // 眨眼：起始/结束时间（逐帧动画）
    private long nextTilt = 0, tiltEnd = 0;     // 重心微倾的节奏与持续时间
    @Override public void onCreate() {
        PetA11y.svc = this;
        UsageTick usageTick = new UsageTick(this);
        UsageTick.H.postDelayed(usageTick, 1000);
        Log.d("PetW","svcCreate");
        super.onCreate();
        // Foreground notification goes up before any window work; `startFg` swallows its own
        // failures.
        startFg();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A failed open aborts the remaining decodes, so that bitmap and every one after it stay
        // null.
        try {
            bIdle = BitmapFactory.decodeStream(getAssets().open("pet_idle.png"));
            bHappy= BitmapFactory.decodeStream(getAssets().open("pet_happy.png"));
            bAngry= BitmapFactory.decodeStream(getAssets().open("pet_angry.png"));
            bCat  = BitmapFactory.decodeStream(getAssets().open("pet_cat.png"));
            bSleep= BitmapFactory.decodeStream(getAssets().open("pet_sleep.png"));
            bZzz  = BitmapFactory.decodeStream(getAssets().open("pet_zzz.png"));
} catch(Exception e){}
        loadPrefs();
        // 上次位置
        SharedPreferences sp = getSharedPreferences("pet", MODE_PRIVATE);
        // Position is stored in raw pixels, defaulting to 60, 400.
        int x = sp.getInt("x", 60), y = sp.getInt("y", 400);

        iv = new ImageView(this);
        iv.setImageBitmap(bIdle);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        wType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The window is 150x182 dp, larger than the 112x130 dp image, so the rotated, bouncing
        // image and the Zz have room; FLAG_NOT_FOCUSABLE keeps key input with the app below.
        lp = new WindowManager.LayoutParams(
                dp(150), dp(182), wType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = x; lp.y = y;

        // Rotation and breathing scale pivot on this point; `applySize` rescales it with the size
        // factor.
        iv.setPivotX(dp(56));
        iv.setPivotY(dp(52));
        iv.setOnTouchListener(new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent e){
                if(e.getAction()==MotionEvent.ACTION_DOWN){
                    // Every press restores the standard size and centring first, undoing a
                    // long-press cat layout whose 1500 ms reset has not run yet.
                    if(iv!=null){ ViewGroup.LayoutParams tlp=iv.getLayoutParams(); if(tlp!=null){ tlp.width=stdW(); tlp.height=stdH(); FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams)tlp; flp.gravity=Gravity.CENTER; iv.setLayoutParams(flp); } }
                }
                // Any touch clears the sleep locks; `loadPrefs` can set `nightLock` again within
                // 300 ms unless a wake below pushed `wakeUntil` ahead.
                sNapPulse=false; // 唤醒：清除睡眠锁
                sNapLock=false;
                nightLock=false;
                switch(e.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:{
                        // Resets the velocity tracking used for the drag swing and treats the
                        // press as a tap until it moves.
                        downT=System.currentTimeMillis(); downX=e.getRawX(); downY=e.getRawY(); startX=lp.x; startY=lp.y; lastX=downX; lastMoveT=downT; vx=0; dragging=false; return true;}
                    case MotionEvent.ACTION_MOVE:{
                        float dx=e.getRawX()-downX, dy=e.getRawY()-downY;
                        // A 6 dp threshold in either axis separates a tap from a drag; below it
                        // the window does not move.
                        if(!dragging && (Math.abs(dx)>dp(6)||Math.abs(dy)>dp(6))){
                            dragging=true;
                            // A 60 s protection period stops `loadPrefs` from re-entering night
                            // sleep straight after the user wakes the pet.
                            if(mode==2){ mode=0; wakeUntil=System.currentTimeMillis()+60000; sManualSleep=false; }
                            iv.setImageBitmap(bAngry); // 被拖 →盯着（“别调戏我”）
                        }
                        if(dragging){
                            // Absolute offset from the press point, then clamped to the screen by
                            // `fixLp`.
                            lp.x=startX+(int)dx; lp.y=startY+(int)dy; fixLp();
                            try{ wm.updateViewLayout(fl, lp); }catch(Exception ex){}
                            // 速度估算（用于甩头）
                            long now=System.currentTimeMillis();
                            // Horizontal speed in px/s: 10 px over 20 ms gives 500 px/s; the
                            // max(1, …) guards against two moves in the same millisecond.
                            vx=(e.getRawX()-lastX)/Math.max(1,(now-lastMoveT))*1000f; lastX=e.getRawX(); lastMoveT=now;
                        }
                        return true;}
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:{
                        long now=System.currentTimeMillis();
                        // Long press: released without dragging after more than 600 ms.
                        if(!dragging && now-downT>600){ // 长按：拎起
                            if(mode==2){ mode=0; wakeUntil=now+60000; sManualSleep=false; } // 唤醒：停睡觉 + 60s 保护
                            iv.setImageBitmap(bCat);
                            // The cat image is taller (156 vs 130 dp at size 1) and top-aligned
                            // with an 18 dp bottom margin.
                            ViewGroup.LayoutParams tlp=iv.getLayoutParams(); tlp.width=catW(); tlp.height=catH(); FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams)tlp; flp.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL; iv.setLayoutParams(flp); flp.bottomMargin=dp(18); iv.setLayoutParams(flp); say("别摸。");
                            // After 1.5 s restores the sleep or idle face and the standard centred
                            // layout.
                            h.postDelayed(new Runnable(){@Override public void run(){iv.setImageBitmap(mode==2?bSleep:bIdle); ViewGroup.LayoutParams tlp=iv.getLayoutParams(); tlp.width=stdW(); tlp.height=stdH(); FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams)tlp; flp.gravity=Gravity.CENTER; iv.setLayoutParams(flp); flp.bottomMargin=0; iv.setLayoutParams(flp);}},1500);
                        }else if(!dragging){ // 点击：唤醒 + 多击互动
                            final int c;
                            if(mode==2){ mode=0; wakeUntil=now+60000; sManualSleep=false; } // 唤醒：停睡觉 + 60s 保护
                            // Taps at 0, 500 and 1000 ms give counts 1, 2, 3, so the third shows
                            // the angry face; a gap of 900 ms or more restarts at 1.
                            clicks=(now-lastClickT<900)? (clicks+1):1; lastClickT=now;
                            iv.setImageBitmap(clicks>=3? bAngry : bHappy);
                            say(LINES[rnd.nextInt(LINES.length)]);
                            // `c` captures this tap's count, so the delayed reset only clears the
                            // face and the count if no later tap arrived within 1200 ms.
                            c=clicks;
                            h.postDelayed(new Runnable(){@Override public void run(){if(iv!=null){ViewGroup.LayoutParams tlp=iv.getLayoutParams(); if(tlp!=null){tlp.width=stdW(); tlp.height=stdH(); FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams)tlp; flp.gravity=Gravity.CENTER; iv.setLayoutParams(flp);}} if(clicks==c){ iv.setImageBitmap(mode==2?bSleep:bIdle); clicks=0; }}}, 1200);
                        } else {
                            // 拖放结束：恢复表情并保存位置
                            iv.setImageBitmap(mode==2?bSleep:bIdle);
                            iv.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
                            // Saved position is what the next onCreate restores.
                            getSharedPreferences("pet", MODE_PRIVATE).edit().putInt("x",lp.x).putInt("y",lp.y).apply();
                        }
                        return true;}
                }
                return true;
            }
        });

        // Builds the overlay: children are not clipped, so the rotated image and the drifting Zz
        // can draw past their bounds; `applySize` runs last because it returns early until `lp`,
        // `iv` and `fl` exist.
        try { fl = new FrameLayout(this); fl.setClipChildren(false); fl.setClipToPadding(false); fl.setLayerType(View.LAYER_TYPE_SOFTWARE, null); iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null); FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(dp(112), dp(130), Gravity.CENTER); fl.addView(iv, ilp); zzz = new ImageView(this); zzz.setImageBitmap(bZzz); zzz.setVisibility(View.GONE); zzz.setRotation(-30); FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(dp(40), dp(20), Gravity.TOP|Gravity.RIGHT); zlp.rightMargin = dp(4); fl.addView(zzz, zlp); wm.addView(fl, lp); applySize(sizeF);} catch (Exception ex) {
            // If building or adding the overlay throws, the service stops itself and returns
            // before `tick` starts; this branch still publishes the instance, creates the
            // TextToSpeech engine with `Tts` as listener and schedules `PetWatch` after 2 s.
            stopSelf();
            PetA11y.svc = this;
            try { tts = new TextToSpeech(this, new Tts(this)); } catch (Throwable ttsEx) {}
            try { PetWatch watch = new PetWatch(this); if(PetWatch.H!=null) PetWatch.H.postDelayed(watch, 2000); } catch (Throwable wEx) {}
            return;
        }
        // First mode change in 5 s, first blink in 3 s, first random line in 40 s.
        modeUntil = System.currentTimeMillis() + 5000; nextBlink = System.currentTimeMillis()+3000;
        nextTalk = System.currentTimeMillis() + 40000;
        h.post(tick);
    }

    /**
     * Stored prefs are overridden by the statics: `sSize`/`sAlpha` when above 0,
     * `sWalk`/`sSleepMode` when 0 or more. Size 250 clamps to 1.8 and 30 to 0.5; alpha 5 clamps to
     * 0.1.
     */
    private void loadPrefs(){
        sInst = this;
        SharedPreferences sp = getSharedPreferences("pet", MODE_PRIVATE);
        int size=sp.getInt("size", 100), al=sp.getInt("alpha", 100);
        if(sSize>0) size=sSize; Log.d("petcfg","svc size="+size+" alpha="+al+" st="+sSize+"/"+sAlpha);
            if(sAlpha>0) al=sAlpha;
        int speed=sp.getInt("speed", 1);
        sizeF = Math.max(.5f, Math.min(1.8f, size/100f));
        alphaF= Math.max(.1f, Math.min(1f, al/100f));
        // A change of `sSleepMode` clears the wake protection and `kicked`, so the new setting
        // applies at once.
        walkOn = sp.getInt("walk", 0) > 0; if(sWalk>=0){ walkOn = sWalk>0; } if(sSleepMode != prevSleepMode){ prevSleepMode = sSleepMode; wakeUntil = 0; kicked = false; }
        sleepOn = sp.getInt("sleepmode", 1) > 0; if(sSleepMode >= 0){ sleepOn = sSleepMode > 0; }
        // Night runs from 20:00 to 05:59: at hour 23 with sleep on and no protection `nightLock`
        // is true; at hour 6 it is false.
        int hh=Calendar.getInstance().get(Calendar.HOUR_OF_DAY); boolean nightWin=(hh>=20 || hh<6); boolean inProt = System.currentTimeMillis() <= wakeUntil; nightLock = sleepOn && nightWin && !inProt;
        // A manual nap holds the lock until `sNapUntil`, whatever the hour.
        if(sManualSleep && sNapUntil>System.currentTimeMillis()) nightLock=true;
        applySize(sizeF);
        // Speed 0 maps to 0.6, 1 to 1.0 and any other value to 1.7.
        speedF = (speed==0)?.6f : (speed==1)?1f : 1.7f;
    }
    private void applySize(float s){
        if(s<=0) return;
        // Skips tiny changes so the 300 ms pref reload does not relayout every time. curSize is
        // updated only once the views exist, so a size set before them is applied later.
        if(Math.abs(s-curSize)<0.004f) return;
        if(lp==null||iv==null||fl==null) return; curSize=s;
        // Window, image and pivot all scale by `s`: at density 2 and s 1.5 the window becomes
        // 450x546 px.
        lp.width  = dp(150*s);
        lp.height = dp(182*s);
        ViewGroup.LayoutParams iParams = iv.getLayoutParams();
        if (iParams != null) { iParams.width = dp(112*s); iParams.height = dp(130*s); iv.setLayoutParams(iParams);
        }
        iv.setPivotX(dp(56*s));
        iv.setPivotY(dp(52*s));
        try { wm.updateViewLayout(fl, lp); } catch (Exception e) {}
        try { if (iv.getDrawable() != null) iv.setImageDrawable(iv.getDrawable()); } catch (Exception e) {}
        fl.requestLayout(); iv.requestLayout(); fl.invalidate(); iv.invalidate();
    }

    private long lastMoveT; private float lastX, vx;

    /* === 动画主循环 === */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // 时间前进：0.04f/帧 × 25Hz = 1.0 /秒
            t += 0.04f;
            long now = System.currentTimeMillis();
            // 气泡跟随
            if (bubble != null && bubble.isAttachedToWindow()) {
                // Re-centres the bubble over the pet each frame from its measured width, replacing
                // the fixed estimate made in `say`.
                bLp.x = lp.x + lp.width / 2 - bubble.getWidth() / 2;
                bLp.y = Math.max(0, lp.y - dp(2));
                try {
                    wm.updateViewLayout(bubble, bLp);
                } catch (Exception e) {
                }
            }
            // 拖动甩头旋转
            if (dragging) {
                // While dragging, speed decays 10% per frame and the swing eases 18% toward
                // speed/55, clamped to ±12 degrees: 1100 px/s gives 20, clamped to 12.
                vx *= 0.90f;
                float target = Math.max(-12f, Math.min(12f, vx / 55f));
                ry += (target - ry) * 0.18f;
            } else {
                // 放开后：阻尼回弹到 0（胡乱摇完会自然收回）
                float k = 0.16f, damp = 0.88f;
                // After release a damped spring pulls the swing back to 0, so a hard shake settles
                // over a few frames.
                rvy += (-ry) * k;
                rvy *= damp;
                ry += rvy;
                // 待机重心微倾：偶发歪头
                if (now > nextTilt) {
                    // Tilt of 1.8 to 3.2 degrees to a random side, held 2 to 4.5 s, next one 9 to
                    // 25 s later; after `tiltEnd` it fades 6% per frame.
                    tiltT = (rnd.nextBoolean() ? 1 : -1) * (1.8f + rnd.nextFloat() * 1.4f);
                    tiltEnd = now + 2000 + rnd.nextInt(2500);
                    nextTilt = now + 9000 + rnd.nextInt(16000);
                }
                if (now > tiltEnd) tiltT *= 0.94f;
            }

            // 漫游
            if (!dragging && mode == 1 && walkOn) {
                // The int field truncates the sum. Example: walkDx 1.6 at speedF 1 moves 100→101,
                // while -1.6 moves 100→98.
                lp.x += walkDx * speedF;
                // Right-hand limit; hitting either edge clamps the window and reverses `walkDx`.
                int sw = getResources().getDisplayMetrics().widthPixels - lp.width;
                if (lp.x < 0) {
                    lp.x = 0;
                    walkDx = -walkDx;
                }
                if (lp.x > sw) {
                    lp.x = sw;
                    walkDx = -walkDx;
                }
                try {
                    wm.updateViewLayout(fl, lp);
                } catch (Exception e) {
                }
            }

            // 呼吸
            float breathe = (mode==2)? (float)Math.sin(t*0.55f)*0.022f : (float)Math.sin(t*1.05f)*0.008f;

            // 眨眼（平滑）
            if (now > nextBlink && mode!=2 && !dragging) { blinkStart=now; blinkEnd=now+100; nextBlink = now + 10000 + rnd.nextInt(10000); }
            // A 100 ms blink squashes height by a sine: halfway through, the factor is 1 - 0.13 =
            // 0.87.
            float blink = 1f; if(now < blinkEnd){ float pb = (now-blinkStart)/100f; blink = 1f - 0.13f*(float)Math.sin(Math.min(1f,pb)*Math.PI); }

            // 走路：步态摇摆 + 弹跳 + 贴地压缩 + 朝向
            boolean walking = (mode==1 && walkOn && !isBubbling() && !dragging);
            float gait = (float)Math.sin(t * 9.5f);            // 左右摇摆
            float hop  = (float)Math.abs(Math.sin(t * 9.5f));  // 贴地步幅
            // Walking right gives -1, mirroring the image through a negative X scale.
            float facing = (walkDx < 0) ? 1f : -1f;            // 朝向随行走方向切换
            float sx = (1f - 0.6f*breathe);                    // 呼吸：X*(1-0.6b)
            iv.setScaleX(walking ? (sx*facing) : sx);
            // Each step compresses height by up to 4.5% at the top of the hop.
            iv.setScaleY((1f + breathe) * blink * (walking ? (1f - hop*0.045f) : 1f));
            iv.setRotation(ry + tiltT + (walking ? gait*4.5f : 0f));          // 步态摇摆叠加在重心微倾之上
            // 漂浮：睡/待机轻浮；走路：弹跳
            float dy; if(walking){ dy=(float)(Math.abs(Math.sin(t * 9.5f))*dp(3.2f)); } else { dy = (mode==2)? (float)(Math.sin(t*0.55f)*dp(1.2f)) : (float)(Math.sin(t*1.05f)*dp(0.8f)); }
            iv.setTranslationY(dy);
            iv.setAlpha(alphaF);

            // Zz 气泡（睡觉）
            if(nightLock){
                // While locked, sleep is forced every frame and `modeUntil` stays 8 s ahead, so
                // after the lock clears the pet sleeps up to 8 s more before `pickNext` runs.
                mode=2; iv.setImageBitmap(bSleep); kicked=true; modeUntil=now+8000;
            }
            // Zz phase `p` wraps every 1/(0.04*0.45) ≈ 56 frames (about 2.2 s): it drifts 30 dp
            // right and 32 dp up, grows to 1.3x and fades over the last 35%.
            if(mode==2){ if(zzz!=null){ if(zzz.getVisibility()!=View.VISIBLE) zzz.setVisibility(View.VISIBLE); float p=((t*0.45f)%1f); zzz.setTranslationX(-dp(26)+dp(30)*p); zzz.setTranslationY(dp(34)-dp(32)*p); zzz.setAlpha(p<0.65f?1f:(1f-p)/0.35f); float s=1f+p*0.30f; zzz.setScaleX(s); zzz.setScaleY(s); } }
            else { if(zzz!=null && zzz.getVisibility()==View.VISIBLE) zzz.setVisibility(View.GONE); }

            // During a drag there are no mode changes, random lines or preference reloads.
            if (!dragging) {
                // 状态切换
                if (!nightLock && now > modeUntil) {
                    pickNext();
                }

                // 随机说话
                if (now > nextTalk) {
                    // Next chance in 45 to 90 s; only idle mode speaks, on 45% of chances, and
                    // `say` may still drop the line.
                    nextTalk = now + 45000 + rnd.nextInt(45000);
                    if (mode == 0 && rnd.nextInt(100) < 45)
                        say(LINES[rnd.nextInt(LINES.length)]);
                }

                // 设置更新（节流）
                if (now - lastPref > 300) {
                    lastPref = now;
                    loadPrefs();
                }
            }

            // Re-posts itself; only `onDestroy` clearing the handler ends the loop.
            h.postDelayed(this, 40); // ~25fps
        }
    };



    /**
     * Leaving sleep restores the idle face. With walking enabled and no bubble, 40% of picks walk
     * at 1.0 to 2.4 px/frame for 4 to 9 s; otherwise the pet idles 6 to 15 s.
     */
    private void pickNext() {
        if(mode==2) iv.setImageBitmap(bIdle); long now = System.currentTimeMillis();
        int r = rnd.nextInt(100);
        if (walkOn && r < 40 && !isBubbling()) {
            mode = 1;
            walkDx = (rnd.nextBoolean() ? 1 : -1) * (1f + rnd.nextFloat() * 1.4f);
            modeUntil = now + 4000 + rnd.nextInt(5000);
        } else if (r < 75) {
            mode = 0;
            modeUntil = now + 6000 + rnd.nextInt(9000);
        } else {
            mode = 0;
            modeUntil = now + 6000 + rnd.nextInt(9000);
        }
    }

    /**
     * Walking also pauses while this is true.
     */
    public boolean isBubbling() {
        return bubble != null && bubble.isAttachedToWindow();
    }

      public int catW() { return dp(112*sizeF); }
    public int stdW() { return dp(112*sizeF); }
    public int stdH() { return dp(130*sizeF); }
    public void resetWake() { wakeUntil = 0; }
    /**
     * Sleep shifts the image up with an 18 dp bottom margin, otherwise 0; the static `sShiftCur`
     * skips re-layout when the margin is already set.
     */
    public void catShift() { int want = (mode==2)? dp(18):0; if(iv!=null){ if(sShiftCur==want) return; sShiftCur=want; FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams)iv.getLayoutParams(); flp.bottomMargin=want; iv.setLayoutParams(flp); } }
    public void applyNow(){ loadPrefs(); }
    public void speakScreen(String s) {
        if (s == null) return;
        try {
            say(s);
        } catch (Throwable t) {
            Log.d("PetW", t.toString());
        }
    }
    /**
     * Within 8 s of the last bubble a line always shows and restarts the window; otherwise half
     * are dropped. Bubbles at 0 s and 5 s both show; one at 20 s is a coin flip.
     */
    public void say(String s) {
        long now = SystemClock.uptimeMillis();
        if (now - PetService.lastBubAt < 8000) { PetService.lastBubAt = now; /* 重置亮起时间 */ }
        else { if (Math.random() > 0.5) return; PetService.lastBubAt = SystemClock.uptimeMillis(); }
        // Bubble view and window params are created once; FLAG_NOT_TOUCHABLE lets touches pass
        // through the bubble.
        try{ if(bubble==null){ bubble=new TextView(this); bubble.setTextSize(13); bubble.setTextColor(0xFF241F3A); GradientDrawable gd=new GradientDrawable(); gd.setColor(0xFFFFFFFF); gd.setCornerRadius(dp(14)); gd.setStroke(dp(1), 0xFF9CC7F0); bubble.setBackground(gd); bubble.setPadding(dp(11),dp(7),dp(11),dp(7)); bLp=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,wType,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,PixelFormat.TRANSLUCENT); bLp.gravity=Gravity.TOP|Gravity.LEFT; }
            bubble.setText(s); bubble.setAlpha(1f);
            // Width is unknown before the first measure, so a fixed 40 dp offset centres it
            // roughly until `tick` corrects it.
            bLp.x=lp.x+lp.width/2-dp(40); bLp.y=Math.max(0,lp.y-dp(2));
            if(bubble.isAttachedToWindow()) wm.updateViewLayout(bubble, bLp); else wm.addView(bubble, bLp);
            // Each line restarts the 10 s hide timer.
            h.removeCallbacks(hideBubble); h.postDelayed(hideBubble, 10000);
        }catch(Exception e){ Log.d("PetW",e.toString()); }
    }
    /**
     * Truncates: 6 dp at density 1.5 gives 9 px.
     */
    private int dp(float v){ return (int)(getResources().getDisplayMetrics().density*v); }
    /**
     * Keeps the window on screen; if it is wider than the screen, the right clamp goes negative
     * and the left clamp then sets 0.
     */
    public void fixLp(){ DisplayMetrics dm=getResources().getDisplayMetrics(); int sw=dm.widthPixels, sh=dm.heightPixels; if(lp==null) return; int sw2=sw-lp.width, sh2=sh-lp.height; if(lp.x>sw2) lp.x=sw2; if(lp.x<0) lp.x=0; if(lp.y>sh2) lp.y=sh2; if(lp.y<0) lp.y=0; }

    /**
     * Uses the minimum-importance channel "pet" and notification id 1; failures are swallowed.
     */
    private void startFg() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel("pet", "pet", NotificationManager.IMPORTANCE_MIN);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
                Notification.Builder b = new Notification.Builder(this, "pet");
                b.setSmallIcon(android.R.drawable.sym_def_app_icon)
                 .setContentTitle("桌宠")
                 .setContentText("在屏幕上待着")
                 .setOngoing(true);
                startForeground(1, b.build());
            } else {
                Notification.Builder b = new Notification.Builder(this);
                b.setSmallIcon(android.R.drawable.sym_def_app_icon)
                 .setContentTitle("桌宠")
                 .setOngoing(true);
                startForeground(1, b.build());
            }
        } catch (Throwable t) {
        }
    }@Override public IBinder onBind(Intent intent){ return null; }
    /**
     * Clears the tick loop and every pending delayed runnable before removing both windows.
     */
    @Override public void onDestroy() { h.removeCallbacksAndMessages(null);
        try{ if(bubble!=null && bubble.isAttachedToWindow()) wm.removeView(bubble);}catch(Exception e){}
        try{ if(fl!=null && fl.isAttachedToWindow()) wm.removeView(fl);}catch(Exception e){}
        super.onDestroy(); }

    public void sayNow(String s) {
        if (s==null) return;
        try{ Log.d("PetW","sayNow"); this.say(s); Log.d("PetW","bubbled"); }catch(Throwable t){ Log.d("PetW", t.toString()); }
    }

    public void usageSay2(String s){ this.say(s); Log.d("PetW","us2"); }

    public void pubBub(String s){ Log.d("PETS",s); if(s!=null) try{ say(s);}catch(Throwable t){ Log.d("PETS",t.toString()); } }

    /**
     * `Usage.due` returns a line or null; only a line is shown, through the bubble throttle.
     */
    public void usageSay() {
        try { String s = Usage.due(this); if (s != null) speakScreen(s); } catch (Throwable t) { }
    }

    /**
     * QUEUE_FLUSH drops any speech still queued; nothing is spoken while `tts` is null.
     */
    private void speak(String line){ if(line==null) return; try{ if(tts!=null){ int r=tts.speak(line,TextToSpeech.QUEUE_FLUSH,null,"pet"); Log.d("PetW","ttsRet "+r);} else { Log.d("PetW","ttsNull"); } }catch(Throwable e){ Log.d("PetW",e.toString()); } }
    TextToSpeech tts;

    public static boolean sManualSleep=false;
    public static long sNapUntil=0;
    /**
     * Manual nap lasts 20 minutes; `loadPrefs` turns it into `nightLock` within 300 ms.
     */
    public static void napManualOn(){ sManualSleep=true; sNapUntil=System.currentTimeMillis()+20*60*1000; }
    public static void napManualOff(){ sManualSleep=false; }

    /**
     * Random line routed through `speakScreen`, so the same bubble throttle applies.
     */
    public void idleSay(){ try{ if(LINES!=null && LINES.length>0 && rnd!=null){ int i = rnd.nextInt(LINES.length); if(i<0||i>=LINES.length) i=0; String s=LINES[i]; if(s!=null) speakScreen(s); } }catch(Throwable t){} }

    public int catH(){ return dp(156*sizeF); }

    public void appSay(String text){Log.d("PetS","ASentry");
// Shows the `PetUsage.reportOf` text for the given input when it is non-null.
Log.d("PetS",text);try{if(text!=null){String r=PetUsage.reportOf(this, text);if(r!=null){Log.d("PetW",r);}else{Log.d("PetW","sayNull");}if(r!=null)speakScreen(r);}}catch(Throwable t){Log.d("PetS",t.toString());}}

    public static PetService sInst = null;
    /**
     * Override values read by `loadPrefs`: 0 for size and alpha, and -1 for walk and sleep mode,
     * mean "use the stored preference".
     */
    public static int sSize = 0, sAlpha = 0, sWalk = -1, sSleepMode = -1, sShiftCur = 0;
    public static boolean sNapInit, sNapLock, sNapPulse;

    /**
     * Shared across instances and measured on the uptime clock, not wall time.
     */
    public static long lastBubAt = 0;
}
