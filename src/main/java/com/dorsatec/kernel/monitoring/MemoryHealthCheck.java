/*
 * Describes heap use, non-heap use and each garbage collector's accumulated collection time. The
 * health state comes from the heap percentage returned by Vmstat.getHeap(), graded with negative
 * thresholds so that higher values are worse.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Vmstat;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class MemoryHealthCheck extends HealthCheck {

    public MemoryHealthCheck() {
        // Negative thresholds select the higher-is-worse branch of checkThreshold, so a heap value
        // above 90 is BAD.
        super("Memory", -90, -99);
    }

    @Override
    public Health check() {
        // Used heap is total minus free memory, shown against the maximum the JVM may grow to.
        long mem = Runtime.getRuntime().freeMemory();
        long max = Runtime.getRuntime().maxMemory();
        String desc = FileUtils.formatBytes(Runtime.getRuntime().totalMemory() - mem) + " of " + FileUtils.formatBytes(max) + "(" + Vmstat.getHeap() + "%)";

        StringBuffer s = new StringBuffer();
        MemoryMXBean m = ManagementFactory.getMemoryMXBean();
        s.append(desc);
        s.append("\nNonHeap: " + FileUtils.formatBytes(m.getNonHeapMemoryUsage().getUsed()) + "\n");
        ManagementFactory.getGarbageCollectorMXBeans().forEach(gc -> {
            s.append(gc.getName() + "=" + DateUtils.formatMillis(gc.getCollectionTime()) + " ");

        });
        return checkThreshold(Vmstat.getHeap(), s.toString());
    }
}
