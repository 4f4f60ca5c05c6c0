/*
 * Wraps a Tautomerization engine as a calculator plugin that turns one input molecule into a list
 * of tautomers, or into a single canonical, standard, generic or major tautomer. Callers configure
 * it through setParameters or the individual setters. The plugin base then prepares the input
 * through createStandardizedMolecule and setInputMolecule and calls run. Results are read back
 * through getStructure, getResult or the document source. The mode flags set before run decide
 * which engine method run calls and how getStructureCount and getStructure read results back, so
 * they must stay unchanged between run and reading. Protein inputs, and runs that raise the
 * engine's critical-error flag, skip calculation and yield a copy of the original input.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class TautomerizationPlugin extends CalculatorPlugin {

    /**
     * Engine that holds every configured option and the input molecule. Each forwarding setter
     * writes straight into it, and it is created once per plugin instance, so options carry over
     * from one run to the next.
     */
    private Tautomerization tautomerization = null;
    /**
     * Copy of the molecule given to createStandardizedMolecule, taken before fragment selection
     * and standardization. getStructure returns clones of it when no tautomer result applies.
     */
    private Molecule inputMol = null;
    private Molecule canonicTautomer = null;
    private Molecule standardTautomer = null;
    /**
     * Mode flags. run and getStructure test them in the fixed order canonical, standard, generic,
     * major, so when several are set only the first one takes effect.
     */
    private boolean canonicTautomerCalculation = false;
    private boolean standardTautomerCalculation = false;
    private Molecule genericTautomer = null;
    private boolean genericTautomerCalculation = false;
    private Molecule majorTautomer = null;
    private boolean majorTautomerCalculation = false;

    /**
     * Distribution mode computes the dominant tautomers with their percentages. Unless the major
     * flag is also set, it still reports every computed tautomer, each tagged with its share.
     */
    private boolean dominantTautomerDistributionCalculation = false;

    /**
     * Read only through the deprecated accessor. When true, single-fragment mode rewrites the
     * caller's molecule in place, and the engine is told to conserve the parent of canonical or
     * standard results.
     */
    private boolean modifyInputStructure = false;

    private static final String WARNING = "No multiple structures.";

    /**
     * Accepted values for the comma-separated "type" parameter, checked token by token in
     * setParameters.
     */
    private static String[] TYPE_RANGE = new String[]{"structure",
            "structures",
            "count"};

    private Object[] types = new Object[]{"structure"};

    /**
     * When true, only the largest fragment of a multi-fragment input is processed.
     */
    private boolean single = false;

    /**
     * Resonance calculation is switched off at construction, and nothing else in this class
     * switches it back on.
     */
    public TautomerizationPlugin() {
        super();
        tautomerization = new Tautomerization();
        tautomerization.setResonantCalc(false);
    }

    public String getProductName() {
        return "Isomers Plugin Group";
    }

    public static boolean hasTautomers(Molecule mol) {
        return Tautomerization.isTautomerAble(mol);
    }

    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        tautomerization.setProgressMonitor(pmon);
    }

    /**
     * Shared by all instances. setParameters clears it at its end, so the "rational" deprecation
     * warning prints only until the first setParameters call that completes, unless something sets
     * the flag back.
     */
    public static boolean warningMsgOn = true;
    
    public void setParameters(Properties params) throws PluginException {
        // Only the literal "true", in any case, enables single mode; a missing property leaves it
        // false.
        single = "true".equalsIgnoreCase(params.getProperty("single"));
        String chtypes = params.getProperty("type");
        // A given "type" replaces the default list entirely. Each token is passed to checkType
        // against TYPE_RANGE before it is stored, so "structure,count" yields a two-element array.
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }

        setDoublePrecision(params.getProperty("precision"));

        // Symmetry filtering stays on unless the property is exactly "false", in any case.
        boolean symfilter = !"false".equalsIgnoreCase(params.getProperty("symfilter", "true"));
        setSymmetryFiltering(symfilter);
        double pH = Double.NaN;
        // pH is used unless either spelling of the flag is "false". The value is read from "pH",
        // then from "ph", and stays NaN when both are missing or empty; NaN is then what setpH
        // receives. A non-numeric value makes Double.valueOf throw NumberFormatException.
        boolean considerpH = (!"false".equalsIgnoreCase(params.getProperty("considerpH"))) &&
                (!"false".equalsIgnoreCase(params.getProperty("considerph")));
        if (considerpH) {
            String pHstr = params.getProperty("pH");
            if ((pHstr == null || pHstr.length() == 0)) {
                pHstr = params.getProperty("ph");
            }
            if (pHstr != null && pHstr.length() > 0) {
                pH = Double.valueOf(pHstr);
            }
        }
        setpH(pH);

        // Defaults to 1000. A non-integer value throws NumberFormatException here, before any of
        // the remaining options are applied.
        setMaxStructureCount(Integer.parseInt(params.getProperty("max", "1000")));
        // Each output mode is enabled either by its own boolean property or by a matching
        // calctype, so calctype "generic" and generic=true are equivalent. The default calctype
        // matches no mode and leaves all-tautomer generation in place.
        String calctype = params.getProperty("calctype", "alltautomers");
        boolean canonical = "true".equalsIgnoreCase(params.getProperty("canonical")) || calctype.equalsIgnoreCase("canonical");
        setTakeCanonicalForm(canonical);
        boolean generic = "true".equalsIgnoreCase(params.getProperty("generic")) || calctype.equalsIgnoreCase("generic");
        setTakeGenericTautomer(generic);
        boolean moststable = "true".equalsIgnoreCase(params.getProperty("moststable")) || calctype.equalsIgnoreCase("moststable");
        boolean major = "true".equalsIgnoreCase(params.getProperty("major")) || calctype.equalsIgnoreCase("major");
        // "moststable" sets the same flag as "major".
        setTakeMajorTautomer(major || moststable);
        boolean rational = "true".equalsIgnoreCase(params.getProperty("rational"));
        if (rational && warningMsgOn) {
            System.err.println("Tautomers: Rational option is deprecated! Use 'normal' option instead.");
        }
        boolean normal = "true".equalsIgnoreCase(params.getProperty("normal"));
        // Normal generation mode is only ever switched on here. A later call without the option
        // leaves an earlier setting in place.
        if (rational || normal) {
            setNormalTautomerGenerationMode(true);
        }
        boolean takeDominantTautomers = "true".equalsIgnoreCase(params.getProperty("dominants")) || calctype.equalsIgnoreCase("dominants");
        setTakeDominantTautomers(takeDominantTautomers);
        boolean takeStandardTautomers = "true".equalsIgnoreCase(params.getProperty("standard")) || calctype.equalsIgnoreCase("standard");
        setTakeStandardForm(takeStandardTautomers);
        boolean calculateDominantTautomerDistribution = "true".equalsIgnoreCase(params.getProperty("distribution")) || calctype.equalsIgnoreCase("distribution");
        setDominantTautomerDistributionCalculation(calculateDominantTautomerDistribution);
        // Property name under which ResultIterator stores each tautomer's formatted distribution
        // value.
        dominantTautomerDistributionTag = params.getProperty("tag", "TAUTOMER_DISTRIBUTION");
        // Default path length is 4. Like "max", it is parsed with Integer.parseInt.
        setMaximumTautomerizationPathLength(Integer.parseInt(params.getProperty("pathlength", "4")));
        // Options that default to "true" stay on unless given some other value. Those that default
        // to "false" need an explicit "true".
        setProtectAromaticity("true".equalsIgnoreCase(params.getProperty("protectaromaticity", "true")));
        setProtectCharge("true".equalsIgnoreCase(params.getProperty("protectcharge", "true")));
        setExcludeAntiAromaticCompounds("true".equalsIgnoreCase(params.getProperty("excludeantiaroma", "true")));
        setProtectDoubleBondStereo("true".equalsIgnoreCase(params.getProperty("protectdoublebondstereo", "false")));
        setProtectAllTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectalltetrahedralcenters", "false")));
        setProtectLabeledTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectlabeledtetrahedralcenters", "false")));
        setProtectEsterGroups("true".equalsIgnoreCase(params.getProperty("protectestergroups", "true")));
        String ringProp = params.getProperty("ring", "false");
        setRingChainTautomerizationAllowed("true".equalsIgnoreCase(ringProp));

        // Reached only after every option has been parsed without an exception, so a call that
        // fails keeps the warning enabled for the next call.
        warningMsgOn = false;
    }

    @Deprecated
    public void setCleanResultStructures(boolean clean) {
    } //do nothing
    

    public int[] getChangedAtomIndexes() {
        // Fixed atoms are those the engine left in place. Every other index of the first result
        // structure is reported as changed.
        int[] fixedAtomIndexes = tautomerization.getFixedAtomIndexesForPartialClean();
        if (fixedAtomIndexes == null) {
            return null;
        }
        // The array the engine returned is sorted here so binarySearch can be used below. For
        // example, fixed {3,0,1} on a five-atom tautomer sorts to {0,1,3} and yields changed
        // {2,4}.
        Arrays.sort(fixedAtomIndexes);
        ArrayList changedAtomIndexList = new ArrayList();
        Molecule tautomer = getStructure(0);
        for (int i = 0; i < tautomer.getAtomCount(); i++) {
            if (Arrays.binarySearch(fixedAtomIndexes, i) < 0) {
                changedAtomIndexList.add(Integer.valueOf(i));
            }
        }
        int[] changedAtomIndexes = new int[changedAtomIndexList.size()];
        for (int i = 0; i < changedAtomIndexes.length; i++) {
            changedAtomIndexes[i] = ((Integer) changedAtomIndexList.get(i)).intValue();
        }
        // An empty result is reported as null, the same as when the engine has no fixed indexes.
        return changedAtomIndexes.length == 0 ? null : changedAtomIndexes;

    }


    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }


    public void setMaxStructureCount(int max) {
        tautomerization.setMaxSpeciesCount(max);
    }


    public void setpH(double pH) {
        tautomerization.setpH(pH);
    }

    public void setTimeLimit(double t){
        tautomerization.setTimeLimit(t);
    }

    public void setMaximumTautomerizationPathLength(int length) {
        tautomerization.setTautomerPathLengthCriteria(length);
    }

    public void setProtectAromaticity(boolean pa) {
        tautomerization.protectAromaticity(pa);
    }

    public void setProtectCharge(boolean pc) {
        tautomerization.protectCharge(pc);
    }

    public void setExcludeAntiAromaticCompounds(boolean aa) {
        tautomerization.excludeAntiAroma(aa);
    }

    public void setProtectDoubleBondStereo(boolean protect) {
        tautomerization.setProtectDoubleBondStereo(protect);
    }

    public void setProtectAllTetrahedralStereoCenters(boolean protect) {
        tautomerization.setProtectAllTetrahedralStereoCenters(protect);
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean protect) {
        tautomerization.setProtectLabeledTetrahedralStereoCenters(protect);
    }

    public void setProtectEsterGroups(boolean protect) {
        tautomerization.setProtectEsterGroups(protect);
    }

    public void setRingChainTautomerizationAllowed(boolean allowed) {
        tautomerization.setRingChainTautomerizationAllowed(allowed);
    }

    @Deprecated
    public void setInputMoleculeModified(boolean inputMoleculeModified) {
        modifyInputStructure = inputMoleculeModified;
    }

    @Deprecated
    private boolean isInputMoleculeModified() {
        return modifyInputStructure;
    }

    /**
     * Proteins skip every other check because they are later returned unchanged. For other
     * molecules, the checks run in a fixed order and the first failing one throws.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (Tautomerization.isProtein(mol)) {
            return;
        }
        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
        if (containsPseudoAtom(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
        }
        if (containsSRUSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
        }
        if (containsMulticenterSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }


    @Deprecated
    protected Molecule createStandardizedMolecule(Molecule mol, boolean om) throws PluginException {
        return createStandardizedMolecule(mol);
    }


    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        // The clone is taken before anything below can modify or replace mol, so error and protein
        // results can fall back on the unmodified input.
        inputMol = mol.cloneMoleculeWithDocument();
        // This flag also steers run, getStructure and getStructureCount for the whole calculation.
        isSingleBonded = Tautomerization.isProtein(mol);
        if (isSingleBonded) {
            return mol;
        }
        Molecule molForUse = mol;
        // Picks the fragment with the most atoms. Because the comparison is strict, the earliest
        // fragment wins a tie: fragments of 6, 9 and 9 atoms select the first 9-atom one.
        if (!handlesMultiFragmentMolecules() && molForUse.getFragCount(1) > 1) {
            MoleculeGraph[] frags = molForUse.findFrags(molForUse.getClass(), 1);
            MoleculeGraph frag = frags[0];
            int m = frag.getAtomCount();
            for (int i = 1; i < frags.length; i++) {
                if (frags[i].getAtomCount() > m) {
                    frag = frags[i];
                    m = frag.getAtomCount();
                }
            }
            // With the deprecated modify flag set, the caller's molecule is emptied and refilled
            // with the chosen fragment. Otherwise the fragment object itself is standardized and
            // returned.
            if (isInputMoleculeModified()) {
                molForUse.clear();
                molForUse.fuse(frag);
            } else {
                molForUse = (Molecule) frag;
            }
        }
        standardize(molForUse);
        return molForUse;
    }

    /**
     * Proteins get no explicit-hydrogen data from the base class; an empty list is returned
     * instead.
     */
    protected List<HydrogenData> getExplicitHydrogenData(Molecule cmol, int n) {
        if (Tautomerization.isProtein(cmol)) {
            return new ArrayList<HydrogenData>();
        }
        return super.getExplicitHydrogenData(cmol, n);
    }

    /**
     * The engine receives the prepared molecule and, once createStandardizedMolecule has run, also
     * the raw copy taken before standardization.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        tautomerization.setMolecule(mol);
        if (inputMol != null) {
            tautomerization.setRowInputMolecule(inputMol);
        }
    }

    /**
     * Passed to the engine only in canonical and standard modes.
     */
    private boolean partialNeutralization = false;


    public void setTakePartialNeutralization(boolean pn) {
        partialNeutralization = pn;
    }

    public void setWigglyBondVisibility(boolean vis) {
        tautomerization.setWigglyBondVisibility(vis);
    }

    public void setTakeCanonicalForm(boolean canonical) {
        canonicTautomerCalculation = canonical;
    }

    public void setTakeStandardForm(boolean s) {
        standardTautomerCalculation = s;
    }

    public void setNormalTautomerGenerationMode(boolean normal) {
        tautomerization.setRationalTautomerGeneration(normal);
    }

    @Deprecated
    public void setRationalTautomerGenerationMode(boolean rational) {
        setNormalTautomerGenerationMode(rational);
    }

    public void setTakeGenericTautomer(boolean generic) {
        genericTautomerCalculation = generic;
    }

    @Deprecated
    public void setTakeMostStableTautomer(boolean mostStable) {
        setTakeMajorTautomer(mostStable);
    }

    public void setTakeMajorTautomer(boolean major) {
        majorTautomerCalculation = major;
    }

    public void setTakeDominantTautomers(boolean dominants) {
        tautomerization.setTakeDominantTautomers(dominants);
    }

    public void setDominantTautomerDistributionCalculation(boolean distrib) {
        dominantTautomerDistributionCalculation = distrib;
    }

    private boolean criticalError = false;

    public boolean run() throws PluginException {
        checkLicense();
        // Proteins are never tautomerized. Returning true lets getStructure hand back a copy of
        // the input.
        if (isSingleBonded) {
            return true;
        }
        // The flag is cleared before each calculation so an error from an earlier run does not
        // carry over.
        tautomerization.setCriticalErrorFlag(false);
        if (canonicTautomerCalculation) {
            // The conserved-parent flag and partial neutralization are set just for this call. The
            // conserved-parent flag is reset afterwards so it cannot leak into a later run in
            // another mode.
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            tautomerization.setPartialNeutralization(partialNeutralization);
            canonicTautomer = tautomerization.createCanonicTautomer();
            tautomerization.setParentOfCanonicalStructureConserved(false);
        } else if (standardTautomerCalculation) {
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            tautomerization.setPartialNeutralization(partialNeutralization);
            standardTautomer = tautomerization.createStandardTautomer();
            tautomerization.setParentOfCanonicalStructureConserved(false);
        } else if (genericTautomerCalculation) {
            genericTautomer = tautomerization.createGenericTautomer();
        } else if (majorTautomerCalculation || dominantTautomerDistributionCalculation) {
            // Major and distribution modes share one engine call. The major flag is set only
            // around that call, and the first computed tautomer is kept as the major one.
            tautomerization.setTakeMajorTautomer(true);
            tautomerization.calcDominantTautomerDistribution();
            majorTautomer = tautomerization.getTMolecule(0);
            tautomerization.setTakeMajorTautomer(false);

        } else {
            // Default mode: clears the tautomer-type flags and generates all tautomers, which are
            // later read back by index.
            tautomerization.resetTauTypeFlags(false,false,false,false,false);
            tautomerization.createDACouples();
        }
        
        criticalError = tautomerization.getCriticalErrorFlag();
        
        // Returns false when the engine reported a critical error; getStructure then returns
        // copies of the input.
        return !criticalError;
    }

    public double getDominantTautomerDistribution(int index) {
        return tautomerization.getTauDistribution(index);
    }

    private String dominantTautomerDistributionTag;

    public int[] getNewOldIndexMap() {
        return tautomerization.getNewOldIndexMap();
    }

    public int[] getOldNewIndexMap() {
        return tautomerization.getOldNewIndexMap();
    }




    /**
     * Document source that labels each result with its one-based position. In distribution mode,
     * the label also carries that result's formatted percentage.
     */
    private class ResultSource extends PluginMDocSource {

        public ResultSource(Iterator iterator, int maxCount) {
            super(iterator, maxCount);
        }

        @Override
        public String getDocLabel(int k, MDocument doc) {
            if (!dominantTautomerDistributionCalculation) {
                return String.valueOf(k + 1);
            } else {
                return "Tautomer: " + String.valueOf(k + 1) + "  Distribution: " + format(getDominantTautomerDistribution(k)) + " %";
            }
        }
    }

    /**
     * Walks results from index 0 up to getStructureCount() minus one, wrapping each in a document.
     * Once exhausted, next returns null rather than throwing.
     */
    private class ResultIterator implements Iterator {

        private int currentCount = 0;

        public boolean hasNext() {
            return currentCount < getStructureCount();
        }


        public Object next() {
            if (hasNext()) {
                Molecule structure = getStructure(currentCount);
                MDocument doc = getDocument(structure);
                // The percentage is stored on the structure under the configured tag before the
                // counter advances, so each index stays matched to its own distribution value.
                if (dominantTautomerDistributionCalculation) {
                    structure.setProperty(dominantTautomerDistributionTag, format(getDominantTautomerDistribution(currentCount)));
                }
                currentCount++;
                return doc;
            }
            return null;
        }


        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Single-result modes and proteins always report one structure. Distribution mode without the
     * major flag, and the default mode, report the engine's tautomer count.
     */
    public int getStructureCount() {
        return (isSingleBonded ||
                canonicTautomerCalculation ||
                standardTautomerCalculation ||
                genericTautomerCalculation ||
                majorTautomerCalculation)
               ? 1
               : tautomerization.getTCount();
    }

    public Molecule getStructure(int index) {
        Molecule struc = null;
        // A critical error or protein input yields a fresh clone of the original input on each
        // call, whatever the index.
        if (criticalError || isSingleBonded) {
            struc = inputMol.cloneMoleculeWithDocument();
        } else {
            // Same mode priority as run. In the single-result modes the index is ignored and the
            // same molecule object is returned on every call.
            if(canonicTautomerCalculation) {
                struc = canonicTautomer;
            } else if (standardTautomerCalculation) {
                struc = standardTautomer;
            } else if (genericTautomerCalculation) {
                struc = genericTautomer;
            } else if (majorTautomerCalculation) {
                struc = majorTautomer;
            } else {
                struc = tautomerization.getTMolecule(index);
            }
        }

        // Applied to every returned structure, including the input clone.
        cleanExplicitHydrogens(struc);

        return struc;
    }

    int cleancount = 0;

    /**
     * Only structures with coordinates of dimension greater than one are touched, and only when
     * the engine reports fewer fixed atoms than the structure has.
     */
    private void cleanExplicitHydrogens(Molecule structure) {
        if (structure.getDim() > 1) {
            int[] fixedAtomIndexes = tautomerization.getFixedAtomIndexesForPartialClean();
            if (fixedAtomIndexes != null && fixedAtomIndexes.length < structure.getAtomCount()) { //cleanellenőrzés
                    HashSet<MolAtom> deuteriumNeighbors = new HashSet<MolAtom>();
                    HashSet<MolAtom> tritiumNeighbors = new HashSet<MolAtom>();
                    HashSet<MolAtom> activeAtoms = new HashSet<MolAtom>();
                    // Every non-fixed atom is treated as a hydrogen bonded to its first ligand.
                    // Iterating from the highest index down keeps the lower indexes still to be
                    // checked valid after each removal.
                    for (int i = structure.getAtomCount() - 1; i >= 0; i--) {
                        if (!Ints.contains(fixedAtomIndexes, i)) {
                            MolAtom hydrogen = structure.getAtom(i);
                            MolAtom activeAtom = hydrogen.getLigand(0);
                            activeAtoms.add(activeAtom);
                            // Isotope masses are remembered per neighbor because the hydrogens
                            // added back below carry no mass number.
                            if (hydrogen.getMassno() == 2) {
                                deuteriumNeighbors.add(activeAtom); 
                            }
                            if (hydrogen.getMassno() == 3) {
                                tritiumNeighbors.add(activeAtom); 
                            }
                            structure.removeAtom(hydrogen);
                        }
                    }
                    // Explicit hydrogens are regenerated only on atoms that lost one, so their new
                    // positions come from the hydrogenize step.
                    Hydrogenize.convertImplicitHToExplicit(structure, activeAtoms.toArray(new MolAtom[activeAtoms.size()]), 16384);
                    // Every hydrogen with mass number 0 on an atom that lost a deuterium or
                    // tritium then receives mass number 2 or 3 respectively.
                    for (MolAtom d : deuteriumNeighbors) {
                        for (MolAtom ligand : d.getLigands()) {
                            if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
                                ligand.setMassno(2);
                            }
                        }
                        
                    }
                    for (MolAtom t : tritiumNeighbors) {
                        for (MolAtom ligand : t.getLigands()) {
                            if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
                                ligand.setMassno(3);
                            }
                        }                       
                    }
                }
            }
    }

    
    @Deprecated
    public Molecule[] getStructures() {
        Molecule[] mols = new Molecule[getStructureCount()];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = getStructure(i);
        }
        return mols;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 4;
    }

    /**
     * Only the "structure" type is indexed; "structures" and "count" each count as one result.
     */
    public int getResultCount(Object type) {
        String typestr = type.toString();
        return typestr.equalsIgnoreCase("structure") ? getStructureCount() : 1;
    }

    /**
     * Type matching ignores case. "count" returns the structure count boxed as an Integer, and an
     * unrecognized type throws.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        }
        if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        }
        if (typestr.equalsIgnoreCase("count")) {
            return getStructureCount();
        }
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Molecules are exported as SMILES; any IOException from the export is wrapped in
        // PluginException.
        if (result instanceof Molecule) {
            try {
                return MolExporter.exportToFormat((Molecule) result, "smiles");
            } catch (IOException e) {
                throw new PluginException(e);
            }
        }
        // An array becomes one SMILES per line with no trailing newline, and an empty array yields
        // an empty string.
        if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) result;
            StringBuffer buffer = new StringBuffer();
            String smiles;
            try {
                // The SMILES strings are separated by line breaks.
                for(int i=0; i< mols.length; i++){
                    if(i > 0){
                        buffer.append('\n');
                    }
                    smiles = MolExporter.exportToFormat(mols[i], "smiles");
                    buffer.append(smiles);
                }
            } catch (IOException e) {
                throw new PluginException(e);
            }
            return new String(buffer);
        }
        // Integer results, as produced by the "count" type, print as decimal text. Anything else,
        // including null, throws.
        if (result instanceof Integer) {
            return result.toString();
        }

        throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);

    }

    public String getRemark() {
        // The warning can only appear in the default or distribution-only modes, since every other
        // case reports exactly one structure.
        return getStructureCount() == 0 ? WARNING : null;
    }

    public String getErrorMessage() {
        // Returns an empty string rather than null when there was no critical error.
        return criticalError?"Inconsistent molecular structure.":"";
    }


    /**
     * The error state is checked first, then the mode flags in priority order; any other case gets
     * the plural title.
     */
    protected String getTitle() {
        if (criticalError) {
            return "Input molecule";
        }

        if (canonicTautomerCalculation) {
            return "Canonical tautomer";
        }

        if (genericTautomerCalculation) {
            return "Generic tautomer";
        }

        if (majorTautomerCalculation) {
            return "Major tautomer";
        }


        return "Tautomers";
    }

    @Override
    public void standardize(Molecule mol) {
        boolean partialCleanNeeded = false;
        List<MolAtom> simpleAtoms = new ArrayList<MolAtom>();
        if (mol.getDim()>0 && mol.getSgroupCount()>0) {
            for (int i=0; i<mol.getAtomCount(); i++)
                simpleAtoms.add(mol.getAtom(i));
            for (int i=0; i<mol.getSgroupCount(); i++) {
                Sgroup sgroup = mol.getSgroup(i);
                for (int j=0; j<sgroup.getAtomCount(); j++)
                    simpleAtoms.remove(sgroup.getAtom(j));
            }
            partialCleanNeeded = true;
        }
        // S-groups are expanded before ionic-group standardization and aromatization, so those
        // later steps work on the molecule without S-group structure.
        mol.ungroupSgroups(0);
        standardizeIonicGroups(mol);
        mol.aromatize(2);
    }

    /**
     * Each instance keeps per-run results and mode flags in fields, and this method reports that
     * multi-threaded runs are not enabled.
     */
    public boolean isMultiThreadedRunEnabled() {
        return false;
    }

    /**
     * Set by createStandardizedMolecule when the input is a protein. It turns run into a no-op and
     * makes every result a copy of the input.
     */
    private boolean isSingleBonded = false;

    public String getWarningMessage() {
        return isSingleBonded ? "PDB format is not supported for tautomerization" : "";
    }
}
