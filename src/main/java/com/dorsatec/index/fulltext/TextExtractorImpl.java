/*
 * Turns a file's bytes into plain text by choosing a reader from the lower-cased file name
 * extension; listed text extensions are read as UTF-8, and any other extension yields "". The
 * input stream is closed once reading finishes, and a read failure is logged and answered with ""
 * instead of being thrown.
 */
package com.dorsatec.index.fulltext;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Email;
import com.dorsatec.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text of PDF (PDFBox), xls (POI), HTML, email (.eml) and plain text files; "" for other kinds.
 */
@Service
public class TextExtractorImpl implements TextExtractor {

    private static final Logger log = LoggerFactory.getLogger(TextExtractorImpl.class);

    /**
     * Matched against the lower-cased extension, so entries must be lower case.
     */
    private static final List<String> TEXT = Arrays.asList("txt", "text", "csv", "xml", "json", "md", "log", "properties", "yml", "yaml",
            "js", "groovy", "sql");

    @Override
    public String extractText(String filename, InputStream in) {
        // The text after the last dot, e.g. "Report.PDF" gives "pdf"; a name without a dot gives
        // "", which reaches the default case.
        String ext = FilenameUtils.getExtension(filename).toLowerCase();
        try (InputStream input = in) {
            switch (ext) {
                case "pdf":
                    try (PDDocument pdf = PDDocument.load(input)) {
                        return new PDFTextStripper().getText(pdf);
                    }
                case "xls":
                    // HSSFWorkbook reads only the binary .xls format, so "xlsx" falls to the
                    // default case.
                    try (ExcelExtractor excel = new ExcelExtractor(new HSSFWorkbook(input))) {
                        return excel.getText();
                    }
                case "eml":
                    // the message's text as its parts' charsets and transfer encodings give it
                    return new Email(input).getTextBody(true);
                case "htm":
                case "html":
                    return Utils.convertHtmlToText(IOUtils.toString(input, StandardCharsets.UTF_8));
                default:
                    return TEXT.contains(ext) ? IOUtils.toString(input, StandardCharsets.UTF_8) : "";
            }
        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions from the parsers reach the
            // caller.
            log.warn("Could not read the text of {}: {}", filename, e.toString());
            return "";
        }
    }
}
