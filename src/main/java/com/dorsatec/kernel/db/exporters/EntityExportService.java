/*
 * Declares a service contract that reads entity objects from JSON text and writes a list of
 * entities back out as JSON.
 */
package com.dorsatec.kernel.db.exporters;

import com.dorsatec.kernel.service.ServiceInterface;

import java.util.List;

@ServiceInterface
public interface EntityExportService {

	public List<Object> importEntities(String json);

	public String exportEntities(List<Object> entities);
}
