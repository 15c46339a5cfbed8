/*
 * Holds the settings for one database and turns them into JDBC URLs, pooled DataSources, direct
 * connections and Hibernate properties. Subclasses supply the host, port, type, database name and
 * credentials. init() passes these through DbHost once and keeps the derived url, masterUrl,
 * driver, validation query and dialect in the protected fields. The DataSource and its health
 * check are built on first request and then reused. getConnection and getMasterConnection skip the
 * pool and open a new DriverManager connection on each call.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.service.ServiceInterface;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.Metrics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceInterface
public abstract class AbstractDbConfig {

    private static Logger log = LoggerFactory.getLogger(AbstractDbConfig.class);

    protected String url;

    protected String masterUrl;
    protected String driver;

    /**
     * Used until init() copies DbHost's value, which is also "SELECT 1" except for HSQLDB.
     */
    protected String validationQuery = "SELECT 1";

    protected String cacheProvider = "com.dorsatec.kernel.db.CacheProviderImpl";
    protected String dialect;
    protected DataSource ds;

    protected DbHealthCheck health;

    /**
     * Picks a driver class by a substring match on the JDBC URL and uses no instance state; any
     * other URL, such as an hsqldb one, gives null.
     */
    public static String getDriver(String url) {
        if (url.contains(":mysql:")) {
            return "com.mysql.jdbc.Driver";
        }
        if (url.contains(":sqlserver:")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        if (url.contains(":postgresql:")) {
            return "org.postgresql.Driver";
        }
        return null;
    }

    /**
     * Built lazily on the pooled DataSource, so the first call also creates that pool if it does
     * not exist yet.
     */
    public DbHealthCheck getHealthCheck() {
    	if (health == null) {
    		health = new DbHealthCheck(getDataSource());
    	}
    	return health; 
    }
    
	public void init() {
        // A non-null url marks initialization as done, so later calls do nothing; this matters for
        // in-memory HSQLDB, where DbHost makes a new database name on every call.
        if (this.url != null) return;

        DbHost dbHost = new DbHost().host(Utils.trim(getHost())).port(getPort()).type(getType()).db(getDb());

        // getUrl() must run before the other DbHost getters, because it fills in driver,
        // masterUrl, dialect and the validation query as side effects.
        this.url = dbHost.getUrl();
        this.masterUrl = dbHost.getMasterUrl();
        this.driver = dbHost.getDriver();
        this.validationQuery = dbHost.getValidationQuery();
        this.dialect = dbHost.getDialect();
        
    }

    public String getDriver() {
        return driver;
    }

    public DataSource getDataSource() {
    	// Created once and registered with Metrics.monitor; later calls return the cached pool
    	// without registering it again.
    	if (ds != null) {return ds;}
        ds = getDataSource(getUrl());
    	Metrics.monitor(ds);
        return ds;
    }

    public abstract String getUrl();

    public String getMasterUrl() {
    	init();
    	log.info("Connecting to {}", masterUrl);
        return masterUrl;
    }

    public Connection getConnection() {
        try {
        	init();
        	// Loads the driver class only when one is known, then opens an unpooled connection;
        	// any failure, including a missing driver class, is rethrown unchecked with the target
        	// URL.
        	if (!Utils.isEmpty(getDriver())) Class.forName(getDriver());
            return DriverManager.getConnection(getUrl(), getUser(), getPass());
        } catch (Exception e) {
            throw new RuntimeException("Failed to connect to: "+getUrl(), e);
        }
    }

    public Connection getMasterConnection() {
        try {
        	// Same steps as getConnection, but against masterUrl, the server's administrative
        	// database chosen by DbHost.
        	init();
        	if (!Utils.isEmpty(getDriver())) Class.forName(getDriver());
            return DriverManager.getConnection(getMasterUrl(), getUser(), getPass());
        } catch (Exception e) {
            throw new RuntimeException("Failed to connect to: "+getMasterUrl(), e);
        }
    }

    public abstract String getUser();
    public abstract String getPass();

    public abstract String getType();

    public abstract String getDb();

    public abstract String getHost();

    public abstract Integer getPort();

    public boolean isHsqlDB() {
        return "hsqldb".equals(getType());
    }
    
    public boolean isPostgresql() {
        return "postgresql".equalsIgnoreCase(getType());
    }

    public boolean isMssql() {
        return "mssql".equalsIgnoreCase(getType());
    }
    
    public boolean isMysql() {
        return "mysql".equalsIgnoreCase(getType());
    }

	public void resetDataSource() {
		
	}

	public DataSource getDataSource(String url, String user, String pass) {
		return SQLUtils.newDataSource(url, user, pass);
	}
	public DataSource getDataSource(String url) {
		return getDataSource(url, getUser(), getPass());
	}
	
    public Properties getConfig() {

        // The dialect is added only when DbHost chose one, which it does for SQL Server and
        // PostgreSQL. SQL printing follows the db.print.sql property, which is false by default.
        // The second-level cache is on and the query cache is off.
        Properties props = new Properties();

        props.put("hibernate.connection.provider_class", "com.dorsatec.kernel.db.ConnectionProviderImpl");

        if (!Utils.isEmpty(dialect)) {
            props.put("hibernate.dialect", dialect);
        }
        props.put("hibernate.generate_statistics", "true");
        props.put("hibernate.show_sql", String.valueOf(Utils.prop(false, "db.print.sql")));

        props.put("hibernate.cache.use_second_level_cache", "true");
        props.put("hibernate.cache.use_query_cache", "false");
        props.put("hibernate.cache.provider_class", cacheProvider);

        return props;
    }
}
