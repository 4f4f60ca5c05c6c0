package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

class TexGraphicsCenterDeltaCalculator {

    private FontSettings fontSettings;
    private static final String ATOM_LABEL_ATTRIBUTE_NAME = "AtomLabel";
    protected StyledDocument document;
    protected static SimpleAttributeSet centerAttribute = new SimpleAttributeSet();
    private double hydrogenPositionOffset = 0.0;
    private boolean hydrogenLabelOnTop = false;
    private Point2D centerDelta;

    static {
        // The static name attribute "AtomLabel" is the marker that calcCenterDelta looks for with
        // containsAttributes.
        centerAttribute.addAttribute(AttributeSet.NameAttribute, ATOM_LABEL_ATTRIBUTE_NAME);
    }

    /**
     * Constructor builds the label document, marks the attachment point
     * and calculates centerDelta.
     *
     * @param atom the atom that attaches this label to the
     *             molecule, or null (if not applicable).
     */
    public TexGraphicsCenterDeltaCalculator(
        String source, FontSettings fontSettings,
        MolAtom atom, LabelPosition position
    ) {
        //init
        document = new SimpleTeXDocument(source);
        // The order matters: calcCenterDelta reads the bold/italic attributes from setStyle and
        // the center attribute that markDocument applies, so it must run last. The hydrogen check
        // reads only the plain text.
        this.fontSettings = fontSettings;

        //set style (filling unspecified attributes with default font
        //settings)
        StyleDocumentUtils.setStyle(fontSettings, document);

        //determine hydrogen label position
        hydrogenLabelOnTop = calcIsHydrogenLabelOnTop();

        //mark attachment point
        position.markDocument(
            document, getAttachmentString(atom)
        );

        //calculate centerDelta
        centerDelta = calcCenterDelta();
    }

    /**
     * Returns "" for a null atom and for an atom with a non-empty alias. An Sgroup atom yields the
     * symbol of its lowest-order attachment atom.
     */
    private String getAttachmentString(MolAtom atom) {
        if (atom == null) {
            return "";
        }

        if (atom instanceof SgroupAtom) {
            return getConnectingAtomSymbol((SgroupAtom) atom);
        }

        // If an aliasstr is found, we currently assume that all of
        // the atom's label is in left- or right-alias usage and the main
        // label should be ignored.
        // Default group names would be covered here, since they would
        // either
        // 1) only contain the 'R#' without any main-label, or
        // 2) the group name is in the aliasstr anyway.
        if (atom.getAliasstr() == null || atom.getAliasstr().isEmpty()) {
            return atom.getSymbol();
        }

        return "";
    }

    private String getConnectingAtomSymbol(SgroupAtom atom) {
        // Guards Collections.min, which throws on an empty collection.
        if (atom.getSgroup().getAttachmentPointCount() > 0) {
            int smallestOrder = Collections.min(atom.getSgroup()
                    .getAttachmentPointOrders());

            AttachmentPoint ap = atom.getSgroup()
                    .getAttachmentPoint(smallestOrder);
            return ap.getAtom().getSymbol();
        }
        return "";
    }

    /**
     *  This function is used to format simple atom labels, which are not of type SgroupAtom.
     */
    protected synchronized void positionAsSimpleAtomLabel(MolAtom atom) {
        try {

            String centerFragment;
            int labelCenterLetterIndex;

            // With no usable symbol, or a symbol absent from the text, the whole text is centered.
            // Otherwise only the first occurrence of the symbol is centered.
            if (atom == null || atom.getSymbol().isEmpty()) {
                labelCenterLetterIndex = 0;
                centerFragment = document.getText(0, document.getLength());
            } else {

                centerFragment = atom.getSymbol();
                labelCenterLetterIndex = document.getText(0, document.getLength()).
                        indexOf(centerFragment);

                //center whole string instead if requested letter wasn't found
                if (labelCenterLetterIndex < 0) {
                    labelCenterLetterIndex = 0;
                    centerFragment = document.getText(0, document.getLength());
                }
            }

            // replace=false merges the center marker into the existing style instead of replacing
            // it.
            document.setCharacterAttributes(labelCenterLetterIndex,
                centerFragment.length(), centerAttribute, false);

        } catch (BadLocationException exc) {
            //this exception was not expected
        }
    }

