/*
 * Concrete configuration read from db.* properties that builds HikariCP pools and caches them by
 * JDBC URL. At start it initializes, binds the pool as the kernel's DataSource singleton and opens
 * one connection, so a bad configuration stops startup with a FatalException. getUrl adds an
 * optional URL suffix, and a debug mode that sends connections through a logging driver.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DbConfig extends AbstractDbConfig {

    private final Logger log = LoggerFactory.getLogger(DbConfig.class);

    /**
     * Pools keyed by the final JDBC URL; nothing in this class removes an entry.
     */
    private Map<String, DataSource> datasources = new ConcurrentHashMap<>();
	
    
    @Property("db.host")
    private String host;

    @Property("db.user")
    private String user;

    @Property(value = "db.pass", secure = true)
    private String pass;

    @Property("db.port")
    private Integer port;

    /**
     * Added as is to the end of the URL that DbHost builds, for example for connection options.
     */
    @Property("db.url.config")
    private String config = "";

    @Property("db.type")
    private String type; //=hsqldb, mysql, mssql, postgresql

    @Property("db.database")
    private String db = "papertrail";
    
    @Property("db.pool.size.max")
    private int poolSizeMax = 30;

    /**
     * Milliseconds a caller waits for a pooled connection, passed to Hikari as the connection
     * timeout.
     */
    @Property("db.pool.max.wait")
    private int maxWait = 30000;

    /**
     * Passed to Hikari as the leak detection threshold in milliseconds; 1800000 is 30 minutes.
     */
    @Property("db.pool.timeout")
    private int poolTimeout = 1800000;
    
    @Property("db.pool.size.min")
    private int poolSizeMin = 10;

    @Property("db.pool.test.on.return")
    private boolean testOnReturn;

    @Property("db.pool.test.on.borrow")
    private boolean testOnBorrow;

    @Property("db.debug")
    private String debug = "false";
    
    /**
     * Tries to load four JDBC driver classes up front; any exception stops construction as a
     * FatalException.
     */
    public DbConfig() {
		
		try {
			Reflection.safeForName("com.mysql.jdbc.Driver");
			Reflection.safeForName("org.postgresql.Driver");
			Reflection.safeForName("net.sourceforge.jtds.jdbc.Driver");
			Reflection.safeForName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		} catch (Exception e) {
			throw new FatalException(e);
		}
	}


    @Start
    public void start() {
        try {
        	init();
            Kernel.bind(DataSource.class).toSingleton(getDataSource());
            // Opening and closing one connection shows the settings work before startup goes on.
            SQLUtils.closeQuietly(getDataSource().getConnection());
            
        } catch (Exception e) {
            throw new FatalException(e);
        }
    }

    public void init() {
        super.init();
        getConfig();
    }
    
    public String getUrl() {
        init();
        String _url = url + Utils.def(config, "");
        if ("true".equals(debug)) {
            _url = "jdbc:log4jdbc" + _url.substring(4);
            this.driver = "net.sf.log4jdbc.DriverSpy";
        }
        // Loading the driver class here makes a wrong driver fail before any pool is built.
        if (!Utils.isEmpty(driver)) Reflection.forName(this.driver);
        log.info("Connecting to {}", _url);
        return _url;
    }
    
    /**
     * Synchronized so that callers running at the same time share one pool per URL. A cache hit
     * ignores user and pass, so the first credentials given for a URL are the ones kept.
     */
    public synchronized DataSource getDataSource(String url, String user, String pass) {
    	if (datasources.containsKey(url)) {
    		return datasources.get(url);
    	}
    	DataSource ds = _getDataSource(url, user, pass);
    	datasources.put(url, ds);
    	return ds;
	}
    
    private DataSource _getDataSource(String url, String user, String pass) {
        HikariDataSource ds = new HikariDataSource();

        ds.setJdbcUrl(url);
        if (!Utils.isEmpty(driver)) {
            ds.setDriverClassName(driver);
        }
        
        ds.setConnectionTimeout(maxWait);

        ds.setUsername(user);
        
        // For a password that starts with "ENC:", those four characters are removed and the rest
        // goes to Utils.decrypt; any other password is used as given.
        if (pass != null && pass.startsWith("ENC:")) {
            String decrypted = Utils.decrypt(pass.substring(4));
            ds.setPassword(decrypted);
        } else {
            ds.setPassword(pass);
        }
        // By default the pool holds at most 30 connections and keeps at least 10 idle. Every
        // connection uses READ COMMITTED and is tested with the validation query.
        ds.setLeakDetectionThreshold(poolTimeout);
        ds.setMaximumPoolSize(poolSizeMax);
        ds.setMinimumIdle(poolSizeMin);
        ds.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        ds.setConnectionTestQuery(validationQuery);

        return ds;
    }

    public void close() {
        // Closes the pool held in ds and clears the field.
        SQLUtils.close(ds);
        ds = null;
    }
    
    public void open() {
        // Binds the kernel's DataSource again to whatever getDataSource now returns.
        Kernel.bind(DataSource.class).toSingleton(getDataSource());
    }

    public void resetDataSource() {
        // Clears the cached field and runs start() again, so both the binding and the connection
        // check are repeated.
        ds = null;
        start();
    }
    
    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getType() {
        return type;
    }

    public String getDb() {
        return db;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }
}
