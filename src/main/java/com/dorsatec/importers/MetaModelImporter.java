/*
 * Exports a meta model's fields as a CSV file and imports such a file back, updating fields it
 * already has and creating the rest. getField turns one row and its parsed properties into a new
 * field, and getProperties is its reverse: it writes the listed bean properties that are set and
 * differ from a new field's, plus every entry of the field's own property map under the
 * "property." prefix. Both public operations first go through getModel, which turns an all-digit
 * argument into an Integer id before resolving it and fails when nothing is found.
 */
package com.dorsatec.importers;

import com.dorsatec.data.ListIndex;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.csv.CSVIterator;
import com.dorsatec.utils.csv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV import and export of a meta model's index fields: one row per field with its name,
 * description, type and the properties that differ from a new field's ("k=v&k2=v2"; entries of
 * the field's own property map are prefixed "property.").
 */
@Service
public class MetaModelImporter {

	private static final Logger log = LoggerFactory.getLogger(MetaModelImporter.class);

	/**
	 * The bean properties that export writes, in this order. Import is wider: it loads every key
	 * of the row that lacks the prefix.
	 */
	private static final String[] PROPERTIES = { "listIndexId", "linkToIndex", "autoNumberId", "defaultValue", "tooltip",
			"regex", "minLength", "maxLength", "min", "max", "future", "past", "order", "displayWidth", "mandatory",
			"required", "editable", "readOnly", "visible", "summaryEnabled" };

	/**
	 * Marks a key as an entry of the field's property map rather than a bean property.
	 */
	private static final String PROPERTY = "property.";

	@In
	private DbManager db;

	/**
	 * The description falls back to the name when empty. The type is trimmed and upper-cased, so "
	 * text " becomes TEXT, and a name that is not an IndexType constant makes valueOf throw. With
	 * null props only these three columns are set.
	 */
	public static MetaModelField getField(Map<String, String> record, Map<String, String> props) {
		MetaModelField field = new MetaModelField();
		field.setName(record.get("name"));
		field.setDescription(Utils.isEmpty(record.get("description")) ? record.get("name") : record.get("description"));
		if (!Utils.isEmpty(record.get("type"))) {
			field.setIndexType(IndexType.valueOf(record.get("type").trim().toUpperCase()));
		}
		if (props != null) {
			Map<String, String> values = new LinkedHashMap<>();
			// For example, "property.color" goes into the property map as "color", while
			// "maxLength" goes to the bean through BeanUtils.load.
			props.forEach((k, v) -> {
				if (k.startsWith(PROPERTY)) {
					field.getProperties().put(k.substring(PROPERTY.length()), v);
				} else {
					values.put(k, v);
				}
			});
			BeanUtils.load(field, values);
			if (field.getListIndexId() != null) {
				// The method is static, so it cannot use the injected db and looks the list index
				// up through the kernel.
				field.setListIndex(Kernel.get(DbManager.class).find(ListIndex.class, field.getListIndexId()));
			}
		}
		return field;
	}

	/**
	 * Comparing against a fresh field drops every value that a new field already has. For example,
	 * maxLength 50 and a property map of {color=red} give "maxLength=50&property.color=red". With
	 * nothing to write the result is "".
	 */
	public static String getProperties(MetaModelField field) {
		Map values = BeanUtils.getFields(field);
		Map defaults = BeanUtils.getFields(new MetaModelField());
		Map<String, Object> props = new LinkedHashMap<>();
		for (String name : PROPERTIES) {
			Object value = values.get(name);
			if (value != null && !Objects.equals(value, defaults.get(name))) {
				props.put(name, value);
			}
		}
		field.getProperties().forEach((k, v) -> props.put(PROPERTY + k, v));
		return props.isEmpty() ? "" : Utils.toString(props);
	}

	/**
	 * The rows go to a temporary file, and the caller gets a stream over it that the caller must
	 * close. Any failure is rethrown through Utils.wrapIfNecessary.
	 */
	public InputStream exportFields(String metaModel) {
		MetaModel model = getModel(metaModel);
		try {
			File temp = Temp.file("csv");
			CSVWriter writer = new CSVWriter(temp, new String[] { "name", "description", "type", "properties" });
			for (MetaModelField field : model.getFields()) {
				writer.write(Utils.toMap("name", field.getName(), "description", field.getDescription(), "type",
						field.getIndexType().name(), "properties", getProperties(field)));
			}
			// Closing the writer first makes sure every row is in the file before it is opened for
			// reading.
			writer.close();
			return new FileInputStream(temp);
		} catch (Exception e) {
			throw Utils.wrapIfNecessary(e);
		}
	}

	/**
	 * Fields already in the model (by name) are updated, the others are added to it.
	 */
	public void importFields(String metaModel, InputStream csv) {
		// Rows without a name are skipped. A row matches an existing field when Utils.dbName of
		// its name finds one in the model.
		MetaModel model = getModel(metaModel);
		DAO<MetaModelField> dao = db.getDao(MetaModelField.class);
		for (Map<String, String> record : new CSVIterator(new InputStreamReader(csv))) {
			if (Utils.isEmpty(record.get("name"))) {
				continue;
			}
			// An empty properties column gives null, so an update then leaves the existing bean
			// properties as they are.
			Map<String, String> props = Utils.isEmpty(record.get("properties")) ? null : Utils.parseMap(record.get("properties"));
			MetaModelField field = getField(record, props);
			MetaModelField existing = model.getField(Utils.dbName(field.getName()));
			if (existing == null) {
				log.debug("Adding field {} to {}", field.getName(), model);
				field.setMetaModel(model);
				dao.create(field);
			} else {
				log.debug("Updating field {} of {}", field.getName(), model);
				// The description and the type always come from the row. The property map is
				// merged, so existing entries that the row leaves out are kept.
				existing.setDescription(field.getDescription());
				existing.setIndexType(field.getIndexType());
				existing.getProperties().putAll(field.getProperties());
				if (props != null) {
					// Prefixed keys are removed because getField has already put them into field's
					// property map, which was merged above. Only bean properties are then loaded
					// onto the existing field.
					props.keySet().removeIf(k -> k.startsWith(PROPERTY));
					BeanUtils.load(existing, props);
				}
				dao.update(existing);
			}
		}
	}

	private MetaModel getModel(String metaModel) {
		// "12" is resolved as the Integer 12, while any other string is passed on unchanged.
		MetaModel model = db.resolve(MetaModel.class, Utils.isInteger(metaModel) ? (Object) Integer.valueOf(metaModel) : metaModel);
		if (model == null) {
			throw new ValidationException("Meta model not found: " + metaModel);
		}
		return model;
	}
}
