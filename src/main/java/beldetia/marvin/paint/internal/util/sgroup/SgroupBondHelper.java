package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.DistantColorCreator;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class to register and paint bonds crossing between Sgroups
 */
public class SgroupBondHelper {
    public static String BOND_LIST = "bondList";
    // key of the atoms' temporary object checked by checkDrawingBond
    public static final String ATOMIC_NUMBER_FLAG = "atomicNumberFlag";

    private SgroupBondContainer bonds = null;
    private List<SGroupChain> sgroupChains;
    private MolPainterCommon common;
    private ColorCollection theColors;
    private List<Color> usedColors = new LinkedList<Color>();
    private DistantColorCreator colorGenerator = new DistantColorCreator();

    /**
     * Construct a helper for the given molecule
     * @param mol the molecule to construct the bonds for
     * @param common the MolPainterCommon for drawing thickness and bond spacing
     * @param ct the transform set on the Sgroup chains
     * @param theColors used to get colors for drawing
     */
    public SgroupBondHelper(Molecule mol, MolPainterCommon common, CTransform3D ct, ColorCollection theColors) {
        initBonds(mol);
        this.common = common;
        this.theColors = theColors;

        sgroupChains = DefaultSGroupChain.getChainsOfMolecule(mol);
        for (SGroupChain chain: sgroupChains) {
            chain.setTransform(ct);
        }
        // add these colors to used colors, so generated bridge colors stay distinct from them
        usedColors.add(Color.WHITE);
        usedColors.add(Color.BLACK);
        usedColors.add(Color.YELLOW);
        usedColors.add(Color.GRAY);
    }

    private void initBonds(Molecule mol) {
        MDocumentUtil mdHelper = new MDocumentUtil(mol.getDocument());
        // The container is cached on the document under BOND_LIST so every helper built for the
        // same document shares one list of bonds; without a document a private list is used.
        bonds = mol.getDocument() != null ? (SgroupBondContainer) mdHelper.getTemporaryObject(BOND_LIST) : null;
        if (bonds == null) {
            bonds = new SgroupBondContainer();
            if (mol.getDocument() != null) {
                mdHelper.storeTemporaryObject(BOND_LIST, bonds);
            }
        }
    }

