/*
 * Wraps a Markush enumerator and an expansion counter behind the calculator plugin interface, so
 * one input molecule can be counted, fully enumerated or randomly sampled. setParameters or the
 * setters configure mode, limits, coloring, alignment and the atoms to expand. setInputMolecule
 * then configures the shared factory, builds the enumerator and points the counter at the
 * molecule. run counts the expansions and derives the capped count, after which structures are
 * pulled one by one through getNextStructure or ResultIterator, each passing through
 * applyDisplayOptions. Atom set sequence numbers and a helper atom property written on the input
 * are read back from each generated structure for coloring and alignment.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.MolAligner;
import beldetia.util.MolFilter;
import beldetia.util.StringUtil;
import beldetia.util.ValenceFilter;

import com.google.common.base.Function;

import java.awt.Color;
import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 
 * This plugin can be used to enumerate Markush structures.
 *
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {

    /**
     * Key of a helper atom property holding the atom's index in the scaffold skeleton;
     * createScaffoldSkeleton writes it, createHitArray reads it back from generated structures and
     * removeHelperProperties deletes it before a structure is handed out.
     */
    private static final String PROP_ALIGNHIT = "alignHitIndex";
    /**
     * Returned by getRemark only when both the exact and the capped structure counts are -1.
     */
    private static final String WARNING =
            "The number of enumerated structures >= 2^63\n" +
            "(arithmetical overflow, only 100,000 will be generated)";
    /**
     * Values of calcType: COUNT comes from calctype=countonly, RANDOM from calctype=random or
     * random=true, and ENUMERATE from anything else.
     */
    private static final int COUNT = 0;
    private static final int ENUMERATE = 1;
    private static final int RANDOM = 2;
    /**
     * Values of countMode, choosing the object getResult returns for the "count" type: a Long for
     * SMALL, a BigInteger for LARGE, an Integer for MAGNITUDE and the library size text for
     * STRING.
     */
    private static final int SMALL = 0;
    private static final int LARGE = 1;
    private static final int MAGNITUDE = 2;
    private static final int STRING = 3;

    /**
     * Passed as both function arguments of the superclass constructor; it answers false for every
     * molecule, including null.
     */
    private static final Function<Molecule, Boolean> DUMMY_FUNCTION = new Function<Molecule, Boolean>() {

        public Boolean apply(Molecule input) {
            return false;
        }
    };
    /**
     * Molecular filter to check valences.
     */
    public static final MolFilter FILTER_VALENCE = ValenceFilter.INSTANCE;
    /**
     * Do not use coloring, only black.
     */
    public static final int COLORING_NONE = 0;
    /**
     * Scaffold will be colored (red).
     */
    public static final int COLORING_SCAFFOLD = 1;
    /**
     * R-groups will be colored.
     */
    public static final int COLORING_RGROUPS = 2;
    /**
     * Scaffold and R-groups will be colored.
     */
    public static final int COLORING_ALL = COLORING_SCAFFOLD | COLORING_RGROUPS;

    /**
     * Adapts the shared MolEnumerator to an Iterator of documents; it checks neither currentCount
     * nor the structure limit, and next returns null once the enumerator reports no more elements.
     */
    private class ResultIterator implements Iterator<MDocument> {

        private MolEnumerator enumerator = null;

        public ResultIterator(MolEnumerator enumerator) {
            this.enumerator = enumerator;
        }

        /**
         * Tests if this iterator has more elements
         */
        public boolean hasNext() {
            return enumerator.hasMoreElements();
        }

		/**
		 * Returns the next element of this iterator.
		 * 
		 * @return the next element if the iterator has more elements otherwise is
		 *         will return <code>null</code>
		 */
        public MDocument next() {
            if (hasNext()) {
                Molecule mol = enumerator.nextElement();
                // Coloring and alignment are applied to the molecule before it is wrapped in its
                // document.
                applyDisplayOptions(mol);
                return getDocument(mol);
            }

            return null;
        }

		/**
		 * Unsupported operation!!!
		 */
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
                    "Element removal is not supported.");
        }
    }

    /**
     * Document source whose labels, when codeNeeded is set, also carry the "Markush code" property
     * of each generated molecule.
     */
    private class ResultSource extends PluginMDocSource {

        private boolean codeNeeded = false;

        public ResultSource(Iterator<MDocument> iterator, int maxCount,
                boolean codeNeeded) {
            super(iterator, maxCount);
            this.codeNeeded = codeNeeded;
        }

        @Override
        public String getDocLabel(int index, MDocument doc) {
            String label = super.getDocLabel(index, doc);
            if (codeNeeded) {
                // The main graph is cast to Molecule to reach its property container; the code
                // property is expected when the same enumCodeNeeded flag was also given to the
                // factory.
                MPropertyContainer props = ((Molecule) doc.getMainMoleculeGraph()).properties();
                label += "    " +
                        MPropHandler.convertToString(props, "Markush code");
            }
            return label;
        }
    };
    /**
     * Reused for every input; setInputMolecule sets each of its options again before creating an
     * enumerator.
     */
    private MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
    private ExpansionCounter counter = new ExpansionCounter();
    /**
     * Stays null until setInputMolecule runs in a mode other than COUNT, and COUNT mode does not
     * reset it; the license methods and setLimitedStructureCount check it for null.
     */
    private MolEnumerator molEnum = null;
    private MolFilter filter = null;
    /**
     * Zero-based atom indexes parsed from the "atoms" option; null means the selected atoms of the
     * input are used instead.
     */
    private int[] enumIndexes = null;
    /**
     * Requested maximum number of structures; -1 means no limit.
     */
    private long maxStructureCount = -1;
    /**
     * Exact expansion count from the last run, -1 after an arithmetic overflow, or the requested
     * sample size in random mode.
     */
    private long structureCount = 0;
    /**
     * Structure count capped to the int range, set by run through setLimitedStructureCount.
     */
    private int limitedStructureCount = 0;
    private int countMode = COUNT;
    private int calcType = ENUMERATE;
    private boolean enumHomology = true;
    private Molecule[] structures = null;
    private boolean hasSelectedAtoms = false;
    private boolean enumCodeNeeded = false;
    private String structureID = null;
    private boolean alignScaffold = false;
    private int coloring = COLORING_NONE;
    /**
     * Built only when scaffold alignment is on; serves as the alignment template for every
     * generated structure.
     */
    private Molecule scaffoldSkeleton;

    /**
     * Result type tokens accepted by setParameters for the "type" option.
     */
    private static String[] TYPE_RANGE = {"structures", "count", "allcount", };
    private Object[] types = {"structures"};
    /**
     * Number of structures handed out by getNextStructure since the last run; it is not advanced
     * in random mode.
     */
    private int currentCount = 0;

    /**
     * Default constructor.
     */
    public MarkushEnumerationPlugin() {
        super(DUMMY_FUNCTION, DUMMY_FUNCTION);
    }

    @Override
    public boolean isLicensed() {
        // Licensed only when the counter is, and the enumerator too if one has been built.
        return counter.isLicensed() &&
                (molEnum == null || molEnum.isLicensed());
    }

    @Override
    public void setLicenseEnvironment(String env) {
        // The environment is forwarded to the counter and any existing enumerator;
        // setInputMolecule also passes it to each newly built enumerator, so calling this before
        // or after the input is set gives the same result.
        super.setLicenseEnvironment(env);
        counter.setLicenseEnvironment(env);
        if (molEnum != null) {
            molEnum.setLicenseEnvironment(env);
        }
    }

    @Override
    public String getProductName() {
        return "Markush Enumeration Plugin";
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

	/**
	 * <h3>Command-line options</h3>
	 * 
	 * <pre>
     *   enumhomology - true enumerates homologies
     *   valencecheck - true valence filter will be used
     * 
     *   calctype   - ='countonly' will return only the size of the Markush library
     *   mode       - count format in 'countonly' mode: 'large', 'magnitude', 'string'
     *   type       - 'structures', 'count', 'allcount'
     *   calctype='enumerate'/'random'
     *   random=true - For random generated structures, the number of
     *      generated structures is equal to the 'max' option or to
     *      the 'num' option (that has higher priority than 'max')
     *   max        - The number of generated structure (only in enumerate mode
     *                or when random is true)
     * 
     *   scaffold   - true colors the scaffold
     *   rgroups    - true colors the R-groups
     *   coloring   - ='none', 'scaffold', 'rgroups', 'all'
     *   alignscaffold - true aligns the structures according to the scaffold
     * 
     *   code       - whether a "Markush code" field is included in the output
     *   structureid - can associate a string (e.g. an ID) with the Markush molecule
     * 
     *   atoms      - 1-based indexes of the atoms to enumerate
     *
     * </pre>
     * 
	 * @throws PluginException
	 *             if the <tt>atoms</tt> option is not set properly
	 */
    @Override
    public void setParameters(Properties params) throws PluginException {
        // Reset on each call so result types from an earlier call do not carry over; in the
        // countonly branch the limit, code, ID, coloring and alignment settings keep their earlier
        // values.
        types = new Object[]{"structures"};
        if ("countonly".equals(params.getProperty("calctype"))) {
            calcType = COUNT;
            types[0] = "count";
            String mode = params.getProperty("mode");
            // A missing mode or any value other than the three names below leaves SMALL, which
            // reports the count as a Long.
            countMode = SMALL;
            if ("large".equalsIgnoreCase(mode)) {
                countMode = LARGE;
            } else if ("magnitude".equalsIgnoreCase(mode)) {
                countMode = MAGNITUDE;
            } else if ("string".equalsIgnoreCase(mode)) {
                countMode = STRING;
            }
        } else {
            String chtypes = params.getProperty("type");
            if (chtypes != null) {
                // The option is comma separated and each token is checked against TYPE_RANGE;
                // "structures,count" gives two result types in that order.
                StringTokenizer st = new StringTokenizer(chtypes, ",");
                types = new Object[st.countTokens()];
                for (int i = 0, len = types.length; i < len; ++i) {
                    String token = st.nextToken();
                    checkType(token, TYPE_RANGE);
                    types[i] = token;
                }
            }
            // Either signal selects random sampling; with neither, including a missing calctype,
            // full enumeration is used.
            calcType = ("random".equals(params.getProperty("calctype")) ||
                    "true".equalsIgnoreCase(params.getProperty("random")))
                            ? RANDOM : ENUMERATE;
            long max = -1;
            // Enumeration reads "max" with -1, unlimited, as default; random mode prefers "num",
            // falls back to "max" and then to 1. For example random=true with max=50 and no num
            // gives 50, while num=10 and max=50 gives 10. A non-numeric value throws
            // NumberFormatException from Long.parseLong.
            switch (calcType) {
                case ENUMERATE:
                    max = Long.parseLong(params.getProperty("max", "-1"));
                    break;
                case RANDOM:
                    max = Long.parseLong(params.getProperty("num", "-1"));
                    if (max == -1) {
                        max = Long.parseLong(params.getProperty("max", "1"));
                    }
                    break;
            }
            setMaxStructureCount(max);

            setEnumCodeNeeded("true".equalsIgnoreCase(params.getProperty("code")));
            // The lower-case key wins and the camel-case key is only a fallback; a non-null ID
            // also switches the code field on through setStructureID.
            String structureID = params.getProperty("structureid");
            if (structureID == null) {
                structureID = params.getProperty("structureID");
            }
            setStructureID(structureID);

            // The scaffold and rgroups flags are ORed first, then "coloring" refines them: "none"
            // and "all" replace the value, other text adds by substring. For example scaffold=true
            // with coloring=rgroups gives COLORING_ALL (3), while coloring=none clears a
            // scaffold=true flag.
            int coloring = COLORING_NONE;
            if ("true".equalsIgnoreCase(params.getProperty("scaffold"))) {
                coloring |= COLORING_SCAFFOLD;
            }
            if ("true".equalsIgnoreCase(params.getProperty("rgroups"))) {
                coloring |= COLORING_RGROUPS;
            }
            String coloringStr = params.getProperty("coloring");
            if (coloringStr != null) {
                coloringStr = coloringStr.toLowerCase();
                if ("none".equals(coloringStr)) {
                    coloring = COLORING_NONE;
                } else if ("all".equals(coloringStr)) {
                    coloring = COLORING_ALL;
                } else {
                    if (coloringStr.indexOf("scaffold") >= 0) {
                        coloring |= COLORING_SCAFFOLD;
                    }
                    if (coloringStr.indexOf("rgroups") >= 0) {
                        coloring |= COLORING_RGROUPS;
                    }
                }
            }
            setColoring(coloring);
            setAlignScaffold("true".equalsIgnoreCase(
                    params.getProperty("alignscaffold")));
        }
        // Only "true" enables homology enumeration, so a missing option turns it off even though
        // the field starts as true.
        setEnumerateHomology("true".equalsIgnoreCase(
                params.getProperty("enumhomology")));
        final boolean valenceCheck =
                "true".equalsIgnoreCase(params.getProperty("valencecheck"));
        setFilter(valenceCheck ? FILTER_VALENCE : null);
        // Parsed last, so a bad "atoms" value throws after every other setting above has already
        // been applied.
        setAtomIndexes(params.getProperty("atoms"));
    }

	/**
	 * Switches to random enumeration mode.
	 */
    public void setRandomEnumeration() {
        // Only setParameters can switch this mode back.
        calcType = RANDOM;
    }

    /**
     * Returns true if the plugin is set to random enumeration.
     */
    public boolean isRandomEnumeration() {
        return calcType == RANDOM;
    }

    /**
     * Sets whether homologies are enumerated.
     */
    public void setEnumerateHomology(boolean enumerate) {
        enumHomology = enumerate;
    }

    /** Returns true if homologies are enumerated. */
    public boolean isHomologyEnumerated() {
        return enumHomology;
    }

    /**
     * Sets whether to include Markush code as SD field. Default is false.
     */
    public void setEnumCodeNeeded(boolean value) {
        enumCodeNeeded = value;
    }

    /**
     * Returns true if Markush code is included in generated molecules as SD
     * field.
     */
    public boolean getEnumCodeNeeded() {
        return enumCodeNeeded;
    }

    /**
     * A non-null ID forces the code field on; null clears the ID but leaves the code flag as it
     * was.
     */
    public void setStructureID(String id) {
        structureID = id;
        if (id != null) {
            setEnumCodeNeeded(true);
        }
    }

    public String getStructureID() {
        return structureID;
    }

    /**
     * Sets a filter that will filter structures that matched the Markush ones
     * (e.g. valence check).
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns true if a filter is set.
     * 
     * @see #setFilter(MolFilter)
     */
    protected boolean isFiltered() {
        return filter != null;
    }

    /**
     * Asks the counter whether its count is approximate, wrapping its exception in a
     * PluginException.
     */
    public boolean isApproximateCount() throws PluginException {
        try {
            return counter.isApproximateCount();
        } catch (ExpansionException e) {
            throw new PluginException(e);
        }
    }

   /**
     * Converts the given 1-based atom indexes to 0-based enumeration indexes.
     */
    private void setAtomIndexes(String atoms) throws PluginException {
        // A null option clears any earlier indexes so the atom selection is used again.
        if (atoms == null) {
            enumIndexes = null;
            return;
        }

        try {
            enumIndexes = StringUtil.parseInts(atoms);
            for (int i = 0; i < enumIndexes.length; i++) {
                // Each index is turned to zero-based in place, and a value of 0 or less is
                // rejected; for example "1,5" gives {0, 4}, while "0,3" throws.
                if (--enumIndexes[i] < 0) {
                    throw new PluginException("Atoms are not set properly.");
                }
            }
        } catch (NumberFormatException e) {
            throw new PluginException("Atoms are not set properly.");
        }
    }

   /**
    * Read by run, setLimitedStructureCount and getStructures; -1 means no limit.
    */
   public void setMaxStructureCount(long max) {
        maxStructureCount = max;
    }

    /**
     * Sets whether the molecule is aligned according to its scaffold.
     */
    public void setAlignScaffold(boolean value) {
        alignScaffold = value;
    }

    /**
     * Returns true if molecule should be aligned according to its scaffold.
     */
    public boolean getAlignScaffold() {
        return alignScaffold;
    }

   /** For category values see constants. */
    public void setColoring(int coloring) {
       this.coloring = coloring;
    }

    /** Returns the coloring category. */
    public int getColoring() {
       return coloring;
    }

    /**
     * Clean is needed if neither scaffold alignment nor coloring is set.
     */
    protected boolean isCleanNeeded() {
        // True only when neither alignment nor coloring is requested; for example coloring
        // COLORING_RGROUPS alone gives false.
        return !alignScaffold &&
                coloring == COLORING_NONE;
    }

   /**
      * This is a do-nothing behaviour to avoid exception.
      * {@inheritDoc}
      *
      */
    public void checkMolecule(Molecule mol) throws PluginException {
    }

    /**
     * Sets the molecule with all flags switched off.
     * 
     * {@inheritDoc}
     */
    protected Molecule setMolecule(Molecule mol, boolean st, boolean om,
            boolean storeExplicitHydrogens) throws PluginException {
        // All three flags are forced to false whatever the caller passes.
        return super.setMolecule(mol, false, false, false);
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        // Reset here and set again by getSelectedUnionAtomIndexes when a selection is used;
        // explicit "atoms" indexes take precedence over any selection.
        hasSelectedAtoms = false;
        int[] indexes = (enumIndexes == null)
                ? getSelectedUnionAtomIndexes(mol)
                : enumIndexes;

        // In count-only mode no enumerator is built and the input molecule's selection is left
        // untouched.
        if (calcType != COUNT) { // not count only
            factory.setFilter(filter);
            factory.setRandom(calcType == RANDOM);
            factory.setEnumCodeNeeded(enumCodeNeeded);
            factory.setStructureID(structureID);
            factory.setEnumerateHomology(enumHomology);
            try {
                // Both steps write set sequence numbers and the alignment property onto the input
                // atoms before the enumerator is created from that molecule.
                prepareColoring(mol);
                if (getAlignScaffold()) {
                    scaffoldSkeleton = createScaffoldSkeleton(mol);
                }
                // IllegalArgumentException from the factory, for example for unusable indexes, is
                // reported as a PluginException.
                molEnum = factory.createEnumerator(mol, indexes);
            } catch (IllegalArgumentException e) {
                throw new PluginException(e);
            }
            molEnum.setLicenseEnvironment(licenseEnvironment);
        }
        // The counter is configured in every mode with the same indexes as the enumerator, so the
        // count and the enumeration cover the same atoms.
        counter.setEnumerateHomology(enumHomology);
        counter.setMolecule(mol, indexes);
    }

    /**
     * Puts every scaffold atom, bond and superatom in set 1 and gives each non-homology atom with
     * the atomic number tested below its own set from 2 upward; three such atoms get sets 2, 3 and
     * 4. applyDisplayOptions later colors set 1 and, without R-group coloring, blackens sets 2
     * through 63.
     */
    private void prepareColoring(Molecule mol) {
        if (isScaffoldColoring() || isRgroupColoring()) {
            int setSeq = 2;
            // marking with setSeq all atoms and sgroups
            // for reusing of setSeq (faster than extra containers)
            final int scaffoldAtomCount = mol.getAtomCount();
            for (int i = 0; i < scaffoldAtomCount; ++i) {
                if (mol.getAtom(i).getAtno() == 134 &&
                        !HomologyConversionUtil.isHomologyRAtom(mol.getAtom(i))) { // for r atoms
                    mol.getAtom(i).setSetSeq(setSeq++);
                } else {
                    mol.getAtom(i).setSetSeq(1);
                }
            }
            final int scaffoldBondCount = mol.getBondCount();
            for (int j = 0; j < scaffoldBondCount; ++j) {
                mol.getBond(j).setSetSeq(1);
            }

            // For an RgMolecule only the root structure's S-groups are scanned.
            final Sgroup[] sgroups = (mol instanceof RgMolecule)
                    ? ((RgMolecule) mol).getRoot().getSgroupArray()
                    : mol.getSgroupArray();

            for (Sgroup sg : sgroups) {
                if (sg instanceof SuperatomSgroup) {
                    ((SuperatomSgroup) sg).getSuperAtom().setSetSeq(1);
                }
            }
        }
    }

    /**
     * Clones the input, or its root for an RgMolecule, cleans it to 2D if it has no coordinates,
     * and drops the atoms whose atomic numbers are tested below. Removal runs from the end so the
     * indexes of atoms not yet visited stay valid.
     */
    private Molecule createScaffoldSkeleton(Molecule mol) {
        if (mol == null) {
            return null;
        } else {
            final Molecule scaffoldSkeleton;
            if (mol instanceof RgMolecule) {
                scaffoldSkeleton = ((RgMolecule) mol).getRoot().clone();
            } else {
                scaffoldSkeleton = mol.clone();
            }
            if (getAlignScaffold() && scaffoldSkeleton.getDim() == 0) {
                Cleaner.clean(scaffoldSkeleton, 2, null);
            }
            final int atomCount = scaffoldSkeleton.getAtomCount();
            final boolean[] removed = new boolean[atomCount];
            for (int i = atomCount - 1; i >= 0; --i) {
                final MolAtom atom = scaffoldSkeleton.getAtom(i);
                final int atno = atom.getAtno();
                // special atoms above 109 are removed, except 128 and 129
                if (atno > 109 && atno != 128 && atno != 129) {
                    scaffoldSkeleton.removeAtom(i); 
                    removed[i] = true;
                }
            }
            // Kept atoms are numbered in their original order; with five atoms where 1 and 3 are
            // removed, atoms 0, 2 and 4 get 0, 1 and 2, following the order of the kept atoms in
            // the skeleton.
            int  j = 0;
            for (int i = 0; i < atomCount; ++i) {
                if (!removed[i]) {
                    mol.getAtom(i).putProperty(PROP_ALIGNHIT, j++);
                }
            }
            return scaffoldSkeleton;
        }
    }

    /**
     * Removes the alignment helper property so it does not travel with the structures handed out.
     */
    private void removeHelperProperties(Molecule mol) {
        final int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            mol.getAtom(i).removeProperty(PROP_ALIGNHIT);
        }
    }

    /* returns null if none uniongraph atom is selected */
    private int[] getSelectedUnionAtomIndexes(Molecule mol) {
        int count = 0;
        MoleculeGraph union = mol.getGraphUnion();
        int n = union.getAtomCount();
        for (int i = 0; i < n; ++i) {
            if (union.getAtom(i).isSelected()) {
                ++count;
            }
        }
        if (count == 0) {
            return null;
        } else {
            hasSelectedAtoms = true;
            int[] indexes = new int[count];
            int k = 0;
            for (int i = 0; i < n; ++i) {
                if (union.getAtom(i).isSelected()) {
                    // Outside count mode the selection is cleared on the input so it is not
                    // carried into the enumerated structures.
                    if (calcType != COUNT) { // don't change parent when only a count is needed!
                        union.getAtom(i).setSelected(false); // "enumerate" cannot generate selections
                    }
                    indexes[k++] = i;
                }
            }
            return indexes;
        }
    }

    /**
     * Counts the expansions, mapping overflow to -1, replaces the count by the requested sample
     * size in random mode, caps it and resets the per-run state. Clearing structures makes
     * getStructures enumerate again after each run; the method always returns true.
     */
    public boolean run() throws PluginException {
        checkLicense();
        structures = null;
        try {
            structureCount = counter.countExpansions();
        } catch (ExpansionCounter.ArithmeticOverflowException e) {
            structureCount = -1;
        } catch (IllegalArgumentException e) {
            throw new PluginException(e);
        } catch (ExpansionException e) {
            throw new PluginException(e);
        }

        // In random mode an unlimited request becomes a single structure, so max -1 yields exactly
        // one.
        if (calcType == RANDOM) {
            if (maxStructureCount == -1) {
                maxStructureCount = 1;
            }
            structureCount = maxStructureCount;
        }

        setLimitedStructureCount();

        currentCount = 0;

        return true;
    }

    /**
     * Returns the number enumerated structures.
     * See {@link ExpansionCounter#countExpansionsLarge()}
     */
    public BigInteger countEnumerations() throws PluginException {
        try {
            return counter.countExpansionsLarge();
        } catch (ExpansionException e) {
            throw new PluginException(e);
        }
    }

   /** See {@link ExpansionCounter#countExpansionsMagnitude()} */
    public int countEnumerationsMagnitude() throws PluginException {
        try {
            return counter.countExpansionsMagnitude();
        } catch (ExpansionException e) {
            throw new PluginException(e);
        }
    }

    public long getStructureCount() {
        return structureCount;
    }

    public int getLimitedStructureCount() {
        return limitedStructureCount;
    }

    /**
     * With count 1000 and max 100 the cap is 100; with overflow (-1) and no max the value is -1
     * and becomes Integer.MAX_VALUE, as does an exact count of 5,000,000,000. The result is also
     * given to any existing enumerator as the number of random structures to generate, whatever
     * the mode.
     */
    private void setLimitedStructureCount() {
        long count =
                (structureCount == -1 ||
                (maxStructureCount != -1 && structureCount > maxStructureCount))
                ? maxStructureCount : structureCount;
        limitedStructureCount = (count < 0 || count >= Integer.MAX_VALUE)
                ? Integer.MAX_VALUE : (int) count;
        if (molEnum != null) {
            molEnum.setNumberOfRandomEnumeratesToGenerate(
                    getEnumStructureCount());
        }
    }

    /**
     * Treats a capped count of -1 as unlimited.
     */
    private int getEnumStructureCount() {
        return limitedStructureCount != -1 ? limitedStructureCount
                : Integer.MAX_VALUE;
    }

    /**
     * Stops at the capped count or when the enumerator runs out; it dereferences molEnum, so the
     * input must have been set in a mode other than COUNT.
     */
    public boolean hasMoreStructures() {
        return currentCount < getEnumStructureCount() &&
                molEnum.hasMoreElements();
    }

    /**
      * MolEnumerator returns directly structures without transform.
      * {@inheritDoc}
      *
      */
    public Molecule getNextStructure() {
        // The finally block counts the structure even if nextElement throws; in random mode
        // currentCount stays 0, so only the enumerator's hasMoreElements ends the sequence.
        if (hasMoreStructures()) {
            try {
                Molecule mol = molEnum.nextElement();
                applyDisplayOptions(mol);
                return mol;
            } finally {
                if (!isRandomEnumeration() && limitedStructureCount != -1) {
                    ++currentCount;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Aligns first and colors second, then always strips the helper property, even when neither
     * option is on.
     */
    private void applyDisplayOptions(Molecule mol) {
        final boolean coloringRequired =
                isScaffoldColoring() || isRgroupColoring();
        if (coloringRequired || getAlignScaffold()) {            
            if (getAlignScaffold()) {
                // The 2D coordinates of the generated structure are fixed before it is aligned to
                // the skeleton.
                Fixer2D.fixStructure(mol, "t2000"); // it is tough but it works
                // The hit array maps each skeleton atom to the matching atom of the generated
                // structure.
                MolAligner aligner = new MolAligner(scaffoldSkeleton, mol);
                aligner.calculate(createHitArray(mol));
                aligner.align();
            }
            if (coloringRequired) {
                MDocument doc = getDocument(mol);
                // Set 1 holds the scaffold, so it is red with scaffold coloring and black
                // otherwise; sets from 2 upward keep their own colors only with R-group coloring.
                setSetColoring(doc, 1,
                    isScaffoldColoring() ? Color.RED : Color.BLACK);
                if (!isRgroupColoring()) {
                    // black color for the r-atom sets
                    for (int seq = 2; seq <= 63; ++seq) {
                        setSetColoring(doc, seq, Color.BLACK);
                    }
                }
            }
        }
        removeHelperProperties(mol);
    }

    /**
     * Gives a set the same RGB value and color mode 1 for both its atoms and its bonds.
     */
    private static void setSetColoring(MDocument doc, int seq, Color color) {
        doc.setAtomSetRGB(seq, color.getRGB());
        doc.setAtomSetColorMode(seq, 1);
        doc.setBondSetRGB(seq, color.getRGB());
        doc.setBondSetColorMode(seq, 1);
    }

    /**
     * Builds hit[n] = i for every target atom i whose helper property is n; for example target
     * atom 7 tagged 2 gives hit[2] = 7. Skeleton positions with no tagged target atom keep the
     * Java default of 0.
     */
    private int[] createHitArray(Molecule target) {
        final int[] hit = new int[scaffoldSkeleton.getAtomCount()];
        // initial with -1 unnecesary
        for (int i = target.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = target.getAtom(i);
            if (atom.containsPropertyKey(PROP_ALIGNHIT)) {
                int n = ((Integer) target.getAtom(i).getProperty(PROP_ALIGNHIT));
                hit[n] = i;
            }
        }
        return hit;
    }

    /**
     * Bit tests on the coloring value; COLORING_ALL passes both this and isScaffoldColoring.
     */
    private boolean isRgroupColoring() {
        return (coloring & COLORING_RGROUPS) == COLORING_RGROUPS;
    }

    private boolean isScaffoldColoring() {
        return (coloring & COLORING_SCAFFOLD) == COLORING_SCAFFOLD;
    }

    /**
      * MolEnumerator returns directly structures without transform:
      * we need to aromatize generic structures later.
      * {@inheritDoc}
      *
      */
    public Molecule getNextAromatizedStructure() {
        // Aromatizes the structure in place before returning it; null still means no more
        // structures.
        Molecule mol = getNextStructure();
        if (mol != null) {
            mol.aromatize();
        }
        return mol;
    }

   /**
      * Get all possible structures. This works only if the number of
      * structures is supported by an integer. Specify a max number
      * before through <code>MarkushEnumerationPlugin.setMaxStructureCount(long)</code>
      * to perform it anyway.
      */
    public Molecule[] getStructures() throws PluginException {
        // Allowed when a maximum is set or the exact count fits an int; for example max 10 with 4
        // possible structures caps to 4. The array is cached until the next run, and slots stay
        // null if the enumerator ends early.
        if (maxStructureCount != -1 ||
                (structureCount != -1 && structureCount <= Integer.MAX_VALUE)) {
            int count = maxStructureCount == -1
                    ? (int) structureCount
                    : limitedStructureCount;
            if (structures == null) {
                structures = new Molecule[count];
                for (int i = 0; i < structures.length; i++) {
                    structures[i] = getNextStructure();
                }
            }
            return structures;
        } else {
            throw new PluginException(
              "Too many structures: call setMaxStructureCount(long) to set the number of strucutres to be returned");
        }
    }

    /**
     * Aromatizes copies so the cached array from getStructures is left unchanged; null slots stay
     * null.
     */
    public Molecule[] getAromatizedStructures() throws PluginException {
        Molecule[] mols = getStructures();
        Molecule[] amols = new Molecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            if (mols[i] != null) {
                amols[i] = mols[i].clone();
                amols[i].aromatize();
            }
        }
        return amols;
    }

   /**
    * Shares molEnum with getNextStructure, so both draw from the same sequence, and uses the
    * capped count from the last run.
    */
   public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(molEnum),
                limitedStructureCount, enumCodeNeeded);
    }

   /**
      * {@inheritDoc}
      *
      */
    public Object[] getResultTypes() {
        return types;
    }

   public int getResultDomain(Object type) {
        return 4;
    }

   /**
    * "structures" reports the capped count; every other type is a single value.
    */
   public int getResultCount(Object type) {
        final String typestr = type.toString();
        return typestr.equalsIgnoreCase("structures")
               ? getLimitedStructureCount() : 1;
    }

   /**
    * Only "count" gets a display label of its own; other types are shown as given.
    */
   public String getTypeString(Object type) {
        final String typestr = type.toString().toLowerCase();
        if (typestr.equals("count")) {
            return "Markush library size";
        } else {
            return type.toString();
        }
    }

   /**
    * The index is ignored; "structures" returns the whole array and "count" returns the form
    * chosen by countMode, where SMALL is the default case.
    */
   public Object getResult(Object type, int index) throws PluginException {
        final String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            switch (countMode) {
                case LARGE:
                    return countEnumerations();
                case MAGNITUDE:
                    return new Integer(countEnumerationsMagnitude());
                case STRING:
                    return getLibrarySizeString();
                default:
                    return new Long(getStructureCount());
            }
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

   /**
    * Reparses the atom indexes from arg, reloads the calculation molecule and reruns before
    * answering, so each call recounts.
    */
   public Object getResult(Object type, String arg) throws PluginException {
        setAtomIndexes(arg);
        setMolecule(getCalcMolecule());
        run();
        return getResult(type, 0);
    }

   public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        try {
            if (result instanceof Molecule) {
                // Molecules in an array are exported one after another, separated by line
                // breaks.
                return MolExporter.exportToFormat((Molecule) result, "smarts");
            } else if (result instanceof Molecule[]) {
                // Each molecule is exported as SMARTS, and an IOException from the exporter is
                // wrapped in a PluginException below.
                Molecule[] mols = (Molecule[]) result;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < mols.length; i++) {
                    if (i > 0) {
                        buffer.append('\n');
                    }
                    buffer.append(MolExporter.exportToFormat(mols[i], "smarts"));
                }
                return new String(buffer);
            } else if (result instanceof Number) {
                return result.toString();
            } else if (result instanceof String) {
                return (String) result;
            } else {
                throw new PluginException(
                        "Result should be a molecule or integer object\n" +
                        "instead of: " + result);
            }
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

   /**
     * {@inheritDoc}
     *
     */
    public String getRemark() {
        // Count-only mode never reports a remark; other modes warn only when both the exact and
        // capped counts are -1.
        if (calcType == COUNT) {
            return null;
        }
        return
                getStructureCount() != -1 || getLimitedStructureCount() != -1
                ? null : WARNING;
    }

    /**
     * Returns &lt;string&gt; if count &lt;= 999 999 999,
     * otherwise return ~10^&lt;magnitude&gt;.
     * ("~" prefix if the count is an approximation.)
     */
    public String getLibrarySizeString() throws PluginException {
        // Returns null in random mode. Up to nine digits the exact count is printed with English
        // grouping, so 123456789 becomes "123,456,789" or "~123,456,789" when approximate; longer
        // counts become "~10^" plus the digit count, so 1234567890 gives "~10^10".
        if (calcType == RANDOM) {
            return null;
        }
        final BigInteger count = countEnumerations();
        final int digits = count.toString().length();
        if (digits <= 9) {
            final String formattedCount = new MessageFormat("{0}", Locale.ENGLISH).
                    format(new Object[]{new Integer(count.intValue())});
            return isApproximateCount()
                       ? "~" + formattedCount : formattedCount;
        } else {
            return "~10^" + digits;
        }
    }

   /**
    * Adds the library size to the display molecule under a name that depends on whether the atom
    * selection was used for the count.
    */
   public Molecule getResultMolecule() throws PluginException {
        final Molecule mol = getDisplayMolecule();

        final String libSize = getLibrarySizeString();
        if (hasSelectedAtoms) {
            mol.setProperty("Markush library size for selected generic features",
                             libSize);
        } else {
            mol.setProperty("Markush library size", libSize);
        }
        return mol;
    }
}
