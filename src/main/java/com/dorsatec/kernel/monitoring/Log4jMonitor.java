/*
 * Logback appender that counts log events by level into three static metrics shared by every
 * instance. TRACE, DEBUG and INFO go into the info counter, WARN into the warn counter, and ERROR
 * into the error meter. Their history windows come from properties, defaulting to 60, 120 and 480
 * minutes.
 */
package com.dorsatec.kernel.monitoring;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongMeter;
import com.dorsatec.utils.apm.RollingCounter;

public class Log4jMonitor extends AppenderBase {

    public static final com.dorsatec.utils.apm.Counter info = RollingCounter.inMinutes(Utils.prop(60, "info.log.minutes"));
    public static final com.dorsatec.utils.apm.Counter warn = RollingCounter.inMinutes(Utils.prop(120, "warn.log.minutes"));
    public static final LongMeter error = new LongMeter(Utils.prop(480, "error.log.minutes"));

    public Log4jMonitor() {
        // Starts the appender at construction, because logback's AppenderBase drops events while
        // an appender is not started.
        start();
    }

    @Override
    protected void append(Object event) {
        ILoggingEvent e = (ILoggingEvent) event;

        switch (e.getLevel().toInt()) {
            case Level.TRACE_INT:
                info.increment();
                break;
            case Level.DEBUG_INT:
                info.increment();
                break;
            case Level.INFO_INT:
                info.increment();
                break;
            case Level.WARN_INT:
                warn.increment();
                break;
            case Level.ERROR_INT:
                error.increment();
                break;
            // Events of any other level are not counted anywhere.
            default:
                break;
        }

    }
}
