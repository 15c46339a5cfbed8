package com.dorsatec.kernel.monitoring;

import org.javasimon.Stopwatch;

/**
 * A simple stopwatch that counts elapsed time in nanoseconds. The stopwatch has a special method
 * {@link #start()} that returns {@link Split} object used for measurements.
 */
public class StopWatch {
    /**
     * NullObject StopWatch.
     */
    public static final StopWatch NULL = new NullStopWatch();

    /**
     * Wraps the given javasimon stopwatch.
     *
     * @param _delegate The wrapped stopwatch
     */
    StopWatch( Stopwatch _delegate) {
        this._delegate = _delegate;
    }

    /**
     * Every accessor forwards to this delegate. The wrapper keeps no state of its own.
     */
    private Stopwatch _delegate;

    /**
     * Get the name of the stopwatch.
     *
     * @return Name of the stopwatch.
     */
    public String getName() {
        return _delegate.getName();
    }

    /**
     * Each call opens a new measurement. Its time is added to the totals only when the returned
     * Split is stopped.
     */
    public Split start() {
        return new Split( _delegate.start());
    }

    /**
     * Get total time in nanoseconds.
     *
     * @return Total time.
     */
    public long getTotal() {
        return _delegate.getTotal();
    }

    /**
     * Get last measured time in nanoseconds.
     *
     * @return Last measured time.
     */
    public long getLast() {
        return _delegate.getLast();
    }

    /**
     * The number of samples.
     *
     * @return The number of samples.
     */
    public long getCounter() {
        // Counts stopped splits, so getTotal() / getCounter() is the mean. For example, 3,000,000
        // ns over 3 samples gives 1,000,000 ns. Check for a zero counter before dividing.
        return _delegate.getCounter();
    }

    /**
     * Get maximum time in nanoseconds.
     *
     * @return Maximum time.
     */
    public long getMax() {
        return _delegate.getMax();
    }

    /**
     * Get minimum time in nanoseconds.
     *
     * @return Minimum time.
     */
    public long getMin() {
        return _delegate.getMin();
    }

    /**
     * Gets timestamp of the maximum recorded time.
     *
     * @return timestamp of the last max record.
     */
    public long getMaxTimestamp() {
        return _delegate.getMaxTimestamp();
    }

    /**
     * Gets timestamp of the minimum recorded time.
     *
     * @return timestamp of the last min record.
     */
    public long getMinTimestamp() {
        return _delegate.getMinTimestamp();
    }

    /**
     * Resets the stopwatch.
     */
    public void reset() {
        _delegate.reset();
    }

    /**
     * Returns how many splits are active now.
     *
     * @return How many splits are active now.
     */
    public long getActive() {
        // Splits from start() stay counted here until Split.stop() is called on them.
        return _delegate.getActive();
    }

    /**
     * Returns maximum number of active splits so far.
     *
     * @return maximum number of active splits so far.
     */
    public long getMaxActive() {
        return _delegate.getMaxActive();
    }

    /**
     * Timestamp corresponding to the time we reached {@link #getMaxActive()}.
     *
     * @return Timestamp when maximum number of active splits was reached.
     */
    public long getMaxActiveTimestamp() {
        return _delegate.getMaxActiveTimestamp();
    }

    public boolean isEnabled() {
        return _delegate.isEnabled();
    }
}
