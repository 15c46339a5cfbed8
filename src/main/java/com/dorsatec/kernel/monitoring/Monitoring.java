/*
 * Static registry and factory for metrics. Rolling meters, counters and timers get a history
 * window from the property "<name>.history.minutes" and are stored by name in metrics. Java Simon
 * counters and stopwatches are handed out only when "monitoring.enable" is true; otherwise, or
 * when creation fails, shared no-op instances are returned.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongMeter;
import com.dorsatec.utils.apm.LongTimer;
import com.dorsatec.utils.apm.RollingCounter;

import java.util.concurrent.ConcurrentHashMap;

import org.javasimon.SimonManager;
import org.javasimon.utils.SimonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Monitoring {
    private String ALLOWED_CHARS = "-_[]ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,@$%()<>";
    private static final Logger log = LoggerFactory.getLogger(Monitoring.class);
    /**
     * Names of counters requested through getGauge; each value repeats its key.
     */
    public static ConcurrentHashMap<String, String> GAUGES = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Object> metrics = new ConcurrentHashMap<>();

    public static LongMeter getMeter(String name, int minutes) {
        // Each call builds a new meter and replaces any metric already stored under that name, so
        // an instance returned earlier is no longer reachable through the map.
        LongMeter meter = new LongMeter(Utils.prop(minutes, name + ".history.minutes"));
        Monitoring.metrics.put(name, meter);
        return meter;
    }

    public static com.dorsatec.utils.apm.Counter getCounter(String name, int minutes) {
        RollingCounter counter = RollingCounter.inMinutes(Utils.prop(minutes, name + ".history.minutes"));
        Monitoring.metrics.put(name, counter);
        return counter;
    }

    public static LongTimer getTimer(String name, int minutes) {
        LongTimer timer = new LongTimer(Utils.prop(minutes, name + ".history.minutes"));
        Monitoring.metrics.put(name, timer);
        return timer;
    }


    /**
     * clazz only fixes the return type for the caller and the lookup ignores it, so a wrong type
     * surfaces as a ClassCastException at the caller's assignment.
     */
    public static <T> T getMetric(Class<? extends T> clazz, String name) {
        return (T) Monitoring.metrics.get(name);
    }

    public static String getMetricInfo(String name) {
        Object metric = metrics.get(name);
        if (metric == null)
            return "";
        return metric.toString();
    }

    public static Counter getGauge(String name) {
        // putIfAbsent keeps the first entry, so repeated requests for the same gauge leave the map
        // unchanged.
        GAUGES.putIfAbsent(name, name);
        return Monitoring.getCounter(name);
    }

    public static Counter getCounter(String name) {
        if (!Monitoring.isEnabled())
            return Counter.NULL;

        try {
            // Any exception from Java Simon is logged and turned into the no-op counter, so
            // callers can use the result without a null check.
            return new Counter(SimonManager.getCounter(Monitoring.getName(name)));
        } catch (Exception e) {
            log.warn("Failed to create counter: " + name, e);
            return Counter.NULL;
        }
    }

    public static StopWatch getStopwatch(String name) {
        if (!Monitoring.isEnabled())
            return StopWatch.NULL;

        try {
            return new StopWatch(SimonManager.getStopwatch(Monitoring.getName(name)));
        } catch (Exception e) {
            log.warn("Failed to create stopwatch: " + name, e);
            return StopWatch.NULL;
        }
    }

    public static boolean isEnabled() {
        // The property is read on every call and defaults to false, so monitoring stays off unless
        // it is set.
        return Utils.prop(false, "monitoring.enable");
    }

    public static String getName(String name) {
        // Names that Java Simon accepts pass through unchanged. Otherwise each character outside
        // letters, digits, '.' and '-' becomes '_', so "db query#1" becomes "db_query_1".
        if (SimonUtils.checkName(name))
            return name;
        return name.replaceAll("[^a-zA-Z0-9.-]", "_");
    }
}
