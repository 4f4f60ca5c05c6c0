/*
 * Builds a fixed 16-byte screening descriptor for a molecule, used to rule out targets before a
 * full substructure search. generateDescriptor first disables valence checking and transforms
 * multicenters, and in query mode takes the R-group root. It then fills the bytes in order:
 * atom-type presence over all atoms and over ring atoms, positive and negative charge presence,
 * isotope presence and radical presence. Two capped ring counts and eight bytes of paired 4-bit
 * atom counts follow. Every presence byte is an OR of getAtomBitMask results, and ring membership
 * comes from one RingMembershipUtil looked up by atom position. Where a classification is UNKNOWN,
 * target mode sets the bits or counts and query mode does not, so uncertainty only widens what a
 * target appears to contain.
 */
package beldetia.sss.screen.composite;

import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.sss.util.RingMembershipUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.AtomTypeClassifier;

public class CompositeScreenGenerator {

    private static final int ATOMTYPE_EXIST_BYTE_COUNT = 2;
    private static final int CHARGE_EXIST_BYTE_COUNT = 2;
    private static final int ISOTOPE_EXIST_BYTE_COUNT = 1;
    private static final int RADICAL_EXIST_BYTE_COUNT = 1;
    /**
     * Presence bytes total 2+2+1+1 = 6, at offsets 0 to 5; accept requires every query bit in
     * these bytes to be set in the target too.
     */
    static final int FP_BYTE_COUNT =
            ATOMTYPE_EXIST_BYTE_COUNT +
                    CHARGE_EXIST_BYTE_COUNT +
                    ISOTOPE_EXIST_BYTE_COUNT +
                    RADICAL_EXIST_BYTE_COUNT;
    // Number of bytes used for counts of ring atoms and ring atoms with at least three ring bonds
    private static final int RING_INFO_STAT_BYTE_COUNT = 2;

    // Atom count statistics computed by AtomStatCalculator
    private static final boolean INCLUDE_ATOMSTAT = true;
    static final int ATOMSTAT_COUNT = INCLUDE_ATOMSTAT ? 8 : 0;
    /**
     * STAT_BYTE_COUNT is 2 + 8 = 10, so LENGTH_IN_BYTES is 16, with ring counts at offsets 6-7 and
     * packed atom counts at offsets 8-15.
     */
    static final int STAT_BYTE_COUNT = RING_INFO_STAT_BYTE_COUNT + ATOMSTAT_COUNT;
    /**
     * Length of the descriptor produced by {@link CompositeScreenGenerator#generateDescriptor(Molecule, boolean,
     * ScreenOptions)}. Note that this value should not change as it would render the old descriptor data incompatible.
     */
    public static final int LENGTH_IN_BYTES = FP_BYTE_COUNT + STAT_BYTE_COUNT;

    /**
     * Each type mask also carries the bits of its broader classes: N is 0x23 (bit 5 plus hetero
     * 0x03), O is 0x43, S is 0x13, halogen is 0x0B and metal is 0x07, while carbon is 0x81, heavy
     * plus bit 7. A query nitrogen therefore needs the target byte to hold bits 5, 1 and 0.
     */
    private static final byte HEAVY_ATOM_BITMASK = (byte) 0b1 << 0;
    private static final byte HETERO_BITMASK = (byte) 0b1 << 1 | HEAVY_ATOM_BITMASK;
    private static final byte METAL_BITMASK = (byte) 0b1 << 2 | HETERO_BITMASK;
    private static final byte HALOGEN_BITMASK = (byte) 0b1 << 3 | HETERO_BITMASK;
    private static final byte S_BITMASK = (byte) 0b1 << 4 | HETERO_BITMASK;
    private static final byte N_BITMASK = (byte) 0b1 << 5 | HETERO_BITMASK;
    private static final byte O_BITMASK = (byte) 0b1 << 6 | HETERO_BITMASK;
    /**
     * The outer cast is required because 0x81 is 129, outside byte range, so the value is stored
     * as -127; in the lines above the cast applies only to the literal before the shift.
     */
    private static final byte C_BITMASK = (byte) (0b1 << 7 | HEAVY_ATOM_BITMASK);
    // Must be used with heavy atom bit mask! Hydrogen itself is heavy atom if isotope.
    private static final byte H_BITMASK_FOR_ISOTOPE = (byte) 0b1 << 2;

