/*
 * Thin wrapper that forwards each counter operation to a Java Simon counter, so callers depend on
 * this package rather than on the library. NULL supplies a shared no-op instance that Monitoring
 * hands out when monitoring is off or creation fails.
 */
package com.dorsatec.kernel.monitoring;

public class Counter {
    /**
     * Shared no-op instance; NullCounter overrides every method, so its null delegate is never
     * reached.
     */
    public static Counter NULL = new NullCounter();
    private org.javasimon.Counter _delegate;

    /**
     * Package-private: Monitoring.getCounter builds instances from the counter that SimonManager
     * returns for a sanitized name.
     */
    Counter(org.javasimon.Counter _delegate) {
        this._delegate = _delegate;
    }
    public Counter() {
    }
    public void increase() {
        _delegate.increase();
    }

    public void decrease() {
        _delegate.decrease();
    }

    public void increase(long delta) {
        _delegate.increase(delta);
    }

    public void decrease(long delta) {
        _delegate.decrease(delta);
    }

    public long getCounter() {
        return _delegate.getCounter();
    }

    public long getMin() {
        return _delegate.getMin();
    }

    public long getMinTimestamp() {
        return _delegate.getMinTimestamp();
    }

    public long getMax() {
        return _delegate.getMax();
    }

    public long getMaxTimestamp() {
        return _delegate.getMaxTimestamp();
    }

    public void set(long value) {
        _delegate.set(value);
    }

    public void reset() {
        _delegate.reset();
    }

    public long getIncrementSum() {
        return _delegate.getIncrementSum();
    }

    public long getDecrementSum() {
        return _delegate.getDecrementSum();
    }

    public String getName() {
        return _delegate.getName();
    }

    public boolean isEnabled() {
        return _delegate.isEnabled();
    }
}
