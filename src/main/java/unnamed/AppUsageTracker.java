/*
 * Joins system usage statistics with the list of installed non-system packages, excluding this
 * app. Only packages that have a stats entry are kept.
 */
package unnamed;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppUsageTracker {
    /**
     * One record for each installed app that has usage.
     */
    public static List<AppUsageRecord> getInstalledAppsUsageHistory(Context context) {
        List<AppUsageRecord> records = new ArrayList<>();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The range from epoch 0 to now asks for all retained history, aggregated per package.
        Map<String, UsageStats> stats = manager.queryAndAggregateUsageStats(0, System.currentTimeMillis());
        // Flag value 0 requests no extra package detail.
        for (InstalledAppEntry app : AppManagerRegistry.APPMANAGER.getInstalledApps(context, false, false, 0)) {
            UsageStats usage = stats.get(app.getAppString());
            if (usage != null) {
                records.add(new AppUsageRecord(app.getAppString(), usage.getLastTimeUsed(), usage.getTotalTimeInForeground()));
            }
        }
        return records;
    }
}