    /**
     * screenOptions is read only when queryMode is true, so target calls may pass null. The
     * molecule is changed during the call and restored afterwards, with valence checking
     * re-enabled under default options whatever its earlier setting.
     */
    static byte[] generateDescriptor(Molecule mol, boolean queryMode, ScreenOptions screenOptions) {
        byte[] data = new byte[LENGTH_IN_BYTES];
        int pos = 0;

        mol.setValenceCheckEnabled(false);
        MulticenterTransform mct = new MulticenterTransform();
        // Atoms are read only after the multicenter transform, and restoreMulticenters at the end
        // must be called on this same mct instance.
        mct.transformMulticenters(mol);

        // taking the root if queryMode and rgraph
        Molecule correctedMol = takeMustFragmentForQuery(mol, queryMode);
        MolAtom[] atoms = correctedMol.getAtomArray();
        // One ringInfo serves the cyclic-type byte and both ring statistics, and each lookup uses
        // the atom's index in atoms.
        RingMembershipUtil ringInfo = new RingMembershipUtil(correctedMol, true, queryMode);

        // Indicates which atom types are present in the molecule, e.g. halogen bits are set if mol contains halogen atom
        data[pos] = getTotalAtomBits(atoms, queryMode);
        // Indicates which atom types are present as ring atoms
        data[pos + 1] = getCyclicAtomBits(atoms, queryMode, ringInfo);
        pos += ATOMTYPE_EXIST_BYTE_COUNT;

        // An IGNORE option leaves the query byte at zero, and a zero query byte passes the subset
        // test against any target.
        boolean ignoreChargeBits =
                queryMode && screenOptions.getChargeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        // Indicates which atom types has negative or positive charges
        if (!ignoreChargeBits) {
            data[pos] = getPosChargeBits(atoms, queryMode);
            data[pos + 1] = getNegChargeBits(atoms, queryMode);
        }
        pos += CHARGE_EXIST_BYTE_COUNT;

        boolean ignoreIsotopeBits =
                queryMode && screenOptions.getIsotopeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        // Indicates if heavy atom, hydrogen (heavy if isotope) or other atom has isotope
        if (!ignoreIsotopeBits) {
            data[pos] = getIsotopeBits(atoms, queryMode);
        }
        pos += ISOTOPE_EXIST_BYTE_COUNT;

        boolean ignoreRadicalBits =
                queryMode && screenOptions.getRadicalMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        // Indicates if atom type has radical
        if (!ignoreRadicalBits) {
            data[pos] = getRadicalBits(atoms, queryMode);
        }
        pos += RADICAL_EXIST_BYTE_COUNT;

        // Numbers of ring atoms and ring atoms with at least three ring bonds, one byte each (capped at 127)
        computeRingStat(atoms, ringInfo, queryMode, data, pos);
        pos += RING_INFO_STAT_BYTE_COUNT;

        if (INCLUDE_ATOMSTAT) {
            // Atom counts stored as pairs of 4-bit values (capped at 15)
            computeAtomCountStat(atoms, ringInfo, queryMode, data, pos);
        }

        // Teardown runs in reverse order of setup: multicenters are restored first, then valence
        // checking is switched back on.
        mct.restoreMulticenters(mol);
        mol.setValenceCheckEnabled(true);
        mol.setValenceCheckOptions(ValenceCheckOptions.DEFAULT);
        return data;
    }

    /**
     * Packs each row's counts two per byte into consecutive bytes from pos. With pos at 8 in a
     * 16-byte array, all rows together may supply at most 16 counts.
     */
    private static void computeAtomCountStat(MolAtom[] atoms, RingMembershipUtil ringInfo, boolean queryMode,
            byte[] data, int pos) {
        int[][] atomCounts = AtomStatCalculator.calculate(atoms, ringInfo, queryMode);

        for (int[] atomCountsRow : atomCounts) {
            for (int intInd = 0; intInd < atomCountsRow.length - 1; intInd += 2) {
                data[pos++] = mergeInts(atomCountsRow[intInd], atomCountsRow[intInd + 1]);
            }
        }
    }

    /**
     * Caps each value at 15 and puts i in the high nibble and j in the low one. For example, i=3
     * and j=20 give 0x3F, and i=j=15 give 0xFF, stored as -1, which accept reads back correctly by
     * masking.
     */
    private static byte mergeInts(int i, int j) {
        byte b1 = i > 15 ? (byte) 15 : (byte) i;
        byte b2 = j > 15 ? (byte) 15 : (byte) j;
        return (byte) ((b1 << 4) + b2);
    }

    private static Molecule takeMustFragmentForQuery(Molecule mol, boolean queryMode) {
        // In query mode an RgMolecule is reduced to its root, so atoms of R-group definitions add
        // no bits or counts to the query.
        return queryMode && mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
    }

    private static byte getTotalAtomBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;

        for (MolAtom atom : atoms) {
            value |= getAtomBitMask(atom, queryMode);
        }

