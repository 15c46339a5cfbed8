/*
 * Turns methods annotated with @Schedule into jobs on the Scheduler service. getExtension scans a
 * class into method and expression pairs. extend interpolates each expression for the concrete
 * instance, schedules the method wrapped in a MasterProcess and records the jobs for that
 * instance. unextend stops those jobs. When an expression references variables, a listener on the
 * first variable reschedules the job when that property changes, and an extra job entry
 * unregisters the listener during unextend.
 */
package com.dorsatec.kernel.schedule;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.cluster.MasterProcess;
import com.dorsatec.kernel.di.PropertyChangeListener;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.kernel.service.Extension;
import com.dorsatec.kernel.service.ExtensionProvider;
import com.dorsatec.kernel.service.InstanceName;
import com.dorsatec.kernel.service.ServiceExtension;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceExtension
public class ScheduleAnnotationExtension implements ExtensionProvider {
    private static final Logger log = LoggerFactory.getLogger( ScheduleAnnotationExtension.class );
    /**
     * Start delay passed to the scheduler for every job, read from schedule.delay with a default
     * of 60.
     */
    private int delay = Utils.prop( 60, "schedule.delay" );
    private Scheduler scheduler;
    /**
     * Jobs per extended instance, keyed by identity so equal but distinct objects keep separate
     * lists; each list also holds the listener-removal entries that unextend runs.
     */
    private Map<Object,List<ScheduledJob>> objects = Collections.synchronizedMap( new IdentityHashMap<>() );

    @Override
    public Extension getExtension( Class clazz ) {
        List<ScheduledMethod> list = new ArrayList<>();

        // Only the class is inspected here; interpolation waits for extend because the expression
        // may depend on the instance name.
        for( Method javaMethod : Reflection.getMethods( clazz, Schedule.class ) ) {
            Schedule schedule = javaMethod.getAnnotation( Schedule.class );
            String expr = schedule.value();

            list.add( new ScheduledMethod( javaMethod, expr ) );
        }

        return new ScheduleExtension( list );
    }

    /**
     * The interval of a scheduled method: expr interpolated over the system properties and the
     * target's "instance" name.
     */
    private String interval( Object target, String expr ) {
        // A fresh copy per call, so adding "instance" never touches the system properties.
        Map props = new HashMap(System.getProperties());
        // The value returned by the target's InstanceName method becomes the "instance" variable;
        // a null result leaves that variable undefined.
        Object instanceName = Reflection.invokeMethod( target, InstanceName.class);
        if ( instanceName != null )
            props.put( "instance", instanceName );
        // Falls back to "0", which SchedulerImpl answers with ScheduledJob.NULL instead of
        // scheduling.
        return Utils.def(ExpressionUtils.interpolate(expr, props), "0");
    }

    private class ScheduleExtension implements Extension {
        private List<ScheduledMethod> list;

        private ScheduleExtension( List<ScheduledMethod> list ) {
            this.list = list;
        }

        @Override
        public Object extend( Object target ) {
            // Looked up on first use and cached; if safeGet yields nothing, the target is returned
            // unscheduled and the lookup is tried again on the next extend.
            if (scheduler == null)
                scheduler = Kernel.safeGet( Scheduler.class );

            if ( scheduler == null || list.isEmpty() )
                return target;

            if ( Reflection.hasAnnotation( target.getClass(), ShortLived.class ) ) {
                throw new IllegalStateException( "Cannot @Schedule short lived or client scoped objects: " + target );
            }
            List<ScheduledJob> jobs = new ArrayList<>();

            for( ScheduledMethod method : list ) {
                String expr = method.expression;
                String interval = interval( target, expr );
                // Variables are read from the raw expression, not the interpolated one, so the
                // property to watch is still known after substitution.
                List<String> vars = ExpressionUtils.getVariables(expr);

                ScheduledJob job = scheduler.schedule( new MasterProcess( target, method.getMethod() ), interval, delay );

                jobs.add( job );

                // reschedule when the first referenced property changes, until unextend stops it
                if ( !vars.isEmpty() ) {
                    ScheduledMapping mapping = new ScheduledMapping(job,target,method,expr);
                    Kernel.get(PropertyMappingService.class).mapProperty( vars.get( 0 ), mapping );
                    // Added as a pseudo-job so that the stop loop in unextend also removes the
                    // listener.
                    jobs.add( () -> Kernel.get(PropertyMappingService.class).unmapProperty( vars.get( 0 ), mapping ) );
                }
            }

            if ( !list.isEmpty() )
                objects.put( target, jobs );

            return target;
        }

        @Override
        public void unextend( Object target ) {
            // Targets extended while no scheduler was available, or with no scheduled methods,
            // have no entry and are ignored.
            List<ScheduledJob> jobs =  objects.get( target );

            if ( jobs != null ) {
                for( ScheduledJob job : jobs ) {
                    job.stop();
                }

                objects.remove( target );
            }
        }
    }

    private class ScheduledMethod {
        private Method method;
        private String expression;

        private ScheduledMethod( Method method, String expression ) {
            this.method = method;
            this.expression = expression;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod( Method method ) {
            this.method = method;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression( String expression ) {
            this.expression = expression;
        }
    }

    /**
     * Listener that replaces one job when its property changes; job is reassigned, so a later
     * change stops the newest schedule, not the first one.
     */
    private class ScheduledMapping implements PropertyChangeListener {
        private ScheduledJob job;
        private Object target;
        private ScheduledMethod method;
        private String expr;

        private ScheduledMapping( ScheduledJob job, Object target, ScheduledMethod method, String expr ) {
            this.job = job;
            this.target = target;
            this.method = method;
            this.expr = expr;
        }

        @Override
        public Object propertyChanged( String value ) {
            job.stop();

            // Swapping the entry in the instance's list makes unextend stop the current job rather
            // than one that is already stopped.
            objects.get( target).remove( job );

            // The interval is interpolated again from the current system properties and instance
            // name; the value passed to this method is not used.
            job = scheduler.schedule( new MasterProcess( target, method.getMethod() ), interval( target, expr ), delay );

            objects.get( target).add( job );

            return target;
        }
    }
}
