package com.dorsatec.kernel.monitoring;

/**
 * A result of a {@link StopWatch#start()}. Represents stopwatch's one measurement. For stopping, use {@link #stop()}.
 */
public class Split {
    /**
     * NullObject Split that does nothing.
     */
    public static final Split NULL = new NullSplit();

    /**
     * Package-private. Splits are made only by StopWatch.start(), which wraps the javasimon split
     * it returns.
     */
    Split( org.javasimon.Split _delegate) {
        this._delegate = _delegate;
    }

    private org.javasimon.Split _delegate;

    /**
     * Returns the stopwatch of this split.
     *
     * @return stopwatch of this split.
     */
    public StopWatch getStopwatch() {
        // Returns a new wrapper on every call, so two results never compare equal with ==.
        return new StopWatch( _delegate.getStopwatch());
    }

    /**
     * Stops measurement, adds the time measured to stopwatch and returns measured time.
     *
     * @return time measured for the start-stop interval.
     */
    public long stop() {
        // The measured time reaches the stopwatch totals only through this call.
        return _delegate.stop();
    }

    /**
     * Returns how many nanoseconds time this Stopwatch is running.
     *
     * @return Nanoseconds running.
     */
    public long runningFor() {
        return _delegate.runningFor();
    }

    /**
     * Returns this Stopwatch running time in a more human-friendly form. Good for logs.
     *
     * @return Running time in human-friendly form.
     */
    public String presentRunningFor() {
        return _delegate.presentRunningFor();
    }

    public boolean isEnabled() {
        return _delegate.isEnabled();
    }

    @Override
    public String toString() {
        return _delegate.toString();
    }
}
