/*
 * No-op StopWatch: its name is empty, every reading is 0, reset does nothing and isEnabled is
 * false. start hands back Split.NULL, so timing code can run a full start and stop cycle without a
 * real stopwatch.
 */
package com.dorsatec.kernel.monitoring;

class NullStopWatch extends StopWatch {
    NullStopWatch() {
        // Passes a null delegate up, so every method that would reach it is overridden here.
        super(null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Split start() {
        return Split.NULL;
    }

    @Override
    public long getTotal() {
        return 0;
    }

    @Override
    public long getLast() {
        return 0;
    }

    @Override
    public long getCounter() {
        return 0;
    }

    @Override
    public long getMax() {
        return 0;
    }

    @Override
    public long getMin() {
        return 0;
    }

    @Override
    public long getMaxTimestamp() {
        return 0;
    }

    @Override
    public long getMinTimestamp() {
        return 0;
    }

    @Override
    public void reset() {
    }

    @Override
    public long getActive() {
        return 0;
    }

    @Override
    public long getMaxActive() {
        return 0;
    }

    @Override
    public long getMaxActiveTimestamp() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
