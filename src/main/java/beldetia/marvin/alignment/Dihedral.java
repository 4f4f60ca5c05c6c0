/*
 * Treats one torsion A–B–C–D of a molecule as a single optimization variable. The constructor
 * resolves the four nodes from the NodeSum, caches the coordinate arrays of the nodes on each side
 * of the B–C bond, and computes the starting angle. gradient, proximityGradients and ffGradient
 * add dE/dangle into slot pos of the optimizer's gradient. rotateBy, rotateTo and setVariable turn
 * those cached coordinate arrays in place about the B–C axis and update the stored angle by adding
 * to it. The scratch vectors tmp and bitsets tmpB/tmpC are shared by most methods, so calls on one
 * instance must not overlap, and setPosition must run before any method that indexes with pos.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.Iterator;

class Dihedral implements DegreeOfFeedom {

    /**
     * Values for rotationSide. rotateBy moves only nodesOfBSide for B_SIDE and only nodesOfCSide
     * for C_SIDE, and splits the step in half between both sides for any other value.
     */
    public final static int B_SIDE = 0;
    public final static int C_SIDE = 1;
    public final static int BOTH_SIDE = 2;
    public final static int BOTH_SIDE_QUATFIT = 3;

    /**
     * Target torsion used by maximizeDistance, so the two chosen atoms end up on opposite sides of
     * the B–C bond.
     */
    public static final double MAX_ANGLE = Math.PI;

    private final static boolean WITH_QUATERNION = false;

    final static double ZERODISTANCELIMIT = 1e-10;

    private int rotationSide;

    /**
     * Eight scratch 3-vectors that calcAngle, calcDdPerDAngle, externalInteractions and
     * rotateDihedralBy each overwrite, so a result must be used before another of these methods
     * runs.
     */
    private final double[][] tmp = new double[8][3];

    private boolean enabled = true;

    private boolean disableForRandomize = false;


    /**
     * Cached torsion in radians. rotateBy adds to it instead of recomputing it from coordinates,
     * and setVariableValueOnly overwrites it without moving any atom.
     */
    double angle = 0.0;

    ShapeElementNode nA, nB, nC, nD;
    BitSet atomsOnCside,atomsOnBside;
    NodeSum nl;

    /**
     * Scratch masks for side tests; canTweakTheseAtoms, setAtomsToKeepFixed and the interaction
     * methods all reuse them.
     */
    private BitSet tmpB = new BitSet();
    private BitSet tmpC = new BitSet();
    /**
     * Receive the markAtoms output for the two nodes in internalInteractions, so the union can be
     * built in tmpB without disturbing them.
     */
    private final BitSet all = new BitSet();
    private final BitSet all2 = new BitSet();


    /**
     * Index of this dihedral in the optimizer's variable and gradient arrays; it stays -1 until
     * setPosition is called.
     */
    private int pos = -1;

    /**
     * Cache of the proximity pairs that reach this dihedral. Null means not yet counted, an array
     * of nulls means counted but not filled, and a filled array means only those pairs are
     * evaluated.
     */
    private ShapeElementNode[][] proximitiesOfThisDihedral;

    private ForceFieldInterface ffi;

    private boolean gradientChanged = false;
    private int molID;
    /**
     * Hold the nodes' own crd arrays, not copies, so rotating them moves the nodes' positions
     * directly.
     */
    private final double[][] nodesOfBSide, nodesOfCSide;
    private final double[] crdB,crdC;
    /**
     * 1/|B–C|, used to turn B–C into a unit axis. calcAngle and rotateBy refresh it, and the
     * derivative helpers read whatever value is current.
     */
    private double lengthOfMiddleBondRec;

    /**
     * Throws IllegalStateException if the four nodes do not share one molecule ID, and
     * LinearBondAngleException if the initial geometry has a near-linear bond angle.
     */
    public Dihedral(int a, int b, int c, int d, BitSet atomsOnBside, BitSet atomsOnCside, NodeSum nl, int rs) throws MolGeom.LinearBondAngleException{
        this.nA = (ShapeElementNode)nl.get(a);        
        this.nB = (ShapeElementNode)nl.get(b);
        this.nC = (ShapeElementNode)nl.get(c);
        this.nD = (ShapeElementNode)nl.get(d);
        crdB=nB.crd;
        crdC=nC.crd;        
        if(!(nA.getMolID()==nB.getMolID()&&nA.getMolID()==nC.getMolID()&&nA.getMolID()==nD.getMolID())){
            throw new IllegalStateException("MolIDs must be the same.");
        }
        this.molID=nA.getMolID();
        this.atomsOnCside = atomsOnCside;
        this.atomsOnBside = atomsOnBside;
        this.nl = nl;
        this.rotationSide=rs;
        // Runs calcAngle, which also sets lengthOfMiddleBondRec before any gradient or rotation
        // code reads it.
        recalcAngle();

        nodesOfBSide=fill(atomsOnBside, nl);

        nodesOfCSide=fill(atomsOnCside, nl);
    }
    /**
     * Gathers the crd arrays of the set bits in increasing index order, into an array sized by
     * cardinality. For example, bits {3,7} give ret[0]=node 3's crd and ret[1]=node 7's crd.
     * size() is at least the highest set bit plus one, so every set bit is visited.
     */
    private static double[][] fill(BitSet b, NodeSum n) {
        double[][] ret = new double[b.cardinality()][];
        int c=0;
        for (int i = 0; i < b.size(); i++) {
            if(b.get(i)){
                ret[c++] = n.get(i).crd;
            }
        }
        return ret;
    }

    /**
     * Delegates to the force-field interface for the B–C bond, so setFfi must have been called
     * first.
     */
    public double getForceFieldEnergy() {
        return ffi.dihedralEnergy(nB.getFirstAtomSeq(),nC.getFirstAtomSeq());
    }

    public final void recalcAngle() throws MolGeom.LinearBondAngleException{
        angle = calcAngle();
    }
    
    /**
     * True only if atoms meets both sides. For example, {2,9} with 2 on the B side and 9 on the C
     * side gives true, while atoms only on the B side give false, because turning the dihedral
     * would not change their relative positions.
     */
    public boolean canTweakTheseAtoms(BitSet atoms){
        tmpB.clear();tmpC.clear();
        tmpB.or(atomsOnBside);
        tmpC.or(atomsOnCside);
        tmpB.and(atoms);
        tmpC.and(atoms);
        return (tmpB.cardinality()>0 && tmpC.cardinality()>0);
    }

    /**
     * Builds the union of both nodes' atoms in tmpB and tmpC, then masks each with one side. The
     * result is true when the interaction spans the bond, whichever node holds which side.
     */
    public boolean canTweakTheseAtoms(Interaction inter){
        inter.getNode1().markAtoms(tmpB);
        inter.getNode2().markAtoms(tmpC);
        tmpB.or(tmpC);
        tmpC.or(tmpB);
        tmpB.and(atomsOnBside);
        tmpC.and(atomsOnCside);
        return (tmpB.cardinality()>0 && tmpC.cardinality()>0);
    }
    
    /**
     * Fixed atoms are tested without the central atoms B and C. If they lie only on the B side,
     * the C side is rotated so they stay put, and the reverse also holds. If they lie on both
     * sides, rotationSide is left as it was. If they lie on neither side, the method throws.
     */
    void setAtomsToKeepFixed(BitSet atomsToKeepFixed){
        tmpB.clear();
        tmpB.or(atomsOnBside);
        tmpB.set(nB.getFirstAtomSeq(),false);
        tmpB.and(atomsToKeepFixed);

        tmpC.clear();
        tmpC.or(atomsOnCside);
        tmpC.set(nC.getFirstAtomSeq(),false);
        tmpC.and(atomsToKeepFixed);

        boolean bFix = tmpB.cardinality()!=0;
        boolean cFix = tmpC.cardinality()!=0;

        if(!(bFix || cFix)){
            String s="Cannot find atom to keep fixed: "+atomsToKeepFixed+"in:\n"+bFix+"\n"+cFix+"\nfor dihedral:\n"+toString();
            throw new IllegalArgumentException(s);
        }
        if(bFix&&cFix) return;

        if(bFix){
            rotationSide=Dihedral.C_SIDE;
        }else if(cFix){
            rotationSide=Dihedral.B_SIDE;
        }

    }

    public boolean isCentralAtom(int atom) {
        return nB.getFirstAtomSeq()==atom || nC.getFirstAtomSeq()==atom;
    }

    /**
     * With oneSide set, the side with fewer atoms moves. For example, B with 3 atoms and C with 5
     * gives B_SIDE, while a 4–4 tie gives C_SIDE.
     */
    public void setOneSideRotation(boolean oneSide){
        if(!oneSide){
            rotationSide = Dihedral.BOTH_SIDE;
            return; 
        }
        if(atomsOnBside.cardinality()<atomsOnCside.cardinality()){
            rotationSide = Dihedral.B_SIDE;
            return;
        }
        rotationSide = Dihedral.C_SIDE;
    }

    public void setRotationSide(int rotationSide){
        this.rotationSide=rotationSide;
    }

    /**
     * Returns dE/dangle for an interaction inside this molecule. The B-side coordinates are always
     * passed first, so the sign matches the rotation of the B side about the unit B–C axis.
     */
    private double internalInteractions(Interaction constr) {

        ShapeElement n1=constr.getNode1();
        ShapeElement n2=constr.getNode2();
        if(n1 instanceof ShapeElementNode && n2 instanceof ShapeElementNode){
            ShapeElementNode ns1=(ShapeElementNode)n1;
            ShapeElementNode ns2=(ShapeElementNode)n2;

            // Two single atoms must lie on opposite sides. Any other case throws, because the
            // caller only reaches this point after canTweakTheseAtoms.
            if (atomsOnBside.get(ns1.getFirstAtomSeq()) && atomsOnCside.get(ns2.getFirstAtomSeq())){
                return calcDdPerDAngle(crdB, crdC, n1.crd, n2.crd, constr);
            }else if (atomsOnCside.get(ns1.getFirstAtomSeq()) && atomsOnBside.get(ns2.getFirstAtomSeq())){
                return calcDdPerDAngle(crdC, crdB, n1.crd, n2.crd, constr);
            }else{
                System.err.println(this);
                System.err.println("against: ");
                System.err.println(constr);
                System.err.println(ns1.getFirstAtomSeq()+ " "+ns2.getFirstAtomSeq());
                throw new IllegalStateException();
            }
        }



        // Composite elements: their atoms are merged, the central-atom bits are remembered, and
        // the union is then split into a B-side part and a C-side part.
        BitSet n1Atoms=n1.markAtoms(all);
        BitSet n2Atoms=n2.markAtoms(all2);

        tmpB.clear();
        tmpB.or(n1Atoms);
        tmpB.or(n2Atoms);

        tmpC.clear();
        tmpC.or(tmpB);

        boolean b=tmpB.get(nB.getFirstAtomSeq());
        boolean c=tmpC.get(nC.getFirstAtomSeq());


        tmpB.and(atomsOnBside);
        tmpC.and(atomsOnCside);

        // Neither side touched means the interaction holds only central atoms, which is treated as
        // an inconsistent state.
        if(tmpB.cardinality()==0 && tmpC.cardinality()==0){
            throw new IllegalStateException();
        }
        // All atoms are on one side plus the axis, so the rotation moves them rigidly and their
        // distance does not change.
        if(tmpB.cardinality()==0||tmpC.cardinality()==0){
            return 0.0;
        }

        // Puts the central-atom bits back as they were in the union, whatever the side masks did
        // to them, so the parts can be compared with the nodes' own atom sets.
        tmpB.set(nB.getFirstAtomSeq(), b);
        tmpC.set(nC.getFirstAtomSeq(), c);

        // If node1 is exactly the B-side part and node2 the C-side part, or the other way round,
        // the existing elements are used as they are.
        if(tmpB.equals(n1Atoms) && tmpC.equals(n2Atoms)){
            return calcDdPerDAngle(crdB,crdC,n1.crd,n2.crd,constr);
        }else if(tmpB.equals(n2Atoms) && tmpC.equals(n1Atoms)){
            return calcDdPerDAngle(crdB,crdC,n2.crd,n1.crd,constr);
        }


        // Otherwise new elements are built from the two side subsets. The interaction must then be
        // a ShapeElementCorrection, whose mmsign is copied onto the replacement's derivative and
        // integral.
        ShapeElement n1new = nl.get(tmpB);
        ShapeElement n2new = nl.get(tmpC);

        ShapeElementCorrection gp = new ShapeElementCorrection(n1new, n2new);
        ShapeElementCorrection orig = (ShapeElementCorrection)constr;

        gp.derivateDivDist*=orig.mmsign;
        gp.signedIntegral*=orig.mmsign;

        return calcDdPerDAngle(crdB,crdC, n1new.crd, n2new.crd, gp);
    }


    /**
     * Returns dE/dangle for an alignment or volume-overlap interaction with another molecule. Only
     * the moving part of this molecule contributes, and other is treated as fixed.
     */
    private double externalInteractions(Interaction constr){
        if(!(constr instanceof AlignmentConstraint) && !(constr instanceof VolumeOverlapConstraint)) {
            throw new IllegalStateException();
        }

        // my is the node belonging to this molecule; node2 is chosen when its molecule ID matches,
        // otherwise node1.
        ShapeElement my = constr.getNode1();
        ShapeElement other = constr.getNode2();
        if(constr.getNode2().getMolID() == getMolID()){
            my = constr.getNode2();
            other = constr.getNode1();
        }

        // if it is atom
        if(my instanceof ShapeElementNode){
            ShapeElementNode mys=(ShapeElementNode)my;

            if(atomsOnBside.get(mys.getFirstAtomSeq())){
                if(rotationSide==Dihedral.B_SIDE || rotationSide==Dihedral.BOTH_SIDE ||rotationSide==Dihedral.BOTH_SIDE_QUATFIT){
                    return calcExternalDerivate(constr, crdB, crdC, my.crd, other.crd);
                } else {
                    return 0.0;
                }
            }else if(atomsOnCside.get(mys.getFirstAtomSeq())){
                if(rotationSide==Dihedral.C_SIDE || rotationSide==Dihedral.BOTH_SIDE ||rotationSide==Dihedral.BOTH_SIDE_QUATFIT){
                    return calcExternalDerivate(constr, crdB, crdC, other.crd, my.crd);
                } else {
                    return 0.0;
                }
            }else if(isCentralAtom(mys.getFirstAtomSeq())){
                return 0.0;
            }else{
                throw new AssertionError();
            }
        }else{
            // multiple atoms
            tmpB=my.markAtoms(tmpB);
            tmpC=my.markAtoms(tmpC);

            boolean b = tmpB.get(nB.getFirstAtomSeq());
            boolean c = tmpC.get(nC.getFirstAtomSeq());

            tmpB.and(atomsOnBside);
            tmpC.and(atomsOnCside);

            // Nothing on either side means only central atoms; the loop asserts this before
            // returning zero.
            if(tmpB.cardinality()==0 && tmpC.cardinality()==0){
                // all is central so no action
                ShapeElementCorrection prod = (ShapeElementCorrection) my;
                Iterator<Integer> it=prod.getAtomSeqIterator();
                while(it.hasNext()){
                    int i=it.next();
                    if(!isCentralAtom(i)){
                        throw new AssertionError();
                    }
                }
                return 0.0;
            }else if(tmpB.cardinality()==0){

                if(rotationSide==Dihedral.C_SIDE || rotationSide==Dihedral.BOTH_SIDE ||rotationSide==Dihedral.BOTH_SIDE_QUATFIT){

                    return calcExternalDerivate(constr, crdB, crdC, other.crd, my.crd);
                } else {
                    return 0.0;
                }
            }else if(tmpC.cardinality()==0){
                if(rotationSide==Dihedral.B_SIDE || rotationSide==Dihedral.BOTH_SIDE ||rotationSide==Dihedral.BOTH_SIDE_QUATFIT){
                    return calcExternalDerivate(constr, crdB, crdC, my.crd, other.crd);
                } else{
                    return 0.0;
                }
            }else{
                // Mixed case: the element is split into a B-side Gaussian aA and a C-side Gaussian
                // aD, with the other molecule's element aE. The derivative is then taken
                // analytically.
                tmpB.set(nB.getFirstAtomSeq(), b);
                tmpC.set(nC.getFirstAtomSeq(), c);

                ShapeElement aA = nl.get(tmpB);
                ShapeElement aD = nl.get(tmpC);
                ShapeElement aE = other;

                double a = ((ElementFnGaussian) aA.getElementFn()).getA();
                double d = ((ElementFnGaussian) aD.getElementFn()).getA();
                double e = ((ElementFnGaussian) aE.getElementFn()).getA();

                double[] ab = tmp[0], ad = tmp[1], ubc = tmp[2],ae=tmp[3], de=tmp[4], dc = tmp[5], ubcxvab = tmp[6], ubcxvdc = tmp[7];
                CoordinateCalculation.minusVec(crdB, crdC, ubc);
                CoordinateCalculation.mul(ubc,lengthOfMiddleBondRec);
                CoordinateCalculation.minusVec(aA.crd, aD.crd, ad);
                CoordinateCalculation.minusVec(aA.crd, aE.crd, ae);
                CoordinateCalculation.minusVec(aD.crd, aE.crd, de);

                CoordinateCalculation.minusVec(aA.crd, crdB, ab);
                CoordinateCalculation.minusVec(aD.crd, crdC, dc);

                // Turning A about the unit axis u through B moves it as u×(A–B), so
                // (A–X)·(u×(A–B)) is half the rate of change of |A–X|²; the C-side terms use the
                // arm D–C the same way.
                CoordinateCalculation.getVector3D(ubc, ab, ubcxvab);
                CoordinateCalculation.getVector3D(ubc, dc, ubcxvdc);

                // Each term's exponent product times that rate is summed and scaled by the negated
                // energy over the exponent sum a+d+e, read from the three ElementFnGaussian
                // functions.
                double f = -constr.getEnergy() / (a + d + e);

                double der = 0;

                // When both sides turn by half, the A–D term keeps the full factor 2 because both
                // of its ends move, while the terms against the fixed element E get half.
                if(rotationSide==Dihedral.BOTH_SIDE||rotationSide==Dihedral.BOTH_SIDE_QUATFIT){
                    der = a*d*2*MolGeom.dot3D(ad, ubcxvab);
                    der += a*e*MolGeom.dot3D(ae, ubcxvab);
                    der -= d*e*MolGeom.dot3D(de, ubcxvdc);
                }else if (rotationSide==Dihedral.B_SIDE){
                    der = 2*a*d*MolGeom.dot3D(ad, ubcxvab);
                    der += 2*a*e*MolGeom.dot3D(ae, ubcxvab);
                }else if (rotationSide==Dihedral.C_SIDE){
                    der = 2*a*d*MolGeom.dot3D(ad, ubcxvab);
                    der -= 2*d*e*MolGeom.dot3D(de, ubcxvdc);
                }

                der*=f;
                return der;
            }
        }
    }

    /**
     * Clears gradientChanged on every call. proximityGradients reads that flag afterwards to tell
     * which pairs reach this dihedral.
     */
    @Override
    public double[] gradient(double[] gradient, Interaction constr) {

        gradientChanged=false;
        if(!enabled) return gradient;

        int id1 = constr.getNode1().getMolID();
        int id2 = constr.getNode2().getMolID();
        int id = getMolID();

        // Interactions between two other molecules cannot depend on this torsion.
        if(id1!=id && id2!=id) return gradient;


        if(id1==id && id2==id){
            // the atoms belong to the same molecule
            // than the interaction is internal
            // therefore useful only if this interaction can change the dihedral
            if(canTweakTheseAtoms(constr)){


                // The flag is set before the zero-derivative shortcut, so a pair counts as
                // relevant even when its current force is zero.
                gradientChanged=true;
                if(constr.derivateDividedByDist()==0) return gradient;

                gradient[pos] += internalInteractions(constr);


            }
        }else{

            // External interactions are always flagged; externalInteractions itself returns zero
            // when the touched side is not rotating.
            gradientChanged=true;
            if(constr.derivateDividedByDist()==0) return gradient;
            gradient[pos] += externalInteractions(constr);

        }


        return gradient;
    }

    /**
     * Adds the force-field torsion term only when an interface has been set.
     */
    public double[] ffGradient(double[] gradient) {
         if(ffi!=null){
             gradient[pos] += ffi.dihedralGradient(nB.getFirstAtomSeq(),nC.getFirstAtomSeq());
         }
         return gradient;
    }

    public void setFfi(ForceFieldInterface ffi) {
        this.ffi = ffi;
    }

    /**
     * With unit axis u=(B–C)/|B–C|, A moves as u×(A–B), so d|A–D|/dangle = (A–D)·(u×(A–B))/|A–D|.
     * Multiplying by the interaction's dE/dr divided by r therefore gives dE/dangle.
     * lengthOfMiddleBondRec must be current.
     */
    private double calcDdPerDAngle(double[] crdB, double[] crdC,  double[] crdA, double[] crdD, Interaction constr){
        double ae[]=tmp[0];
        double ab[]=tmp[1];
        double ubc[]=tmp[2];
        double ubcXab[]=tmp[3];
        ubc=CoordinateCalculation.minusVec(crdB, crdC, ubc);
        CoordinateCalculation.mul(ubc,lengthOfMiddleBondRec);        
        ab=CoordinateCalculation.minusVec(crdA,crdB, ab);
        CoordinateCalculation.getVector3D(ubc, ab, ubcXab);
        ae=CoordinateCalculation.minusVec(crdA,crdD, ae);
        return V.dot(ubcXab, ae) * constr.derivateDividedByDist();
    }


    /**
     * In BOTH_SIDE each side turns by only half the step, so one side's contribution is halved.
     * BOTH_SIDE_QUATFIT is not halved here.
     */
    private double calcExternalDerivate(Interaction constr, double[] crdB, double[] crdC,  double[] crdA, double[] crdD){
        double der = calcDdPerDAngle(crdB, crdC,  crdA, crdD,  constr);
        if(rotationSide==BOTH_SIDE) der/=2;        
        return der;
    }


    /**
     * Rotates so that aa and dd end up anti across the bond (torsion π). One of the two atoms must
     * lie on each side, and neither may be B, C or the other atom. A linear bond angle is only
     * reported, and no rotation happens.
     */
    public void maximizeDistance(ShapeElementNode aa, ShapeElementNode dd) {
        if(isDisableForRandomize()) return;

        if(aa.equals(dd)||aa.equals(nC)||aa.equals(nB)||dd.equals(nC)||dd.equals(nB)){
            throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq() + " on dihedral :\n"+this.toString());
        }
        if(aa.getMolID()!=getMolID()||dd.getMolID()!=getMolID() ){
            throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq() + " on dihedral :\n"+this.toString());
        }

        ShapeElementNode bSide=null;
        ShapeElementNode cSide=null;

        if(atomsOnBside.get(aa.getFirstAtomSeq())){
            bSide = aa;
        }else if(atomsOnBside.get(dd.getFirstAtomSeq())){
            bSide = dd;
        }

        if(atomsOnCside.get(aa.getFirstAtomSeq())){
            cSide = aa;
        }else if(atomsOnCside.get(dd.getFirstAtomSeq())){
            cSide = dd;
        }

        if(bSide==null || cSide==null){
            throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq() + " on dihedral :\n"+this.toString());
        }

        try {
            // Every torsion across B–C changes by the same amount under this rotation, so rotateBy
            // can still add diff to the stored angle of A–B–C–D.
            double currAngle = calcAngle(bSide, nB, nC, cSide);
            double diff=MolGeom.dihedralDifference(MAX_ANGLE, currAngle);
            rotateBy(diff);
        } catch (MolGeom.LinearBondAngleException le) {
            System.err.println(le.getMessage());
        }

    }

    public double getAngle() {
        return  angle;
    }

    double calcAngle() throws MolGeom.LinearBondAngleException{
        return calcAngle(nA, nB, nC, nD);
    }

    /**
     * Computes the signed torsion with atan2 on unit bond vectors, giving a result in (−π, π]. A
     * zero-length bond makes a reciprocal non-finite and throws IllegalStateException, and a
     * near-linear angle at B or C throws LinearBondAngleException.
     */
    private double  calcAngle(ShapeElementNode nA, ShapeElementNode nB, ShapeElementNode nC, ShapeElementNode nD)  throws MolGeom.LinearBondAngleException{

        double[] b1 = tmp[0], b2 = tmp[1], b3 = tmp[2], b1xb2 = tmp[3], b2xb3 = tmp[4];

        b1 = CoordinateCalculation.minusVec(nB.crd, nA.crd, b1);
        b2 = CoordinateCalculation.minusVec(nC.crd, nB.crd, b2);
        b3 = CoordinateCalculation.minusVec(nD.crd, nC.crd, b3);

        double b1r = 1/CoordinateCalculation.getLength(b1);
        double b2r = 1/CoordinateCalculation.getLength(b2);
        double b3r = 1/CoordinateCalculation.getLength(b3);

        if(!U.isDoubleOK(b1r)||!U.isDoubleOK(b2r)||!U.isDoubleOK(b3r)){
            System.err.println(b1r);
            System.err.println(b2r);
            System.err.println(b3r);
            throw new IllegalStateException("Bond length mismatch "+toString());
        }
        CoordinateCalculation.mul(b1, b1r);
        CoordinateCalculation.mul(b2, b2r);
        CoordinateCalculation.mul(b3, b3r);

        double a1 = V.dot(b1, b2);
        double a2 = V.dot(b2, b3);

        if(MolGeom.ifLinear(a1)){
            String angleInfo = "a1: "+MolGeom.forHumans(Math.acos(a1))+ " atoms: "+nA.getFirstAtomSeq()+ " ";
            angleInfo+=(nB.getFirstAtomSeq() +" " +nC.getFirstAtomSeq());
            throw new MolGeom.LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. "+angleInfo);
        }
        if(MolGeom.ifLinear(a2)){
            String angleInfo = "a2: "+MolGeom.forHumans(Math.acos(a2))+ " atoms: "+nB.getFirstAtomSeq()+ " ";
            angleInfo+=(nC.getFirstAtomSeq() +" " +nD.getFirstAtomSeq());
            throw new MolGeom.LinearBondAngleException("Linear bondangle found, cannot calculate dihedral.. "+angleInfo);
        }        
        // Also refreshes the cached reciprocal B–C length, always from this dihedral's own B and
        // C.
        calcReciprocialOfMiddleBondLength();
        CoordinateCalculation.getVector3D(b2,b3,b2xb3);
        CoordinateCalculation.getVector3D(b1,b2,b1xb2);

        // b2 has already been normalized, so its length factor is 1 and y is b1·(b2×b3).
        double y = CoordinateCalculation.getLength(b2) * MolGeom.dot3D(b1, b2xb3);


        double x = MolGeom.dot3D(b1xb2, b2xb3);


        double result=Math.atan2(y, x);


        return result;

    }

    /**
     * Measures the difference from the cached angle, not from freshly measured coordinates.
     */
    public void rotateTo(double angleNew) throws MolGeom.LinearBondAngleException {
        double diff=MolGeom.dihedralDifference(angleNew, getAngle());
        rotateBy(diff);
    }


    /**
     * For example, diff=0.4 in BOTH_SIDE turns the B side by 0.2 about B−C and the C side by 0.2
     * about C−B. Those axes point opposite ways, so the relative twist is 0.4.
     */
    public void rotateBy(double diff){
        calcReciprocialOfMiddleBondLength();

        if(rotationSide==Dihedral.B_SIDE){
            rotateBside(diff);
        }else if(rotationSide==Dihedral.C_SIDE){
            rotateCside(diff);
        }else{
            double d = diff/2;
            rotateBside(d);
            rotateCside(d);
        }
        
        // The stored angle is not wrapped here.
        angle+=diff;
    }

    private void rotateBside(double theta) {
        rotateDihedralBy(theta, nB, nC, nodesOfBSide);
    }

    private void rotateCside(double theta) {
        rotateDihedralBy(theta, nC, nB, nodesOfCSide);
    }
    // rotates the given coordinates by theta around the unit axis nC->nB through nB (Rodrigues rotation matrix)
    private void rotateDihedralBy(double theta, ShapeElement nB, ShapeElement nC, double[][] atomsToRotate){
        // The axis is normalized with the cached reciprocal, so it must match the current B–C
        // length.
        double axis[]=tmp[0];
        CoordinateCalculation.minusVec(nB.crd,nC.crd,axis);
        CoordinateCalculation.mul(axis,lengthOfMiddleBondRec);
        double costheta=0;
        double sintheta=0;
        double s1=0;
        costheta=MolGeom.cos(theta);
        sintheta=MolGeom.sin(theta);
        double oneMinuscostheta =1-costheta;

        for (int i = 0; i < atomsToRotate.length; i++) {
            double[] crd = atomsToRotate[i];

            // The origin is the first node argument: B when rotating the B side, C when rotating
            // the C side.
            double[] origin = nB.crd;

            double x=crd[0]-origin[0];
            double y=crd[1]-origin[1];
            double z=crd[2]-origin[2];

            crd[0] =  (costheta+oneMinuscostheta *axis[0]*axis[0])*x
                    + (oneMinuscostheta *axis[0]*axis[1]-axis[2]*sintheta) *y
                    + (oneMinuscostheta *axis[0]*axis[2]+axis[1]*sintheta) *z;

            crd[1] = (oneMinuscostheta *axis[0]*axis[1]+axis[2]*sintheta) *x
                    + (costheta+oneMinuscostheta *axis[1]*axis[1]) *y
                    + (oneMinuscostheta *axis[1]*axis[2]-axis[0]*sintheta) *z;

            crd[2] = (oneMinuscostheta *axis[0]*axis[2]-axis[1]*sintheta) *x
                    + (oneMinuscostheta *axis[1]*axis[2]+axis[0]*sintheta) *y
                    + (costheta+oneMinuscostheta *axis[2]*axis[2]) *z;

            crd[0]+=origin[0];
            crd[1]+=origin[1];
            crd[2]+=origin[2];

        }
    }

    public boolean isDisableForRandomize() {
        return disableForRandomize;
    }

    public void setDisableForRandomize(boolean disable) {
        this.disableForRandomize = disable;
    }

    @Override
    public String toString(){

        int a =0;
        String s="DIHEDRAL ";
        s+=(nA.getFirstAtomSeq()+a)+" ";
        s+=(nB.getFirstAtomSeq()+a)+" ";
        s+=(nC.getFirstAtomSeq()+a)+" ";
        s+=(nD.getFirstAtomSeq()+a);
        s+=" \n";
        s+="Angle="+MolGeom.forHumans(getAngle())+" \n";
        s+=" Rotate: "+rotationSide+"\n";
        s+=" MolID: " +nA.getMolID()+"\n";
        s+=" DisableForRandomize(in ring): " +disableForRandomize+"\n";
        s+=" Enabled: "+enabled+"\n";
        s+=" b side atoms :  "+atomsOnBside+"\n";
        s+=" c side atoms :  "+atomsOnCside+"\n";
        s+="pos: "+pos+"\n";
        s+=" Constraints:\n";
        return s;
    }


    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getMolID() {
        return molID;
    }

    public void setMolID(int molID) {
        this.molID = molID;
    }

    @Override
    public double[] getVariable(double[] variables) {
        // Writes the cached angle, not a fresh measurement of the coordinates.
        variables[pos]=getAngle();
        return variables;
    }

    @Override
    public void setVariable(double[] variables) {
            // A disabled dihedral ignores new values, and its atoms stay where they are.
            if(!enabled) return;

            try {
                rotateTo(variables[pos]);
            } catch (MolGeom.LinearBondAngleException ex) {
                // Wraps the checked exception, because the interface method declares none.
                throw new IllegalStateException(ex);
            }            
    }

    private void calcReciprocialOfMiddleBondLength(){
        // A zero B–C distance makes this infinite.
        lengthOfMiddleBondRec =1/MolGeom.getLength(crdB, crdC);
    }
    
    @Override
    public void setPosition(int pos) {
        this.pos = pos;
    }

    @Override
    public int getPosition() {
        return pos;
    }

    @Override
    public int getLength() {
        // A dihedral occupies exactly one slot of the variable array.
        return 1;
    }

    @Override
    public void setVariableValueOnly(double[] variables) {
        // Only the stored angle changes, not the coordinates, so the two can disagree until
        // recalcAngle runs.
        angle=variables[pos];
    }

    /**
     * Three-phase cache. The first call evaluates every pair and counts the flagged ones, and the
     * second evaluates them again and records those pairs. Later calls evaluate only the recorded
     * pairs through internalInteractions. For example, with 50 pairs of which 3 reach this
     * dihedral, two calls scan 50 pairs and every later call scans 3.
     */
    public double[] proximityGradients(double[] gradient, ProximityConstraint proximityConstraint, ShapeElementNode[][]p) {
        if(proximitiesOfThisDihedral==null){

            int activeCounter=0;
            for (ShapeElementNode[] element : p) {
                proximityConstraint.setNode1(element[0]);
                proximityConstraint.setNode2(element[1]);

                gradient = gradient(gradient, proximityConstraint);
                if(gradientChanged) activeCounter++;
            }
            proximitiesOfThisDihedral=new ShapeElementNode[activeCounter][];
        }else if(proximitiesOfThisDihedral.length>0){
            if(proximitiesOfThisDihedral[0] == null){                
                int activeCounter=0;
                for (ShapeElementNode[] element : p) {
                    proximityConstraint.setNode1(element[0]);
                    proximityConstraint.setNode2(element[1]);
                    
                    gradient = gradient(gradient, proximityConstraint);
                    if(gradientChanged){
                        proximitiesOfThisDihedral[activeCounter++] = element;
                    }
                }
            }else{ 
                
                // Cached pairs skip the enabled, molecule and tweakability checks that gradient
                // performs, and rely on the pair set staying valid.
                for (ShapeElementNode[] element : proximitiesOfThisDihedral) {
                    proximityConstraint.setNode1(element[0]);
                    proximityConstraint.setNode2(element[1]);
                    gradient[pos] += internalInteractions(proximityConstraint);
                    
                }
            }
        }
        return gradient;
    }

    public void resetMyProximities(){
        // Clearing the cache forces the count-and-fill passes again, which is needed whenever the
        // pair list passed in changes.
        proximitiesOfThisDihedral=null;
    }

    @Override
    public boolean isSmallStep(double[] d) {
        // The step counts as small when the wrapped difference from the cached angle is below the
        // fixed threshold of 0.008726646259971648 radians.
        return Math.abs(MolGeom.dihedralDifference(d[pos], getAngle()))<0.008726646259971648;
    }
}
