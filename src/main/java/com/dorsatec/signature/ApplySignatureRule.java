package com.dorsatec.signature;

import com.dorsatec.DocumentModel;
import com.dorsatec.rule.Rule;
import com.dorsatec.rule.RuleDefinition;

import java.util.Map;

/**
 * Readies a document for e-signing (SignatureImpl.process): with enable its transaction id is given and its PDF checked,
 * with send the request goes out to the signers of its fields.
 */
@RuleDefinition(name = "applySignature", events = {"Document.create"}, async = false)
public class ApplySignatureRule implements Rule {

    private final boolean enable;
    private final boolean send;

    public ApplySignatureRule(Map<String, String> properties) {
        enable = "true".equals(properties.get("enable"));
        send = "true".equals(properties.get("send"));
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        if (enable || send) {
            doc.signature().enable();
        }
        if (send) {
            doc.signature().send();
        }
    }
}
