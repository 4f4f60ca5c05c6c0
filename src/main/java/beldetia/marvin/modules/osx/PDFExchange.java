/*
 * Turns a molecule into a one-page PDF byte array, and reads a molecule back out of a PDF.
 * exportToPdf sizes the page from the width and height properties and configures a MolPrinter from
 * display properties through initPrinter. It then paints the molecule onto the page, stores the
 * molecule as MRV bytes in the XMP metadata, and sets the user unit from the printer's scale
 * through calculateDPIUnit. importFromPDF reads only that metadata, never the drawing. Checked
 * exceptions are printed rather than thrown, so callers get partial bytes or null instead.
 */
package beldetia.marvin.modules.osx;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.Molecule;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Utility class for exporting/importing molecules from pdf format
 */
public class PDFExchange {
    public static byte[] exportToPdf(Molecule molecule, Properties properties) {
        int width;
        int height;
        String colorscheme = "cpk";
        // A missing or malformed width or height makes parseInt throw, so both fall back to 100;
        // if that happens before the color scheme line, "cpk" stays. For example, width "300" with
        // height "abc" gives a 100 by 100 page in "cpk", even if sketchColorScheme is set.
        try {
            width = Integer.parseInt(properties.getProperty("width"));
            height = Integer.parseInt(properties.getProperty("height"));
            colorscheme = properties.getProperty("sketchColorScheme", "cpk");
        } catch (NumberFormatException e) {
            width = 100;
            height = 100;
        }
        // The same width and height size both the PDF page and the AWT rectangle used for scaling
        // and painting, so the drawing fills the page.
        Document document = new Document(new Rectangle(width, height));

        PdfWriter writer = null;
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        try {
            writer = PdfWriter.getInstance(document, byteArray);

            document.open();
            PdfContentByte content = writer.getDirectContent();
            MolPrinter printer = new MolPrinter(molecule);
            PDFExchange.initPrinter(properties, printer);
            // The scale must be set here, before painting and before calculateDPIUnit reads it.
            printer.setScale(printer.maxScale(new java.awt.Rectangle(width, height)));
            printer.setColorScheme(colorscheme);
            Graphics2D g2d = content.createGraphics(width, height);
            printer.paint(g2d, new java.awt.Rectangle(width, height));
            g2d.dispose();
            // The bytes set on the next line are the metadata that importFromPDF later gets back
            // through getMetadata.
            writer.createXmpMetadata();
            // the molecule is embedded as MRV in the XMP metadata
            writer.setXmpMetadata(MolExporter.exportToBinFormat(molecule, "MRV"));
            writer.setUserunit(calculateDPIUnit(printer));
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // writer stays null if it could not be created
            try {
                // The document is closed before the writer; if getInstance failed, open never ran
                // and the isOpen check skips the close.
                if (document.isOpen()) {
                    document.close();
                }
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                byteArray.flush();
                byteArray.close();
            } catch (IOException e) {
                // nothing to do here
            }
        }
        // After a caught exception this still returns whatever was written, possibly an empty
        // array, never null.
        return byteArray.toByteArray();
    }

    /**
     * Takes the printer, calculates the scale of the molecule and returns the bestfit pdf
     * Userunit (how many times the real size the font stands in the pdf) to be able to
     * print the exact sized string.
     * @param printer the printer with the scale already set
     * @return the pdf user unit
     */
    private static float calculateDPIUnit(MolPrinter printer) {
        // For example, scale 36 gives 36 / 18 * 72 = 144. The result is clamped to the range 1 to
        // 75000, so any scale below 0.25 gives 1 and any scale above 18750 gives 75000.
        float unit = (float)(printer.getScale()/18.0)*72.0f;
        // lower limit of the user unit
        if (unit < 1.0f) {
            Logger.getLogger(MarvinLogger.class.getName()).warning("we are exporting pdf with undersized fonts");
            return 1.0f;
        }
        // upper limit of the user unit
        if (unit > 75000.0f) {
            Logger.getLogger(MarvinLogger.class.getName()).warning("we are exporting pdf with oversized fonts");
            return 75000.0f;
        }
        return unit;
    }
    
