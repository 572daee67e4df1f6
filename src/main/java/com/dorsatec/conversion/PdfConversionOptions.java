package com.dorsatec.conversion;

/**
 * Options of a conversion to PDF with the PDF export settings of an office converter: the PDF version selected (0
 * plain PDF, 1 PDF/A-1) and nested export options.
 */
public class PdfConversionOptions extends ConversionOptions {
	int selectPdfVersion;
	PdfConversionOptions pdfOptions;

	public void setSelectPdfVersion(int selectPdfVersion) {
		this.selectPdfVersion = selectPdfVersion;
	}

	public void setPdfOptions(PdfConversionOptions pdfOptions) {
		this.pdfOptions = pdfOptions;
	}
}
