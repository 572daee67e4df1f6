/*
 * Reads and writes a document's metadata values through a lazily built, permission-filtered cache
 * map and pushes accepted writes onto the Document entity. Writes go through set, which builds the
 * cache, then _set, which drops reserved names, normalizes the value, validates it against the
 * node's field, checks write permission and routes special names such as title, filename, status
 * or owner to dedicated document actions. Applied changes are logged and dispatched as an
 * update_index event. get answers built-in names from the entity and falls back to the cache with
 * a case-insensitive lookup. As a save callback, onSave enforces the node's required fields and,
 * after any write, copies summary-enabled values into the document_summary_index table.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentLogger;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.security.Permission;
import com.dorsatec.document.IndexFilter;
import com.dorsatec.document.IndexTextFilter;
import com.dorsatec.document.facets.CompositeIndexFilter;
import com.dorsatec.document.facets.Metadata;
import com.dorsatec.document.facets.Ownership;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.node.IndexField;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.SaveCallback;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.text.MaxFilenameLengthFilter;
import com.dorsatec.utils.text.MaxLengthFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventDef("Document.update_index")
public class MetadataImpl implements Metadata, SaveCallback {

	private Document doc;
	@In
	private DbManager db;
	@In
	private SecurityService security;
	@Property("metadata.field.permissions")
	private boolean enableFieldLevelPerms = true;
	/**
	 * Stays null until getAll first runs; both set methods call getAll before _set so that _set
	 * can compare against and update it.
	 */
	private Map<String, String> indexes;
	private static final Logger log = LoggerFactory.getLogger(MetadataImpl.class);
	private Boolean fullRead;
	private boolean fullWrite;
	/**
	 * Set by either set method and cleared by onSave, so summary rows are rewritten only on a save
	 * that follows a write.
	 */
	private boolean updated;
	private DocumentModel model;
	/**
	 * Width of the summary column, 100 unless the summary.column.width property overrides it.
	 */
	private final static Integer SUMMARY_COLUMN_WIDTH = Utils.prop(100, "summary.column.width");

	public MetadataImpl(DocumentModel model) {
		this.model = model;
		this.doc = model.getDoc();
	}

	@Override
	public void set(String index, String value) {
		// Logged before _set runs, so dropped or unchanged values are still logged; the event
		// fires only when _set reports a change.
		DocumentLogger.update(model, "update_index", index, "=", value);
		updated = true;
		getAll();
		if(!_set(index, value)) {
			return;
		}
		model.dispatch("update_index", Utils.toMap("indexes", Utils.toMap(index, value)));
	}

	/**
	 * _set compares the lowercased index name against this set and silently drops matching writes.
	 */
	private static final Set<String> RESERVED = new HashSet<String>() {{
		add("docid");
		add("createdby");
		add("nodeId");
		add("lastmodified");
		add("visibilityid");
		add("contentsize");
		add("lockowner");
		add("lockownerid");
		add("nodepath");
		add("version");
		add("document");
		add("contentversion");
		add("dataversion");
		add("nodePath");
	}};

	/**
	 * BUILT_IN holds fixed filters keyed by field name. filters caches compiled per-field
	 * expressions; it is static, so every instance shares it.
	 */
	private static Map<String, IndexFilter> BUILT_IN = new ConcurrentHashMap<String, IndexFilter>();
	private static Map<String, IndexFilter> filters = new ConcurrentHashMap<String, IndexFilter>();

	static {
		BUILT_IN.put("title", new IndexTextFilter(new MaxLengthFilter(255)));
		BUILT_IN.put("subject", new IndexTextFilter(new MaxLengthFilter(255)));
		BUILT_IN.put("filename", new CompositeIndexFilter(new RetainExtensionFilter(), new IndexTextFilter(new MaxFilenameLengthFilter(255))));
	}

	/**
	 * Applies steps in order: unidecode, trim, the field's expression filter (only when
	 * metaModelId is positive and a filter property is set), then any built-in filter for the
	 * field name.
	 */
	private String filter(IndexField field, String value) {
		String filtered = Utils.unidecode(value);
		if(filtered != null) {
			filtered = filtered.trim();
		}
		String expr = (String)field.getProperties().get("filter");
		if(field.getMetaModelId() > 0 && !Utils.isEmpty(expr)) {
			// The key includes the expression text, so an edited expression compiles into a new
			// entry instead of reusing the old one.
			String key = field.getMetaModelId() + "_" + field.getFieldId() + "_" + expr;
			if(!filters.containsKey(key)) {
				filters.put(key, new ExpressionFilter(ExpressionUtils.compile(expr)));
			}
			filtered = filters.get(key).filter(filtered, model);
		}

		IndexFilter filter = BUILT_IN.get(field.getName());
		if(filter !=  null) {
			filtered = filter.filter(filtered, model);
		}
		return filtered;
	}

	/**
	 * Returns true only when a value was changed and applied. It returns false for reserved names,
	 * unchanged values or a rejected filename. It throws ValidationException when field validation
	 * fails, and AccessDeniedException when write permission is missing outside a system session.
	 */
	public boolean _set(String index, String value) {
		if(RESERVED.contains(index.toLowerCase())) {
			log.debug("{} is a reserved index name, dropping index value", index);
			return false;
		}

		ValidationUtils.notNull(index, "Must specify an index name");

		IndexField field = model.getNode().getField(index);
		String filtered = filter(field, value);
		field.setValue(filtered);
		String msg = field.validate();
		if(!Utils.isEmpty(msg)) {
			throw new ValidationException(msg);
		}
		String currentValue = indexes.get(field.getName());
		// The equality check comes before the permission check, so writing back an unchanged value
		// needs no write permission.
		if(Utils.equals(currentValue, filtered)) {
			return false;
		}
		if(!model.security().isSystemSession() && !has(field.getName(), Permission.WRITE_METADATA)) {
			throw new AccessDeniedException("Write: " + field.getName() + " on " + doc);
		}
		indexes.put(field.getName(), filtered);
		// After storing under the field's own name, a key differing only in case is removed, so
		// the cache keeps a single spelling.
		String oldCase = getAlternativeKey(field.getName(), indexes);
		if (oldCase != null) {
			indexes.remove(oldCase);
		}
		// Branches compare the raw index argument. createdDate, user, _audit, _event, owner,
		// visibility, node and _filename use the raw value rather than the filtered one.
		if ("title".equalsIgnoreCase(index)) {
			doc.setTitle(filtered);
		} else if ("createdDate".equalsIgnoreCase(index)) {
			doc.setCreatedDate(DateUtils.getDateTime(value));
		} else if ("subject".equalsIgnoreCase(index)) {
			doc.setSubject(filtered);
		} else if ("user".equalsIgnoreCase(index)) {
			model.parties().add(value);
		} else if("_audit".equals(index)) {
			// For example "approved:by manager" gives audit "approved" and description "by
			// manager"; any text after a second colon is dropped.
			String audit = value.split(":")[0];
			String description = value.contains(":")?value.split(":")[1]:null;
			model.audits().add(audit,description);
		} else if ("_status".equalsIgnoreCase(index)) {
			// filed removes all parties and archive archives the document; any other status value
			// only updates the cache.
			if ("filed".equalsIgnoreCase(value)) {
				model.parties().remove(model.parties().getAll());
			} else if("archive".equalsIgnoreCase(value)) {
				model.archive();
			}
		} else if ("_event".equals(index)) {
			model.dispatch(value, new HashMap<String,Object>());
		} else if("owner".equalsIgnoreCase(index)) {
			model.f(Ownership.class).assign(value);
		} else if("visibility".equalsIgnoreCase(index)) {
			model.security().setVisibility(value);
		} else if("node".equalsIgnoreCase(index)) {
			model.moveTo(value);
		} else if("_filename".equalsIgnoreCase(index)) {
			doc.setFilename(value);
		} else if("filename".equalsIgnoreCase(index)) {
			if(model.isOut()) {
				throw new ValidationException("Cannot rename a document while it is checked out");
			}
			// An empty result, or a name that is only an extension such as ".pdf", restores the
			// cached filename and reports no change.
			String baseName = FilenameUtils.getBaseName(filtered);
			if (Utils.isEmpty(filtered) || (filtered.contains(".") && Utils.isEmpty(baseName))) {
				indexes.put("filename", doc.getFilename());
				return false;
			}
			doc.setFilename(filtered);
		} else {
			// The case-variant key is removed from the entity map too, so entity and cache agree.
			if(oldCase != null) {
				doc.getIndexes().remove(oldCase);
			}
			doc.getIndexes().put(field.getName(), filtered);
		}
		return true;
	}

	/**
	 * Returns the first key equal to index ignoring case but not exactly; for example index
	 * "Title" with key "title" gives "title". Returns null when the only match is exact or there
	 * is none.
	 */
	private String getAlternativeKey(String index, Map<String, String> indexes) {
		for (String key : indexes.keySet()) {
			if (!key.equals(index) && key.equalsIgnoreCase(index)) {
				return key;

			}
		}
		return null;
	}

	public boolean has(String index, Permission permission) {
		return model.getNode().has(index, permission, model);
	}

	@Override public void set(Map<String, String> map) {
		// The copy becomes the log entry and the event payload. Entries _set rejects or leaves
		// unchanged are removed, so only applied values are reported, with the caller's unfiltered
		// values.
		Map<String,String> copy = new HashMap<String,String>(map);
		updated = true;
		getAll();
		for(String index: map.keySet()) {
			Object val = map.get(index);
			if(val != null) {
				val = val.toString();
			}
			if(!_set(index, (String)val)) {
				copy.remove(index);
			}
		}
		if(copy.isEmpty()) {
			return;
		}
		DocumentLogger.update(model, "update_index", copy);
		model.dispatch("update_index", Utils.toMap("indexes", copy));
	}

	@Override public String get(String index) {
		// Built-in names are answered from the entity before the cache is consulted.
		if ("node".equalsIgnoreCase(index)) {
			return doc.getNode().getFullPath();
		}
		if ("docId".equalsIgnoreCase(index)
				|| "id".equalsIgnoreCase(index)) {
			return String.valueOf(doc.getDocId());
		}
		if ("createdDate".equalsIgnoreCase(index)
				|| "created".equalsIgnoreCase(index)
				|| "date".equalsIgnoreCase(index)) {
			return DateUtils.getDateTime(doc.getCreatedDate());
		}
		if("createdBy".equalsIgnoreCase(index)
				|| "creator".equalsIgnoreCase(index)) {
			return doc.getCreatedBy().getName();
		}
		if("visibility".equalsIgnoreCase(index)) {
			return doc.getVisibility().getDescription();
		}
		if("ext".equalsIgnoreCase(index)) {
			return FilenameUtils.getExtension(doc.getFilename());
		}
		if("status".equalsIgnoreCase(index)) {
			return doc.getStatus().toString();
		}
		if("version".equalsIgnoreCase(index)) {
			return doc.getContentVersion();
		}
		if("size".equalsIgnoreCase(index)) {
			return doc.getContentSize() + "";
		}
		if("user".equalsIgnoreCase(index)) {
			return doc.getCurrentUsers();
		}
		if("owner".equalsIgnoreCase(index)) {
			return model.f(Ownership.class).getOwner() == null ? null : model.f(Ownership.class).getOwner().getName();
		}
		if("currentVersion".equalsIgnoreCase(index)) {
			return doc.getContentVersion();
		}
		String val = getAll().get(index);
		if(val == null) {
			String oldCase = getAlternativeKey(index, getAll());
			if(oldCase != null) {
				val = getAll().get(oldCase);
			}
		}
		// An empty name falls back to the filename without its extension, so "report.pdf" gives
		// "report".
		if(Utils.isEmpty(val) && "name".equalsIgnoreCase(index)) {
			return FilenameUtils.removeExtension(doc.getFilename());
		}
		return val;
	}

	@Override
	public Map<String, String> getAll() {
		// Built once per instance. filename is always included, while title, subject and custom
		// indexes need READ_METADATA. The live map is returned, so later permission changes are
		// not reflected.
		if (indexes == null) {
			indexes = new HashMap<String, String>();
			indexes.put("filename", doc.getFilename());
			if (has("title", Permission.READ_METADATA)) {
				indexes.put("title", doc.getTitle());
			}
			if (has("subject", Permission.READ_METADATA)) {
				indexes.put("subject", doc.getSubject());
			}
			for (String key : doc.getIndexes().keySet()) {
				if (has(key, Permission.READ_METADATA)) {
					indexes.put(key, doc.getIndexes().get(key));
				}
			}
		}
		return indexes;
	}

	@Override public void onSave() {
		// A required field passes if either the cache or the entity's index map holds a value;
		// this check runs on every save, even without writes.
		for(String required: model.getNode().getRequiredFields()) {
			if(Utils.isEmpty(getAll().get(required)) && Utils.isEmpty(doc.getIndexes().get(required))) {
				throw new ValidationException("Must specify " + required);
			}
		}
		if (!updated) {
			log.trace("Nothing updated");
			return;
		}

		// All entity index names are passed, not only changed ones, so every summary-enabled field
		// is rewritten.
		updateSummaryIndexes(doc.getIndexes().keySet());
		updated = false;
	}

	/**
	 * Names missing from the node's meta model or not summary-enabled are skipped. Values longer
	 * than width minus one are cut: with width 100, a 120-character value becomes its first 96
	 * characters plus "...", 99 in all, while a 99-character value stays unchanged.
	 */
	public void updateSummaryIndexes(Collection<String> indexNames) {
		MetaModel nodeMetaModel = doc.getNode().getMetaModel();
		Set<String> nodeIndexes = nodeMetaModel.getFieldNames();
		Map<String,String> _indexes = new HashMap<String,String>();
		for(String index: indexNames) {
			if (!Is.empty(index) && nodeIndexes.contains(index)) {
				if(nodeMetaModel.getField(index).isSummaryEnabled()) {
					String val = doc.getIndexes().get(index);
					// truncate to fit the summary column
					if(val != null && val.length() > (SUMMARY_COLUMN_WIDTH - 1)) {
						val = val.substring(0, SUMMARY_COLUMN_WIDTH - 4) + "...";
					}
					_indexes.put(index, val);
				}
			}
		}
		if (!_indexes.isEmpty()) {
			// The where clause is built from the numeric document id.
			db.updateSql("document_summary_index", _indexes, " docId = "
					+ model.getDocId());

			if (log.isDebugEnabled()) {
				log.debug("updating " + _indexes.toString());
			}
		} else {
			log.trace("Nothing updated");
		}

	}

}
