package com.dorsatec.kernel.web;

import com.dorsatec.kernel.service.ServiceInterface;

import javax.servlet.http.HttpSession;

/**
 * Acts as the abstraction layer to the actual implementation running the server.
 */
@ServiceInterface
public interface WebServer {

	/**
	 * Returns the session associated with the specified {@code sessionId}.
	 * 
	 * @param sessionId
	 *            identifier of the session
	 * @return the session
	 */
	HttpSession getSession(String sessionId);

	/**
	 * Returns the URL of the host where the services can be reached.
	 */
	String getHostUrl();

	/**
	 * Registers a resource class to be exposed as a web service.
	 * 
	 * @param resourceClass
	 *            The resource class that will be registered.
	 */
	void registerResource(Class resourceClass);

	/**
	 * Deploys a web application from the provided directory.
	 * 
	 * @param name
	 *            context name for accessing the web application
	 * @param path
	 *            the physical path of the application directory
	 */
	void deployWebApp(String name, String path);

	/**
	 * Returns the number of web sessions currently open.
	 */
	public int getSessionCount();

	/**
	 * Returns the public URL of the webserver for external access (eg https://gateway.example/).
	 */
	public String getPublicUrl();
}
