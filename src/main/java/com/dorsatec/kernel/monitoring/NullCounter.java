/*
 * No-op Counter used as Counter.NULL. It overrides every operation so the null delegate given to
 * the parent is never used: mutators do nothing, numeric readers return 0, the name is empty and
 * isEnabled is false.
 */
package com.dorsatec.kernel.monitoring;

class NullCounter extends Counter {

    public NullCounter() {
        // A null delegate works here only because every delegating method of Counter is overridden
        // below.
        super(null);
    }

    @Override
    public void increase() {
    }

    @Override
    public void decrease() {
    }

    @Override
    public void increase(long delta) {
    }

    @Override
    public void decrease(long delta) {
    }

    @Override
    public long getCounter() {
        return 0;
    }

    @Override
    public long getMin() {
        return 0;
    }

    @Override
    public long getMinTimestamp() {
        return 0;
    }

    @Override
    public long getMax() {
        return 0;
    }

    @Override
    public long getMaxTimestamp() {
        return 0;
    }

    @Override
    public void set(long value) {
    }

    @Override
    public void reset() {
    }

    @Override
    public long getIncrementSum() {
        return 0;
    }

    @Override
    public long getDecrementSum() {
        return 0;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
