/*
 * Scans the system font directories through iText's FontFactory and keeps a sorted list of
 * printable, capitalized font names. The scan is handed to ExecutorUtils as a Runnable from
 * start(), so the list may still be empty or incomplete when the first request arrives. getList
 * returns that list as JSON, and pdf renders one table row per font, with each name drawn in its
 * own typeface.
 */
package com.dorsatec.web;

import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Private;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.report.PdfReport;
import com.dorsatec.utils.report.Text;
import com.lowagie.text.FontFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role="web")
@Path("font")
@Private
public class FontManager {
    private static final Logger log = LoggerFactory.getLogger(FontManager.class);
    /**
     * Synchronized because the scan task adds names while request threads may read or iterate the
     * same list.
     */
    private List<String> fonts = Collections.synchronizedList(new ArrayList<>());

    @Start
    public void start() {
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                FontFactory.registerDirectories();
                Set<String> fontNames = FontFactory.getRegisteredFonts();
                for (String fontName : fontNames) {
                    // Names that fail Utils.isPrintable are skipped; the rest are stored with
                    // their first letter upper-cased.
                    if (Utils.isPrintable(fontName)) {
                        fonts.add(StringUtils.capitalize(fontName));
                    }
                }
                // Sorts ignoring case, so mixed-case names still come out in alphabetical order.
                Collections.sort(fonts, new Comparator<String>() {
                    @Override
                    public int compare(String s, String s1) {
                        return s.compareToIgnoreCase(s1);
                    }
                });
            }
        });
    }

    @GET
    @Path("list")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getList() {
        // Returns the shared list itself, not a copy.
        return fonts;
    }

    @GET
    @Path("samples.pdf")
    @Produces("application/pdf")
    public InputStream pdf() {
        PdfReport report = new PdfReport();
        report.open();
        report.addHeader("Font", 300);

        fonts.forEach(it -> {
            if (!Is.empty(it)) {
                try {
                    // The name is both the cell text and the font it is drawn in, so each row
                    // shows a sample of that font.
                    report.addCell(new Text(it).font(it).fontSize(13));
                } catch (Exception e) {
                    // A font that cannot be used is logged and skipped, and the remaining rows are
                    // still printed.
                    log.warn("Failed to print: " + it, e.getMessage());
                }
            }
        });

        report.finishTable();

        return FileUtils.open(report.create());
    }
}
