package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

/**
 * Hibernate connection provider (hibernate.connection.provider_class) that takes connections from
 * the kernel's pool, the DataSource of the {@link AbstractDbConfig} service. The pool belongs to
 * that service, so close() leaves it open.
 */
public class ConnectionProviderImpl implements ConnectionProvider {

    private AbstractDbConfig config;

    @Override
    public void configure(Properties props) throws HibernateException {
        config = Kernel.get(AbstractDbConfig.class);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Asked each time, so a data source rebuilt by resetDataSource is picked up.
        return config.getDataSource().getConnection();
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        // Returns the connection to the pool.
        conn.close();
    }

    @Override
    public void close() throws HibernateException {
    }

    @Override
    public boolean supportsAggressiveRelease() {
        return true;
    }
}
