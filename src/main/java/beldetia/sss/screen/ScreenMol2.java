package beldetia.sss.screen;

import beldetia.core.calculations.FindAllRings;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings2;
import beldetia.enumeration.supergraph.SupergraphPathFilter2;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.MolHandlerBase;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.BitSet;

/**
 * This class is used to calculate the fingerprint of a molecule.
 */
public final class ScreenMol2 {

    /**
     * The max ring size defines which rings fit in the ring-block;
     * amongst the nested rings only rings with
     * max_ring size >= real_ring_size is taken into account.
     */
    public static final int MAX_RING_SIZE_FOR_FP = 14;

    // Aromaticity modes.
    /** Aromaticity is the same as in the query */
    private static final int AROM_ORIG = 0; // must be 0
    /** Aromaticity is unspecified (don't care) */
    private static final int AROM_ANY = 1;
    /** Aromaticity is the same as in the query */
    private static final int AROM_SAME = 2;
    /** Aromatic bond to an aromatic bond */
    private static final int AROM_IMPLIES_AROM = 3;
    /** Nonaromatic bond to a nonaromatic bond */
    private static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * The molecule for which the fingerprint is calculated.
     */
    private MoleculeGraph mol;
    
    /* The graph for which this fingerprint was instantiated. Submolecules and RgMolecules
     * are expanded into plain MoleculeGraphs */
    private MoleculeGraph graph; 
    
	/* Whether a partial fp is calculated. */
	private boolean partialFP = false;
	
	/* The bitset containing information about which
	 * atoms are selected for partial fp. */
	private BitSet atomSet = null;

    /**
     * The fingerprint.
     */
    private byte[] fingerprint;

    /**
     * The maximum length of a walking chain.
     */
    public static final int MAX_CHAIN_LENGTH = 100;

    /**
     * This boolean determines whether hydrogens are ignored during the calculation of the fingerprint.
     * It's true by default.
     */
    private boolean ignoreH = true;

    private int prim;

    private int[][] nonaromrings;

    private int[][] aromrings;

    /**
     * Filter used to filter walks.
     */
    private PathFilter2 filter = null;

    private boolean debug = false;
    private boolean debugFP = false;

    private static final int ELEMENT_COUNT = 109;
    private static final int[] FACTOR = new int[ELEMENT_COUNT];

    static {
    	// Each element gets a distinct prime, so products of factors separate different atom
    	// multisets before the modulus is taken.
    	FACTOR[0]=  1; // "A"
    	FACTOR[106]=1; // "X"
    	FACTOR[107]=1; // "X1"
    	FACTOR[108]=1; // "X2"


    	FACTOR[6] =43; // "C"
    	FACTOR[1] =47; // "H"
    	FACTOR[8] =53; // "O"
    	FACTOR[7] =59; // "N"
    	FACTOR[16]=61; // "S"
    	FACTOR[17]=67; // "Cl"
    	FACTOR[9] =71; // "F"
    	FACTOR[35]=73; // "Br"
    	FACTOR[15]=79; // "P"
    	FACTOR[53]=83; // "I"
    	FACTOR[14]=89; // "Si"
    	FACTOR[5] =97; // "B"
    	FACTOR[33]=101; // "As"
    	FACTOR[50]=103; // "Sn"
    	FACTOR[78]=107; // "Pt"
    	FACTOR[34]=109; // "Se"
    	FACTOR[27]=113; // "Co"
    	FACTOR[80]=127; // "Hg"
    	FACTOR[26]=131; // "Fe"
    	FACTOR[29]=137; // "Cu"
    	FACTOR[28]=139; // "Ni"
    	FACTOR[32]=149; // "Ge"
    	FACTOR[51]=151; // "Sb"
    	FACTOR[46]=157; // "Pd"
    	FACTOR[82]=163; // "Pb"
    	FACTOR[30]=167; // "Zn"
    	FACTOR[45]=173; // "Rh"
    	FACTOR[24]=179; // "Cr"
    	FACTOR[42]=181; // "Mo"
    	FACTOR[25]=191; // "Mn"
    	FACTOR[44]=193; // "Ru"
    	FACTOR[74]=197; // "W"	
    	FACTOR[23]=199; // "V"
    	FACTOR[13]=211; // "Al"
    	FACTOR[40]=223; // "Zr"
    	FACTOR[83]=227; // "Bi"
    	FACTOR[22]=229; // "Ti"
    	FACTOR[48]=233; // "Cd"
    	FACTOR[79]=239; // "Au"
    	FACTOR[52]=241; // "Te"
    	FACTOR[11]=251; // "Na"
    	FACTOR[63]=257; // "Eu"
    	FACTOR[77]=263; // "Ir"	
    	FACTOR[75]=269; // "Re"
    	FACTOR[12]=271; // "Mg"
    	FACTOR[47]=277; // "Ag"
    	FACTOR[81]=281; // "Tl"
    	FACTOR[31]=283; // "Ga"
    	FACTOR[76]=293; // "Os"
    	FACTOR[72]=307; // "Hf"
    	FACTOR[62]=311; // "Sm"
    	FACTOR[59]=313; // "Pr"
    	FACTOR[60]=317; // "Nd"
    	FACTOR[57]=331; // "La"
    	FACTOR[58]=337; // "Ce"
    	FACTOR[20]=347; // "Ca"
    	FACTOR[56]=349; // "Ba"
    	FACTOR[90]=353; // "Th"
    	FACTOR[65]=359; // "Tb"
    	FACTOR[64]=367; // "Gd"
    	FACTOR[55]=373; // "Cs"
    	FACTOR[73]=379; // "Ta"
    	FACTOR[19]=383; // "K"
    	FACTOR[49]=389; // "In"
    	FACTOR[68]=397; // "Er"
    	FACTOR[39]=401; // "Y"
    	FACTOR[92]=409; // "U"
    	FACTOR[41]=419; // "Nb"
    	FACTOR[71]=421; // "Lu"
    	FACTOR[67]=431; // "Ho"
    	FACTOR[66]=433; // "Dy"
    	FACTOR[4] =439; // "Be"
    	FACTOR[70]=443; // "Yb"
    	FACTOR[69]=449; // "Tm"
    	FACTOR[3] =457; // "Li"
    	FACTOR[21]=461; // "Sc"
    	FACTOR[37]=463; // "Rb"
    	FACTOR[2] =467; // "He"
    	FACTOR[10]=479; // "Ne"
    	FACTOR[18]=487; // "Ar"
    	FACTOR[36]=491; // "Kr"
    	FACTOR[38]=499; // "Sr"
    	FACTOR[43]=503; // "Tc"
    	FACTOR[54]=509; // "Xe"
    	FACTOR[61]=521; // "Pm"
    	FACTOR[84]=523; // "Po"
    	FACTOR[85]=541; // "At"
    	FACTOR[86]=547; // "Rn"
    	FACTOR[87]=557; // "Fr"
    	FACTOR[88]=563; // "Ra"
    	FACTOR[89]=569; // "Ac"
    	FACTOR[91]=571; // "Pa"
    	FACTOR[93]=577; // "Np"
    	FACTOR[94]=587; // "Pu"
    	FACTOR[95]=593; // "Am"
    	FACTOR[96]=599; // "Cm"
    	FACTOR[97]=601; // "Bk"
    	FACTOR[98]=607; // "Cf"
    	FACTOR[99]=613; // "Es"
    	FACTOR[100]=617; // "Fm"
    	FACTOR[101]=619; // "Md"
    	FACTOR[102]=631; // "No"
    	FACTOR[103]=641; // "Lr"
    	FACTOR[104]=643; // "Rf"
    	FACTOR[105]=647; // "Db"
    }
    private static final int BOND_TYPES = 15;
    private static final int[] BONDFACTOR = new int[BOND_TYPES];
    static {
        BONDFACTOR[0] = 1; // "H" hydrogen bond
        BONDFACTOR[1] = 1; // "1"
        BONDFACTOR[2] = 2; // "2"
        BONDFACTOR[3] = 3; // "3"
        BONDFACTOR[4] = 5; // "a"
        // Query-only bond types weigh like single bonds, so they add nothing to distinguish a
        // path.
        for (int i = 5; i < BOND_TYPES; i++) { // rest are queryonly bond types, which we cannot handle
            BONDFACTOR[i] = 1;
        }
    }

