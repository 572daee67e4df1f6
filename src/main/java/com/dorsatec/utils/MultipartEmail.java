package com.dorsatec.utils;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * An HTML email with attachments that can carry In-Reply-To and be saved as .eml.
 */
public class MultipartEmail extends HtmlEmail {
	private String inReplyTo;

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
		addHeader("In-Reply-To", inReplyTo);
		addHeader("References", inReplyTo);
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	/** Writes the message as RFC-822 (building it if it was not sent yet) and closes the stream. */
	public void save(OutputStream out) throws IOException, MessagingException, EmailException {
		try {
			if (getMimeMessage() == null) buildMimeMessage();
			getMimeMessage().writeTo(out);
		} finally {
			out.close();
		}
	}
}
