/*
 * Copies the first row of a named data source query into the document's metadata and saves the
 * document. The data source name is checked once at construction, and the query is run with the
 * document's value resolver each time the rule fires.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.DataSource;
import com.dorsatec.datasource.DataSourceResource;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.ValidationUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "dsLookup")
public class DataSourceLookupRule implements Rule {

    private static final Logger log = LoggerFactory.getLogger(DataSourceLookupRule.class);

    private final String name;

    private DataSourceResource resource;

    /**
     * Construction fails with a validation error when "dataSource" is missing or names no
     * DataSource that DbManager can resolve. A bad configuration is therefore rejected before any
     * execution.
     */
    public DataSourceLookupRule(Map<String, String> props) {
        name = props.get("dataSource");

        ValidationUtils.notNull(name, "Must specify a data source");

        DataSource ds = Kernel.get(DbManager.class).resolve(DataSource.class, name);
        ValidationUtils.notNull(ds, "Invalid data source");

        resource = Kernel.get(DataSourceResource.class);
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        List<Map> list = resource.query(name, doc.getValueResolver());

        log.debug("Querying {} for {}", name, doc);

        // Only the first row is used. When the query returns no rows, the document is neither
        // changed nor saved.
        if (!list.isEmpty()) {
            doc.metadata().set(list.get(0));
            doc.save();
        }
    }
}
