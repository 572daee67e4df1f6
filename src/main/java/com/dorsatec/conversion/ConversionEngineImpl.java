/*
 * Every request takes the same path. The public convert methods lower-case the target and check
 * it, and the stream variant first spools its input to a temp file. The private convert then takes
 * a queue permit when the options ask for one, and run picks the output by target. run gets either
 * a whole PDF from toPdf or page images from pages, which hands them to a PageSink that builds the
 * PDF, PNG or TIFF. Work happens in temp files: the caller owns the returned file or stream, and
 * intermediate PDFs are deleted once read.
 */
package com.dorsatec.conversion;

import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.StopWatch;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.pdf.PdfUtils;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.commonmark.parser.Parser;
import org.commonmark.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Converts in this process, with the libraries at hand: PDFs (rendered by PDFBox), images (whatever ImageIO reads),
 * Excel 97 workbooks (POI), HTML, Markdown and plain text. Office documents are made PDFs, plain or PDF/A, by
 * LibreOffice's soffice (the conversion.soffice setting, else soffice on the PATH); where it is not found they are
 * refused as unsupported, and so is a PDF/A export of other types. Flash output is refused: LibreOffice has no such
 * filter. Conversions through the queue run at most conversion.threads (2) at a time.
 */
@Singleton
public class ConversionEngineImpl implements ConversionEngine {
	private static final Logger log = LoggerFactory.getLogger(ConversionEngineImpl.class);

	/**
	 * The only targets canConvert accepts and check lets through; pdf-flat is a PDF whose pages
	 * are each one rasterized image.
	 */
	private static final List<String> TARGETS = Arrays.asList("pdf", "pdf-flat", "png", "tiff");

	/**
	 * Extensions sent to LibreOffice; in kind they win over the MIME type. xls is absent because
	 * POI renders it in this process.
	 */
	private static final List<String> OFFICE = Arrays.asList("doc", "docx", "odt", "rtf", "ppt", "pptx", "odp", "xlsx", "ods");

	/**
	 * What run and toPdf dispatch on; kind gives one per file name, or null.
	 */
	private enum Kind {
		PDF, IMAGE, XLS, HTML, MARKDOWN, TEXT, OFFICE
	}

	/**
	 * Receives each page in order with the resolution it should print at; an IOException it throws
	 * ends the run.
	 */
	private interface PageSink {
		void page(BufferedImage image, float dpi) throws IOException;
	}

	/**
	 * Fair, so waiting conversions get permits in arrival order; Math.max keeps one permit when
	 * the setting is zero or negative, which would otherwise block every queued conversion.
	 */
	private final Semaphore queue = new Semaphore(Math.max(1, Utils.prop(2, "conversion.threads")), true);

	@Override
	public boolean canConvert(String filename, String targetFormat) {
		// Ignores options, so a PDF/A request for a non-office file still answers true here and is
		// refused later by check.
		return kind(filename) != null && TARGETS.contains(targetFormat.toLowerCase());
	}

	@Override
	public File convert(File source, String filename, String targetFormat) throws ConversionException {
		// Default options: no watermark, no PDF/A, and run's dpi and page defaults.
		return convert(source, filename, targetFormat.toLowerCase(), new ConversionOptions());
	}

