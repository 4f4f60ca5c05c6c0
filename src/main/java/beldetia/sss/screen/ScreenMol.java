/*
 * Builds a hashed structural fingerprint for a molecule graph as a byte array. Bits are set from
 * values derived from linear bond paths, from branch points at path ends, from recursive SMARTS
 * atom queries and from ring contents. Construction expands S-groups and picks the graph to walk.
 * getFingerprint then runs a depth-first walk from every atom over paths of up to numberOfEdges
 * bonds, ORs in fingerprints of recursive queries, and finally hashes the rings supplied through
 * setRings. The recursive gWalk overloads share the usedn/usedb stacks, so they must push and pop
 * in matched pairs, and every hash is reduced modulo the prime prim before it becomes a bit index.
 */
package beldetia.sss.screen;

import beldetia.core.calculations.FindAllRings;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.enumeration.supergraph.SupergraphPathFilter;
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
import beldetia.util.MolHandler;

import com.beldetia.util.BinaryDataUtil;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.BitSet;
import java.util.logging.Logger;

/**
 * Class for linear molecule screening method.
 */
public final class ScreenMol {
    
    /**
     * Largest ring size passed to the ring search in the static fingerprint methods, so larger
     * rings contribute no ring bits there.
     */
    public static final int MAX_RING_SIZE_FOR_FP = 14;

    /**
     * Records only MolHandler read failures met while fingerprinting recursive queries.
     */
    private static final Logger LOGGER = Logger.getLogger(ScreenMol.class.getName());

    /**
     * Codes returned by calcLogArom that choose how a bond is stepped across: keep its stored
     * type, walk it both as aromatic and as stored, or decide from whether the previous path bond
     * carries the set-sequence marker 63.
     */
    private static final int AROM_ORIG = 0;
    private static final int AROM_ANY = 1;
    private static final int AROM_SAME = 2;
    private static final int AROM_IMPLIES_AROM = 3;
    private static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * Molecule passed in after S-group expansion; ring atom indices are looked up in it and ring
     * hashes are computed from it.
     */
    private MoleculeGraph mol;
    
    /**
     * Graph the path walk runs over: the root structure for an RgMolecule, otherwise the same
     * object as mol.
     */
    private MoleculeGraph graph;
    
    /**
     * True only when the three-argument constructor received at least one in-range atom index;
     * path and ring bits are then limited to selected atoms.
     */
    private boolean partialFP = false;
    
    /**
     * Graph atom indices chosen for a partial fingerprint; read only while partialFP is true.
     */
    private BitSet atomSet = null;
    
    /**
     * Output buffer that every bit-setting step ORs into; bits are never cleared, only replaced by
     * setMol, and getFingerprint returns this array itself.
     */
    private byte[] fingerprint;

    /**
     * Capacity of the path stacks and of the POS, RND1 and RND weight tables.
     */
    public static final int MAX_CHAIN_LENGTH = 100;
    
    /**
     * default value: true
     */
    private boolean ignoreH = true;
    /**
     * Modulus for setBit: the prime from findPrim just below 8 × numberOfBytes. Bit indices from
     * prim up to the end of the buffer stay zero, e.g. 128 bytes give prim 1021 and bits 1021 to
     * 1023 are never set.
     */
    private int prim;

    /**
     * Ring atom index lists from an external ring search, set through setRings; if either is null,
     * ringcalculation adds nothing.
     */
    private int[][] nonaromrings;
    private int[][] aromrings;

    /**
     * When null, every neighbour is compatible and every bond is walked with its stored type
     * (AROM_ORIG).
     */
    private PathFilter filter = null;

    /**
     * Prints the current path and the logical aromaticity codes to standard error during the walk.
     */
    private boolean debug = false;

    /**
     * Echoes each hashed fragment as SMILES to standard error, building a SelectionMolecule for
     * every bit set.
     */
    private boolean debugFP = false;

    /**
     * Atomic numbers at or above this are rejected by checkAny and by ring hashing, and are mapped
     * to factor index 0 in calcSumm2 and in branch hashing.
     */
    private static final int ELEMENT_COUNT = 109;
    /**
     * Per-element multipliers indexed by atomic number; index 0 and indices 106 to 108 get 1 and
     * so leave a product unchanged.
     */
    private static final int[] FACTOR = new int[ELEMENT_COUNT];
    /**
     * Bond multipliers indexed by bond type; only types 2, 3 and 4 change a product.
     */
    private static final int BOND_TYPES = 15;
    private static final int[] BONDFACTOR = new int[BOND_TYPES];
    private static final int[] POS;
    private static final int[] RND1;
    private static final int[] RND;

    /**
     * When false, ring bits are left out of both getFingerprint and getFingerprints.
     */
    private boolean calculateRings = true;

