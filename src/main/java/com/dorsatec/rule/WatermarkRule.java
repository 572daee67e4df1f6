/*
 * Stamps a configured watermark onto a document's PDF and stores the result as a new PDF. The
 * constructor loads the watermark configuration named in the properties once and fully initialises
 * it. Each execute run copies the configured PDF watermark and fills in its text from the
 * document. It can add an image read from another document, then writes the watermarked file back
 * through the document's content.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.WatermarkConfig;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.pdf.PdfUtils;
import com.dorsatec.utils.pdf.PdfWatermark;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.SerializationUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "watermark")
public class WatermarkRule implements Rule {
  private static final Logger log = LoggerFactory.getLogger(WatermarkRule.class);
  private WatermarkConfig watermark;

  public WatermarkRule(Map<String, String> properties) {
    // A missing or unknown watermark property fails validation on the next line.
    this.watermark = Kernel.get(DbManager.class).resolve(WatermarkConfig.class, properties.get("watermark"));
    ValidationUtils.notNull(watermark, "Must specify a watermark");
    // Forces the lazily loaded entity to load now, so its fields can be read later in execute.
    Hibernate.initialize(watermark);
  }

  @Override
  public void execute(String event, DocumentModel doc, Map props) {
    // Only documents with an image or a filename ending in "pdf", in any case (e.g. "Report.PDF"),
    // are processed; others are skipped with a warning.
    if (!doc.hasImage() && !doc.getFilename().toLowerCase().endsWith("pdf")) {
      log.warn("Not watermarking document without a PDF: {}", doc);
      return;
    }
    // A copy per document, so the interpolated text leaves the config's template as it is.
    PdfWatermark pdfWatermark = (PdfWatermark) SerializationUtils.clone(watermark.getPdfWatermark());
    pdfWatermark.setString(doc.interpolate(pdfWatermark.getString()));
    try {
      // The image path names a document in the current session; its content is decoded as an
      // image.
      if (!Utils.isEmpty(watermark.getImagePath())) {
        pdfWatermark.setImage(ImageIO.read(doc.getSession().getDocument(watermark.getImagePath()).content().read()));
      }
    } catch (IOException e) {
      // A failed image read stops the rule and names the configured path.
      throw new IllegalArgumentException("Failed to read watermark image: " + watermark.getImagePath());
    }
    try {
      // The stamped output is a separate file that is streamed back in as the document's new PDF,
      // with a note naming the watermark.
      File watermarked = PdfUtils.applyWatermark(pdfWatermark, doc.content().getPdf().getFile());
      doc.content().updatePdf(new FileInputStream(watermarked), "Watermarked with " + watermark.getName());
    } catch (FileNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return "Watermark[" + watermark.getName() + "]";
  }
}
