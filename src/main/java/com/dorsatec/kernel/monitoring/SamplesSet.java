/*
 * Five-tier time series for one metric, from per-minute to weekly points. Each tier rolls a fixed
 * count of points into the next coarser one: 60 minutes into an hour, 4 hours into a 4-hour point,
 * 6 of those into a day, and 7 days into a week. Queries either pick one tier by range name or
 * combine all tiers over a time window. The function, total or avg, decides both how rollups
 * aggregate and how getForPeriod combines the tiers.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.OnDeserialize;
import com.dorsatec.utils.Reflection;

import java.io.Serializable;

public class SamplesSet implements Serializable {

    public static String FUNCTION_TOTAL = "total";
    public static String FUNCTION_AVG = "avg";
    Samples[] samples;
    public static int[] BUFFER_SIZES = {104, 90, 180, 168, 120}; //104 weeks, 90 days, 30 days, 7 days, 120 minutes
    public SamplesSet(String function) {
        this.samples = new Samples[] {
                new Samples(BUFFER_SIZES[0], Integer.MAX_VALUE, this, -1, "MMM-dd",       7 * 24 * 60 * 60, function),
                new Samples(BUFFER_SIZES[1], 7,                 this, 0, "MMM dd",       24 * 60 * 60, function),
                new Samples(BUFFER_SIZES[2], 6,                 this, 1, "EEE HH:00",    4 * 60 * 60, function),
                new Samples(BUFFER_SIZES[3], 4,                 this, 2, "EEE HH:00",    60 * 60, function),
                new Samples(BUFFER_SIZES[4], 60,                this, 3, "HH:mm",        60, function),
        };
    }

    /**
     * "weeks" maps to the 4-hour tier and "months" to the daily tier; unrecognised names fall back
     * to the minute tier.
     */
    public Samples get(String range) {
        if (range.equals("minutes"))
            return samples[4];
        if (range.equals("hours"))
            return samples[3];
        if (range.equals("weeks"))
            return samples[2];
        if (range.equals("months"))
            return samples[1];
        if (range.equals("years"))
            return samples[0];

        return samples[4]; //default is the per-minute sampleset
    }

    public Samples getCurrent() {
        return samples[4];
    }

    public long getTotalForPeriod(long start, long end) {
        long total = 0;
        // Adds up each tier's own total for the window.
        for (Samples sample : samples)
            total += sample.getTotalForPeriod(start, end);
        return total;
    }

    public long getAvgForPeriod(long start, long end) {
        long total = 0;
        int count = 0;
        for (Samples sample : samples) {
            // Tiers with no points in the window return -1 and are skipped. Tier averages of 10
            // and 20 with the other tiers empty give 15, and all tiers empty gives 0.
            long avg = sample.getAvgForPeriod(start, end);
            if (avg != -1) {
                total += avg;
                count++;
            }
        }
        return count == 0 ? 0 : total / count;
    }

    public long getForPeriod(long start, long end) {
        //filter by FUNCTION
        if (samples[0].getFunction().equals(FUNCTION_AVG))
            return getAvgForPeriod(start, end);
        return getTotalForPeriod(start, end);
    }

    @OnDeserialize
    public void onDeserialize() {
        for (Samples sample : samples) {
            // Restores the back-reference and buffer size before the tier's own OnDeserialize
            // hook, whose filler points may roll up into other tiers.
            sample.setSamplesSet(this);
            Reflection.invokeMethod(sample, OnDeserialize.class);
        }
    }

}