    static {
        FACTOR[0] = 1; // unknown

        for (int i = 106; i < 109; ++i) { // 106, 107, 108
            FACTOR[i] = 1;
        }

        // The listed elements get distinct primes, so a ring product depends on which elements
        // occur and how often, but not on the order they occur in.
        FACTOR[6] = 43; // C
        FACTOR[1] = 47; // H
        FACTOR[8] = 53; // O
        FACTOR[7] = 59; // N
        FACTOR[16] = 61; // S
        FACTOR[17] = 67; // Cl
        FACTOR[9] = 71; // F
        FACTOR[35] = 73; // Br
        FACTOR[15] = 79; // P
        FACTOR[53] = 83; // I
        FACTOR[14] = 89; // Si
        FACTOR[5] = 97; // B
        FACTOR[33] = 101; // As
        FACTOR[50] = 103; // Sn
        FACTOR[78] = 107; // Pt
        FACTOR[34] = 109; // Se
        FACTOR[27] = 113; // Co
        FACTOR[80] = 127; // Hg
        FACTOR[26] = 131; // Fe
        FACTOR[29] = 137; // Cu
        FACTOR[28] = 139; // Ni
        FACTOR[32] = 149; // Ge
        FACTOR[51] = 151; // Sb
        FACTOR[46] = 157; // Pd
        FACTOR[82] = 163; // Pb
        FACTOR[30] = 167; // Zn
        FACTOR[45] = 173; // Rh
        FACTOR[24] = 179; // Cr
        FACTOR[42] = 181; // Mo
        FACTOR[25] = 191; // Mn
        FACTOR[44] = 193; // Ru
        FACTOR[74] = 197; // W
        FACTOR[23] = 199; // V
        FACTOR[13] = 211; // Al
        FACTOR[40] = 223; // Zr
        FACTOR[83] = 227; // Bi
        FACTOR[22] = 229; // Ti
        FACTOR[48] = 233; // Cd
        FACTOR[79] = 239; // Au
        FACTOR[52] = 241; // Te
        FACTOR[11] = 251; // Na
        FACTOR[63] = 257; // Eu
        FACTOR[77] = 263; // Ir
        FACTOR[75] = 269; // Re
        FACTOR[12] = 271; // Mg
        FACTOR[47] = 277; // Ag
        FACTOR[81] = 281; // Tl
        FACTOR[31] = 283; // Ga
        FACTOR[76] = 293; // Os
        FACTOR[72] = 307; // Hf
        FACTOR[62] = 311; // Sm
        FACTOR[59] = 313; // Pr
        FACTOR[60] = 317; // Nd
        FACTOR[57] = 331; // La
        FACTOR[58] = 337; // Ce
        FACTOR[20] = 347; // Ca
        FACTOR[56] = 349; // Ba
        FACTOR[90] = 353; // Th
        FACTOR[65] = 359; // Tb
        FACTOR[64] = 367; // Gd
        FACTOR[55] = 373; // Cs
        FACTOR[73] = 379; // Ta
        FACTOR[19] = 383; // K
        FACTOR[49] = 389; // In
        FACTOR[68] = 397; // Er
        FACTOR[39] = 401; // Y
        FACTOR[92] = 409; // U
        FACTOR[41] = 419; // Nb
        FACTOR[71] = 421; // Lu
        FACTOR[67] = 431; // Ho
        FACTOR[66] = 433; // DY
        FACTOR[4] = 439; // Be
        FACTOR[70] = 443; // YB
        FACTOR[69] = 449; // TM
        FACTOR[3] = 457; // Li
        FACTOR[21] = 461; // SC
        FACTOR[37] = 463; // RB
        FACTOR[2] = 467; // He
        FACTOR[10] = 479; // Ne
        FACTOR[18] = 487; // Ar
        FACTOR[36] = 491; // Kr
        FACTOR[38] = 499; // Sr
        FACTOR[43] = 503; // Tc
        FACTOR[54] = 509; // Xe
        FACTOR[61] = 521; // Pm
        FACTOR[84] = 523; // Po
        FACTOR[85] = 541; // At
        FACTOR[86] = 547; // Rn
        FACTOR[87] = 557; // Fr
        FACTOR[88] = 563; // Ra
        FACTOR[89] = 569; // Ac
        FACTOR[91] = 571; // Pa
        FACTOR[93] = 577; // Np
        FACTOR[94] = 587; // Pu
        FACTOR[95] = 593; // Am
        FACTOR[96] = 599; // Cm
        FACTOR[97] = 601; // Bk
        FACTOR[98] = 607; // Cf
        FACTOR[99] = 613; // ES
        FACTOR[100] = 617; // FM
        FACTOR[101] = 619; // Md
        FACTOR[102] = 631; // No
        FACTOR[103] = 641; // Lr
        FACTOR[104] = 643; // Rf
        FACTOR[105] = 647; // Db
    }

    static {
        // Types 0 and 1 share factor 1, and types 2 and 3 use their own value. Type 4, the
        // aromatic type written by mySetType, uses 5, and types 5 to 14 fall back to 1.
        BONDFACTOR[0] = 1;
        BONDFACTOR[1] = 1;
        BONDFACTOR[2] = 2;
        BONDFACTOR[3] = 3;
        BONDFACTOR[4] = 5;
        for (int i = 5; i < BOND_TYPES; i++) {
            BONDFACTOR[i] = 1;
        }
    }

    static {
        // Ring-size weights: entries 0 to 10 are fixed small values (1, then the primes 7 to 41).
        // From index 11 on, the same recurrence as RND1 takes over from the same seed, so POS[11 +
        // k] equals RND1[k].
        POS = new int[MAX_CHAIN_LENGTH];
        POS[0] = 1;
        POS[1] = 7;
        POS[2] = 11;
        POS[3] = 13;
        POS[4] = 17;
        POS[5] = 19;
        POS[6] = 23;
        POS[7] = 29;
        POS[8] = 31;
        POS[9] = 37;
        POS[10] = 41;
        POS[11] = 2743821;
        for (int i = 12; i < MAX_CHAIN_LENGTH; i++) {
            // int arithmetic wraps at 32 bits, so entries are the low 32 bits of the recurrence
            // and may be negative.
            POS[i] = 1664525 * POS[i - 1] + 1013904223;
        }
    }
    static {
        // Position weights for calcSumm1, produced by the recurrence x → 1664525·x + 1013904223
        // with int wrap-around.
        RND1 = new int[MAX_CHAIN_LENGTH];
        RND1[0] = 2743821;
        for (int i = 1; i < MAX_CHAIN_LENGTH; i++) {
            RND1[i] = 1664525 * RND1[i - 1] + 1013904223;
        }
    }
    static {
        RND = new int[MAX_CHAIN_LENGTH];
        // RND starts from RND1's last entry, so the two tables hold consecutive runs of one
        // sequence; calcSumm2 reads RND.
        RND[0] = RND1[MAX_CHAIN_LENGTH - 1];
        for (int i = 1; i < MAX_CHAIN_LENGTH; i++) {
            RND[i] = 1664525 * RND[i - 1] + 1013904223;
        }
    }