    public static Molecule importFromPDF(InputStream pdfFile) {
        // A null stream returns null before any PDF parsing.
        if (pdfFile == null) {
            return null;
        }
        try {
            PdfReader reader = new PdfReader(pdfFile);
            // Only the metadata bytes are needed, so the reader is closed before they are
            // imported.
            byte[] xmpData = reader.getMetadata();
            reader.close();
            return MolImporter.importMol(xmpData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, which has already been printed.
        return null;
    }

    private static void initPrinter(Properties props, MolPrinter printer) {
        printer.setBondLengthVisible(MolPanel.isTrue(props.getProperty("bondLengthVisible", "false")));
        printer.setRLogicVisible(MolPanel.isTrue(props.getProperty("rLogicVisible", "false")));
        printer.setValenceErrorVisible(MolPanel.isTrue(props.getProperty("valenceErrorVisible", "true")));
        try {
            // The property may be a number or a name; a non-numeric value is looked up in
            // RS_OPTIONS and its index is used, so an unknown name gives -1.
            printer.setChiralitySupport(Integer.valueOf(props.getProperty("chiralitySupport", "0")));
        } catch (NumberFormatException e) {
            printer.setChiralitySupport(Arrays.asList(DispOptConsts.RS_OPTIONS).indexOf(
                    props.getProperty("chiralitySupport", "off")));
        }
        printer.setCarbonVisibility(props.getProperty("sketchCarbonVisibility", "inChain"));
        printer.setLonePairsVisible(MolPanel.isTrue(props.getProperty("lonePairsVisible", "false")));
        printer.setAtomPropertiesVisible(MolPanel.isTrue(props.getProperty("atomPropertiesVisible", "true")));
        printer.setLonePairsAutoCalculated(MolPanel.isTrue(props.getProperty("lonePairsAutoCalc", "true")));
        printer.setPeptideDisplay(props.getProperty("peptideDisplayType", "3-letter"));
        printer.setLigandOrderVisibility(props.getProperty("sketchLigandOrderVisibility", "showOnlyWithDefinition"));
        // The numeric parses from here on are not caught, so a malformed value throws
        // NumberFormatException. It also passes through exportToPdf, which catches only
        // DocumentException and IOException, though its finally block still runs.
        printer.setStickThickness(Double.parseDouble(props.getProperty("stickThickness", "0.1")));
        printer.setAtomNumberingType(Integer.parseInt(props.getProperty("atomNumberingType", "0")));
        printer.setAtomMappingVisible(MolPanel.isTrue(props.getProperty("atomMappingVisible", "false")));
        printer.setRgroupsVisible(MolPanel.isTrue(props.getProperty("rgroupsVisible", "true")));
        printer.setImplicitH(props.getProperty("sketchImplicitH", "heteroterm"));
        printer.setAtomSize(Double.parseDouble(props.getProperty("atomsize", "0.4")));
        printer.setWireThickness(Double.parseDouble(props.getProperty("wireThickness", "0.064")));
        printer.setBallRadius(Double.parseDouble(props.getProperty("ballRadius", "0.5")));
        printer.setLonePairAsLine(MolPanel.isTrue(props.getProperty("lonePairsAsLine", "false")));
        printer.setAbsoluteLabelsVisible(MolPanel.isTrue(props.getProperty("absLabelVisible", "false")));
        printer.setBondSpacing(Double.parseDouble(props.getProperty("bondSpacing", "0.18")));
        int disp3dOpt = printer.getDispopts();
        // The 1024 bit is ORed in unless noAtomSymbols3D is true; it is never cleared, so a bit
        // already set on the printer stays set.
        disp3dOpt = disp3dOpt | ((MolPanel.isTrue(props.getProperty("noAtomSymbols3D", "false"))) ? 0 : 1024);
        printer.setDispopts(disp3dOpt);
        printer.setEZLabelsVisible(MolPanel.isTrue(props.getProperty("EZVisible", "false")));
        printer.setChargeWithCircle(MolPanel.isTrue(props.getProperty("chargeWithCircle", "false")));
        printer.setCoordinateBondStyle(props.getProperty("coordinateBondStyle", "arrow"));
        printer.setCoordinateBondStyleAtMulticenter(props.getProperty("coordinateBondStyleAtMulticenter", "hashed"));
        printer.setBoldBondWidth(Double.parseDouble(props.getProperty("boldBondWidth", "5.0")));
    }
}
