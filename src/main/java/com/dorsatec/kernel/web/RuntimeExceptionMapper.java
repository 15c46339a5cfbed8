package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a runtime exception to a response using the registered {@link WebErrorHandler}, marking
 * the active transaction as failed. Without a handler the exception is logged and returned as a
 * {@link Response#serverError()} with the exception message.
 */
@Provider
public class RuntimeExceptionMapper implements ExceptionMapper<RuntimeException> {

	private static final Logger log = LoggerFactory.getLogger(RuntimeExceptionMapper.class);

	@Override
	public Response toResponse(RuntimeException e) {
		final WebErrorHandler handler = Kernel.safeGet(WebErrorHandler.class);

		final DbManager db = Kernel.safeGet(DbManager.class);
		// Recording the exception makes OpenSessionFilter roll back, even though a normal
		// response is returned to the client.
		if (db != null && db.isTxActive()) {
			db.setException(e);
		}

		if (handler != null) {
			return handler.handle(e);
		} else {
			log.error("Error handling request ", e);

			// Without a handler, the exception message becomes the body of the 500 response.
			return Response.serverError().entity(e.getMessage()).build();
		}
	}
}