    /**
     * Extra prime multipliers, each larger than every FACTOR entry, that tag a product as a
     * branch, an aromatic ring or a non-aromatic ring, so the three kinds differ even for the same
     * atoms and bonds.
     */
    private static final int BRANCH_THREE = 653;
    private static final int AROMRING = 661;
    private static final int NONAROMRING = 673;
    /**
     * Current path: usedn[0..usedn_count) holds its atoms in walk order and usedb[0..usedb_count)
     * the bonds between them, so while an atom is processed usedb_count equals usedn_count − 1.
     */
    private MolBond[] usedb = new MolBond[MAX_CHAIN_LENGTH];
    private MolAtom[] usedn = new MolAtom[MAX_CHAIN_LENGTH];
    private int usedb_count = 0;
    private int usedn_count = 0;
    

    /**
     * Creates a new ScreenMol that can be used to create a fingerprint for the given
     * Molecule. The buffer length determines the number-number of different
     * numbers for possibly distinct fingerprint strings.
     *
     * @param m a &lt;CODE&gt;Molecule&lt;/CODE&gt; value
     * @param numberOfBytes an &lt;CODE&gt;int&lt;/CODE&gt; value
     */
    public ScreenMol(Molecule m, int numberOfBytes) {
        this(numberOfBytes);
        expandSGroupsAndSet(m);
        prim = findPrim(numberOfBytes);
        // A Supergraph input gets a SupergraphPathFilter, which turns on the aromaticity
        // alternatives in gWalk; other molecules are walked with no filter.
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }
    
    private void expandSGroupsAndSet(Molecule m) {
        // S-groups are expanded on the caller's molecule before the graph is chosen, so the walk
        // and the ring lookups see the expanded atoms.
        m.expandSgroups();
        graph = getRootIfNeeded(m);
        mol = m;
    }

    public ScreenMol(Molecule m, int numberOfBytes, int[] aidxs) {
        this(numberOfBytes);
        expandSGroupsAndSet(m);
        // A null index array leaves partialFP false and gives a full fingerprint. Indices outside
        // [0, atom count) are dropped, so for a 10-atom graph {2, -1, 50} selects only atom 2.
        if (aidxs != null) {
            int ac = graph.getAtomCount();
            atomSet = new BitSet(ac);
            for (int i = 0; i < aidxs.length; i++) {
                int idx = aidxs[i];
                if (idx >= 0 && idx < ac) {
                    atomSet.set(idx);
                    partialFP = true;
                }
            }
        }
        prim = findPrim(numberOfBytes);
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    public ScreenMol(int numberOfBytes) {
        // The buffer starts all zero and no molecule is attached yet, so setMol must run before a
        // fingerprint is generated from this constructor.
        fingerprint = new byte[numberOfBytes];
        prim = findPrim(numberOfBytes);
        partialFP = false;
    }

    /**
     * Adds debug info
     * @param debug a &lt;CODE&gt;boolean&lt;/CODE&gt; value
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Generates the fingerprint, and returns it.
     *
     * @param numberOfEdges an &lt;CODE&gt;int&lt;/CODE&gt; value
     * @param numberOfOnes an &lt;CODE&gt;int&lt;/CODE&gt; value
     * @return a &lt;CODE&gt;byte[]&lt;/CODE&gt; value
     */
    public byte[] getFingerprint(int numberOfEdges, int numberOfOnes) {
        // Path and recursive-query bits come before ring bits. Calling again ORs the same bits
        // into the same buffer.
        addPathInfo(numberOfEdges, numberOfOnes);
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);

        if (calculateRings) {
            ringcalculation();
        }
        return fingerprint;
    }
    
    public byte[][] getFingerprints(int numberOfEdges, int numberOfOnes) {
        addPathInfo(numberOfEdges, numberOfOnes);
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);

        // The copy is taken before ringcalculation, so result[0] holds only path and query bits,
        // while result[1] is the live buffer that also holds the ring bits.
        byte[] ringlessFP = new byte[fingerprint.length];
        System.arraycopy(fingerprint, 0, ringlessFP, 0, fingerprint.length);