    /**
     * Creates new bond if the given SgroupAtoms are on different chains or on edges of the same chain
     * @param fromSgroup one atom of the bond
     * @param toSgroup another atom of the bond
     * @param bond the sgroup-connecting bond
     * @return true if the bond is registered, or if it is bold or flagged and therefore skipped
     */
    public boolean registerSgroupBond(SgroupAtom fromSgroup, SgroupAtom toSgroup, MolBond bond) {
        // Bold bonds and bonds with any flag bit in mask 0x3f0 are claimed (true) but not
        // registered, so the caller neither registers nor paints them here.
        if (bond.isBold() || (bond.getFlags() & MolBond.STEREO_MASK) > 0) {
            return true;
        }

        SgroupAtom from = getFrom(fromSgroup, toSgroup);
        SgroupAtom to = getTo(fromSgroup, toSgroup);

        SGroupChain fromChain = getChainForSgroup(from);
        SGroupChain toChain = getChainForSgroup(to);

        // bond type codes of SgroupBondEntity
        int type = 1; // default if we don't reach further

        // Only bonds between Sgroups that both sit on real chains are drawn as bridges; returning
        // false leaves the bond to ordinary painting.
        if (fromChain == null || !fromChain.isRealChain() || toChain == null || !toChain.isRealChain()) { return false; }

        if (fromChain.equals(toChain)) {
            // same chain
            if (getAttachOrder(bond, from) <= 2
                    && getAttachOrder(bond, to) <= 2) {
                // order1 or 2 bond on different sgroups on same chain
                if (fromChain.isCyclic()
                        && fromChain.getCyclicBond() == bond) {
                    // bond is the cyclic bond
                    if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                        type = 0;
                    } else {
                        // crossing lanes
                        type = 2;
                    }
                } else {
                    // On one chain, only a bond joining attachment point 2 of one Sgroup to point
                    // 1 of the other, across lanes, becomes a bridge (type 3); a 1-1, 2-2 or
                    // same-lane bond is skipped.
                    if (!((getAttachOrder(bond, from) == 2 && getAttachOrder(bond, to) == 1)
                            || (getAttachOrder(bond, from) == 1 && getAttachOrder(bond, to) == 2))
                        || fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                        return false; // no bond is needed to be marked as a bridge bond
                    }
                    type = 3;
                }
            } else {
                if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                    type = 1;
                } else {
                    type = 2;
                }
            }
        } else {
            if (getAttachOrder(bond, from) <= 2 && getAttachOrder(bond, to) <= 2) {
                // order1 or 2 bond on different chains, must connect the left end of one chain to the right end of the other
                if (!(fromChain.getLeftEnd().getSuperAtom().equals(from)
                        && toChain.getRightEnd().getSuperAtom().equals(to))) { return false; }
                type = 2;
            } else {
                type = 2;
            }
        }

        SgroupBondEntity bondToReg = new SgroupBondEntity(from, to, type, bond);

        // A new type 2 entity gets a fresh color generated far from every color used so far, and
        // that color is then reserved; types 0, 1 and 3 stay uncolored.
        if (bonds.indexOf(bondToReg) < 0) {
            if (type == 2) {
                List<Color> color = colorGenerator.generateColors(1, usedColors);
                usedColors.add(color.get(0));
                bondToReg.setColor(color.get(0));
            }
        } else {
            // the entity is already in bonds, its color migrates to the new one
            bondToReg.setColor(bonds.get(bonds.indexOf(bondToReg)).getColor());
            // The reused color goes back into usedColors so later generated colors stay distinct
            // from it; the list may then hold it twice.
            usedColors.add(bonds.get(bonds.indexOf(bondToReg)).getColor());
        }

        // Containment is keyed by the MolBond, not the entity: a bond seen again replaces its
        // entry instead of adding a duplicate, and bridges are re-spread either way.
        if (!bonds.contains(bond)) {
            bonds.add(bondToReg, bond);
            adjustBridges();
        } else {
            bonds.updated(bondToReg, bond);
            adjustBridges();
        }
        return true;
    }

    private SgroupAtom getFrom(SgroupAtom fromSgroup, SgroupAtom toSgroup) {
        SGroupChain fromChain = getChainForSgroup(fromSgroup);
        boolean fromLaneIsBeforeTo = false;
        if (fromChain != null && fromChain.getLaneCount() > 1 && fromChain.containsSgroup(toSgroup.getSgroup())) {
            int fromLane = fromChain.getLaneIndexOfSgroup(fromSgroup.getSgroup());
            int toLane = fromChain.getLaneIndexOfSgroup(toSgroup.getSgroup());
            fromLaneIsBeforeTo = (fromLane <= toLane);
        }
        // for bridgebonds on the same chain 'fromLaneIsBeforeTo' overrides the coordinate comparison
        return ((fromSgroup.getX() <= toSgroup.getX()) || fromLaneIsBeforeTo) ? fromSgroup : toSgroup;
    }

    private SgroupAtom getTo(SgroupAtom fromSgroup, SgroupAtom toSgroup) {
        // Derived from getFrom so the pair is always split into the two distinct arguments, never
        // the same atom twice.
        return (getFrom(fromSgroup, toSgroup) == fromSgroup) ? toSgroup : fromSgroup;
    }

    private SGroupChain getChainForSgroup(SgroupAtom sgroup) {
        return DefaultSGroupChain.findChainOfSgroup(sgroup.getSgroup(), sgroupChains);
    }

    private int getAttachOrder(MolBond bond, SgroupAtom sgroup) {
        AttachmentPoint attp = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup.getSgroup(), bond);
        // Zero means the bond crosses no attachment point of this Sgroup, which still passes the
        // "<= 2" tests above.
        return attp != null ? attp.getOrder() : 0;
    }

    /**
     * Paints all registered bonds
     * @param g the graphics to paint on
     * @param transform the transform that will be applied on integer coordinates to obtain jvm coordinate
     */
    public void paint(Graphics2D g, CTransform3D transform) {
        // Bonds not marked since the last round are removed first, so bonds no longer registered
        // are not painted.
        bonds.removeUnmarkedBonds();
        Color colorToPaintWith = null;
        for (SgroupBondEntity bond : bonds) {
            // if a bond is selected, it must have a different color independently from it can be highlighted
            colorToPaintWith = bond.isSelected() ? theColors.getSelectionColor() : getBondColor(bond, bonds);
            drawBentLine(g, transform, bond.getPoints(), colorToPaintWith);
            if (bond.isHighlighted()) {
                // if a bond is highlighted, it has to be painted with an additional color above the selection color
                highlightBentLine(g, transform, bond.getPoints(), Color.BLUE);
            }
        }
    }

    private Color getBondColor(SgroupBondEntity aBond, SgroupBondContainer bonds) {
        int index = bonds.indexOf(aBond);
        if (index < 0) {
            return Color.BLACK;
        }
        MolBond bond = bonds.getMolBond(index);
        // A nonzero bond set color from the owning document takes precedence over the generated
        // bridge color.
        if (bond != null
             && bond.getSetSeq() != 0
             && bond.getParent() != null
             && bond.getParent().getDocument() != null) {
             return bond.getParent().getDocument().getBondSetColor(bond.getSetSeq());
        }
        // Generated bridge colors show only when amino acid bond coloring is on; otherwise black
        // is used.
        if (aBond.getColor() != null && common.isAminoAcidBondColoringEnabled()) {
            return aBond.getColor();
        } else {
            return Color.BLACK;
        }
    }

    /**
     * Call to clear the list of registered sgroup bonds
     */
    public void clear() {
        bonds.clear();
    }

    /**
     * Returns true if the given bond is neither bold nor flagged and both of its atoms carry the atomic number flag 135
     */
    public boolean checkDrawingBond(MolBond b) {
        if (b.isBold()
                || (b.getFlags() & MolBond.STEREO_MASK) > 0) {
            return false;
        }
        if (b.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG) == null ||
                b.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG) == null) {
            return false;
        }
        // Both atoms must carry the flag and it must equal the Integer 135; a missing flag on
        // either atom fails the check before equals is called.
        if (b.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(135)
                && b.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(135)) {
            return true;
        }
        return false;
    }

    private void adjustBridges() {
        SgroupBondShifter sbs = new SgroupBondShifter(bonds, sgroupChains);
        sbs.adjustBridges();
    }

    /**
     * Draws a polyline through the points in order; fewer than two points draw nothing. Graphics
     * color and stroke are restored afterwards.
     */
    private void drawBentLine(Graphics2D g, CTransform3D transform, DPoint3[] points, Color color) {
        Color baseColor = g.getColor();
        Stroke baseStroke = g.getStroke();
        g.setColor(color);
        // abs keeps the stroke width positive when the transform scale is negative.
        g.setStroke(new BasicStroke((float) Math
                .abs(common.getWireThickness() * transform.getScale())));

        Line2D line = null;
        DPoint3 point;
        DPoint3 point1, prevPoint;
        prevPoint = null;

        for (int i = 0; i < points.length; i++) {

            point1 = points[i];
            // The stored point is copied so transforming it never moves the bond's own
            // coordinates.
            point = new DPoint3(point1);

            transform.transform(point);

            if (prevPoint != null) {
                line = new Line2D.Double(point.x, point.y, prevPoint.x,
                        prevPoint.y);
                g.draw(line);
            }

            prevPoint = point;

        }
        g.setStroke(baseStroke);
        g.setColor(baseColor);
    }

    private void highlightBentLine(Graphics2D g, CTransform3D transform, DPoint3[] points, Color color) {
        Color baseColor = g.getColor();
        Stroke baseStroke = g.getStroke();
        g.setColor(color);
        g.setStroke(new BasicStroke((float) Math
                .abs(common.getWireThickness() * transform.getScale())));

        Ellipse2D circle = null;
        DPoint3 p;
        // The ring diameter is twice the scaled bond spacing, e.g. spacing 0.2 at scale 20 gives d
        // = 8 pixels, centered on each point.
        double d = 2 * Math.abs(common.getBondSpacing() * transform.getScale());
        for (DPoint3 point : points) {
            p = new DPoint3(point);
            transform.transform(p);
            circle = new Ellipse2D.Double(p.x - d/2, p.y - d/2, d, d);
            g.draw(circle);
        }
        g.setStroke(baseStroke);
        g.setColor(baseColor);
    }
}