        return value;
    }

    private static byte getCyclicAtomBits(MolAtom[] atoms, boolean queryMode, RingMembershipUtil ringInfo) {
        byte value = 0;
        // iterate using index because of ringInfo:
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            TernaryBoolean tb = ringInfo.isRingAtom(atom, i);
            // Undecided ring membership sets bits for targets only.
            if (tb == TernaryBoolean.TRUE ||
                    (tb == TernaryBoolean.UNKNOWN && !queryMode)) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }

        return value;
    }

    private static byte getPosChargeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;

        for (MolAtom atom : atoms) {
            if (atom.getCharge() > 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }

        return value;
    }

    private static byte getNegChargeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;

        for (MolAtom atom : atoms) {
            if (atom.getCharge() < 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }

        return value;
    }

    private static byte getIsotopeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;

        for (MolAtom atom : atoms) {
            // Any nonzero mass number marks the atom as an isotope.
            if (atom.getMassno() != 0) {
                TernaryBoolean tb = AtomTypeClassifier.isHydrogen(atom);
                if (tb == TernaryBoolean.TRUE ||
                        (tb == TernaryBoolean.UNKNOWN && !queryMode)) {
                    // Bit 2 here is also the metal bit, so a hydrogen isotope and a metal isotope
                    // set the same bit in this byte.
                    value |= H_BITMASK_FOR_ISOTOPE;
                }
                // For a hydrogen, getAtomBitMask returns 0, so a hydrogen isotope contributes only
                // bit 2.
                value |= getAtomBitMask(atom, queryMode);
            }
        }

        return value;
    }

    private static byte getRadicalBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;

        for (MolAtom atom : atoms) {
            if (atom.getRadicalCount() != 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }

        return value;
    }

    /**
     * Ignore atom types in queryMode (counterexample:[!#1;$([#6;X3]=O)])
     */
    private static byte getAtomBitMask(MolAtom atom, boolean queryMode) {
        // Hydrogens contribute no bits, and neither do atoms in query mode that might be hydrogen.
        TernaryBoolean tb = AtomTypeClassifier.isHydrogen(atom);
        if (tb == TernaryBoolean.TRUE) {
            return 0;
        }
        if (queryMode && tb == TernaryBoolean.UNKNOWN) {
            return 0;
        }

        // In target mode, an atom of unknown type sets the bits of every type it may match.
        byte value = HEAVY_ATOM_BITMASK;

        // Tests run in the order carbon, nitrogen, oxygen, sulfur, halogen, metal, hetero. The
        // first TRUE returns that type's mask alone and drops bits gathered from earlier UNKNOWN
        // results. An atom that is FALSE for every test yields 0x01.
        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 6);
        if (tb == TernaryBoolean.TRUE) {
            return C_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= C_BITMASK;
        }

        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 7);
        if (tb == TernaryBoolean.TRUE) {
            return N_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= N_BITMASK;
        }

        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 8);
        if (tb == TernaryBoolean.TRUE) {
            return O_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= O_BITMASK;
        }

        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 16);
        if (tb == TernaryBoolean.TRUE) {
            return S_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= S_BITMASK;
        }

        tb = AtomTypeClassifier.isHalogen(atom);
        if (tb == TernaryBoolean.TRUE) {
            return HALOGEN_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= HALOGEN_BITMASK;
        }

        tb = AtomTypeClassifier.isMetal(atom);
        if (tb == TernaryBoolean.TRUE) {
            return METAL_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= METAL_BITMASK;
        }

        tb = AtomTypeClassifier.isHetero(atom);
        if (tb == TernaryBoolean.TRUE) {
            return HETERO_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            value |= HETERO_BITMASK;
        }

        return value;
    }

    private static boolean canRepresentMoreAtoms(MolAtom atom, boolean queryMode) {
        // Atoms with atomic number 134 or a homology alias string are left out of the
        // multi-connection ring count.
        return atom.getAtno() == 134 ||
                HomologyUtil.isHomology(atom.getAliasstr());
    }

    // Counts ring atoms and ring atoms with more than 2 ring bonds.
    private static void computeRingStat(MolAtom[] atoms, RingMembershipUtil ringInfo, boolean queryMode, byte[] data,
            int pos) {
        int ringAtomCount = 0;
        int multiConnRingAtomCount = 0;

        // iterate using index because of ringInfo:
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            TernaryBoolean isRingAtom = ringInfo.isRingAtom(atom, i);
            int ringBondCount = ringInfo.getNumberOfRingBonds(atom, i);

            // An atom counts as a ring atom when ringInfo says TRUE, when undecided in target
            // mode, or, in either mode, whenever it has a ring bond.
            if (isRingAtom == TernaryBoolean.TRUE ||
                    (isRingAtom == TernaryBoolean.UNKNOWN && !queryMode) || ringBondCount > 0) {
                ringAtomCount++;
                if (ringBondCount >= 3 && !canRepresentMoreAtoms(atom, queryMode)) {
                    multiConnRingAtomCount++;
                }
            }
        }

        // Capping at 127 keeps both values non-negative as signed bytes, so accept can compare
        // them directly; for example, 200 ring atoms store 127.
        data[pos] = (byte) Math.min(ringAtomCount, 127);
        data[pos + 1] = (byte) Math.min(multiConnRingAtomCount, 127);
    }

}
