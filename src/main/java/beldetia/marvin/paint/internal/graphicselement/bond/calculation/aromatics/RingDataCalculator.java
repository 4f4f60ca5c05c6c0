/*
 * Derives the drawing data of one aromatic ring and stores it as a RingData, all inside the
 * constructor. The center is averaged from the ring vertexes after converting each to graphical
 * coordinates. A single pass over the ring bonds then gathers, in fields, the selection state, the
 * nearest and farthest bond distances to that center, a common color and a common thickness. The
 * ellipse is built from these last. The center must exist before the bond pass, because every
 * distance is measured against it.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.util.List;
import java.util.Stack;

class RingDataCalculator {

    private final GraphicalPointCalculator gpCalc;
    private final Stack<MolBond> ringBonds;
    private final List<DPoint3> ringVertexes;
    /**
     * Minimum and maximum z start at 0, so the range always includes 0; a ring lying wholly at z
     * 0.5 gives minZ 0 and maxZ 0.5 and is not treated as flat.
     */
    private double sumX, sumY, sumZ, minZ, maxZ;
    /**
     * Each bond contributes its closest approach to the center; the smallest and largest of these,
     * doubled, become the ellipse axes.
     */
    private double minDistance, maxDistance;
    private DPoint3 center;
    private DPoint3 mostFarPointFromCenter;
    private boolean isRingSelected;
    private Color ringColor;
    /**
     * Cleared for good by the first bond whose color cannot be resolved or differs from the
     * others; once false, ringColor stays null.
     */
    private boolean ringCanBeColoredHomogenusly;
    private boolean ringHasHomogenThickness;
    /**
     * Common non-zero bond set thickness of the ring, or null when no bond has one or two bonds
     * differ.
     */
    private Double thickness;
    private RingData ringData;
    private final ColorCollection colors;

    RingDataCalculator(GraphicalPointCalculator gpCalc, Stack<MolBond> ringBonds, List<DPoint3> ringVertexes, ColorCollection colors) {
        sumX = sumY = sumZ = 0.0;
        minZ = 0.0;
        maxZ = 0.0;
        minDistance = Double.MAX_VALUE;
        maxDistance = Double.MIN_VALUE;

        center = null;
        mostFarPointFromCenter = null;

        isRingSelected = true;
        ringColor = null;
        ringCanBeColoredHomogenusly = true;
        ringHasHomogenThickness = true;
        thickness = null;

        ringData = null;

        this.gpCalc = gpCalc;
        this.ringBonds = ringBonds;
        this.ringVertexes = ringVertexes;
        this.colors = colors;

        calculate();
    }

    RingData getRingData() {
        return ringData;
    }

    private void calculate() {
        calcCenter();
        processRingBonds();

        ringData = createRingData();
    }

    private void calcCenter() {
        processVertexCoordiantes();
        // An empty vertex list makes each division 0 / 0, giving NaN coordinates.
        center = new DPoint3(sumX / ringVertexes.size(), sumY / ringVertexes.size(), sumZ / ringVertexes.size());

        // Seeding with the center gives a starting distance of 0, so the first endpoint examined
        // always replaces it.
        mostFarPointFromCenter = center;
    }

    private RingData createRingData() {
        RingData ringData = createEllipse();
        ringData.setColor(ringColor);
        ringData.setSelected(isRingSelected);
        return ringData;
    }

    private void processRingBonds() {
        for (int i = 0; i < ringBonds.size(); i++) {
            checkBondSelection(ringBonds.get(i));
            calculateBondDistances(ringBonds.get(i));
            calculateColor(ringBonds.get(i));
            calculateBondThickness(ringBonds.get(i));
        }
    }
    
    private void calculateBondThickness(MolBond molBond) {
        // Only bonds in a document with a non-zero set thickness count; the first fixes the value,
        // and any later different value clears it and stops further checks.
        if (ringHasHomogenThickness && molBond.getParent().getDocument() != null) {
            double thickness = molBond.getParent().getDocument().getBondSetThickness(molBond.getSetSeq());
            if (thickness != 0.0) {
                if (this.thickness == null) {
                    this.thickness = Double.valueOf(thickness);
                } else if (this.thickness.doubleValue() != thickness) {
                    ringHasHomogenThickness = false;
                    this.thickness = null;
                }
            }
        }
    }
    
    private void calculateColor(MolBond molBond) {
        if (!ringCanBeColoredHomogenusly) {
            ringColor = null;
            return;
        }

        if (ringColor == null) {
            ringColor = getHomogenBondColor(molBond);
        } else {
            Color bondColor = getHomogenBondColor(molBond);
            // Colors are compared by reference, so the ring keeps a color only if every bond
            // resolves to the same Color object.
            if (ringCanBeColoredHomogenusly && bondColor != ringColor) {
                ringColor = null;
                ringCanBeColoredHomogenusly = false;
            } else if (!ringCanBeColoredHomogenusly) {
                ringColor = null;
            }
        }
    }

    private Color getHomogenBondColor(MolBond molBond) {
        if (!ringCanBeColoredHomogenusly) {
            return null;
        }
        Color color = getBondSetColor(molBond);
        if (color != null) {
            return color;
        } else {
            return getBondColorByAtoms(molBond);
        }
    }

    private Color getBondColorByAtoms(MolBond molBond) {
        Color atom1SetColor = getAtomSetColor(molBond.getAtom1());
        Color atom2SetColor = getAtomSetColor(molBond.getAtom2());

        // Atom1's set color is used only when atom2 has the very same one; if atom1 has none,
        // atom2's set color is ignored and the element colors decide.
        if (atom1SetColor != null && atom1SetColor == atom2SetColor) {
            return atom1SetColor;
        } else if (atom1SetColor != null && atom1SetColor != atom2SetColor) {
            ringCanBeColoredHomogenusly = false;
            return null;
        }

        // Two atoms of the same element give that element's color, chosen with a flag telling
        // whether the background is dark.
        if (molBond.getAtom1().getAtno() == molBond.getAtom2().getAtno()) {
            boolean backgroundIsLight = ColorCollection.isLight(colors.getBackground());
            return ColorCollection.getColor(molBond.getAtom1().getAtno(), !backgroundIsLight);
        }

        ringCanBeColoredHomogenusly = false;
        return null;
    }

    private RingData createEllipse() {
        RingData ringData;
        // A z range under 1e-6 counts as flat and gives a circle; minDistance 3 yields a 6 by 6
        // circle.
        if (Math.abs(minZ - maxZ) < 1e-6) {
            ringData = new RingData(center, 2 * minDistance, 2 * minDistance, thickness);
        } else {
            // Width 2 × minDistance, height 2 × maxDistance, rotated a quarter turn past the
            // far-point direction so the height axis lies on the line from the center to the
            // farthest endpoint.
            ringData = new RingData(center, 2 * minDistance, 2 * maxDistance, thickness);
            double phi = Math.atan2(center.y - mostFarPointFromCenter.y, center.x - mostFarPointFromCenter.x);
            ringData.setAngle(phi + Math.PI * 0.5);
        }
        return ringData;
    }
    private void calculateBondDistances(MolBond ringBond) {
        // Copies are converted, so the atoms' own location objects are never passed to calcGP.
        DPoint3 p1 = new DPoint3(ringBond.getAtom1().getLocation());
        DPoint3 p2 = new DPoint3(ringBond.getAtom2().getLocation());

        gpCalc.calcGP(p1);
        gpCalc.calcGP(p2);

        // Closest approach of the bond to the center: the smaller of the segment distance and the
        // nearer endpoint distance.
        double distanceFromEndPoints = Math.min(p1.distance2D(center), p2.distance2D(center));
        double distance = Math.min(DistanceCalculations.distanceFromLineSegment(p1, p2, center), distanceFromEndPoints);
        // The 1e-6 tolerance lets a later endpoint at an equal distance take over as the farthest
        // point.
        if (center.distance2D(mostFarPointFromCenter) < center.distance2D(p1) + 1e-6) {
            mostFarPointFromCenter = p1;
        }

        if (center.distance2D(mostFarPointFromCenter) < center.distance2D(p2) + 1e-6) {
            mostFarPointFromCenter = p2;
        }

        if (distance < minDistance) {
            minDistance = distance;
        }
        if (distance > maxDistance) {
            maxDistance = distance;
        }
    }
    private void checkBondSelection(MolBond ringBond) {
        // The ring stays selected only while both atoms of every bond seen so far are selected;
        // with no bonds it stays selected.
        isRingSelected = isRingSelected && ringBond.getAtom1().isSelected() && ringBond.getAtom2().isSelected();
    }

    private void processVertexCoordiantes() {
        for (int i = 0; i < ringVertexes.size(); i++) {
            DPoint3 p = new DPoint3(ringVertexes.get(i));
            gpCalc.calcGP(p);
            sumX += p.x;
            sumY += p.y;
            sumZ += p.z;
            if (p.z < minZ) {
                minZ = p.z;
            }
            if (p.z > maxZ) {
                maxZ = p.z;
            }
        }
    }

    private Color getBondSetColor(MolBond bond) {
        if (bond.getParent().getDocument() != null) {
            return bond.getParent().getDocument().getBondSetColor(bond.getSetSeq());
        } else {
            return null;
        }
    }

    private Color getAtomSetColor(MolAtom atom) {
        if (atom.getParent().getDocument() != null) {
            return atom.getParent().getDocument().getAtomSetColor(atom.getSetSeq());
        } else {
            return null;
        }
    }
}
