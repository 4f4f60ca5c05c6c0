/*
 * Removes selected kinds of stereo information from a molecule in place: tetrahedral parity and
 * stereo group types, double-bond cis/trans stereo, and single bonds carrying both bits of the
 * 0x30 flag mask. The constructor turns a parameter map into three booleans held in a private
 * StereoSetting. standardize1 reads them and runs the matching clear routines in a fixed order:
 * chirality first, then double bonds, then single bonds. Each routine records the atoms it touches
 * in one shared Changes object, skipping atoms already recorded. The double-bond routine uses SSSR
 * ring membership and a neighbor test based on graph invariants to decide which bonds may carry
 * implicit stereo.
 */
package beldetia.standardizer.actions;

import beldetia.core.util.BondTable;
import beldetia.marvin.util.CleanUtil;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;
import java.util.Map;

@StandardizerActionInfo(
        name = "Clear Stereo",
        description = "Clears stereo informations of the molecule",
        actionStringToken = "clearstereo",
        iconPath = "/beldetia/standardizer/actions/icons/clear_stereo24.png",
        editorClassName = "beldetia.standardizer.actions.editors.ClearStereoActionEditor",
        xmlToken = "ClearStereo",
        tags = "Stereo",
        helpText = "Clears stereo informations of the molecule")
public final class ClearStereoAction extends AbstractStandardizerAction
{
    /**
     * Parameter key whose value names the kinds to clear, either "all" or text containing any of
     * the three property keys below.
     */
    public static final String TYPE_KEY = "type";

    /**
     * Property names fired by the setters and joined into the string getType returns, so they also
     * serve as the names accepted in the type parameter.
     */
    public static final String PROPERTY_KEY_CHIRALITY = "Chirality";
    public static final String PROPERTY_KEY_DOUBLE_BOND = "DoubleBond";
    public static final String PROPERTY_KEY_SINGLE_UP_OR_DOWN_BOND = "SingleUpOrDownBond";
    private static final String ALL_VALUE_STRING = "all";

    /**
     * All three flags start false, so a null parameter map leaves the action clearing nothing.
     */
    @Persistent(alias = "Type")
    private StereoSetting type = new StereoSetting();

    public ClearStereoAction(Map<String, String> params) {
        super(params);

        if (params != null) {

            // With a type value, flags are only ever switched on, matched case-insensitively by
            // substring. For example, "chirality,doublebond" turns on the first two and leaves
            // singleUpOrDownBond false, while "all" turns on all three.
            if (params.containsKey(TYPE_KEY)) {
                String typeString = params.get(TYPE_KEY);
                if (typeString.equalsIgnoreCase(ALL_VALUE_STRING) ||
                    typeString.toLowerCase().contains(PROPERTY_KEY_CHIRALITY.toLowerCase())) {
                    setChirality(true);
                }
                if (typeString.equalsIgnoreCase(ALL_VALUE_STRING) ||
                    typeString.toLowerCase().contains(PROPERTY_KEY_DOUBLE_BOND.toLowerCase())) {
                    setDoubleBond(true);
                }
                if (typeString.equalsIgnoreCase(ALL_VALUE_STRING) ||
                    typeString.toLowerCase().contains(PROPERTY_KEY_SINGLE_UP_OR_DOWN_BOND.toLowerCase())) {
                    setSingleUpOrDownBond(true);
                }
            } else {
                // Without a type value, only the presence of these keys matters, not their values.
                // Traced: no key gives chirality and doubleBond true; doublebond alone gives
                // doubleBond only; chirality plus doublebond gives both; any map holding
                // singleupordownbond ends with that flag alone, whatever else is present.
                final boolean chiralityFlag = params.containsKey("chirality");
                final boolean doubleBondFlag= params.containsKey("doublebond");
                final boolean singleupordownbondFlag = params.containsKey("singleupordownbond");

                // by default chirality and doublebond is true, others are false
                setChirality(true);
                setDoubleBond(true);
                
                if(chiralityFlag) {
                    setChirality(true);
                } else if (doubleBondFlag || singleupordownbondFlag) {
                    // if chirality is not set then it is set to false
                    setChirality(false);
                }
                if(doubleBondFlag) {
                    setDoubleBond(true);
                } else if (chiralityFlag || singleupordownbondFlag) {
                    // if doubleBond is not set then it is set to false
                    setDoubleBond(false);
                }

                if(singleupordownbondFlag) {
                    // if singleUpOrDownBond is set then the others are set to false
                    setSingleUpOrDownBond(true);
                    setChirality(false);
                    setDoubleBond(false);
                }
            }
        }
    }

