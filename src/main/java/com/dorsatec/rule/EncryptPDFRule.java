/*
 * Replaces the document's content with a security-protected PDF. The owner and user passwords are
 * interpolated against each document, and permission settings are taken from the rule properties.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.pdf.PdfUtils;

import java.io.InputStream;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@RuleDefinition(name = "encryptPdf")
public class EncryptPDFRule implements Rule {

    @NotEmpty
    private String owner;
    private String user;

    private Map<String, String> permissions;

    public EncryptPDFRule(Map<String, String> props) {
        this.owner = props.get("owner");
        this.user = props.get("user");
        // Picks the properties whose keys start with "permissions-". This map is built once and
        // passed unchanged to applySecurity on every run.
        this.permissions = Utils.subMap("permissions-", props);
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        // The rewritten content is read back in full and written over the original.
        InputStream encrypted = PdfUtils.applySecurity(doc.content().read(), doc.interpolate(user), doc.interpolate(owner),
                permissions);
        doc.content().write(encrypted);
    }


    @Override
    public String toString() {
        return "EncryptPdf[]";
    }

}
