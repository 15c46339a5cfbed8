/*
 * Runs repeating jobs on a ScheduledThreadPoolExecutor at a fixed rate (plain numbers and duration
 * descriptions) or on a cron4j scheduler (cron patterns). start must run before schedule, because
 * it picks the time unit, builds the pool and starts cron4j. After a delay, start also registers a
 * health check driven by a meter that every run increments. Each run goes through Wrapper, which
 * calls the thread-scoped cleanup and routes exceptions to the handler; stop shuts down both
 * schedulers.
 */
package com.dorsatec.kernel.schedule;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TimeDuration;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.BypassExtensions;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.kernel.service.ThreadScopedServiceProvider;
import com.dorsatec.utils.ExceptionHandler;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongMeter;

import it.sauronsoftware.cron4j.InvalidPatternException;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@BypassExtensions
@AutoStart( priority = 0, role = "core" )
public class SchedulerImpl implements Scheduler {
    private static final Logger log = LoggerFactory.getLogger( SchedulerImpl.class );

    /**
     * Unit for numeric intervals and delays; start replaces it based on scheduler.time.unit.
     */
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    private ScheduledThreadPoolExecutor threadPool;
    private it.sauronsoftware.cron4j.Scheduler cron = new it.sauronsoftware.cron4j.Scheduler();
    @Property( "scheduler.thread.pool.size" )
    private int poolSize = Utils.prop( 4, "scheduler.thread.pool.size" );
    /**
     * Used only by start: a value of 1 or less selects milliseconds, and anything above it,
     * including the default 1000, selects seconds.
     */
    private long ms = Utils.prop( 1000, "scheduler.time.unit" );
    private int defaultDelay = Utils.prop( 1, "scheduler.delay.default" );

    /**
     * Counts runs across all jobs; the health check reads its age, current value and hourly rate.
     */
    private LongMeter meter = Monitoring.getMeter( "scheduler", 30 );

    @Override
    public boolean validateInterval( String interval ) {
        // Mirrors the three forms that schedule accepts: an integer, a cron pattern or a duration
        // description.
        if ( Utils.isInteger( interval ) )
            return true;

        if ( validateCronExpression( interval ) )
            return true;

        return TimeDuration.validateDescription( interval );
    }

    @Override
    public ScheduledJob schedule( Runnable runnable, Object interval, int delay ) {
        if( interval instanceof Number || Utils.isNumber(interval.toString())) {
            // The count is in timeUnit: with the default seconds, "30" runs every 30 seconds after
            // the start delay.
            int num = Integer.valueOf(interval.toString());

            // Zero means disabled: a NULL job is returned, so callers can still call stop on the
            // result.
            if ( num == 0 ) {
                log.debug( "Not scheduling {} because of a 0 second interval", runnable );
                return ScheduledJob.NULL;
            }

            log.debug( "Schedule {} every {} seconds", runnable, interval );

            ScheduledFuture future = threadPool.scheduleAtFixedRate( new Wrapper( runnable ), delay, num, timeUnit );

            return new ScheduledJobImpl( future, runnable );
        }
        else if( validateCronExpression( interval.toString() ) ) {
            String expr = interval.toString();
            log.debug( "Schedule {} : {}", runnable, expr );
            // cron4j derives the run times from the pattern, so the delay argument is not used on
            // this path.
            String id = cron.schedule( expr, new Wrapper( runnable ) );

            return new CronScheduledJob( id, runnable );
        }
        else if ( TimeDuration.validateDescription(interval.toString())) {
            // Whole seconds, converted to timeUnit. A duration of 0 seconds stays 0, and
            // scheduleAtFixedRate rejects that.
            long num = timeUnit.convert(TimeDuration.valueOf(interval.toString()).getSeconds(), TimeUnit.SECONDS);
            log.debug( "Schedule {} every {} seconds", runnable, interval );

            // For example, a description worth 2 seconds gives num 2 in seconds mode or 2000 in
            // milliseconds mode.
            ScheduledFuture future = threadPool.scheduleAtFixedRate( new Wrapper( runnable ), delay, num, timeUnit );
            return new ScheduledJobImpl( future, runnable );
        }
        else
            throw new IllegalArgumentException("Unknown expression: " + interval);
    }

