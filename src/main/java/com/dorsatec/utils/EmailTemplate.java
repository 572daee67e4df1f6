package com.dorsatec.utils;

import java.util.Map;

/**
 * Renders a template into an email. The output starts with header lines (Subject, To, Cc, Bcc, From, From-Name,
 * In-Reply-To), ended by an empty line; the rest is the body (HTML or plain text). Output that does not start
 * with a header line is all body.
 */
public class EmailTemplate {
	private final Template template;

	public EmailTemplate(Template template) {
		this.template = template;
	}

	public EmailDTO process(Map model) {
		String text = template.render(model).replace("\r\n", "\n").replaceFirst("^\\s+", "");
		EmailDTO dto = new EmailDTO();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			String line = text.substring(start, end < 0 ? text.length() : end);
			int colon = line.indexOf(':');
			String name = colon < 0 ? null : line.substring(0, colon).trim().toLowerCase();
			if (!header(dto, name, colon < 0 ? null : line.substring(colon + 1).trim())) {
				break;
			}
			start = end < 0 ? text.length() : end + 1;
		}
		dto.setHtmlBody(text.substring(start).trim());
		return dto;
	}

	private static boolean header(EmailDTO dto, String name, String value) {
		if (name == null) return false;
		switch (name) {
			case "subject": dto.setSubject(value); break;
			case "to": dto.addTo(value); break;
			case "cc": dto.addAddress(value, EmailDTO.AddressType.CC); break;
			case "bcc": dto.addBcc(value); break;
			case "from": dto.setFrom(value); break;
			case "from-name": dto.setFromName(value); break;
			case "in-reply-to": dto.setInReplyTo(value); break;
			default: return false;
		}
		return true;
	}
}
