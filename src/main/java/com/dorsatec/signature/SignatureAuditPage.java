/*
 * Builds a PDF report styled by ExportStyle: a centered title, the file name with the document id,
 * and the transaction id read from the txId metadata. A table follows with one row per audit of
 * the document. The file the report creates is returned.
 */
package com.dorsatec.signature;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.export.ExportStyle;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.report.PdfReport;
import com.dorsatec.utils.report.Text;

import java.io.File;

/**
 * The audit-trail page appended to a completely signed PDF and served by /verify/{txId}: the
 * document, its transaction id and every audit row up to now.
 */
public final class SignatureAuditPage {

    private SignatureAuditPage() {
    }

    public static File generate(DocumentModel doc) {
        PdfReport report = new PdfReport();
        Kernel.get(ExportStyle.class).style(report);
        report.addText(new Text().text("Audit Trail").align("center").fontSize(20));
        report.addSpace(3);
        report.addText(new Text().text(doc.getFilename() + " - " + doc.getDocId()).fontSize(14).align("center"));
        report.addText(new Text().text("Transaction ID: " + doc.metadata().get("txId")).align("center"));
        report.addSpace(3);
        // The four header numbers sum to 100 (22 + 20 + 20 + 38).
        report.addHeader("Date", 22);
        report.addHeader("User", 20);
        report.addHeader("Audit Type", 20);
        report.addHeader("Audit", 38);
        for (DocumentAudit audit : doc.audits().getAll()) {
            // An audit without a creator gets an empty user cell; the type column shows the audit
            // type's description made readable by EntityUtils.
            report.addRow(DateUtils.getDateTime(audit.getCreatedDate()), audit.getCreatedBy() == null ? "" : audit.getCreatedBy().getName(),
                    EntityUtils.toReadableString(audit.getAuditType().getDescription()), audit.getAudit());
        }
        return report.create();
    }
}
