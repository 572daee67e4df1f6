/*
 * Runs an external shell command against a temporary copy of the document's content. The command
 * template is interpolated with the document and a "file" value holding the copy's absolute path.
 * It is then run through cmd or bash with the configured timeout. The copy is deleted afterwards
 * whether or not the command succeeds.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows a file to be processed by an external process
 */
@RuleDefinition(name = "commandLineProcess")
public class CommandLineProcessRule implements Rule {
	private static Logger log = LoggerFactory.getLogger(CommandLineProcessRule.class);

	private int timeout;

	@NotEmpty
	private String cmd;

	private String dir;

	public CommandLineProcessRule(Map<String, String> properties) {
		cmd = properties.get("cmd");
		timeout = Integer.valueOf(properties.get("timeout"));
		// The temp directory is resolved once, when the rule is built.
		dir = Temp.dir().getAbsolutePath();
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		// Characters other than letters, digits, dot, underscore and hyphen become underscores.
		// For example, base "My Report (v2)", id 7 and extension "docx" give
		// "My_Report__v2__7.docx".
		String filename = (doc.getBaseName() + "_" + doc.getDocId() + "." + doc.getExtension()).replaceAll("[^A-Za-z0-9._-]", "_");
		File file = new File(dir, filename);
		doc.content().getContent().copyTo(FileObject.open(file));
		try {
			String command = doc.interpolate(cmd, Utils.toMap("file", file.getAbsolutePath()));
			// "||" is the argument separator for the split below, which gives for example
			// ["/bin/bash", "-c", command]. Any "||" inside the interpolated command also splits
			// it.
			command = (Utils.isWindows() ? "cmd||/c||" : "/bin/bash||-c||") + command;
			log.trace("Executing: " + StringUtils.join(command.split("\\|\\|"), " "));
			// timeout is multiplied by 1000, so a property of 30 is passed as 30000.
			String output = ExecutorUtils.execute(command.split("\\|\\|"), timeout * 1000);
			log.debug("Result: " + StringUtils.join(command.split("\\|\\|"), " ") + " -> " + output);
		} finally {
			file.delete();
		}
	}

	@Override
	public String toString() {
		return "CommandLineProcess[" + cmd + "]";
	}
}
