package com.dorsatec.kernel.web;

import com.dorsatec.kernel.service.ServiceInterface;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Service used to convert exceptions into web responses to be returned to the client.
 */
@ServiceInterface
public interface WebErrorHandler {

	/**
	 * Returns a web response representing the error of the exception.
	 * 
	 * @param e
	 *            the thrown exception
	 */
	Response handle(RuntimeException e);

	/**
	 * Handles an exception thrown by the server by writing the error to the http response.
	 * 
	 * @param e
	 *            the exception thrown at the server
	 * @param resp
	 *            the http response
	 * @param req
	 *            the http request
	 */
	public void handle(Exception e, HttpServletResponse resp, HttpServletRequest req) throws IOException;

}
