/*
 * Resolves variable names to values for one document, for rules and templates. resolveVariable
 * first tries a fixed set of keys such as dates, users, filename parts and sizes, then falls back
 * to workflow values, event headers, metadata, the given index map and finally the document's own
 * indexes. The model-based constructor enables every source; the document-only constructors leave
 * the model null, so keys read through the model need the first constructor. getAt and
 * propertyMissing both route to resolveVariable, so subscript and property syntax resolve the same
 * way.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.PermLinkBuilder;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.rule.EventHeaders;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.ValueResolver;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.utils.pdf.PdfUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;

public class DocumentValueResolver implements ValueResolver {
  private Document doc;
  private Map indexes;
  private DocumentModel model;
  /**
   * Event headers bound when this resolver was made; may be null.
   */
  private Map headers;

  public DocumentValueResolver(DocumentModel model) {
    this.model = model;
    this.doc = model.getDoc();
    // Headers bound now, usually those of the event being handled, kept as a fallback for
    // headers().
    this.headers = (Map) Kernel.safeGet(EventHeaders.class);
  }

  /**
   * The headers bound now (the event a rule runs for), else those bound when this resolver was
   * made: the model keeps its resolver from one event to the next.
   */
  private Map headers() {
    // With the document-only constructors model and headers are both null, so header lookup is
    // skipped entirely.
    Map bound = model == null ? null : (Map) Kernel.safeGet(EventHeaders.class);
    return bound != null ? bound : headers;
  }

  public DocumentValueResolver(Document doc, Map indexes) {
    this.doc = doc;
    this.indexes = indexes;
  }

  public DocumentValueResolver(Document doc) {
    this.doc = doc;
  }

  public Object getAt(String key) {
    // Lets callers use subscript syntax, e.g. resolver["title"].
    return resolveVariable(key);
  }

  public Object propertyMissing(String name) {
    // Any property name not otherwise defined resolves as a variable.
    return resolveVariable(name);
  }

  @Override
  public Object resolveVariable(String key) {
    // Most keys match case-insensitively, but "now", "users", "node", "permLink" and the
    // "property." prefix match exactly.
    if ("now".equals(key)) {
      return DateUtils.getISO(DateUtils.now());
    } else if ("ip".equalsIgnoreCase(key)) {
      HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
      return HttpUtils.getRemoteAddress(req);
    } else if ("_doc".equalsIgnoreCase(key)) {
      return doc;
    } else if ("_model".equalsIgnoreCase(key)) {
      return model;
    } else if ("_httpIndexes".equalsIgnoreCase(key)) {
      return HttpUtils.encode(model.metadata().getAll());
    } else if ("_httpNodePath".equalsIgnoreCase(key)) {
      return HttpUtils.encode(model.getNodePath());
    } else if ("_httpFilename".equalsIgnoreCase(key)) {
      return HttpUtils.encode(doc.getFilename());
    } else if ("_page_count".equalsIgnoreCase(key)) {
      // Without a PDF the page count is the empty string rather than zero.
      if (model.hasPdf()) {
        return PdfUtils.getPageCount(model.content().getPdf().getInputStream());
      } else {
        return "";
      }
    } else if ("_full_text".equalsIgnoreCase(key)) {
      return model.content().getText();
    } else if (key.startsWith("property.")) {
      // The rest of the key names a JVM system property, e.g. "property.user.home" reads
      // "user.home".
      return System.getProperty(key.substring(("property.").length()));
    } else if ("sessionUser".equalsIgnoreCase(key)) {
      return model.getSession().getUser().getName();
    } else if ("currentUsers".equalsIgnoreCase(key) || "users".equals(key)) {
      return doc.getCurrentUsers();
    } else if ("node".equals(key)) {
      return doc.getNode().getFullPath();
    } else if ("docId".equalsIgnoreCase(key) || "id".equalsIgnoreCase(key)) {
      return String.valueOf(doc.getDocId());
    } else if ("createdDate".equalsIgnoreCase(key) || "created".equalsIgnoreCase(key) || "date".equalsIgnoreCase(key)) {
      return doc.getCreatedDate();
    } else if ("lastModified".equalsIgnoreCase(key)) {
      return doc.getLastModified();
    } else if ("createdBy".equalsIgnoreCase(key) || "creator".equalsIgnoreCase(key)) {
      return doc.getCreatedBy().getName();
    } else if ("owner".equalsIgnoreCase(key)) {
      if (doc.getOwner() == null) {
        return null;
      } else {
        return doc.getOwner().getName();
      }
    } else if ("pastUsers".equalsIgnoreCase(key)) {
      String s = "";
      // Names are joined with ", ": users A and B give "A, B", and no past users give "".
      for (User user : model.parties().getPastUsers()) {
        if (s.length() > 0) {
          s += ", ";
        }
        s += user.getName();
      }
      return s;
    } else if ("visibility".equalsIgnoreCase(key)) {
      return doc.getVisibility().getDescription();
    } else if ("filename".equalsIgnoreCase(key)) {
      return doc.getFilename();
    } else if ("basename".equalsIgnoreCase(key)) {
      return FilenameUtils.getBaseName(doc.getFilename());
    } else if ("_name".equalsIgnoreCase(key)) {
      return FilenameUtils.removeExtension(doc.getFilename());
    } else if ("ext".equalsIgnoreCase(key)) {
      return FilenameUtils.getExtension(doc.getFilename());
    } else if ("title".equalsIgnoreCase(key)) {
      return doc.getTitle();
    } else if ("subject".equalsIgnoreCase(key)) {
      return doc.getSubject();
    } else if ("status".equalsIgnoreCase(key)) {
      return doc.getStatus().toString();
    } else if ("version".equalsIgnoreCase(key)) {
      return doc.getContentVersion();
    } else if ("size".equalsIgnoreCase(key)) {
      return doc.getContentSize();
    } else if ("sizeFormatted".equalsIgnoreCase(key)) {
      // A null or zero size reads "0 bytes" instead of being formatted.
      if (doc.getContentSize() == null || doc.getContentSize() == 0) {
        return "0 bytes";
      } else {
        return FileUtils.formatBytes(doc.getContentSize());
      }
    } else if ("permLink".equals(key)) {
      return Kernel.get(PermLinkBuilder.class).getViewLink(doc.getDocId()).getUrl();
    } else if (model != null && model.workflow().get(key) != null) {
      return model.workflow().get(key);
    } else if (headers() != null && headers().containsKey(key)) {
      return headers().get(key);
    } else if (model != null) {
      return model.metadata().get(key);
    } else if (indexes != null) {
      return indexes.get(key);
    } else {
      return doc.getIndexes().get(key);
    }
  }


  @Override
  public String toString() {
    // Node path and filename followed by the index map, which prints as "null" when none was
    // given.
    return doc.getNode().getFullPath() + "/" + doc.getFilename() + " " + String.valueOf(indexes);
  }
}
