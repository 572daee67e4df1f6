/*
 * Looks up wiki articles stored as documents under the System/wiki node and turns them into HTML:
 * Markdown is rendered with commonmark, and any other content is returned unchanged. `getArticle`
 * tries each supported extension in turn and checks read permission on the first document it
 * finds. `getTableOfContents` walks the node tree from the wiki root, recursing into every child
 * node. It lists only documents the caller may read, leaves out the top-level index page and sorts
 * each level.
 */
package com.dorsatec.wiki;

import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentNotFoundException;
import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.commonmark.html.HtmlRenderer;
import org.commonmark.parser.Parser;

@Singleton
public class WikiService {
  public static final String WIKI_NODE = "System/wiki";
  /**
   * Order decides which file wins: for path "guide" it tries guide.html, guide.htm, guide.md, then
   * guide.markdown, and returns the first one that exists.
   */
  private final String[] SUPPORTED_EXTENSIONS = { ".html", ".htm", ".md", ".markdown" };

  public DocumentModel getArticle(String path) throws DocumentNotFoundException {
    for (String ext : SUPPORTED_EXTENSIONS) {
      DocumentModel doc = Kernel.get(Session.class).getDocument(WIKI_NODE + "/" + path + ext);

      if (doc != null) {
        // Permission is checked only on the document that was found, just before it is returned.
        doc.security().check(Permission.READ);
        return doc;
      }
    }

    // Reached only when none of the four extensions gives a document.
    throw new DocumentNotFoundException(path);
  }

  public String getArticleHtml(String path) {
    return getArticleHtml(getArticle(path));
  }

  public String getArticleHtml(DocumentModel doc) {
    // The extension is compared in lower case, so "MD" takes the Markdown branch.
    String ext = doc.getExtension().toLowerCase();

    switch (ext) {
    case "md":
    case "markdown":
      return parseMarkdown(doc.content().readString());
    case "html":
    case "htm":
    // Any extension not listed also falls through here, and its content is returned as raw text.
    default:
      return doc.content().readString();
    }
  }

  private String parseMarkdown(String text) {
    // A new parser and renderer are built on every call.
    Parser parser = Parser.builder().build();
    HtmlRenderer renderer = HtmlRenderer.builder().build();

    return renderer.render(parser.parse(text));
  }

  /**
   * Synchronized, so only one table-of-contents build runs at a time on this instance.
   */
  public synchronized WikiTreeNode getTableOfContents() {
    NodeModel rootNode = Kernel.get(Session.class).getNode(WIKI_NODE);

    return getTableOfContents(rootNode);
  }

  private WikiTreeNode getTableOfContents(NodeModel root) {
    return getTableOfContents(root, 0);
  }

  /**
   * The root starts at depth 0 and each child node is one deeper; articles get the depth of the
   * node that holds them. Child nodes are included whatever their permissions, and only documents
   * are filtered.
   */
  private WikiTreeNode getTableOfContents(NodeModel root, int depth) {
    List<WikiTreeNode> children = new ArrayList<WikiTreeNode>();

    for (NodeModel node : root.getChildren()) {
      children.add(getTableOfContents(node, depth + 1));
    }

    for (DocumentModel doc : root.getDocuments()) {
      if (doc.security().has(Permission.READ)) {
        // The article path is the file name without its extension, e.g. "intro.md" gives "intro".
        String path = FilenameUtils.getBaseName(doc.getFilename());
        String title = doc.metadata().get("title");

        // Only the index document directly under the wiki root is skipped; index documents in
        // sub-nodes stay listed.
        if (root.getFullPath().equals(WIKI_NODE) && path.equals("index"))
          continue;

        String order = doc.metadata().get("order");
        // The order metadata must parse as an integer, or Integer.valueOf throws; when it is
        // absent, null is passed.
        children.add(WikiTreeNode.article(path, title, depth, order == null ? null : Integer.valueOf(order)));
      }
    }

    // Directories and articles are sorted together by WikiTreeNode's own ordering.
    Collections.sort(children);
    return WikiTreeNode.directory(root.getName(), children.toArray(new WikiTreeNode[children.size()]), depth,
        root.getNode().getNodeOrder());
  }
}
