package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;

/**
 * Creates the enumerators of Markush structures for a set of features (bit 8: R-groups).
 * Structures without the enumerated features get an enumerator that gives them once.
 */
public class MarkushEnumeratorFactory {

    /** The R-group enumeration feature. */
    public static final int RGROUPS = 8;

    private final int features;
    private String licenseEnvironment = "";
    private boolean keepSelectionMarkers;
    private boolean enumCodeNeeded;
    private boolean enumerateHomology;
    private boolean random;
    private String structureID;
    private MolFilter filter;

    /** A factory of every feature. */
    public MarkushEnumeratorFactory() {
        this(0xffff);
    }

    public MarkushEnumeratorFactory(int features) {
        this.features = features;
    }

    public MolEnumerator createEnumerator(Molecule mol) {
        MolEnumerator e;
        if ((features & RGROUPS) != 0 && mol instanceof RgMolecule && RgroupEnumerator.hasDefinedRAtom((RgMolecule) mol)) {
            e = new RgroupEnumerator((RgMolecule) mol);
        } else {
            Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot().clone() : mol.clone();
            e = new SimpleEnumerator(m);
        }
        e.setLicenseEnvironment(licenseEnvironment);
        return e;
    }

    public MolEnumerator createEnumerator(RgMolecule mol) {
        return createEnumerator((Molecule) mol);
    }

    /** Enumerates with only the given atoms selected (null for all). */
    public MolEnumerator createEnumerator(Molecule mol, int[] selectedAtoms) {
        Molecule m = mol;
        if (selectedAtoms != null) {
            m = mol.clone();
            SelectionUtil.select(m, selectedAtoms);
        }
        return createEnumerator(m);
    }

    /**
     * Returns an enumerator of the molecule if it has something to enumerate with the given
     * features, null otherwise.
     */
    public MolEnumerator getFirstEnumeratorClone(Molecule mol, int features, String licenseEnvironment) {
        if ((features & this.features & RGROUPS) != 0 && mol instanceof RgMolecule && RgroupEnumerator.hasDefinedRAtom((RgMolecule) mol)) {
            MolEnumerator e = new RgroupEnumerator((RgMolecule) mol);
            e.setLicenseEnvironment(licenseEnvironment);
            return e;
        }
        return null;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public void setKeepSelectionMarkers(boolean b) {
        keepSelectionMarkers = b;
    }

    public void setEnumCodeNeeded(boolean b) {
        enumCodeNeeded = b;
    }

    public void setEnumerateHomology(boolean b) {
        enumerateHomology = b;
    }

    public void setRandom(boolean b) {
        random = b;
    }

    public void setStructureID(String id) {
        structureID = id;
    }

    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }
}