    /**
     * Returns the enabled kinds as a comma-separated list in fixed order, such as
     * "Chirality,DoubleBond", or an empty string when none is on.
     */
    public String getType() {
        return type.toString();
    }

    /**
     * Each setter stores the new value and fires a property change with the old and new values
     * under the matching property key, including the calls made from the constructor.
     */
    public void setChirality(boolean chirality) {
        boolean old = type.chirality;
        type.chirality = chirality;
        support.firePropertyChange(PROPERTY_KEY_CHIRALITY, old, chirality);
    }

    public boolean isChirality() {
        return type.chirality;
    }

    public void setDoubleBond(boolean doubleBond) {
          boolean old = type.doubleBond;
          type.doubleBond = doubleBond;
          support.firePropertyChange(PROPERTY_KEY_DOUBLE_BOND, old, doubleBond);
    }

    public boolean isDoubleBond() {
        return type.doubleBond;
    }

    public void setSingleUpOrDownBond(boolean singleUpOrDownBond) {
        boolean old = type.singleUpOrDownBond;
        type.singleUpOrDownBond = singleUpOrDownBond;
        support.firePropertyChange(PROPERTY_KEY_SINGLE_UP_OR_DOWN_BOND, old, singleUpOrDownBond);
    }

    public boolean isSingleUpOrDownBond() {
        return type.singleUpOrDownBond;
    }

    /**
     * Clears in place and returns one Changes object shared by all three routines. A 3D molecule
     * is reset to dimension 0 first, so for such input the double-bond routine never reaches its
     * wiggly-bond step, which runs only for a nonzero dimension.
     */
    @Override
    protected Changes standardize1(Molecule molecule) {

        if (molecule.getDim() == 3) {
            molecule.setDim(0);
        }

        Changes changes = new Changes(molecule);

        if (type.chirality) {
            clearTetrahedralStereo(molecule, changes);
        }

        if (type.doubleBond) {
            clearDoubleBondStereo(molecule, changes);
        }
        
        if (type.singleUpOrDownBond) {
            clearSingleUpOrDownBonds(molecule, changes);
        }

        return changes;
    }

