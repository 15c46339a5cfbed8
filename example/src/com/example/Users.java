package com.example;

import com.dorsatec.kernel.Principal;
import com.dorsatec.kernel.PrincipleService;
import com.dorsatec.kernel.service.Singleton;

/** The principal the DAOs put in their entity events: the example has no users, so none. */
@Singleton
public class Users implements PrincipleService {

	@Override
	public Principal getPrincipal() {
		return null;
	}
}
