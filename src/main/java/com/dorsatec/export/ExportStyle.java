/*
 * Service that applies fixed styling to a report: Helvetica, margins of 15, font size 8, gray
 * borders, a header color parsed from a hex string and a table width of 95, then opens the report.
 */
package com.dorsatec.export;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.report.Report;

import java.awt.Color;

@Service
public class ExportStyle {
	private String font = "Helvetica";
	private int margins = 15;
    private int medFontSize = 8;
	private String headerColor = "C3DAF9";
	
	public void style(Report report) {
        report.setMargins(margins);
        report.setFont(font);
        report.setFontSize(medFontSize);
        report.setBorderColor(Color.gray);
        report.setHeaderColor(Utils.colorFromString(headerColor));
        report.setTableWidth(95);
        
        // Opening comes only after every setting is applied; callers add content afterwards.
        report.open();
	}
}