    private static final int[] POS = new int[100];
    static {
    	POS[0]=1;
    	POS[1]=7;
    	POS[2]=11;
    	POS[3]=13;
    	POS[4]=17;
    	POS[5]=19;
    	POS[6]=23;
    	POS[7]=29;
    	POS[8]=31;
    	POS[9]=37;
    	POS[10]=41;
    	// POS[0..10] are small primes; from index 12 on, the values follow the same series as
    	// RND1.
    	POS[11]=2743821;
        for (int i = 12; i < 100; i++) {
            POS[i] = 1664525 * POS[i - 1] + 1013904223;
        }
    }
    private static final int[] RND1 = new int[100];
    static {
        // RND1 is a linear congruential series in int arithmetic; overflow wraps and keeps it
        // deterministic.
        RND1[0]=2743821;
        for (int i = 1; i < RND1.length; i++) {
        	RND1[i] = 1664525 * RND1[i - 1] + 1013904223;
        }
    }
    private static final int[] RND = new int[100];
    static {
    	// RND continues the series from the last RND1 value, so the two tables do not overlap.
    	RND[0] = RND1[99];
        for (int i = 1; i < RND.length; i++) {
            RND[i] = 1664525 * RND[i - 1] + 1013904223;
        }
    }

    private boolean calculateRings = true;

    private static final int BRANCH_THREE = 653;
    //PRIME, NOT TO BE THE SAME
    //AS POS[i] OR FACTOR[i]
    private static final int AROMRING = 661; //PRIME
    private static final int NONAROMRING = 673; //PRIME

    private MolBond[] usedb = new MolBond[MAX_CHAIN_LENGTH];
    private MolAtom[] usedn = new MolAtom[MAX_CHAIN_LENGTH];
    private int usedb_count = 0;
    private int usedn_count = 0;

    /**
     * The path filter is installed only for Supergraph inputs; otherwise every neighbour is
     * walked.
     */
    public ScreenMol2(Molecule m, int numberOfBytes) {
    	this(numberOfBytes);
    	expandSGroupsAndSet(m);
        prim = findPrim(numberOfBytes);
    	if (m instanceof Supergraph) {
    	    setPathFilter(new SupergraphPathFilter2((Supergraph) m));
    	}
    }
    
    /**
     * Sgroups are expanded and multicenter bonds transformed on the caller's molecule itself.
     * graph is the root for RgMolecules and is what the walks use, while mol serves ring lookups.
     */
    private void expandSGroupsAndSet(Molecule m) {
        m.expandSgroups();
        graph = getRootIfNeeded(m);
        mol = m;
    }
    
    public ScreenMol2(Molecule m, int numberOfBytes, int[] aidxs) {
    	this(numberOfBytes);
    	expandSGroupsAndSet(m);
		// partialFP becomes true only if at least one index is inside the atom range; with null or
		// only out-of-range indices, the whole molecule is used.
		if (aidxs != null) {
			int ac = graph.getAtomCount();
			atomSet = new BitSet(ac);
			for(int i=0;i<aidxs.length;i++) {
				int idx = aidxs[i];
				if (idx>=0 && idx<ac) {
					atomSet.set(idx);
					partialFP = true;
				}
			}
		}
        prim = findPrim(numberOfBytes);
    	if (m instanceof Supergraph) {
    	    setPathFilter(new SupergraphPathFilter2((Supergraph) m));
    	}
    }

