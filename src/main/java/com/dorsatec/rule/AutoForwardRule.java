/*
 * Re-sends a document's stored content, parsed as a MIME message, with one SMTP send for each
 * address in the interpolated "to" list. The address, sender, subject and In-Reply-To templates
 * come from the rule properties and are interpolated against the document each time the rule runs.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.notification.EmailNotifierImpl;
import com.dorsatec.notification.SMTPServer;
import com.dorsatec.utils.Utils;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

@RuleDefinition(name = "autoForwardEmail")
public class AutoForwardRule implements Rule {
	@In
	private EmailNotifierImpl notifier;
	@In
	private SMTPServer smtp;
	private String to;
	private String from;
	private String subject;
	private String inReplyTo;

	public AutoForwardRule(Map<String, String> properties) {
		this.to = properties.get("to");
		this.from = properties.get("from");
		this.subject = properties.get("subject");
		this.inReplyTo = properties.get("inReplyTo");
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		try {
			Session s = smtp.getSession();
			MimeMessage msg = new MimeMessage(s, doc.content().read());
			// Read once before the loop so that each recipient's References value is built from
			// the original header and does not grow with every pass. getHeader returns null when
			// the header is absent.
			String references = msg.getHeader("References", " ");
			for (String email : doc.interpolate(to).split(";")) {
				msg.setRecipients(Message.RecipientType.TO, email);
				// CC and BCC are cleared so the original copy recipients do not get each forward.
				msg.setRecipients(Message.RecipientType.CC, "");
				msg.setRecipients(Message.RecipientType.BCC, "");
				if (!Utils.isEmpty(from))
					msg.setFrom(new InternetAddress(doc.interpolate(from)));
				if (!Utils.isEmpty(inReplyTo)) {
					msg.setHeader("In-Reply-To", doc.interpolate(inReplyTo));
					msg.setHeader("References", Utils.def(references, "") + "\t" + doc.interpolate(inReplyTo));
				}
				if (!Utils.isEmpty(subject))
					msg.setSubject(doc.interpolate(subject));
				notifier.send(msg, s, smtp);
			}
		} catch (MessagingException e) {
			// MessagingException is checked, so it is wrapped to leave the execute signature
			// without a throws clause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "AutoForward[" + to + "]";
	}
}
