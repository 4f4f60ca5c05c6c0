package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;

import java.awt.Color;
import java.awt.Dimension;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * SVG image export: the painter draws the structure, as for the other image formats, on Batik's
 * SVG Graphics2D; the options are those of the image formats (size, colors, ...).
 */
public class SvgExport extends ImageExport {

    @Override
    protected Object makeImage(Dimension size) {
        SVGGraphics2D g;
        try {
            // The true argument makes Batik draw text as shapes, so viewers do not need the fonts.
            g = new SVGGraphics2D(SVGGeneratorContext.createDefault(
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()), true);
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
        g.setSVGCanvasSize(size);
        // Unless transparency is set, a background rectangle is painted, white when no colour is
        // set.
        if (!transparency) {
            g.setColor(backgroundColor != null ? backgroundColor : Color.WHITE);
            g.fillRect(0, 0, size.width, size.height);
        }
        return g;
    }

    /** The SVG document of the molecule, as text. */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // The cast relies on super.convert returning the graphics that makeImage created.
        SVGGraphics2D g = (SVGGraphics2D) super.convert(mol);
        StringWriter w = new StringWriter();
        try {
            // The true argument makes Batik write styles as CSS style attributes.
            g.stream(w, true);
        } catch (SVGGraphics2DIOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        return w.toString();
    }
}