    /**
     * Zeroes every atom's parity with a fresh int array, which Java fills with 0, and resets each
     * nonzero stereo group type to 0. Only atoms whose group type changed are recorded; the parity
     * reset by itself records nothing.
     */
    private static void clearTetrahedralStereo(Molecule mol, Changes changes) {
        mol.setParity(new int[mol.getAtomCount()], false);
        
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getStereoGroupType() != 0) {
                atom.setStereoGroupType(0);
                // Checking membership first keeps an atom from being recorded twice when several
                // routines touch it.
                if (!changes.getModifiedAtoms().contains(atom)) {
                    changes.modifyAtom(atom, false);
                }
            }
        }

    }

    /**
     * Tells whether the given atom has a double bond.
     * 
     * @param atom
     *            an Atom
     */
    private static boolean hasConnectedDoubleBond(MolAtom atom) {
        // Stops at the first double bond found; an atom with no bonds yields false.
        for(int i = 0; i < atom.getBondCount(); ++i) {
            if (atom.getBond(i).getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }


    /**
     * Takes any single Bond with both the up and down flags set in the given
     * Molecule and removes those flags.
     * 
     * @param mol
     *            an Mol
     */
    private static void clearSingleUpOrDownBonds(Molecule mol, Changes changes) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            // The flags masked with 0x30 must equal 48, which is 0x30 itself, so both bits of the
            // mask must be set; one bit alone does not qualify.
            if (bond.getType() == MolBond.SINGLE && (bond.getFlags() & 0x30) == 48) {
                boolean a1HasConnectedDoubleBond = hasConnectedDoubleBond(bond.getAtom1());
                // Only the first atom's bonds are checked: the bond is left untouched when that
                // atom has a double bond, whatever the second atom has.
                if (!a1HasConnectedDoubleBond) {
                    if (!changes.getModifiedAtoms().contains(bond.getAtom1())) {
                        changes.modifyAtom(bond.getAtom1(), false);
                    }
                    if (!changes.getModifiedAtoms().contains(bond.getAtom2())) {
                        changes.modifyAtom(bond.getAtom2(), false);
                    }
                    // Both endpoints are recorded before the flag bits are rewritten under the
                    // same 48 mask.
                    bond.setFlags(0, 48);
                }
            }
        }
    }

    /**
     * Rewrites stereo flags to 192 on double bonds that touch a ring or that canBeCT accepts,
     * addressed through the bond's two CT reference atoms. A bond whose computed stereo is 0 is
     * still rewritten when the partner of a ring endpoint passes canBeCTAtom. If any bond was
     * rewritten and the molecule's dimension is nonzero, wiggly bonds are then set across the
     * whole molecule.
     */
    private static void clearDoubleBondStereo(Molecule mol, Changes changes) {
        boolean cleared = false;
        // The ring set, connection table and bond table are built once before the loop and reused
        // for every bond.
        BitSet ras = generateRingAtomSet(mol);
        int[][] ctab = mol.getCtab();
        BondTable btab = mol.getBondTable();

        for (int j = mol.getBondCount() - 1; j >= 0; --j) {
            MolBond bond = mol.getBond(j);

            if (bond.getType() != MolBond.DOUBLE)
                continue;

            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int index1 = mol.indexOf(atom1);
            int index2 = mol.indexOf(atom2);

            // A bond qualifies when either end is a ring atom or canBeCT accepts the atom pair;
            // other double bonds keep their stereo.
            if (ras.get(index1) || ras.get(index2) || mol.canBeCT(index1, index2)) {

                MolAtom ctAtom1 = bond.getCTAtom1(); // may return null in exotic
                                                     // situations
                MolAtom ctAtom4 = bond.getCTAtom4();

                // Without both reference atoms the bond's stereo cannot be addressed, so the bond
                // is skipped.
                if (ctAtom1 == null || ctAtom4 == null)
                    continue;

                int stereo = mol.getStereo2(bond, ctAtom1, ctAtom4, true);

                // The bond is skipped only when stereo is 0 and neither ring-side test holds. Each
                // test checks the atom opposite a ring atom and excludes the ring atom. For
                // example, with index1 in a ring, atom2 having two single-bonded neighbors with
                // different invariants still forces the rewrite.
                if (stereo == 0 &&
                    !(ras.get(index1) && canBeCTAtom(atom2, ctab[index2], btab.getBondIndexesToAtom(index2), index1, mol)) &&
                    !(ras.get(index2) && canBeCTAtom(atom1, ctab[index1], btab.getBondIndexesToAtom(index1), index2, mol))) {
                    continue; // stereo info will not be changed
                }
                
                bond.setStereo2Flags(ctAtom1, ctAtom4, 192);
                if (!changes.getModifiedAtoms().contains(bond.getAtom1())) {
                    changes.modifyAtom(bond.getAtom1(), false);
                }
                if (!changes.getModifiedAtoms().contains(bond.getAtom2())) {
                    changes.modifyAtom(bond.getAtom2(), false);
                }
                
                cleared = true;
            }

        }

        if (cleared && mol.getDim() != 0) {
            CleanUtil.setCTWigglyBond(mol);
        }
    }

    /*
     * This method creates a BitSet telling which Atoms are in a SSSR ring. Ring
     * member atoms are set to true
     */
    private static BitSet generateRingAtomSet(Molecule m) {
        int[][] sssr = m.getSSSR();
        BitSet s = new BitSet(m.getAtomCount());
        // Sets one bit per atom index found in any SSSR ring. An atom shared by fused rings is set
        // once, and an acyclic molecule yields an empty set; for one six-membered ring over atoms
        // 0 to 5, bits 0 to 5 are set.
        for (int i = sssr.length - 1; i >= 0; --i) {
            int[] r = sssr[i];
            for (int j = r.length - 1; j >= 0; --j) {
                s.set(r[j]);
            }
        }
        return s;
    }

    /*
     * This method uses only the neighborhood information of the atom. It
     * returns true if the neighbors present can define an implicit alkene
     * stereo center.
     */
    private static boolean canBeCTAtom(MolAtom atom2, int[] neighbors, int[] bondIndexes, int excludedAtom,
            MoleculeGraph g) {

        boolean ret = false;
        int nSingles = 0;
        int n = neighbors.length;

        // Every bond to a neighbor other than the excluded atom must have type 0, 1, 4 or 6; any
        // other type returns false at once.
        for (int i = 0; i < n; ++i) {
            int neighbor = neighbors[i];
            if (neighbor != excludedAtom) {
                int bondType = g.getBond(bondIndexes[neighbor]).getType();
                if (bondType == 0 || bondType == 1 || bondType == 4 || bondType == 6) {
                    ++nSingles;
                } else {
                    return ret;
                }
            }
        }
        // A single qualifying neighbor is treated like two, so both counts go on to the invariant
        // check; zero or three or more neighbors return false.
        if (nSingles == 1)
            nSingles = 2;
        if (nSingles == 2) {
            // Graph invariants for the whole molecule are computed only here, when needed. Any two
            // non-excluded neighbors with equal invariants give false; with one such neighbor no
            // pair exists and the result stays true.
            int[] invariants = new int[g.getAtomCount()];
            g.getGrinv(invariants);
            ret = true;
            for (int i = 1; i < n; ++i) {
                int neighbor = neighbors[i];
                if (neighbor != excludedAtom) {
                    for (int j = 0; j < i; ++j) {
                        int other = neighbors[j];
                        if (other != excludedAtom && invariants[neighbors[i]] == invariants[neighbors[j]]) {
                            return false;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Gives the clone a separate StereoSetting carrying the current flags, so later setter calls
     * on either object do not affect the other.
     */
    @Override
    public ClearStereoAction clone() throws CloneNotSupportedException {
        ClearStereoAction clone = (ClearStereoAction)super.clone();
        clone.type = new StereoSetting();
        clone.type.chirality = isChirality();
        clone.type.doubleBond = isDoubleBond();
        clone.type.singleUpOrDownBond = isSingleUpOrDownBond();
        return clone;
    }
    
    /**
     * Plain holder of the three flags, read and written directly by the enclosing action and
     * copied field by field in clone.
     */
    private static class StereoSetting {
        
        private boolean chirality = false;
        private boolean doubleBond = false;
        private boolean singleUpOrDownBond = false;

        /**
         * Adds a comma only when something precedes, so all three flags give
         * "Chirality,DoubleBond,SingleUpOrDownBond".
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            if (chirality) {
                result.append(PROPERTY_KEY_CHIRALITY);
            }
            if (doubleBond) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(PROPERTY_KEY_DOUBLE_BOND);
            }
            if (singleUpOrDownBond) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(PROPERTY_KEY_SINGLE_UP_OR_DOWN_BOND);
            }
            return result.toString();
        }
    }

    /**
     * Appends the setting to the superclass text as "[type=...]", for example "[type=DoubleBond]".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append("[");
        result.append("type=");
        result.append(type.toString());
        result.append("]");

        return result.toString();
    }
}
