/*
 * Wraps each request in a database transaction from the kernel's DbManager, so lazily fetched data
 * can still be loaded while the response is produced. After the chain returns, an exception
 * recorded on the manager, as RuntimeExceptionMapper does, causes a rollback; otherwise the
 * transaction commits. The session is closed in every case.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter used to open a new database session for the duration of the request to allow using
 * lazy fetch.
 */
@WebFilter(value = OpenSessionInView.class, priority = 2, role = "db")
public class OpenSessionFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(OpenSessionFilter.class);

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		log.trace("Opening database session for view");
		final DbManager db = Kernel.get(DbManager.class);

		db.beginTx();
		try {
			chain.doFilter(request, response);

			if (db.getException() != null) {
				// Rethrown so that the catch blocks below roll back, with checked exceptions
				// wrapped in a RuntimeException.
				throw db.getException();
			} else {
				db.commitTx();
			}
		} catch (RuntimeException e) {
			db.rollbackTx();
			throw e;
		} catch (Exception e) {
			db.rollbackTx();
			throw new RuntimeException(e);
		} finally {
			log.trace("Closing database session for view");
			// Runs after commit, rollback or any other throwable, so the session opened by beginTx
			// is always released.
			db.close();
		}
	}

	@Override
	public void destroy() {
	}

}
