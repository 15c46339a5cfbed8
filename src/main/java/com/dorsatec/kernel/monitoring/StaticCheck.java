/*
 * Reports the named service as good, with status text produced afresh by the supplied function on
 * each check; the static check(name, func) builds one.
 */
package com.dorsatec.kernel.monitoring;

import java.util.function.Supplier;

public class StaticCheck extends HealthCheck {
    private Supplier<String> func;

    public StaticCheck( String service, Supplier<String> func ) {
        super( service );
        this.func = func;
    }

    public static HealthCheck check( String name, Supplier<String> func ) {
        return new StaticCheck( name, func );
    }

    @Override
    public Health check() {
        return Health.good( service, func.get() );
    }
}
