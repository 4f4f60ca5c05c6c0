package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;

/**
 * Creates the enumerators of Markush structures for a set of features (bit 1: link nodes, 8:
 * R-groups, 16: atom lists, 2048: position variation, 4096: repeating units). Structures without
 * the enumerated features get an enumerator that gives them once.
 */
public class MarkushEnumeratorFactory {

    /** The R-group enumeration feature. */
    public static final int RGROUPS = 8;

    /**
     * The FeatureEnumerator is added only if one of these bits is set; R-groups alone need no
     * feature wrapper.
     */
    private static final int FEATURES_BEYOND_RGROUPS = FeatureEnumerator.LINK_NODES | FeatureEnumerator.ATOM_LISTS
            | FeatureEnumerator.POSITION_VARIATION | FeatureEnumerator.REPEATING_UNITS;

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
        // 0xffff sets every bit below 65536, which covers all the feature bits listed above.
        this(0xffff);
    }

    public MarkushEnumeratorFactory(int features) {
        this.features = features;
    }

    public MolEnumerator createEnumerator(Molecule mol) {
        return createEnumerator(mol, false);
    }

    /**
     * @param selectedOnly whether only the R-atoms and features of selected atoms are enumerated;
     *        the selection marks are then cleared on the structures unless kept by
     *        setKeepSelectionMarkers
     */
    private MolEnumerator createEnumerator(Molecule mol, boolean selectedOnly) {
        MolEnumerator e;
        RgroupEnumerator rgroups = null;
        // The R-group enumerator is used only with the R-group bit, an RgMolecule, and a root
        // R-atom whose group has members. Otherwise the root, or the molecule itself, is given
        // once.
        if ((features & RGROUPS) != 0 && mol instanceof RgMolecule && RgroupEnumerator.hasDefinedRAtom((RgMolecule) mol)) {
            e = rgroups = new RgroupEnumerator((RgMolecule) mol, selectedOnly);
            if (enumCodeNeeded) {
                rgroups.setCode(structureID);
            }
        } else {
            // The clone is given out, so the caller's molecule is never handed to the consumer.
            Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot().clone() : mol.clone();
            if (enumCodeNeeded) {
                // A null ID becomes an empty code, so R-group choices added later start the code
                // without a leading space.
                m.setProperty(RgroupEnumerator.CODE_PROPERTY, structureID == null ? "" : structureID);
            }
            e = new SimpleEnumerator(m);
        }
        FeatureEnumerator featureEnumerator = null;
        // The feature enumerator wraps the R-group or simple enumerator, so features of inserted
        // members are also enumerated.
        if ((features & FEATURES_BEYOND_RGROUPS) != 0) {
            e = featureEnumerator = new FeatureEnumerator(e, features, selectedOnly);
        }
        if (random) {
            // The random enumerator replaces the chain built above and expands its own start.
            // setCode only marks the R-group enumerator's pending structures, so the start needs
            // the code property here.
            Molecule start = (rgroups != null ? rgroups.getStart()
                    : mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol).clone();
            if (enumCodeNeeded) {
                start.setProperty(RgroupEnumerator.CODE_PROPERTY, structureID == null ? "" : structureID);
            }
            e = new RandomEnumerator(rgroups, featureEnumerator, start);
        }
        // This wrapper comes after the random step so random structures are cleared too, and
        // before the user filter so that filter sees unselected structures.
        if (selectedOnly && !keepSelectionMarkers) {
            // passes every structure, with its selection marks cleared
            e = new FilteredEnumerator(e, m -> {
                // An empty list unselects every atom.
                SelectionUtil.select(m, new int[0]);
                return true;
            });
        }
        if (filter != null) {
            e = new FilteredEnumerator(e, filter);
        }
        // Set on the outermost enumerator. FilteredEnumerator passes it on to its source.
        e.setLicenseEnvironment(licenseEnvironment);
        return e;
    }

    public MolEnumerator createEnumerator(RgMolecule mol) {
        // The cast selects the Molecule overload; without it this method would call itself.
        return createEnumerator((Molecule) mol);
    }

    /**
     * Enumerates only the R-atoms and features of the given atoms (indexes of the atoms of the
     * R-group molecule's root and members, as {@code getAtom} counts them; null for all).
     */
    public MolEnumerator createEnumerator(Molecule mol, int[] selectedAtoms) {
        if (selectedAtoms == null) {
            return createEnumerator(mol);
        }
        // The selection marks are set on a clone, so the caller's marks stay as they were.
        Molecule m = mol.clone();
        SelectionUtil.select(m, selectedAtoms);
        return createEnumerator(m, true);
    }

    /**
     * Returns an enumerator of the molecule if it has something to enumerate with the given
     * features, null otherwise.
     */
    public MolEnumerator getFirstEnumeratorClone(Molecule mol, int features, String licenseEnvironment) {
        // A feature counts only if both the argument and this factory enable it. Here R-groups
        // win, and features are not wrapped around them. The license environment comes from the
        // argument, not from the factory.
        if ((features & this.features & RGROUPS) != 0 && mol instanceof RgMolecule && RgroupEnumerator.hasDefinedRAtom((RgMolecule) mol)) {
            MolEnumerator e = new RgroupEnumerator((RgMolecule) mol);
            e.setLicenseEnvironment(licenseEnvironment);
            return e;
        }
        Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        if (FeatureEnumerator.hasFeature(m, features & this.features)) {
            // The root is cloned so the enumerator never gives the caller's molecule.
            MolEnumerator e = new FeatureEnumerator(new SimpleEnumerator(m.clone()), features & this.features, false);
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

    /** Whether the structures carry their "Markush code" property (see setStructureID). */
    public void setEnumCodeNeeded(boolean b) {
        enumCodeNeeded = b;
    }

    public void setEnumerateHomology(boolean b) {
        enumerateHomology = b;
    }

    /** Enumerators created afterwards give random structures (see RandomEnumerator). */
    public void setRandom(boolean b) {
        random = b;
    }

    /** The ID the Markush code of the structures starts with. */
    public void setStructureID(String id) {
        structureID = id;
    }

    /** Enumerators created afterwards give only the structures the filter accepts. */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /** Gives the structures of another enumerator that pass a filter. */
    private static final class FilteredEnumerator extends MolEnumerator {
        private MolEnumerator source;
        private final MolFilter filter;
        private Molecule next;

        FilteredEnumerator(MolEnumerator source, MolFilter filter) {
            this.source = source;
            this.filter = filter;
        }

        @Override
        public boolean hasMoreElements() {
            // Holds at most one structure ahead. Null and rejected structures are skipped, so this
            // call may consume several structures from the source.
            while (next == null && source.hasMoreElements()) {
                Molecule m = source.nextElement();
                if (m != null && filter.accept(m)) {
                    next = m;
                }
            }
            return next != null;
        }

        @Override
        public Molecule nextElement() {
            // Fills the look-ahead first, so nextElement works without a preceding hasMoreElements
            // call.
            if (!hasMoreElements()) {
                throw new java.util.NoSuchElementException();
            }
            Molecule m = next;
            next = null;
            return m;
        }

        @Override
        public void setLicenseEnvironment(String env) {
            super.setLicenseEnvironment(env);
            if (source != null) {
                source.setLicenseEnvironment(env);
            }
        }

        @Override
        public void setNumberOfRandomEnumeratesToGenerate(int n) {
            super.setNumberOfRandomEnumeratesToGenerate(n);
            source.setNumberOfRandomEnumeratesToGenerate(n);
        }

        @Override
        public FilteredEnumerator clone() {
            FilteredEnumerator e = (FilteredEnumerator) super.clone();
            // The clone gets its own source so the two do not share progress. A structure already
            // looked ahead is shared as the same object.
            e.source = source.clone();
            return e;
        }
    }
}
