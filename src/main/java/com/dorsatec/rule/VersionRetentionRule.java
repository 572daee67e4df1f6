/*
 * Prunes a document's stored content versions when its content is updated. The entry that is first
 * after reversing the version list is always kept. The count property (default 1) then keeps more
 * entries. With an empty format, it keeps the next count entries in list order. With a date format
 * (default yyyy-MM-dd), it keeps the newest version of each of the first count date groups. Every
 * version still in the list is removed from the document and recorded in one audit entry.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.utils.Is;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "versionRetention", events = "Document.update_content")
public class VersionRetentionRule implements Rule {
  private static final Logger log = LoggerFactory.getLogger(VersionRetentionRule.class);
  private Integer count;
  private String format;

  public VersionRetentionRule(Map<String, String> properties) {
    // A non-numeric count fails here with a NumberFormatException.
    this.count = properties.containsKey("count") ? Integer.valueOf(properties.get("count")) : 1;
    this.format = properties.containsKey("format") ? properties.get("format") : "yyyy-MM-dd";
  }

  @Override
  public void execute(String event, DocumentModel doc, Map props) {
    List<DocumentVersion> versions = new ArrayList<>(doc.content().getVersions());
    if (versions.isEmpty()) return;
    // The first entry after reversing is always kept; what remains in the list gets removed.
    Collections.reverse(versions);
    versions.remove(0);
    // A format key present with an empty value selects the plain-count mode.
    if (Is.empty(format)) {
      for (int i = 0; i < count; i++) {
        if (!versions.isEmpty()) {
          versions.remove(0);
        }
      }
    } else {
      // For each of the first count group entries, keep the latest version of that date group.
      List<String> groups = new ArrayList<>();
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      // Example with count 1: the versions v1, v2 (day A) and v3, v4 (day B) are returned in that
      // order. Reversed and minus the kept v4, the list is v3, v2, v1. The groups are then [B, A].
      versions.forEach(it -> {
        String group = sdf.format(it.getCreatedDate());
        if (!groups.contains(group)) groups.add(group);
      });
      // Groups holds one entry per date group in newest-first order.
      for (int i = 0; i < Math.min(groups.size(), count); i++) {
        String group = groups.get(i);
        // Continuing the example, group B keeps v3, so v2 and v1 are removed.
        versions.stream()
          .filter(it -> sdf.format(it.getCreatedDate()).equals(group))
          .sorted((a, b) -> b.getCreatedDate().compareTo(a.getCreatedDate()))
          .limit(1)
          .forEach(versions::remove);
      }
    }
    versions.forEach(it -> doc.content().removeVersion(it.getVersion()));
    if (!versions.isEmpty()) {
      // Builds the comma-separated list, e.g. "v2, v1", used for both the log and the audit.
      String s = "";
      for (DocumentVersion version : versions) {
        if (s.length() > 0) s += ", ";
        s += version.getVersion();
      }
      log.info("Removing {}", s);
      doc.audits().add("REMOVED_VERSIONS", s);
    }
  }
}
