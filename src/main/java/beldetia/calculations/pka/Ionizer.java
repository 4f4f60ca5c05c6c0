package beldetia.calculations.pka;

import beldetia.calculations.CanonicResonant;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;
import beldetia.util.MarvinConfigUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * pKa calculation
 */
public class Ionizer {
    /**
     * Name of folder that contains all the parameter files.
     */
    public static final String PKA_PARAMETER_FOLDER_NAME = "calculations/training/";

    /** Extension name of parameter files. */
    public static final String PKA_PARAMETER_FILE_SUFFIX = "pkadata";

    /** Name of the conifg folder. */
    public static final String CONFIG_FOLDER_NAME = "config/";

    /**
     * Absolute path of the correction parameter file. setCorrectionParameters loads it only while
     * it is non-null and no PKaTrainingResult is held, and setCorrectionData resets it to null.
     */
    String pKaDirectoryPath = null;

    /**
     * Lower bound for the reported basic pka values.
     */
    public double BCUTOFF = -10;

    /**
     * Upper bound for the reported acidic pka values.
     */
    public double ACUTOFF = 20;

    /**
     * Percentage below which a microspecies population counts toward sortedMspCount in both
     * getMspH overloads.
     */
    private double msdistLimit = 0.01; //used in getMspH
    /**
     * Upper limit on enumerated sites. setMicroArrayInfo truncates ionizableAtomCount to it, and
     * the bit loops in getSpeciesCharge, calcMsIonizationState, getLargestBitPos and
     * calcSpeciesRatio scan this many low bits of a code.
     */
    private int maxIons = 8;

    /**
     * Number of sites in the current model. initMicropk0 counts it, setMicroArrayInfo caps it at
     * maxIons, calcMetalIonpKa forces it to 1, and calcMicropKa replaces it with the number of
     * atoms that kept a pKa.
     */
    private int ionizableAtomCount;
    /**
     * Atom indices of the ionizable sites. Entry k belongs to bit k of every microspecies code and
     * stays aligned with ionizationState and microK, which every reordering method swaps together.
     */
    private int[] ionizedAtoms;
    /**
     * microSpecCount is the number of the species sampled by
     * the ionized atoms.
     * The value is 2^(number of ionized atoms).
     */
    public int microSpecCount;
    /**
     * One bit code per microspecies. Index 0 is the un-ionized form and the last index has all
     * sites ionized; calcMicroSpecies fills the array grouped by ionization level.
     */
    private int[] microSpec;
    /**
     * One row per ionization level, holding the level, the first microspecies index of that level
     * and the last.
     */
    private int[][] microSpecInfo;

    /**
     * -1 marks an acidic site that loses hydrogens when its bit is set; +1 marks a basic site that
     * gains one.
     */
    private int[] ionizationState; // +1 or -1
    /**
     * Boolean value indicating if the microspecies population 
     * of the species were calculated. See also
     * Ionizer#calculatepKa(double).
     * 
     * @see Ionizer#calculatepKa(double)
     */
    public boolean speciesDistribution = false;
    /**
     * Permutation of microspecies indices with the most populated species first. calcSpeciesOrder
     * and recalcSpeciesOrder build it, and the getSorted* getters read through it.
     */
    private int[] msOrd;
    /**
     * Populations. Before calcMsDistribution, entry i-1 holds the ratio of species 0 to species i;
     * afterwards, entry i holds the percentage of species i.
     */
    private double[] msdist = null;
    /**
     * Log10 companion of msdist. Before normalization it accumulates log10 of the species 0
     * population over this species' population along the parent chain, so a smaller value means a
     * more populated species; calcMsDistribution rewrites it as log10 of each percentage.
     */
    private double[] msdistMan;
    /**
     * Macro pKa values indexed by pKa index (pkalc.pkaAtomIndex), NaN where none exists. calcpKa
     * first stores them in ionization-step order and then moves them to their pKa indices.
     */
    private double[] macropKa = null;
    /**
     * Acid-base type (ACIDIC, BASIC or UNKNOWN) for each pKa index. initMicropk0 hands this same
     * array to pkalc.pKaType.
     */
    private int[] macropKaType = null;
    /**
     * For each macro pKa in step order, the pKa index of the site that assignAtom attributed it
     * to.
     */
    private int[] macropKaAtoms = null;

    public static final int ACIDIC = -1;

    public static final int BASIC = 1;

    public static final int UNKNOWN = 0;

    /**
     * Basic pKa type code that setFuranStruct looks for in the first entry of an atom's basic type
     * array.
     */
    public static final int FURANOXYGEN = 2800;

    /**
     * Intrinsic pKa engine built around the Charge model in calcStartValues. It is replaced on
     * every initMsCalculation, and getMicropKa repoints it at individual microspecies.
     */
    protected IntrinsicIonization pkalc;
    protected Molecule mol = null;
    /**
     * Selects micro mode (calcMicropKa) instead of the microspecies distribution path in
     * calculatepKa. It also stops calcStartValues from neutralizing the working molecule.
     */
    public boolean micropKaCalc = false;
    /**
     * For each microspecies (offset by one), the pKa used to step from its parent. Acidic steps
     * are stored minus 10000 so that recalcSpeciesOrder can tell the direction by comparing with
     * -9000.
     */
    private double[] logDInfok = null;
    /**
     * For each microspecies (offset by one), the index of its parent species, so distributions at
     * another pH can be rebuilt without new pKa calculations.
     */
    private int[] logDInfoms = null;
    public boolean ionOverflow = false;
    /**
     * Intrinsic pKa of each site in site order, parallel to ionizedAtoms.
     */
    private double[] microK;
    /**
     * The pKa in the opposite direction for each pKa index, for example the basic value of an atom
     * chosen as an acid; its type is kept in secondMacropKaType.
     */
    private double[] secondMacropKa;
    private int[] secondMacropKaType;
    /**
     * Number of sites found before setMicroArrayInfo caps the count at maxIons; in micro mode, the
     * count calcMicropKa ends with.
     */
    public int maxIonCounter = 0;
    /**
     * Population grid [species][pH point] in percent. getMspH fills it, or for a metal ion it is
     * taken from PKaMetalIons.
     */
    private double[][] pHMsDist = null;

    /**
     * When set, calculatepKa rebuilds the pH grid and getMspH may fill pHMsDist.
     */
    private boolean mspHCalc = false;
    /**
     * True once pHMsDist holds a complete grid. getMspH and calcpI rely on it, and calculatepKa
     * clears it when mspHCalc is on.
     */
    private boolean mspHAvailable = false;
    /**
     * Default grid runs from pH 0 to 14 in steps of 1, matching pHStepCount 14 and giving 15
     * points once setpH runs.
     */
    private double pHLower = 0.0, pHUpper = 14.0, pHStepSize = 1.0;
    private int pHStepCount = 14;
    private double[] pHPoints = null;
    /**
     * When set, populations are weighted by the degeneracy counts in TO. setStartAtomOrder always
     * leaves it true at its end.
     */
    private boolean symmetric = false;
    /**
     * Degeneracy count per microspecies from setDegIndex: 1 for a unique form, more for a form
     * that absorbed duplicates, 0 for a duplicate.
     */
    int[] TO = null;
    /**
     * Net charge at each pH grid point from calcpI, left sorted by descending magnitude rather
     * than by pH.
     */
    private double[] pHCharge = null;
    /**
     * Isoelectric point from the last successful calcpI; NaN until one succeeds.
     */
    public double pI = Double.NaN;


    /**
     * STATICpKaPREFIX or DYNAMICpKaPREFIX. The dynamic mode retypes pKa values by atom charge and
     * dearomatizes the molecule during neutralization.
     */
    private int pKaPrefixType = 1;

    public static final int STATICpKaPREFIX = 1;

    public static final int DYNAMICpKaPREFIX = 2;

    /**
     * Copy of pkalc.getlogPHBondCount() taken at the end of calcStartValues. calcMicropKa restores
     * the value it had before that method's extra passes.
     */
    private int logPHBondCounter = 0;

    double TOLERANCE = 0.001;
    private int acidCount = 0;
    private int baseCount = 0;
    /**
     * Absolute temperature in kelvin used by addTempCorrection; at 298 the correction leaves
     * values unchanged.
     */
    double temp = 298;
    /**
     * Set when a hydrogen count could not be lowered or when the Charge model reports a valence
     * problem; only setMolecule clears it.
     */
    boolean hValenceError;
    boolean aromaticAzaError;
    boolean repairabelAzaError;
    boolean notFixableAzaError;
    boolean fixableAzaError;

    boolean saltEffect = false;
    boolean saltExist = false;
    /**
     * pH used to choose between an atom's acidic and basic pKa in initMicropk0, setStrengthOrder
     * and calcSpeciesRatio; 7.40 by default.
     */
    protected double majpH = 7.40;
    /**
     * Aromatization type passed to Charge and to pkalc; -1 by default.
     */
    protected int aromType = -1;
    /**
     * When true and more sites than maxIons are found, calcStartValues stops and flags
     * largeModelRecomended instead of truncating.
     */
    boolean largeModelAllowed = false;
    boolean largeModelRecomended = false;
    boolean isTautomerCalculation = false;
    /**
     * The caller's molecule as given, returned by getMolecule. Charges read from it in getpKaSet,
     * setDynamicpKaPrefixes, setStartAtomOrder and setCchgState are the input charges, not the
     * neutralized ones.
     */
    Molecule molCopy;

    /**
     * When set, calcSpeciesRatio chooses between an atom's acidic and basic micro pKa by comparing
     * their midpoint with majpH.
     */
    boolean logDFlag = false;
    /**
     * Set only during getMajorMicroSpecies. It makes initMicropk0 drop one-sided pKa values
     * outside the limits of setAcidicSafetypKa and setBasicSafetypKa.
     */
    boolean majorMsCalc;
    /**
     * Set by neutralize when a charged atom's valence does not allow neutralization;
     * calcStartValues turns it into a Charge critical error.
     */
    boolean structureError;
    /**
     * Set when a carbanion was neutralized; calcStartValues then marks such atoms in PolarGroups
     * through setCchgState.
     */
    boolean negativeCFlag;

    /**
     * Enables the per-center pKa corrections. getCenterCorrection returns zeros unless both this
     * flag and correctionInfoAvailable are true.
     */
    boolean createCenterInfo = false;
    /**
     * Parameter type strings for each center found by setCenters, passed to the training result
     * lookup.
     */
    String[][] molCenterParams;
    /**
     * Per-atom correction factors; getCenterCorrection negates them, so they are subtracted from
     * the intrinsic acidic and basic pKa values.
     */
    private double[] ApKaCorrFactor;
    private double[] BpKaCorrFactor;

    /**
     * One entry {group number, atom index} per site. Sites with equal pKa share a group number
     * starting at 1; 0 means the site has no partner.
     */
    int[][] symInfo;
    /**
     * When set, setStartAtomOrder orders unequal sites by getChangeFlag instead of by ascending
     * microK.
     */
    boolean reversStartOrder = false;
    /**
     * Becomes true when at least one center received a non-NaN correction factor.
     */
    boolean correctionInfoAvailable = false;
    /**
     * Direction index copied from the center data and used for every factor lookup.
     */
    int dirIndex;

    /**
     * Loaded or supplied correction data; null disables the factors in setCenters.
     */
    private PKaTrainingResult trainingResult;

    boolean ionizableAtomInfoAvailable;
    /**
     * Set by setTemporarypKaDirectionPath. It keeps calcStartValues from replacing a null path
     * with the default library.
     */
    boolean pkaTeach = false;
    boolean loocvFlag = false;
    /**
     * When true, initMicropk0 drops an out-of-range second pKa and marks an out-of-range lone pKa
     * as -1 in pkalc's type table. initMicropk0 resets the flag at its end.
     */
    boolean clear;

    /**
     * Count of population entries below msdistLimit from the last getMspH call.
     */
    int sortedMspCount;
    /**
     * Makes setDegIndex compare microspecies after canonical resonance, so resonance-equivalent
     * forms can be merged.
     */
    boolean pKaTautomer = false;
    /**
     * Number of positively charged atoms that neutralize left charged.
     */
    int fixPchg = 0;
    /**
     * Number of ionization levels set by calcMicroSpecies and read by getIonizationLevel.
     */
    int ionizationLevelCount;
    /**
     * True when the molecule is a single metal atom; pKa values and distributions then come from
     * PKaMetalIons.
     */
    boolean anyMetal;

    /**
     * Metal ion calculator created by calcMetalIonpKa. Its critical error flag guards the later
     * metal distribution steps.
     */
    PKaMetalIons pkam = null;

    /**
     * Sets the molecule; the calculations work on a copy of it.
     *
     * @param m
     * @see Ionizer#setLargeModelFlag(boolean)
     */
    public void setMolecule(Molecule m) {
        // molCopy keeps the caller's object and mol a clone, so neutralization and trial
        // protonations in later steps change only the clone.
        molCopy = m;
        mol = m.cloneMoleculeWithDocument();
        hValenceError = false;
    }

    /**
     * Returns the molecule for pKa calculations in the state it was given by the user.
     * Note that calculations use a copy of this molecule: if changes to the
     * molecule are to be preserved, be sure to call
     * setMolecule() with the changed molecule input after changes were made.
     *
     * @return
     */
    public Molecule getMolecule() {
        return molCopy;
    }

    public void setTautomerFlag(boolean tf) {
        pKaTautomer = tf;
    }

    protected void setTemporarypKaDirectionPath(String u) {
        pKaDirectoryPath = u;
        // Marking teaching mode stops calcStartValues from substituting the default correction
        // library.
        pkaTeach = true;
    }

    protected void setLoocvFlag(boolean b) {
        loocvFlag = b;
    }

    /**
     * The file provided will be used as a parameter file for correcting
     * pKa values. Set to null if no corrections (except for the default ones)
     * are to be applied.
     * @param path
     */
    public void setCorrectionLibraryAbsolutePath(String path) {
        pKaDirectoryPath = path;
        // A non-null path switches corrections on; null switches them off without discarding an
        // already loaded trainingResult. A path set after data were loaded is not read while
        // trainingResult stays non-null.
        createCenterInfo = pKaDirectoryPath != null;
    }

    /**
     * Returns the path to the currently used parameter file.
     * @return
     */
    public String getCorrectionLibraryAbsolutePath() {
        return pKaDirectoryPath;
    }

