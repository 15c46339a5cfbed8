/*
 * Reports JVM uptime as a good health entry named Uptime: the JVM start time as a date, then the
 * elapsed running time in parentheses.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.kernel.TimeDuration;
import com.dorsatec.utils.DateUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;

public class UptimeCheck extends HealthCheck {
    @Override
    public Health check() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // getUptime is in milliseconds, and the division truncates to whole seconds, so 90500
        // becomes 90.
        return Health.good( "Uptime", DateUtils.getDateTime( new Date( runtime.getStartTime() ) ) + " (" + new TimeDuration( runtime.getUptime() / 1000 ) + ")" );
    }
}
