/*
 * Scans a document for barcodes and stores the first value that passes an optional regex into a
 * metadata field, with optional pass and fail flags. Only TIFF originals or documents with a PDF
 * rendition are handled. On Windows a TIFF original is scanned directly and anything else as PDF;
 * elsewhere a PDF is converted to TIFF first. One Barcode instance is created lazily and reused,
 * so settings applied in one call stay on it for later calls unless overwritten. Temp files are
 * removed in the finally block.
 */
package com.dorsatec.rule;

import Softek.Barcode;

import com.dorsatec.DocumentModel;
import com.dorsatec.conversion.ConversionEngine;
import com.dorsatec.conversion.ConversionException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.StopWatch;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractFromBarcodeExecutor {

    private static final Logger log = LoggerFactory.getLogger(ExtractFromBarcodeExecutor.class);

    private final ConversionEngine conversion = Kernel.safeGet(ConversionEngine.class);
    private Barcode barcode;

    public void execute(DocumentModel doc, String xml, Map<String, String> properties, Pattern pattern, String index, String passed, String failed) {
        if (barcode == null) {
            barcode = new Barcode();

            // a different licence key applies on Windows
            if (Is.windows()) {
                barcode.LicenseKey = "WINDOWS_LICENSE_KEY_PLACEHOLDER";
            }
            else {
                barcode.LicenseKey = "LICENSE_KEY_PLACEHOLDER";
            }
        }

        String ext = FilenameUtils.getExtension(doc.getFilename()).toLowerCase();

        // The extension is lowercased, so "scan.TIFF" and "scan.tif" both pass.
        if (!doc.hasPdf() && !ext.startsWith("tif")) return;

        File pdf = null;
        File tiff = null;

        try {
            if (ext.startsWith("tif")) {
                tiff = Temp.file(doc.content().read(), "tiff");
            }

            // On Windows a PDF is always made, even for a TIFF original.
            if (Is.windows() || tiff == null)
                pdf = Temp.file(doc.content().readPdf(), "pdf");

            // Off Windows the scan needs TIFF input, so the PDF is converted.
            if (!Is.windows() && tiff == null)
                tiff = conversion.convert(pdf, "test.pdf", "tiff");

            if (tiff == null && pdf == null) return;

            // An XML settings file replaces the built-in defaults below.
            if (!Is.empty(xml)) {
                log.debug("Load from " + xml + ":" + barcode.LoadXMLSettings(xml));
            }
            else {
                barcode.ReadCode39 = 1;
                barcode.NoiseReduction = 10;
                barcode.UseOverSampling = 1;
                barcode.PdfDpi = 300;
                barcode.Despeckle = 1;
            }

            // Applied last, so properties override both the XML and the defaults.
            Reflection.load(barcode, properties);

            StopWatch timer = new StopWatch();
            int barcodes = barcode.ScanBarCode(tiff == null ? pdf.getAbsolutePath() : tiff.getAbsolutePath());
            log.debug("Scanned {} barcodes in {}", barcodes, timer);

            boolean matched = false;

            // Barcode results are numbered from 1, hence the loop bounds.
            for (int i = 1; i <= barcodes; i++) {
                String val = barcode.GetBarString(i);

                if (pattern != null) {
                    Matcher matcher = pattern.matcher(val);

                    if (!matcher.find()) continue;

                    // The pattern needs a capture group: "ID-(\d+)" on "ID-42" stores "42";
                    // barcodes that do not match are skipped and the first match wins.
                    val = matcher.group(1);
                }

                doc.metadata().set(index, val);
                matched = true;
                if (!Utils.isEmpty(passed)) {
                    doc.metadata().set(passed, "true");
                }

                break;
            }

            // With no match and no failed field the document is left unsaved.
            if (!matched && !Is.empty(failed))
                doc.metadata().set(failed, "true");
            else if (!matched)
                return;

            doc.save();
        }
        catch (ConversionException e) {
            // A failed conversion is logged and the document is left unchanged.
            log.warn("Failed to convert PDF to tiff ", e);
            return;
        }
        catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        }
        finally {
            FileUtils.deleteQuietly(pdf);
            FileUtils.deleteQuietly(tiff);
        }
    }
}