    /**
     * This function formats sgroup atom labels, so that they can be drawn correctly.
     *
     * @param atom
     */
    protected synchronized void positionAsSgroupAtomLabel(SgroupAtom atom) {
        try {

            int labelCenterLetterIndex;
            String centerFragment;

            if (atom.getSgroup().getAttachmentPointCount() > 0) {
                int smallestOrder = Collections.min(atom.getSgroup()
                        .getAttachmentPointOrders());
                AttachmentPoint ap = atom.getSgroup()
                        .getAttachmentPoint(smallestOrder);
                centerFragment = ap.getAtom().getSymbol();

                // When the whole text equals the right or left name, the index within that name is
                // also the index within the document.
                if (atom.getRightName() != null && atom.getRightName().
                        equals(document.getText(0, document.getLength()))) {

                    labelCenterLetterIndex = atom.getRightName().indexOf(centerFragment);

                } else if (atom.getLeftName() != null && atom.getLeftName().
                        equals(document.getText(0, document.getLength()))) {

                    labelCenterLetterIndex = atom.getLeftName().indexOf(centerFragment);

                } else {
                    labelCenterLetterIndex = document.getText(0, document.getLength()).
                            indexOf(centerFragment);
                    //fall back to the atom symbol if requested letter wasn't found
                    if (labelCenterLetterIndex < 0) {

                        // The fallback marks from position 0 for the length of the atom's own
                        // symbol.
                        labelCenterLetterIndex = 0;
                        centerFragment = atom.getSymbol();
                    }
                }
                //fall back to the atom symbol if the name lacks the requested letter
                if (labelCenterLetterIndex < 0) {
                    labelCenterLetterIndex = 0;
                    centerFragment = atom.getSymbol();
                }

            } else {
                labelCenterLetterIndex = 0;
                centerFragment = document.getText(0, document.getLength());
            }

            document.setCharacterAttributes(labelCenterLetterIndex,
                    centerFragment.length(), centerAttribute, false);

        } catch (BadLocationException exc) {
            //this exception was not expected
        }
    }

    public Point2D getCenterDelta() {
        return centerDelta;
    }

    public double getHydrOffSet() {
        return hydrogenPositionOffset;
    }

    public boolean isHydrLabelOnTop() {
        return hydrogenLabelOnTop;
    }

