/*
 * Fills document metadata from the document's text in two ways. Fields are read from fixed
 * positions in a PDF using zones loaded from a template document, and named groups of regular
 * expressions are matched against each line of the full text. Patterns and zones are built once at
 * construction and only read during execution. Text extraction failures are logged at debug level
 * and leave the document unsaved.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.TestContext;
import com.dorsatec.index.fulltext.TextExtractor;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.pdf.FormField;
import com.dorsatec.utils.pdf.TextPositionLocator;
import com.google.code.regex.NamedMatcher;
import com.google.code.regex.NamedPattern;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "extractFromContent", events = "Document.create", multi=false)
public class ExtractFromContentRule implements Rule {

    private static final Logger log = LoggerFactory.getLogger(ExtractFromContentRule.class);

    @In private TextExtractor extractor;

    /**
     * Concurrent collections are used here. They are filled during construction, with zones filled
     * inside a runAsSystem handler, and read on every execution.
     */
    private List<NamedPattern> patterns = new CopyOnWriteArrayList<>();
    private Map<String, FormField> zones = new ConcurrentHashMap<>();

    public ExtractFromContentRule(Map<String, String> properties) {
        String expression = properties.get("expression");
        String template = properties.get("template");

        // Construction fails when neither expression nor template is given.
        ValidationUtils.notNull(Utils.def(expression, template), "Must specify an expression or template");

        if (!Utils.isEmpty(expression)) {
            // Several expressions are separated by ";;". For example, "(?<a>x);;(?<b>y)" yields
            // two patterns, and an invalid one fails construction with its text in the message.
            for (String expr : expression.split(";;")) {
                try {
                    patterns.add(NamedPattern.compile(expr));
                } catch (Exception e) {
                    throw new ValidationException("Invalid pattern: " + expr);
                }
            }
        }

        if (!Utils.isEmpty(template)) {
            // The template document is loaded through runAsSystem, with the session that call
            // provides.
            Kernel.get(Repository.class).runAsSystem(new Handler<Session>() {
                @Override
                public void handle(Session session) throws Exception {
                    try {
                        zones.putAll(TextPositionLocator.loadTemplate(session.getDocument(template).content().read()));
                    } catch (Exception e) {
                        // Any read or parse problem becomes this one generic validation error, and
                        // the cause is not kept.
                        throw new ValidationException("Invalid PDF template");
                    }

                    // A template that yields no fields is rejected as well.
                    if (zones.isEmpty())
                        throw new ValidationException("No fields/zones found in PDF template");
                }
            });
        }
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        String fullText;

        try {
            // Only names ending in ".pdf", in any case, get zone lookup, and their full text comes
            // from the same locator. Other files go through the TextExtractor.
            if (doc.getFilename().toLowerCase().endsWith(".pdf")) {
                TextPositionLocator locator = new TextPositionLocator(doc.content().read());

                for (String field : zones.keySet()) {
                    String value = locator.findTextByPosition(zones.get(field));

                    // Empty zone results leave any existing metadata value for that field
                    // untouched.
                    if (!Utils.isEmpty(value))
                        doc.metadata().set(field, value);
                }

                fullText = locator.getFullText();
            }
            else
                fullText = extractor.extractText(doc.getFilename(), doc.content().read());

            // When a TestContext is available, the extracted text is also stored in it under
            // "fullText".
            TestContext test = Kernel.safeGet(TestContext.class);
            if (test != null)
                test.put("fullText", fullText);

            if (Utils.isEmpty(fullText))
                return;
        }
        catch (Throwable e) {
            // Catching Throwable means even errors during extraction end the run quietly, without
            // a save.
            log.debug("Failed to extract text for context extraction", e);
            return;
        }

        for (NamedPattern pattern : patterns) {
            // Each pattern is tried on every line. When several lines match, later matches
            // overwrite earlier values for the same group names.
            for (String text : fullText.split("\\n")) {
                NamedMatcher matcher = pattern.matcher(text);

                if (matcher.find()) {
                    Map<String, String> groups = matcher.namedGroups();
                    doc.metadata().set(groups);
                }
            }
        }

        // The document is saved whenever some text was extracted, even if no pattern matched.
        doc.save();
    }

    @Override
    public String toString() {
        return "ExtractFromContent[]";
    }
}
