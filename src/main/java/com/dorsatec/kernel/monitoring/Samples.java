/*
 * Keeps a bounded, time-stamped series of points for one resolution tier of a SamplesSet and rolls
 * batches of them into the next coarser tier. Every add reaches _add, which updates the running
 * total, min, max and average. Once the rollup count is reached, _add pushes one aggregated point
 * into set.samples[rollupTo] and resets the running values. After deserialization, setSamplesSet
 * must run before onDeserialize, so that the set and the buffer size are restored before filler
 * points can trigger rollups.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.OnDeserialize;
import com.dorsatec.utils.collections.SynchronizedBuffer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.Buffer;

public class Samples {
    private AtomicLong min = new AtomicLong();
    private AtomicLong max = new AtomicLong();
    private AtomicLong avg = new AtomicLong();
    private AtomicLong total = new AtomicLong();
    private Buffer buffer;
    private AtomicInteger count = new AtomicInteger();
    /**
     * Number of adds after which the running values are rolled into one point of tier rollupTo.
     */
    private int rollup;
    private int rollupTo;
    /**
     * Spacing of points in seconds; point times are in milliseconds, hence interval * 1000.
     */
    private int interval;
    private long lastRollup;
    private String format;

    /**
     * Transient and excluded from marshalling, so it is null after deserialization until
     * setSamplesSet restores it.
     */
    @Exclude
    private transient SamplesSet set;
    private String function;

    public static class Point {
        private Long time;
        private Long value, min, max, avg;
        private transient String date;
        @Exclude
        private transient Samples samples;

        public Point(Samples samples) {
            this.samples = samples;
        }

        public Point() {}

        public Long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public Long getValue() {
            return value;
        }

        public void setValue(Long value) {
            this.value = value;
        }

        public Long getMin() {
            return min;
        }

        public void setMin(Long min) {
            this.min = min;
        }

        public Long getMax() {
            return max;
        }

        public void setMax(Long max) {
            this.max = max;
        }

        public Long getAvg() {
            return avg;
        }

        public void setAvg(Long avg) {
            this.avg = avg;
        }

        /**
         * Formats with the owning Samples' pattern; a point lacking an owner or a time yields the
         * exception's message instead of a date.
         */
        public String getDate() {
            try {
                return new SimpleDateFormat(samples.format).format(new Date(time)) ;
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        public void setDate(String date) {
        }

        public Samples getSamples() {return samples;}

        public void setSamples(Samples samples) {this.samples = samples;}

        @Override
        public String toString() {
            return "Point{" +
                    "time=" + getDate() +
                    ", value=" + value +
                    ", min=" + min +
                    ", max=" + max +
                    ", avg=" + avg +
                    '}';
        }
    }

    public Samples(int size, int rollup, SamplesSet set, int rollupTo, String format, int interval, String function) {
        this.buffer = new SynchronizedBuffer(size);
        this.rollup = rollup;
        this.format = format;
        this.rollupTo = rollupTo;
        this.interval = interval;
        this.function = function;
        this.set = set;
    }

    @OnDeserialize
    public void onDeserialize() {
        // Starts one buffer-length before now, then advances to the newest point's time. With
        // interval 60 and 120 buffered points, the start is two hours back.
        long time = DateUtils.epoch() - interval * 1000L * buffer.size();
        boolean anyValues = false;
        for (Object p : buffer) {
            time = Math.max(((Point) p).getTime(), time);
            ((Point) p).setSamples(this);
            anyValues = anyValues || ((Point) p).getAvg() != null || ((Point) p).getValue() != null;
        }

        //fill the buffer with zero points up to 'now'
        if (anyValues) {
            time += interval * 1000;
            while (time < DateUtils.epoch()) {
                Point p = new Point();
                p.time = time;
                p.value = 0L;
                add(p);
                time += interval * 1000;
            }
        }
    }

    public long getTotalForPeriod(long start, long end) {
        long total = 0;
        synchronized (buffer) {
            for (Object item : buffer) {
                Point p = ((Point) item);
                // A point counts when its time minus one interval lies strictly inside (start,
                // end). With interval 60, a point stamped 120000 shifts to 60000, which is inside
                // (0, 100000) but not inside (60000, 100000).
                if (p.getTime() - interval * 1000 > start && p.getTime() - interval * 1000 < end)
                    total += p.getValue();
            }
        }
        return total;
    }

    public long getAvgForPeriod(long start, long end) {
        long total = 0;
        int count = 0;
        synchronized (buffer) {
            for (Object item : buffer) {
                Point p = ((Point) item);
                if (p.getTime() - interval * 1000 > start && p.getTime() - interval * 1000 < end) {
                    // Prefers the point's own avg and falls back to value. The -1 returned below
                    // tells SamplesSet that no points matched.
                    total += (p.getAvg() == null ? p.getValue() : p.getAvg());
                    count++;
                }
            }
        }
        return count == 0 ? -1 : total / count;
    }

    public void add(Long value, Long min, Long max, Long avg) {
        Point point = new Point(this);
        point.value = value;
        point.min = min;
        point.max = max;
        point.avg = avg;
        add(point);
    }

    public void add(Long min, Long max, Long avg) {
        // Without a value of its own, the point counts with its avg.
        add(avg, min, max, avg);
    }

    public void add(long value) {
        add(value, null, null, null);
    }

    public void add(Point point) {
        _add(point);
    }

    public synchronized void _add(Point point) {
        if (point.time == null)
            point.time = DateUtils.epoch();

        buffer.add(point);

        total.addAndGet(point.value);
        // The first point after a reset sets min outright, since the reset leaves 0 in min.
        min.set(count.get() == 0 ? point.value : Math.min(min.get(), point.value));
        max.set(Math.max(max.get(), point.value));
        avg.set(total.get() / count.incrementAndGet());

        if (count.get() == rollup) { //rollup buffer of size N into 1 bucket
            Point rollupPoint = new Point(this);
            // With values 2, 4 and 6 and a rollup of 3, the avg function gives a point with value
            // 4, min 2 and max 6. The total function gives value 12 and avg 4. The getAndSet calls
            // zero the running state for the next batch.
            if (function.equals(SamplesSet.FUNCTION_AVG)) {
                rollupPoint.value = total.getAndSet(0) / count.getAndSet(0);
                rollupPoint.min = min.getAndSet(0L);
                rollupPoint.max = max.getAndSet(0L);
            } else {
                rollupPoint.value = total.getAndSet(0);
                rollupPoint.min = min.getAndSet(0L);
                rollupPoint.max = max.getAndSet(0L);
                rollupPoint.avg = rollupPoint.value / count.getAndSet(0);
            }
            // rollupTo indexes the coarser tier in the same set. The top tier's rollup of
            // Integer.MAX_VALUE keeps its -1 unused unless count reaches that value.
            set.samples[rollupTo].add(rollupPoint);
        }
    }

    public String getFunction() {
        return function;
    }

    /**
     * Copies under the buffer's lock, so the returned list doesn't change with later adds.
     */
    public List<Point> getValues() {
        synchronized (buffer) {
            return new ArrayList<Point>(buffer);
        }
    }

    public void dump() {
        for (Object item : buffer) {
            System.out.println(item);
        }
    }

    public void setSamplesSet(SamplesSet set) {
        this.set = set;
        //init and copy current buffer content with the correct buffer size
        Buffer temp = new SynchronizedBuffer(SamplesSet.BUFFER_SIZES[rollupTo + 1]);
        temp.addAll(buffer);
        buffer = temp;
    }
}