    private boolean calcIsHydrogenLabelOnTop() {
        String text = "";
        try {
            text = document.getText(0, document.getLength());
        } catch (BadLocationException exc) {
            //this exception was not expected
        }


        // The hydrogen label counts as on top only when the text starts with "H" and spans more
        // than one line.
        if (text.indexOf("H") == 0 && text.indexOf('\n') != -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the bounding box of an element in text document. The bounds
     * start at the origin horizontally, so they must be translated, if another
     * position is needed.
     *
     * @param element
     * @return the bounding box of the given element.
     */
    private Rectangle2D getTextBounds(Element element) {

        AttributeSet attributes = element.getAttributes();
        int style = 0;
        double sizeModifier = 1.0;
        if (StyleConstants.isBold(attributes)) {
            style |= Font.BOLD;
            sizeModifier = 1.05;
        }
        if (StyleConstants.isItalic(attributes)) {
            style |= Font.ITALIC;
            sizeModifier = 1.1;
        }

        Font font = fontSettings.getFont().deriveFont(style);

        String elementText = getElementText(element);

        GlyphVector glyphVector = font.createGlyphVector(
                fontSettings.getFontRenderingContext(), elementText);
        Area area = new Area(glyphVector.getOutline());
        Rectangle2D bounds = area.getBounds2D();

        double dy = 0;

        for (int i = 0; i < glyphVector.getNumGlyphs(); ++i) {
            if (glyphVector.getGlyphVisualBounds(i).getBounds2D().getMaxY() > dy) {
                dy = glyphVector.getGlyphVisualBounds(i).getBounds2D().getMaxY();
            }
        }

        // Width is widened by 1.05 for bold and 1.1 for italic. Italic overrides, so bold italic
        // also uses 1.1. Height is always scaled by 1.25.
        double width = bounds.getWidth() * sizeModifier;
        double height = bounds.getHeight() * 1.25;

        Rectangle2D elementBounds;

        // Creating a GlyphView and reading its alignment is serialized across all instances.
        synchronized (GlyphView.class) {
            GlyphView glyphView = new GlyphView(element);

            // The box is set vertically from the view's Y alignment applied to the scaled height,
            // minus dy. dy is the lowest glyph bottom (largest visual max Y).
            elementBounds = new Rectangle2D.Double(
                    0.0, (1 - glyphView.getAlignment(GlyphView.Y_AXIS)) * height - dy,
                    width, height);
        }

        return elementBounds;

    }

    private String getElementText(Element e) {
        String elementText = "";
        try {
            elementText = document.getText(e.getStartOffset(),
                    e.getEndOffset() - e.getStartOffset());
        } catch (BadLocationException exc) {
            //this exception was not expected
        }

        return elementText;
    }

    private boolean isValidComponent(Element e) {
        String text = getElementText(e);
        // A lone line break is not laid out, so it adds no width to the line.
        if ("\n".equals(text) || "\r".equals(text)) {
            return false;
        }
        return true;
    }

    private Area getElementBounds(List<Area> lineBounds, Element e, boolean customCreation) {
        Area elementBounds = new Area(getTextBounds(e));

        // Each element is placed right after the current extent of the last line, at that line's
        // y. It is then merged into that line's area.
        double xPos = lineBounds.get(lineBounds.size() - 1).getBounds2D().getMaxX();

        //H label on top, needs an offset
        if (hydrogenLabelOnTop && customCreation) {
            xPos += hydrogenPositionOffset;
        }

        //translate component, so that it will be immediately after previous one.
        elementBounds.transform(AffineTransform.getTranslateInstance(
            xPos, lineBounds.get(lineBounds.size() - 1).getBounds2D().getY()
        ));
        lineBounds.get(lineBounds.size() - 1).add(elementBounds);

        return elementBounds;
    }

    private Point2D calcCenterDelta() {
        //creating lineBounds and adding the bounding box of first line (which is empty)
        List<Area> lineBounds = new LinkedList<Area>();
        // Seed box for the first line. Its 0.001 width gives getMaxX a start, and lets the 0.0011
        // width test below tell an empty line from one that holds text.
        lineBounds.add(new Area(new Rectangle2D.Double(0, 0, 0.001, 0.001)));

        boolean specialCenter;
        boolean centerWasFound;

        Element childElement;
        Point2D centerDelta = new Point2D.Double(0, 0);
        Area elementBounds;
        ElementIterator documentIterator = new ElementIterator(document);

        //we start with centerWasFound at false
        centerWasFound = false;

        for (childElement = documentIterator.first();
            childElement != null; childElement = documentIterator.next()) {

            specialCenter = childElement.getAttributes().containsAttributes(
                centerAttribute
            );
            centerWasFound |= specialCenter;

            if (childElement.getName().equals("content")) {
                if (isValidComponent(childElement)) {

                    elementBounds = getElementBounds(lineBounds, childElement, false);
                    //if center was found we save its place, averaging it with earlier centers
                    if (childElement.getAttributes().containsAttributes(centerAttribute)) {
                        // An x of 0 means no center has been stored yet. The first centered
                        // element also sets hydrogenPositionOffset to its left edge.
                        if (centerDelta.getX() == 0) {
                            hydrogenPositionOffset = elementBounds.getBounds2D().getX();
                            centerDelta =
                                new Point2D.Double(
                                    elementBounds.getBounds2D().getCenterX(),
                                    elementBounds.getBounds2D().getCenterY());
                        } else {
                            // Centers are averaged pairwise, so later fragments weigh more. For
                            // example, centers at x = 2, 4, 6 give ((2+4)/2+6)/2 = 4.5.
                            centerDelta = new Point2D.Double(
                                (centerDelta.getX() + elementBounds.getBounds2D().getCenterX()) / 2,
                                (centerDelta.getY() + elementBounds.getBounds2D().getCenterY()) / 2);
                        }
                    }
                }
            }

            //after the first line the first line bounds are translated to accord the center
            if (lineBounds.size() > 1 && centerWasFound) {
                lineBounds.get(0).transform(AffineTransform.getTranslateInstance(
                    centerDelta.getX(), 0));
                centerWasFound = false;
            }

            //we don't know if empty lines occur between text lines, so we fill it up
            //if it is needed
            if ((getElementText(childElement).endsWith("\n"))
                && lineBounds.get(lineBounds.size() - 1).getBounds2D().
                    getWidth() > 0.0011) {
                lineBounds.add(
                    new Area(new Rectangle2D.Double(
                        centerWasFound ? centerDelta.getX() : 0,
                        lineBounds.get(lineBounds.size() - 1).getBounds2D().getY() +
                            fontSettings.getFont().getSize2D(), 0.001, 0.001)));
            }

        }

        return centerDelta;
    }
}
