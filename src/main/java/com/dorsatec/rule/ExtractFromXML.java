/*
 * Parses the document's content as XML and fills metadata from the XPath expressions in the xpaths
 * property, which are parsed into index-to-xpath pairs at construction. Each execution builds its
 * own dom4j reader with external entities and DTD loading turned off, evaluates every expression,
 * and sets all non-empty results in one call without saving. Any exception is rethrown through
 * Utils.wrapIfNecessary.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name="extractFromXML", events="Document.create", multi = false)
public class ExtractFromXML implements Rule {
	
	private static final Logger log = LoggerFactory.getLogger(ExtractFromXML.class);
	
	private Map<String,String> xpaths = new ConcurrentHashMap<>();

	public ExtractFromXML(Map<String,String> properties) {
		ValidationUtils.notNull(properties.get("xpaths"), "Must specify a list of xpath expression");
		// Entries split on newlines or ;; and each entry at its first =, so name=//a[@x='1'] gives
		// index name and xpath //a[@x='1']; an entry without = makes substring throw.
		for(String pair : properties.get("xpaths").split("\n|;;")) {
			String index = pair.split("=")[0];
			String xpath = pair.substring(index.length() + 1);
			xpaths.put(index, xpath);
		}
	}
	
	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		SAXReader reader = new SAXReader(false);
		try {
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The parser decodes the bytes by the XML's own declaration (UTF-8 without one).
			Document xml = reader.read(doc.content().read());
			Map<String,String> values = new HashMap<>();
			xpaths.forEach((index,xpath) -> {
				log.trace("Extracting {} using {}", index, xpath);
				String val = "";
				// Text nodes are concatenated, skipping one equal to the whole value so far: texts
				// A, A give A, and A, B, A give ABA. An attribute replaces the value, so the last
				// one wins, and other node types only log a warning.
				for(Object node : xml.selectNodes(xpath)) {
					if(node instanceof Text) {
						String text = ((Text)node).getText();
						if(!val.equals(text)) val += text;
					} else if(node instanceof DefaultAttribute) {
						val = ((DefaultAttribute)node).getValue();
					} else {
						log.warn("Unknown element: " + node);
					}
				}
				
				log.debug("Extracted {} using {} = {}", index, xpath, val);
				if(!Is.empty(val)) values.put(index, val);
			});
			doc.metadata().set(values);
		} catch(Exception e) {
			throw Utils.wrapIfNecessary(e);
		}
		
	}

}
