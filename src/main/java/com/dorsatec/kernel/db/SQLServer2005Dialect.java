package com.dorsatec.kernel.db;

/**
 * The dialect named for db.type=mssql. Hibernate's SQL Server 2005 dialect already does what
 * PostgreSQLDialect adds for PostgreSQL: native ids come from each table's own identity column.
 */
public class SQLServer2005Dialect extends org.hibernate.dialect.SQLServer2005Dialect {

}
