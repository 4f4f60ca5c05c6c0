/*
 * Computes screen-space drawing geometry for bonds and rings of one molecule: on which side of a
 * bond the second line of a double or aromatic bond goes, or whether it is centred; how much a
 * line is shortened at an atom; and the centre, two lengths and an angle of a shape placed inside
 * a ring. Every calculation reads atom positions from screenCoords, indexed by the atom's index in
 * mol, and side decisions combine neighbour positions with ring membership taken from the SSSR
 * arrays the caller passes in. calculateRingCoords walks a ring into the shared lists visited and
 * vcoords, tests convexity and symmetry, and hands the ordered polygon to one of several geometry
 * routines. It then clears both lists before returning, so they carry data only within a single
 * call.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Instances keep per-call ring state in visited, vcoords and numatoms, so calls to
 * calculateRingCoords on one instance must not overlap.
 */
public class AromatiCalc {
    /**
     * Screen positions indexed by atom index in mol; every lookup assumes the array covers each
     * index mol.indexOf can return.
     */
    private transient DPoint3[] screenCoords;
    private MoleculeGraph mol;
    
    /**
     * Ring bonds in walk order; after setRingBondsAndPointsInOrder, visited.get(i) joins
     * vcoords.get(i) and vcoords.get(i+1), wrapping at the end, and visited.get(0) is the starting
     * bond.
     */
    private List<MolBond> visited = null;
    /**
     * Ring size from the latest calculateRingCoords call; it is set before any early return, and
     * every ring helper uses it for modular indexing and averaging.
     */
    private int numatoms = 0;
    /**
     * Ring vertex positions in walk order; the walk appends the first vertex again at the end, and
     * calculateRingCoords drops that copy after the angle pass so later helpers see exactly
     * numatoms points.
     */
    private List<DPoint3> vcoords = null;
    
    /**
     * The array and molecule are stored as given, so later changes to the screen coordinate array
     * are seen by later calls; both lists start empty.
     */
    public AromatiCalc(DPoint3[] scrcrds, MoleculeGraph m) {
        screenCoords = scrcrds;
        mol = m;
        vcoords = new ArrayList<>();
        visited = new ArrayList<>();
    }
    
    /**
     * Returns a shortening factor for a line of bond b at atom a2. Among a2's other bonds it picks
     * the one with the largest signed sine against b's direction and returns tan(phi/2) of the
     * turn angle phi to it, or 1 when phi is 90 degrees or more. Example: in a regular hexagon the
     * turn is 60 degrees, giving tan 30° ≈ 0.577. Returns -1 when an end of b is not in mol or
     * both ends coincide, and 0 when a neighbour is not in mol or sits on a2.
     */
    public double calcLineEnd(MolBond b, MolAtom a2, int dir) {
        MolAtom a1 = b.getOtherAtom(a2);
        int i1 = mol.indexOf(a1);
        int i2 = mol.indexOf(a2);
        if (i1 == -1 || i2 == -1) {
            return -1;
        }
        DPoint3 p1 = screenCoords[i1];
        DPoint3 p2 = screenCoords[i2];
        // deltax and deltay, scaled by r below, form the unit vector from a1 to a2.
        double deltax = p2.x - p1.x;
        double deltay = p2.y - p1.y;
        double r = Math.sqrt((deltax * deltax) + (deltay * deltay));
        if (r == 0) {
            return -1.0;
        }
        double ex12 = deltax / r;
        double ey12 = deltay / r;
        // With no qualifying neighbour, costhetaMin stays 1, so phi is 0 and the result is tan 0 =
        // 0. A neighbour replaces the current choice only when its signed sine is strictly larger.
        double sinthetaMin = -1.0;
        double costhetaMin = 1.0;
        double sintheta;
        double costheta;
        for (int i = 0; i < a2.getBondCount(); ++i) {
            MolBond b23 = a2.getBond(i);
            MolAtom a3 = b23.getOtherAtom(a2);
            int i3 = mol.indexOf(a3);
            // This check runs before the skip below, so a neighbour missing from mol returns 0
            // even when a2 is hydrogen.
            if (i3 == -1) {
                return 0;
            }
            DPoint3 p3 = screenCoords[i3];
            // Bond b itself is skipped, and when a2 is hydrogen every bond is skipped, which
            // leaves the initial values and a result of 0.
            if (b23 == b || a2.getAtno() == 1)
                continue;
            deltax = p3.x - p2.x;
            deltay = p3.y - p2.y;
            r = Math.sqrt((deltax * deltax) + (deltay * deltay));
            if (r == 0) {
                return 0;
            }
            double ex23 = deltax / r;
            double ey23 = deltay / r;
            // sintheta is the 2D cross product of the two unit vectors times dir, and costheta is
            // their dot product; the sign of dir decides which turning direction counts as
            // largest.
            sintheta = (ex12 * ey23 - ey12 * ex23) * dir;
            costheta = (ex12 * ex23) + (ey12 * ey23);
            if (sintheta > sinthetaMin) {
                sinthetaMin = sintheta;
                costhetaMin = costheta;
            }
        }
        // acos of the chosen cosine gives the turn angle in the range 0..π.
        double phi = Math.acos(costhetaMin);
        return phi < Math.PI/2 ? Math.tan(phi/2) : 1;
    }
    
    /**
     * Ring size used by the latest calculateRingCoords call, or 0 before the first call.
     */
    public int getNumAtoms() {
        return numatoms;
    }
    