        if (calculateRings) {
            ringcalculation();
        }
        byte[][] result = new byte[2][];
        result[0] = ringlessFP;
        result[1] = fingerprint;
        return result;
    }

    private void addPathInfo(int numberOfEdges, int numberOfOnes) {
        // Each atom starts its own walk with empty stacks, summa1 = 1 and summa2 = 0. A path of
        // one or more bonds is therefore enumerated once from each of its end atoms.
        int count = graph.getAtomCount();
        for (int i = 0; i < count; i++) {
            usedn_count = 0;
            usedb_count = 0;
            gWalk(graph.getAtom(i), numberOfEdges, numberOfOnes, 1, 0);
        }
    }
    
    private final void addRecursiveFp(MoleculeGraph cg, byte[] fp, int numberOfOnes, int numberOfEdges) {
        // Only Molecule instances carry atom query strings here; any other graph adds no recursive
        // bits.
        if (!(cg instanceof Molecule)) {
            return;
        }
        Molecule cgMol = (Molecule)cg;
        for (int i=0; i<cgMol.getAtomCount(); i++) {
            String querystr = cgMol.getAtom(i).getQueryString();
            if (querystr != null) {
                // parse A_expr
                StringReader sr = new StringReader(querystr);
                SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
                SimpleNode node;
                try {
                    // An atom expression that fails to parse is ignored and adds no bits.
                    node = parser.parseSmartsAtomExpression();
                }
                catch (ParseException e) {
                    node = null;
                }
                if (node != null) {
                    addRecursiveFpFromExpression(node, fp, numberOfOnes, numberOfEdges);
                }
            }
        }
    }
 
    private final void addRecursiveFpFromExpression(SimpleNode node, byte[] fp, 
                                                    int numberOfOnes, int numberOfEdges) {
        // Any node id other than the three handled falls through and adds nothing.
        switch (node.getId()) {
            case 1: // AND expression
                for (int i=0; i<node.jjtGetNumChildren(); i++) {
                    addRecursiveFpFromExpression(node.jjtGetChild(i), 
                                                 fp, numberOfOnes, numberOfEdges);
                }
                break;
            case 2: // OR expression
                addRecursiveFpFromOrExpr(node, fp, numberOfOnes, numberOfEdges);
                break;
            case 8: // recursive expression
                try {
                    MolHandler mh = new MolHandler(node.getValue(), true);
                    // The recursive SMARTS is fingerprinted on its own with the same numberOfOnes
                    // and numberOfEdges, and its bits are OR-ed into fp. A value MolHandler cannot
                    // read is logged and skipped.
                    byte[] recFp = mh.generateFingerprintInBytes(fp.length/4, numberOfOnes, numberOfEdges);
                    BinaryDataUtil.or(fp, recFp);
                }
                catch (MolFormatException e) {
                    LOGGER.throwing(getClass().getName(), "addRecursiveFpFromExpression", e);
                }
                break;
        }
    }
    
    private void addRecursiveFpFromOrExpr(SimpleNode node, byte[] fp, int numberOfOnes, int numberOfEdges) {
        // must exclude other expressions (e.g. NOT inside the recursives)
        for (int i=0; i<node.jjtGetNumChildren(); i++) {
            SimpleNode child = node.jjtGetChild(i);
            if (child.getId() != 8) {
                return;
            }
        }
        
        byte[] childFp = new byte[fp.length];
        // Starting from all ones makes the AND neutral; if any child fails to parse, nothing is
        // added.
        Arrays.fill(childFp, (byte)0xFF);
        for (int i=0; i<node.jjtGetNumChildren(); i++) {
            SimpleNode child = node.jjtGetChild(i);
            try {
                MolHandler mh = new MolHandler(child.getValue(), true);
                byte[] recFp = mh.generateFingerprintInBytes(fp.length/4, numberOfOnes, numberOfEdges);
                BinaryDataUtil.and(childFp, recFp);
            }
            catch (MolFormatException e) {
                LOGGER.throwing(getClass().getName(), "addRecursiveFpFromOrExpr", e);
                return;
            }
        }
        
        // Only bits that every recursive alternative sets reach fp.
        BinaryDataUtil.or(fp, childFp);
    }

    private final void gWalk(MolAtom node, int edgeno, int numberOfOnes, long summa1, long summa2) {
        // The atom is pushed before any check and popped at the end, so rejected atoms still leave
        // the stack balanced.
        usedn[usedn_count++] = node;
        if (debug) {
            printDebug();
        }
        // A rejected atom ends the path here, and nothing beyond it is walked. Atoms are rejected
        // for an atomic number outside 1–108, for an incoming bond of a type outside 1–4, or for
        // being hydrogen when ignoreH is set.
        if (useNode(node, usedb_count > 0 ? usedb[usedb_count - 1] : null, ignoreH)) {
            // Bonds are never reused, but an atom can be reached again through a ring bond. Such a
            // path ends here without setting bits, so ring closures add no path bits.
            if (!recurrency(usedn, usedn_count)) {
                // In partial mode only paths ending at a selected atom set bits. The walk still
                // continues through unselected atoms, so longer paths can end at selected ones.
                boolean setbit = (!partialFP || atomSet.get(graph.indexOf(node)));
                if (setbit) {
                    // summa1 is rebuilt from the whole path each time rather than extended from
                    // the caller's value.
                    summa1 = calcSumm1(usedn, usedn_count, usedb, usedb_count, debugFP);
                    setBit(summa1, fingerprint, prim);
                }
                // Branch-pair bits need numberOfOnes ≥ 2 and at least two remaining edges;
                // calcBranchingType1 itself returns early for a one-atom path.
                if (setbit && numberOfOnes > 1 && edgeno > 1) {
                    calcBranchingType1(summa1, usedn, usedn_count, usedb, usedb_count, fingerprint,
                                       prim, ignoreH, debugFP);
                }
                if (numberOfOnes > 2) {
                    // summa2 is extended even when setbit is false, because deeper paths inherit
                    // it.
                    summa2 = calcSumm2(summa2);
                    if (setbit) {
                        setBit(summa2, fingerprint, prim);
                    }
                }
                if (setbit && numberOfOnes > 3) {
                    // The summa1 and summa2 bits already count as two, so generateMoreBit receives
                    // numberOfOnes − 2; e.g. numberOfOnes = 5 asks for 3 more.
                    generateMoreBit(numberOfOnes - 2, summa1, summa2);
                }
                // edgeno is the number of bonds the path may still gain, and each step passes
                // edgeno − 1, so numberOfEdges = 0 fingerprints single atoms only.
                if (edgeno > 0) {
                    int count = node.getBondCount();
                    for (int i = 0; i < count; ++i) {
                        MolBond bond = node.getBond(i);
                        if (!contains(bond)) {
                            gWalk(node, edgeno, numberOfOnes, summa1, summa2, bond);
                        }
                    }
                }
            }
        }
        usedn_count--;
    }

    /* Steps along the given bond to its other atom, following the filter's aromaticity logic. */
    private void gWalk(MolAtom node, int edgeno, int numberOfOnes, long summa1,
                             long summa2, MolBond bond) {
        // When the filter rejects the neighbour, nothing beyond this bond is walked.
        MolAtom nextnode = bond.getOtherAtom(node);
        if (filter == null || filter.isCompatible(nextnode, usedn, usedn_count)) {
            int logarom = calcLogArom(node, bond, nextnode);
            switch (logarom) {
                case AROM_ORIG: {
                    gWalk(bond, nextnode, edgeno, numberOfOnes, summa1, summa2);
                    break;
                }
                case AROM_ANY: {
                    gWalk(bond, 4, bond.getType(), nextnode, edgeno,
                          numberOfOnes, summa1, summa2);
                    break;
                }
                case AROM_SAME: {
                    handleAromSame(edgeno, numberOfOnes, summa1, summa2, bond, nextnode);
                    break;
                }
                case AROM_IMPLIES_AROM: {
                    handleAromImpliesArom(edgeno, numberOfOnes, summa1, summa2, bond, nextnode);
                    break;
                }
                case NONAROM_IMPLIES_NONAROM: {
                    handleNonaromImpliesNonarom(edgeno, numberOfOnes, summa1, summa2, bond, nextnode);
                    break;
                }
            }
        }
    }

    private void handleNonaromImpliesNonarom(int edgeno, int numberOfOnes, long summa1, long summa2,
                                             MolBond bond, MolAtom nextnode) {
        // pbond is the bond that led to node; a set sequence of 63 on it means it is currently
        // being walked in its aromatic alternative.
        MolBond pbond = usedb[usedb_count-1];
        // When the previous bond is walked as aromatic, this bond is tried both as aromatic and as
        // stored; otherwise only its stored type is used.
        if (pbond.getSetSeq() == 63) {
            gWalk(bond,
                  4,
                  bond.getType(),
                  nextnode, edgeno, numberOfOnes, summa1, summa2);
        } else {
            gWalk(bond, nextnode, edgeno, numberOfOnes, summa1, summa2);
        }
    }

    private void handleAromImpliesArom(int edgeno, int numberOfOnes, long summa1, long summa2,
                                       MolBond bond, MolAtom nextnode) {
        // When the previous bond is walked as aromatic, this bond is forced to type 4 and marked
        // 63 for the walk, then its type and set sequence are restored. Otherwise both
        // alternatives are tried.
        MolBond pbond = usedb[usedb_count-1];
        if (pbond.getSetSeq() == 63) {
            int type = bond.getType();
            int set = bond.getSetSeq();
            mySetType(bond, 4);
            bond.setSetSeq(63);
            gWalk(bond, nextnode, edgeno, numberOfOnes, summa1, summa2);
            mySetType(bond,type);
            bond.setSetSeq(set);
        } else {
            gWalk(bond,
                  4,
                  bond.getType(),
                  nextnode, edgeno, numberOfOnes, summa1, summa2);
        }
    }

    private void handleAromSame(int edgeno, int numberOfOnes, long summa1, long summa2,
                                MolBond bond, MolAtom nextnode) {
        // type = -1 records that the bond was not changed and needs no restore.
        MolBond pbond = usedb[usedb_count-1];
        int type = -1;
        int set = -1;
        // Only when the previous bond is walked as aromatic is this bond forced aromatic;
        // otherwise it is walked as stored.
        if (pbond.getSetSeq() == 63) {
            type = bond.getType();
            set = bond.getSetSeq();
            mySetType(bond, 4);
            bond.setSetSeq(63);
        }
        gWalk(bond, nextnode, edgeno, numberOfOnes, summa1, summa2);
        if (type != -1) {
            mySetType(bond, type);
            bond.setSetSeq(set);
        }
    }

    private int calcLogArom(MolAtom node, MolBond bond, MolAtom nextnode) {
        int logarom = AROM_ORIG;
        if (filter != null) {
            // With only the start atom on the path there is no previous bond to compare, so only
            // the ambiguous-bond check applies.
            if (usedn_count < 2) {
                logarom = filter.isAmbiguousAromaticBond(bond) ? AROM_ANY : AROM_ORIG;
            } else {
                logarom = filter.getLogicalAromaticity(usedn[usedn_count - 2],
                                                       node, nextnode,
                                                       usedb[usedb_count - 1],
                                                       bond);
            }
        }
        printLogArom(logarom);
        return logarom;
    }

    private void printLogArom(int logarom) {
        if (debug) {
            System.err.println("usedn_count: " + usedn_count + "  logarom: " + logarom);
        }
    }

    private void printDebug() {
        System.err.println();
        for (int i = 0; i < usedn_count; ++i) {
            // Prints 1-based atom indices within each atom's parent, then the bond types along the
            // path.
            System.err.print(usedn[i].getParent().indexOf(usedn[i]) + 1 + " ");
        }
        System.err.println();
        for (int i = 0; i < usedb_count; i++) {
            System.err.print(usedb[i].getType() + " ");
        }
        System.err.println();
    }

    private static final void mySetType(MolBond bond, int type) {
        // Overwrites the low three bits of the flags with type and keeps all other flag bits, e.g.
        // flags 0b1010_0010 with type 4 become 0b1010_0100.
        int flags = bond.getFlags();
        bond.setFlags(((flags & ~7) | (type & 7)));
    }

    private final void gWalk(MolBond bond, int type1, int type2, MolAtom node,
                             int edgeno, int bitnb, long summa1, long summa2) {
        // The bond is walked twice: first as type1 with marker 63, then as type2 with its original
        // set sequence. It ends as type2, and every caller passes the stored type as type2, so the
        // bond ends unchanged.
        usedb[usedb_count++] = bond;
        int set = bond.getSetSeq();
        mySetType(bond, type1);
        bond.setSetSeq(63);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        mySetType(bond, type2);
        bond.setSetSeq(set);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        usedb_count--;
    }

    private final void gWalk(MolBond edge, MolAtom node, int edgeno,
                             int bitnb, long summa1, long summa2) {
        // Pushes the bond, walks with one fewer edge allowed, then pops it so sibling branches see
        // the same path.
        usedb[usedb_count++] = edge;
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        usedb_count--;
    }

    private final boolean contains(MolBond edge) {
        // Identity scan over the current path's bonds, linear in path length.
        for (int x = 0; x < usedb_count; ++x) {
            if (usedb[x] == edge) {
                return true;
            }
        }
        return false;
    }

    private static final int findPrim(int q) {
        // The table and the fallback both give the largest prime below 8·q, e.g. q = 3 gives 24 →
        // 23 and q = 128 gives 1024 → 1021. For q below 1 the loop never runs and 2 is returned.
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
                // The decrement runs before the first test, so p itself is never returned even
                // when it is prime.
                while (--p > 2) {
                    boolean pr = true;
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
                return 2;
        }
    }

    public int retPrim() {
        return prim;
    }

    /**
     * sets the molecule
     */
    public void setMol(Molecule m) {
        // Only the buffer is reset; rings, filter and partial-atom settings stay, so setRings must
        // be called again for a molecule with different rings.
        expandSGroupsAndSet(m);
        byte[] b = new byte[fingerprint.length];
        fingerprint = b;
    }

    public void setRings(int[][] nr, int[][] ar) {
        // nr holds non-aromatic rings and ar aromatic ones as indices into mol. Consecutive
        // entries, and the last with the first, must be bonded, because ring hashing looks up
        // those bonds.
        nonaromrings = nr;
        aromrings = ar;
    }

    public void setPathFilter(PathFilter filter) {
        this.filter = filter;
    }

    private static final long calcSumm1(MolAtom[] usedn, int usedn_count, MolBond[] usedb, int usedb_count, boolean debugFP) {
        long sum = 0;
        if (debugFP) {
            SelectionMolecule s = new SelectionMolecule();
            for (int i = 0; i < usedn_count; ++i) {
                if (!s.contains(usedn[i])) {
                    s.add(usedn[i]);
                }
            }
            for (int i = 0; i < usedb_count; i++) {
                if (!s.contains(usedb[i])) {
                    s.add(usedb[i]);
                }
            }
            Molecule m = new Molecule();
            s.clonecopy(m);
            System.err.print(exportMol(m) + " summ1 ");
        }
        int nSize = usedn_count >= MAX_CHAIN_LENGTH ? MAX_CHAIN_LENGTH - 1 : usedn_count;
        for (int i = 0; i < nSize; i++) {
            MolAtom a = usedn[i];
            // Weights mirror around the middle, so a path and its reverse get the same sum: for
            // three atoms the positions are 0, 1, 0, and for two bonds they are 0, 0.
            int pos = i < (nSize + 1) / 2 ? i : nSize - 1 - i;
            int number = a.getAtno();
            // RND1[pos] * FACTOR[number] is an int product, so it wraps at 32 bits before it is
            // added to the long sum.
            sum += RND1[pos] * FACTOR[number];
        }
        int bSize = usedb_count > MAX_CHAIN_LENGTH ? MAX_CHAIN_LENGTH : usedb_count;
        for (int i = 0; i < bSize; i++) {
            MolBond b = usedb[i];
            int pos = i < (bSize + 1) / 2 ? i : bSize - 1 - i;
            int t = b.getType();
            sum += RND1[pos] * BONDFACTOR[t];
        }
        return sum;
    }

    private final long calcSumm2(long sum2) {
        // Only the newest atom and the newest bond are added, weighted by their path position in
        // RND. Unlike summa1, the result depends on direction: the path A–B started from A and
        // from B generally gives different values.
        int nSizeMinusOne = (usedn_count - 1) >= MAX_CHAIN_LENGTH ? MAX_CHAIN_LENGTH - 1 : usedn_count - 1;
        MolAtom atom = usedn[nSizeMinusOne];
        int number = atom.getAtno();
        // Out-of-table atomic numbers use index 0, whose factor is 1.
        number = number >= ELEMENT_COUNT ? 0 : number;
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
     * Sets bits for each pair of branches at the last atom of the path,
     * excluding the branch leading back to the previous atom.
     */
    private static final void calcBranchingType1(long sum1, MolAtom[] usedn, int usedn_count,
                                                 MolBond[] usedb, int usedb_count,
                                                 byte[] fingerprint, int prim, boolean ignoreH,
                                                 boolean debugFP) {
        // A one-atom path has no previous atom and so no branch to describe.
        if (usedn_count - 2 < 0) {
            return;
        }
        MolAtom center = usedn[usedn_count - 1];
        int l = center.getBondCount();
        MolAtom prev = usedn[usedn_count - 2];
        int prevNodeIdx = -1;
        for (int i = 0; i < l; i++) {
            // Finds which bond slot of center leads back to prev, so that neighbour can be left
            // out of the pairs.
            if (center.getLigand(i) == prev) {
                prevNodeIdx = i;
                break;
            }
        }
        if (prevNodeIdx < 0) {
            return;
        }
        if (usedn_count == 2) {
            // For a two-atom path the path hash is replaced by 1, so the bit depends only on the
            // local atoms and bonds.
            sum1 = 1;
        }
        SelectionMolecule s = null;
        if (debugFP) {
            s = new SelectionMolecule();
            for (int i = 0; i < usedn_count; ++i) {
                if (!s.contains(usedn[i])) {
                    s.add(usedn[i]);
                }
            }
            for (int i = 0; i < usedb_count; i++) {
                if (!s.contains(usedb[i])) {
                    s.add(usedb[i]);
                }
            }
        }
        int atno0 = center.getAtno();
        atno0 = atno0 >= ELEMENT_COUNT ? 0 : atno0;
        int atno3 = prev.getAtno();
        atno3 = atno3 >= ELEMENT_COUNT ? 0 : atno3;
        int bond3 = usedb[usedb_count - 1].getType();
        long fixedFactor = sum1 *
                BRANCH_THREE *
                FACTOR[atno0] * FACTOR[atno3] *
                BONDFACTOR[bond3];
        // Neighbours are visited from just after prev in bond order, wrapping around, and each
        // unordered pair of the other neighbours that pass useNode sets one bit. E.g. with four
        // bonds and prev at index 1 the order is 2, 3, 0 and the pairs are (2,3), (2,0) and (3,0).
        for (int i = 1; i < l; i++) {
            int idx1 = (i + prevNodeIdx) % l;
            MolAtom node1 = center.getLigand(idx1);
            int atno1 = node1.getAtno();
            atno1 = atno1 >= ELEMENT_COUNT ? 0 : atno1;
            MolBond bond1 = center.getBond(idx1);
            int bondType1 = bond1.getType();
            if(useNode(node1, bond1, ignoreH)){
                for (int j = i + 1; j < l; j++) {
                    int idx2 = (j + prevNodeIdx) % l;
                    MolAtom node2 = center.getLigand(idx2);
                    int atno2 = node2.getAtno();
                    atno2 = atno2 >= ELEMENT_COUNT ? 0 : atno2;
                    MolBond bond2 = center.getBond(idx2);
                    if(useNode(node2, bond2, ignoreH)){
                        int bondType2 = bond2.getType();
                        // The product is commutative, so swapping the two branches gives the same
                        // value.
                        long summa1 = fixedFactor *
                            FACTOR[atno1] *
                            FACTOR[atno2] *
                            BONDFACTOR[bondType1] *
                            BONDFACTOR[bondType2];
                        if (debugFP) {
                            boolean b2 = false;
                            boolean b1 = false;
                            boolean n2 = false;
                            boolean n1 = false;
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
                            // undo the additions
                            if (n1) {
                                s.removeAtom(node1);
                            }
                            if (n2) {
                                s.removeAtom(node2);
                            }
                            if (b1) {
                                s.removeBond(bond1);
                            }
                            if (b2) {
                                s.removeBond(bond2);
                            }
                        }
                        setBit(summa1, fingerprint, prim);
                    }
                }
            }
        }
    }

    private static boolean useNode(MolAtom node, MolBond bond, boolean ignoreH){
        // An atom counts if checkAny accepts it with its incoming bond and it is not hydrogen
        // while ignoreH is set.
        return checkAny(node, bond) && (!ignoreH || node.getAtno()!= 1);
    }


    private static boolean recurrency(MolAtom[] nodelist, int l) {
        // Only the newest atom is compared with the earlier ones, which is enough because each
        // shorter prefix was checked when its last atom was pushed.
        MolAtom r = nodelist[l - 1];
        for (int i = l - 2; i >= 0; --i) {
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
        // The sum1 chain sets (n + 1) / 2 bits and the sum2 chain sets n / 2. Each chain starts
        // with its seed, which gWalk has already set, so n = 3 repeats the summa1 bit, adds one
        // bit from randq1(summa1), and repeats the summa2 bit.
        if (numberOfOnes > 0) {
            long random = sum1;
            long random2 = sum2;
            for (int i = 0; i < (numberOfOnes + 1) / 2; i++) {
                setBit(random, fingerprint, prim);
                random = randq1(random);
            }
            for (int i = 0; i < numberOfOnes / 2; i++) {
                setBit(random2, fingerprint, prim);
                random2 = randq1(random2);
            }
        }
    }

    private final static void setBit(long b, byte[] fp, int l) {
        // % on a negative long gives a remainder in (−l, 0], so the abs calls bring it into [0,
        // l). Bits are numbered from the most significant end of each byte, e.g. remain 10 sets
        // mask 0x20 in fp[1].
        int remain = ScreenMol.abs((int) ScreenMol.abs(b % l));
        fp[remain / 8] |= 1 << (7 - remain % 8);
    }

    private static final int AROMATIC = 4;

    final void ringcalculation() {
        // Without both ring lists nothing is added, as happens when the static methods skip the
        // ring search.
        if ((aromrings == null) || (nonaromrings == null)) {
            return;
        }
        for (int[] ring : aromrings) {
            // Aromatic ring content bits require every ring bond to be of type 4 and every atom
            // number to be below 109; any topology-excluded atom suppresses the size bit.
            boolean skip = isRingSkipped(ring, new int[] {AROMATIC});
            boolean skipTopology = isRingTopologySkipped(ring);
            boolean setbit = doesRingContainSelectedAtom(ring);
            if(setbit && !skip) {
                int aromaticityMultiplier = AROMRING;
                long sum = getRingCheckSum(ring, aromaticityMultiplier);
                printDebugInfo(ring, " aromR ");
                setBit(sum, fingerprint, prim);
            }
            if (debugFP) {
                System.err.print("ring_l " + ring.length + " ");
            }
            if(setbit && !skipTopology) {
                // The size bit depends only on ring length, e.g. a 6-ring uses POS[4] = 17, so
                // equal-sized rings share it whatever their atoms. The multiplication is done in
                // int and can wrap for the larger ring sizes.
                setBit(444853 * POS[ring.length - 2], fingerprint, prim);
            }
        }

        // Aliphatic rings are skipped in partial mode when no ring atom is selected.
        for (int[] ring : nonaromrings) {
            // Non-aromatic ring bonds may be of any type from 1 to 4.
            boolean skip = isRingSkipped(ring, new int[] {1, 2, 3, 4});
            boolean skipTopology = isRingTopologySkipped(ring);
            boolean setbit = doesRingContainSelectedAtom(ring);
            if(setbit && !skip) {
                int aromaticityMultiplier = NONAROMRING;
                long sum = getRingCheckSum(ring, aromaticityMultiplier);
                printDebugInfo(ring, " aliphR ");
                setBit(sum, fingerprint, prim);
            }
            if (debugFP) {
                System.err.print("ring_l " + ring.length + " ");
            }
            if(setbit && !skipTopology) {
                // Aromatic and non-aromatic rings of the same length set the same size bit.
                setBit(444853 * POS[ring.length - 2], fingerprint, prim);
            }
        }
    }

    private void printDebugInfo(int[] ring, String debugStr) {
        if (debugFP) {
            SelectionMolecule selectedPart = new SelectionMolecule();
            for (int j = 0; j < ring.length; j++) {
                // Each ring atom is selected together with the bond to its predecessor, so the
                // exported SMILES shows the closed ring.
                MolAtom atom = mol.getAtom(ring[j]);
                selectedPart.add(atom);
                int p = (j == 0 ? ring.length - 1 : j - 1);
                MolAtom atom2 = mol.getAtom(ring[p]);
                selectedPart.add(atom.getBondTo(atom2));
            }
            Molecule m = new Molecule();
            selectedPart.clonecopy(m);
            System.err.print(exportMol(m) + debugStr);
        }
    }

    private long getRingCheckSum(int[] ring, long aromaticityMultiplier) {
        long sum = 1;
        // Each atom is paired with the bond to its predecessor, the first atom with the last, so
        // every ring bond is counted once and the product does not depend on start or direction.
        // E.g. a three-carbon ring of single bonds gives 43³ × 673 = 53,508,211, which with prim
        // 1021 sets bit 664.
        for (int j = 0; j < ring.length; j++) {
            int p = (j == 0 ? ring.length - 1 : j - 1);
            int ringAtomIdx = ring[j];
            MolAtom atom = mol.getAtom(ringAtomIdx);
            int number = atom.getAtno();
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
     * Checks if the ring contains at least one substructure search ('focused smiles') atom
     * and thus it should be added to the fingerprint.
     */
    private boolean doesRingContainSelectedAtom(int[] ring) {
        if (!partialFP) { // if fingerprint is full, add all rings
            return true;
        } else {
            // otherwise iterate ring atoms and look for a matching (interesting) atom
            for (int ringAtomIdx : ring) {
                if (atomSet.get(ringAtomIdx)) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isRingTopologySkipped(int[] ring){
        for (int ringAtomInd: ring) {
            if (isTopologyExclusion(mol.getAtom(ringAtomInd))) {
                return true;
            }
        }
        return false;
    }

    private boolean isRingSkipped(int[] ring, int[] supportedBondTypes) {
        for (int ringArrayInd = 0; ringArrayInd < ring.length; ringArrayInd++) {
            int ringAtomInd = ring[ringArrayInd];
            if (mol.getAtom(ringAtomInd).getAtno() >= ELEMENT_COUNT) {
                return true;
            }
            // Wrapping to index 0 checks the closing bond from the last atom back to the first.
            int nextRingAtomInd = ring[(ringArrayInd + 1)%ring.length];
            MolBond bondToNextRingAtom = mol.getAtom(ringAtomInd).getBondTo(mol.getAtom(nextRingAtomInd));
            if (!Ints.contains(supportedBondTypes, bondToNextRingAtom.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * linear congruential generator
     **/

    static final long randq1(long seed) {
        // Computed in long arithmetic, so unlike the int tables it wraps only at 64 bits.
        return (1664525 * seed + 1013904223);
    }

    static final boolean checkAny(MolAtom atom, MolBond bond) {
        int atno = atom.getAtno();
        // Accepts atomic numbers 1 to 108 with no incoming bond (a path start) or an incoming bond
        // of type 1 to 4.
        if (atno < ELEMENT_COUNT && atno >= 1) {
            if (bond == null) {
                return true;
            } else {
                int bondtype = bond.getType();
                if (bondtype <= 4 && bondtype >= 1) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    static final boolean isTopologyExclusion(MolAtom a) {
        int atno = a.getAtno();
        // Atomic number 134 always removes a ring from the size bit.
        if (atno == 134) {
            return true;
        }
        if (atno == 136) { // excluded only for non-atomic homology aliases
            // For 136 the alias string decides: homology aliases that are not atomic homologies
            // exclude the ring.
            String aliasStr = a.getAliasstr();
            boolean hom = HomologyUtil.isHomology(aliasStr) &&
                !HomologyUtil.isAtomicHomology(aliasStr);
            if (hom) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Generates a fingerprint for the given molecule.
     *
     * @param m a &lt;CODE&gt;Molecule&lt;/CODE&gt; value
     * @param numberOfBytes an &lt;CODE&gt;int&lt;/CODE&gt; value
     * @param numberOfEdges an &lt;CODE&gt;int&lt;/CODE&gt; value
     * @param numberOfOnes an &lt;CODE&gt;int&lt;/CODE&gt; value
     * @return a byte[] array
     */
    public static byte[] fingerprint(Molecule m, int numberOfBytes, int numberOfEdges,
                                     int numberOfOnes, int aromatization, boolean calcWithRings) {
        // The path walk runs only in getFingerprint, after aromatize has been applied to the
        // molecule.
        ScreenMol screen = new ScreenMol(m, numberOfBytes);
        // Modes 1 and 2 force the ring search regardless of calcWithRings; any other value leaves
        // the molecule unaromatized.
        if (aromatization == 1) {
            m.aromatize(1);
            calcWithRings = true;
        } else if (aromatization == 2) {
            m.aromatize(2);
            calcWithRings = true;
        }
        if (calcWithRings) {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(m);
            allRingsSearcher.startRingSearch(MAX_RING_SIZE_FOR_FP, false, 0);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
            // r[0] becomes the aromatic ring list and r[1] the non-aromatic one.
            screen.setRings(r[1], r[0]);
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }
    
    /**
     * Generates a substructure search ('focused smiles') fingerprint for a molecule. Atoms are specified by the
     * parameter &lt;b&gt;aidxs&lt;/b&gt; and the fingerprint size is provided by the &lt;b&gt;numberOfBytes&lt;/b&gt; parameter.
     *
     * @param m a {@link beldetia.struc.Molecule} object
     * @param aidxs atom indices to be searched defined by an &lt;CODE&gt;int&lt;/CODE&gt; array.
     * @param numberOfBytes fingerprint size in bytes
     * @param numberOfEdges an &lt;CODE&gt;int&lt;/CODE&gt; value
     * @param numberOfOnes an &lt;CODE&gt;int&lt;/CODE&gt; value
     * @return a byte[] array
     */
    public static byte[] fingerprint(Molecule m, int[] aidxs, int numberOfBytes, int numberOfEdges,
                                     int numberOfOnes, int aromatization, boolean calcWithRings) {
        // Same sequence as the full version, but path bits come only from paths ending at listed
        // atoms, and ring bits only from rings containing one.
        ScreenMol screen = new ScreenMol(m, numberOfBytes, aidxs);
        if (aromatization == 1) {
            m.aromatize(1);
            calcWithRings = true;
        } else if (aromatization == 2) {
            m.aromatize(2);
            calcWithRings = true;
        }
        if (calcWithRings) {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(m);
            allRingsSearcher.startRingSearch(MAX_RING_SIZE_FOR_FP, false, 0);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
            screen.setRings(r[1], r[0]);
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }

    private final MoleculeGraph getRootIfNeeded(MoleculeGraph mol) {
        // Every Molecule first goes through MulticenterTransform.transformWithoutRestore; after
        // that an RgMolecule is replaced by its root.
        if(mol instanceof Molecule){
            MulticenterTransform.transformWithoutRestore((Molecule)mol);
        }
        if (mol instanceof RgMolecule) {
            return ((RgMolecule) mol).getRoot();
        }
        return mol;
    }
    
    private static String exportMol(Molecule m) {
        try {
            // Reached only from debug output; an export failure becomes an
            // IllegalArgumentException.
            return MolExporter.exportToFormat(m, "smiles");
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