    public ScreenMol2(int numberOfBytes) {
    	fingerprint = new byte[numberOfBytes];
    	prim = findPrim(numberOfBytes);
    	partialFP = false;
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    public byte[] getFingerprint(int numberOfEdges, int numberOfOnes) {
        addPathInfo(numberOfEdges, numberOfOnes);
        // Recursive SMARTS bits are ORed into the same array as the path bits.
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);
        // Rings need setRings to have been called; ringcalculation returns at once when either
        // ring array is null.
        if (calculateRings)
            ringcalculation();
        return fingerprint;
    }

    public byte[][] getFingerprints(int numberOfEdges, int numberOfOnes) {
        addPathInfo(numberOfEdges, numberOfOnes);
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);
        // The copy is taken before ring bits are added, so result[0] holds path and recursive bits
        // only.
        byte[] ringlessFP = new byte[fingerprint.length];
        System.arraycopy(fingerprint, 0, ringlessFP, 0, fingerprint.length);
        if (calculateRings)
            ringcalculation();
        byte[][] result = new byte[2][];
        result[0] = ringlessFP; result[1] = fingerprint;
        return result;
    }

    private void addPathInfo(int numberOfEdges, int numberOfOnes) {
        int count = graph.getAtomCount();
        for (int i = 0; i < count; i++) {
            usedn_count = 0;
            usedb_count = 0;
            gWalk(graph.getAtom(i), numberOfEdges, numberOfOnes, 1, 0L);
        }
    }

    /**
     * Recursively generate the fingerprint on the atoms that contain a recursive SMARTS.
     * @param cg query molecule to check for recursive SMARTS
     * @param fp the fingerprint calculated so far
     *
     */
    private final void addRecursiveFp(MoleculeGraph cg, byte[] fp, int numberOfOnes, int numberOfEdges) {
    	// Only Molecule instances carry query strings here; other graphs add nothing.
    	if (!(cg instanceof Molecule)) {
    		return;
    	}
    	Molecule cgMol = (Molecule)cg;
        for (int i = 0; i < cgMol.getAtomCount(); i++) {
            MolAtom atom = cgMol.getAtom(i);
            String querystr = atom.getQueryString();
            if (querystr != null) {
                StringReader sr = new StringReader(querystr);
                SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
                SimpleNode node;
                try {
                    node = parser.parseSmartsAtomExpression();
                } catch (ParseException e) {
                    node = null;
                }
                if (node != null)
                    addRecursiveFpFromExpression(node, fp, numberOfOnes, numberOfEdges);
            }
        }
    }

    private final void addRecursiveFpFromExpression(SimpleNode node, byte[] fp, int numberOfOnes, int numberOfEdges) {
        switch (node.getId()) {
        case 1: // expression: descend into the children
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                addRecursiveFpFromExpression(node.jjtGetChild(i), fp, numberOfOnes, numberOfEdges);
            }
            break;
        case 2: // OR expression
            addRecursiveFpFromOrExpr(node, fp, numberOfOnes, numberOfEdges);
            break;
        case 8: // recursive SMARTS
            try {
                MolHandler2 mh = new MolHandler2(node.getValue(), true);
                // fp.length / 4 converts bytes to the int count that generateFingerprintInBytes
                // multiplies back by 4, so both fingerprints are the same length.
                byte[] recFp = mh.generateFingerprintInBytes(fp.length / 4, numberOfOnes, numberOfEdges);
                ScreenMol2.or(fp, recFp);
            } catch (MolFormatException mfe) {
            }
            break;
        default:
            break;
        }
    }

    /**
     * An atom matching any alternative needs only bits common to all alternatives, so the results
     * are ANDed, starting from all ones.
     */
    private void addRecursiveFpFromOrExpr(SimpleNode node, byte[] fp, int numberOfOnes, int numberOfEdges) {
        // only handled if every alternative is a recursive SMARTS
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = node.jjtGetChild(i);
            // A single alternative of any other kind means no bits are added.
            if (child.getId() != 8)
                return;
        }
        byte[] childFp = new byte[fp.length];
        Arrays.fill(childFp, (byte) -1);

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = node.jjtGetChild(i);
            try {
                MolHandler2 mh = new MolHandler2(child.getValue(), true);
                byte[] recFp = mh.generateFingerprintInBytes(fp.length / 4, numberOfOnes, numberOfEdges);
                ScreenMol2.and(childFp, recFp);
            } catch (MolFormatException mfe) {
                // An alternative that cannot be read may match anything, so no bits are added.
                return;
            }
        }
        // Every alternative was read, so childFp holds only the bits they all share.
        or(fp, childFp);
    }

    private final void gWalk(MolAtom node, int edgeno, int numberOfOnes, long summa1, long summa2) {
        MolBond edge;
        MolAtom nextnode = null;

        usedn[usedn_count++] = node;

        if (debug) {
            System.err.println();
            for (int i = 0; i < usedn_count; i++) {
                System.err.print((1 + usedn[i].getParent().indexOf(usedn[i])) + " ");
            }
            System.err.println();
            for (int i = 0; i < usedb_count; i++) {
                System.err.print(usedb[i].getType() + " ");
            }
            System.err.println();
        }

        //CHECKING BASIC AND RECURRENT RESTRICTIONS
        if (useNode(node, usedb_count > 0 ? usedb[usedb_count - 1] : null, ignoreH) && !recurrency(usedn, usedn_count)) {
			// In partial mode only walks ending on a selected atom add bits. The walk still passes
			// through unselected atoms, so longer walks can reach selected ones.
			boolean setbit = (!partialFP || atomSet.get(graph.indexOf(node)));
			if(setbit) {
	            summa1 = calcSumm1(usedn, usedn_count, usedb, usedb_count, debugFP);
	            setBit(summa1, fingerprint, prim);
			}
            // Branch bits need a previous atom on the path, and they are sent only when more than
            // one bit per walk is requested.
            if(setbit && numberOfOnes > 1 && edgeno > 1)
                calcBranchingType1(summa1, usedn, usedn_count, usedb, usedb_count, fingerprint, prim, ignoreH, debugFP);
            if(numberOfOnes > 2) {
                // summa2 carries along the walk from parent to child, so it depends on walk
                // direction, unlike summa1.
                summa2 = calcSumm2(summa2);
                if(setbit)
                    setBit(summa2, fingerprint, prim);
            }
            // Two bits per walk are already set above, so numberOfOnes - 2 more are derived from
            // the two sums.
            if(setbit && numberOfOnes > 3)
                generateMoreBit(numberOfOnes - 2, summa1, summa2);

            // edgeno is the number of bonds still allowed on this walk; at 0 the current atom is
            // recorded but not extended.
            if (edgeno > 0) {
	            for (int count = node.getBondCount(), i = 0; i < count; i++) {
	                edge = node.getBond(i);
	                // A bond already on the path is never walked again, so each walk uses a bond
	                // at most once.
	                if (!contains(edge)) {
	                    nextnode = edge.getOtherAtom(node);
	                    if (filter == null || filter.isCompatible(nextnode, usedn, usedn_count)) {
	                        // logical aromaticity of the step as reported by the path filter
	                        int logarom = 0;
	                        if (filter != null) {
	                            if (usedn_count < 2)
	                                logarom = filter.isAmbiguousAromaticBond(edge) ? 1 : 0;
	                            else
	                                logarom = filter.getLogicalAromaticity(usedn[usedn_count - 2], node, nextnode, usedb[usedb_count - 1], edge);
	                        }
	                        if (debug) {
	                            System.err.println("usedn_count: " + usedn_count + "  logarom: " + logarom);
	
	                        }
	                        switch (logarom) {
	                            case 0:
	                                gWalk(edge, nextnode, edgeno, numberOfOnes, summa1, summa2);
	                                break;
	                            case 1:
	                                gWalk(edge, 4, edge.getType(), nextnode, edgeno, numberOfOnes, summa1, summa2);
	                                break;
	                            case 2:
	                                MolBond pbond = usedb[usedb_count - 1];
	                                int type = -1, set = -1;
	                                // If the previous step was walked as aromatic, this bond is
	                                // walked as aromatic too. Its type and set sequence are
	                                // restored right after the recursion, so later walks see the
	                                // original bond.
	                                if (pbond.getSetSeq() == 63) {
	                                    type = edge.getType();
	                                    set = edge.getSetSeq();
	                                    mySetType(edge, 4);
	                                    edge.setSetSeq(63);
	                                }
	                                gWalk(edge, nextnode, edgeno, numberOfOnes, summa1, summa2);
	                                // type stays -1 when nothing was changed, so the restore runs
	                                // only after the change above.
	                                if (type != -1) {
	                                    mySetType(edge, type);
	                                    edge.setSetSeq(set);
	                                }
	                                break;
	                            case 3:
	                                pbond = usedb[usedb_count - 1];
	                                // The previous bond was forced aromatic, so this one follows.
	                                // Otherwise both readings of this bond are tried.
	                                if (pbond.getSetSeq() == 63) {
	                                    type = edge.getType();
	                                    set = edge.getSetSeq();
	                                    mySetType(edge, 4);
	                                    edge.setSetSeq(63);
	                                    gWalk(edge, nextnode, edgeno, numberOfOnes, summa1, summa2);
	                                    mySetType(edge, type);
	                                    edge.setSetSeq(set);
	                                } else {
	                                    gWalk(edge, 4, edge.getType(), nextnode, edgeno, numberOfOnes, summa1, summa2);
	                                }
	                                break;
	                            case 4:
	                                pbond = usedb[usedb_count - 1];
	                                // Both readings are tried only after an aromatic-marked step;
	                                // otherwise the bond is walked as it is.
	                                if (pbond.getSetSeq() == 63) {
	                                    gWalk(edge, 4, edge.getType(), nextnode, edgeno, numberOfOnes, summa1, summa2);
	                                } else {
	                                    gWalk(edge, nextnode, edgeno, numberOfOnes, summa1, summa2);
	                                }
	                                break;
	                        }
	                    }
	                }
	            }
            }
        }
        // Every call pushes one atom and pops it here. The caller owns usedb and pops the bond.
        usedn_count--;
    }

    /**
     * Only the low three flag bits, which hold the bond type, are replaced; all other flag bits
     * are kept. A type above 7 would be cut to its low three bits.
     */
    private final static void mySetType(MolBond bond, int type) {
        int flags = bond.getFlags();
        flags &= ~(0x07);
        flags |= (type & 0x07);
        bond.setFlags(flags);
    }

    /**
     * The step is walked twice. The first pass marks the bond aromatic (type 4) with set sequence
     * 63, which later steps test for. The second pass uses type2, with the original set sequence
     * put back. Both passes share one usedb slot, which is released only after both return.
     */
    private final void gWalk(MolBond bond, int type1, int type2, MolAtom node, int edgeno, int bitnb, long summa1, long summa2) {
        usedb[usedb_count++] = bond;
        int set = bond.getSetSeq();
        mySetType(bond, type1);
        // Set sequence 63 marks a bond whose type was changed for this walk; cases 2 to 4 in the
        // atom walk read it from the previous bond.
        bond.setSetSeq(63);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        mySetType(bond, type2);
        bond.setSetSeq(set);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        usedb_count--;
    }

    private final void gWalk(MolBond edge, MolAtom node, int edgeno, int bitnb, long summa1, long summa2) {
        usedb[usedb_count++] = edge;
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        usedb_count--;
    }

    private final boolean contains(MolBond edge) {
        for (int x = 0; x < usedb_count; x++) {
            if (usedb[x] == edge) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the largest prime not above 8 * q bits, used as the modulus so hashes spread over
     * the whole array. For example q = 128 gives 1024 bits and modulus 1021. The cases are a
     * precomputed table; other sizes are searched downward.
     */
    private final static int findPrim(int q) {
        boolean pr = true;
        int p = q * 8;
        switch (p) {
            case 32:
                return 31;
            case 64:
                return 61;
            case 128:
                return 127;
            case 256:
                return 251;
            case 512:
                return 509;
            case 1024:
                return 1021;
            case 2048:
                return 2039;
            case 4096:
                return 4093;
            case 8192:
                return 8191;
            default:
                // p is raised by one because the loop decrements before testing, so 8 * q itself
                // is tested first.
                p += 1;
        }
        while (--p > 2) {
            pr = true;
            for (int i = 2; i <= Math.sqrt(p); i++) {
                if (p % i == 0) {
                    pr = false;
                    break;
                }
            }
            if (pr) {
                return p;
            }
        }
        // Reached only for 8 * q of 3 or less.
        return 2;
    }

    public int retPrim() {
        return prim;
    }

    /**
     * A new empty fingerprint of the same size replaces the old one; rings and the partial
     * selection are kept.
     */
    public void setMol(Molecule m) {
        expandSGroupsAndSet(m);
        byte[] b = new byte[fingerprint.length];
        fingerprint = b;
    }

    public void setRings(int[][] nr, int[][] ar) {
        nonaromrings = nr;
        aromrings = ar;
    }

    public void setPathFilter(PathFilter2 filter) {
        this.filter = filter;
    }

    private static final long calcSumm1(MolAtom[] usedn, int usedn_count, MolBond[] usedb, int usedb_count, boolean debugFP) {
        long sum = 0;
        if (debugFP) {
            SelectionMolecule s = new SelectionMolecule();
            for (int i = 0; i < usedn_count; i++) {
                if (!s.contains(usedn[i]))
                    s.add(usedn[i]);
            }
            for (int i = 0; i < usedb_count; i++) {
                if (!s.contains(usedb[i]))
                    s.add(usedb[i]);
            }
            Molecule m = new Molecule();
            s.clonecopy(m);
            System.err.print(exportMol(m) + " summ1 ");
        }

        // At most MAX_CHAIN_LENGTH - 1 atoms are weighed, so positions stay inside RND1.
        int nSize = usedn_count >= MAX_CHAIN_LENGTH ? MAX_CHAIN_LENGTH - 1 : usedn_count;
        for (int i = 0; i < nSize; i++) {
            MolAtom a = usedn[i];
            // nearly symmetric:
            int pos = i < (nSize + 1) / 2 ? i : nSize - 1 - i;
            int number = a.getAtno();
            // TODO: handle hydrogen-isotopes and atom-props (charge, chirality, etc...)
            sum += RND1[pos] * FACTOR[number];
        }
        // The atom and bond terms share the same RND1 weights; atom and bond factors keep them
        // apart.
        int bSize = usedb_count > MAX_CHAIN_LENGTH ? MAX_CHAIN_LENGTH : usedb_count;
        for (int i = 0; i < bSize; i++) {
            MolBond b = usedb[i];
            // nearly symmetric:
            int pos = i < (bSize + 1) / 2 ? i : bSize - 1 - i;
            int t = b.getType();
            sum += RND1[pos] * BONDFACTOR[t];
        }
        return sum;
    }

    private final long calcSumm2(long sum2) {
        // Only the newest atom and bond are added, each weighed by its index along the walk, so
        // the sum depends on order.
        int nSizeMinusOne = (usedn_count - 1) >= MAX_CHAIN_LENGTH ? MAX_CHAIN_LENGTH - 1 : usedn_count - 1;
        MolAtom atom = usedn[nSizeMinusOne];
        int number = atom.getAtno();
        // Atomic numbers beyond the table are weighed as the "A" entry.
        number = (number >= ELEMENT_COUNT ? 0 /*A*/ : number);
        sum2 += RND[nSizeMinusOne] * FACTOR[number];

        int bSize = usedb_count > MAX_CHAIN_LENGTH ? MAX_CHAIN_LENGTH : usedb_count;
        if (bSize > 0) {
            MolBond bond = usedb[bSize - 1];
            number = bond.getType();
            sum2 += RND[bSize - 1] * BONDFACTOR[number];
        }
        return sum2;
    }

    /**
     * Each unordered pair of the center's other neighbours sets one bit. The value is the product
     * of sum1, the center, the previous atom, and the pair's atoms and bonds. Multiplication makes
     * the pair's order irrelevant.
     */
    private final static void calcBranchingType1(long sum1, MolAtom[] usedn, int usedn_count, MolBond[] usedb, int usedb_count, byte[] fingerprint, int prim, boolean ignoreH, boolean debugFP) {
        if (usedn_count - 2 < 0)
            return;

        MolAtom center = usedn[usedn_count - 1];

        int l = center.getBondCount();

        //FIND THE PREVIOUS ATOM AMONG THE LIGANDS OF THE CENTER
        MolAtom prev = usedn[usedn_count - 2];
        int prevNodeIdx = -1;
        for (int i = 0; i < l; i++) {
            if (center.getLigand(i) == prev) {
                prevNodeIdx = i;
                break;
            }
        }
        // Returns without bits when prev is not a neighbour of the center.
        if (prevNodeIdx < 0) {
            return;
        }

        // On a two-atom path the branch bit ignores the path sum, so it depends only on the local
        // neighbourhood.
        if (usedn_count == 2)
            sum1 = 1;

        SelectionMolecule s = null;
        if (debugFP) {
            {
                s = new SelectionMolecule();
                for (int i = 0; i < usedn_count; i++) {
                    if (!s.contains(usedn[i]))
                        s.add(usedn[i]);
                }
                for (int i = 0; i < usedb_count; i++) {
                    if (!s.contains(usedb[i]))
                        s.add(usedb[i]);
                }
            }
        }
        int atno0 = center.getAtno(); // center
        atno0 = atno0 >= ELEMENT_COUNT ? 0 /*A*/ : atno0;
        int atno3 = prev.getAtno();
        atno3 = atno3 >= ELEMENT_COUNT ? 0 /*A*/ : atno3;
        int bond3 = usedb[usedb_count - 1].getType();
        // All factors are long-multiplied and may wrap; setBit takes abs of the remainder, so any
        // value maps to a valid bit.
        long fixedFactor = sum1 * BRANCH_THREE * FACTOR[atno0] * FACTOR[atno3] * BONDFACTOR[bond3];

        for (int i = 1; i < l; i++) {
            // all ligands of the center
            int idx1 = (i + prevNodeIdx) % l;
            MolAtom node1 = center.getLigand(idx1);
            int atno1 = node1.getAtno();
            atno1 = atno1 >= ELEMENT_COUNT ? 0 /*A*/ : atno1;
            MolBond bond1 = center.getBond(idx1);
            int bondType1 = bond1.getType();

            if (useNode(node1, bond1, ignoreH))
                for (int j = i + 1; j < l; j++) { // all other pairs
                    int idx2 = (j + prevNodeIdx) % l;
                    MolAtom node2 = center.getLigand(idx2);
                    int atno2 = node2.getAtno();
                    atno2 = atno2 >= ELEMENT_COUNT ? 0 /*A*/ : atno2;
                    MolBond bond2 = center.getBond(idx2);
                    if (useNode(node2, bond2, ignoreH)) {
                        int bondType2 = bond2.getType();
                        long summa1 = fixedFactor * FACTOR[atno1] * FACTOR[atno2] * BONDFACTOR[bondType1] * BONDFACTOR[bondType2];

                        if (debugFP) {
                            boolean b2 = false, b1 = false;
                            boolean n2 = false, n1 = false;
                            if (!s.contains(node1)) {
                                n1 = true;
                                s.add(node1);
                            }
                            if (!s.contains(node2)) {
                                n2 = true;
                                s.add(node2);
                            }
                            if (!s.contains(bond1)) {
                                b1 = true;
                                s.add(bond1);
                            }
                            if (!s.contains(bond2)) {
                                b2 = true;
                                s.add(bond2);
                            }
                            Molecule m = new Molecule();
                            s.clonecopy(m);
                            System.err.print(exportMol(m) + " branch ");
                            if (n1)
                                s.removeAtom(node1);
                            if (n2)
                                s.removeAtom(node2);
                            if (b1)
                                s.removeBond(bond1);
                            if (b2)
                                s.removeBond(bond2);
                        }
                        setBit(summa1, fingerprint, prim);
                    }
                }
        }

    }

    private static boolean useNode(MolAtom node, MolBond bond, boolean ignoreH) {
        return checkAny(node, bond) && !(ignoreH && node.getAtno() == 1);
    }

    //returns true if r appears two or more times
    private static boolean recurrency(MolAtom[] nodelist, int l) {
        // Only the newest atom is compared with earlier ones; earlier entries are unique because
        // each was checked when it was added.
        MolAtom r = nodelist[l - 1];
        for (int i = l - 2; i >= 0; i--) {
            MolAtom n = nodelist[i];
            if (n == r) {
                return true;
            }
        }
        return false;
    }

    private static final int abs(int a) {
        return a < 0 ? -a : a;
    }

    private static final long abs(long a) {
        return a < 0 ? -a : a;
    }

    private final void generateMoreBit(int numberOfOnes, long sum1, long sum2) {
        if (numberOfOnes > 0) {
            long random = sum1, random2 = sum2;
            // Each series takes half of the bits, with the odd one going to sum1: 5 extra bits
            // gives 3 from sum1 and 2 from sum2.
            for (int i = 0; i < (numberOfOnes + 1) / 2; i++) {
                setBit(random, fingerprint, prim);
                random = randq1(random);
            }
            for (int i = 0; i < (numberOfOnes) / 2; i++) {
                setBit(random2, fingerprint, prim);
                random2 = randq1(random2);
            }
        }
    }

    // TODO: compute the mod only once for an integer (or long) range
    private static final void setBit(long b, byte[] fp, int l) {
        // b % l lies in (-l, l), so its absolute value picks a bit in [0, l). Bits are numbered
        // from the most significant end of each byte: remain = 10 sets byte 1, mask 1 << 5 = 0x20.
        // The outer abs covers the int cast of the long result.
        int remain = abs((int) abs(b % l));
        fp[remain / 8] |= 1 << (7 - remain % 8);
    }

    final void ringcalculation() {
        if (aromrings == null || nonaromrings == null) return;
        for (int[] ring : aromrings) {
            // Aromatic rings are encoded only when every ring bond is type 4. They are also
            // skipped in partial mode when no ring atom is selected.
            boolean skip = isRingSkipped(ring, new int[]{4});
            boolean skipTopology = isRingTopologySkipped(ring);
            boolean setbit = doesRingContainSelectedAtom(ring);
            if (setbit && !skip) {
                int aromaticityMultiplier = AROMRING;

                long sum = getRingCheckSum(ring, aromaticityMultiplier);

                printDebugInfo(ring, " aromR ");
                setBit(sum, fingerprint, prim);
            }

            if (debugFP)
                System.err.print("ring_l " + ring.length + " ");

            if (setbit && !skipTopology) {
                // The topology bit depends only on ring size. Ring sizes run from 3 up to
                // MAX_RING_SIZE_FOR_FP, so the index ranges from 1 to 12.
                setBit(444853 * POS[ring.length - 2], fingerprint, prim);
            }
        }

        for (int[] ring : nonaromrings) {
            // Non-aromatic rings are skipped in partial mode when no ring atom is selected.
            boolean skip = isRingSkipped(ring, new int[]{1, 2, 3, 4});
            boolean skipTopology = isRingTopologySkipped(ring);
            boolean setbit = doesRingContainSelectedAtom(ring);

            if (setbit && !skip) {
                int aromaticityMultiplier = NONAROMRING;

                long sum = getRingCheckSum(ring, aromaticityMultiplier);

                printDebugInfo(ring, " aliphR ");
                setBit(sum, fingerprint, prim);
            }
            if (debugFP)
                System.err.print("ring_l " + ring.length + " ");

            if (setbit && !skipTopology)
                setBit(444853 * POS[ring.length - 2], fingerprint, prim);
        }

    }

    /**
     * Print ring info for debugging purposes
     * @param ring
     * @param debugStr
     */
	private void printDebugInfo(int[] ring, String debugStr) {
		if (debugFP) {
		    SelectionMolecule selectedPart = new SelectionMolecule();
		    for (int j = 0; j < ring.length; j++) {
		        MolAtom atom = mol.getAtom(ring[j]);
		        selectedPart.add(atom);
		        int p = j == 0 ? ring.length - 1 : j - 1;
		        MolAtom atom2 = mol.getAtom(ring[p]);
		        selectedPart.add(atom.getBondTo(atom2));
		    }
		    Molecule m = new Molecule();
		    selectedPart.clonecopy(m);
		    System.err.print(exportMol(m) + debugStr);
		}
	}

	/**
	 * The ring product is the same for any starting atom or direction, since it multiplies every
	 * atom and every closing bond once.
	 */
	private long getRingCheckSum(int[] ring, int aromaticityMultiplier) {
		long sum = 1;
		for (int j = 0; j < ring.length; j++) {
		    int p = j == 0 ? ring.length - 1 : j - 1;
		    int ringAtomIdx = ring[j];
		    MolAtom atom = mol.getAtom(ringAtomIdx);
		    int number = atom.getAtno();
		    // Atoms with atomic numbers at or above ELEMENT_COUNT would index past FACTOR;
		    // isRingSkipped excludes them first.
		    sum *= FACTOR[number];
		    MolAtom atom2 = mol.getAtom(ring[p]);
		    MolBond bond = atom.getBondTo(atom2);
		    number = bond.getType();
		    sum *= BONDFACTOR[number];
		}
		sum *= aromaticityMultiplier;
		return sum;
	}

	/**
	 * Check if we need a ring for partial FP.
	 * @param ring
	 * @return true if no partial FP is calculated or the ring contains a selected atom
	 */
	private boolean doesRingContainSelectedAtom(int[] ring) {
		if (partialFP == false)
			return true;
		for(int ringAtomIdx : ring) {
			if (atomSet.get(ringAtomIdx))
				return true;
		}
		return false;
	}

	/**
	 * Checks if the ring topology is needed for the rings. We skip it if the ring contains an atom
	 * excluded from topology bits.
	 * @param ring
	 * @return true if the ring topology bit is skipped
	 */
	private boolean isRingTopologySkipped(int[] ring) {
		for(int ringAtomInd : ring) {
			if (isTopologyExclusion(mol.getAtom(ringAtomInd))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * We don't need a ring if the bonds of the ring can't be handled by the fingerprint or the ring
	 * contains an atom with an atomic number out of the handled element range.
	 * @param ring the atom indices of the ring
	 * @param supportedBondTypes the bond types we are able to handle
	 * @return true if the ring can be skipped
	 */
	private boolean isRingSkipped(int[] ring, int[] supportedBondTypes) {
		for (int ringArrayInd = 0; ringArrayInd < ring.length; ringArrayInd++) {
		    int ringAtomInd = ring[ringArrayInd];
			if (mol.getAtom(ringAtomInd).getAtno() >= ELEMENT_COUNT) {
		        return true;
			}

		    // The modulo wraps the last atom back to the first, so the closing bond is checked
		    // too.
		    int nextRingAtomInd = ring[(ringArrayInd+1) % ring.length];
		    MolBond bondToNextRingAtom = mol.getAtom(ringAtomInd).getBondTo(mol.getAtom(nextRingAtomInd));
		    
			if (!Ints.contains(supportedBondTypes, bondToNextRingAtom.getType())) {
				return true;
			}
		}
		return false;
	}





    ///// helper methods

    // the usual constants to generate a long period random series
    final static long randq1(long seed) {
        return (1664525L * seed + 1013904223L);
    }


    final static boolean checkAny(MolAtom atom, MolBond bond) {
        // TODO: what about ANY-atom? do we care. we should...
        int atno = atom.getAtno();
        // Atomic numbers below 1 or outside the factor table cannot be encoded. Only bond types 1
        // to 4 are accepted, and a missing bond, at the first atom, is allowed.
        if (atno >= ELEMENT_COUNT || atno < 1) {
            return false;
        }
        if (bond == null) {
            return true;
        }
        int bondtype = bond.getType();
        if (bondtype <= 4 && bondtype >= 1) {
            return true;
        }
        return false;
    }

    final static boolean isTopologyExclusion(MolAtom a) {
        int atno = a.getAtno();
        // Ring atoms with these atomic numbers suppress the ring-size bit. For 136, only
        // non-atomic homology aliases do.
        if (atno == 134) {
            return true;
        } else if (atno == 136) {
            // homology groups, except atomic ones
            String aliasStr = a.getAliasstr();
            boolean hom = HomologyUtil.isHomology(aliasStr) && !HomologyUtil.isAtomicHomology(aliasStr);
            if (hom) {
                return true;
            }
        }
        return false;
    }


    ///// generate fingerprint directly from a molecule

    /**
     * Calculates fingerprint for a molecule. Type of aromatization must
     * be given. Rings are not calculated if calculation is not forced, they are calculated
     * in case of an aromatization.
     *
     * @param m molecule
     * @param numberOfBytes size of fingerprint = 8*numberOfBytes bits
     * @param numberOfEdges maximum length of walking on molecular graph
     * @param numberOfOnes maximum number of 1s generated for each walk
     * @param aromatization type of aromatization: 1 or 2 = the molecule is aromatized with this
     * method (see {@link beldetia.struc.Molecule#aromatize(int)}) and rings are calculated,
     * any other value = aromatization not applied, the aromaticity of the molecule is used
     * @param calcWithRings False if not rings shall be extracted
     * @return calculated fingerprint
     */
    public static byte[] fingerprint(Molecule m, int numberOfBytes, int numberOfEdges, int numberOfOnes, int aromatization, boolean calcWithRings) {
        // The screen is built before aromatization and keeps a reference to m, so the ring search
        // and walk below see the aromatized bonds.
        ScreenMol2 screen = new ScreenMol2(m, numberOfBytes);
        if (aromatization == 1) {
            m.aromatize(1);
            // Aromatizing forces the ring bits even if calcWithRings was false.
            calcWithRings = true;
        } else if (aromatization == 2) {
            m.aromatize(2);
            calcWithRings = true;
        }
        if (calcWithRings) {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings2();
            allRingsSearcher.setGraph(m);
            allRingsSearcher.startRingSearch(MAX_RING_SIZE_FOR_FP, false, 0);
		    int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
		    // The searcher returns aromatic rings at index 0 and aliphatic rings at index 1;
		    // setRings takes the non-aromatic set first.
		    screen.setRings(r[1], r[0]);
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }

    /**
     * Calculates a partial fingerprint for a molecule.
     * <p>
     * Partial fingerprinting is useful, when the fingerprint has to explain only
     * to a subset of the atoms.
     * For example we are more interested in the environment of stereocenters than everywhere else.
     * Another example is an identity search. When the identity of a molecular subset is determined,
     * it is no more interesting in which positions of the other parts some strong markers (heteroatoms) can be found.
     * </p>
     * <p>
     * But pay attention to the fact that leaving out atoms <br>
     * - makes the fingerprint ambiguous, more molecules appear identical to the same query <br>
     * - affects the complexity of the calculation.
     * </p>
     * @param m calculated molecule
     * @param aidxs the atoms from which bits have to be generated
     * @param aromatization aromatization type
     */
	public static byte[] fingerprint(Molecule m, int[] aidxs, int numberOfBytes, int numberOfEdges, int numberOfOnes, int aromatization, boolean calcWithRings) {
		ScreenMol2 screen = new ScreenMol2(m, numberOfBytes, aidxs);
        if (aromatization == 1) {
            m.aromatize(1);
            calcWithRings = true;
        } else if (aromatization == 2) {
            m.aromatize(2);
            calcWithRings = true;
        }
        if (calcWithRings) {
    	    FindAllRings allRingsSearcher = new SupergraphFindAllRings2();
    	    allRingsSearcher.setGraph(m);
            allRingsSearcher.startRingSearch(MAX_RING_SIZE_FOR_FP, false, 0);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
		    screen.setRings(r[1], r[0]);
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
	}

    private final MoleculeGraph getRootIfNeeded(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            MulticenterTransform.transformWithoutRestore((Molecule) mol);
        }
        if (mol instanceof RgMolecule) {
            return ((RgMolecule) mol).getRoot();
        }
        return mol;
    }

    private static String exportMol(Molecule m) {
    	try {
    		return MolExporter.exportToFormat(m, "smiles");
    	} catch (IOException e) {
    		throw new IllegalArgumentException(e);
    	}
    }

    /**
     *  logical OR of two fingerprints
     *
     * @param fp fingerprint accumulating the bits
     * @param fp1 the bits of this will be added
     */
    private static void or(byte[] fp, byte[] fp1) {
        for (int i = 0; i < fp.length; i++) {
            fp[i] |= fp1[i];
        }
    }

    /**
     *  logical AND of two fingerprints
     *
     * @param fp accumulating the bits
     * @param fp1 the other fingerprint
     */
    private static void and(byte[] fp, byte[] fp1) {
        for (int i = 0; i < fp.length; i++) {
            fp[i] &= fp1[i];
        }
    }


    /**
     * Molecule handler wrapper class to create a molecule from a smarts string
     */
    private static class MolHandler2 extends MolHandlerBase {

        public MolHandler2(String molecule, boolean queryMode) throws MolFormatException {
            setQueryMode(queryMode);
            setMolecule(molecule);
        }

        public byte[] generateFingerprintInBytes(int numberOfInts, int numberOfOnes, int numberOfBonds) {
            // Aromatization -1 leaves the parsed query's own aromaticity and forces ring bits.
            return ScreenMol2.fingerprint(mol, numberOfInts * 4, numberOfBonds, numberOfOnes, -1, true);
        }
    }
}