    /**
     * Appends the parameter suffix when it is missing, so calculations/training/abc becomes
     * calculations/training/abc.pkadata. The path is then resolved through ConfigUtils first and,
     * if that yields null, through the package config folder search; the result is null when both
     * fail.
     */
    private String convertToAbsolutePath(String path) {
        if (!path.endsWith("." + PKA_PARAMETER_FILE_SUFFIX)) {
            path += "." + PKA_PARAMETER_FILE_SUFFIX;
        }
        String absolutePath = ConfigUtils.getFilePathFromUserHomeDir(path);
        if (absolutePath == null) {
            absolutePath = MarvinConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + path);
        }
        return absolutePath;
    }

    /**
     * The resource identified by correctionLibraryId will be used as a parameter
     * file for correcting pKa values. A null correctionLibraryId is ignored.
     */
    public void setCorrectionLibrary(String correctionLibraryId) {
        if (correctionLibraryId != null) {
            // A null result from the lookup reaches setCorrectionLibraryAbsolutePath and switches
            // corrections off.
            setCorrectionLibraryAbsolutePath(convertToAbsolutePath(PKA_PARAMETER_FOLDER_NAME + correctionLibraryId));
        }
    }

    /** 
     * @param utp
     * @deprecated please use {@link Ionizer#setCorrectionLibrary(String)} or {@link Ionizer#setCorrectionLibraryAbsolutePath(String)}] instead.
     */
    @Deprecated
    public void useCorrectionLibrary(boolean utp) {
        // Only toggles corrections; the path and any loaded data stay as they are.
        createCenterInfo = utp;
    }

    /**
     * Sets the maximum number of sites to be ionized.
     * By default, it is set to 8.
     * @param maxIons
     */
    public void setMaxIons(int maxIons) {
        // Takes effect on the next calculation, where setMicroArrayInfo caps the site count at
        // this value.
        this.maxIons = maxIons;
    }

    public int getMaxIons() {
        return maxIons;
    }

    public void setpKaPrefixType(int pKaPtype) {
        this.pKaPrefixType = pKaPtype;
    }

    public int getpKaPrefixType() {
        return pKaPrefixType;
    }

    public boolean getIonOverflowStatus() {
        return ionOverflow;
    }

    /**
     *
     * @param largeModelInvoked
     * @see Ionizer#getSpecialGroups()
     */
    public void setLargeModelFlag(boolean largeModelInvoked) {
        largeModelAllowed = largeModelInvoked;
    }

    public boolean isLargeModelRecomended() {
        return largeModelRecomended;
    }

    public void setTautomerCalculationFlag(boolean tauCalc) {
        this.isTautomerCalculation = tauCalc;
    }

    public boolean getHValenceError() {
        return hValenceError;
    }

    public int getMaxIonsCounter() {
        return maxIonCounter;
    }

    public void setBasicpKaLowerLimit(double bpka) {
        BCUTOFF = bpka;
    }

    public void setAcidicpKaUpperLimit(double apka) {
        ACUTOFF = apka;
    }

    /**
     * Setting <code>true</code>, it ensures the calculation of micro pKa values
     * instead of macro pKa values.
     * The default value is <code>false</code>.
     *
     * @param microCalc true or false
     */
    public void setmicropKaCalc(boolean microCalc) {
        this.micropKaCalc = microCalc;
    }

    /**
     * If no value set, the value of absolute temperature is 298 K by default.
     *
     * @param Temp
     */
    public void setTemperature(double Temp) {
        temp = Temp;
    }

    public double getTemperature() {
        return temp;
    }

    /**
     * Returns a macroscopic pKa value for a given index.
     * @param ind
     * @return
     */
    public double getMultypKa(int ind) {
        // The argument is a pKa index, not an atom index. The value is temperature-corrected
        // according to macropKaType at that index.
        if (hasCriticalError()) {
            return Double.NaN;
        }
        return addTempCorrection(ind, macropKa[ind]);
    }

    /**
     * Returns a macro pKa value for the specified atom.
     *
     * @param atomIndex the atom index
     * @return the macro pKa value
     */
    public double getpKa(int atomIndex) {
        if (hasCriticalError()) {
            return Double.NaN;
        }
        // pkaAtomIndex maps an atom to its pKa index, or -1 when the atom has none.
        int ind = pkalc.pkaAtomIndex[atomIndex];
        if (ind == -1) {
            return Double.NaN;
        }
        return addTempCorrection(ind, macropKa[ind]);
    }

    /**
     * Reverse of pkalc.pkaAtomIndex: a linear search for the first atom mapped to the given pKa
     * index, or -1 if there is none.
     */
    private int getAtomIndex(int macropKaIndx) {
        for (int i = 0; i < pkalc.pkaAtomIndex.length; i++) {
            if (pkalc.pkaAtomIndex[i] == macropKaIndx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a macro pKa value for the specified atom and specified type.
     * <ul>
     * <li>Fors more details about the concept of pKa see {@link #getpKa(int)}</li>
     * <li>The types of atoms are given by the constants of the {@link Ionizer} class.</li>
     * <li>For multiple *.getpKa* functions, see {@link #getpKa(int)}</li>
     * </ul>
     *
     * @param atomIndex the atom index
     * @param type
     * @return the macro pKa value
     */
    public double getpKa(int atomIndex, int type) {
        if (hasCriticalError()) {
            return Double.NaN;
        }
        int ind;
        try {
            // An atom index outside the table yields NaN instead of an exception.
            ind = pkalc.pkaAtomIndex[atomIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            return Double.NaN;
        }
        if (ind == -1) {
            return Double.NaN;
        }
        double pKa = Double.NaN;
        // The primary value is returned when its type matches. Otherwise the opposite-direction
        // value is used if present and of the requested type; failing both, the result is NaN.
        int type1 = macropKaType[ind];
        if (type == type1) {
            pKa = macropKa[ind];
        }
        else if (!Double.isNaN(secondMacropKa[ind]) && secondMacropKaType[ind] == type) {
            pKa = secondMacropKa[ind];
        }
        return addTempCorrection(ind, pKa);
    }

    /**
     * Returns the acid-base type of an ionizable group.
     *
     * @param atomIndex
     * @return ACIDIC, BASIC, or UNKNOWN according to the acid-base type of the
     * ionizable atom
     */
    public int getpKaType(int atomIndex) {
        if (hasCriticalError()) {
            return UNKNOWN;
        }
        int ind = pkalc.pkaAtomIndex[atomIndex];
        if (ind == -1) {
            return UNKNOWN;
        }
        return macropKaType[ind];
    }

    /**
     * Returns the pKa values of the given type for the specified atom.
     * <ul>
     * <li>With the dynamic prefix type the values are ordered according to
     * the charge of the atom.</li>
     * <li>With the static prefix type only atoms with a single ionizable
     * site are reported.</li>
     * <li>For  multiple *.getpKa* functions, see {@link #getpKa(int)}</li>
     * </ul>
     *
     * @param atomIndex the atom index
     * @param type
     * @return the macro pKa values
     */
    public double[] getpKaSet(int atomIndex, int type) {
        if (hasCriticalError()) {
            return null;
        }
        int ind = pkalc.pkaAtomIndex[atomIndex];
        if (ind == -1) {
            return null;
        }
        double[] result = null;
        // For a metal ion, all acidic values from PKaMetalIons are returned at once, as the same
        // array the instance holds.
        if (anyMetal && type == -1) {
            return macropKa;
        }
        // K collects up to four values and s counts how many were filled; NaN marks an empty slot.
        double[] K = {0, 0, 0, 0};
        K[0] = Double.NaN;
        K[1] = Double.NaN;
        K[2] = Double.NaN;
        K[3] = Double.NaN;
        int s = 0;
        int chg = 0;

        if (pKaPrefixType == DYNAMICpKaPREFIX) {
            if (Double.isNaN(macropKa[ind]) && Double.isNaN(secondMacropKa[ind])) {
                return result;
            }
            // The charge is read from the caller's molecule, so it reflects the input charge state
            // rather than the neutralized working copy.
            Molecule m = getMolecule();
            MolAtom a = m.getAtom(atomIndex);
            chg = a.getCharge();
            // An atom with one pKa index contributes its primary value when the type matches, plus
            // its second value only if the atom is charged. A neutral atom whose primary type
            // differs contributes its second value instead.
            if (pkalc.aMultiplicity[ind] == 1) {
                if (macropKaType[ind] == type) {
                    K[0] = macropKa[ind];
                    ++s;
                    addTempCorrection(ind, K[0]);
                    if (!Double.isNaN(secondMacropKa[ind])) {
                        if (chg != 0) {
                            K[1] = secondMacropKa[ind];
                            ++s;
                            addTempCorrection(ind, K[1]);
                        }
                    }
                } else if (secondMacropKaType[ind] == type) {
                    if (chg == 0) {
                        K[0] = secondMacropKa[ind];
                        ++s;
                        addTempCorrection(ind, K[0]);
                    }
                }

            } else if (pkalc.aMultiplicity[ind] == 2) {
                if (macropKaType[ind] == type) {
                    K[0] = macropKa[ind];
                    ++s;
                    addTempCorrection(ind, K[0]);
                    if (macropKaType[ind + 1] == type) {
                        K[s] = macropKa[ind + 1];
                        ++s;
                        addTempCorrection(ind + 1, K[s]);
                    }
                    if (!Double.isNaN(secondMacropKa[ind])) {
                        if (chg != 0) {
                            K[s] = secondMacropKa[ind];
                            ++s;
                            addTempCorrection(ind, K[s]);
                        }
                    }
                } else if (macropKaType[ind + 1] == type) {
                    K[0] = macropKa[ind + 1];
                    ++s;
                    addTempCorrection(ind + 1, K[0]);
                }
                if (secondMacropKaType[ind] == type) {
                    if (chg == 0) {
                        K[s] = secondMacropKa[ind];
                        addTempCorrection(ind, K[s]);
                        ++s;
                    }
                }

            }
        } else if (pKaPrefixType == STATICpKaPREFIX) {
            // Static mode reports only atoms with a single pKa index and returns at most one
            // temperature-corrected value, via getpKa(int, int).
            if (pkalc.aMultiplicity[ind] == 1) {
                double p = getpKa(atomIndex, type);
                if (!Double.isNaN(p)) {
                    result = new double[1];
                    result[0] = p;
                }
            }
            return result;

        }
        if (Double.isNaN(K[0])) {
            return null;
        }
        result = new double[s];
        // The order of two values depends on the input charge: positive atoms get ascending
        // values, negative atoms descending, and neutral atoms keep the gathering order. For
        // example, charge +1 with K = {9.5, 4.2} yields {4.2, 9.5}.
        if (s == 1) {
            result[0] = K[0];
        } else if (s == 2) {
            result[0] = K[0];
            result[1] = K[1];
            if (chg > 0) {
                if (result[0] > result[1]) {
                    double c = result[0];
                    result[0] = result[1];
                    result[1] = c;
                }
            } else {
                if (chg < 0) {
                    if (result[0] < result[1]) {
                        double b = result[0];
                        result[0] = result[1];
                        result[1] = b;
                    }
                }
            }

        } else if (s == 3) {
            result[0] = K[0];
            result[1] = K[1];
            result[2] = K[2];
            if (chg < 0) {
                if (result[0] < result[1]) {
                    double b = result[1];
                    result[1] = result[0];
                    result[0] = b;
                }
            } else {
                if (chg > 0) {
                    if (result[2] < result[0]) {
                        double b = result[0];
                        result[0] = result[2];
                        result[2] = b;
                    }
                    if (result[1] > result[2]) {
                        double b = result[2];
                        result[2] = result[1];
                        result[1] = b;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Retypes each pKa index by the input charge of its atom. Positively charged atoms, and
     * neutral ones already acidic, become ACIDIC; negatively charged atoms and neutral basic ones
     * become BASIC. For an atom with two pKa indices both follow the atom, except a -1 atom, whose
     * first index becomes basic and second acidic. Values are collected temperature-corrected in
     * ca and cb and sorted ascending; the final types depend on which list each index landed in.
     */
    private void setDynamicpKaPrefixes() {
        Molecule m = getMolecule();
        int y = ionizableAtomCount;
        double[] ca = new double[y];
        double[] cb = new double[y];
        int[] caInd = new int[y];
        int[] cbInd = new int[y];
        int[] used = new int[y];
        // -1 marks an empty slot; the final loops skip such slots.
        for (int i = 0; i < y; i++) {
            ca[i] = -1;
            cb[i] = -1;
        }
        int k, j;
        k = j = 0;


        for (int i = 0; i < y; i++) {
            int ai = ionizedAtoms[i];
            int ind = pkalc.pkaAtomIndex[ai];
            MolAtom a = m.getAtom(ai);
            int chg = a.getCharge();
            if (pkalc.aMultiplicity[ind] == 2) {
                // used records pKa indices already handled, so a two-fold atom contributes its
                // pair once.
                if (used[ind] != 1) {
                    if (chg > 0 || (chg == 0 && macropKaType[ind] == -1)) {
                        ca[j] = getMultypKa(ind);
                        caInd[j] = ind;
                        ++j;
                        ca[j] = getMultypKa(ind + 1);
                        caInd[j] = ind + 1;
                        ++j;
                    } else if (chg < 0 || (chg == 0 && macropKaType[ind] == 1)) {
                        if (chg == -1) {
                            cb[k] = getMultypKa(ind);
                            cbInd[k] = ind;
                            ++k;
                            ca[j] = getMultypKa(ind + 1);
                            caInd[j] = ind + 1;
                            ++j;
                        } else {
                            cb[k] = getMultypKa(ind);
                            cbInd[k] = ind;
                            ++k;
                            cb[k] = getMultypKa(ind + 1);
                            cbInd[k] = ind + 1;
                            ++k;
                        }
                    }
                    used[ind] = 1;
                }
            } else {
                if (chg > 0 || (chg == 0 && macropKaType[ind] == -1)) {
                    ca[j] = getpKa(ai);
                    caInd[j] = ind;
                    ++j;
                } else if (chg < 0 || (chg == 0 && macropKaType[ind] == 1)) {
                    cb[k] = getpKa(ai);
                    cbInd[k] = ind;
                    ++k;
                }
            }
        }


        // Selection sort in ascending order that keeps caInd aligned with ca; empty slots take
        // part with the value -1.
        for (int i = 0; i < y; i++) {
            int kk = i;
            double p = ca[i];
            int ind = caInd[i];
            for (int jj = i + 1; jj < y; jj++) {
                if (ca[jj] <= p) {
                    kk = jj;
                    p = ca[jj];
                    ind = caInd[jj];
                }
            }
            if (kk != i) {
                ca[kk] = ca[i];
                ca[i] = p;
                caInd[kk] = caInd[i];
                caInd[i] = ind;
            }
        }

        for (int i = 0; i < y; i++) {
            int kk = i;
            double p = cb[i];
            int ind = cbInd[i];
            for (int jj = i + 1; jj < y; jj++) {
                if (cb[jj] <= p) {
                    kk = jj;
                    p = cb[jj];
                    ind = cbInd[jj];
                }
            }
            if (kk != i) {
                cb[kk] = cb[i];
                cb[i] = p;
                cbInd[kk] = cbInd[i];
                cbInd[i] = ind;
            }
        }


        for (int i = 0; i < y; i++) {
            if (ca[i] != -1) {
                macropKaType[caInd[i]] = -1;
            }
        }
        for (int i = 0; i < y; i++) {
            if (cb[i] != -1) {
                macropKaType[cbInd[i]] = 1;
            }
        }
    }

    /**
     * Lowest temperature-corrected acidic pKa among active atoms, or NaN when there is none; the
     * 1.0E100 start value only serves the first comparison.
     */
    private double getStrongestAcidicpKa() {
        double SApKa = 1.0E100;
        boolean exist = false;
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            double apKa = getpKa(atom, -1);
            if (!Double.isNaN(apKa)) {
                if (SApKa > apKa) {
                    SApKa = apKa;
                    exist = true;
                }
            }
        }
        if (!exist) {
            SApKa = Double.NaN;
        }
        return SApKa;
    }

    /**
     * Rescales a pKa linearly by 298/temp around a fixed pivot: 0.90 for basic types and 4.3 for
     * acidic types; unknown types are unchanged. For example, acidic 6.3 at 323 K gives
     * 298/323*(6.3-4.3)+4.3 ≈ 6.15. At 298 K every value is returned as is, and NaN stays NaN.
     */
    private double addTempCorrection(int ind, double mpKa) {
        double newpKa = mpKa;
        if (macropKaType[ind] == 1) {
            newpKa = 298 / temp * (mpKa - 0.90) + 0.90;
        } else if (macropKaType[ind] == -1) {
            newpKa = 298 / temp * (mpKa - 4.3) + 4.3;
        }
        return newpKa;
    }

    /**
     * Returns true if the strongest basic center has stronger basicity
     * (less than two units difference) than the strongest acidic center has
     * acidity.
     * If no acidic or no basic centers exist, the method returns <code>false</code>.
     *
     * @return boolean
     */
    public boolean isTrueZwitterIon() {
        // If either strongest value is NaN, the difference is NaN and the comparison is false. For
        // example, strongest base 9.0 and acid 4.0 give 5.0 > -2, so true; base 3.0 and acid 6.0
        // give -3.0, so false.
        double sbpka = getStrongestBasicpKa();
        double sapka = getStrongestAcidicpKa();
        if (sbpka - sapka > -2.0) {
            return true;
        }
        return false;
    }

    private double getStrongestBasicpKa() {
        double SBpKa = -1.0E100;
        boolean exist = false;
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            double bpKa = getpKa(atom, 1);
            if (!Double.isNaN(bpKa)) {
                if (bpKa > SBpKa) {
                    SBpKa = bpKa;
                    exist = true;
                }
            }
        }
        if (!exist) {
            SBpKa = Double.NaN;
        }
        return SBpKa;
    }

    /**
     * Builds the microspecies as bit codes of the ionized sites, grouped by
     * ionization level.
     */
    public void calcMicroSpecies() {
        // initMsCalculation rebuilds pkalc and the site arrays and, outside micro mode, sizes
        // microSpec and microSpecInfo, which the enumeration below fills.
        initMsCalculation();
        ionizationLevelCount = 0;
        // A large model was recommended for too many sites, so no microspecies are built.
        if (largeModelRecomended) {
            return;
        }
        if (hasCriticalError()) {
            return;
        }

        if (ionizableAtomCount != 0) {

            int N = ionizableAtomCount;

            int startMsIndex, finalMsIndex;
            // Index 0 is kept for the species with no site ionized, so enumeration starts at 1.
            startMsIndex = finalMsIndex = 1;
            int[] parentInfo = {0, 0, 0};
            int ionizationLevel = 1;
            // Level one: species k+1 has only bit k set, one species per site.
            for (int bitPos = 0; bitPos < N; bitPos++) {
                setMsBit(bitPos, finalMsIndex);
                ++finalMsIndex;
            }


            setMsInfo(ionizationLevel, startMsIndex, finalMsIndex - 1);


            ionizationLevel++;

            // Each later level extends every parent of the previous level with each bit above its
            // highest set bit, so every combination appears once, in lexicographic order. For
            // example, with N=3 level 1 is 1:001, 2:010, 3:100. Level 2 is 4:011 and 5:101 from
            // parent 1 and 6:110 from parent 2; parent 3 has no higher bit. The full species 7:111
            // is added below.
            for (; ionizationLevel < N; ionizationLevel++) {
                parentInfo = getMsInfo(ionizationLevel - 1);
                int parentCount = parentInfo[2] - parentInfo[1] + 1;
                for (int parent = 0; parent < parentCount; parent++) {
                    int parentMsIndex = parent + parentInfo[1];
                    int bitPos = getLargestBitPos(parentMsIndex);
                    for (int i = bitPos + 1; i < ionizableAtomCount; i++) {
                        copyParent(parentMsIndex, finalMsIndex);
                        setMsBit(i, finalMsIndex);
                        finalMsIndex++;
                    }
                }
                // startMsIndex is the first index after the parent level, which is where this
                // level's children begin.
                startMsIndex = parentInfo[2] + 1;
                setMsInfo(ionizationLevel, startMsIndex, finalMsIndex - 1);
            }
            // The loop stops before level N, so the all-ionized species is written here;
            // finalMsIndex equals microSpecCount-1 at this point. With a single site, index 1 from
            // level one already is that species.
            if (ionizableAtomCount > 1) {
                microSpec[microSpecCount - 1] = microSpecCount - 1;
                setMsInfo(ionizableAtomCount, finalMsIndex, finalMsIndex);
            }
            // For N of at least 2, the loop leaves ionizationLevel equal to N, the highest level.
            setIonizationLevelCount(ionizationLevel);
        } //ionizatable atom count !=0


        // Set last so that the no-site case also gets species 0 with code 0 and a level-0 row.
        microSpec[0] = 0;
        setMsInfo(0, 0, 0);

        // A lone metal atom replaces the bit-code model with PKaMetalIons values and their
        // precomputed pH grid.
        if (anyMetal) {
            calcMetalIonpKa();
            calcMetalIonDistr();
            setMetalMicrospecies();
        }
    }

    private void setIonizationLevelCount(int iL) {
        ionizationLevelCount = iL;
    }

    private int getIonizationLevelCount() {
        return ionizationLevelCount;
    }

    private void setMsBit(int bitPos, int MsIndex) {
        // Converts the site position to its bit value (position 2 becomes 4) and ORs it into the
        // code, so the entry must start at 0 or at a copied parent code.
        bitPos = (int) Math.pow(2, bitPos);
        microSpec[MsIndex] = microSpec[MsIndex] | bitPos;
    }

    /**
     * set microspecies naming info
     * @param ionizationLevel - number of ionized atoms
     * @param fistIndex - index of first micro species with the same ionizationlevel
     * @param lastIndex - index of last micro species with the same ionizationlevel
     */
    private void setMsInfo(int ionizationLevel, int fistIndex,
                           int lastIndex) {
        microSpecInfo[ionizationLevel][0] = ionizationLevel;
        microSpecInfo[ionizationLevel][1] = fistIndex;
        microSpecInfo[ionizationLevel][2] = lastIndex;
    }

    private int[] getMsInfo(int ionizationLevel) {
        int i = 0;
        // Linear scan for the row whose stored level matches; row 0 holds level 0. The loop has no
        // bound, so the level must already have been recorded.
        for (; microSpecInfo[i][0] != ionizationLevel; i++) {
        }
        return microSpecInfo[i];
    }

    private int getIonizationLevel(int mspIndx) {
        int ilc = getIonizationLevelCount();

        // Finds the level whose index range contains mspIndx; species 0 and indices outside every
        // range give 0. For example, with N=3 index 5 lies in level 2's range 4..6.
        for (int i = 1; i <= ilc; i++) {
            if (mspIndx <= microSpecInfo[i][2] &&
                    mspIndx >= microSpecInfo[i][1]) {
                return microSpecInfo[i][0];
            }
        }
        return 0;
    }

    private int getLargestBitPos(int globalMsIndex) {
        // Returns the highest set bit among the low maxIons bits, so code 0b101 gives 2; code 0
        // gives 0, like code 1.
        int i = 1;
        int mSpecies = microSpec[globalMsIndex];
        int maxBitPos = 0;
        int bitCount = 0;
        while (bitCount < maxIons) {
            maxBitPos = ((mSpecies & i) == i) ? bitCount : maxBitPos;
            bitCount++;
            i = 2 * i;
        }
        return maxBitPos;
    }

    private void copyParent(int parent, int child) {
        // The child starts as its parent's code; setMsBit then adds one bit.
        microSpec[child] = microSpec[parent];
    }

    /**
     * Returns the ionizable acid and base sites' number.
     *
     * @return int
     * @see Ionizer#getAcidicAtomCount()
     * @see Ionizer#getBasicAtomCount()
     */
    public int getIonizableAtomCount() {
        if (anyMetal) {
            return 0;
        }
        return ionizableAtomCount;
    }

    /**
     * calculates microscopic pKa values for the site specified by the ionIndex parameter
     * (index of acidic/base site)
     * @param msIndex
     * @param ionIndex
     * @return
     */
    private double[] getMicropKa(int msIndex, int ionIndex, boolean newCalc) {

        // ionIndex index of acidic/base site, ionizationState -1 for acid, 1 for base;
        // ionizedAtom - index of atom of the acidic/base atom.

        if (newCalc) {
            // A fresh calculation builds the molecule of species msIndex and repoints pkalc at it.
            // With newCalc false, pkalc still holds the previous species, which is correct only
            // while consecutive calls share the same parent species.
            Molecule m = getMicroSpeciesX(msIndex);

            // Correction factors are recomputed for this species' structure when corrections are
            // active.
            if (createCenterInfo && correctionInfoAvailable) {
                setCenters(m);
                correctionInfoAvailable = true;
            }


            pkalc.aromatizationType = aromType;
            pkalc.setMolecule(m);
            // Cyano increments are cleared and the hydrogen-bond table is rebuilt for the new
            // species.
            if (createCenterInfo && correctionInfoAvailable) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    pkalc.cyanoInc[i] = 0;
                }
                pkalc.setHBondTable();
            }
        }

        // Slot 0 holds the basic and slot 1 the acidic micro pKa in the site's own direction, the
        // other being NaN; slot 2 holds the opposite-direction value. The corrections are added
        // because getCenterCorrection already negates the factors.
        double[] micropKa = {0, 0, 0};
        double[] corr = new double[2];
        corr = getCenterCorrection(ionizedAtoms[ionIndex]);

        // index of the acidic/base site, ionizationState = -1 for acid, 1 for base;
        if (ionizationState[ionIndex] == 1) { //ionizationState 1 for base
            micropKa[1] = Double.NaN;
            micropKa[0] = pkalc.getBasicpKa(ionizedAtoms[ionIndex]) + corr[0];
            micropKa[2] = pkalc.getAcidicpKa(ionizedAtoms[ionIndex]) + corr[1];
        } else {
            micropKa[0] = Double.NaN;
            micropKa[1] = pkalc.getAcidicpKa(ionizedAtoms[ionIndex]) + corr[1];
            micropKa[2] = pkalc.getBasicpKa(ionizedAtoms[ionIndex]) + corr[0];
        }
        // When pkalc reports its protonation or deprotonation flag, the value in the site's
        // direction is replaced by the site's stored microK, and the flag is reset for the next
        // call.
        if (pkalc.deprotonation && !Double.isNaN(micropKa[0])) {
            micropKa[0] = microK[ionIndex];
            pkalc.deprotonation = false;
        }
        if (pkalc.protonation && !Double.isNaN(micropKa[1])) {
            micropKa[1] = microK[ionIndex];
            pkalc.protonation = false;
        }

        return micropKa;
    }

    /**
     * calculates macro pKa values from the microspecies distribution
     *
     * @param pH
     */
    public void calcpKa(double pH) {
        // Runs only once calcSpeciesOrder has set speciesDistribution. msdist and msdistMan must
        // hold the normalized percentages and their log10 from calcMsDistribution at the same pH.
        if (speciesDistribution) {
            double ln10 = Math.log(10);
            boolean zwitterion = false;
            boolean acidicMolecule = false;
            boolean basicMolecule = false;
            double H = Math.pow(10, -pH);
            // The all-ionized species counts every acid and base site, which classifies the
            // molecule: both kinds make it zwitterionic, acids only make it acidic, bases only
            // make it basic.
            int[] c = getSpeciesCharge(microSpecCount - 1);
            int startCharge = c[0];
            if (c[0] > 0 && c[1] > 0) {
                zwitterion = true;
            } else {
                if (c[0] == ionizableAtomCount) {
                    acidicMolecule = true;
                } else {
                    basicMolecule = true;
                }
            }
            int pKaCount = 0;
            int ionState = 1;
            // There is one macro pKa per site and one per ionization step. For step n, an acidic
            // molecule compares species with n ionized acids (N1) against those with n-1 (D1). A
            // basic molecule compares species with n-1 protonated bases (N1) against those with n
            // (D1). A zwitterion compares species whose acid-minus-base count equals startCharge
            // (starting at the total acid count) against those one lower.
            while (pKaCount < ionizableAtomCount) {
                double N1, D1; // numerator and denumerator
                N1 = D1 = 0;
                double maxN1, maxD1; //to prevent zereo values
                maxN1 = maxD1 = -1.0E10;
                for (int j = 0; j < microSpecCount; j++) {
                    c = getSpeciesCharge(j);
                    if (zwitterion) {
                        if (c[0] - c[1] == startCharge) {
                            if (msdistMan[j] > maxN1) {
                                maxN1 = msdistMan[j];
                            }
                            N1 += msdist[j];
                        }
                        if (c[0] - c[1] == startCharge - 1) {
                            if (msdistMan[j] > maxD1) {
                                maxD1 = msdistMan[j];
                            }
                            D1 += msdist[j];
                        }
                    } else {
                        if (acidicMolecule) {
                            if (ionState == c[0]) {
                                if (msdistMan[j] > maxN1) {
                                    maxN1 = msdistMan[j];
                                }
                                N1 += msdist[j];

                            } else {
                                if (c[0] == ionState - 1) {
                                    if (msdistMan[j] > maxD1) {
                                        maxD1 = msdistMan[j];
                                    }
                                    D1 += msdist[j];
                                }
                            }
                        } else {
                            if (basicMolecule) {
                                if (ionState == c[1]) {
                                    if (msdistMan[j] > maxD1) {
                                        maxD1 = msdistMan[j];
                                    }
                                    D1 += msdist[j];
                                } else {
                                    if (c[1] == ionState - 1) {
                                        if (msdistMan[j] > maxN1) {
                                            maxN1 = msdistMan[j];
                                        }
                                        N1 += msdist[j];
                                    }
                                }
                            }
                        }
                    }
                } // microSpecCount loop
                // When the numerator populations underflow to 0, the log10 maxima from msdistMan
                // are used instead, so the logarithm stays finite. N1 and D1 then become log10
                // values, and t rebuilds their ratio.
                if (N1 == 0) {
                    N1 = maxN1;
                    if (D1 == 0) {
                        D1 = maxD1;
                    } else {
                        D1 = (Math.log(D1)) / ln10;
                    }
                    double t = (Math.pow(10, (N1 - D1)));
                    macropKa[pKaCount] = -(Math.log(H * t)) / ln10;
                } else {
                    // pKa = pH - log10(N1/D1). For example, at pH 1 with N1 = 0.01 and D1 = 99
                    // percent, -log10(0.1*0.01/99) ≈ 5.0.
                    macropKa[pKaCount] = -(Math.log(H * N1 / D1)) / ln10;
                }
                pKaCount++;
                ionState++;
                startCharge--;
            } //while pkaCount != ionizbleAtoms

            // assignAtom needs the step-ordered values still in macropKa; after it runs, the
            // values are moved to their atoms' pKa indices.
            macropKaAtoms = new int[pkalc.pkaAtomCount];
            assignAtom();

            double[] a = new double[pkalc.pkaAtomCount];
            for (int i = 0; i < pkalc.pkaAtomCount; i++) {
                a[i] = Double.NaN;
            }
            // The first value assigned to a pKa index goes there. A second value for the same
            // index goes to ind+1 only for an atom with two pKa indices; otherwise it is dropped.
            for (int j = 0; j < pkalc.pkaAtomCount; j++) {
                int ind = macropKaAtoms[j];
                //atom like CC(O)C(C)O 
                if (!Double.isNaN(a[ind])) {
                    if (pkalc.aMultiplicity[ind] == 2) {
                        a[ind + 1] = macropKa[j];
                    }
                }
                //atom like NCCN
                else {
                    a[ind] = macropKa[j];
                }
            }

            // pKa indices that received no value lose their type and second value, so getpKa
            // reports NaN for them.
            for (int i = 0; i < pkalc.pkaAtomCount; i++) {
                if (!Double.isNaN(a[i])) {
                    macropKa[i] = a[i];
                } else {
                    macropKa[i] = Double.NaN;
                    secondMacropKa[i] = Double.NaN;
                    macropKaType[i] = UNKNOWN;
                }
            }

            // Negative values are reclassified as basic before the cutoffs are applied: those on
            // atoms with PolarGroups property 6000 when isAzideGroupExist holds, otherwise those
            // on atoms of group type 7000 when isProtonatedYlideOxygenExist holds.
            for (int i = 1; i <= pkalc.pkaAtomCount; i++) {
                if (macropKa[i - 1] < 0) {
                    if (pkalc.getPolarGroups().isAzideGroupExist()) {
                        int aii = getAtomIndex(i - 1);
                        if (pkalc.getPolarGroups().getGroupProperty()[aii] ==
                                6000) {
                            macropKaType[i - 1] = BASIC;
                        }
                    } else if (pkalc.getPolarGroups().isProtonatedYlideOxygenExist()) {
                        int aii = getAtomIndex(i - 1);
                        if (pkalc.getPolarGroups().getGroupType()[aii] ==
                                7000) {
                            macropKaType[i - 1] = BASIC;
                        }
                    }
                }
                // Values beyond the reporting limits are dropped. With the defaults, a basic -12
                // or an acidic 22 becomes NaN with UNKNOWN type, while second values only turn
                // NaN.
                if (macropKa[i - 1] < BCUTOFF && macropKaType[i - 1] == BASIC) {
                    macropKa[i - 1] = Double.NaN;
                    macropKaType[i - 1] = UNKNOWN;
                }
                if (macropKa[i - 1] > ACUTOFF &&
                        macropKaType[i - 1] == ACIDIC) {
                    macropKa[i - 1] = Double.NaN;
                    macropKaType[i - 1] = UNKNOWN;
                }
                if (secondMacropKa[i - 1] < BCUTOFF && secondMacropKaType[i-1] == 1) {
                    secondMacropKa[i - 1] = Double.NaN;
                }
                if (secondMacropKa[i - 1] > ACUTOFF && secondMacropKaType[i-1] == -1) {
                    secondMacropKa[i - 1] = Double.NaN;
                }
            }
        } // if speciesDistribution
    }

    /**
     * Attributes each step-ordered macro pKa to a site. A site is half ionized at its own pKa, so
     * for each macro value the distribution is recomputed at pH equal to that value, and the site
     * whose ionized population is closest to 50 percent wins. The greedy result is kept in os; up
     * to three global matchings over ionArray are then tried, each only if the previous one hit a
     * conflict.
     */
    private void assignAtom() {
        int atomIndex = 0;
        int mpKaCount = 0;
        int selected = 0;
        double[] msdistSumIonized = new double[ionizableAtomCount];
        boolean[] alreadyIonized = new boolean[ionizableAtomCount];
        double[][] ionArray = new double[ionizableAtomCount][ionizableAtomCount];

        for (int i = 0; i < ionizableAtomCount; i++) {
            alreadyIonized[i] = false;
        }

        // Degeneracy weights are needed below when symmetric is set; setDegIndex fills TO.
        if (mspHCalc || symmetric) {
            TO = new int[microSpecCount];
            if (symmetric) {
                setDegIndex();
            }
        }

        for (int i = 0; i < ionizableAtomCount; i++) {
            if (!Double.isNaN(macropKa[i])) {
                double pH = macropKa[i];
                // recalcSpeciesOrder reuses the stored parent chain. calcMsDistribution then
                // normalizes without a new calcSpeciesOrder, because speciesDistribution is
                // already true.
                recalcSpeciesOrder(pH);
                calcMsDistribution(pH);
                double min = 1.0E10;

                for (int j = 0; j < ionizableAtomCount; j++) {
                    atomIndex = ionizedAtoms[j];
                    int bitValue = (int) Math.pow(2, j);
                    // Sums the percentages of every species with site j ionized. For example, at
                    // pH 4.2 the site whose pKa is 4.2 might sum to 49, versus 3 for a site with
                    // pKa 6.
                    for (int k = 0; k < microSpecCount; k++) {
                        if ((microSpec[k] & bitValue) == bitValue) {
                            if (symmetric) {
                                msdistSumIonized[j] += TO[k] * msdist[k];

                            } else {
                                msdistSumIonized[j] += msdist[k];
                            }
                        }
                    }//k

                    // ionArray[site][macro] keeps the sum for the matching passes below;
                    // msdistSumIonized is reused as the distance and then cleared.
                    ionArray[j][i] = msdistSumIonized[j];
                    msdistSumIonized[j] = 50 - msdistSumIonized[j];
                    double d = Math.abs(msdistSumIonized[j]);
                    // The closest site not yet chosen is taken; alreadyIonized stops one site from
                    // receiving two macro values in this greedy pass.
                    if (d < min && !alreadyIonized[j]) {
                        min = d;
                        macropKaAtoms[mpKaCount] = pkalc.pkaAtomIndex[atomIndex];
                        selected = j;
                    }
                    msdistSumIonized[j] = 0;

                } // ionizableAtomCount
                alreadyIonized[selected] = true;
                mpKaCount++;
            }
        }// microSpecCount


        // Snapshot of the greedy assignment, restored if all three later passes fail.
        int L = macropKaAtoms.length;
        int[] os = new int[L];
        for (int i = 0; i < L; i++) {
            os[i] = macropKaAtoms[i];
        }
        int macroIndex = 0;


        // forward step
        int N = ionizableAtomCount;
        int[] used = new int[N];
        for (int i = 0; i < N; i++) {
            used[i] = -1;
        }

        boolean failed = false;
        int i = 0;
        int ai = 0;
        int s = 0;
        // First pass: each macro value gets the site closest to 50 percent in its column, and the
        // pass fails as soon as a site would be chosen twice. Its writes stay in place when a
        // later pass runs.
        while (i < N && !failed) {
            double min = 1.0E10;
            for (int j = 0; j < N; j++) {
                atomIndex = ionizedAtoms[j];
                int x = j;
                int y = i;
                double p1 = Math.abs(50 - ionArray[x][y]);

                if (p1 < min) {
                    min = p1;
                    macroIndex = i;
                    ai = atomIndex;
                    s = j;
                }
            } // atom

            if (used[s] == -1) {
                macropKaAtoms[macroIndex] = pkalc.pkaAtomIndex[ai];
                used[s] = 0;
            } else {
                failed = true;
            }

            i++;
        }


        for (i = 0; i < N; i++) {
            used[i] = -1;
        }
        i = 0;
        boolean sFailed = false;
        // Second pass, run only after a failure: each site picks the macro value closest to 50
        // percent, and the pass fails when two sites pick the same macro value.
        while (i < N && failed) {
            atomIndex = ionizedAtoms[i];
            double min = 1.0E10;
            for (int j = 0; j < N; j++) {
                int x = i;
                int y = j;
                double p1 = Math.abs(50 - ionArray[x][y]);

                if (p1 < min) {
                    min = p1;
                    macroIndex = j;
                }
            } // atom
            if (used[macroIndex] == -1) {
                macropKaAtoms[macroIndex] = pkalc.pkaAtomIndex[atomIndex];
                used[macroIndex] = 0;
            } else {
                sFailed = true;
            }
            i++;
        }


        for (i = 0; i < N; i++) {
            used[i] = -1;
        }
        i = 0;
        boolean tFailed = false;
        // Third pass, run only after the second fails: site i takes macro i or macro N-i-1,
        // whichever is closer to 50 percent, and the pass fails on a slot collision.
        while (i < N && sFailed) {
            atomIndex = ionizedAtoms[i];
            int x = i;
            int y = i;
            double p1 = Math.abs(50 - ionArray[y][x]);
            x = N - i - 1;
            y = i;
            double p2 = Math.abs(50 - ionArray[y][x]);
            if (p1 < p2) {
                if (used[i] == -1) {
                    macroIndex = i;
                    used[macroIndex] = 0;
                } else {
                    tFailed = true;
                }
            } else {
                if (used[N - i - 1] == -1) {
                    macroIndex = N - i - 1;
                    used[macroIndex] = 0;
                } else {
                    tFailed = true;
                }
            }
            macropKaAtoms[macroIndex] = pkalc.pkaAtomIndex[atomIndex];
            i++;
        }

        // All passes failed, so the greedy assignment is restored.
        if (tFailed) {

            for (i = 0; i < L; i++) {
                macropKaAtoms[i] = os[i];
            }
        }

    }

    /**
     * get the number of acid(s) and base(s) of a given microspecies
     * @param msIndex microspecies index
     * @return s[0] acid, s[1] base count of a given microspecies
     */
    private int[] getSpeciesCharge(int msIndex) {
        // Counts ionized acid sites in s[0] and ionized base sites in s[1] for the given code. For
        // example, code 0b011 with states {-1, 1, 1} gives {1, 1}.
        int bitPos = 1;
        int[] s = {0, 0};
        for (int i = 0; i < maxIons; i++) {
            if ((microSpec[msIndex] & bitPos) == bitPos) {
                if (ionizationState[i] == -1) {
                    s[0]++;
                } else if (ionizationState[i] == 1) {
                    s[1]++;
                }
            }
            bitPos = 2 * bitPos;
        }
        return s;

    }

    /**
     * Same construction as getMicroSpecies; getMicropKa uses it to set pkalc's molecule.
     */
    private Molecule getMicroSpeciesX(int msIndex) {

        if (!hasCriticalError()) {
            Molecule microSpecies =
                    mol.cloneMoleculeWithDocument();

            calcMsIonizationState(microSpecies, microSpec[msIndex], msIndex);

            if (isAraOxExist()) {
                setFuranStruct(microSpecies);
            }

            return microSpecies;
        } else {
            return mol.cloneMoleculeWithDocument();
        }
    }

    /**
     * Returns the micro species number requested.
     *
     * @param msIndex 
     * @return Molecule
     */
    public Molecule getMicroSpecies(int msIndex) {


        // Builds the structure of microspecies msIndex by cloning the working molecule and
        // applying its bit code; when isAraOxExist holds, setFuranStruct post-processes the
        // result. Each call yields a new molecule; after a critical error, the clone comes back
        // unchanged.
        if (!hasCriticalError()) {

            Molecule microSpecies =
                    mol.cloneMoleculeWithDocument();

            calcMsIonizationState(microSpecies, microSpec[msIndex], msIndex);

            if (isAraOxExist()) {
                setFuranStruct(microSpecies);
            }

            return microSpecies;
        } else {
            return mol.cloneMoleculeWithDocument();
        }
    }

    /**
     * Each aromatic atom whose basic type is FURANOXYGEN and which carries +1 in this species is
     * neutralized by removing one hydrogen. setBackFuranChg then dearomatizes in that neutral
     * state and restores the cation, and aromatize(1) is applied to the charged structure.
     */
    private Molecule setFuranStruct(Molecule msp) {
        boolean find = false;
        int[] ox = new int[msp.getAtomCount()];
        for (int i = 0; i < msp.getAtomCount(); i++) {
            if (getBasicPKaType(i)[0] == FURANOXYGEN && isArA(i)) {
                MolAtom a = msp.getAtom(i);
                if (a.getCharge() == 1) {
                    int actualHcount = a.getImplicitHcount();
                    a.setImplicitHcount(actualHcount - 1);
                    a.setCharge(0);
                    ox[i] = 1;
                    find = true;
                }
            }
        }
        if (find) {
            setBackFuranChg(msp, ox);
            msp.aromatize(1);
        }
        return msp;
    }

    private void setBackFuranChg(Molecule msp, int[] ox) {
        msp.dearomatize();
        for (int i = 0; i < ox.length; i++) {
            if (ox[i] == 1) {
                MolAtom a = msp.getAtom(i);
                int actualHcount = a.getImplicitHcount();
                a.setImplicitHcount(actualHcount + 1);
                a.setCharge(1);
            }
        }
    }

    /**
     * Normally the most populated species is msOrd[0]. When symmetric is set, TO is recomputed and
     * the species with the largest degeneracy-weighted population wins, so merged duplicates (TO
     * 0) are not preferred.
     */
    private int getMajorIndex() {
        int maxInd = msOrd[0];
        if (symmetric) {
            double[] y = new double[microSpecCount];
            double max = -1;
            TO = null;
            setDegIndex();
            for (int i = 0; i < microSpecCount; i++) {
                y[i] = TO[i] * msdist[i];
                if (y[i] > max) {
                    maxInd = i;
                    max = y[i];
                }
            }
        }
        return maxInd;
    }

    /**
     * For each set bit, a basic site gains one hydrogen and +1 charge. An acidic site loses as
     * many hydrogens as getRemoveableHCount allows at this species' level, and its charge becomes
     * minus that count.
     */
    private Molecule calcMsIonizationState(Molecule microSpecies, int bitRow, int msIndx) {
        int i = 1;
        int bitCount = 0;
        while (bitCount < maxIons) {
            if ((bitRow & i) == i) {
                if (ionizationState[bitCount] == 1) {
                    addHidrogen(ionizedAtoms[bitCount], 1, microSpecies);
                } else {
                    int y = getRemoveableHCount(ionizedAtoms[bitCount], getIonizationLevel(msIndx));
                    removeHidrogen(ionizedAtoms[bitCount], -1 * y, microSpecies);
                }
            }
            bitCount++;
            i = 2 * i;
        }
        return microSpecies;
    }

    /**
     * A site with multiplicity above 1 loses min(multiplicity, ionization level) hydrogens; any
     * other site loses one. For example, multiplicity 2 gives 1 at level 1 and 2 at level 3.
     */
    private int getRemoveableHCount(int atom, int ioL) {
        int ind = pkalc.pkaAtomIndex[atom];
        int c = pkalc.aMultiplicity[ind];
        if (c > 1) {
            return c > ioL ? ioL : c;

        } else {
            return 1;
        }

    }

    /**
     * A non-carbon atom gets one more hydrogen and its charge raised by q. A carbon changes only
     * when pkalc reports base type 100; it then gains a hydrogen and its charge is set to 0.
     */
    private void addHidrogen(int atom, int q, Molecule microSpecies) {
        MolAtom a = microSpecies.getAtom(atom);
        int pc = a.getAtno();
        if (pc != 6) {
            int actualHcount = a.getImplicitHcount();
            a.setImplicitHcount(actualHcount + 1);
            int actChg = a.getCharge();
            a.setCharge(q + actChg);
        } else {
            if (pkalc.getBaseType(atom) == 100) {
                int actualHcount = a.getImplicitHcount();
                a.setImplicitHcount(actualHcount + 1);
                a.setCharge(0);
            }
        }

    }

    /**
     * q is minus the number of hydrogens to remove; if fewer are present, only one is removed. For
     * example, 1 hydrogen with q = -2 leaves 0 hydrogens and charge -2. With no hydrogen at all,
     * hValenceError is set, yet the charge is still set to q.
     */
    private void removeHidrogen(int atom, int q, Molecule microSpecies) {
        MolAtom a = microSpecies.getAtom(atom);
        int actualHcount = a.getImplicitHcount();
        if (actualHcount != 0) {
            if ((actualHcount - 1 * -q) < 0) {
                a.setImplicitHcount(actualHcount - 1);
            } else {
                a.setImplicitHcount(actualHcount - 1 * -q);
            }

        } else {
            hValenceError = true;
        }

        a.setCharge(q);
    }

    /**
     * returns the number of micro species according to the ionizable atom(s)
     * @return
     *@see Ionizer#getSortedMicrspeciesCount()
     */
    public int getMicroSpeciesCount() {
        // Reports zero after a critical error, even when arrays from an earlier run exist.
        if (hasCriticalError()) {
            return 0;
        }
        return microSpecCount;
    }

    /**
     * Returns the indexes of the ionizable atoms.
     *
     * @return index
     */
    public int[] getIonizableAtoms() {
        // Returns the field itself, whose order the reordering methods change during a
        // calculation.
        return ionizedAtoms;
    }

    /**
     * it gives true if the molecule has such azanitrogens
     * @return
     */
    public boolean getAromaticAzaError() {
        return aromaticAzaError;
    }

    /**
     * Resets the error flags and calculates the start values of the
     * ionization.
     */
    public void initMsCalculation() {
        // Only the aza error flags and saltExist are reset here; calcStartValues resets the
        // remaining state and rebuilds pkalc.
        aromaticAzaError = false;
        notFixableAzaError = false;
        fixableAzaError = false;
        saltExist = false;
        calcStartValues();
        if (hasCriticalError()) {
            return;
        }
    }

    /**
     * Same effect as setLargeModelFlag.
     */
    public void setModelType(boolean mt) {
        this.largeModelAllowed = mt;
    }

    /**
     * Rebuilds all per-molecule state from mol. It resets flags, neutralizes outside micro mode,
     * computes charges, creates a new pkalc, loads corrections and classifies the sites; outside
     * micro mode it also sizes the microspecies arrays. Every calculation path reaches it through
     * initMsCalculation.
     */
    private void calcStartValues() {
        anyMetal = false;
        ionOverflow = false;
        ionizableAtomCount = 0;
        ionizableAtomInfoAvailable = false;
        largeModelRecomended = false;
        structureError = false;
        clear = false;
        // Outside micro mode the working clone is neutralized in place, so sites and pKa values
        // are judged from the neutral form; structureError may be set here.
        if (!micropKaCalc) {
            neutralize(mol);
        }

        // Any earlier distribution is invalidated, so calcMsDistribution will rebuild the order.
        setSpecOrderFlag(false);
        Charge charge = new Charge();
        charge.setMolecule(mol);
        charge.setAromatizationType(aromType);
        charge.setChargeCalcType(true);
        if (structureError) {
            charge.setCriticalErrorFlag(true);
        }
        // An empty molecule is a critical error; pkalc is still created so hasCriticalError can
        // report it.
        if (mol.getAtomCount() == 0) {
            charge.setCriticalErrorFlag(true);
            pkalc = new IntrinsicIonization(charge);
            return;
        }
        charge.calcCharges();
        hValenceError |= charge.getHValenceError();

        pkalc = new IntrinsicIonization(charge);

        if (charge.getCriticalErrorFlag()) {
            return;
        }
        correctionInfoAvailable = false;

        // With corrections on and no data loaded, the default library path is used unless a path
        // was set or teaching mode is on. setCenters then computes the factors and may set
        // correctionInfoAvailable.
        if (createCenterInfo) {
            if (trainingResult == null)  {
                if (!pkaTeach && pKaDirectoryPath == null) {
                    setCorrectionLibraryAbsolutePath(
                        MarvinConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + "pKaReg"));
                }
                setCorrectionParameters();
            }
            setCenters(mol);
        }

        // Micro mode classifies the sites twice. The first pass builds the hydrogen-bond table;
        // the arrays are then cleared and the classification repeated with clear set, which drops
        // out-of-range second values.
        if (micropKaCalc) {
            if (isTautomerCalculation) {
                pkalc.setTautomerCalcFlag(true);
            }

            if (negativeCFlag) {
                setCchgState();
            }

            initializepKaType();
            // Arrays are sized by pkalc's maximum pKa count and reset to NaN/UNKNOWN before
            // initMicropk0 fills them.
            setpKaArrays(pkalc.getMaxpKaCount());
            initMicropk0();

            setIonizedAtoms();
            pkalc.storemicropk0(microK, ionizedAtoms);
            if (ionizableAtomCount > 0) {
                pkalc.setHBondTable();

                //initialise calc for second atom correction
                for (int i = 0; i < pkalc.getMaxpKaCount(); i++) {
                    macropKa[i] = Double.NaN;
                    macropKaType[i] = UNKNOWN;
                    secondMacropKa[i] = Double.NaN;
                    secondMacropKaType[i] = UNKNOWN;
                }
                clear = true;
                initMicropk0();
                setIonizedAtoms();
                pkalc.storemicropk0(microK, ionizedAtoms);
            }
            // Micro mode never truncates the site list, so the overflow flag is cleared.
            ionOverflow = false;
        } else {

            if (isTautomerCalculation) {
                pkalc.setTautomerCalcFlag(true);
            }
            if (negativeCFlag) {
                setCchgState();
            }
            initializepKaType();
            setpKaArrays(pkalc.getMaxpKaCount());
            initMicropk0();


            // Too many sites with the large model allowed: the calculation stops here with
            // ionOverflow and largeModelRecomended set, before ionizedAtoms is built.
            if (ionizableAtomCount > maxIons && largeModelAllowed) {
                largeModelRecomended = true;
                ionOverflow = true;
                return;
            }


            setIonizedAtoms();
        }

        // Recorded before setMicroArrayInfo can cap the count at maxIons.
        maxIonCounter = ionizableAtomCount;

        if (!micropKaCalc) {
            setMicroArrayInfo();
            pkalc.storemicropk0(microK, ionizedAtoms);

            if (ionizableAtomCount > 0) {   // not wise to set HBtable if no acid base exists
                pkalc.setHBondTable();
                // With correction factors in use, the classification, site arrays and microspecies
                // sizing are repeated with clear set, once the hydrogen-bond table exists.
                if (createCenterInfo && correctionInfoAvailable) {

                    //re-initializing
                    setpKaArrays(pkalc.getMaxpKaCount());
                    clear = true;
                    initMicropk0();
                    setIonizedAtoms();
                    setMicroArrayInfo();
                    pkalc.storemicropk0(microK, ionizedAtoms);
                }
                // Cyano increments are added to the second values last, after the final
                // classification.
                CorrectSecMacpKa();
            }

        }
        setlogPHBondCount();
        ionizableAtomInfoAvailable = true;

        // A single-atom molecule that Charge reports as a metal switches calcMicroSpecies to the
        // PKaMetalIons path.
        if (mol.getAtomCount() == 1) {
            MolAtom a = mol.getAtom(0);
            if (pkalc.charge.isAnyMetal(a.getAtno(), a)) {
                anyMetal = true;
            }
        }
    }

    /**
     * With more sites than maxIons, setStrengthOrder sorts them by strength and cuts the count to
     * maxIons, so only the first maxIons sites are enumerated. setStartAtomOrder then orders the
     * kept sites. The arrays get 2^N species and N+1 level rows; for example, N = 3 gives 8
     * species and 4 rows.
     */
    private void setMicroArrayInfo() {
        ionOverflow = ionizableAtomCount > maxIons;
        if (ionOverflow) {
            setStrengthOrder(microK);
        }
        setStartAtomOrder(microK);
        if (ionOverflow) {
            ionizableAtomCount = maxIons;
        }
        microSpecCount = (int) Math.pow(2, ionizableAtomCount);
        microSpec = new int[microSpecCount]; // species in bitrows
        microSpecInfo = new int[ionizableAtomCount + 1][3]; // separete the iolization levels
    }

    /**
     *
     * @return true if center param. info is available
     */
    protected boolean isCenterInfoAvailable() {
        return correctionInfoAvailable;
    }

    /**
     * Calculates the pKa correction factors of the centers of the molecule.
     *
     * @param m
     */
    protected void setCenters(Molecule m) {
        // Runs the center analysis on m and fills the per-atom factors. The factor arrays are
        // reallocated at zero on every call, so they are valid (all zero) even when no training
        // data exist.
        createpKaCenterDataFile crpka = new createpKaCenterDataFile();
        crpka.setMolecule(m);
        crpka.setIonizableAtoms(ionizableAtomCount, ionizedAtoms);
        crpka.calcpKaCenterDataFile();

        int L = crpka.getCenterCount();
        int[][] center = new int[L][2];

        molCenterParams = new String[L][];

        ApKaCorrFactor = new double[m.getAtomCount()];
        BpKaCorrFactor = new double[m.getAtomCount()];

        if (trainingResult == null) {
            return;
        }

        for (int i = 0; i < crpka.getCenterCount(); i++) {
            int ci = crpka.getCenterIndex(i);

            dirIndex = crpka.mainDirIndex;
            int ai = crpka.getParameterCenterIndex(i);

            int type = crpka.pKaType;

            //for debugging only
            center[i][0] = crpka.getParameterCenterIndex(i);
            center[i][1] = ci;


            int j = 0;
            int pc = crpka.getPTypeCount(i);
            molCenterParams[i] = new String[pc];
            for (; j < pc; j++) {
                molCenterParams[i][j] = crpka.getPType(i, j);
            }


            // Factors are stored at the parameter center's atom index, split by acidic or basic
            // type.
            if (type == ACIDIC) {

                ApKaCorrFactor[ai] = getpKaCorrectionFactor(ci, i);

            } else if (type == BASIC) {
                BpKaCorrFactor[ai] = getpKaCorrectionFactor(ci, i);


            }
        }
    }

    /**
     * NaN from the lookup means there are no parameters for this center and is turned into 0; any
     * real value marks correction info as available.
     */
    private double getpKaCorrectionFactor(int cIndx, int count) {
        if (trainingResult == null) {
            return 0;
        }

        double pKaCorrFactor = trainingResult.getCorrectionFactor(molCenterParams[count], dirIndex, cIndx);
        if (Double.isNaN(pKaCorrFactor)) {
            pKaCorrFactor = 0;
        } else {
            correctionInfoAvailable = true;
        }
        return pKaCorrFactor;
    }

    /**
     * Loads the file once per instance while the path is set. A missing file prints a message, and
     * any read failure leaves trainingResult null, so corrections stay off.
     */
    protected void setCorrectionParameters() {
        if (pKaDirectoryPath != null) {
            if (trainingResult == null) {
                try {
                    trainingResult = PKaTrainingUtil.loadCorrectionData(new File(pKaDirectoryPath));
                } catch (FileNotFoundException e) {
                    System.err.println("Error reading parameter file.");
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Sets the correction data used for correcting pKa values.
     * Set to null to switch off the corrections.
     */
    public void setCorrectionData(PKaTrainingResult result) {
        // Supplied data replace any path; null disables corrections.
        trainingResult = result;
        pKaDirectoryPath = null;
        createCenterInfo = (result != null);
    }

    /**
     * Carbon atoms with charge -1 get charge state 1000 in PolarGroups. The caller's molecule is
     * read because neutralize has already removed these charges from the working copy.
     */
    private void setCchgState() {
        for (int i = 0; i < molCopy.getAtomCount(); i++) {
            MolAtom a = molCopy.getAtom(i);
            int charge = a.getCharge();
            int pc = a.getAtno();
            if (pc == 6) {
                if (charge == -1) {
                    pkalc.getPolarGroups().setChargeState(i,
                            1000);
                }
            }
        }

    }

    /**
     * Allocates all pKa arrays at length L with NaN values and UNKNOWN types; microK is allocated
     * here as well but filled by initMicropk0.
     */
    private void setpKaArrays(int L) {
        microK = new double[L];
        macropKa = new double[L];
        macropKaType = new int[L];

        secondMacropKa = new double[L];
        secondMacropKaType = new int[L];

        for (int i = 0; i < L; i++) {
            macropKa[i] = Double.NaN;
            macropKaType[i] = UNKNOWN;
            secondMacropKa[i] = Double.NaN;
            secondMacropKaType[i] = UNKNOWN;
        }

    }

    /*
     * initializing matrix with micropk0 for acidic and other  atoms based on user defined rules
     * ACIDIC = -1   UNKNOWN = 0   BASIC = 1;
     */
    private void initMicropk0() {
        // Classifies each active atom from its corrected acidic and basic pKa. The atom becomes an
        // acid or base site, its other value is stored as the second value, the counts are
        // updated, and microK is filled in active-atom order, the same order setIonizedAtoms uses
        // later.
        ionizableAtomCount = 0;
        acidCount = 0;
        baseCount = 0;
        double apka, bpka;
        double[] corr = new double[2];
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            corr = getCenterCorrection(atom);
            // getCenterCorrection returns negated factors, so adding them subtracts the trained
            // correction.
            apka = pkalc.getAcidicpKa(atom) + corr[1];
            bpka = pkalc.getBasicpKa(atom) + corr[0];

            // During getMajorMicroSpecies, a pair with one side missing is filtered by fixed and
            // pH-relative limits.
            if (majorMsCalc) {
                if (Double.isNaN(bpka) || Double.isNaN(apka)) {
                    apka = setAcidicSafetypKa(apka);
                    bpka = setBasicSafetypKa(bpka);
                }
            }

            boolean acid = false;
            boolean base = false;
            if (!Double.isNaN(bpka) && !Double.isNaN(apka)) { // Ionizable group
                // When both values exist and majpH is above their midpoint, the acid is preferred;
                // otherwise the base is, each within its cutoff. At majpH 7.4, acid 9.0 and base
                // 2.0 give 14.8 - 11.0 > 0: an acid site with second basic value 2.0. Acid 11.0
                // and base 9.0 give -5.2: a base site with second acidic value 11.0.
                if ((2 * majpH) - (bpka + apka) > 0) {
                    if (apka < ACUTOFF) {
                        acid = true;
                        acidCount++;
                        if (clear) {
                            if (bpka > BCUTOFF) {
                                secondMacropKa[i] = bpka;
                                secondMacropKaType[i] = BASIC;
                                baseCount++;
                            } else {
                                secondMacropKa[i] = Double.NaN;
                                secondMacropKaType[i] = UNKNOWN;

                            }
                        } else {
                            secondMacropKa[i] = bpka;
                            secondMacropKaType[i] = BASIC;
                            baseCount++;
                        }
                    } else if (bpka > BCUTOFF) {
                        base = true;
                        baseCount++;
                        // set second pKa (not actually second one,
                        // but the acidic one below the major pH value)
                        if (clear) {
                            if (apka < ACUTOFF) {
                                secondMacropKa[i] = apka;
                                secondMacropKaType[i] = ACIDIC;
                                acidCount++;
                            } else {
                                secondMacropKa[i] = Double.NaN;
                                secondMacropKaType[i] = UNKNOWN;
                            }

                        } else {
                            secondMacropKa[i] = apka;
                            secondMacropKaType[i] = ACIDIC;
                            acidCount++;
                        }
                    }
                } else {
                    if (bpka > BCUTOFF) {
                        base = true;
                        baseCount++;
                        secondMacropKa[i] = apka;
                        secondMacropKaType[i] = ACIDIC;
                        acidCount++;
                    } else if (apka < ACUTOFF) {
                        acid = true;
                        acidCount++;
                        secondMacropKa[i] = bpka;
                        secondMacropKaType[i] = BASIC;
                        baseCount++;
                    }
                }
            } else // there isn't a real pair of pKa, means one of the pKa is out of the calculation limits
            if (bpka > BCUTOFF) {
                base = true;
                baseCount++;
            } else if (apka < ACUTOFF) {
                acid = true;
                acidCount++;
            } else if (!Double.isNaN(bpka) && clear) {
                base = false;
                pkalc.pkaBasicType[atom][0] = -1;
            } else if (!Double.isNaN(apka) && clear) {
                acid = false;
                pkalc.pkaAcidType[atom][0] = -1;
            }
            // Only in micro mode is the intrinsic value stored directly as the macro pKa;
            // otherwise calcpKa fills macropKa later.
            if (acid) {
                if (micropKaCalc) {
                    macropKa[i] = apka;
                }
                macropKaType[i] = ACIDIC;

                microK[ionizableAtomCount] = apka;
                ionizableAtomCount++;
            } else {
                if (base) {
                    if (micropKaCalc) {
                        macropKa[i] = bpka;
                    }
                    macropKaType[i] = BASIC;
                    microK[ionizableAtomCount] = bpka;
                    ionizableAtomCount++;
                }
            }
        } // Atom loop
        // pkalc shares this very array, so later retyping is visible to it.
        pkalc.pKaType = macropKaType;
        clear = false;
    }

    /**
     *
     * @param atom
     * @return
     */
    protected double[] getCenterCorrection(int atom) {
        // Element 0 holds the basic correction and element 1 the acidic one, both negated; both
        // are zero when corrections are off or no factor was found.
        double[] c = new double[2];
        if (createCenterInfo && correctionInfoAvailable) {
            c[0] = -BpKaCorrFactor[atom];
            c[1] = -ApKaCorrFactor[atom];
        }
        return c;
    }

    private void initializepKaType() {
        pkalc.getAcidicpKa(0);
    }

    /**
     * An acidic value of 15 or more, or at least 6 units above majpH, becomes NaN; at majpH 7.4
     * the second limit is 13.4.
     */
    private double setAcidicSafetypKa(double a) {
        if (a >= 15) {
            return Double.NaN;
        } else if (a >= (majpH + 6)) {
            return Double.NaN;
        }

        return a;
    }

    /**
     * A basic value of -2 or less, or at least 6 units below majpH, becomes NaN; at majpH 7.4 the
     * second limit is 1.4.
     */
    private double setBasicSafetypKa(double b) {
        if (b <= -2) {
            return Double.NaN;
        } else if (b <= (majpH - 6)) {
            return Double.NaN;
        }
        return b;
    }

    /*
     * initializing array with atom index of acidic and & | base groups
     */
    private void setIonizedAtoms() {
        // The arrays are sized from the count initMicropk0 just produced and filled in active-atom
        // order with types from macropKaType; a model without sites leaves zero-length arrays.
        ionizedAtoms = new int[ionizableAtomCount];
        ionizationState = new int[ionizableAtomCount];
        if (ionizableAtomCount == 0) {
            return;
        }
        int k = 0;
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            if (macropKaType[i] == ACIDIC) {
                ionizedAtoms[k] = atom;
                ionizationState[k] = -1;
                k++;
            } else if (macropKaType[i] == BASIC) {
                ionizedAtoms[k] = atom;
                ionizationState[k] = 1;
                k++;
            }
        }
    }

    private void setlogPHBondCount() {
        logPHBondCounter = pkalc.getlogPHBondCount();
    }

    protected void setSaltFlag(boolean salt) {
        saltEffect = salt;
    }

    /**
     *
     * @return true if salt exists
     */
    protected boolean isSaltExist() {
        return saltExist;
    }

    /**
     * Adds the cyano increments of the active atoms to the second macro pKa values.
     */
    private void CorrectSecMacpKa() {

        // Second values are shifted by pkalc's cyano increment for each active atom; NaN entries
        // stay NaN.
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            secondMacropKa[i] += pkalc.cyanoInc[atom];
        }
    }

    /**
     * returns the logPH bond count
     *
     * @return
     */
    public int getlogPHBondCount() {
        return logPHBondCounter;
    }

    /**
     * Linear search for the atom's site. The loop has no bound, so the atom must be a site.
     */
    protected double getMicropKa(int atomIndex) {
        int i = 0;
        for (; ionizedAtoms[i] != atomIndex; i++) {
        }
        return microK[i];
    }

    /**
     * calculates the symmetry info for basic and acid atoms
     */
    protected void setSymmetryGroupInfo() {
        // Groups sites whose current macro values agree within 1e-8 and records {group, atom} per
        // site; t lists, in index order, the pKa indices that have values. Sites are matched only
        // while both are still ungrouped, so each site lands in one group.
        int[] t = new int[ionizableAtomCount];
        int k = 0;
        for (int i = 0; i < pkalc.getMaxpKaCount(); i++) {
            if (!Double.isNaN(macropKa[i])) {
                t[k] = i;
                k++;
            }
        }
        symInfo = new int[ionizableAtomCount][2];
        boolean added = false;
        int symGCount = 1;
        for (int i = 0; i < ionizableAtomCount; i++) {
            double r1 = macropKa[t[i]];
            if (symInfo[i][0] == 0) {
                added = false;
                for (int j = 0; j < ionizableAtomCount; j++) {
                    if (i != j) {
                        if (symInfo[j][0] == 0) {
                            double r2 = macropKa[t[j]];
                            if (Math.abs(r1 - r2) < 0.00000001) {
                                symInfo[i][0] = symGCount;
                                symInfo[i][1] = getAtomIndex(t[i]);
                                symInfo[j][0] = symGCount;
                                symInfo[j][1] = getAtomIndex(t[j]);
                                added = true;
                            }
                        }
                    }
                }
            }
            if (added) {
                symGCount++;
                added = false;
            }
        }
    }

    protected void setReversStartOrder(boolean rso) {
        reversStartOrder = rso;
    }

    /**
     * Groups sites with equal microK as setSymmetryGroupInfo does, moves a neutral member of each
     * group to the position of a charged one, then bubble-sorts the sites. Ties are ordered by
     * pkalc.setAtomSphere and mark the model symmetric. Other pairs are ordered by ascending
     * microK, or by getChangeFlag when corrections or the reversed start order are active.
     * ionizedAtoms, ionizationState and microK are always swapped together.
     */
    private void setStartAtomOrder(double[] microK) {
        Molecule mo = getMolecule();
        int symGCount = 1;
        symInfo = new int[ionizableAtomCount][2];
        boolean added = false;
        for (int i = 0; i < ionizableAtomCount; i++) {
            double r = microK[i];
            if (symInfo[i][0] == 0) {
                added = false;
                for (int j = 0; j < ionizableAtomCount; j++) {
                    if (i != j) {
                        if (symInfo[j][0] == 0) {
                            if (Math.abs(r - microK[j]) < 0.00000001) {
                                symInfo[i][0] = symGCount;
                                int aInd = ionizedAtoms[i];
                                symInfo[i][1] = aInd;
                                symInfo[j][0] = symGCount;
                                aInd = ionizedAtoms[j];
                                symInfo[j][1] = aInd;
                                added = true;
                            }
                        }
                    }
                }
            }
            if (added) {
                symGCount++;
                added = false;
            }
        }
        symGCount--;


        boolean find = false;
        for (int i = 0; i < ionizableAtomCount; i++) {
            // Charges come from the caller's molecule; within a group, a charged site swaps places
            // with the first neutral partner found.
            if (symInfo[i][0] != 0) {
                int aInd = ionizedAtoms[i];
                MolAtom at = mo.getAtom(aInd);
                int chg = at.getCharge();
                if (chg != 0) {
                    int ref = symInfo[i][0];
                    find = false;
                    for (int y = 0; y < ionizableAtomCount && !find; y++) {
                        if (y != i) {
                            if (symInfo[y][0] == ref) {
                                aInd = ionizedAtoms[y];
                                at = mo.getAtom(aInd);
                                chg = at.getCharge();
                                if (chg == 0) {
                                    int a = ionizedAtoms[y];
                                    ionizedAtoms[y] = ionizedAtoms[i];
                                    ionizedAtoms[i] = a;

                                    int b = ionizationState[y];
                                    ionizationState[y] = ionizationState[i];
                                    ionizationState[i] = b;

                                    double c = microK[y];
                                    microK[y] = microK[i];
                                    microK[i] = c;
                                    find = true;
                                }
                            }
                        }
                    }
                }
            }
        }


        boolean Change = false;
        symmetric = false;
        for (int j = 1; j < ionizableAtomCount; j++) {
            for (int i = 0; i < ionizableAtomCount - j; i++) {
                // Equal intrinsic values are ordered by the setAtomSphere result of each atom.
                if (Math.abs(microK[i] - microK[i + 1]) < 0.00000001) {
                    double apol1 = pkalc.setAtomSphere(ionizedAtoms[i], 1, 1);
                    double apol2 = pkalc.setAtomSphere(ionizedAtoms[i + 1], 1, 1);
                    Change = apol1 < apol2;
                    symmetric = true;
                } else {
                    if ((createCenterInfo && correctionInfoAvailable) ||
                            reversStartOrder) {

                        Change = getChangeFlag(i, i + 1);
                    } else {
                        // For example, microK {9.8, 4.2} is swapped to {4.2, 9.8}.
                        if (microK[i] > microK[i + 1]) {
                            Change = true;
                        } else {
                            Change = false;
                        }
                    }
                }
                if (Change) {
                    changeVariableOrder(i, i + 1, microK);
                }
            }
        }
        // Whatever the comparisons found, symmetric ends true, so later distributions are weighted
        // by the degeneracy counts from setDegIndex.
        symmetric = true;
    }

    /**
     * Swaps two sites in all three parallel arrays.
     */
    private void changeVariableOrder(int i, int ii, double[] microK) {
        int a = ionizedAtoms[i];
        ionizedAtoms[i] = ionizedAtoms[ii];
        ionizedAtoms[ii] = a;

        int b = ionizationState[i];
        ionizationState[i] = ionizationState[ii];
        ionizationState[ii] = b;

        double c = microK[i];
        microK[i] = microK[ii];
        microK[ii] = c;
    }

    /**
     * When the second site is basic, the pair is swapped if the first value is not larger, giving
     * descending order. When the second site is acidic, the pair is swapped if the first is
     * larger, giving ascending order. Unknown types keep their order.
     */
    private boolean getChangeFlag(int indx1, int indx2) {
        int state1 = ionizationState[indx1];
        int state2 = ionizationState[indx2];
        boolean change = microK[indx1] <= microK[indx2];
        if (state2 == BASIC && (state1 == BASIC || state1 == ACIDIC)) {
            return change;
        } else if (state2 == ACIDIC && (state1 == BASIC || state1 == ACIDIC)) {
            return !change;
        }
        return false;
    }



    /**
     * Bubble sort by strength before truncation, with code = 10*state_i + 5*state_i+1 + 100. Code
     * 115 (two bases) swaps so the higher pKa comes first, and 85 (two acids) so the lower comes
     * first. Code 105 (base then acid) moves the acid forward when majpH is above their midpoint,
     * and 95 (acid then base) moves the base forward when majpH is below it. Afterwards only the
     * first maxIons sites are counted.
     */
    private void setStrengthOrder(double[] microK) {
        boolean doChange = false;
        for (int j = 1; j < ionizableAtomCount; j++) {
            for (int i = 0; i < ionizableAtomCount - j; i++) {
                int code = (10 * ionizationState[i]) + (5 * ionizationState[i + 1]) +
                        100;
                switch (code) {
                    case 105:
                        if ((2 * majpH - (microK[i] + microK[i + 1])) > 0) {
                            doChange = true;
                        }
                        break;
                    case 95:
                        if ((2 * majpH - (microK[i] + microK[i + 1])) < 0) {
                            doChange = true;
                        }
                        break;
                    case 115:
                        if (microK[i] < microK[i + 1]) {
                            doChange = true;
                        }
                        break;
                    case 85:
                        if (microK[i] > microK[i + 1]) {
                            doChange = true;
                        }
                        break;
                    default:
                }
                if (doChange) {
                    int a = ionizedAtoms[i];
                    ionizedAtoms[i] = ionizedAtoms[i + 1];
                    ionizedAtoms[i + 1] = a;

                    int b = ionizationState[i];
                    ionizationState[i] = ionizationState[i + 1];
                    ionizationState[i + 1] = b;

                    double c = microK[i];
                    microK[i] = microK[i + 1];
                    microK[i + 1] = c;
                    doChange = false;
                }
            }
        }
        ionizableAtomCount = maxIons;
    }

    /**
     * Returns the ionizable base site number.
     *
     * @return baseCount
     * @see Ionizer#getAcidicAtomCount()
     * @see Ionizer#getIonizableAtomCount()
     */
    public int getBasicAtomCount() {
        // Includes atoms whose basic value is only the second value of an acid site.
        return baseCount;
    }

    /**
     * Returns the ionizable acid site number.
     *
     * @return acidCount
     * @see Ionizer#getBasicAtomCount()
     * @see Ionizer#getIonizableAtomCount()
     */
    public int getAcidicAtomCount() {
        return acidCount;
    }

    /**
     * Neutralizes the charged O, N, S, P atoms, single anions and carbanions
     * of the molecule. Ylide charges (nitro, N-oxide like groups) are kept,
     * their protonated forms are deprotonated.
     *
     * @param m
     */
    private void neutralize(Molecule m) {
        // Neutralizes the working molecule in place before charges are computed. Charged O, N, S
        // and P atoms, isolated anions and carbanions are handled; other charged elements only
        // count toward fixPchg when positive. Anions gain hydrogens unless an ylide check accepts
        // them, and cations with hydrogens lose them. Neutral atoms whose first neighbour is a
        // matching nitrogen cation are put back into the anion form. A failed valence check sets
        // structureError and stops at that atom.
        negativeCFlag = false;
        int atomCount = m.getAtomCount();
        // In dynamic prefix mode the whole molecule is handled in Kekulé form and re-aromatized at
        // the end.
        if (pKaPrefixType == DYNAMICpKaPREFIX) {
            m.dearomatize();
        }
        fixPchg = 0;

        for (int atom = 0; atom < atomCount; atom++) {
            MolAtom a = m.getAtom(atom);
            int charge = a.getCharge();
            int pc = a.getAtno();
            int bc = a.getBondCount();
            boolean single = false;
            if (isSingleAnion(a, charge)) {
                single = true;
            }
            if (pc != 8 && pc != 7 && pc != 16 && pc != 15 && !single &&
                    !(pc == 6 && charge == -1)) {
                if (charge > 0) {
                    fixPchg++;
                }
                continue;
            }

            if (charge != 0) {

                int implicitHCount = a.getImplicitHcount();
                boolean dearomaOccured = false;
                if (charge < 0) {
                    int absChg = -1 * charge;
                    // v counts hydrogens, bonds and the hydrogens to be added. Nitrogen may reach
                    // at most 3, and other atoms up to neon at most 4. For example, [O-] with one
                    // bond and no hydrogen gives v = 2 and becomes a hydroxyl.
                    int v = implicitHCount + bc + absChg;
                    if (pc == 7 && v > 3) {
                        structureError = true;
                        return;
                    }
                    if (pc <= 10 && v > 4) {
                        structureError = true;
                        return;
                    }
                    // A carbanion that would become four-connected: an aromatic one is
                    // dearomatized first and rejected if any multiple bond remains; a non-aromatic
                    // one is rejected when its bond orders sum to 8.
                    if (pc == 6 && v == 4) {
                        if (a.hasAromaticBond()) {
                            m.dearomatize();
                            //refresh atom
                            a = m.getAtom(atom);
                            dearomaOccured = true;
                            if (isUnsaturated(a)) {
                                structureError = true;
                                return;
                            }
                        } else {
                            // pc is carbon but not aromatic
                            if (getValCount(a) == 8) {
                                structureError = true;
                                return;
                            }
                        }
                    }

                    // v - absChg is the connection count before the charge. An anion accepted by
                    // isYLIDENO2, isYLIDETMAO or isYLIDEPYRRNO keeps its charge; an unbonded anion
                    // is always neutralized.
                    if (bc == 0 || !(isYLIDENO2(charge, v - absChg, a) ||
                            isYLIDETMAO(charge, v - absChg, a) ||
                            isYLIDEPYRRNO(charge, v - absChg, a))) {
                        a.setImplicitHcount(implicitHCount + absChg);
                        a.setCharge(0);
                        if (pc == 6) {
                            negativeCFlag = true;
                        }
                        if (dearomaOccured) {
                            m.aromatize();
                        }
                    }
                } else {
                    // A cation with hydrogens loses as many as its charge, so NH4+ with 4
                    // hydrogens and charge 1 keeps 3; more charge than hydrogens is a structure
                    // error. A neutralized oxygen triggers aromatize(1) on the whole molecule.
                    if (implicitHCount > 0) {
                        if (implicitHCount - charge < 0) {
                            structureError = true;
                            return;
                        }
                        a.setImplicitHcount(implicitHCount - charge);
                        a.setCharge(0);
                        if (pc == 8) {
                            m.aromatize(1);
                        }
                    } else if (bc != 0 && !isYLIDE_Nitrogen(a, charge)) {
                        // positive charge based on Nitrogen
                        fixPchg++;
                    }
                }

            } //iF charge 0
            else {
                // A neutral bonded atom whose first neighbour passes one of the protonated checks
                // loses one hydrogen and gets charge -1.
                if (bc != 0) {
                    if (isProtonatedNO2(a)) {
                        int implicitHCount = a.getImplicitHcount();
                        if (implicitHCount != 0) {
                            a.setImplicitHcount(implicitHCount - 1);
                            a.setCharge(-1);
                        }
                    } else if (isProtonatedTMAO(a)) {
                        int implicitHCount = a.getImplicitHcount();
                        if (implicitHCount != 0) {
                            a.setImplicitHcount(implicitHCount - 1);
                            a.setCharge(-1);
                        }
                    } else if (isProtonatedPYRRNO(a)) {
                        int implicitHCount = a.getImplicitHcount();
                        if (implicitHCount != 0) {
                            a.setImplicitHcount(implicitHCount - 1);
                            a.setCharge(-1);
                        }
                    }

                }
            } // else charge 0
        } // atom loop
        if (pKaPrefixType == DYNAMICpKaPREFIX) {
            m.aromatize(1);
        }
    }

    /**
     * True if any bond of the atom has a type above 1.
     */
    private boolean isUnsaturated(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sum of the bond type values over the atom's bonds.
     */
    private int getValCount(MolAtom a) {
        int y = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            y += a.getBond(i).getType();
        }
        return y;
    }

    // neutralizes the atom unless it is part of an ylide; returns false if it could not be neutralized
    private boolean isNeutralizeThisAtom(Molecule m, int ai) {

        // Neutralizes one atom of m for calcMicropKa. An anion gains hydrogens unless isYlideNO2,
        // isYlideTMAO or isYlidePYRRNO accepts the atom, in which case it returns true without
        // change; a cation with hydrogens loses as many as its charge. It returns false for a
        // nitrogen with valence above 3, for more charge than hydrogens, or for a cation without
        // hydrogens.
        MolAtom a = m.getAtom(ai);
        int charge = a.getCharge();

        int pc = a.getAtno();

        int implicitHCount = a.getImplicitHcount();
        if (charge < 0) {
            int absChg = -1 * charge;
            int v = a.getBondCount() + implicitHCount + absChg;
            if (pc == 7 && v > 3) {
                structureError = true;
                return false;
            }
            // -[X-][N;+]
            if (isYlideNO2(ai)) {
                return true;
            } // -[X-][N-;+]
            else {
                if (isYlideTMAO(ai)) {
                    return true;
                } else {
                    if (isYlidePYRRNO(ai)) {
                        return true;
                    }
                }
            }

            a.setImplicitHcount(implicitHCount + absChg);
            a.setCharge(0);
            return true;
        }
        if (implicitHCount > 0) {
            if (implicitHCount - charge < 0) {
                structureError = true;
                return false;
            }
            a.setImplicitHcount(implicitHCount - charge);
            a.setCharge(0);
            return true;
        }
        return false;
    }

    /**
     * Undoes isNeutralizeThisAtom. Ylide atoms were never changed and are skipped; otherwise chg
     * hydrogens are added back, so chg -1 removes one hydrogen and sets -1, and chg +1 adds one
     * and sets +1.
     */
    private void chargingBackThisAtom(Molecule m, int ai, int chg) {
        if (isYlideNO2(ai)) {
            return;
        } else {
            if (isYlideTMAO(ai)) {
                return;
            } else {
                if (isYlidePYRRNO(ai)) {
                    return;
                }
            }
        }
        MolAtom a = m.getAtom(ai);
        int implicitHCount = a.getImplicitHcount();
        a.setImplicitHcount(implicitHCount + chg);
        a.setCharge(chg);
    }

    /**
     * bit map of microspecies binary numbers
     * @param bitCode
     * @return
     */
    public int getMsIndex(int bitCode) {
        // Returns the first species whose code contains every bit of bitCode. Species are stored
        // level by level, so supersets with more bits come later and the exact code is found;
        // bitCode 0 gives 0.
        for (int i = 0; i < microSpecCount; i++) {
            if ((microSpec[i] & bitCode) == bitCode) {
                return i;
            }
        }
        return 0;
    }

    // ratio of the microspecies to its parent, used for the species order
    private double calcSpeciesRatio(int msIndex, double pH, boolean newCalc) {
        // Returns the ratio of species 0 to species msIndex at pH, built from the parent's ratio.
        // The parent is the code without its highest bit, and that highest site's micro pKa is
        // computed on the parent structure. A basic step multiplies by 10^(pH - pKa) and an acidic
        // step by 10^(pKa - pH); msdistMan gets the same in log10 plus the parent's value. For
        // example, base pKa 9 at pH 7 gives 0.01 and -2, the protonated form being 100 times more
        // populated.
        double[] pKa = {0, 0, 0};
        int bitPos = 1;
        int childBit = 0;
        int parentBit = 0;
        int ionIndex = 0;
        // Bits are visited from low to high, so after the loop parentBit lacks only the highest
        // bit, and ionIndex is that bit's site.
        for (int i = 0; i < maxIons; i++) {
            if ((microSpec[msIndex] & bitPos) == bitPos) {
                parentBit = childBit;
                ionIndex = i;
                childBit |= bitPos;
            }
            bitPos = 2 * bitPos;
        }
        int ms = getMsIndex(parentBit);

        // Ratios are stored one slot down, entry ms-1 for species ms; species 0 is the reference,
        // with ratio 1.
        double ratio = (ms == 0) ? 1.0 : msdist[ms - 1];
        pKa = getMicropKa(ms, ionIndex, newCalc);

        double a, b;
        a = b = 0.0;
        // With logDFlag, when both directions are available the one preferred at majpH is used, as
        // in initMicropk0, limited by the cutoffs.
        if (logDFlag) {
            if (!Double.isNaN(pKa[0]) && !Double.isNaN(pKa[2])) {
                b = pKa[0];
                a = pKa[2];
            } else {
                if (!Double.isNaN(pKa[1]) && !Double.isNaN(pKa[2])) {
                    b = pKa[2];
                    a = pKa[1];
                }
            }
        }
        if (a != 0.0 && b != 0.0) {
            if ((2 * majpH - (b + a)) > 0) {
                if (a < ACUTOFF) {
                    // Acidic steps are stored minus 10000 so recalcSpeciesOrder can tell them
                    // apart; 4.2 becomes -9995.8.
                    logDInfok[msIndex - 1] = a - 10000;
                    logDInfoms[msIndex - 1] = ms;
                    ratio *= Math.pow(10, (a - pH));
                    msdistMan[msIndex - 1] += (a - pH);

                } else {
                    if (b > BCUTOFF) {
                        logDInfok[msIndex - 1] = b;
                        logDInfoms[msIndex - 1] = ms;
                        ratio *= Math.pow(10, (pH - b));
                        msdistMan[msIndex - 1] += (pH - b);
                    }
                }
            } else {
                if (!Double.isNaN(b)) {
                    logDInfok[msIndex - 1] = b;
                    logDInfoms[msIndex - 1] = ms;
                    ratio *= Math.pow(10, (pH - b));
                    msdistMan[msIndex - 1] += (pH - b);
                } else if (!Double.isNaN(a)) {
                    logDInfok[msIndex - 1] = a - 10000;
                    logDInfoms[msIndex - 1] = ms;
                    ratio *= Math.pow(10, (a - pH));
                    msdistMan[msIndex - 1] += (a - pH);
                }
            }
        } else {
            // Default case: the value in the site's own direction, basic in slot 0 or acidic in
            // slot 1.
            if (!Double.isNaN(pKa[0])) {
                logDInfok[msIndex - 1] = pKa[0];
                logDInfoms[msIndex - 1] = ms;
                ratio *= Math.pow(10, (pH - pKa[0]));
                msdistMan[msIndex - 1] += (pH - pKa[0]);
            } else if (!Double.isNaN(pKa[1])) {
                logDInfok[msIndex - 1] = pKa[1] - 10000;
                logDInfoms[msIndex - 1] = ms;
                ratio *= Math.pow(10, (pKa[1] - pH));
                msdistMan[msIndex - 1] += (pKa[1] - pH);
            }
        }
        if (ms == 0) {
            msdistMan[msIndex - 1] += 0;
        } else {
            // Adds the parent's accumulated log, so the value is relative to species 0.
            msdistMan[msIndex - 1] += msdistMan[ms - 1];
        }
        return ratio;
    }

    private void setSpecOrderFlag(boolean specOrderCalc) {
        speciesDistribution = specOrderCalc;
    }

    public void setlogDFlag(boolean logDf) {
        logDFlag = logDf;

    }

    /**
     * microK info of all the microspecies
     * @return
     */
    public double[] getMicroKInfo() {
        return logDInfok;
    }

    public int[] getMicroIndexInfo() {
        return logDInfoms;
    }

    /**
     * Computes ratios for species 1 to 2^N-1 in index order, then orders msOrd. getMicropKa
     * rebuilds pkalc only when newCalc is set, so the counters track runs of siblings sharing a
     * parent: in each level the first parent has N-L+1 children and the next one fewer. For
     * example, with N=4 at level 3, parents {0,1}, {0,2}, {0,3} and {1,2} have 2, 1, 0 and 1
     * children. The run length therefore restarts when it reaches 0 with species left.
     */
    private void calcSpeciesOrder(double pH) {
        msOrd = new int[microSpecCount];
        msdist = new double[microSpecCount];
        msdistMan = new double[microSpecCount];
        logDInfok = new double[microSpecCount];
        logDInfoms = new int[microSpecCount];

        for (int i = 0; i < microSpecCount; i++) {
            msOrd[i] = i;
        }

        int msCount = 0;
        int[] msInfo = {0, 0, 0};
        int iL = 1;
        msInfo = getMsInfo(iL);
        msCount = msInfo[2] - msInfo[1] + 1;
        int outDegree = ionizableAtomCount;
        boolean newCalc = true;
        int startLength = outDegree;
        int initLength = outDegree;
        int steps = 0;
        int missingMs = msCount;
        for (int i = 1; i < microSpecCount; i++) {
            if (missingMs == 0) {
                iL++;
                msInfo = getMsInfo(iL);
                msCount = msInfo[2] - msInfo[1] + 1;
                missingMs = msCount;
                outDegree--;
                startLength = outDegree;
                initLength = outDegree;
                newCalc = true;
                steps = 0;
            } else if (steps == startLength) {
                newCalc = true;
                startLength--;
                steps = 0;
                if (startLength == 0 & missingMs != 0) {
                    initLength--;
                    startLength = initLength;
                    if (startLength <= 0) {
                        startLength = 1;
                    }
                }
            }
            msdist[i - 1] = calcSpeciesRatio(i, pH, newCalc);
            newCalc = false;
            missingMs--;
            steps++;
        }


        // Species more populated than species 0 (a negative log ratio) are moved in front of it.
        for (int i = 0; i < microSpecCount - 1; i++) {
            double ratio = msdistMan[i];
            if (ratio < 0) {
                changeMsRatioOrder(0, i + 1);
            }
        }



        // For each later pair, the species with the smaller log ratio is moved before the other,
        // putting the more populated species first.
        for (int i = 0; i < microSpecCount - 1; i++) {
            for (int j = i + 1; j < microSpecCount - 1; j++) {
                double ratio = msdistMan[j] - msdistMan[i];
                if (ratio < 0) {
                    changeMsRatioOrder(i + 1, j + 1);
                }
            }
        }



        // Marks the order and the stored parent chain as valid for recalcSpeciesOrder and calcpKa.
        setSpecOrderFlag(true);
    }

    /**
     *
     * @param otherpH to set
     */
    public void recalcSpeciesOrder(double otherpH) {

        // Recomputes the ratios at otherpH from the parent indices and pKa values stored by
        // calcSpeciesRatio, with no new pKa calculation, then orders msOrd as calcSpeciesOrder
        // does. calcSpeciesOrder must have run for the current molecule.
        for (int i = 0; i < microSpecCount; i++) {
            msOrd[i] = i;
        }

        for (int i = 0; i < microSpecCount; i++) {
            msdist[i] = 0;
            msdistMan[i] = 0;
        }

        for (int i = 1; i < microSpecCount; i++) {
            int ms = logDInfoms[i - 1];
            double ratio = (ms == 0) ? 1.0 : msdist[ms - 1];
            double k = logDInfok[i - 1];
            // Values above -9000 are basic steps; others are acidic values stored minus 10000, so
            // 10000 is added back.
            if (k > -9000) {
                ratio *= Math.pow(10, (otherpH - k));
                msdistMan[i - 1] += (otherpH - k);
            } else {
                k += 10000;
                ratio *= Math.pow(10, (k - otherpH));
                msdistMan[i - 1] += (k - otherpH);
            }
            msdist[i - 1] = ratio;
            if (ms == 0) {
                msdistMan[i - 1] += 0;
            } else {
                msdistMan[i - 1] += msdistMan[ms - 1];
            }
        }
        for (int i = 0; i < microSpecCount - 1; i++) {
            double ratio = msdistMan[i];
            if (ratio < 0) {
                changeMsRatioOrder(0, i + 1);
            }
        }

        for (int i = 0; i < microSpecCount - 1; i++) {
            for (int j = i + 1; j < microSpecCount - 1; j++) {
                double ratio = msdistMan[j] - msdistMan[i];
                if (ratio < 0) {
                    changeMsRatioOrder(i + 1, j + 1);
                }
            }
        }
    }

    /**
     * Moves species ratioIndex2 in front of ratioIndex1 in msOrd. If it is more than one place
     * behind, the entries in between shift back one; if it is directly behind, the two swap; if it
     * is already ahead, nothing changes.
     */
    private void changeMsRatioOrder(int ratioIndex1, int ratioIndex2) {
        int indexOf1 = 0;
        while (msOrd[indexOf1] != ratioIndex1) {
            indexOf1++;
        }
        int indexOf2 = 0;
        while (msOrd[indexOf2] != ratioIndex2) {
            indexOf2++;
        }

        if (indexOf2 - indexOf1 > 1) {
            int a = msOrd[indexOf2];
            for (int i = 0; indexOf2 - i > indexOf1; i++) {
                msOrd[indexOf2 - i] = msOrd[indexOf2 - i - 1];
            }
            msOrd[indexOf1] = a;
        } else {
            if (indexOf2 > indexOf1) {
                int a;
                a = msOrd[indexOf1];
                msOrd[indexOf1] = msOrd[indexOf2];
                msOrd[indexOf2] = a;
            }
        }
    }

    /**
     * input 0 - microSpecCount -1
     * @param i
     * @return
     */
    public Molecule getSortedMicroSpecies(int i) {
        // i is a rank, 0 being the most populated species; a single-species model always returns
        // species 0.
        Molecule sm = null;
        if (microSpecCount == 1) {
            sm = getMicroSpecies(0);
        } else {
            sm = getMicroSpecies(msOrd[i]);
        }
        return sm;
    }

    /**
     * Linear interpolation in the metal ion's pH grid: for the interval containing pH, the
     * population is m*pH + b. For example, step 1 and pH 3.5 give the mean of the values at 3 and
     * 4. Interval bounds are j1*pHStepSize, and a pH outside every interval leaves that population
     * at 0.
     */
    private void setMetalIOnDistr(double pH) {

        int i = 0;
        setpH();

        double ln10 = Math.log(10);

        msOrd = new int[microSpecCount];
        msdist = new double[microSpecCount];
        msdistMan = new double[microSpecCount];
        logDInfok = new double[microSpecCount];
        logDInfoms = new int[microSpecCount];

        for (i = 0; i < microSpecCount; i++) {
            msOrd[i] = i;
        }

        for (i = 0; i < microSpecCount; i++) {
            boolean find = false;
            for (int j1 = 0; j1 < pHStepCount - 1 &&
                    !find; j1++) {
                double y;
                double x1 = j1 * pHStepSize;
                double x2 = (j1 + 1) * pHStepSize;
                if (x1 <= pH && x2 >= pH) {
                    double m = (pHMsDist[i][j1 + 1] - pHMsDist[i][j1]) /
                            pHStepSize;
                    double b = pHMsDist[i][j1] - (m * x1);
                    y = m * pH + b;
                    msdist[i] = y;
                    msdistMan[i] = Math.log(msdist[i]) / ln10;
                    setOrder(i);
                    find = true;
                }
            }
        }
    }


    /**
     * Swaps species indx with the first msOrd position whose population is not larger.
     */
    private void setOrder(int indx) {
        int k = indx;
        boolean find = false;
        for (int j1 = 0; j1 < microSpecCount &&
                !find; j1++) {
            if (msdist[k] >= msdist[j1]) {
                int a = msOrd[j1];
                msOrd[j1] = msOrd[k];
                msOrd[k] = a;
                find = true;
            }
        }
    }

    /**
     * returning microspecies distrubution at pH.
     * Result defineing also  the order of microspecies
     * @param pH
     * @return
     */
    public double[] calcMsDistribution(double pH) {


        // Turns the ratios into percentages, with the species at msOrd[0] as the reference. mr
        // holds each species' log10 ratio to it (species i reads msdistMan[i-1], species 0
        // counting as 0), and each percentage is 100*10^(-mr)/sum. For example, mr = {0, 1} gives
        // 90.9 and 9.1 percent. The offset, unnormalized layout must be fresh from
        // calcSpeciesOrder or recalcSpeciesOrder, because both arrays are overwritten with
        // per-species percentages and their log10.
        if (anyMetal) {
            setMetalIOnDistr(pH);
            return msdist;
        }

        if (ionizableAtomCount != 0) {
            if (!speciesDistribution) {
                calcSpeciesOrder(pH);
            }
            double[] m = new double[microSpecCount];
            double[] mr = new double[microSpecCount];

            double ln10 = Math.log(10);
            m[msOrd[0]] = 1.0E6 * microSpecCount;
            m[msOrd[0]] = Math.log(m[msOrd[0]]) / ln10;

            int argD;
            int argN;
            argD = (msOrd[0] - 1 < 0) ? 0 : msOrd[0] - 1;
            for (int i = 1; i < microSpecCount; i++) {
                argN = (msOrd[i] - 1 < 0) ? 0 : msOrd[i] - 1;
                double ratio;
                if (msOrd[i] == 0) {
                    ratio = -msdistMan[argD];
                } else {
                    if (msOrd[0] - 1 < 0) {
                        ratio = msdistMan[argN];
                    } else {
                        ratio = msdistMan[argN] - msdistMan[argD];
                    }
                }

                m[msOrd[i]] = m[msOrd[0]] - ratio;
                mr[msOrd[i]] = ratio;
            }

            double sum = 0;
            for (int i = 0; i < microSpecCount; i++) {
                sum += Math.pow(10, -mr[i]);
            }

            double c = 100 / sum;
            c = Math.log(c) / ln10;
            for (int i = 0; i < microSpecCount; i++) {
                msdist[i] = 100 * Math.pow(10, -mr[i]) / sum;
                msdistMan[i] = c - mr[i];
            }
        }
        return msdist;
    }

    /**
     * sorted distrubution
     * @param i
     * @return
     */
    public double getSortedMsDistribution(int i) {
        // Rank-based: 0 is the most populated species, and a single species counts as 100 percent.
        double dist;
        if (microSpecCount == 1) {
            dist = 100;
        } else {
            dist = msdist[msOrd[i]];
        }

        return dist;
    }

    /**
     * Indexed by species, not by rank.
     */
    public double getMsDist(int i) {
        return msdist[i];
    }

    /**
     *
     * this method gives major microspecies of the given molecle at a given pH value
     *
     * @return
     */
    public Molecule getMainMicroSpecies() {
        // Returns null when no distribution exists and sites are present, so calculatepKa must run
        // first.
        Molecule mainSpecies = null;
        if (speciesDistribution) {
            mainSpecies = getMicroSpecies(getMajorIndex());
        } else {
            if (ionizableAtomCount == 0) {
                mainSpecies = getMicroSpecies(0);
            }
        }

        return mainSpecies;
    }

    /**
     * Calculates the most populated species at pH in one call. majpH is set, and majorMsCalc
     * enables the one-sided pKa limits. setNewMolecule resets the state only if the SMILES differs
     * from the current molecule, so an existing distribution is reused by recomputing it at pH;
     * otherwise the full setup runs. speciesDistribution is cleared afterwards, forcing a rebuild
     * on the next distribution call.
     */
    @Deprecated
    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {

        majpH = pH;
        Molecule mainSpecies = null;
        majorMsCalc = true;
        setNewMolecule(mol);
        if (speciesDistribution) {
            if (getIonizableAtomCount() != 0) {
                recalcSpeciesOrder(pH);
                calcMsDistribution(pH);
                mainSpecies = getMicroSpecies(getMajorIndex());
            } else {
                mainSpecies = getMicroSpecies(0);
            }
            setSpecOrderFlag(false);
        } else {
            if (!speciesDistribution) {
                setMolecule(mol);
                calcMicroSpecies();
                if (getIonizableAtomCount() != 0) {
                    calcMsDistribution(pH);
                    mainSpecies = getMicroSpecies(getMajorIndex());
                } else {
                    if (hasCriticalError()) {
                        setSpecOrderFlag(false);
                        return getMolecule();
                    }
                    mainSpecies = getMicroSpecies(0);
                }
                setSpecOrderFlag(false);

            }
        }

        majorMsCalc = false;
        return mainSpecies;


    }

    /**
     * Compares the SMILES of the new and current molecules and calls setMolecule only when they
     * differ; export failures leave the current state in place.
     */
    private void setNewMolecule(Molecule m) {
        try {
            String s1 = MolExporter.exportToFormat(m, "smiles");
            String s2 = null;
            if (molCopy != null) {
                s2 = MolExporter.exportToFormat(molCopy, "smiles");
            }
            if (!s1.equals(s2)) {
                setMolecule(m);
                setSpecOrderFlag(false);
            }
        } catch (IllegalArgumentException iex) {
        } catch (NullPointerException nex) {
        } catch (IOException ioe) {
        }
    }

    /**
     * input index is the sorted index of msOrd this means molecule 0 is the
     * major microspecies
     *
     * @param i
     * @return
     */
    public int getSortedMsIndex(int i) {
        int Index = 0;
        if (microSpecCount == 1) {
            Index = 0;
        } else {
            Index = msOrd[i];
        }
        return Index;
    }

    /**
     * Sets the given molecule and calculates its pKa values at the given pH.
     * @param target input Molecule
     * @param pH
     */
    public void calculatepKa(Molecule target, double pH) {
        setMolecule(target);
        calculatepKa(pH);
    }

    /**
     * Calculates the pKa values at pH 1.0.
     */
    public void calculatepKa() {
        calculatepKa(1.0);
    }

    /**
     * Metal pKa values from PKaMetalIons replace macropKa and are all typed acidic; a failure
     * there becomes a Charge critical error. ionizableAtomCount becomes 1 internally, while
     * getIonizableAtomCount still reports 0 for metals.
     */
    private void calcMetalIonpKa() {
        pkam = new PKaMetalIons();
        pkam.setMolecule(this.mol);
        macropKa = pkam.getMetalIonpKaValues();
        if (pkam.getCriticalErrorFlag()) {
            pkalc.charge.setCriticalErrorFlag(true);
            return;
        }
        macropKaType = new int[macropKa.length];
        for (int i = 0; i < macropKa.length; i++) {
            macropKaType[i] = ACIDIC;
        }
        ionizableAtomCount = 1;
    }

    /**
     * The grid is fetched once here and mspHAvailable is set, so getMspH returns it without
     * building its own.
     */
    private void calcMetalIonDistr() {
        if (pkam.getCriticalErrorFlag()) {
            return;
        }
        pkam.setPhParameters(pHLower, pHUpper, pHStepSize);
        pkam.calcMacroSpeciesDistribution();
        pHMsDist = pkam.getMacroSpeciesDistribution();
        mspHAvailable = true;
    }

    /**
     * Only the species count is taken from PKaMetalIons; the codes stay 0.
     */
    private void setMetalMicrospecies() {
        if (pkam.getCriticalErrorFlag()) {
            return;
        }
        microSpecCount = pkam.getMicroSpecCount();
        microSpec = new int[microSpecCount];
        microSpecInfo = new int[microSpecCount][3];
    }

    /**
     * it will calculates microspecies strucuture distribution, popules calculated microspecies
     * if user set to calcuate microspecies pH distribution this value
     * will be calculates in advance.
     * @param pH
     * @see Ionizer#setpHU(double)
     *@see Ionizer#setpHL(double)
     *@see Ionizer#setpHS(double)
     * @see Ionizer#setpHStepCount(double, double, double)
     */
    public void calculatepKa(double pH) {
        // With mspHCalc, the pH grid is rebuilt from pHLower, pHUpper and pHStepSize, and the
        // cached grid is invalidated so getMspH recomputes it.
        if (mspHCalc) {
            setpH();
            setMspH(false);
        }



        // Distribution path: microspecies, percentages at pH, macro values and optional dynamic
        // retyping, in this order, because each step reads the previous step's arrays.
        if (!micropKaCalc) {
            calcMicroSpecies();
        	if (anyMetal) {
                return;
            }
 
            if (largeModelRecomended) {
                return;
            }


            if (ionizableAtomCount != 0) {
                calcMsDistribution(pH);
                calcpKa(pH);
                if (pKaPrefixType == DYNAMICpKaPREFIX) {
                    setDynamicpKaPrefixes();
                }
            }
        } else {
            // Both prefix types run the same micro calculation. Negative values on atoms with
            // PolarGroups property 6000 are then retyped basic; when isProtonatedYlideOxygenExist
            // holds, non-negative values on atoms of group type 7000 are retyped basic too.
            if (pKaPrefixType == DYNAMICpKaPREFIX) {
                calcMicropKa();
            } else {
                calcMicropKa();
            }
            if (!hasCriticalError()) {
                if (pkalc.getPolarGroups().isAzideGroupExist()) {
                    for (int i = 1; i <= pkalc.pkaAtomCount; i++) {
                        if (macropKa[i - 1] < 0) {
                            int aii = getAtomIndex(i - 1);
                            if (pkalc.getPolarGroups().getGroupProperty()[
                                    aii] == 6000) {
                                macropKaType[i - 1] = BASIC;
                            }
                        } else if (pkalc.getPolarGroups().isProtonatedYlideOxygenExist()) {
                            int aii = getAtomIndex(i - 1);
                            if (pkalc.getPolarGroups().getGroupType()[aii] ==
                                    7000) {
                                macropKaType[i - 1] = BASIC;
                            }
                        }
                    }

                }
            }


        }
    }

    /**
     * Micro mode computes intrinsic values for every site, evaluating charged sites in neutral
     * form. The first initMsCalculation classifies the molecule as given; each charged site is
     * then neutralized in the working molecule, the whole setup is rerun to read its value, and
     * the charge is restored. Each rerun rebuilds pkalc and the arrays, so values, types,
     * multiplicities and the atom-to-pKa index map are saved first and written back at the end.
     */
    private void calcMicropKa() {

        initMsCalculation();

        // The hydrogen-bond count of the first pass is restored at the end, since the reruns
        // overwrite it.
        int oldHbc = logPHBondCounter;
        if (hasCriticalError()) {
            resetCalc();
            return;

        }
        if (pkalc.pkaAtomCount == 0) { // already resetted on one atom molecules
            return;
        }

        //initialisations:

        int ind;
        int pKaIonCount = 0;

        int maxMacroPKaCount = pkalc.getMaxpKaCount();


        // those hold pK. info on trimmed molecule getmicropKa (..)

        double[] neuMicropKa = new double[maxMacroPKaCount]; //micropKa;
        double[] neuSecMicropKa = new double[maxMacroPKaCount];//secondMacropKa
        int[] chgInd = new int[maxMacroPKaCount];   //charges of charged atoms
        int[] neupKaType = new int[maxMacroPKaCount];
        int[] neuSecpKaType = new int[maxMacroPKaCount];

        int[] neuAInd = new int[maxMacroPKaCount];
        int[] neuAIndMulty = new int[maxMacroPKaCount];


        //set  values to original ones

        for (int i = 0; i < maxMacroPKaCount; i++) {
            neuMicropKa[i] = Double.NaN;
            neuSecMicropKa[i] = Double.NaN;
            neuAInd[i] = -1;
        }
        int ind1 = 0;
        // neuAInd lists the site atoms in ascending atom order; at the end, the k-th of them is
        // mapped back to pKa index k.
        for (int i = 0; i < pkalc.charge.getMolecule().getAtomCount(); i++) {
            if (pkalc.pkaAtomIndex[i] != -1) {
                neuAInd[ind1] = i;
                ind1++;
            }
        }

        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            neuAIndMulty[i] = pkalc.pkaActiveAtoms[i];
        }
        int[] neuMultiplicity = new int[pkalc.pkaAtomCount];

        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            neuMultiplicity[i] = pkalc.aMultiplicity[i];
        }

        int L = pkalc.getMaxpKaCount();
        int LL = pkalc.pkaAtomCount;
        for (int i = 0; i < LL; i++) {
            int atom = neuAIndMulty[i];
            MolAtom a = mol.getAtom(atom);

            int charge = a.getCharge();
            int radC = a.getRadicalCount();
            int pc = a.getAtno();
            if (!Double.isNaN(macropKa[i])) {
                // A charged site with multiplicity above 1 is queued for neutral evaluation; a
                // single charged site keeps its value, but the site order is redone.
                if (charge != 0) {
                    if (neuMultiplicity[i] > 1) {
                        chgInd[i] = charge;
                    } else { // means atom.. ->N+(CH3)3
                        setStartAtomOrder(microK);
                        if (pKaPrefixType == DYNAMICpKaPREFIX) {
                            setDynamicpKaPrefixes();
                        }

                    }
                }
                neuMicropKa[i] = macropKa[i];
                neuSecMicropKa[i] = secondMacropKa[i];
                neupKaType[i] = macropKaType[i];
                neuSecpKaType[i] = secondMacropKaType[i];

                pKaIonCount++;

            } else {
                // A charged atom of a neutralizable kind without a value is queued too, so it may
                // gain a value in neutral form; radicals are skipped.
                if (charge != 0 && radC == 0) {

                    boolean single = false;
                    if (isSingleAnion(a, charge)) {
                        single = true;
                    }

                    if (pc == 8 || pc == 7 || pc == 16 || pc == 15 || single ||
                            (pc == 6 && charge == -1)) {
                        chgInd[i] = charge;
                    }
                }
            }
        }

        boolean neutral = false;
        for (int i = 0; i < LL; i++) {
            int atom = neuAIndMulty[i];
            neutral = false;
            if (chgInd[i] != 0) {
                negativeCFlag = false;
                // Carbon is neutralized in Kekulé form and re-aromatized; negativeCFlag then makes
                // calcStartValues mark carbanions.
                if (pkalc.getAtno(atom) == 6) {
                    mol.dearomatize();
                    // An atom that cannot be neutralized turns the whole run into a critical error
                    // with cleared results.
                    if (!isNeutralizeThisAtom(mol, atom)) {
                        pkalc.charge.setCriticalErrorFlag(true);
                        resetCalc();
                        return;
                    }
                    neutral = true;
                    mol.aromatize(1);
                    negativeCFlag = true;

                } else {
                    if (!isNeutralizeThisAtom(mol, atom)) {
                        pkalc.charge.setCriticalErrorFlag(true);
                        resetCalc();
                        return;
                    }
                    neutral = true;
                }
                if (neutral) {

                    // Full rerun on the partly neutralized molecule. In micro mode calcStartValues
                    // does not neutralize, so only this atom has changed.
                    initMsCalculation();
                    if (hasCriticalError()) {
                        resetCalc();
                        return;
                    }

                    // The value is read at the atom's pKa index in the rerun, which may differ
                    // from i.
                    ind = getpKaIndex(atom);
                    if (ind != -1) {
                        if (hasCriticalError()) {
                            resetCalc();
                            return;
                        }
                        setStartAtomOrder(microK);
                        if (pKaPrefixType == DYNAMICpKaPREFIX) {
                            setDynamicpKaPrefixes();
                        }
                        neuMicropKa[i] = macropKa[ind];
                        neuSecMicropKa[i] = secondMacropKa[ind];
                        neupKaType[i] = macropKaType[ind];
                        neuSecpKaType[i] = secondMacropKaType[ind];
                        if (!Double.isNaN(macropKa[ind])) {
                            pKaIonCount++;
                        }
                    } // ind != -1
                    // The charge is restored, so the next charged site is evaluated with this one
                    // charged again.
                    if (pkalc.getAtno(atom) == 6) {
                        mol.dearomatize();
                        chargingBackThisAtom(mol, atom, chgInd[i]);
                        mol.aromatize(1);
                    } else {
                        chargingBackThisAtom(mol, atom, chgInd[i]);
                    }
                } // neutral
            } //chgInd[i] != 0

        } //LL

        // Fresh arrays receive the collected values, replacing whatever the last rerun left.
        setpKaArrays(L);

        //set   values to original ones

        for (int i = 0; i < L; i++) {
            macropKa[i] = neuMicropKa[i];
            secondMacropKa[i] = neuSecMicropKa[i];
            macropKaType[i] = neupKaType[i];
            secondMacropKaType[i] = neuSecpKaType[i];
        }
        ionizableAtomCount = pKaIonCount;

        maxIonCounter = ionizableAtomCount;

        // The atom-to-pKa index map is rebuilt from the first pass.
        for (int i = 0; i < pkalc.charge.getMolecule().getAtomCount(); i++) {
            pkalc.pkaAtomIndex[i] = -1;
        }

        for (int i = 0; i < neuAInd.length; i++) {
            if (neuAInd[i] != -1) {
                pkalc.pkaAtomIndex[neuAInd[i]] = i;
            }
        }
        pkalc.aMultiplicity = new int[LL];
        for (int i = 0; i < LL; i++) {
            pkalc.aMultiplicity[i] = neuMultiplicity[i];
        }

        logPHBondCounter = oldHbc;
    }

    /**
     * A negatively charged atom with no hydrogen and no bond, such as a lone chloride ion.
     */
    private boolean isSingleAnion(MolAtom a, int chg) {
        if (chg < 0 && a.getImplicitHcount() == 0 && a.getBondCount() == 0) {
            return true;
        }
        return false;
    }

    private int getpKaIndex(int atom) {
        return pkalc.pkaAtomIndex[atom];
    }

    /**
     * Clears values and types for all active atoms and zeroes the site counts.
     */
    private void resetCalc() {
        for (int z = 0; z < pkalc.pkaAtomCount; z++) {
            macropKa[z] = Double.NaN;
            macropKaType[z] = UNKNOWN;
            secondMacropKa[z] = Double.NaN;
            secondMacropKaType[z] = UNKNOWN;
        }
        ionizableAtomCount = 0;
        maxIonCounter = 0;

    }

    /**
     * returns true if critical error
     * @return
     */
    public boolean getCriticalErrorFlag() {
        return hasCriticalError();
    }

    /**
     *
     * @param mspH --- set calculation of pH distribution of microspecies
     */
    public void setMspHCalc(boolean mspH) {
        mspHCalc = mspH;
    }

    /**
     * sets whether the microspecies pH distribution is available
     * @param mspHCalcReady
     * @see Ionizer#calculatepKa(double)
     *
     */
    public void setMspH(boolean mspHCalcReady) {
        mspHAvailable = mspHCalcReady;
    }

    /**
     * sets major pH value of a molecule
     * @param mpH
     * @see Ionizer#setmicropKaCalc(boolean)
     */
    public void setMajorpH(double mpH) {
        majpH = mpH;
    }

    /**
     * @see Ionizer#getMajorMicroSpecies(double, Molecule)
     * gets major microspecies pH value
     */
    public double getMajorpH() {
        return majpH;
    }

    /**
     * set default Major pH value to 7.40
     */
    public void setDefaultMajpH() {
        majpH = 7.40; //typical pH value for our mammalian blood.
    }

    /**
     * set distribution limit to get calculated mspH distrubution corresponding
     * to this lower limit.
     *
     * @see Ionizer#setmicropKaCalc(boolean)
     * @see Ionizer#calculatepKa(double)
     * @see Ionizer#getMspH(int)
     * default value is 0.01
     */
    public void setDistributionLowerLimit(double limit) {
        msdistLimit = limit;
    }

    /**
     * return the microspecies count reduced by the count of mspH distributions
     * lower than msdistLimit set by setDistributionLowerLimit().
     *
     * @return int
     */
    public int getSortedMicrspeciesCount() {
        // After getMspH(double), sortedMspCount counts the species below msdistLimit at that pH;
        // after getMspH(int), it sums over every species and grid point.
        return microSpecCount - sortedMspCount;
    }

    /**
     *
     * returns pH distrubution (0-100%) of i-th microspecies
     *
     * @param msIndex
     * @return
     */
    public double[] getMspH(int msIndex) {
        // Fills the whole grid on the first call after calculatepKa, when mspHCalc is set and a
        // distribution exists. For every grid pH the order and percentages are recomputed,
        // weighted by degeneracy when symmetric is set; later calls return rows of the cached
        // grid. If those conditions are not met, the freshly allocated rows stay 0. With no sites,
        // species 0 is 100 percent at every point.
        int ionCount = getIonizableAtomCount();
        if (!mspHAvailable) { // directly set by user
            pHMsDist = new double[microSpecCount][pHStepCount + 1];
            if (mspHCalc & speciesDistribution) {
                if (symmetric) {
                    setDegIndex();
                }
                sortedMspCount = 0;
                for (int i = 0; i <= pHStepCount; i++) {
                    recalcSpeciesOrder(pHPoints[i]);
                    calcMsDistribution(pHPoints[i]);
                    for (int j = 0; j < microSpecCount; j++) {
                        if (symmetric) {
                            pHMsDist[j][i] = TO[j] * msdist[j];
                        } else {
                            pHMsDist[j][i] = msdist[j];
                        }
                        if (pHMsDist[j][i] < msdistLimit) {
                            sortedMspCount++;

                        }
                    }
                }
                setMspH(true);
            }
        }
        if (ionCount == 0) {
            sortedMspCount = 0;
            for (int i = 0; i <= pHStepCount; i++) {
                pHMsDist[0][i] = 100;
            }
        }
        return pHMsDist[msIndex];
    }

    /**returns microspecies distribution (0-100%) at given pH value
     *
     * @param pH
     * @return
     */
    public double[] getMspH(double pH) {
        // Returns the percentages of all species at one pH by species index, weighted by
        // degeneracy when symmetric is set; msdist and msOrd are left in the state for this pH.
        double[] pHMs = new double[microSpecCount];
        if (symmetric) {
            setDegIndex();
        }
        recalcSpeciesOrder(pH);
        calcMsDistribution(pH);
        sortedMspCount = 0;
        for (int j = 0; j < microSpecCount; j++) {
            if (symmetric) {
                pHMs[j] = TO[j] * msdist[j];
            } else {
                pHMs[j] = msdist[j];
            }
            if (pHMs[j] < msdistLimit) {
                sortedMspCount++;
            }
        }
        return pHMs;
    }

    /**
     * this method calculates microspecies degeneracy if microspecies symmetric
     * (e.g. carboxylic group symmetric equivalent forms) otherwise this
     * value always 1
     */
    public void setDegIndex() {
        // Computes degeneracy counts. Each microspecies is exported as SMILES (after canonical
        // resonance when pKaTautomer is set); among identical strings, the first keeps a count and
        // later ones get 0. For example, four species where 1 and 2 give the same SMILES yield TO
        // = {1, 2, 0, 1}. Molecules of 300 atoms or more, or any export failure, leave every count
        // at 1.
        int nn = mol.getAtomCount();
        String[] smiles = new String[microSpecCount];
        int[] ions = new int[ionizedAtoms.length];
        boolean[] newResonant = new boolean[microSpecCount];
        for (int i = 0; i < ionizedAtoms.length; i++) {
            ions[i] = ionizedAtoms[i];
        }
        boolean unkonwAromAtom = false;
        if (nn < 300) {
            for (int i = 0; i < microSpecCount; i++) {
                Molecule x = getMicroSpecies(i);
                if (pKaTautomer) {
                    CanonicResonant cr = new CanonicResonant();
                    x.aromatize(2);
                    cr.setExternalADFlag(true);
                    cr.setExternalADCouples(ions);
                    cr.setMolecule(x);
                    cr.setParentOfCanonicalStructureConserved(true);
                    cr.calcCanonicalResonant();
                    x = cr.getCanonicResonant();
                    // A species changed by the resonance step still absorbs duplicates but does
                    // not raise its count.
                    newResonant[i] = !cr.isThesame();
                    x.aromatize(1);
                }
                try {
                    smiles[i] = MolExporter.exportToFormat(x, "smiles");
                }
                catch (IllegalArgumentException ex2) {
                    unkonwAromAtom = true;
                } catch (NullPointerException ex) {
                    unkonwAromAtom = true;
                }catch (IOException ex){
                  unkonwAromAtom = true;
                } catch (RuntimeException rex) {
                  unkonwAromAtom = true;
                }
            }

        }
        if (TO == null) {
            TO = new int[microSpecCount];
        }
        for (int i = 0; i < microSpecCount; i++) {
            TO[i] = 1;
        }
        if (!unkonwAromAtom && nn < 300) {
            for (int i = 0; i < microSpecCount; i++) {
                String s0 = smiles[i];
                // Marked strings are skipped, so each group is counted from its first member only.
                if (!s0.equals("deleted")) {
                    for (int j = i + 1; j < microSpecCount; j++) {
                        String s1 = smiles[j];
                        if (s0.equals(s1)) {
                            smiles[j] = "deleted";
                            TO[j] = 0;
                            if (!newResonant[i] && !newResonant[j]) {
                                TO[i]++;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * gives degeneracy of i-th microspecies
     *
     * @param i
     * @return
     */
    public int getDegIndex(int i) {
        return TO[i];
    }

    /**
     * returns the pH point with the charge closest to 0
     * (isoelectric point) based on the microspecies pH distribution.
     *
     * the response time of caluclating pH value is strongly influnced by the value of both parameters
     * pHLower and pHUpper set by setpHL and setpHU method
     *
     * @return
     */
    public double calcpI() {
        // Finds the isoelectric point on the grid. The net charge at each point is the sum of
        // (bases - acids) times percentage/100; points are sorted by descending charge magnitude,
        // and the pH of the last, smallest one is returned. Resolution is the step size, so the
        // default grid gives integers. Without a grid, the previous pI is returned.
        if (mspHAvailable) { // made before at calculation of Ms distribution
            int[] c = getSpeciesCharge(microSpecCount - 1);
            pI = Double.NaN;
            int mspCharge = 0;
            pHCharge = new double[pHStepCount + 1];
            int[] pHIndex = new int[pHStepCount + 1];
            for (int i = 0; i <= pHStepCount; i++) {
                pHIndex[i] = i;
            }
            for (int i = 0; i <= pHStepCount; i++) {
                double brutCharge = 0;
                for (int j = 0; j < microSpecCount; j++) {
                    c = getSpeciesCharge(j);
                    mspCharge = c[1] - c[0];
                    brutCharge += (mspCharge * pHMsDist[j][i]) / 100;
                }
                pHCharge[i] = brutCharge;
            }
            for (int i = 0; i <= pHStepCount - 1; i++) {
                for (int j = i + 1; j <= pHStepCount; j++) {
                    if (Math.abs(pHCharge[i]) < Math.abs(pHCharge[j])) {
                        double w = pHCharge[i];
                        pHCharge[i] = pHCharge[j];
                        pHCharge[j] = w;
                        int indx = pHIndex[i];
                        pHIndex[i] = pHIndex[j];
                        pHIndex[j] = indx;
                    }
                }
            }
            pI = pHPoints[pHIndex[pHStepCount]];
        }
        return pI;
    }

    /**
     * returns the macro charges calculated by calcpI
     * @return
     */
    public double[] getMacroChargeDist() {
        return pHCharge;
    }

    /**
     * returns the microspecies structure of the given index
     *
     * @param msIndex
     * @return
     */
    public Molecule getMspHMolecule(int msIndex) {
        return getMicroSpecies(msIndex);
    }

    public double[] getpH() {
        return pHPoints;
    }

    /**
     * Builds the grid points from the lower bound and step size; 0 to 14 by 0.5 gives 28 steps and
     * 29 points.
     */
    private void setpH() {
        pHStepCount = (int) Math.round((pHUpper - pHLower) / pHStepSize);
        pHPoints = new double[pHStepCount + 1];
        for (int i = 0; i <= pHStepCount; i++) {
            pHPoints[i] = pHLower + i * pHStepSize;
        }
    }

    /**
     * sets definitaion of lower pH point for calcpI and learPlot
     * methods.
     *
     * @param pHL
     */
    public void setpHL(double pHL) {
        pHLower = pHL;
    }

    /**
     * sets definitaion of higher pH point for calcpI and clearPlot
     * methods.
     *
     * @param pHU
     */
    public void setpHU(double pHU) {
        pHUpper = pHU;
    }

    /**
     * sets definitaion of pH step size for calcpI and clearPlot
     * methods.
     *
     * @param pHS
     */
    public void setpHS(double pHS) {
        pHStepSize = pHS;
    }

    /**
     * sets the pH step count from the given pH range and step size
     *
     * @param pHUpper
     * @param pHLower
     * @param pHStepSize
     */
    public void setpHStepCount(double pHUpper, double pHLower,
                               double pHStepSize) {
        // Only the step count is updated. The parameters shadow the fields of the same names,
        // which stay unchanged, as does pHPoints until setpH rebuilds it from the fields.
        pHStepCount = (int) Math.round((pHUpper - pHLower) / pHStepSize);

    }

    /**
     * Decided from PolarGroups codes alone, unlike the structural checks below: group property
     * 1880 with carboxy code 100 or 1300.
     */
    private boolean isYlideNO2(int index) {
        if (pkalc.getPolarGroups().getGroupProperty()[index] ==
                1880) {
            if (pkalc.getPolarGroups().getCarboxy()[index] ==
                    100) {
                return true;
            } else if (pkalc.getPolarGroups().getCarboxy()[index] ==
                    1300) {
                return true;
            }
        }
        return false;
    }

    private boolean isYlideTMAO(int index) {
        if (pkalc.getPolarGroups().getGroupProperty()[index] ==
                1900) {
            if (pkalc.getPolarGroups().getCarboxy()[index] ==
                    1880) {
                return true;
            }
        }
        return false;
    }

    private boolean isYlidePYRRNO(int index) {
        if (pkalc.getPolarGroups().getGroupProperty()[index] ==
                4000) {
            if (pkalc.getPolarGroups().getCarboxy()[index] ==
                    1880) {
                return true;
            }
        }
        return false;
    }

    /**
     * Structural check on an anion with one connection: its neighbour must be a +1 nitrogen with
     * three connections, counting hydrogens, and a double bond to oxygen.
     */
    private static boolean isYLIDENO2(int chg, int nbCount, MolAtom a) {
        MolAtom aa = null;
        if (chg == -1 && nbCount == 1) {
            MolBond b = a.getBond(0);
            aa = b.getOtherAtom(a);
            if (aa.getCharge() == 1) {
                int pc = aa.getAtno();
                if (pc == 7) {
                    int bc = aa.getBondCount() + aa.getImplicitHcount();
                    if (bc == 3) {
                        if (isDBExist(aa, 8))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * With an element number, true if a double bond leads to that element; with -1, true if any
     * double bond exists.
     */
    private static boolean isDBExist(MolAtom a, int type) {
        boolean db = false;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b.getType() == 2) {
                MolAtom aa = b.getOtherAtom(a);
                int pc = aa.getAtno();
                if (pc == type) {
                    return true;
                }
                db = true;
            }
        }
        if (type != -1) {
            return false;
        } else {
            return db;
        }

    }

    /**
     * Same neighbour test as isYLIDENO2 on the atom's first bond, without checking the atom's own
     * charge or connections; neutralize uses it to restore the anion.
     */
    private boolean isProtonatedNO2(MolAtom a) {
        MolAtom aa = null;
        if (a.getBondCount() == 0) {
            return false;
        }
        MolBond b = a.getBond(0);
        aa = b.getOtherAtom(a);
        if (aa.getCharge() == 1) {
            int pc = aa.getAtno();
            if (pc == 7) {
                int bc = aa.getBondCount() + aa.getImplicitHcount();
                if (bc == 3) {
                    if (isDBExist(aa, 8)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The neighbour must be a +1 nitrogen with four connections, counting hydrogens, and no double
     * bond.
     */
    private boolean isYLIDETMAO(int chg, int nbCount, MolAtom a) {
        MolAtom aa = null;
        if (chg == -1 && nbCount == 1) {
            MolBond b = a.getBond(0);
            aa = b.getOtherAtom(a);
            if (aa.getCharge() == 1) {
                int pc = aa.getAtno();
                if (pc == 7) {
                    int bc = aa.getBondCount() + aa.getImplicitHcount();
                    if (bc == 4) {
                        if (!isDBExist(aa, -1)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isProtonatedTMAO(MolAtom a) {
        MolAtom aa = null;
        if (a.getBondCount() == 0) {
            return false;
        }
        MolBond b = a.getBond(0);
        aa = b.getOtherAtom(a);
        if (aa.getCharge() == 1) {
            int pc = aa.getAtno();
            if (pc == 7) {
                int bc = aa.getBondCount() + aa.getImplicitHcount();
                if (bc == 4) {
                    if (!isDBExist(aa, -1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The neighbour must be a +1 nitrogen with three connections, counting hydrogens, and an
     * aromatic bond.
     */
    private static boolean isYLIDEPYRRNO(int chg, int nbCount, MolAtom a) {
        MolAtom aa = null;
        if (chg == -1 && nbCount == 1) {
            MolBond b = a.getBond(0);
            aa = b.getOtherAtom(a);
            if (aa.getCharge() == 1) {
                int pc = aa.getAtno();
                if (pc == 7) {
                    int bc = aa.getBondCount() + aa.getImplicitHcount();
                    if (bc == 3) {
                        if (aa.hasAromaticBond()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isProtonatedPYRRNO(MolAtom a) {
        MolAtom aa = null;
        if (a.getBondCount() == 0) {
            return false;
        }
        MolBond b = a.getBond(0);
        aa = b.getOtherAtom(a);
        if (aa.getCharge() == 1) {
            int pc = aa.getAtno();
            if (pc == 7) {
                int bc = aa.getBondCount() + aa.getImplicitHcount();
                if (bc == 3) {
                    if (aa.hasAromaticBond()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isHExist(MolAtom a) {
        if (a.getImplicitHcount() != 0) {
            return true;
        }
        return false;
    }

    /**
     * A +1 nitrogen with at least three connections is accepted in three cases: four bonds with no
     * hydrogen and no double bond; three bonds with an aromatic one and no hydrogen; or both a
     * double-bonded and a single-bonded oxygen.
     */
    private static boolean isYLIDE_Nitrogen(MolAtom a, int chg) {
        int bc = a.getBondCount();
        int v = bc + a.getImplicitHcount();
        if (v >= 3 && chg == +1) {
            if (bc == 4) {
                if (!isHExist(a) && !isDBExist(a, -1)) {
                    return true;
                }
            }
            if (bc == 3) {
                if (a.hasAromaticBond()) {
                    if (!isHExist(a)) {
                        return true;
                    }

                }
            }
            int type = 0;
            boolean ketoO, singleO;
            ketoO = singleO = false;
            for (int i = 0; i < bc; i++) {
                MolBond b = a.getBond(i);
                int bt = b.getType();
                if (bt == 2) {
                    MolAtom aa = b.getOtherAtom(a);
                    int pc = aa.getAtno();
                    if (pc == 8) {
                        ketoO = true;
                    }
                } else if (bt == 1) {
                    MolAtom aa = b.getOtherAtom(a);
                    int pc = aa.getAtno();
                    if (pc == 8) {
                        singleO = true;
                    }
                }
            }
            if (ketoO && singleO) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true if the given atom with the given charge is part of an
     * ionic ylide group (e.g. nitro group or N-oxide).
     *
     * @return true or false
     */
    public static boolean isIonicYlideNO2(int chg, MolAtom a) {
        // A nitrogen cation is tested with isYLIDE_Nitrogen, an oxygen anion with isYLIDENO2 or
        // isYLIDEPYRRNO; the caller supplies the charge, which need not be the atom's stored one.
        int pc = a.getAtno();
        if (pc == 7 && chg == 1) {
            if (isYLIDE_Nitrogen(a, chg)) {
                return true;
            }
        } else if (pc == 8 && chg == -1) {

            int nbCount = a.getBondCount();
            if (isYLIDENO2(chg, nbCount, a)) {
                return true;
            } else if (isYLIDEPYRRNO(chg, nbCount, a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * this method gives back the array of rare groups positions based on calculation.
     * it is suggested to call only after calcMicroSpecies ()
     * and before calculatepKa() method
     *
     * @return
     * @see Ionizer#getPolarGroupType(int)
     * @see Ionizer#getPolarGroupProperty(int)
     */
    public int[] getSpecialGroups() {
        // Returns PolarGroups' carboxy code array directly.
        return pkalc.getPolarGroups().getCarboxy();
    }

    /**
     * returns microSpecCount distributions equality
     *
     * @return
     */
    public boolean isSymmetric() {
        if (symmetric) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * gives back natural numbers for rare groups, or -1 if not available.
     *
     * @param index
     * @return
     */
    public int getCarboxy(int index) {
        if (pkalc != null && pkalc.getPolarGroups() != null) {
            return pkalc.getPolarGroups().getCarboxy()[index];
        } else {
            return -1;
        }
    }

    public boolean isAraOxExist() {
        return pkalc.getPolarGroups().isAraOxExist();
    }

    /**
     * gives back the polar group type of the atom, or -1 if not available.
     *
     * @param index
     * @return
     */
    public int getPolarGroupType(int index) {
        if (pkalc.getPolarGroups() == null) {
            return -1;
        }
        return pkalc.getPolarGroups().getGroupType(index);
    }

    /**
     * gives back the polar group property of the atom, or -1 if not available.
     *
     * @param index
     * @return
     */
    public int getPolarGroupProperty(int index) {
        if (pkalc.getPolarGroups() == null) {
            return -1;
        }
        return pkalc.getPolarGroups().getGroupProperty()[index];
    }

    /**
     * gives back basic pKa type info of the atom, or -1 if not available
     *
     * @param atomIndex
     * @param typeIndex
     * @return
     */
    public int getpKaBasicType(int atomIndex, int typeIndex) {
        if (pkalc.pkaBasicType == null) {
            return -1;
        }
        return pkalc.pkaBasicType[atomIndex][typeIndex];
    }

    /**
     * gives back natural number identifying aromatic Atom delocalication state
     * or -1 if not available
     *
     * @param index
     * @return
     */
    public int getsAra(int index) {
        if (pkalc.sAra == null) {
            return -1;
        }
        return pkalc.sAra[index];
    }

    /**
     * atomIndex gives back if atom is part of a ring
     *
     * @param index
     * @return
     */
    public boolean isInRing(int index) {
        return pkalc.isInRing[index];
    }

    /**
     * Atom index gives deligable atom order nunber rule
     *
     * @param index
     * @return
     */
    public int delocable(int index) {
        return pkalc.delocAble[index];
    }

    /**
     * atom gives back smmalest aromatic ring size identifying delocalable atom
     *
     * @param atom
     * @return
     */
    public int findSmallestAraRing(int atom) {
        return pkalc.charge.getRings().findSmallestAraRing(atom);
    }

    /**
     * gives Back arrays of atom index of Araomatic atoms
     *
     * @return
     */
    public int[][] getAraAtoms() {
        return pkalc.aAtoms;
    }

    /**
     * it return potential error coming from the Charge module.
     * It occures when even total molecule has aromatization failure.
     * @return
     */
    public boolean hasCriticalError() {
        // False before the first calculation, when no pkalc exists yet.
        return pkalc != null && pkalc.charge.getCriticalErrorFlag();
    }

    /**
     * returns true if the atom with given atom index of
     * the molecule is aromatized
     *
     * @param atom
     * @return
     */
    public boolean isArA(int atom) {
        return mol.getAtom(atom).hasAromaticBond();
    }

    /**
     * Returns base pka values of each atom.
     *
     * @return base pka value as a double
     */
    public double getMpk0(int index) {
        return pkalc.mpk0[index];
    }

    /**
     * Returns the polar group type of the atom.
     *
     * @return gruop type
     */
    public int getGroupType(int index) {
        return pkalc.getPolarGroups().getGroupType(index);
    }

    /**
     * Returns ionization capability based on bond number, valence and attach hydrogen.
     *
     * @return valence state as integer
     */
    public int getValenceState(int index) {
        return pkalc.getValenceState(index);
    }

    public boolean isAnilineTypeNitrogen(int index) {
        return pkalc.isAraNBexist(index);
    }

    public void setAromatizationType(int aromType) {
        this.aromType = aromType;
    }

    /**
     * see acid and base type description
     * @param atomIndex
     * @return the basic pKa type array of the atom
     */
    public int[] getBasicPKaType(int atomIndex) {
        return pkalc.pkaBasicType[atomIndex];
    }

    public boolean isOHACID(int atomIndex) {
        // Both checks read entry 5 of the acidic type row: 1 for isOHACID, 2 for isNHACID.
        if (pkalc.pkaAcidType[atomIndex][5] == 1) {
            return true;
        }
        return false;
    }

    public boolean isNHACID(int atomIndex) {
        if (pkalc.pkaAcidType[atomIndex][5] == 2) {
            return true;
        }
        return false;
    }

    /**
     * see acid and base type description
     * @param atomIndex
     * @return the acidic pKa type array of the atom
     */
    public int[] getAcidicPKaType(int atomIndex) {
        return pkalc.pkaAcidType[atomIndex];
    }

    /**
     * Returns the PolarGroup component of Ionizer
     * @return
     */
    public PolarGroups getPolarGroups() {
        return pkalc.getPolarGroups();
    }
}
