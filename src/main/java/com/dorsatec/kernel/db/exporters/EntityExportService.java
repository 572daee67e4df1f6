package com.dorsatec.kernel.db.exporters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Entities to and from YAML.
 */
public interface EntityExportService {

	/** Creates or updates the entities of the YAML documents and returns them. */
	List<Object> importEntities(String yaml);

	String exportEntities(List<Object> entities);

	default String exportEntities(Collection<?> entities) {
		return exportEntities(new ArrayList<Object>(entities));
	}
}
