package com.dorsatec.kernel.monitoring;

import com.dorsatec.kernel.service.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The kernel's HealthService: keeps the checks added to it and runs all of them for each report.
 */
@Service
public class HealthServiceImpl implements HealthService {

    /** Worst first, the order used by getHealthReport("state"). */
    private static final List<String> STATES = Arrays.asList("BAD", "DEGRADED", "WARNING", "UNKNOWN", "GOOD");

    private List<HealthCheck> checks = new CopyOnWriteArrayList<>();

    @Override
    public void addHealthCheck(HealthCheck check) {
        checks.add(check);
    }

    /**
     * Runs every check; one that throws reports bad with its error. order "name" sorts the rows by
     * name and "state" puts the worst first; any other value keeps the order the checks were added.
     * The state is bad when any check reports BAD.
     */
    @Override
    public HealthState getHealthReport(String order) {
        List<Health> list = new ArrayList<>();
        for (HealthCheck check : checks) {
            try {
                list.add(check.check());
            } catch (Exception e) {
                list.add(Health.bad(check.service, e.toString()));
            }
        }
        if ("name".equals(order))
            list.sort(Comparator.comparing(h -> String.valueOf(h.getName())));
        else if ("state".equals(order))
            list.sort(Comparator.comparingInt(h -> STATES.indexOf(h.getState())));

        boolean bad = false;
        StringBuilder html = new StringBuilder("<table class=\"health\">\n<tr><th>Service</th><th>State</th><th>Description</th></tr>\n");
        for (Health health : list) {
            bad |= "BAD".equals(health.getState());
            html.append("<tr class=\"").append(health.getState().toLowerCase()).append("\"><td>")
                .append(StringEscapeUtils.escapeHtml(health.getName())).append("</td><td>")
                .append(health.getState()).append("</td><td>")
                .append(StringEscapeUtils.escapeHtml(Objects.toString(health.getDescription(), "")).replace("\n", "<br>"))
                .append("</td></tr>\n");
        }
        html.append("</table>");
        return new HealthState(bad, html.toString());
    }
}