    @Override
    public ScheduledJob schedule( Runnable runnable, Object interval ) {
        return schedule( runnable, interval, defaultDelay );
    }

    @Override
    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    @Start
    public void start() {
        // For example, scheduler.time.unit=1 makes every numeric interval and delay count in
        // milliseconds; the default 1000 keeps seconds.
        if ( ms <= 1 )
            timeUnit = TimeUnit.MILLISECONDS;
        else
            timeUnit = TimeUnit.SECONDS;

        // Threads are named schedule-1, schedule-2 and so on, in creation order.
        threadPool = new ScheduledThreadPoolExecutor( poolSize, new ThreadFactory() {
            AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread( Runnable runnable ) {
                Thread t = new Thread( runnable );
                t.setName( "schedule-" + count.incrementAndGet() );
                return t;
            }
        } );

        cron.start();

        // The health check is registered later, after a delay of 15, and only if a HealthService
        // is available at that point.
        ExecutorUtils.executeDelayed( ( )-> {
            HealthService health = Kernel.safeGet( HealthService.class );
            if ( health != null ) {
                health.addHealthCheck( new HealthCheck() {
                    @Override
                    public Health check() {
                        int active = threadPool.getActiveCount();
                        String desc = ( active > 0 ? "active=" + active + ", " : ""  ) + meter.toString();

                        // Bad when the meter is over 10 minutes old and its current count is 0;
                        // degraded when it is over 30 minutes old with fewer than one run per
                        // hour; otherwise good.
                        if ( meter.getAgeInMinutes() > 10 && meter.getCurrent() == 0 )
                            return Health.bad( "Scheduling", desc );
                        else if ( meter.getAgeInMinutes() > 30 && meter.getRatePerHour() < 1.0 )
                            return Health.degraded( "Scheduling", desc );
                        else
                            return Health.good( "Scheduling", desc );
                    }
                } );
            }
        }, 15 );
    }

    public void setTimeUnit( TimeUnit unit ) {
        timeUnit = unit;
    }

    @Stop
    public void stop() {
        threadPool.shutdown();
        cron.stop();
    }

    private class Wrapper implements Runnable {
        private Runnable runnable;

        private Wrapper( Runnable runnable ) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            ThreadScopedServiceProvider.cleanup();

            try {
                log.trace( "Call: {}", runnable );
                meter.increment();
                runnable.run();
            }
            catch( Throwable e ) {
                ExceptionHandler.handle( e, runnable.toString(), runnable.getClass() );
            }
        }
    }

    /**
     * Checks the pattern by scheduling a no-op on a throwaway cron4j scheduler that is never
     * started; only InvalidPatternException counts as invalid.
     */
    public static boolean validateCronExpression(String expr) {
        try {
            new it.sauronsoftware.cron4j.Scheduler().schedule( expr, ()->{} );
            return true;
        }
        catch( InvalidPatternException e ) {
            return false;
        }
    }

    public class CronScheduledJob implements ScheduledJob {
        private String id;
        private Runnable runnable;

        public CronScheduledJob( String id, Runnable runnable ) {
            this.id = id;
            this.runnable = runnable;
        }

        @Override
        public void stop() {
            log.debug( "Unschedule {}", runnable );
            // Removes the pattern from cron4j by the id it returned when scheduling.
            cron.deschedule( id );
        }
    }

    public static class ScheduledJobImpl implements ScheduledJob {
        private ScheduledFuture future;
        private Runnable runnable;

        public ScheduledJobImpl( ScheduledFuture<?> future, Runnable runnable ) {
            this.future = future;
            this.runnable = runnable;
        }

        @Override
        public void stop() {
            log.debug( "Unschedule {}", runnable );
            // false lets a run already in progress finish uninterrupted; only later executions are
            // cancelled.
            future.cancel( false );
        }
    }
}
