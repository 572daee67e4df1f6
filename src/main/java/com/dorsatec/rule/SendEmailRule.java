/*
 * Builds email or SMS notifications for a document and queues them on the email notifier. The
 * constructor reads the rule properties once and picks the template, either a named one or one
 * built from the inline body. Each execute run interpolates the recipient expression against the
 * document, the event properties, JVM system properties and the creating user. It resolves the
 * result to one or more addresses and renders a separate message for each. Each message gets its
 * attachments and is queued, and the document may be flagged in its metadata.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.notification.EmailNotifier;
import com.dorsatec.notification.EmailTemplate;
import com.dorsatec.notification.EmailTemplateManager;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.utils.CompositeListValueResolver;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.MapValueResolver;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValueResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@RuleDefinition(name = "sendEmail")
public class SendEmailRule implements Rule {
  @NotEmpty
  private String to;
  @NotEmpty
  private String subject;
  private String from;
  private EmailTemplate template;
  private String inReplyTo;
  private boolean html;
  private boolean sms;
  private boolean attachSource;
  private boolean attachPdf;
  private boolean attachLinks;
  private boolean attachAttachments;
  /**
   * Metadata key set to "true" on the document after each queued message.
   */
  private String index;

  @In
  private EmailNotifier emailNotifier;
  @In
  private PartyResolver parties;

  /**
   * A flag is true only for the exact string "true", so "TRUE" or "yes" leave it false.
   */
  public SendEmailRule(Map<String, String> properties) {
    this.inReplyTo = properties.get("inReplyTo");
    this.to = properties.get("to");
    this.from = properties.get("from");
    this.subject = properties.get("subject");
    String templateName = properties.get("templateName");
    String body = properties.get("body");
    // A non-empty templateName wins; otherwise the body text becomes the template.
    if (!Is.empty(templateName)) {
      this.template = Kernel.get(EmailTemplateManager.class).getTemplate(templateName);
    } else {
      this.template = Kernel.get(EmailTemplateManager.class).getTemplateFromBody(body);
    }
    this.html = "true".equals(properties.get("html"));
    this.sms = "true".equals(properties.get("sms"));
    this.index = properties.get("index");
    this.attachSource = "true".equals(properties.get("attachSource"));
    this.attachPdf = "true".equals(properties.get("attachPdf"));
    this.attachLinks = "true".equals(properties.get("attachLinks"));
    this.attachAttachments = "true".equals(properties.get("attachAttachments"));
    // The recipient check runs after the template lookup, so an empty "to" still triggers a
    // template lookup before the ValidationException.
    if (Is.empty(this.to)) throw new ValidationException("Must specify a to address");
  }

  @Override
  public void execute(String event, DocumentModel doc, Map props) {
    CompositeListValueResolver resolver = new CompositeListValueResolver(new ValueResolver[]{
        doc,
        new MapValueResolver(props),
        new MapValueResolver(System.getProperties()),
        doc.getCreatedBy()});
    String address = ExpressionUtils.interpolate(this.to, resolver);
    List<String> emails;
    // With sms, the address is always resolved to mobile numbers. Otherwise, anything that is not
    // already an email address is resolved through the party resolver. A plain email address
    // becomes a one-element list.
    if (sms) {
      emails = parties.resolveMobileNumbers(address);
    } else if (!Is.email(address)) {
      emails = parties.resolveEmailAddresses(address);
    } else {
      emails = Arrays.asList(address);
    }
    for (String email : emails) {
      if (Is.empty(email)) continue;
      // The template is rendered anew for each recipient, so every message is its own DTO.
      EmailDTO dto = this.template.render(resolver);
      dto.setTo(email + (this.sms ? "@sms.local" : ""));
      // The subject property is only a fallback for templates that render no subject.
      if (Is.empty(dto.getSubject())) {
        dto.setSubject(ExpressionUtils.interpolate(subject, resolver));
      }
      // Only the content parts whose names appear in the rendered HTML body are added to the
      // message.
      doc.email().getContentParts().values().stream().filter(fo -> dto.getHtmlBody().contains(fo.getName())).forEach(dto::attachContentPart);
      if (!Is.empty(from)) {
        dto.setFrom(ExpressionUtils.interpolate(this.from, resolver));
      }
      if (!Is.empty(inReplyTo)) {
        dto.setInReplyTo(doc.interpolate(inReplyTo));
      }
      if (attachPdf) {
        FileObject pdf = doc.content().getPdf();
        if (pdf == null) {
          dto.attach(doc.content().getContent());
        } else {
          dto.attach(pdf);
        }
      }
      // The source is skipped when the first attachment already has the document's filename. This
      // can happen when attachPdf fell back to attaching the content itself.
      if (attachSource && (dto.getAttachmentFiles().isEmpty() || !dto.getAttachmentFiles().get(0).getFilename().equals(doc.getFilename())) && doc.hasContent()) {
        dto.attach(doc.content().getContent());
      }
      if (attachAttachments) {
        doc.attachments().getAllContent().forEach(dto::attach);
      }
      if (attachLinks) {
        for (DocumentModel link : doc.links().getAll()) {
          FileObject pdf = link.content().getPdf();
          // A linked document with neither a PDF nor content contributes nothing.
          if (pdf == null && link.hasContent()) {
            dto.attach(link.content().getContent());
          } else if (pdf != null) {
            dto.attach(pdf);
          }
        }
      }
      emailNotifier.queue(dto);
      // With several recipients, the same key is set and the document saved once per recipient.
      if (!Is.empty(index)) {
        doc.metadata().set(index, "true");
        doc.save();
      }
    }
  }

  @Override
  public String toString() {
    return "SendEmail[" + to + "]";
  }
}
