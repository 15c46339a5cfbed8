/*
 * Builder that turns a database type, host, port and database name into a JDBC URL, an
 * administrative master URL, a driver class, a dialect and a validation query. The setters return
 * this so calls can be chained. getUrl does the work and fills in the other derived fields, so
 * their getters return defaults or null until it has run.
 */
package com.dorsatec.kernel.db;

public class DbHost {

	private String type;

	private String host;
	private String db;
	private Integer port;
	private String validationQuery = "SELECT 1";
	private String driver;
	private String url;
	private String masterUrl;
	private String dialect;

	public DbHost() { }
	
	public DbHost host(String host) {
		this.host = host;
		return this;
	}
	
	public DbHost db(String db) {
		this.db = db;
		return this;
	}
	
	public DbHost type(String type) {
		this.type = type;
		return this;
	}
	
	public DbHost port(Integer port) {
		this.port = port;
		return this;
	}
	
	public String getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public String getDb() {
		return db;
	}

	public Integer getPort() {
		return port;
	}
	
	public String getDriver() {
		return driver;
	}

	public String getMasterUrl() {
		return masterUrl;
	}

	public String getDialect() {
		return dialect;
	}
	
	public String getValidationQuery() {
		return validationQuery;
	}

	public boolean isHsqlDB() {
        return "hsqldb".equals(type);
    }
    
    public boolean isPostgresql() {
        return "postgresql".equalsIgnoreCase(type);
    }

    public boolean isMssql() {
        return "mssql".equalsIgnoreCase(type);
    }
    
    public boolean isMysql() {
        return "mysql".equalsIgnoreCase(type);
    }
    
	public String getUrl() {
		if (isMysql()) {
			port = port == null ? 3306 : port;
			driver = "com.mysql.jdbc.Driver";
			url = "jdbc:mysql://" + host + ":" + port + "/" + db;
			masterUrl = "jdbc:mysql://" + host + ":" + port + "/mysql";
		} else if (isMssql()) { 
			port = port == null ? 1433 : port;
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            url = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + db;
            masterUrl = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=master";
            dialect = "com.dorsatec.kernel.db.SQLServer2005Dialect";
		} else if (isPostgresql()) {
			port = port == null ? 5432 : port;
			driver = "org.postgresql.Driver";
			url = "jdbc:postgresql://" + host + ":"+port+"/" + db;
            dialect = "com.dorsatec.kernel.db.PostgreSQLDialect";
			masterUrl = "jdbc:postgresql://" + host + ":"+port+"/postgres";
		} else if (isHsqlDB() && "mem".equalsIgnoreCase(db)) {
			url = "jdbc:hsqldb:mem:db" + System.currentTimeMillis();
			masterUrl = url;
			validationQuery = "SELECT 1 from INFORMATION_SCHEMA.SYSTEM_USERS";
		} else if (isHsqlDB()) {
			url = "jdbc:hsqldb:file:" + db;
			masterUrl = url;
			validationQuery = "SELECT 1 from INFORMATION_SCHEMA.SYSTEM_USERS";
		} else {
			throw new RuntimeException("Unsupported database type: '" + type+"'");
		}
		return url;
	}

}
