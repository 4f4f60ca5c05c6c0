package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Topology analysis plugin: counts of atoms, bonds, rings (smallest set of smallest rings),
 * aromatic rings and atoms, and rotatable bonds. A rotatable bond is a single, non-ring bond
 * between two atoms that each have another heavy neighbour, and is neither part of an amide
 * C(=O)-N nor next to a triple bond. Result types: "atomcount", "bondcount", "ringcount",
 * "aromaticringcount", "aromaticatomcount", "rotatablebondcount". Licence: "Geometry Plugin
 * Group".
 */
public class TopologyAnalyserPlugin extends CalculatorPlugin {

    private static final String[] TYPES = {"atomcount", "bondcount", "ringcount", "aromaticringcount",
        "aromaticatomcount", "rotatablebondcount"};

    /**
     * A copy, so that the shared constant list is never the per-plugin one.
     */
    private String[] types = TYPES.clone();
    private Molecule mol;
    private int[] counts;

    @Override
    public String getProductName() {
        return "Geometry Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        String t = params.getProperty("type");
        if (t != null && !t.isBlank()) {
            // Spaces around commas are dropped, e.g. " ringcount , atomcount " gives ["ringcount",
            // "atomcount"]. Each entry must match TYPES exactly.
            types = t.trim().split("\\s*,\\s*");
            for (String type : types) {
                checkType(type, TYPES);
            }
        }
    }

    @Override
    protected void setInputMolecule(Molecule m) {
        mol = m;
        // A new molecule clears the counts, so the getters throw until the next run.
        counts = null;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        counts = analyse(mol);
        return true;
    }

    /** The counts of the molecule, in the order of the result types. */
    static int[] analyse(Molecule mol) {
        // Each ring is read as atom indices in ring order, with a bond between each consecutive
        // pair.
        int[][] rings = mol.getSSSR();
        int aromaticRings = 0;
        for (int[] ring : rings) {
            boolean aromatic = true;
            for (int i = 0; i < ring.length && aromatic; i++) {
                // The modulo closes the ring. In a six-membered ring the last step checks the bond
                // from atom 5 back to atom 0.
                MolBond b = mol.getAtom(ring[i]).getBondTo(mol.getAtom(ring[(i + 1) % ring.length]));
                // A missing or non-aromatic bond makes the ring non-aromatic and ends the loop
                // early.
                aromatic = b != null && b.getType() == MolBond.AROMATIC;
            }
            aromaticRings += aromatic ? 1 : 0;
        }
        int aromaticAtoms = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // An atom counts as aromatic when it has at least one aromatic bond.
            aromaticAtoms += mol.getAtom(i).hasAromaticBond() ? 1 : 0;
        }
        int rotatable = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            rotatable += isRotatable(mol, i) ? 1 : 0;
        }
        // The order must match TYPES, since count(i) and getResult index this array by position.
        return new int[] {mol.getAtomCount(), mol.getBondCount(), rings.length, aromaticRings, aromaticAtoms,
            rotatable};
    }

    private static boolean isRotatable(Molecule mol, int i) {
        MolBond b = mol.getBond(i);
        if (b.getType() != MolBond.SINGLE || mol.isRingBond(i)) {
            return false;
        }
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // Each end needs a heavy neighbour besides the other end. A bond at a terminal atom such
        // as a methyl carbon is not rotatable.
        if (heavyDegree(a1) < 2 || heavyDegree(a2) < 2 || hasTripleBond(a1) || hasTripleBond(a2)) {
            return false;
        }
        // Both orders are tried because either bond atom may be the carbon.
        return !(isAmide(a1, a2) || isAmide(a2, a1));
    }

    private static int heavyDegree(MolAtom a) {
        int d = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            // Every non-hydrogen neighbour counts, including the atom at the other end of the
            // bond.
            d += a.getBond(j).getOtherAtom(a).getAtno() != 1 ? 1 : 0;
        }
        return d;
    }

    private static boolean hasTripleBond(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == MolBond.TRIPLE) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAmide(MolAtom c, MolAtom n) {
        // Only a carbon-nitrogen bond qualifies. Any C=O on the carbon makes it an amide.
        if (c.getAtno() != 6 || n.getAtno() != 7) {
            return false;
        }
        for (int j = 0; j < c.getBondCount(); j++) {
            MolBond b = c.getBond(j);
            if (b.getType() == MolBond.DOUBLE && b.getOtherAtom(c).getAtno() == 8) {
                return true;
            }
        }
        return false;
    }

    private int count(int type) {
        if (counts == null) {
            throw new IllegalStateException("Topology analyser plugin: run() first.");
        }
        // The index is the position in TYPES, e.g. 5 for rotatable bonds.
        return counts[type];
    }

    public int getBondCount() {
        return count(1);
    }

    public int getRingCount() {
        return count(2);
    }

    public int getAromaticRingCount() {
        return count(3);
    }

    public int getAromaticAtomCount() {
        return count(4);
    }

    public int getRotatableBondCount() {
        return count(5);
    }

    @Override
    public Object[] getResultTypes() {
        return types.clone();
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        // Matches against all of TYPES, not just the selected types, case ignored. A run always
        // computes every count.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equalsIgnoreCase(type.toString())) {
                return count(i);
            }
        }
        return super.getResult(type, index);
    }
}