	@Override
	public InputStream convert(InputStream source, String filename, String targetFormat, ConversionOptions options) throws ConversionException {
		String target = targetFormat.toLowerCase();
		// Checked before spooling, so an unsupported request costs no temp file.
		check(filename, target, options);
		// The converters and soffice read files, not streams; the temp file keeps the name's
		// extension, or .tmp when there is none.
		File file = Temp.file(source, "." + Utils.def(FilenameUtils.getExtension(filename), "tmp"));
		try {
			// Null options are replaced because the private convert reads queue and properties
			// from them.
			File out = convert(file, filename, target, options == null ? new ConversionOptions() : options);
			// The output is removed when the caller closes this stream, so the caller must close
			// it.
			return Files.newInputStream(out.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
		} catch (IOException e) {
			throw new ConversionException("Cannot read the conversion of " + filename, e);
		} finally {
			// Only the spooled input goes here; the output lives until the stream is closed.
			file.delete();
		}
	}

	private File convert(File source, String filename, String target, ConversionOptions options) throws ConversionException {
		// Checked again because the File variant arrives without the stream variant's check.
		check(filename, target, options);
		boolean queued = options.queue;
		StopWatch timer = new StopWatch();
		try {
			// acquire sits outside the inner try, so an interrupt while waiting never releases a
			// permit that was not taken.
			if (queued)
				queue.acquire();
			try {
				File out = run(source, kind(filename), target, options);
				log.debug("Converted {} to {} in {}", filename, target, timer);
				return out;
			} finally {
				if (queued)
					queue.release();
			}
		} catch (InterruptedException e) {
			// Catching cleared the interrupt flag; setting it again lets callers up the stack see
			// it.
			Thread.currentThread().interrupt();
			throw new ConversionException("Interrupted while converting " + filename, e);
		} catch (ConversionException e) {
			// Keeps run's own messages, such as a missing page, from being wrapped a second time.
			throw e;
		} catch (Exception e) {
			// Anything else, from I/O to a non-numeric option, becomes a ConversionException
			// carrying the cause's message.
			throw new ConversionException("Failed to convert " + filename + " to " + target + ": " + e.getMessage(), e);
		}
	}

	private static void check(String filename, String target, ConversionOptions options) throws UnsupportedFileTypeException {
		// Flash is refused first, with its own reason.
		if ("swf".equals(target))
			throw new UnsupportedFileTypeException("Flash output needs a converter that LibreOffice does not have");
		// The added note marks the case where the source type, not the target, has no converter.
		if (kind(filename) == null || !TARGETS.contains(target))
			throw new UnsupportedFileTypeException("No converter for " + filename + " to " + target
					+ (kind(filename) == null ? "; this type needs an outside converter, which is not installed" : ""));
		// Only the plain pdf target uses the version; pdf-flat, png and tiff accept PDF/A options
		// and ignore them.
		if ("pdf".equals(target) && pdfVersion(options) != 0 && kind(filename) != Kind.OFFICE)
			throw new UnsupportedFileTypeException("PDF/A export is made by LibreOffice of office documents only, not of " + filename);
	}

	/** the PDF version selected for LibreOffice's PDF export (0 plain PDF, 1 PDF/A-1...), on the options or nested */
	private static int pdfVersion(ConversionOptions options) {
		// Options of any other class mean a plain PDF.
		PdfConversionOptions pdf = options instanceof PdfConversionOptions ? (PdfConversionOptions) options : null;
		if (pdf == null)
			return 0;
		// A non-zero outer value wins, else the nested pdfOptions is asked: outer 0 with nested 1
		// gives 1, outer 2 with nested 1 gives 2.
		return pdf.selectPdfVersion != 0 || pdf.pdfOptions == null ? pdf.selectPdfVersion : pdf.pdfOptions.selectPdfVersion;
	}

	/** LibreOffice's soffice: the conversion.soffice setting, else soffice on the PATH; null where it is not found */
	private static File soffice() {
		String setting = Utils.prop("conversion.soffice");
		// A non-empty setting is final: if it is not executable the PATH is not searched, and
		// office types become unsupported.
		if (!Utils.isEmpty(setting))
			return new File(setting).canExecute() ? new File(setting) : null;
		// PATH entries are tried in order for a file named exactly soffice; the first executable
		// one wins.
		for (String dir : Utils.def(System.getenv("PATH"), "").split(File.pathSeparator))
			if (new File(dir, "soffice").canExecute())
				return new File(dir, "soffice");
		return null;
	}

	/** the kind of content by the file name's extension or MIME type; null when there is no converter for it here */
	private static Kind kind(String filename) {
		// An office extension decides alone: such a file is OFFICE when soffice is found and
		// unsupported otherwise, whatever its MIME type.
		if (OFFICE.contains(FilenameUtils.getExtension(filename).toLowerCase()))
			return soffice() == null ? null : Kind.OFFICE;
		String mime = MimeUtils.getMimeType(filename);
		if ("application/pdf".equals(mime))
			return Kind.PDF;
		// An image type counts only when ImageIO has a reader for it, so the set follows the
		// installed ImageIO plugins.
		if (mime.startsWith("image/"))
			return ImageIO.getImageReadersByMIMEType(mime).hasNext() ? Kind.IMAGE : null;
		if ("application/vnd.ms-excel".equals(mime))
			return Kind.XLS;
		if ("text/html".equals(mime) || "application/xhtml+xml".equals(mime))
			return Kind.HTML;
		if ("text/x-web-markdown".equals(mime))
			return Kind.MARKDOWN;
		// Other text types, XML and JSON are printed as their raw text.
		return mime.startsWith("text/") || "application/xml".equals(mime) || "application/json".equals(mime) ? Kind.TEXT : null;
	}

	private File run(File source, Kind kind, String target, ConversionOptions options) throws Exception {
		// Options are strings parsed here; TIFF defaults to 300 dpi and the others to 200, and the
		// pdf target uses neither.
		int dpi = prop(options, "dpi", "tiff".equals(target) ? 300 : 200);
		// Pages count from 1; a first of 0 or below is read as 1.
		int first = Math.max(1, prop(options, "first", 1));
		switch (target) {
		case "pdf":
			File pdf = toPdf(source, kind, pdfVersion(options));
			if (options.getWatermark() == null)
				return pdf;
			// The unmarked PDF is deleted once the watermarked copy exists; only the copy is
			// returned.
			File marked = PdfUtils.applyWatermark(options.getWatermark(), pdf);
			pdf.delete();
			return marked;
		case "pdf-flat":
			File flat = Temp.file("pdf");
			try (PDDocument doc = new PDDocument()) {
				// Every page is rasterized at the dpi and stored as JPEG, so the result holds no
				// text.
				pages(source, kind, dpi, 1, Integer.MAX_VALUE, (image, res) -> addPage(doc, image, res, false));
				doc.save(flat);
			}
			return flat;
		case "png":
			File png = Temp.file("png");
			// One-slot array because the lambda cannot assign a local; with first equal to last
			// the sink runs at most once.
			BufferedImage[] page = new BufferedImage[1];
			pages(source, kind, dpi, first, first, (image, res) -> page[0] = image);
			// Still null when first is past the page or frame count, as the loop in pages then
			// runs zero times.
			if (page[0] == null)
				throw new ConversionException("There is no page " + first);
			ImageIO.write(page[0], "png", png);
			return png;
		// Serves tiff only, since check lets no other target through.
		default:
			File tiff = Temp.file("tiff");
			// next throws when no TIFF writer is installed, and convert wraps that.
			ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
				writer.setOutput(out);
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType("LZW");
				// One write sequence, so each page becomes a frame of a single multi-page TIFF.
				writer.prepareWriteSequence(null);
				// Only TIFF honours a last property; its default takes every remaining page.
				pages(source, kind, dpi, first, prop(options, "last", Integer.MAX_VALUE), (image, res) -> writer.writeToSequence(new IIOImage(image, null, null), param));
				writer.endWriteSequence();
			} finally {
				// Runs after try-with-resources has closed the stream, on failure too.
				writer.dispose();
			}
			return tiff;
		}
	}

