/*
 * Reports database health by running the dialect's validation query. For a HikariCP pool it also
 * adds connection counts, pool timers and histograms to the description. A failed query gives a
 * bad result with the exception message; otherwise the result is good.
 */
package com.dorsatec.kernel.db;

import com.codahale.metrics.MetricRegistry;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.apm.Metrics;
import com.dorsatec.utils.sql.Dialect;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import javax.sql.DataSource;

public class DbHealthCheck extends HealthCheck {

    private HikariPool pool;
    private DataSource ds;
    private Dialect dialect;
	private MetricRegistry registry;
    private String name = "Database";
    
    public DbHealthCheck(DataSource ds, String name) {
    	this(ds);
	}
    
    public DbHealthCheck(DataSource ds) {
    	this.ds = ds;
		this.dialect = SQLUtils.getDialect(ds);
    	if (ds instanceof HikariDataSource) {
			// Hikari keeps its pool in a private field, read here by reflection to get the active
			// and total connection counts.
			pool = (HikariPool) Reflection.getValue(Reflection.getField(HikariDataSource.class, "pool"), this.ds);
			registry = (MetricRegistry) ((HikariDataSource) ds).getMetricRegistry();
			// The pool name replaces "Database" and also decides which metrics belong to this
			// pool.
			name = ((HikariDataSource) ds).getPoolName();
		}
    }

    public Health check() {
    	
    	try {
        	
    		SQLUtils.query(ds, dialect.getValidationQuery());
    	} catch (Exception e) {
    		return Health.bad(name, e.getMessage());
    	}
    	StringBuffer	desc = new StringBuffer("");
    	
    	if (pool != null) {
    		// For example, 3 busy connections out of 10 give "conns: 3/10".
    		desc.append("conns: ")
		    	.append(pool.getActiveConnections()).append("/").append(pool.getTotalConnections());
    	}
    	
		if (registry != null) {
			
			// Only timers and histograms whose key starts with the pool name are added.
			registry.getTimers().entrySet().forEach(it -> {
				if (it.getKey().startsWith(name)) {
					desc.append(" ")
						.append(Metrics.formatRate(it.getValue()))
						.append("\n");
					desc.append("wait: ")
						.append(Metrics.formatPercentile(it.getValue(), 1000000L))
						.append("\n");
				}
			});
			
			registry.getHistograms().entrySet().forEach(it -> {
				if (it.getKey().startsWith(name)) {
					desc.append("durations: ")
						.append(Metrics.formatHistogram(it.getValue()));
				}
			});
		}
		return Health.good(name, desc.toString());
	}

}
