/*
 * Swaps the extension of the indexed text for the document filename's extension.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.document.IndexFilter;
import com.dorsatec.utils.Utils;

import org.apache.commons.io.FilenameUtils;

public class RetainExtensionFilter implements IndexFilter {
    public String filter(String text , DocumentModel model) {
        String ext = FilenameUtils.getExtension(model.getFilename());
        if ( Utils.isEmpty(ext)) {
            return text;
        }
        // Filename a.PDF with text b.txt gives b.PDF.
        return FilenameUtils.removeExtension(text) + '.' + ext;
    }
}
