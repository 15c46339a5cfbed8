/*
 * Service contract for registering health checks and producing a report, returned as an HTML
 * string plus a flag that marks the report bad.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.kernel.service.ServiceInterface;

@ServiceInterface
public interface HealthService {

    void addHealthCheck(HealthCheck check);

    HealthState getHealthReport(String order);

    class HealthState {
        public boolean bad;
        public String html;

        public HealthState(boolean bad, String html) {
            this.bad = bad;
            this.html = html;
        }
    }
}