    /**
     * sssrIdx[atomIndex] lists the rings containing that atom. The result is the intersection of
     * the two end atoms' lists, in the order of atom 1's list. Example: atom 1 in rings {0, 2} and
     * atom 2 in {2, 3} gives [2]. Both atoms must be in mol, since an index of -1 fails the array
     * access.
     */
    public ArrayList<Integer> getRingsContainingBond(MolBond b, int[][] sssrIdx) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        ArrayList<Integer> ringIndexes = new ArrayList<>();
        int ind1 = mol.indexOf(a1);
        int ind2 = mol.indexOf(a2);
        int n = sssrIdx[ind1].length;
        int k = sssrIdx[ind2].length;
        boolean found;
        for (int i = 0; i < n; ++i) {
            found = false;
            // The found flag stops at the first match, so each entry of atom 1's list is added at
            // most once.
            for (int j = 0; j < k && !found; ++j) {
                if (sssrIdx[ind1][i] == sssrIdx[ind2][j]) {
                    ringIndexes.add(sssrIdx[ind1][i]);
                    found = true;
                }
            }
        }
        return ringIndexes;
    }
    
    /**
     * For each given ring index, copies the ring's atom indices from sssr and keeps the ring only
     * when every bond between two of its atoms has type AROMATIC. This includes a bond joining two
     * non-adjacent ring atoms. The kept rings are returned as atom-index lists in input order.
     */
    public ArrayList<ArrayList<Integer>> getAromaticRings(ArrayList<Integer> rings, int[][] sssr) {
        MolAtom a0; MolAtom a1; MolBond b0;
        ArrayList<ArrayList<Integer>> aromrings = new ArrayList<>();
        int n;
        boolean arom;
        ArrayList<Integer> ringr;
        for (Integer ring : rings) { 
            n =  sssr[ring].length;
            ringr = new ArrayList<>();
            for (int j = 0; j < n; ++j) {
                ringr.add(sssr[ring][j]);
            }
            arom = true;
            // The outer loop stops after the first atom with a non-aromatic ring bond; the inner
            // loop still finishes that atom's bonds.
            for (int j = 0; j < n && arom; ++j) {
                a0 = mol.getAtom(ringr.get(j));
                int m = a0.getBondCount();
                for (int l = 0; l < m; ++l) {
                    b0 = a0.getBond(l);
                    a1 = b0.getOtherAtom(a0);
                    int ia1 = mol.indexOf(a1);
                    if (ringr.contains(ia1) && b0.getType() != MolBond.AROMATIC) {
                        arom = false;
                    }
                }
            }
            if (arom) {
                aromrings.add(ringr);
            }
        }
        return aromrings;
    }
    
    /**
     * Overload with both label values 0, so only bond counts, bond types and geometry can make the
     * bond centred.
     */
    public int calcDoubleBondSidedness(MolBond b, MolAtom a1, MolAtom a2, DPoint3 p1,
           DPoint3 p2, int[][] sssr, int[][] sssrIdx) {
        return calcDoubleBondSidedness(b, a1, a2, p1, p2, 0, 0, sssr, sssrIdx);
    }
    
    /**
     * Returns 0 for a centred second line; otherwise the sign picks a side of the line p1→p2 as
     * reported by DrawingUtil.getBondSideToPoint. Bold, hashed or stereo bonds skip the centring
     * test. A bond in a ring shared by both atoms points toward a ring centre, and any other bond
     * follows the side where more neighbours lie.
     */
    public int calcDoubleBondSidedness(MolBond b, MolAtom firstAtom,
            MolAtom secondAtom, DPoint3 firstAtomScrrenCoord,
            DPoint3 secondAtomScreenCoord, int label1, int label2, 
            int[][] sssr, int[][] sssrIdx) {
        int d = 1; // default
        DPoint3 p1 = new DPoint3(firstAtomScrrenCoord);
        DPoint3 p2 = new DPoint3(secondAtomScreenCoord);
        MolAtom a1 = firstAtom;
        MolAtom a2 = secondAtom;
        int lab1 = label1;
        int lab2 = label2;
        
        int a1BondsNo = a1.getBondCount();
        int a2BondsNo = a2.getBondCount();
        // Only the STEREO1 bits of the flags are kept; any non-zero value marks a stereo bond
        // here.
        int stereo1 = b.getFlags() & MolBond.STEREO1_MASK;
        
        if (!(b.isBold() || b.isHashed() || stereo1 != 0)
            && isCentered(b, a1, a2, p1, p2, lab1, lab2, a1BondsNo, a2BondsNo)) {
            return 0;
        }
        
        ArrayList<Integer> ringIndexes = getRingsContainingBond(b, sssrIdx);
        
        // The ring branch needs both the ring-bond flag and at least one SSSR ring shared by the
        // two atoms; with three or more shared rings, only the first two are compared.
        if (mol.isRingBond(mol.indexOf(b)) && ringIndexes.size() != 0) {
            if (ringIndexes.size() == 1) {
                DPoint3 cp = calcCenter(sssr[ringIndexes.get(0)]);
                return d * DrawingUtil.getBondSideToPoint(p1, p2, cp);
            } else { // two rings contains this bond
                return d * getBondSide_TwoRings(b, a1, a2, p1, p2, sssr, ringIndexes);
            }
        }
        
        // not in ring
        int side = getBondSideToMoreNeighbours(b, a1, a2, a1BondsNo, a2BondsNo, p1, p2);
        
        // Tie-break when neighbours balance: a bond whose ends differ in y by less than 0.01
        // returns 1 when p2 has the smaller x and -1 otherwise; any other bond returns 1.
        if (side == 0 && Math.abs(p2.y - p1.y) < 0.01) {
            return p2.x < p1.x ? d : -1*d;
        } else if (side == 0) {
            return d;
        } else {
            return d * side;
        }
    }
    
    /**
     * Maps the sidedness sign to an alignment: 0 gives centre, a negative value right, a positive
     * value left.
     */
    public DoubleBondAlignment.Value calcDoubleBondAlignment(MolBond b, MolAtom firstAtom,
           MolAtom secondAtom, DPoint3 firstAtomScrrenCoord,
           DPoint3 secondAtomScreenCoord, int label1, int label2, int[][] sssr, int[][] sssrIdx) {
        
        int alignment = calcDoubleBondSidedness(b, firstAtom, secondAtom,
            firstAtomScrrenCoord, secondAtomScreenCoord, label1, label2, sssr, sssrIdx);
        
        return alignment == 0 ?
                DoubleBondAlignment.Value.ALIGN_CENTER
                : alignment < 0 ? DoubleBondAlignment.Value.ALIGN_RIGHT : DoubleBondAlignment.Value.ALIGN_LEFT;
    }
    
    /**
     * Same mapping for aromatic bonds. The aromatic sidedness has no centring test, so centre
     * results only when a side helper yields 0.
     */
    public DoubleBondAlignment.Value calcAromaticBondAlignment(MolBond b, MolAtom firstAtom,
           MolAtom secondAtom, DPoint3 firstAtomScrrenCoord, DPoint3 secondAtomScreenCoord, 
           int[][] sssr, int[][] sssrIdx) {
        
        int alignment = calcAromaticBondSidedness(b, firstAtom, secondAtom,
            firstAtomScrrenCoord, secondAtomScreenCoord, sssr, sssrIdx);
        
        return alignment == 0 ?
                DoubleBondAlignment.Value.ALIGN_CENTER
                : alignment < 0 ? DoubleBondAlignment.Value.ALIGN_RIGHT : DoubleBondAlignment.Value.ALIGN_LEFT;
    }
    
    /**
     * Neighbours joined by bonds of the same type as b decide first. When they balance or are
     * absent, a bond in exactly one shared ring points toward that ring's centre and one in
     * exactly two uses the two-ring rule. A ring bond with no shared ring, or more than two,
     * returns 1. A non-ring bond uses the horizontal tie-break.
     */
    public int calcAromaticBondSidedness(MolBond b, MolAtom atom1, MolAtom atom2,
            DPoint3 point1, DPoint3 point2, int[][] sssr, int[][] sssrIdx) {
        int d = 1; // default
        DPoint3 p1 = new DPoint3(point1);
        DPoint3 p2 = new DPoint3(point2);
        MolAtom a1 = atom1;
        MolAtom a2 = atom2;

        int a1BondsNo = a1.getBondCount();
        int a2BondsNo = a2.getBondCount();

        int side = getBondSideToSameTypeNeighbours(b, a1, a2, a1BondsNo, a2BondsNo, p1, p2);

        if (side == 0) {            
            //not same type neighbours
            
            if (mol.isRingBond(mol.indexOf(b))) {
                ArrayList<Integer> ringIndexes = getRingsContainingBond(b, sssrIdx);
                
                if (ringIndexes.size() == 1) {
                    DPoint3 cp = calcCenter(sssr[ringIndexes.get(0)]);
                    return d * DrawingUtil.getBondSideToPoint(p1, p2, cp);
                } else if (ringIndexes.size() == 2) { // two rings contains this bond
                    return d * getBondSide_TwoRings(b, a1, a2, p1, p2, sssr, ringIndexes);
                } else {
                    return d;
                }
            }
            // not in ring
            if (Math.abs(p2.y - p1.y) < 0.01) {
                return p2.x < p1.x ? d : -1*d;
            } else {
                return d;
            }
        } else {
            
            return d * side;
        }
    }

    /**
     * Fills rcoords for a shape inside the ring given by the atom indices ratoms, which contains
     * bond b: [0..2] a centre, [3] and [4] two lengths, and [5] an angle in radians; some routines
     * leave [2] or [5] as passed. For each bond of a processed ring, ringBondIndexes receives its
     * two neighbouring ring-bond indices. Returns -1 for an rcoords shorter than 6, an atom not in
     * mol or a non-convex ring, and 0 when this ring was already recorded. Otherwise it returns 1.
     * samecolors needs at least four entries.
     */
    public int calculateRingCoords(MolBond b, MolAtom a2, ArrayList<Integer> ratoms,
                double[] rcoords, boolean[] samecolors, Map<Integer, ArrayList<Integer>> ringBondIndexes,
                double scale, double d) {
        if (rcoords == null || rcoords.length < 6) {
            return -1;
        }
        // numatoms is set first; the ring walk and every helper below depend on it.
        numatoms = ratoms.size();
        MolAtom a1 = b.getOtherAtom(a2);        
        Integer i1 = mol.indexOf(a1);
        Integer i2 = mol.indexOf(a2);
        // i1 and i2 are boxed Integers; comparing them with the int -1 unboxes them, so the test
        // is numeric.
        if (i1 == -1 || i2 == -1) {
            return -1;
        }
        
        DPoint3 p1 = screenCoords[i1];
        DPoint3 p2 = screenCoords[i2];
        
        // Swaps the atoms so that a1 is the end with the smaller y, or the larger x on a level
        // bond (within 0.01). The walk then starts at the same end whichever atom the caller
        // passes as a2. Only the atoms swap; p1 and p2 are not used after this.
        if (p2.y < p1.y-0.01 || (Math.abs(p2.y - p1.y) <= 0.01 && p2.x > p1.x+0.01)) {
            MolAtom ta = a1;
            a1 = a2;
            a2 = ta;
        }
        
        MolBond neighbour = null;
        boolean found = false;
        MolBond b1;
        MolAtom a3;
        Integer i3;
        // Finds the first other bond at a2 that leads to a ring atom, which is the same bond the
        // walk takes as its second step.
        for (int j = 0; j < a2.getBondCount() && !found; ++j) {
            b1 = a2.getBond(j);
            if (b1 == b) {
                continue;
            }
            a3 = b1.getOtherAtom(a2);
            i3 = mol.indexOf(a3);
            if (ratoms.contains(i3)) {
                neighbour = b1;
                found = true;
            }
        }
        
        // If b's recorded neighbours already include that bond, this ring, or one sharing that
        // pair of adjacent bonds, was handled by an earlier call, so nothing is filled and 0 is
        // returned.
        ArrayList<Integer> ringneigh = ringBondIndexes.get(mol.indexOf(b));
        if (ringneigh != null && neighbour != null 
            && ringneigh.contains(mol.indexOf(neighbour))) {
            visited.clear();
            vcoords.clear();
            return 0;
        }
        
        // After the walk, vcoords holds numatoms+1 points (the first one repeated) and visited
        // holds numatoms bonds.
        setRingBondsAndPointsInOrder(b, a1, a2, ratoms);
        if (!isRingConvex()) {
            visited.clear();
            vcoords.clear();
            return -1;
        }

        // thetaL receives one corner value per vertex followed by their sum; isSymmetric removes
        // the sum.
        List<Double> thetaL = new ArrayList<>();
        setRingDatas(thetaL, samecolors, ratoms);
        boolean symm = isSymmetric(thetaL);
        // Drops the repeated first vertex so vcoords has exactly numatoms points for the modular
        // indexing below.
        vcoords.remove(vcoords.size()-1);
        int ret;
        
        // Rings without near-equal corners try the odd or even symmetry search and fall back to
        // the vertex-mean routine when that search returns -1. In this path, every routine reached
        // returns 1.
        if (!symm) {
            if ((numatoms & 1)==1) {
                ret = calcOddRingCoords(rcoords, d);
            } else { // for even ring numbers
                ret = calcEvenRingCoords(rcoords, scale, d);
            }
            if (ret < 0) {
                ret = calc_NotSymmetricRing_Coords(rcoords);
            }
        }
        else { // symmetric
            ret = calc_SymmetricRing_Coords(rcoords, d);
        }
        // Neighbour bonds are recorded before visited is cleared, because setNeighbouringRingBonds
        // reads it.
        setNeighbouringRingBonds(ringBondIndexes);
        visited.clear();
        vcoords.clear();
        
        return ret; 
    }
    
    /**
     * The bond is centred right away for: a terminal end opposite an atom with more than two
     * bonds, two terminal ends, a terminal end opposite a labelled atom, or two labelled ends. It
     * is also centred when another bond at either end has b's type. The last case requires a1 to
     * have two bonds with its other bond on b's line; if a2 also has two bonds, a2's other bond
     * must be on that line too. Example: a1 with one bond and a2 with three is centred at once.
     */
    private boolean isCentered(MolBond b, MolAtom a1, MolAtom a2, 
            DPoint3 p1, DPoint3 p2, int lab1, int lab2, int a1BondsNo, int a2BondsNo) {
        boolean center = false;
        if ( ((a1BondsNo == 1) && (a2BondsNo > 2))
            || ((a1BondsNo > 2) && (a2BondsNo == 1))
            || ((a1BondsNo == 1) && (a2BondsNo == 1))
            || ((a1BondsNo == 1) && (lab2 > 0))
            || ((a2BondsNo == 1) && (lab1 > 0))
            || ((lab1 > 0) && (lab2 > 0)) ) {
            center = true;
        } else {

            int t = b.getType();
            
            MolBond b0; 
            
            for (int i = 0; i < a1BondsNo && !center; ++i) {
                b0 = a1.getBond(i);
                int t0 = b0.getType();
                if (b0 != b && t0 == t) {
                    center = true;
                }
            }
            for (int i = 0; i < a2BondsNo && !center; ++i) {
                b0 = a2.getBond(i);
                int t0 = b0.getType();
                if (b0 != b && t0 == t) {
                    center = true;
                }
            }
            
            // alpha is the direction angle from p1 to p2, the reference for both collinearity
            // tests.
            double alpha = p1.angle2D(p2.x, p2.y);
            
            boolean aa = true;
            if (!center && ((a1BondsNo == 2 && a2BondsNo == 1)
                    || (a1BondsNo == 1 && a2BondsNo == 2)
                    || (a1BondsNo == 2 && a2BondsNo == 2))) { // check the other neigborbonds are they in a line
                if (a1BondsNo == 2) {
                    aa = isOtherBondInLine(b, a1, a1BondsNo, p1, alpha);
                    center = aa;
                }
                if (a2BondsNo == 2) {
                    // a2's neighbour direction is also measured from p1, so it counts as in line
                    // when it lies along the line through p1 at angle alpha or alpha+π.
                    aa = isOtherBondInLine(b, a2, a2BondsNo, p1, alpha);
                    center &= aa;
                }
            }
        }
        return center;
    }
    
    /**
     * True when any bond of a other than b leads to an atom whose direction from p equals alpha,
     * or differs from it by π, within 0.001 rad. Null bonds and atoms not in mol are ignored.
     */
    private boolean isOtherBondInLine(MolBond b, MolAtom a, int aBondsNo, DPoint3 p, double alpha) {
        for (int i = 0; i < aBondsNo; ++i) {
            MolBond b0 = a.getBond(i);
            if (b0 == null || b0 == b) continue;
            final MolAtom a3 = b0.getOtherAtom(a);
            final int i3 = mol.indexOf(a3);
            if (i3 == -1) {
                continue;
            }
            final DPoint3 p3 = screenCoords[i3];
            double beta = p.angle2D(p3.x, p3.y);
            if ( Math.abs((Math.abs(alpha - beta) - Math.PI)) < 0.001 ||
               Math.abs(alpha - beta) < 0.001 ) {
                return true;
            }   
        }
        return false;    
    }
    
    /**
     * Chooses which ring centre to point toward for a bond shared by two rings. If exactly one
     * ring has six atoms, its centre wins. Otherwise the ring with more bonds of b's type on its
     * path from a1 to a2 wins, and a tie returns 1. Example: a bond shared by a six-ring and a
     * five-ring points to the six-ring centre. Only entries 0 and 1 of ringIndexes are read.
     */
    private int getBondSide_TwoRings(MolBond b, final MolAtom a1, final MolAtom a2,
            final DPoint3 p1, final DPoint3 p2, int[][] sssr,
            ArrayList<Integer> ringIndexes) {
        

        final int n0 = sssr[ringIndexes.get(0)].length;
        final int n1 = sssr[ringIndexes.get(1)].length;
        if ( n0 == 6 && n1 != 6 ) {
            final DPoint3 cp = calcCenter(sssr[ringIndexes.get(0)]);
            return DrawingUtil.getBondSideToPoint(p1, p2, cp);

        } else if ( n1 == 6 && n0 != 6 ) {
            final DPoint3 cp = calcCenter(sssr[ringIndexes.get(1)]);
            return DrawingUtil.getBondSideToPoint(p1, p2, cp);

        } else {
            int i;
            ArrayList<Integer> ringatoms0 = new ArrayList<>();
            for (i = 0; i < sssr[ringIndexes.get(0)].length; ++i) {
                ringatoms0.add(sssr[ringIndexes.get(0)][i]);
            }
                            
            int nobs0 = countSameTypeBondsInRing(b, a1, a2, ringatoms0);

            ArrayList<Integer> ringatoms1 = new ArrayList<>();
            for (i = 0; i < sssr[ringIndexes.get(1)].length; ++i) {
                ringatoms1.add(sssr[ringIndexes.get(1)][i]);
            }

            int nobs1 = countSameTypeBondsInRing(b, a1, a2, ringatoms1);

            if (nobs0 < nobs1) {
                final DPoint3 cp = calcCenter(sssr[ringIndexes.get(1)]);
                return DrawingUtil.getBondSideToPoint(p1, p2, cp);
            } else if (nobs1 < nobs0) {
                final DPoint3 cp = calcCenter(sssr[ringIndexes.get(0)]);
                return DrawingUtil.getBondSideToPoint(p1, p2, cp);
            } else { // both ring contains same amount of bonds 
                return 1;
            }
        }
    }

    /**
     * Mean of the screen positions of the given atom indices, with z 0; an empty array gives NaN
     * coordinates from 0/0.
     */
    private DPoint3 calcCenter(int[] aInds) {
        DPoint3 cent = new DPoint3(0,0,0);
        
        double x = 0;
        double y = 0;

        for (final int i : aInds) {
            DPoint3 p1 = screenCoords[i];
            x =x+ p1.x;
            y = y+p1.y;
        }
        cent.x = x/aInds.length;
        cent.y = y/aInds.length;
        return cent;
    }

    private int countSameTypeBondsInRing(MolBond b,
            MolAtom a1, MolAtom a2, ArrayList<Integer> aInds) {
        // Walks from a1 toward a2 in at most size-1 steps, without using b on the first step. Each
        // step takes the first bond of the current atom that is not the bond just used and that
        // leads to a ring atom. Bonds whose type equals b's are counted; b itself is not counted.
        int nobs = 0;
        MolAtom a0 = a1;
        MolBond b0 = b;
        MolBond b1;
        MolAtom a3;
        int i3;
        boolean found;
        for (int i = 0; a0 != a2 && i < aInds.size()-1; ++i) {
            found = false;
            for (int j = 0; j < a0.getBondCount() && !found; ++j) {
                b1 = a0.getBond(j); 
                if (b1 == b0) {
                    continue;
                }
                a3 = b1.getOtherAtom(a0);
                i3 = mol.indexOf(a3);
                if (aInds.contains(i3)) {
                    if (b1.getType() == b.getType()) {
                        ++nobs;
                    }
                    a0 = a3;
                    b0 = b1;
                    found = true; 
                }
            }
        }
        return nobs;
    }

    /**
     * Sums DrawingUtil.getBondSideToPoint over every neighbour of both ends, except across b, and
     * returns the sign of the sum. Example: helper results +1, +1 and -1 sum to 1, so 1 is
     * returned. A sum of 0 returns 0, which the callers treat as a tie. Null bonds and atoms not
     * in mol are skipped.
     */
    private int getBondSideToMoreNeighbours(MolBond b, MolAtom a1, MolAtom a2,
            int a1BondsNo, int a2BondsNo, DPoint3 p1, DPoint3 p2) {
        int side = 0;
        for (int i = 0; i < a1BondsNo; ++i) {
            MolBond b0 = a1.getBond(i);            
            if (b0 == null || b0 == b) {
                continue;
            }
            MolAtom a3 = b0.getOtherAtom(a1);
            int i3 = mol.indexOf(a3);
            if (i3 == -1) {
                continue;
            }
            DPoint3 p3 = screenCoords[i3];
            side += DrawingUtil.getBondSideToPoint(p1, p2, p3);
        }
        for (int i = 0; i < a2BondsNo; ++i) {
            MolBond b0 = a2.getBond(i);
            if (b0 == null || b0 == b) {
                continue;
            }
            MolAtom a3 = b0.getOtherAtom(a2);
            int i3 = mol.indexOf(a3);
            if (i3 == -1) {
                continue;
            }
            DPoint3 p3 = screenCoords[i3];
            side += DrawingUtil.getBondSideToPoint(p1, p2, p3);
        }
        if (side < 0) {
            return -1;
        } else if (side > 0) {
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Works like getBondSideToMoreNeighbours, but only neighbours joined by a bond of the same
     * type as b count; with no such neighbour, the result is 0.
     */
    private int getBondSideToSameTypeNeighbours(MolBond b, MolAtom a1, MolAtom a2,
            int a1BondsNo, int a2BondsNo, DPoint3 p1, DPoint3 p2) {
        int side = 0;
        for (int i = 0; i < a1BondsNo; ++i) {
            MolBond b0 = a1.getBond(i);            
            if (b0 == null || b0 == b) {
                continue;
            }
            MolAtom a3 = b0.getOtherAtom(a1);
            int i3 = mol.indexOf(a3);
            if (i3 == -1) {
                continue;
            }
            if (b0.getType() == b.getType()) {
                DPoint3 p3 = screenCoords[i3];
                side += DrawingUtil.getBondSideToPoint(p1, p2, p3);
            }
        }
        for (int i = 0; i < a2BondsNo; ++i) {
            MolBond b0 = a2.getBond(i);
            if (b0 == null || b0 == b) {
                continue;
            }
            MolAtom a3 = b0.getOtherAtom(a2);
            int i3 = mol.indexOf(a3);
            if (i3 == -1) {
                continue;
            }
            if (b0.getType() == b.getType()) {
                DPoint3 p3 = screenCoords[i3];
                side += DrawingUtil.getBondSideToPoint(p1, p2, p3);
            }
        }
        if (side < 0) {
            return -1;
        } else if (side > 0) {
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Walks the ring from a1 through a2 back to a1, appending each next atom's position to vcoords
     * and the bond used to visited. Each step takes the first bond of the current atom that is not
     * the previous bond and leads to an atom in ralist. The walk stops on returning to a1 or after
     * ralist.size() steps. Both lists must be empty on entry.
     */
    private void setRingBondsAndPointsInOrder(MolBond b, MolAtom a1, MolAtom a2,
                                              ArrayList<Integer> ralist) {
        MolAtom a0 = a2;
        vcoords.add(screenCoords[mol.indexOf(a1)]);
        vcoords.add(screenCoords[mol.indexOf(a2)]);
        MolBond b0 = b;
        visited.add(b);
        MolBond b1;
        boolean found;
        MolAtom a3;
        int i3;
        for (int i = 0; a0 != a1 && i < ralist.size(); ++i) {
            found = false;
            for (int j = 0; j < a0.getBondCount() && !found; ++j) {
                b1 = a0.getBond(j); 
                if (b1 == b0) {
                    continue;
                }
                a3 = b1.getOtherAtom(a0);
                i3 = mol.indexOf(a3);
                if (ralist.contains(i3)) {
                    visited.add(b1);
                    vcoords.add(screenCoords[i3]);
                    a0 = a3;
                    b0 = b1;
                    found = true; 
                }
            }
        }
    }
    
    /**
     * The ring is convex when every consecutive vertex triple turns the same way as the first.
     * vcoords still holds the repeated first vertex here, so index n-1 equals index 0, and the
     * final check of triple (n-2, 0, 1) covers the corner at the start. At least three points are
     * needed.
     */
    private boolean isRingConvex() {
        int n = vcoords.size();
        DPoint3 p1 = vcoords.get(0);
        DPoint3 p2 = vcoords.get(1);
        DPoint3 p3 = vcoords.get(2);
        boolean firstTurn = isRightTurn(p1, p2, p3);
        for (int i = 1; i < n-2; ++i){
            p1 = vcoords.get(i);
            p2 = vcoords.get(i+1);
            p3 = vcoords.get(i+2);
            if (firstTurn != isRightTurn(p1, p2, p3)) {
                return false;
            }
        }
        p1 = vcoords.get(n-2);
        p2 = vcoords.get(0);
        p3 = vcoords.get(1);
        if (firstTurn != isRightTurn(p1, p2, p3)) {
            return false;
        }
        return true;
    }
        
    /**
     * Compares the direction angle alpha of p1→p2 with the angle beta of p2→p3. For alpha ≥ 0 the
     * turn counts when beta lies in (alpha-π+0.01, alpha-0.01]; otherwise it counts when beta lies
     * outside [alpha+0.01, alpha+π-0.01).
     */
    private boolean isRightTurn(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        double oo = 0.01;
        boolean righturn;
        double alpha = p1.angle2D(p2.x, p2.y);
        double beta = p2.angle2D(p3.x, p3.y);
        if (alpha >= 0) {
            righturn = alpha - Math.PI + oo < beta && beta + oo <= alpha ;
        } else {
            righturn = !(alpha + oo <= beta && beta + oo < alpha + Math.PI);
        }
        return righturn;
    }
    
    /**
     * Adds one corner value per vertex to thetaL, from DrawingUtil.calculateAngle2D(previous,
     * next, current), and then appends their sum. samecolors receives four flags: [0] all ring
     * atoms selected, [1] same atomic number, [2] same atom set sequence, and [3] same bond set
     * sequence for the walk bonds. Each flag compares against ralist's first atom or the first
     * walk bond.
     */
    private void setRingDatas(List<Double> thetaL, boolean[] samecolors,
                  ArrayList<Integer> ralist) {

        
        MolAtom nextAtom;
        MolBond nextBond;
        
        MolBond b0 = visited.get(0);
        
        MolAtom a0 = mol.getAtom(ralist.get(0));
        boolean allselected = a0.isSelected();
        boolean allthesameatom = true;
        boolean sameatomset = true;
        boolean samebondset = true;
        
        int atno = a0.getAtno();
        int setno = a0.getSetSeq();
        int bondsetno = b0.getSetSeq();
        
        DPoint3 p1;
        // pn starts at the last distinct vertex so that vertex 0's previous neighbour wraps
        // around; vcoords.get(i+1) for the last i is the repeated first vertex.
        DPoint3 pn = vcoords.get(numatoms-1);
        DPoint3 p0 = vcoords.get(0);
        double theta;
        double thetaSum = 0;
        for (int i = 0; i < numatoms; ++i) {
            nextAtom = mol.getAtom(ralist.get(i));
            nextBond = visited.get(i);
            
            allselected &= nextAtom.isSelected();
            allthesameatom &= atno == nextAtom.getAtno();
            sameatomset &= setno == nextAtom.getSetSeq();
            samebondset &= bondsetno == nextBond.getSetSeq();
            
            p1 = vcoords.get(i+1);
            theta = DrawingUtil.calculateAngle2D(pn, p1, p0);
            thetaL.add(theta);
            thetaSum += theta;
            pn = p0;
            p0 = p1;
        }
        thetaL.add(thetaSum);
        samecolors[0] = allselected;
        samecolors[1] = allthesameatom;
        samecolors[2] = sameatomset;
        samecolors[3] = samebondset;
    }
    
    /**
     * The ring counts as regular when every corner value is within 0.1 of their mean.
     * Four-membered rings also need all side lengths within 0.1 of side 3–0, so a non-square
     * rectangle, with four equal corners, fails. The trailing sum is removed from thetaL first.
     */
    private boolean isSymmetric(List<Double> thetaL) {
        boolean symm = true;
        double thetaSum = thetaL.remove(thetaL.size()-1);
        if (thetaL.size() == numatoms) { 
            double thetaAvr = thetaSum/(double)numatoms;
            for (int j = 0; j < numatoms && symm; ++j) {
                if (Math.abs(thetaL.get(j) - thetaAvr) > 0.1) {
                    symm = false;
                }
            }
           
            if (symm && numatoms == 4) {
                double d0 = vcoords.get(3).distance2D(vcoords.get(0));
                double d;
                for (int j = 0; j < 3 && symm; ++j) {
                    d = vcoords.get(j).distance2D(vcoords.get(j+1));
                    if (Math.abs(d - d0) > 0.1) {
                        symm = false;
                    }
                }
            }
        }
        return symm;
    }
    
    /**
     * For each ring bond, appends the indices of the bonds before and after it in the walk
     * (wrapping) to its entry in ringBondIndexes, creating the entry when absent. Example: in a
     * six-ring, visited[0] gains the indices of visited[5] and visited[1]. A bond shared by two
     * processed rings collects neighbours from both.
     */
    private void setNeighbouringRingBonds(Map<Integer, ArrayList<Integer>> ringBondIndexes) {
        for (int i = 0; i < numatoms; ++i) {
            ArrayList<Integer> neighbours = new ArrayList<>();
            if (i == 0) {
                neighbours.add(mol.indexOf(visited.get(numatoms-1)));
            } else {
                neighbours.add(mol.indexOf(visited.get(i-1)));
            }
            if (i == numatoms-1) {
                neighbours.add(mol.indexOf(visited.get(0)));
            } else {
                neighbours.add(mol.indexOf(visited.get(i+1)));
            }
            Integer rb = mol.indexOf(visited.get(i));
            if (ringBondIndexes.containsKey(rb)) {
                ArrayList<Integer> oldbonds = ringBondIndexes.get(rb);
                oldbonds.addAll(neighbours);
                ringBondIndexes.put(rb,oldbonds);
            } else {
                ringBondIndexes.put(rb, neighbours);
            }
        }    
    }
    
////////CALCULATE RING COORDS FOR ODD NUMBER OF RING ATOMS/////////////////
    
    private int calcOddRingCoords(double[] rcoords, double d) {
        // Tries each vertex rotation as a mirror axis running from the midpoint of side (0,1) to
        // the vertex s = n/2+1, which is opposite that side. Each axis that passes
        // isSymmetricToSide is kept in axis[0..inax-1], and the rotation with the shortest axis is
        // copied to p. More than n/2-1 axes selects the point-symmetric routine, one up to n/2-1
        // the single-axis routine, and none returns -1. Example: a pentagon has s = 3 and needs
        // two axes for point symmetry.
        int ret = -1;
        DPoint3 pa[];
        int s = numatoms/2+1;
        DPoint3 pf;
        DPoint3 pf0 = null;
        DPoint3[] p = new DPoint3[numatoms];
        
        int inax = 0;
        int inax0 = -1;
        Line2D[] axis = new Line2D[numatoms];
        axis[inax] = new Line2D.Double();
        boolean symm;
        double daxis, daxismin=0;
        double dx,dy;
        for (int j = 0; j < numatoms; ++j) {
            pa = new DPoint3[numatoms];
            for (int inc = 0; inc < numatoms; ++inc) {
                pa[inc] = vcoords.get(getIndexByN(j + inc, numatoms));
            }

            pf = new DPoint3((pa[0].x+pa[1].x)/2, (pa[0].y+pa[1].y)/2, 0);
            // axis[inax] is reused for each candidate and only advances past one that passed, so
            // failed candidates are overwritten.
            axis[inax].setLine(pf.x, pf.y, pa[s].x, pa[s].y);
            symm = isSymmetricToSide(pa, axis, inax);
            
            if (symm) {
                dx = pf.x - pa[s].x;
                dy = pf.y - pa[s].y;
                daxis = Math.sqrt(dx*dx + dy*dy);
                // The first passing axis (inax == 0) is always recorded; later ones are recorded
                // only when shorter.
                if (inax == 0 || daxis < daxismin) {
                    daxismin = daxis;
                    System.arraycopy(pa, 0, p, 0, p.length);
                    pf0 = pf;
                    inax0 = inax;
                }
                ++inax;
                if (inax < numatoms) {
                    axis[inax] = new Line2D.Double();
                }
            }
        }

        if (inax > numatoms/2-1) { // SYMMETRIC TO ORIGO   
            ret = calc_OrigoSymmetric_RingCoords(rcoords, p, pf0, axis, inax, inax0, d);
        } else if (inax >= 1) { // SYMMETRIC ONE-AXIS
            ret = calc_AxisSymmetric_RingCoords(rcoords, p, axis, pf0);
        } // else inax<1, not symmetric (ret = -1)
        return ret;
    }
    
    /**
     * The centre is the crossing of axis inax0 and the next found axis, wrapping over the inax
     * axes found. rcoords[3] is 0.75·sqrt(a·h - a²/4), where a is side p0–p1 and h is half the
     * distance p1–p[n-1]. rcoords[4] and [5] come from side p1–p2 or side p[n-1]–p0 when either is
     * nearer the centre than p0–p1, else from p0–p1: 0.75 times that distance and an angle from
     * that side's direction.
     */
    private int calc_TwoSideSymmetric_RingCoords(double[] rcoords, final DPoint3[] p,
                                                 Line2D[] axis, final int inax, final int inax0) {
        DPoint3 Origo = DrawingUtil.calcIntersectPointOf2Lines(axis[inax0],
                                axis[getIndexByN(inax0 + 1, inax)]);
        
        Line2D p01 = new Line2D.Double(p[0].x, p[0].y, p[1].x, p[1].y);
        double r = p01.ptLineDist(Origo.x, Origo.y);
        double dx = p[0].x-p[1].x;
        double dy = p[0].y-p[1].y;
        double a = Math.sqrt(dx*dx + dy*dy);
        dx = p[1].x-p[numatoms-1].x;
        dy = p[1].y-p[numatoms-1].y;
        double axdisth = Math.sqrt(dx*dx + dy*dy)/2;
        double R = Math.sqrt(a*axdisth - a*a/4.0);            
        rcoords[0] = Origo.x;
        rcoords[1] = Origo.y;
        rcoords[2] = Origo.z;
        rcoords[3] = 0.75* R;

        Line2D p12 = new Line2D.Double(p[1].x, p[1].y, p[2].x, p[2].y);
        double r12 = p12.ptLineDist(Origo.x, Origo.y);
        Line2D p0n = new Line2D.Double(p[0].x, p[0].y, p[numatoms-1].x, p[numatoms-1].y);
        double r0n = p0n.ptLineDist(Origo.x, Origo.y);
        
        // Only the p1–p2 case adds π/2 to the side direction.
        if (r12 < r) {   // cornerpoint not on the axis
            rcoords[4] = r12* 0.75;
            rcoords[5] = p[1].angle2D(p[2].x, p[2].y)+Math.PI/2;
        } else if (r0n < r) {
            rcoords[4] = r0n* 0.75;
            rcoords[5] = p[numatoms-1].angle2D(p[0].x, p[0].y);
        } else { // p0-p1
            rcoords[4] = r* 0.75;
            rcoords[5] = p[0].angle2D(p[1].x, p[1].y);
        }
        return 1;
        
    }
    
    /**
     * Calculate ring coordinates of odd ring number which's symmetric to a point (Origo)
     */
    private int calc_OrigoSymmetric_RingCoords(double[] rcoords, DPoint3[] p, DPoint3 pf0,
                                    Line2D[] axis, int inax, int inax0, double d) {
        // The centre is the crossing of two found mirror axes. rcoords[3] is 0.75 times the
        // apothem of a regular n-gon with side |p0p1|, (a/2)·tan((n-2)π/2n). Example: a pentagon
        // with side 1 gives tan 54°/2 ≈ 0.688, so 0.516. rcoords[4] is 0.75 times the centre's
        // distance to the line p0–p1.
        DPoint3 Origo = DrawingUtil.calcIntersectPointOf2Lines(axis[inax0],
                                axis[getIndexByN(inax0+1, inax)]);
        
        Line2D p01 = new Line2D.Double(p[0].x, p[0].y, p[1].x, p[1].y);
        double r = p01.ptLineDist(Origo.x, Origo.y);
        double dx = p[0].x-p[1].x;
        double dy = p[0].y-p[1].y;
        double R = Math.sqrt(dx*dx+dy*dy)/2 
                     * Math.tan((numatoms-2)*Math.PI/(2.0*numatoms));            
        rcoords[3] = 0.75 * R;
        rcoords[4] = 0.75 * r;
        
        // Counts ring bonds that are bold or stereo UP and tracks runs of consecutive ones: bi1 is
        // a run start, bi2 its second bond and bi3 a third. biboldup starts from the last bond, so
        // a run can wrap from the end of the ring into index 0.
        int nbu = 0;
        boolean biboldup = visited.get(numatoms-1).isBold()
                || ((visited.get(numatoms-1).getFlags()
                & MolBond.STEREO1_MASK) == MolBond.UP);
        boolean biboldup2 = false;
        int bi1 = -1;
        int bi2 = -1;
        int bi3 = -1;
        for (int i = 0; i < numatoms; ++i) {
            MolBond bi = visited.get(i);
            int bistereo = bi.getFlags() & MolBond.STEREO1_MASK;
            if (bi.isBold() || bistereo == MolBond.UP) {
                ++nbu;
                if (biboldup2) {
                    bi3 = i;
                } else if (biboldup) {
                    biboldup2 = true;
                    bi2 = i;
                } else {
                    biboldup = true;
                    bi1 = i;
                }
            } else {
                biboldup = biboldup2 = false;
            }
        }

        // Any such bond shrinks both lengths by d/2. A single bond, or the middle one of three in
        // a row (bi3-1), moves the centre d/4 from that bond's midpoint toward the opposite
        // vertex. Two in a row move it from their shared vertex bi2 toward the midpoint of the
        // opposite side. Other patterns only shrink the lengths.
        if (nbu > 0) {
            rcoords[3] -= d/2;
            rcoords[4] -= d/2;
            
            final DPoint3 pi,pj,f1,f2;
            if (nbu == 1 || (nbu == 3 && bi3 > -1)) {
                if (nbu == 3) {
                    bi1 = bi3-1;
                }
                f1 = vcoords.get(getIndexByN(bi1 + numatoms / 2 + 1, numatoms));
                f2 = new DPoint3((vcoords.get(bi1).x+vcoords.get(getIndexByN(bi1+1, numatoms)).x)/2,
                        (vcoords.get(bi1).y+vcoords.get(getIndexByN(bi1+1, numatoms)).y )/2,0);
                movePointByVector(Origo, f1, f2, d, true, false);
            } else if (nbu == 2 && bi2 > -1) {
                pi = vcoords.get(getIndexByN(bi2 + numatoms / 2, numatoms));
                pj = vcoords.get(getIndexByN(bi2 + numatoms / 2 + 1, numatoms));
                f1 = new DPoint3((pi.x+pj.x)/2, (pi.y+pj.y)/2, 0);
                f2 =  vcoords.get(bi2);
                movePointByVector(Origo, f1, f2, d, true, false);
            }
        }
        
        rcoords[0] = Origo.x;
        rcoords[1] = Origo.y;
        rcoords[2] = Origo.z;
        // The angle runs from the chosen axis's side midpoint pf0 toward p[0]; without a recorded
        // axis it is 0.
        rcoords[5] = pf0 != null ? pf0.angle2D(p[0].x, p[0].y) : 0;
        
        return 1;
    }

    /**
     * Wraps j into 0..n-1 with at most one shift of n, so it holds for j in -n..2n-1. Examples:
     * (7, 6) gives 1 and (-1, 6) gives 5.
     */
    private static int getIndexByN(int j, int n) {
        return j < n && j >= 0 ?  j : j >= n ? j-n : j+n;
    }

    /**
     * Calculate ring coordinates of even ring number which's symmetric to
     * a point
     */
    private void calc_OrigoSymmetric_RingCoords(double[] rcoords, DPoint3[] po,
                                    double scale, double d) {
        // The centre is the mean of the opposite-vertex midpoints from isSymmetricToOrigo. The
        // loop finds the side among the first n/2 that lies nearest the centre (mini). It also
        // flags a nearly vertical side, one whose x changes by under 0.035·scale and passes a y
        // test against a vertex across the ring; that flag selects the vertical branch when the
        // flagged side differs from mini.
        double x = 0;
        double y = 0;
        for (DPoint3 p : po) {
            x += p.x;
            y += p.y;
        }
        DPoint3 Origo = new DPoint3(x/po.length, y/po.length, 0);
        
        boolean vertical = false;
        DPoint3 p0 = vcoords.get(0);
        DPoint3 p1 = vcoords.get(1);
        Line2D a = new Line2D.Double(p0.x, p0.y, p1.x, p1.y);
        int verti = 0;
        if (Math.abs(p0.x-p1.x)/scale < 0.035 &&
                Math.abs(p0.y-vcoords.get(numatoms/2+1).y)/scale < 0.35) {
            vertical = true;
        }
        double d0;
        double dmin = a.ptLineDist(Origo.x, Origo.y);     
        
        int mini = 0;
        for (int j = 1; j < numatoms/2; ++j) {
            p0 = vcoords.get(j);
            p1 = vcoords.get(j+1);
            if (Math.abs(p0.x-p1.x)/scale < 0.035 &&
                    Math.abs(p0.y-vcoords.get(getIndexByN(numatoms/2+j+1, numatoms)).y)
                                                                         /scale < 0.35) {
                vertical = true;
                verti = j;
            }
            a.setLine(p0.x, p0.y, p1.x, p1.y);
            d0 = a.ptLineDist(Origo.x, Origo.y);
            if (d0 < dmin) {
                dmin = d0;
                mini = j;
            }
        }

        double da = vcoords.get(mini).distance2D(vcoords.get(mini+1));
        double R;
        // For six-rings, R comes from the nearest side a and the distance D between the vertices
        // flanking it: sqrt(a·D/2 - a²/4). A regular hexagon with side 1 has D = 2, giving √3/2 ≈
        // 0.866, its apothem. Larger rings use the regular n-gon apothem (a/2)·tan((n-2)π/2n).
        if (numatoms == 6) {
            double axdisth = vcoords.get(getIndexByN(mini-1, numatoms))
                    .distance2D(vcoords.get(mini+2));
            R = Math.sqrt(da*axdisth/2 - da*da/4);
        } else {
            R = da/2*Math.tan((numatoms-2)*Math.PI/(2.0*numatoms));
        }     
        rcoords[3] = 0.75* R;
        rcoords[4] = 0.75* dmin;            
        
        // The vertical branch aims the angle from the centre to the vertical side's mid-height at
        // vertex verti's x. Bold or UP on the side after it or before its opposite (l1), or on the
        // side before it or after its opposite (l2), shrinks rcoords[4] and moves the centre along
        // vertex verti-1 → verti+2. Bold on the vertical side or its opposite shrinks rcoords[3]
        // and moves the centre along vertex verti+n/2 → verti+1.
        if (vertical && verti != mini) {
            rcoords[5] = Origo.angle2D(vcoords.get(verti).x,
                                (vcoords.get(verti).y+vcoords.get(verti+1).y)/2);

            MolBond b1 = visited.get(verti+1);
            MolBond b2 = visited.get(verti+numatoms/2-1);
            final MolBond b3 = visited.get(getIndexByN(verti-1, numatoms));
            final MolBond b4 = visited.get(getIndexByN(verti+numatoms/2+1, numatoms));

            int stereo11 = b1.getFlags() & MolBond.STEREO1_MASK;
            int stereo12 = b2.getFlags() & MolBond.STEREO1_MASK;
            int stereo13 = b3.getFlags() & MolBond.STEREO1_MASK;
            int stereo14 = b4.getFlags() & MolBond.STEREO1_MASK;
            
            boolean l1 = b1.isBold() || b2.isBold()
                        || stereo11 == MolBond.UP
                        || stereo12 == MolBond.UP;
            boolean l2 = b3.isBold() || b4.isBold()
                        || stereo13 == MolBond.UP
                        || stereo14 == MolBond.UP;
            
            if (l1 || l2) {
                rcoords[4] -= d/2;
                DPoint3 f1 = vcoords.get(getIndexByN(verti-1, numatoms));
                DPoint3 f2 = vcoords.get(verti+2);  
                movePointByVector(Origo, f1, f2, d, l1, l2);
            }
            
            b1 = visited.get(verti);
            b2 = visited.get(verti+numatoms/2);
            l1 = b1.isBold();
            l2 = b2.isBold();
            
            if (l1 || l2) {
                rcoords[3] -= d/2;
                DPoint3 f1 = vcoords.get(verti+numatoms/2);
                DPoint3 f2 = vcoords.get(verti+1);
                movePointByVector(Origo, f1, f2, d, l1, l2);
            }
        } else { // horizontal
            // s = mini+n/2-1; the default angle runs from vertex mini-(n/2-2) to vertex s.
            // Example: a six-ring with mini 0 runs from vertex 5 to vertex 2.
            int s = mini+numatoms/2-1;
            rcoords[5] = vcoords.get(getIndexByN(mini-(numatoms/2-2), numatoms))
                   .angle2D(vcoords.get(s).x, vcoords.get(s).y);

            DPoint3 p2;
            DPoint3 p3;
            int roti = -1;
            double d01, d23;
            // Rings larger than four atoms compare side mini+1 with side mini+n/2-1. When their
            // lengths differ by more than 3·d, the angle points from the centre to the shorter
            // side's midpoint, and roti marks that side's start index.
            if (numatoms > 4) {
                p0 = vcoords.get(mini+1);
                p1 = vcoords.get(mini+2);
                p2 = vcoords.get(mini+numatoms/2-1);
                p3 = vcoords.get(mini+numatoms/2);
                d01 = p0.distance2D(p1);
                d23 = p2.distance2D(p3);
                if (Math.abs(d01 - d23) > 3*d && d01 < d23) {
                    rcoords[5] = Origo.angle2D((p0.x+p1.x)/2, (p0.y+p1.y)/2);
                    roti = mini + 1;
                } else if (Math.abs(d01 - d23) > 3*d && d23 < d01){
                    rcoords[5] = Origo.angle2D((p2.x+p3.x)/2, (p2.y+p3.y)/2);
                    roti = mini+numatoms/2-1;
                }
            }
            
            // Without roti, bold or UP on side mini or on its opposite side k shrinks both lengths
            // and moves the centre d/4 between the two side midpoints. Otherwise, such a bond on
            // one of the two sides before mini or the two sides before k only shrinks rcoords[3].
            if (roti < 0) {    // no symmetric axis at simple atoms
                int k = getIndexByN(mini+numatoms/2, numatoms);
                MolBond b1 = visited.get(mini);
                MolBond b2 = visited.get(k);
                final int stereo11 = b1.getFlags() & MolBond.STEREO1_MASK;
                final int stereo12 = b2.getFlags() & MolBond.STEREO1_MASK;
                boolean l1 = b1.isBold() || stereo11 == MolBond.UP;
                boolean l2 = b2.isBold() || stereo12 == MolBond.UP;
                if (!l1 && !l2) {
                    MolBond b0 = visited.get(getIndexByN(mini-1, numatoms));
                    MolBond bn = visited.get(getIndexByN(mini-2, numatoms));
                    MolBond bs0 = visited.get(s);
                    MolBond bsn = visited.get(s-1);
                    if (    (b0.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP
                            || b0.isBold()
                            || (bn.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP
                            || bn.isBold()
                            || (bs0.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP
                            || bs0.isBold()
                            || (bsn.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP
                            || bsn.isBold()
                        ) {
                        rcoords[3] -= d/2;
                    }
                } else {
                    rcoords[3] -= d/2;
                    rcoords[4] -= d/2;
                    final DPoint3 f1, f2;
                    f2 = new DPoint3((vcoords.get(mini).x+vcoords.get(mini+1).x)/2,
                            (vcoords.get(mini).y+vcoords.get(mini+1).y)/2,0);
                    int k1 = getIndexByN(k+1, numatoms);
                    f1 = new DPoint3((vcoords.get(k).x+vcoords.get(k1).x)/2,
                            (vcoords.get(k).y+vcoords.get(k1).y)/2,0);  
                    movePointByVector(Origo, f1, f2, d, l1, l2);
                }                
            } else {
                // With roti, the vertical branch's pattern applies around side roti instead of
                // verti.
                MolBond b1 = visited.get(roti+1);
                MolBond b2 = visited.get(getIndexByN(roti+numatoms/2-1, numatoms));
                MolBond b3 = visited.get(roti-1);
                MolBond b4 = visited.get(getIndexByN(roti+numatoms/2+1, numatoms));
                
                int stereo11 = b1.getFlags() & MolBond.STEREO1_MASK;
                int stereo12 = b2.getFlags() & MolBond.STEREO1_MASK;
                int stereo13 = b3.getFlags() & MolBond.STEREO1_MASK;
                int stereo14 = b4.getFlags() & MolBond.STEREO1_MASK;
                
                boolean l1 = b1.isBold() || b2.isBold()
                    || stereo11 == MolBond.UP
                    || stereo12 == MolBond.UP;
                               
                boolean l2 = b3.isBold() || b4.isBold()
                    || stereo13 == MolBond.UP
                    || stereo14 == MolBond.UP;
                           
                if (l1 || l2) {
                    rcoords[4] -= d/2;
                    DPoint3 f1 = vcoords.get(roti-1);
                    DPoint3 f2 = vcoords.get(getIndexByN(roti+2, numatoms));  
                    movePointByVector(Origo, f1, f2, d, l1, l2);
                }
                
                b1 = visited.get(roti);
                b2 = visited.get(getIndexByN(roti+numatoms/2, numatoms));
                l1 = b1.isBold();
                l2 = b2.isBold();
                
                if (l1 || l2) {
                    rcoords[3] -= d/2;
                    final DPoint3 f1, f2;
                    f1 = vcoords.get(getIndexByN(roti+numatoms/2, numatoms));
                    f2 = vcoords.get(roti+1);
                    movePointByVector(Origo, f1, f2, d, l1, l2);
                }
            }
                
        } // end of horizontal
        rcoords[0] = Origo.x;
        rcoords[1] = Origo.y;
        rcoords[2] = Origo.z;
    }

    /**
     * Calculate ring coordinates if ring symmetric to a linear axis
     */
    private int calc_AxisSymmetric_RingCoords(double[] rcoords, DPoint3[] p,
                                        Line2D[] axis, DPoint3 pf0) {
        // For each run of three consecutive sides, starting from p[0] (k = 0) and from p[s] (k =
        // 1), the two lines from DrawingUtil.calcAngleBisectingOf2Lines for its two corners are
        // crossed. The crossing nearest its middle side gives po, rmin and the reference sides lm2
        // and lm3. The centre is then po moved along the direction of side p0–p1 onto the axis.
        int s = numatoms/2+1;
        double rmin = Double.MAX_VALUE;
        double r;
        DPoint3 o, po = null;
        double[] abNext = null;
        
        Line2D l2, lm2 = null, lm3 = null;
        
        for (int k = 0; k < 2; ++k) {
            for (int i = 0; i < numatoms/2-1; ++i) {
                final double[] line1 = new double[4];
                final double[] line2 = new double[4];
                final double[] line3 = new double[4];
                for (int j = 0; j < 2; ++j) {
                    line2[2*j] = p[getIndexByN(j+1 + i + k*s, numatoms)].x;
                    line2[2*j+1] = p[getIndexByN(j+1 + i + k*s, numatoms)].y;
                    line3[2*j] = p[getIndexByN(j+2 + i + k*s, numatoms)].x;
                    line3[2*j+1] = p[getIndexByN(j+2 + i + k*s, numatoms)].y;
                }
                
                double[] ab0 = new double[4];
                
                // Neighbouring runs share a corner, so the second line of one run is reused as the
                // first line of the next; abNext is reset between the two passes.
                if (abNext == null) {
                    for (int j = 0; j < 2; ++j) {
                        line1[2*j] = p[getIndexByN(j + i + k*s, numatoms)].x;
                        line1[2*j+1] = p[getIndexByN(j + i + k*s, numatoms)].y;
                    }
                    ab0 = DrawingUtil.calcAngleBisectingOf2Lines(line1, line2);
                } else {
                    System.arraycopy(abNext, 0, ab0, 0, 4);
                }
                
                abNext = DrawingUtil.calcAngleBisectingOf2Lines(line2, line3);
                double ip[] = DrawingUtil.calcIntersectPointOf2Lines(ab0, abNext);

                o = new DPoint3(ip[0], ip[1], 0.0D);
                final Line2D l = new Line2D.Double(line2[0], line2[1], line2[2], line2[3]);
                r = l.ptLineDist(ip[0], ip[1]);
                if (r < rmin) {
                    rmin = r;
                    po = o;
                    l2 = l;
                    lm2 = l2;
                    if (k == 0) { // vertical
                        lm3 = new Line2D.Double(line3[0], line3[1], line3[2], line3[3]);
                    } else { // horizontal
                        lm3 = new Line2D.Double(line1[0], line1[1], line1[2], line1[3]);
                    }
                }
            }
            abNext = null;
        }
        DPoint3 Origo = new DPoint3(0, 0, 0);
        if (po == null) {
            throw new IllegalStateException("po should have been initialised by this time");
        }

        // Each branch places the centre on the axis at the point reached from po along side
        // p0–p1's direction. A vertical side keeps po.x, a horizontal side keeps po.y, and
        // otherwise a line through po with the side's slope is crossed with axis[0]. The (int)
        // casts treat side coordinates that differ by less than 1 as equal.
        if ((int)(p[0].x-p[1].x) == 0) {  // vertical s0
            Origo.x = po.x;
            final double hax = (p[s].y-pf0.y)/(p[s].x-pf0.x);
            Origo.y = (po.x-pf0.x)*hax+pf0.y;
        } else {
            if ((int)(p[0].y-p[1].y) == 0) {  // horizontal s0
                Origo.y = po.y;
                if (Math.abs(p[s].x-pf0.x) < 0.1) {
                    Origo.x = pf0.x;
                } else {
                    final double hax = (p[s].y-pf0.y)/(p[s].x-pf0.x);
                    Origo.x = (po.y-pf0.y)/hax+pf0.x;
                }
            } else {
                double hperp = (p[0].y-p[1].y)/(p[0].x-p[1].x);
                Line2D perp = new Line2D.Double(po.x, po.y, po.x+10, po.y+10*hperp);
                Origo = DrawingUtil.calcIntersectPointOf2Lines(axis[0], perp);
            }
        }
        
        double R;
        // R is rmin minus po's distance from axis[0] when the centre sits closer than po to lm2 or
        // lm3; otherwise it is rmin plus that distance.
        if (lm2 != null && lm3 != null
            && ((lm2.ptLineDist(Origo.x, Origo.y) < lm2.ptLineDist(po.x, po.y))
            || (lm3.ptLineDist(Origo.x, Origo.y) < lm3.ptLineDist(po.x, po.y)))) {
                R = rmin-axis[0].ptLineDist(po.x, po.y);
        } else {
            R = rmin+axis[0].ptLineDist(po.x, po.y);
        }
        
        double angle;

        // When the axis pf0–p[s] is more than twice the side p0–p1, the angle follows the axis,
        // turned by π/2 when R ≤ rmin; otherwise it points from pf0 toward p[0]. rcoords[2] is
        // left as passed.
        if (2*p[0].distance2D(p[1]) < pf0.distance2D(p[s])) {
            if (R > rmin) {
                angle = pf0.angle2D(p[s].x, p[s].y);
            } else {
                angle = pf0.angle2D(p[s].x, p[s].y) + Math.PI/2;
            }
        } else {
            angle = pf0.angle2D(p[0].x, p[0].y);
        }
        
        rcoords[0] = Origo.x;
        rcoords[1] = Origo.y;
        rcoords[3] = 0.75*R;
        rcoords[4] = 0.75*rmin;
        rcoords[5] = angle;
        
        return 1;
    }

    /**
     * Calculate ring coordinates if ring's even
     */
    private int calcEvenRingCoords(double[] rcoords, double scale, double d) {
        // Point-symmetric rings go straight to the even point-symmetric routine. Otherwise
        // searchSymmetricAxises fills several arrays. inax holds the axis count in [0], the chosen
        // axis in [1] and the axis with the shortest start side in [2]. p and pp hold vertex
        // orders, and pf holds axis ends: side-midpoint axis in [0] and [2], vertex axis in [1]
        // and [3]. The count and whether a vertex axis exists select the routine; no axis returns
        // -1.
        int ret = -1;
        final DPoint3[] po = new DPoint3[numatoms/2];
        final boolean sym = isSymmetricToOrigo(po, scale);
        if (sym) {
            calc_OrigoSymmetric_RingCoords(rcoords, po, scale, d);
            return 1;
        }        
        Line2D[] axis = new Line2D[numatoms];
        final int[] inax  = new int[3];
        inax[0] = 0;
        inax[2] = -1;
        inax[1] = -1;
        boolean symms0 = false;
        
        final DPoint3[] p = new DPoint3[numatoms];
        final DPoint3[] pp = new DPoint3[numatoms];
        final DPoint3[] pf = new DPoint3[4];
        symms0 = searchSymmetricAxises(axis, inax, p, pf, pp);
        
        // Two or more axes with no vertex axis mean two side-midpoint axes.
        if (inax[0] > 1 && pf[1] == null) { // symmetric TWO-SIDE
            ret = calc_TwoSideSymmetric_RingCoords(rcoords, p, axis, inax[0], inax[1]);
        }
        else if (inax[0] > 1 && pf[1] != null) {// TWO-AXIS symmetric
            ret = calc_TwoAxisSymmetric_RingCoords(rcoords, p, pp, axis,
                                    inax[0], inax[1], pf[1], pf[3]);
        } 
        else if (inax[0] == 1) { // SYMMETRIC FOR A SIDE or POINT
            // With a single axis the centre starts midway between its two ends; symms0 tells
            // whether the axis joins side midpoints or vertices.
            final DPoint3 Origo = new DPoint3((pf[0].x+pf[2].x)/2, (pf[0].y+pf[2].y)/2, 0);
            if (symms0) { // SYMMETRIC FOR A SIDE
                ret = calc_SymmetricForSide_RingCoords(rcoords, p, pf[0], pf[2], Origo);
                
            } else { // SYMMETRIC FOR A POINT
                ret = calc_SymmetricForPoint_RingCoords(rcoords, p, pf[0], pf[2], Origo);
            }    
        }
        return ret;
    }
    
    /**
     * The midpoint of each opposite-vertex pair j, j+n/2 must lie within 0.12·scale of the first
     * pair's midpoint. Example: a rectangle's diagonals share a midpoint, so it passes. The
     * midpoints are stored in po, which is only partly filled when the test fails.
     */
    private boolean isSymmetricToOrigo(DPoint3[] po, double scale) {
        boolean symm = true;
        int s = numatoms/2;
        DPoint3 p0 = vcoords.get(0);
        DPoint3 ps = vcoords.get(s);
        DPoint3 op = po[0] = new DPoint3((p0.x+ps.x)/2, (p0.y+ps.y)/2, 0);
        DPoint3 opj;
        for (int j = 1; j < s && symm; ++j) {
            p0 = vcoords.get(j);
            ps = vcoords.get(j+s);
            opj = new DPoint3((p0.x+ps.x)/2, (p0.y+ps.y)/2,0);
            if (op.distance2D(opj)/scale > 0.12) {
                symm = false;
            } else {
                po[j] = opj;
            }
        }
        return symm;
    }
    
    /**
     * For each rotation j < n/2, while fewer than two axes are found, two axes are tried. If side
     * (0,1) and the opposite side (s, s+1) run within 0.4 rad of each other, allowing wrap, the
     * line through their midpoints goes to isSymmetricToSide. The line through vertices 0 and s
     * then goes to isSymmetricToPoints. Each passing axis advances inax[0]. Returns whether a
     * side-midpoint axis was found.
     */
    private boolean searchSymmetricAxises(Line2D[] axis, int[] inax, DPoint3[] p,
                     DPoint3[] pf, DPoint3[] pp) {
        
        axis[inax[0]] = new Line2D.Double();   
        boolean symms;
        double da, damin = Double.MAX_VALUE;
        double daxis, daxismin = Double.MAX_VALUE;
        double daxisminp, dx ,dy, dx0, dy0;
        daxisminp = daxismin;
        boolean symms0 = false;
        boolean symmp;
        final int s = numatoms/2;
        dx = dy = dx0 = dy0 = 0;
        for (int j = 0; j < s && inax[0] < 2; ++j) {
            DPoint3[] pa = new DPoint3[numatoms];
            for (int inc = 0; inc < numatoms; ++inc) {
                pa[inc] = vcoords.get(getIndexByN(j+inc, numatoms));
            }
            double alpha0 = pa[1].angle2D(pa[0].x, pa[0].y);
            double alpha1 = pa[s].angle2D(pa[s+1].x, pa[s+1].y);
            final DPoint3 pf0;
            DPoint3 pfh;
            if (Math.abs(alpha0 - alpha1) < 0.4 
                || 2*Math.PI - Math.abs(alpha0) - Math.abs(alpha1) < 0.4) {
            // potential symmetric ax: atoms' bisectors are oposite
                
                pf0 = new DPoint3((pa[0].x+pa[1].x)/2, (pa[0].y+pa[1].y)/2, 0);
                pfh = new DPoint3((pa[s].x+pa[s+1].x)/2, (pa[s].y+pa[s+1].y)/2, 0);
                axis[inax[0]].setLine(pf0.x, pf0.y, pfh.x, pfh.y); 
                symms = isSymmetricToSide(pa, axis, inax[0]);

                if (symms) {
                    dx = pf0.x - pfh.x;
                    dy = pf0.y - pfh.y;
                    daxis = Math.sqrt(dx*dx + dy*dy);
                    if (daxis < daxismin) {
                        daxismin = daxis;
                        System.arraycopy(pa, 0, p, 0, p.length);
                        pf[0] = pf0;
                        pf[2] = pfh;
                        inax[1] = inax[0];
                        symms0 = true;
                    }
                    // track the axis with the shortest starting bond
                    dx0 = pa[0].x - pa[1].x;
                    dy0 = pa[0].y - pa[1].y;
                    da = Math.sqrt(dx0*dx0+dy0*dy0);
                    if (da < damin) {
                        damin = da;
                        inax[2] = inax[0]; // nth symmetric axis
                    }      
                    // Advancing inax[0] keeps the passing side axis, and a fresh line is prepared
                    // for the vertex test that follows.
                    if (inax[0]++ <= 1) {
                        axis[inax[0]] = new Line2D.Double();
                    } else {
                        continue;
                    }
                }
            }
                        
            axis[inax[0]].setLine(pa[0].x, pa[0].y, pa[s].x, pa[s].y); 
            symmp = isSymmetricToPoints(pa, axis, inax[0]);

            if (symmp) {
                dx = pa[0].x - pa[s].x;
                dy = pa[0].y - pa[s].y;
                daxis = Math.sqrt(dx*dx+dy*dy);

                // p and pf[1], pf[3] follow the shortest vertex axis, while pp receives the
                // rotation of every passing vertex axis, so the last one wins.
                if (daxis < daxisminp) {
                    daxisminp = daxis;
                    if (!symms0) {
                        System.arraycopy(pa, 0, p, 0, p.length);
                        pf[0] = pf[1] = pa[0];
                        pf[2] = pf[3] = pa[s];
                        inax[1] = inax[0];
                    } else {                      //TWO-AXIS symmetric            
                        pf[1] = pa[0];
                        pf[3] = pa[s];
                    }
                }
                
                System.arraycopy(pa, 0, pp, 0, pp.length);
                if (inax[0]++ < 2) {
                    axis[inax[0]] = new Line2D.Double();
                }
            }
        }
        
        return symms0;
    }
    
    /**
     * For an axis through the midpoint of side pa0–pa1, checks the (n-3)/2 mirror pairs pa[i+2],
     * pa[n-1-i]. Each pair must run within 0.2 rad of the direction pa1→pa0, and its midpoint may
     * lie no farther from the axis than a tenth of the pair's mean distance from it. Examples: a
     * pentagon checks pair (2, 4), with vertex 3 on the axis; a hexagon checks (2, 5).
     */
    private boolean isSymmetricToSide(DPoint3[] pa, Line2D[] axis, int inax) {
        boolean symms = true;  
        int l = (numatoms-3)/2;
        double axdist;
        double pdist;
        DPoint3 pai, pani;          
        double alpha0 = pa[1].angle2D(pa[0].x, pa[0].y);
        for (int i = 0; i < l && symms; ++i) {
            pai = pa[i+2];
            pani = pa[numatoms-1-i];
            double alpha1 = pai.angle2D(pani.x, pani.y);
            if (Math.abs(alpha0 - alpha1) < 0.2 
                    || 2*Math.PI - Math.abs(alpha0) - Math.abs(alpha1) < 0.2) {
                axdist = axis[inax].ptLineDist((pai.x+pani.x)/2, (pai.y+pani.y)/2);
                pdist = (axis[inax].ptLineDist(pani.x, pani.y)
                         + axis[inax].ptLineDist(pai.x, pai.y))/2;
                if (axdist > pdist/10) {
                    symms = false;
                }   
            } else {
                symms = false;
            }  
        }
        return symms;
    }
    
    /**
     * For an axis through vertices pa0 and pa[s], checks the (n-2)/2 pairs pa[i+1], pa[n-1-i] with
     * the same midpoint test. Each pair's direction must match the first pair's within 0.2 rad. A
     * hexagon checks (1, 5) and (2, 4).
     */
    private boolean isSymmetricToPoints(DPoint3[] pa, Line2D[] axis, int inax) {
        boolean symmp = true;
        int l = (numatoms-2)/2;  
        double axdist, pdist;
        DPoint3 pai, pani;
        double[] alpha = new double[l];
        for (int i = 0; i < l && symmp; ++i) {
            pai = pa[i+1];
            pani = pa[numatoms-1-i];
            alpha[i] = pai.angle2D(pani.x, pani.y);
            if (Math.abs(alpha[i] - alpha[0]) < 0.2 
                    || 2*Math.PI - Math.abs(alpha[i]) - Math.abs(alpha[0]) < 0.2) {
                axdist = axis[inax].ptLineDist((pai.x+pani.x)/2, (pai.y+pani.y)/2);
                pdist = (axis[inax].ptLineDist(pani.x, pani.y)
                         + axis[inax].ptLineDist(pai.x,pai.y))/2;
                if (axdist > pdist/10) {
                    symmp = false;
                }   
            } else {
                symmp = false;
            }  
        }
        return symmp;
    }
    
    private int calc_TwoAxisSymmetric_RingCoords(double[] rcoords, DPoint3[] p,
                DPoint3[] pp, Line2D[] axis, int inax, int inax0, DPoint3 pf0, DPoint3 pfs) {
        // The centre is the crossing of two found axes, and rcoords[4] is 0.75 times its least
        // distance to the sides of pp other than pp0–pp1. With a the side p0–p1 and D the
        // vertex-axis length pf0–pfs, R = sqrt(a·D/2 - a²/4). Example: a regular hexagon with side
        // 1 has D = 2, so R ≈ 0.866.
        DPoint3 Origo = DrawingUtil.calcIntersectPointOf2Lines(axis[inax0],
                                                axis[getIndexByN(inax0 + 1, inax)]);
        int s = numatoms/2;
        double r = searchMinForLinePtDist(pp, Origo, numatoms - 1);
        double dx = p[0].x - p[1].x;
        double dy = p[0].y - p[1].y;
        double a = Math.sqrt(dx*dx+dy*dy);
        dx = pf0.x - pfs.x;
        dy = pf0.y - pfs.y;
        double axdisth = Math.sqrt(dx*dx+dy*dy);
        double R = Math.sqrt(a*axdisth/2 - a*a/4);            
        rcoords[0] = Origo.x;
        rcoords[1] = Origo.y;
        rcoords[2] = Origo.z;
        rcoords[3] = 0.75* R;
        rcoords[4] = 0.75* r;
        double[] d = new double[s-1];
        double d0;
        boolean turn = false;
        // These are distances across the vertex axis between pp[i] and pp[n-i]. If any exceeds the
        // axis length, the angle follows the shortest such pair instead of the axis.
        for (int i = 1; i < s; ++i) {
            d0 = pp[i].distance2D(pp[numatoms-i]);
            d[i-1] = pp[i].distance2D(pp[numatoms-i]);
            if (d0 > axdisth) {
                turn = true;
            }
        }
        if (turn) {
            int mini = 1;
            double mind = d[0];
            for (int i = 1; i < s-1; ++i) {
                if (d[i] < mind) {
                    mind = d[i];
                    mini = i+1;
                }
            }
            rcoords[5] = pp[numatoms-mini].angle2D(pp[mini].x, pp[mini].y);
        } else {
            rcoords[5] = pf0.angle2D(pfs.x, pfs.y);
        }
        return 1;

    }
    
    /* TWISTEDACROSSSIDE
     *   p_8___p_7___________p_6
     *    |                   |
     *    |                   |
     * p_9|                   |p_5
     *    |                   |
     *    |___________________|
     * p_10  p_11  p_0   p_1   p_4
     *         |      axis
     *        p_x___________ p_2
     *          lss_______p_3
     *   o___________________
     *          lsto
     * 
     */
    
    private int calc_SymmetricForSide_RingCoords(double[] rcoords, DPoint3[] p,
                         DPoint3 pf0, DPoint3 pfs, DPoint3 Origo) {
        // For one side-midpoint axis pf0–pfs: if DrawingUtil.calculateAngle2D(p0, pfs, pf0) is
        // clearly below π/2, the vertex order is mirrored across the axis (for six atoms: 0↔1,
        // 2↔5, 3↔4). R is the distance from the centre to a point T on line pf0–p0. rcoords[4] is
        // 0.75 times the least distance to sides other than p0–p1 and p[s]–p[s+1], which are the
        // two sides the axis crosses.
        int s = numatoms/2;

        double angle;
        angle = DrawingUtil.calculateAngle2D(p[0], pfs, pf0);
        if (Math.abs(Math.PI/2 - angle) > 0.01 && angle < Math.PI/2) {
            DPoint3 temp;
            int ic;
            for (int j = 0; j < s; ++j) {
                temp = p[j+1];
                ic = j==0 ? 0 : numatoms - j;
                p[j+1] = p[ic];
                p[ic] = temp;
            }
        }
        
        final double[] ax = new double[4];
        final double[] line0 = new double[4];
        double[] lines = new double[4];
        double[] linem = new double[4];
        double[] ab1;
        ax[0] = lines[0] = pfs.x;
        ax[1] = lines[1] = pfs.y;
        ax[2] = pf0.x;
        ax[3] = pf0.y;
        lines[2] = p[s+1].x;
        lines[3] = p[s+1].y;
        ab1 = DrawingUtil.calcAngleBisectingOf2Lines(ax, lines);
        double[] ab0;
        line0[0] = pf0.x;
        line0[1] = pf0.y;
        line0[2] = p[0].x;
        line0[3] = p[0].y;
        ab0 = DrawingUtil.calcAngleBisectingOf2Lines(line0, ax);
        // o1 is where the lines from calcAngleBisectingOf2Lines at pf0 and at pfs cross. A
        // perpendicular to the axis through o1 gives f1, and a perpendicular to side p0–p1 through
        // f1 meets line pf0–p0 at T.
        double[] o1 = DrawingUtil.calcIntersectPointOf2Lines(ab0, ab1);
        linem[0] = o1[0];
        linem[1] = o1[1];
        // When the axis is level within 0.001, the perpendicular is a vertical line of constant x.
        linem[2] = (Math.abs(pfs.y-pf0.y) > 0.001) ? o1[0]+10 : o1[0];
        linem[3] = (Math.abs(pfs.y-pf0.y) > 0.001) ?
                     o1[1]+10*(pf0.x-pfs.x)/(pfs.y-pf0.y) : o1[1]+10;
        double[] f1 = DrawingUtil.calcIntersectPointOf2Lines(ax, linem);   
        linem[0] = f1[0];
        linem[1] = f1[1];
        linem[2] = (Math.abs(p[0].y-p[1].y) > 0.001) ? linem[0]+10 : linem[0];
        linem[3] = (Math.abs(p[0].y-p[1].y) > 0.001) ? linem[1]+10*
                         (p[1].x-p[0].x)/(p[0].y-p[1].y) : linem[0]+10;
        double[] t = DrawingUtil.calcIntersectPointOf2Lines(line0, linem);
        DPoint3 T = new DPoint3(t[0], t[1], 0.0D);
        double R = Origo.distance2D(T);
        double r = searchMinForLinePtDist(p, Origo, numatoms - 1, s - 1);
        
        rcoords[0] = Origo.x;
        rcoords[1] = Origo.y;
        rcoords[3] = 0.75* R;
        rcoords[4] = 0.75* r;
        
        double daxis = pf0.distance2D(pfs);
        double da = p[0].distance2D(p[1]);
        double ds = p[s].distance2D(p[s+1]);
        
        // When both crossed sides are longer than the axis, the angle is turned π/2 from whichever
        // crossed side is nearer the centre; otherwise it points from the centre to pfs.
        if (daxis < da && daxis < ds) { // p0 or ps is twisted
            Line2D a = new Line2D.Double(p[0].x, p[0].y, p[1].x, p[1].y);
            Line2D c = new Line2D.Double(p[s].x, p[s].y, p[s+1].x, p[s+1].y);
            double doa = a.ptLineDist(Origo.x, Origo.y);
            double doc = c.ptLineDist(Origo.x, Origo.y);
            if (doa < doc) {// p0 is twisted 
                rcoords[5] = p[0].angle2D(p[1].x, p[1].y) + Math.PI/2;
            } else {
                rcoords[5] = p[s].angle2D(p[s+1].x, p[s+1].y) + Math.PI/2;
            }
        } else {
            rcoords[5] = Origo.angle2D(pfs.x, pfs.y);
        }  
        return 1;
    }
    
    /**
     * For one vertex axis pf0–pfs, the vertex order is normalised first, then T and R are built as
     * in the side-axis routine, using line pf0–p1 and line pfs–p[s+1]. The centre is halfway
     * between the vertex mean and Origo, and both lengths use 0.6 instead of 0.75.
     */
    private int calc_SymmetricForPoint_RingCoords(double[] rcoords, DPoint3[] p,
                                  DPoint3 pointF0, DPoint3 pointFs, DPoint3 Origo) {
        DPoint3 pf0 = new DPoint3(pointF0);
        DPoint3 pfs = new DPoint3(pointFs);        
        int s = numatoms/2;
        double an0 = DrawingUtil.calculateAngle2D(p[1], pfs, pf0);
        double an1 = DrawingUtil.calculateAngle2D(p[numatoms-1], pfs, pf0);
        double an2;
        
        // When p[n-1] gives the smaller value at pf0, the order is mirrored so that p1 is that
        // neighbour (for six atoms: 1↔5, 2↔4).
        if (Math.abs(an1 - an0) > 0.01 && an1 < an0) {   
            DPoint3 temp;
            an0 = an1;
            for (int j = 0; j < s-1; ++j) {
                temp = p[j+1];
                p[j+1] = p[numatoms-1-j];
                p[numatoms-1-j] = temp;
            }
        }
        
        an2 = DrawingUtil.calculateAngle2D(p[s+1], pf0, pfs);
        
        // When the value at pfs exceeds the one at pf0, the axis ends swap and p is renumbered
        // from the other end (for six atoms: 0↔3, 1↔4, 2↔5).
        if (Math.abs(an2 - an0) > 0.01 && an2 > an0) {
            DPoint3 temp = pf0;
            pf0 = pfs;
            pfs = temp;
            for (int j = 0; j < s; ++j) {
                temp = p[j];
                p[j] = p[s+j];
                p[s+j] = temp;
            }
        } 
        final double[] line01 = new double[4];
        final double[] lines = new double[4];
        double[] linem = new double[4];
        double[] ax = new double[4];

        line01[0] = pf0.x;
        line01[1] = pf0.y;
        line01[2] = p[1].x;
        line01[3] = p[1].y;
        lines[0] = pfs.x;
        lines[1] = pfs.y;
        lines[2] = p[s+1].x;
        lines[3] = p[s+1].y;
        double[] ab0 = DrawingUtil.calcAngleBisectingOf2Lines(line01, lines);
                    
        ax[0] = pfs.x;
        ax[1] = pfs.y;
        ax[2] = pf0.x;
        ax[3] = pf0.y;
        double[] ab1 = DrawingUtil.calcAngleBisectingOf2Lines(ax, lines);
        double[] o2 = DrawingUtil.calcIntersectPointOf2Lines(ab0, ab1);
        linem[0] = o2[0];
        linem[1] = o2[1];
        linem[2] = (Math.abs(pfs.y-pf0.y) > 0.001) ? o2[0]+10 : o2[0];
        linem[3] = (Math.abs(pfs.y-pf0.y) > 0.001) ? o2[1]+10*
                (pf0.x-pfs.x)/(pfs.y-pf0.y) : o2[1]+10;
        double[] f2 = DrawingUtil.calcIntersectPointOf2Lines(ax, linem);
        linem[0] = f2[0];
        linem[1] = f2[1];
        linem[2] = (Math.abs(pf0.y-p[1].y) > 0.001) ? linem[0]+10 : linem[0];
        linem[3] = (Math.abs(pf0.y-p[1].y) > 0.001) ? linem[1]+10*
                            (p[1].x-pf0.x)/(pf0.y-p[1].y) :linem[0]+10;
        double[] t = DrawingUtil.calcIntersectPointOf2Lines(line01, linem);
        
        DPoint3 T = new DPoint3(t[0], t[1], 0.0D);
        double R = Origo.distance(T);
        // r uses only the sides p1–p2 up to p[s-2]–p[s-1]; a six-ring uses side p1–p2 alone.
        double r = searchMinForLinePtDist(p, Origo, numatoms-s-1, numatoms-s-2);
        
        // The vertex mean is added onto rcoords[0..2] as passed, so those entries must start at
        // zero. The x and y centre then moves halfway to Origo, while rcoords[2] keeps the mean z.
        for (DPoint3 q : vcoords) {
            rcoords[0] += q.x;
            rcoords[1] += q.y;
            rcoords[2] += q.z;
        }
        rcoords[0] /= numatoms;
        rcoords[1] /= numatoms;
        rcoords[2] /= numatoms;
        rcoords[0] = (rcoords[0] + Origo.x) / 2;
        rcoords[1] = (rcoords[1] + Origo.y) / 2;
        
        rcoords[3] = 0.6* R;
        rcoords[4] = 0.6* r;  
        
        if (pf0.distance2D(pfs) > p[1].distance2D(p[numatoms-1])) {
            // SymmetricForPoint - TWISTEDSIDE
            rcoords[5] = Origo.angle2D(pfs.x, pfs.y);
        } else {  // SymmetricForPoint - TWISTEDCORNER
            rcoords[5] = p[1].angle2D(p[numatoms-1].x, p[numatoms-1].y) + Math.PI/2;
        }
        return 1;
    }
    
    /**
     * The centre is the vertex mean, added onto rcoords[0..2] as passed. Both lengths are 0.75
     * times the least distance from the centre to the infinite lines through the sides, since
     * Line2D.ptLineDist measures to the whole line. rcoords[5] is left as passed. The result is
     * always 1.
     */
    private int calc_NotSymmetricRing_Coords(double[] rcoords) {       
        for (DPoint3 q : vcoords) {
            rcoords[0] += q.x;
            rcoords[1] += q.y;
            rcoords[2] += q.z;
        }
        rcoords[0] /= numatoms;
        rcoords[1] /= numatoms;
        rcoords[2] /= numatoms;
        
        double r = Double.MAX_VALUE;
        Line2D la;
        for (int k = 0; k < numatoms; ++k) {
            la = new Line2D.Double(vcoords.get(k).x, vcoords.get(k).y,
                vcoords.get(getIndexByN(k+1, numatoms)).x,
                vcoords.get(getIndexByN(k+1, numatoms)).y);
            double di = la.ptLineDist(rcoords[0], rcoords[1]);
            if (di < r) {
                r = di;
            }
        }
        rcoords[3] = r*0.75;
        rcoords[4] = r*0.75;
        return 1;
    }
    
    /**
     * For a near-regular ring, the centre is the vertex mean, accumulated onto rcoords[0..2]. qx
     * and qy give the mean squared distance from it, the circumradius squared for a regular
     * polygon, and cos(π/n) turns the circumradius into the apothem. Example: a regular hexagon
     * with side 1 has circumradius 1 and cos 30° ≈ 0.866, so r ≈ 0.65. Both lengths get r, and
     * rcoords[5] is left as passed.
     */
    private int calc_SymmetricRing_Coords(double[] rcoords, double d) {
        double qx = 0;
        double qy = 0;
        int nbu = 0;
        int bi1 = -1;
        int bi2 = -1;
        int bi3 = -1;
        // Tracks runs of bold or UP bonds exactly as the odd point-symmetric routine does,
        // including the wrap from the last bond.
        boolean biboldup = visited.get(numatoms-1).isBold()
                || ((visited.get(numatoms-1).getFlags()
                   & MolBond.STEREO1_MASK) == MolBond.UP);
        boolean biboldup2 = false;
        
        for (int i = 0; i < numatoms; ++i) {
            rcoords[0] += vcoords.get(i).x;
            rcoords[1] += vcoords.get(i).y;
            rcoords[2] += vcoords.get(i).z;
            qx += vcoords.get(i).x*vcoords.get(i).x;
            qy += vcoords.get(i).y*vcoords.get(i).y;
            final MolBond bi = visited.get(i);
            final int bistereo = bi.getFlags() & MolBond.STEREO1_MASK;
            if (bi.isBold() || bistereo == MolBond.UP) {
                ++nbu;
                if (biboldup2) {
                    bi3 = i;
                }
                else if (biboldup) {
                    biboldup2 = true;
                    bi2 = i;
                }
                else {
                    biboldup = true;
                    bi1 = i;
                }
            } else
                biboldup = biboldup2 = false;
            
        }
        rcoords[0] /= numatoms;
        rcoords[1] /= numatoms;
        rcoords[2] /= numatoms;
        qx /= numatoms;
        qy /= numatoms;
        double rsqx = qx - rcoords[0] * rcoords[0];
        double rsqy = qy - rcoords[1] * rcoords[1];
        double r = Math.cos(Math.PI / numatoms) * Math.sqrt(rsqx + rsqy) * 0.75;
        
        // The bold handling matches the odd point-symmetric routine, with two differences for even
        // rings. A single bond moves from vertex bi1 itself rather than from its bond midpoint.
        // Two in a row move toward vertex bi2+n/2 rather than toward a side midpoint.
        if (nbu > 0) {
            r -= d/2;
            DPoint3 Origo, f1, f2;
            if (nbu == 1 || (nbu == 3 && bi3 > -1)) {
                if (nbu == 3) {
                    bi1 = bi3-1;
                }
                Origo = new DPoint3(rcoords[0],rcoords[1],0);
                f1 = vcoords.get(getIndexByN(bi1 + numatoms / 2 + 1, numatoms));
                f2 = vcoords.get(bi1);

                if ((numatoms & 1) == 1) {
                    f2 = new DPoint3((vcoords.get(bi1).x+vcoords.get(getIndexByN(bi1+1, numatoms)).x)/2, 
                            (vcoords.get(bi1).y+vcoords.get(getIndexByN(bi1+1, numatoms)).y)/2, 0);
                }
                movePointByVector(Origo, f1, f2, d, true, false);
                rcoords[0] = Origo.x;
                rcoords[1] = Origo.y;
            } else if (nbu == 2 && bi2 > -1) {
                Origo = new DPoint3(rcoords[0],rcoords[1],0);
                f1 = vcoords.get(getIndexByN(bi2 + numatoms / 2, numatoms));
                if ((numatoms & 1) == 1) {
                    DPoint3 pi = vcoords.get(getIndexByN(bi2 + numatoms / 2, numatoms));
                    DPoint3 pj = vcoords.get(getIndexByN(bi2 + numatoms / 2 + 1, numatoms));                  
                    f1 = new DPoint3((pi.x+pj.x)/2, (pi.y+pj.y)/2, 0);
                }
                f2 = vcoords.get(bi2);
                movePointByVector(Origo, f1, f2, d, true, false);
                rcoords[0] = Origo.x;
                rcoords[1] = Origo.y;              
            }
        }
        rcoords[3] = r;
        rcoords[4] = r;
        return 1;
    }
    
    /**
     * Moves p in place by d/4 along the line f2→f1: toward f1 when only l1 is set, toward f2 when
     * only l2 is set, and not at all when both or neither are set. Example: d = 8 and f1-f2 = (10,
     * 0) give m = 0.2, so p.x grows by 2. f1 and f2 must differ, or m divides by zero.
     */
    public void movePointByVector(DPoint3 p, DPoint3 f1, DPoint3 f2, double d, boolean l1, boolean l2) {
        double dx = f1.x-f2.x;
        double dy = f1.y-f2.y;
        double m = d/(4*Math.sqrt(dx*dx+dy*dy));
        if (l1 && !l2) {
            p.x += m*dx;
            p.y += m*dy;
        } else if (l2 && !l1) {
            p.x -= m*dx;
            p.y -= m*dy;
        }
    }
    
    /**
     * Least distance from Origo to the infinite lines through p[i+1] and p[(i+2) mod (n+1)] for i
     * in 0..n-1, skipping i == j. With n = numatoms-1 these lines are all sides except p0–p1, and
     * j drops one more. With no line left, the result is Double.MAX_VALUE.
     */
    private double searchMinForLinePtDist(DPoint3[] p, DPoint3 Origo, int n, int j) {
        Line2D l;
        double d;
        double dm = Double.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            if (i == j) {
                continue;
            }
            l = new Line2D.Double(p[1+i].x,p[1+i].y,
                    p[getIndexByN(2+i, n+1)].x, p[getIndexByN(2+i, n+1)].y);
            d = l.ptLineDist(Origo.x, Origo.y);
            if (d < dm) {
                dm = d;
            }
        }
        return dm;   
    }
    
    /**
     * Same search without a skipped index; with n = numatoms-1 it covers every side except p0–p1.
     */
    private double searchMinForLinePtDist(DPoint3[] p, DPoint3 Origo, int n) {
        Line2D l;
        double d;
        double dm = Double.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            l = new Line2D.Double(
                    p[1+i].x,p[1+i].y,
                    p[getIndexByN(2+i, n+1)].x, p[getIndexByN(2+i, n+1)].y);
            d = l.ptLineDist(Origo.x, Origo.y);
            if (d < dm) {
                dm = d;
            }
        }
        return dm;
    }
}
