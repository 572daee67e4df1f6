// Stands in for a library that no registry serves (a native barcode SDK): reads barcodes from TIFF, image and PDF
// files with ZXing, keeping the SDK's field and method names that rule/ExtractFromBarcodeExecutor uses.
package Softek;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Barcode {

    /** The SDK's licence key; ZXing needs none, so it is kept only as a setting. */
    public String LicenseKey;
    /** Code 39 symbols are read only while this is non-zero. */
    public int ReadCode39 = 1;
    /** A non-zero NoiseReduction, Despeckle or UseOverSampling makes the reader try harder on poor scans. */
    public int NoiseReduction;
    public int UseOverSampling;
    public int Despeckle;
    /** Resolution at which PDF pages are rendered for reading. */
    public int PdfDpi = 300;

    private final List<String> found = new ArrayList<>();

    /**
     * Reads the settings from an XML file whose elements are named after the fields above, e.g.
     * &lt;PdfDpi&gt;200&lt;/PdfDpi&gt;. Returns false when the file cannot be read.
     */
    public boolean LoadXMLSettings(String file) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                Field f;
                try {
                    f = Barcode.class.getField(e.getTagName());
                } catch (NoSuchFieldException notSetting) {
                    continue;
                }
                String value = e.getTextContent().trim();
                f.set(this, f.getType() == int.class ? (Object) Integer.valueOf(value) : value);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads every page of the file (a multi-page TIFF, another image, or a PDF) and returns the number of barcodes
     * found; their values are then given by GetBarString(1..n) in page order.
     */
    public int ScanBarCode(String path) {
        found.clear();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        EnumSet<BarcodeFormat> formats = EnumSet.allOf(BarcodeFormat.class);
        if (ReadCode39 == 0) formats.remove(BarcodeFormat.CODE_39);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (NoiseReduction != 0 || Despeckle != 0 || UseOverSampling != 0) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
        File file = new File(path);
        // pages are read one at a time, so a long document is never held in memory whole
        try {
            if (file.getName().toLowerCase().endsWith(".pdf")) {
                try (PDDocument pdf = PDDocument.load(file)) {
                    PDFRenderer renderer = new PDFRenderer(pdf);
                    for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                        read(reader, renderer.renderImageWithDPI(i, PdfDpi, ImageType.GRAY), hints);
                    }
                }
            } else {
                try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
                    Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
                    if (readers == null || !readers.hasNext()) throw new IOException("Unsupported image format");
                    ImageReader images = readers.next();
                    try {
                        images.setInput(in);
                        for (int i = 0, n = images.getNumImages(true); i < n; i++) {
                            read(reader, images.read(i), hints);
                        }
                    } finally {
                        images.dispose();
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + path, e);
        }
        return found.size();
    }

    /**
     * The value of the index-th barcode (1-based) of the last scan.
     */
    public String GetBarString(int index) {
        return found.get(index - 1);
    }

    private void read(GenericMultipleBarcodeReader reader, BufferedImage page, Map<DecodeHintType, Object> hints) {
        try {
            for (Result r : reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(page))), hints)) {
                found.add(r.getText());
            }
        } catch (NotFoundException none) {
            // no barcode on this page
        }
    }
}
