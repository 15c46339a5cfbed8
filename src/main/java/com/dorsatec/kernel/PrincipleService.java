/*
 * Service interface that supplies a Principal through its one method.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.service.ServiceInterface;

@ServiceInterface
public interface PrincipleService {

	public Principal getPrincipal();
}
