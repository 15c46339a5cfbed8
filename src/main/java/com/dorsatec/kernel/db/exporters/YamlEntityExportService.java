/*
 * Converts between entity objects and one YAML string of several documents, both ways. Import
 * gives a fresh Constructor a tag for each @Entity class the kernel reports, so a document tagged
 * with a simple class name is built as that class. Export adds the same kind of tag for each
 * object's class and joins the single dumps. Both sides read and write fields directly instead of
 * going through getters and setters.
 */
package com.dorsatec.kernel.db.exporters;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.Service;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Entities as YAML documents, one per entity, each tagged with the entity's simple class name
 * ("!&lt;Item&gt;") and holding its fields. Every @Entity class the kernel knows can be read.
 */
@Service
public class YamlEntityExportService implements EntityExportService {

	@Override
	public List<Object> importEntities(String yml) {
		Constructor constructor = new Constructor(new LoaderOptions());
		for (Class clazz : Kernel.instance().usesAnnotation(Entity.class)) {
			constructor.addTypeDescription(new TypeDescription(clazz, new Tag(clazz.getSimpleName())));
		}
		Yaml yaml = new Yaml(constructor);
		// Field access lets an entity that has getters but no setters still be filled.
		yaml.setBeanAccess(BeanAccess.FIELD);
		List<Object> entities = new ArrayList<>();
		for (Object entity : yaml.loadAll(yml)) {
			entities.add(entity);
		}
		return entities;
	}

	@Override
	public String exportEntities(List<Object> entities) {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Representer representer = new Representer(options);
		Yaml yaml = new Yaml(representer, options);
		yaml.setBeanAccess(BeanAccess.FIELD);
		StringBuilder yml = new StringBuilder();
		for (Object entity : entities) {
			representer.addClassTag(entity.getClass(), new Tag(entity.getClass().getSimpleName()));
			// The separator goes only between documents, so one entity gives one document with no
			// leading "---", and an empty list gives "".
			if (yml.length() > 0) {
				yml.append("---\n");
			}
			yml.append(yaml.dump(entity));
		}
		return yml.toString();
	}
}
