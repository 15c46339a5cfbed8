/*
 * Service interface whose one method returns a map of information.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.service.ServiceInterface;

import java.util.Map;

@ServiceInterface
public interface SystemInfo {

	public Map getInfo();
}
