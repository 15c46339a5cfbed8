/*
 * Reads, writes and clears one named attribute in the HTTP session of the current request, which
 * it takes from Kernel. Only set may create a session. Without a current request, get returns null
 * and set and unbind do nothing.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.kernel.Kernel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionProvider implements ServiceProvider, Unbindable {
	private String name;
	
	public SessionProvider(String name){
		this.name = name;
	}
	
	/**
	 * Only fieldName is kept, as the attribute key; the class and annotation arguments are
	 * ignored.
	 */
	public SessionProvider(Class clazz, String fieldName, Object annotation){
		this.name = fieldName;
	}
	
	@Override
	public Object get() {
		HttpSession s = getSession(false);
		if(s == null)
			return null;
		return s.getAttribute(name);
	}
	
	private HttpSession getSession(boolean create){
		HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
		if(req == null)
			return null;
		return req.getSession(create); 
	}
	
	public void set(Object o){
		HttpSession s = getSession(true);
		if(s != null)
			s.setAttribute(name, o);
	}

	@Override
	public void unbind(Object o) {
		HttpSession s = getSession(false);
		if(s != null)
			s.setAttribute(name, null);
	}

	@Override
	public Class getInstanceClass() {
		return null;
	}
}