	private static int prop(ConversionOptions options, String name, int def) {
		String value = options.properties.get(name);
		// Blank or missing means the default; spaces are trimmed, but a non-integer throws
		// NumberFormatException.
		return Utils.isEmpty(value) ? def : Integer.parseInt(value.trim());
	}

	/** a new PDF of the content; an office document's in the PDF version selected */
	private File toPdf(File source, Kind kind, int version) throws Exception {
		File pdf = Temp.file("pdf");
		switch (kind) {
		case PDF:
			// Copied, not returned, so the caller may delete the result without losing the source.
			FileUtils.copyFile(source, pdf);
			return pdf;
		case OFFICE:
			// a profile of its own for each run, so that conversions side by side don't share one
			File dir = Temp.dir();
			try {
				// The export filter gets SelectPdfVersion as a JSON option, 0 for plain PDF;
				// soffice's output and errors go to the log file read on failure.
				Process soffice = new ProcessBuilder(soffice().getPath(), "-env:UserInstallation=" + new File(dir, "profile").toURI(),
						"--headless", "--convert-to", "pdf:writer_pdf_Export:{\"SelectPdfVersion\":{\"type\":\"long\",\"value\":\"" + version + "\"}}",
						"--outdir", dir.getPath(), source.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
				// Waits for soffice to exit, with no time limit.
				soffice.waitFor();
				// soffice names its output after the input's base name in --outdir, so input.docx
				// gives input.pdf.
				File out = new File(dir, FilenameUtils.getBaseName(source.getName()) + ".pdf");
				// A missing file, not the exit code, counts as failure; the message carries both
				// the code and soffice's log.
				if (!out.isFile())
					throw new ConversionException("LibreOffice made no PDF (exit " + soffice.exitValue() + "): "
							+ FileUtils.readFileToString(new File(dir, "log"), StandardCharsets.UTF_8).trim());
				// Copied out because the whole work directory is deleted in the finally below.
				FileUtils.copyFile(out, pdf);
				return pdf;
			} finally {
				FileUtils.deleteQuietly(dir);
			}
		case IMAGE:
			try (PDDocument doc = new PDDocument()) {
				// The dpi of 0 is unused, as image frames bring their own resolution; they are
				// stored lossless.
				pages(source, kind, 0, 1, Integer.MAX_VALUE, (image, dpi) -> addPage(doc, image, dpi, true));
				doc.save(pdf);
			}
			return pdf;
		case XLS:
			try (OutputStream out = new FileOutputStream(pdf); HSSFWorkbook book = new HSSFWorkbook(Files.newInputStream(source.toPath()))) {
				// A4 turned landscape with 20-point margins.
				Document document = new Document(PageSize.A4.rotate(), 20, 20, 20, 20);
				PdfWriter.getInstance(document, out);
				document.open();
				DataFormatter format = new DataFormatter();
				FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
				Font font = FontFactory.getFont(FontFactory.HELVETICA, 8);
				for (Sheet sheet : book) {
					document.add(new Paragraph(sheet.getSheetName(), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10)));
					// getLastCellNum is one past the last cell index, so the maximum over rows is
					// the column count; a sheet without cells gets only its name.
					int columns = 0;
					for (Row row : sheet)
						columns = Math.max(columns, row.getLastCellNum());
					if (columns > 0) {
						// Each row gets the same number of cells, so rows shorter than the widest
						// still fill every column.
						PdfPTable table = new PdfPTable(columns);
						table.setWidthPercentage(100);
						table.setSpacingBefore(6);
						for (Row row : sheet)
							for (int i = 0; i < columns; i++)
								table.addCell(new Phrase(format.formatCellValue(row.getCell(i), evaluator), font));
						document.add(table);
					}
					document.newPage();
				}
				document.close();
			}
			return pdf;
		default:
			// All text sources are read as UTF-8.
			String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
			if (kind != Kind.TEXT) {
				if (kind == Kind.MARKDOWN)
					text = HtmlRenderer.builder().build().render(Parser.builder().build().parse(text));
				StringBuilder plain = new StringBuilder();
				// Walks from body: text nodes are copied, block elements and br add a break on
				// entry, and block elements add another on exit.
				NodeTraversor.traverse(new NodeVisitor() {
					public void head(Node node, int depth) {
						if (node instanceof TextNode)
							plain.append(((TextNode) node).text());
						else if (node instanceof Element && (((Element) node).isBlock() || "br".equals(node.nodeName())))
							plain.append('\n');
					}

					public void tail(Node node, int depth) {
						if (node instanceof Element && ((Element) node).isBlock())
							plain.append('\n');
					}
				}, Jsoup.parse(text).body());
				// Runs of breaks with only spaces or tabs between them shrink to one: body around
				// <p>a</p><p>b</p> yields \n\na\n\nb\n\n, which becomes \na\nb\n and after trim
				// a\nb.
				text = plain.toString().replaceAll("\n[ \t]*(\n[ \t]*)+", "\n").trim();
			}
			// PdfUtils lays out the plain text alone, so HTML and Markdown formatting is not kept.
			FileUtils.copyInputStreamToFile(PdfUtils.createPdf(text), pdf);
			return pdf;
		}
	}

