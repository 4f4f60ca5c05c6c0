package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class SgroupAttachmentPainter {

    private static final Color ATTACH_FRAME_COLOR = new Color(0, 204, 51);

    
    private Graphics2D g;
    /**
     * Color of the attachment point labels.
     */
    private Color labelColor;
    private FontSettings fontSettings;

    /** used for computing the bond weights. */
    private CTransform3D t3d;
    private double scale;

    private DPoint3[] scr;

    private MoleculeGraph mol;

    public SgroupAttachmentPainter(final Graphics2D g, final Color labelColor,
            final FontSettings fontSettings, final CTransform3D t3d, final double scale,
            final DPoint3[] scr, MoleculeGraph mol) {
        this.g = g;
        // Sets the font on the caller's Graphics2D at construction, and it stays set after
        // painting.
        g.setFont(fontSettings.getFont());
        this.labelColor = labelColor;
        this.fontSettings = fontSettings;
        this.t3d = t3d;
        this.scale = scale;
        this.scr = scr;
        this.mol = mol;
    }
    
    public void paintSgroupAttachmentPoints() {
        // The original color is restored after all labels are drawn.
        Color oldColor = g.getColor();
        final MolAtom[] atoms = mol.getAtomArray();
        for (final MolAtom atom : atoms) {
            final List<Integer> attachmentPoints = 
                SgroupUtilShadow.getFreeAttachmentPoints(atom);
            if (!attachmentPoints.isEmpty()) { 
                // Works on a copy of the screen point, so the shared scr array is not changed.
                final DPoint3 pAtom = scr[mol.indexOf(atom)].clone();
                final DPoint3 attachmentPlaceCoords = getPlacementForAttach(atom, pAtom, t3d, scale, true);
                paintFramedLabels(attachmentPlaceCoords, attachmentPoints);
            }
        }
        g.setColor(oldColor);
    }

    /**
     * Computes the coordinates of the superatom attachment point label of
     * the atom. The label is placed half a scale unit away from the atom,
     * opposite to the direction given by the bond weights, or straight
     * above the atom if the bond weights cancel out.
     */
    private static DPoint3 getPlacementForAttach(final MolAtom atom,
            final DPoint3 pAtom, final CTransform3D t3d, final double scale, 
            final boolean isPainting) {
        
        final double[] bwght = new double[3];
        atom.bondweights(bwght, t3d);

        final double r = Math.sqrt(bwght[0] * bwght[0] + bwght[1] * bwght[1] + bwght[2] * bwght[2]);
        // If the bond weights nearly cancel, the label goes straight above the atom.
        if(r <= 0.001){
            bwght[0] = 0;
            bwght[1] = -0.5 * scale;
            bwght[2] = 0;
        } else {
            // Scales the weight vector to length half a scale, pointing away from the bonds. For
            // r=2 and scale 28, c=-7, giving a vector of length 14.
            final double c = -0.5 * scale / r;
            bwght[0] *= c;
            bwght[1] *= c;
            bwght[2] *= c;
        }
        
        //in the following two cases the y values are differently handled 
        //because of their possible usages during painting and screen-selecting
        return isPainting ? new DPoint3(pAtom.x + bwght[0], pAtom.y - bwght[1], pAtom.z)
                          : new DPoint3(pAtom.x + bwght[0], pAtom.y + bwght[1], pAtom.z);
    }

    private void paintFramedLabels(final DPoint3 attachmentPlaceCoords, 
            final List<Integer> attachmentPoints) {
        float asc = fontSettings.getAscent("fq", FontType.Normal);
        // The baseline is offset by (ascent - descent)/2 so the text is centered on the placement
        // point. Ascent 10 and descent 4 put the baseline 3 below it.
        double labelYCoord = attachmentPlaceCoords.y + ( asc - 0.5*(asc + fontSettings.getDescent("fq", FontType.Normal)));
        // The top edge mirrors the baseline about the placement point: y=100 and baseline 103 give
        // top 96 and height 8.
        int rectYCoord =(int) (labelYCoord - (labelYCoord - attachmentPlaceCoords.y) * 2 - 1);
        int rectheight = (int) (labelYCoord - rectYCoord + 1);
        
        // The first label is centered on the point and later ones go to its right with a 4-pixel
        // gap. This requires a non-empty list.
        double xCoord = attachmentPlaceCoords.x - 0.5 
                            * fontSettings.getBounds(attachmentPoints.get(0).toString(), FontType.Normal).getWidth();
        
        for (Integer attachPoint : attachmentPoints) {  
            String attachPointStr = attachPoint.toString();
            g.setColor(ATTACH_FRAME_COLOR);
            g.drawRect((int) xCoord - 1, rectYCoord - 1
                  , (int)fontSettings.getBounds(attachPointStr, FontType.Normal).getWidth() + 2, rectheight + 2);
            g.setColor(labelColor);
            g.drawString(attachPointStr, (int) xCoord, (int) labelYCoord);
            xCoord += fontSettings.getBounds(attachPointStr, FontType.Normal).getWidth() + 4;
        }
    }
    
    /**
     * Utility for the calculation of the bounds of the superatom attachment 
     * point label for one atom.
     * @param atom the molecule atom on which an attachment point is free
     * @param attachmentPoints the free attachment points of the atom
     * @param p the coordinates that denote the actual position of the atom on 
     * the screen
     * @param t3d transformation matrix
     * @param scale the scale value of the graphics
     * @param fontSettings the font settings used for measuring the label
     */
    public static Rectangle2D calcSgroupAttachmentBounds(MolAtom atom, List<Integer> attachmentPoints,
            DPoint3 p, CTransform3D t3d, double scale, FontSettings fontSettings) {
        // Uses the unflipped y, matching selection coordinates rather than painting ones.
        DPoint3 attachmentPlaceCoords = getPlacementForAttach(atom, p, t3d, scale, false);
        Rectangle2D bounds = fontSettings.getBounds(attachmentPoints.get(0).toString(), FontType.Normal);
        
        double width = bounds.getWidth();
        // Pads each side by scale/DEFAULT_PAINT_SCALE. At scale equal to DEFAULT_PAINT_SCALE, this
        // adds 2 to the width and 2 to the height.
        width += (1/MolPainterCommon.DEFAULT_PAINT_SCALE) * scale * 2;
        double height = bounds.getHeight();
        height += (1/MolPainterCommon.DEFAULT_PAINT_SCALE) * scale * 2;

        double x = attachmentPlaceCoords.x - width / 2.0;
        double y = attachmentPlaceCoords.y - height / 2.0;

        return new Rectangle2D.Double(x, y, width, height);
    }

}
