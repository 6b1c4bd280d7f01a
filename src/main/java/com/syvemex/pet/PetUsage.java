/*
 * Builds a short message about how long one package was in the foreground during the last 24
 * hours. It adds up that package's usage-stats entries, swaps the package name for its app label,
 * splits the total into hours and minutes, and picks one of five phrasings from the current
 * second. A missing service, an empty stats list, a null package or any exception yields null.
 */
package com.syvemex.pet;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class PetUsage {
    /**
     * 根据近 24 小时内该应用的前台时长生成提示文案；无数据或出错时返回 null。
     */
    public static String reportOf(Context context, String pkg) {
        // A null package returns null before any system service is touched.
        if (pkg == null) return null;
        try {
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (manager == null) return null;
            long now = System.currentTimeMillis();
            // The window reaches exactly 86,400,000 ms back, in wall-clock milliseconds, which is
            // the time base queryUsageStats takes.
            long begin = now - 24L * 60L * 60L * 1000L;
            List<UsageStats> list = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, now);
            Log.d("PetU", "list " + (list == null ? -1 : list.size()));
            // An empty list is also what the query returns when the app lacks usage access, so
            // that case ends in null too.
            if (list == null || list.isEmpty()) return null;
            long ms = 0L;
            for (int i = 0; i < list.size(); i++) {
                UsageStats item = list.get(i);
                if (item == null) continue;
                String itemPkg = item.getPackageName();
                // The same package can appear in several daily buckets, and their foreground times
                // are summed. Matching is by exact package-name equality.
                if (itemPkg == null || !itemPkg.equals(pkg)) continue;
                ms += item.getTotalTimeInForeground();
            }
            Log.d("PetU", "bt " + ms);
            // The raw package name stays as the label when the lookup throws, for example for a
            // package that is not installed.
            String label = pkg;
            try {
                PackageManager pm = context.getPackageManager();
                CharSequence sl = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
                if (sl != null) label = sl.toString();
            } catch (Throwable ignored) {
            }
            // Integer division floors. 5,400,000 ms gives 90 minutes, which is 1 hour with 30
            // left. Anything under 60,000 ms is 0 minutes and takes the first branch.
            long minutes = ms / 60000L;
            long hours = minutes / 60L;
            long rem = minutes % 60L;
            // Seconds since the epoch modulo 5 gives 0 to 4, so the phrasing rotates with the
            // clock. For example, now = 12,345,678 ms gives 12,345 s and seed 0.
            int seed = (int) ((now / 1000L) % 5L);
            StringBuilder sb = new StringBuilder();
            if (minutes < 1L) {
                if (seed == 0) sb.append("刚开").append(label).append("，找我有事");
                else if (seed == 1) sb.append("又进").append(label).append("了");
                else if (seed == 2) sb.append(label).append("开着了，我在");
                else if (seed == 3) sb.append("一进来就是").append(label);
                else sb.append("别只盯着").append(label).append("，看看我");
            } else if (hours > 0L) {
                if (seed == 0) sb.append("你已经刷").append(hours).append("个小时").append(rem > 0L ? rem + "分" : "").append(label).append("了");
                else if (seed == 1) sb.append("关上").append(label).append("，陪我说话");
                else if (seed == 2) sb.append(label).append("都刷").append(hours).append("个小时").append(rem > 0L ? rem + "分" : "").append("了，眼睛不酸吗");
                else if (seed == 3) sb.append("你今天在").append(label).append("上花了").append(hours).append("个小时");
                else sb.append("又在").append(label).append("里泡了").append(hours).append("个小时");
                // Minutes follow the hours: inside variants 0 and 2, at the end of 3 and 4. Variant 1
                // states no duration.
                if (rem > 0L && seed >= 3) sb.append(rem).append("分");
            } else {
                // In this branch hours is 0, so rem is the whole minute count, from 1 to 59.
                if (seed == 0) sb.append("你又在").append(label).append("上待了").append(rem).append("分钟");
                else if (seed == 1) sb.append("关掉").append(label).append("，跟我说句话");
                else if (seed == 2) sb.append(label).append("用了").append(rem).append("分钟了");
                else if (seed == 3) sb.append("别在").append(label).append("里耗着了，理理我");
                else sb.append(label).append("待了").append(rem).append("分钟，歇一下");
            }
            Log.d("PetU", "res " + sb.toString());
            return sb.toString();
        } catch (Throwable tr) {
            // A throwable from the query, the label lookup or the formatting is logged and turned
            // into null.
            Log.d("PetU", "err " + tr);
            return null;
        }
    }
}
