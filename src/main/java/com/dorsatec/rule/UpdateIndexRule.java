/*
 * Writes computed values into metadata fields. When a query is set, it is interpolated and run.
 * For each matching document, source mappings are written onto the triggering document and dest
 * mappings onto the match. Both sides can read values through "source" and "dest" resolvers.
 * Without a query, only source mappings are applied, each evaluated against the triggering
 * document alone.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.CompositeValueResolver;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "updateIndex", events = "Document.create")
public class UpdateIndexRule implements Rule {
  private static final Logger log = LoggerFactory.getLogger(UpdateIndexRule.class);
  private String source;
  private String dest;
  private String query;

  public UpdateIndexRule(Map<String, String> properties) {
    this.source = properties.get("source");
    this.dest = properties.get("dest");
    this.query = properties.get("query");
    // At least one mapping is needed, and dest mappings need a query, because without one there is
    // no document to write them to.
    if (Utils.isEmpty(source) && Utils.isEmpty(dest)) {
      throw new ValidationException("Must specify either a source or destination");
    }
    if (!Utils.isEmpty(dest) && Utils.isEmpty(query)) {
      throw new ValidationException("Must specify a query when updating indexes on a destination document");
    }
  }

  @Override
  public void execute(String event, DocumentModel doc, Map props) {
    if (!Utils.isEmpty(query)) {
      // The query text is interpolated with the triggering document's values before it is run.
      String q = doc.interpolateQuery(query);
      List<DocumentModel> results = doc.getSession().query(q);
      if (results.isEmpty()) {
        log.debug("No results found for {} using {}", doc, q);
        return;
      }
      for (DocumentModel linked : results) {
        CompositeValueResolver resolver = new CompositeValueResolver();
        resolver.addResolver("source", doc.getValueResolver());
        resolver.addResolver("dest", linked.getValueResolver());
        if (!Utils.isEmpty(source)) {
          // The mapping text is split into one entry per line, and it is re-parsed for every
          // result.
          Map<String, String> indexes = Utils.parseMap(source, "\n");
          for (String index : indexes.keySet()) {
            if (!Utils.isEmpty(index)) {
              // With several results, the same keys on the triggering document are overwritten in
              // turn and saved once per result. The last result's values remain.
              doc.metadata().set(index, ExpressionUtils.interpolate(indexes.get(index), resolver));
            }
          }
          doc.save();
        }
        if (!Utils.isEmpty(dest)) {
          Map<String, String> indexes = Utils.parseMap(dest, "\n");
          for (String index : indexes.keySet()) {
            if (!Utils.isEmpty(index)) {
              // Each matched document is saved separately after all of its keys are set.
              linked.metadata().set(index, ExpressionUtils.interpolate(indexes.get(index), resolver));
            }
          }
          linked.save();
        }
      }
    } else if (!Utils.isEmpty(source)) {
      Map<String, String> indexes = Utils.parseMap(source, "\n");
      for (String index : indexes.keySet()) {
        // Only the document's own resolver is used here, so the "source" and "dest" prefixes are
        // not available in this branch.
        doc.metadata().set(index, ExpressionUtils.interpolate(indexes.get(index), doc.getValueResolver()));
      }
      doc.save();
    }
  }

  @Override
  public String toString() {
    // Shows only the source mappings, with lines joined by semicolons; an absent source gives
    // "UpdateIndex[]".
    return "UpdateIndex[" + Utils.def(source, "").replaceAll("\n", ";") + "]";
  }
}
