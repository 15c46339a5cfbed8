/*
 * No-op Split that measures nothing: stop and runningFor return 0, and getStopwatch returns
 * StopWatch.NULL.
 */
package com.dorsatec.kernel.monitoring;

class NullSplit extends Split {
    public NullSplit() {
        super(null);
    }

    @Override
    public StopWatch getStopwatch() {
        return StopWatch.NULL;
    }

    @Override
    public long stop() {
        return 0;
    }

    @Override
    public long runningFor() {
        return 0;
    }

    @Override
    public String presentRunningFor() {
        return "";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