	/**
	 * Hands the pages first to last (from 1) to the sink as images: a PDF's rendered at the dpi, an image's frames as
	 * they are with their own resolution; other content is made a PDF first.
	 */
	private void pages(File source, Kind kind, int dpi, int first, int last, PageSink sink) throws Exception {
		if (kind == Kind.IMAGE) {
			try (ImageInputStream in = ImageIO.createImageInputStream(source)) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				// Readers are chosen by the bytes, not the name, so a file kind accepted by its
				// name can still fail here.
				if (!readers.hasNext())
					throw new ConversionException("Not a readable image");
				ImageReader reader = readers.next();
				try {
					reader.setInput(in);
					// Indices are zero-based: first 2 and last 3 on five frames read indices 1 and
					// 2, pages 2 and 3; a last past the end is cut to the count.
					for (int i = first - 1, n = Math.min(reader.getNumImages(true), last); i < n; i++)
						sink.page(reader.read(i), resolution(reader, i));
				} finally {
					reader.dispose();
				}
			}
			return;
		}
		// Other kinds become a plain PDF (version 0) in a temp file, deleted in the finally.
		File pdf = kind == Kind.PDF ? source : toPdf(source, kind, 0);
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDFRenderer renderer = new PDFRenderer(doc);
			for (int i = first - 1, n = Math.min(doc.getNumberOfPages(), last); i < n; i++)
				sink.page(renderer.renderImageWithDPI(i, dpi, ImageType.RGB), dpi);
		} finally {
			// Compared by reference, so the source PDF itself is never deleted.
			if (pdf != source)
				pdf.delete();
		}
	}

	/** the image's resolution from its metadata, 72 dpi when it has none */
	private static float resolution(ImageReader reader, int index) {
		try {
			IIOMetadata meta = reader.getImageMetadata(index);
			if (meta != null && meta.isStandardMetadataFormatSupported()) {
				// HorizontalPixelSize in the standard metadata is millimetres per pixel.
				NodeList size = ((IIOMetadataNode) meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName)).getElementsByTagName("HorizontalPixelSize");
				if (size.getLength() > 0) {
					// 25.4 millimetres per inch over the pixel size: 0.0847 mm gives about 300
					// dpi.
					float dpi = 25.4f / Float.parseFloat(((IIOMetadataNode) size.item(0)).getAttribute("value"));
					// Values outside 36 to 2400, the infinity from a zero size among them, fall
					// back to 72.
					if (dpi >= 36 && dpi <= 2400)
						return dpi;
				}
			}
		} catch (Exception e) {
			// Any failure reading the metadata, such as an unparsable value, also ends at 72.
			log.debug("No resolution in the image's metadata", e);
		}
		return 72;
	}

	/** a page the size of the image at its resolution, showing the image */
	private static void addPage(PDDocument doc, BufferedImage image, float dpi, boolean lossless) throws IOException {
		// PDF units are 1/72 inch: 2480 pixels at 300 dpi give 595.2 points, the width of A4.
		float width = image.getWidth() * 72f / dpi, height = image.getHeight() * 72f / dpi;
		PDPage page = new PDPage(new PDRectangle(width, height));
		doc.addPage(page);
		// Image sources go in lossless; rendered pages use JPEG at quality 0.9.
		PDImageXObject xobject = lossless ? LosslessFactory.createFromImage(doc, image) : JPEGFactory.createFromImage(doc, image, 0.9f);
		try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
			// The image fills the whole page from its lower-left corner.
			content.drawImage(xobject, 0, 0, width, height);
		}
	}
}
