package beldetia.calculations.nmr;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.nmr.hose.HoseShiftPredictionResult;
import beldetia.calculations.nmr.hose.HoseShiftPredictor;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.calculator.ProgressableCalculator;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Calculator predicting 13C or 1H NMR spectra.<br>
 * Shifts are predicted with {@link MixedNMRPredictor}; for 1H spectra the shift
 * differences of diastereotopic protons are predicted with
 * {@link beldetia.calculations.nmr.hose.HoseShiftPredictor}.
 */
@Parameter(description = "NMR Calculator")
public class NMRCalculator extends ProgressableCalculator<Molecule, NMRSpectrum> {

    /**
     * Name of the property where the C13 shift is stored.
     */
    public static final String C_SHIFT_PROP_NAME = "13C";
    
    /**
     * Name of the property where the H1 shift is stored.
     */
    public static final String H_SHIFT_PROP_NAME = "1H";

    /**
     * a nucleus type parameter
     */
    private final Nucleus nucleus;
    /**
     * a unit parameter, it could be ppm or Hz, this parameter is considered
     * during half width, shift and coupling constant calculation
     */
    private final Unit unit;
    /**
     * a format parameter, it is used when the calculated
     * spectrum is converted to string
     */
    private final String format;
    /**
     * a coupled parameter, it has role when the multiplets are generated
     */
    private final boolean coupled;
    /**
     * a frequency parameter, it has role during half width calculation with
     * relation to {@link Unit}.
     */
    private final double frequency;
    /**
     * default half width for C nucleus, used in Hz; in ppm it is divided by the frequency.
     */
    private static final double DEFAULT_C13_HW = 2.0;
    /**
     * default half width for H nucleus, used in Hz; in ppm it is divided by the frequency.
     */
    private static final double DEFAULT_H1_HW = 1.0;
    /**
     * It is a value, which is used for calculation of C13 spectrum domain
     */
    private static final double C_DOMAIN_PARAMETER = 10.0;
    /**
     * It is a value, which is used for calculation of H1 spectrum domain
     */
    private static final double H_DOMAIN_PARAMETER = 0.5;    
    
    private final CalculatorLogger logger;
    
    /**
     * shift predictor for C and H values
     */
    private MixedNMRPredictor mixedShiftPredictor;
    /**
     * shift predictor for diastereotopic protons virtual H shift difference
     */
    private HoseShiftPredictor diaDiffPredictor;

    public static class Builder implements CalculatorBuilder<NMRCalculator> {

        @Parameter( name = "nucleus", shortName = "n", description = "nucleus type")
        private Nucleus nucleus = Nucleus.C13;
        @Parameter( name = "unit", shortName = "u", description = "measurement unit")
        private Unit unit = Unit.ppm;
        @Parameter( name = "format", shortName = "f", description = "output format. 'jcamp' for JCampDX, or any molecule format (eg. sdf)")
        private String format = "jcamp";
        @Parameter( name = "coupled", shortName = "c", description = "consider J-coupling during 1H NMR spectrum prediction")
        private boolean coupled = true;
        @Parameter( name = "frequency", shortName = "r", description = "measurement frequency in MHz")
        private double frequency = 500.0;
        private CalculatorLogger logger;

        /**
         * Returns the nucleus parameter
         *
         * @return nucleus parameter, which is set
         */
        public Nucleus getNucleus() {
            return nucleus;
        }

        /**
         * It is used to set nucleus parameter, type of nucleus
         *
         * @param nucleus value of nucleus parameter, for this parameter using
         * {@link NMRSpectrum.Nucleus}
         *
         * @return {@link NMRCalculator.Builder} instance
         */
        public Builder setNucleus(Nucleus nucleus) {
            this.nucleus = nucleus;
            return this;
        }

        /**
         * Returns the unit parameter
         *
         * @return unit parameter, which is set
         */
        public Unit getUnit() {
            return unit;
        }

        /**
         * It is used to set unit parameter
         *
         * @param unit value of unit parameter
         *
         * @return {@link NMRCalculator.Builder} instance
         */
        public Builder setUnit(Unit unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Returns the format parameter
         *
         * @return format parameter, which is set
         */
        public String getFormat() {
            return format;
        }

        /**
         * It is used to set format parameter
         *
         * @param format value of format parameter
         *
         * @return {@link NMRCalculator.Builder} instance
         */
        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        /**
         * Returns the coupled parameter
         *
         * @return coupled parameter, which is set
         */
        public boolean isCoupled() {
            return coupled;
        }

        /**
         * It is used to set coupled parameter
         *
         * @param coupled value of coupled parameter
         *
         * @return {@link NMRCalculator.Builder} instance
         */
        public Builder setCoupled(boolean coupled) {
            this.coupled = coupled;
            return this;
        }

        /**
         * Returns the frequency parameter
         *
         * @return frequency parameter, which is set
         */
        public double getFrequency() {
            return frequency;
        }

        /**
         * It is used to set frequency parameter
         *
         * @param frequency value of frequency parameter
         *
         * @return {@link NMRCalculator.Builder} instance
         */
        public Builder setFrequency(double frequency) {
            this.frequency = frequency;
            return this;
        }
        
        public CalculatorLogger getLogger() {
            return logger;
        }

        @Override
        public NMRCalculator build() {
            return new NMRCalculator(this);
        }

        @Override
        public Builder setLogger(CalculatorLogger logger) {
            this.logger = logger;
            return this;
        }

    }

    /**
     * set parameters
     *
     * @param builder {@link NMRCalculator.Builder}
     */
    NMRCalculator(Builder builder) {
        nucleus = builder.nucleus;
        unit = builder.unit;
        format = builder.format;
        coupled = builder.coupled;
        frequency = builder.frequency;
        this.logger = builder.logger;
        mixedShiftPredictor = new MixedNMRPredictor(nucleus);
        if (Nucleus.H1.equals(nucleus)) {
            diaDiffPredictor = new HoseShiftPredictor(nucleus, HoseShiftPredictor.HoseMode.DIASTEREOTOPIC_DIFFERENCE_MODE);
        }
    }

    public Nucleus getNucleus() {
        return nucleus;
    }

    public Unit getUnit() {
        return unit;
    }

    private String getFormat() {
        return format;
    }

    public boolean isCoupled() {
        return coupled;
    }

    public double getFrequency() {
        return frequency;
    }

    /**
     * Calculates the NMR spectrum of the given molecule. After license check the
     * cloned molecule is aromatized, its hybridization is calculated and it is
     * checked; on any error an {@link IllegalArgumentException} is thrown.
     * Sgroups are expanded, and for 0D molecules double bonds without
     * cis/trans parity get flagged. For 1H spectra hydrogens are made explicit.
     * The half width is set depending on nucleus type and unit, shifts are
     * predicted for every NMR active atom (properties named after the nucleus
     * override predicted values), diastereotopic proton shifts are split,
     * coupling constants are predicted, and atoms with equal shift and equal
     * descriptors are grouped into multiplets. Finally the spectrum domain is set.
     * 
     * @param data input molecule
     * @return NMRSpectrum result, or null if the calculation was cancelled
     * @throws LicenseException
     * @see Shift
     * @see Shift#getShiftErrorClassification()
     * @see Molecule#aromatize()
     * @see Molecule#calcHybridization()
     *
     */
    @Override
    @Command(name = {"nmr", "cnmr", "hnmr"},
            description = {"Calculates NMR spectrum for the given molecule.", "Calculates 13C NMR spectrum for the given molecule.", "Calculates 1H NMR spectrum for the given molecule."},
            options = {"", "n=13C c=false", "n=1H"},
            example = "--unit Hz test.mol",
            group = Command.Group.NMR
    )
    public NMRSpectrum calculate(Molecule data) throws LicenseException {
        // The try/finally pairs every startCalculation with finishCalculation, including the early
        // null returns on cancel and the IllegalArgumentException thrown for invalid input.
        try {
            startCalculation();
            checkLicense();
            
            // All later steps mutate the molecule (aromatization, Sgroup expansion, added
            // hydrogens, cleared properties), so they work on a clone and the caller's molecule is
            // left as it was.
            Molecule molecule = data.cloneMolecule();
            molecule.aromatize();
            molecule.calcHybridization();
            
            List<CalculatorError> checkResults = check(molecule);
            if (!checkResults.isEmpty()) {
                if (logger != null) {
                    logger.log(molecule, "nmr", new IllegalArgumentException(getErrorMessage(checkResults)));
                }
                // The same message is built twice so the logger and the caller each get their own
                // exception object; the logger only sees it when one was supplied.
                throw new IllegalArgumentException(getErrorMessage(checkResults));
            }

            molecule.expandSgroups();
            // Only 0D molecules have no coordinates to derive cis/trans from, so double bonds
            // whose stereo2 value is neither 128 nor 64 get flag value 64 in the 0x3F0 field.
            if (molecule.getDim() == 0) {
                MolBond[] bonds = molecule.getBondArray();
                for (MolBond bond : bonds) {
                    if (bond.getType() == MolBond.DOUBLE) {
                        int stereo2 = molecule.getStereo2(bond);
                        if ((stereo2 != 128) && (stereo2 != 64)) {
                            bond.setFlags(64, 0x3F0);
                        }
                    }
                }
            }
            
            if (nucleus.equals(Nucleus.H1)) {
                // Converting to implicit first and back to explicit afterwards keeps the hydrogen
                // set consistent: addHydrogens decides from implicit and explicit counts which
                // heavy atoms get explicit H, then every remaining implicit H is made explicit so
                // each proton has its own atom index.
                Hydrogenize.convertExplicitHToImplicit(molecule);
                addHydrogens(molecule);
                Hydrogenize.convertImplicitHToExplicit(molecule);
            }
            
            String shiftPropName;
            int atNo;
            NMRSpectrum spectrum = new NMRSpectrum(molecule, nucleus);
            spectrum.setUnit(unit);
            spectrum.setCouplingNeeded(coupled);
            spectrum.setFrequency(frequency);
            switch (nucleus) {
                case H1:
                    atNo = 1;
                    if (unit == Unit.ppm) {
                        // In ppm the half width is the Hz default divided by the spectrometer
                        // frequency in MHz, e.g. 1.0 Hz / 500 MHz = 0.002 ppm for 1H and 2.0 / 500
                        // = 0.004 ppm for 13C.
                        spectrum.setHalfWidth(DEFAULT_H1_HW / frequency);
                    } else {
                        spectrum.setHalfWidth(DEFAULT_H1_HW);
                    }
                    shiftPropName = H_SHIFT_PROP_NAME;
                    break;
                case C13:
                // Any nucleus other than H1 is handled as 13C, counting carbon atoms (atomic
                // number 6).
                default:
                    atNo = 6;
                    if (unit == Unit.ppm) {
                        spectrum.setHalfWidth(DEFAULT_C13_HW / frequency);
                    } else {
                        spectrum.setHalfWidth(DEFAULT_C13_HW);
                    }
                    shiftPropName = C_SHIFT_PROP_NAME;
                    break;
            }
            
            MolAtom[] atoms = molecule.getAtomArray();
            int atomCount = atoms.length;
            int numberOfNMRActiveNuclei = 0;
            for (MolAtom atom : atoms) {
                if (atom.getAtno() == atNo) {
                    ++numberOfNMRActiveNuclei;
                }
            }
            spectrum.setNumberOfNMRActiveNuclei(numberOfNMRActiveNuclei);
            //predict NMR shifts
            Shift[] shifts = new Shift[numberOfNMRActiveNuclei];
            SphericalNMRTrainingModel trainingModel = new SphericalNMRTrainingModel();
            // The descriptor rows are kept only to decide later whether two atoms are equivalent;
            // each row is replaced by the array getDescriptors returns, so the 588 preallocated
            // columns are not binding.
            double[][] desc = new double[numberOfNMRActiveNuclei][588];
            int count = 0;
            for (int i = 0; i < atomCount; i++) {
                // Cancellation is checked once per atom, before the costly descriptor and
                // prediction work for that atom.
                if (isCancelled()) {
                    cancelCalculation();
                    return null;
                }
                MolAtom atom = molecule.getAtom(i);
                if (atom.getAtno() == atNo) {
                    MoleculeWithFocusAtom molWithFocusAtom = new MoleculeWithFocusAtom(molecule, i);
                    desc[count] = trainingModel.getDescriptors(molWithFocusAtom, true);
                    MixedNMRPredictor.ResultWithReport shiftPredictionReport = mixedShiftPredictor.predictWithReport(molWithFocusAtom);
                    shifts[count] = shiftPredictionReport.getShift();
                    // A hydrogen whose single ligand is not carbon gets poor classification,
                    // overriding whatever the predictor reported.
                    if (atom.getAtno() == 1) { //a hydrogen attached to a non-carbon atom gets poor classification
                        MolAtom[] neighbor = atom.getLigands();
                        if ((neighbor.length == 1) && (neighbor[0].getAtno() != 6)) {
                            shifts[count].setClassification(NMRCoefficient.ErrorClassification.poor);
                        }
                    }
                    // A shift property on the atom itself (13C or 1H, matching the nucleus)
                    // overrides the predicted value; a comma decimal separator is accepted, so
                    // "7,26" is read as 7.26.
                    Object shiftProperty = atom.getProperty(shiftPropName);
                    if (shiftProperty != null) {
                        try {
                            String property = ((String) shiftProperty).replace(',', '.');
                            double preDefinedShift = Double.parseDouble(property);
                            shifts[count].setShift(preDefinedShift);
                        } catch (NumberFormatException | ClassCastException e) {
                            //malformed double or not a string, predicted shift is kept
                        }
                    } else if (atom.getAtno() == 1) {
                        MolAtom[] neighbor = atom.getLigands();
                        if (neighbor.length > 0) {
                            Object implicitHShiftProperty = neighbor[0].getProperty(H_SHIFT_PROP_NAME);
                            if (implicitHShiftProperty != null) {
                                try {
                                    String property = ((String) implicitHShiftProperty).replace(',', '.');
                                    double preDefinedShift = Double.parseDouble(property);
                                    shifts[count].setShift(preDefinedShift);
                                } catch (NumberFormatException | ClassCastException e) {
                                    //malformed double or not a string, predicted shift is kept
                                }
                            }
                        }
                    }
                    count++;
                    // Progress runs from 1/n up to 1.0 over the n active nuclei; the loop is only
                    // entered per matching atom, so n is at least 1 when this divides.
                    sendProgress((float) count / numberOfNMRActiveNuclei);
                }
            }
            if (Nucleus.H1.equals(nucleus)) {
                List<Integer> diastereotopList = DiastereotopicProtonUtility.getDiastereotopProtonPairs(molecule);
                if (diastereotopList.size() > 0) {
                    HashMap<Integer, Shift> shiftMap = new HashMap<>();
                    for (Shift s : shifts) {
                        shiftMap.put(s.getAtomIndex(), s);
                    }
                    NMRShiftPredictor diastereotopPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
                    diastereotopPredictor.setTrainingResults(DiastereotopicCoefficient.DIASTEREO_DIFF_COEFF);
                    // Each entry is a heavy-atom index whose hydrogen ligands form a
                    // diastereotopic pair; the first two protons found are treated as the pair,
                    // the first shifted down and the second up.
                    for (Integer index : diastereotopList) {
                        ArrayList<Integer> protonIndexes = new ArrayList<>();
                        MolAtom[] neighbors = molecule.getAtom((int) index).getLigands();
                        for (MolAtom neighbor : neighbors) {
                            if (neighbor.getAtno() == 1) {
                                protonIndexes.add(molecule.indexOf(neighbor));
                            }
                        }
                        HoseShiftPredictionResult result = diaDiffPredictor.predict(new MoleculeWithFocusAtom(molecule, protonIndexes.get(0)));
                        // Half the predicted difference is applied to each proton, so a predicted
                        // difference of 0.3 moves one proton by -0.15 and the other by +0.15,
                        // keeping their mean at the original shift.
                        double diff = 0.5 * result.getShift().getShift();
                        // If the HOSE prediction found no matching sphere (radius 0) or gives a
                        // negligible or negative difference, the regression predictor with the
                        // diastereotopic coefficients is used instead, taking its absolute value.
                        if ((result.getRadius() == 0) || (diff < 1.0e-6)) {
                            diff = 0.5 * Math.abs(diastereotopPredictor.predict(
                                    new MoleculeWithFocusAtom(molecule, protonIndexes.get(0))));
                        }
                        Shift s = shiftMap.get(protonIndexes.get(0));
                        s.setShift(s.getShift() - diff);
                        s = shiftMap.get(protonIndexes.get(1));
                        s.setShift(s.getShift() + diff);
                    }
                }
            }
            // Shifts are predicted in ppm; Hz values are ppm times the frequency in MHz, e.g. 2.0
            // ppm at 500 MHz is 1000 Hz. This must happen after the diastereotopic split, which
            // works in ppm.
            if (unit == Unit.Hz) {
                for (int i = 0; i < shifts.length; i++) {
                    shifts[i].scaleShift(frequency);
                }
            }
            spectrum.setShifts(shifts);

            MolAtom[] atomArray = molecule.getAtomArray();
            for (MolAtom atom : atomArray) {
                // Properties are cleared before coupling prediction and export, so per-atom shift
                // properties do not leak into the result molecule.
                atom.clearProperties(); //this removes 1H properties
            }

            double[][] couplingConstants = new NMRCouplingConstantPredictor().predictNMRCoupling(molecule, nucleus);
            if (isCancelled()) {
                cancelCalculation();
                return null;
            }
            // Coupling constants are produced in Hz; in ppm mode they are divided by the
            // frequency, e.g. 7 Hz at 500 MHz is 0.014 ppm.
            if (unit == Unit.ppm) {
                for (int i = 0; i < couplingConstants.length; i++) {
                    for (int j = 0; j < couplingConstants[i].length; j++) {
                        couplingConstants[i][j] = couplingConstants[i][j] / frequency;
                    }
                }
            }
            spectrum.setCouplingConstants(couplingConstants);
            int[] atomMap = new int[molecule.getAtomCount()];
            for (int i = 0; i < atomMap.length; i++) {
                atomMap[i] = i;
            }

            double halfWidth = spectrum.getHalfWidth();
            ArrayList<Multiplet> ms = new ArrayList<>();
            boolean[] atomsExamined = new boolean[numberOfNMRActiveNuclei];
            for (int i = 0; i < shifts.length; i++) {
                if (!atomsExamined[i]) {
                    Multiplet m = new Multiplet(coupled);
                    m.setFrequency(frequency);
                    m.setUnit(unit);
                    m.setAtomMap(atomMap);
                    m.addAtom(shifts[i].getAtomIndex());
                    m.setShift(shifts[i].getShift());
                    m.setShiftError(shifts[i].getShiftError());
                    m.setShiftErrorClassification(shifts[i].getShiftErrorClassification());
                    atomsExamined[i] = true;
                    for (int j = i + 1; j < shifts.length; j++) {
                        // Atoms are merged into one multiplet only when their shifts agree within
                        // 1e-6 and their descriptor vectors are identical, so accidentally equal
                        // shifts of non-equivalent atoms stay separate.
                        if (!atomsExamined[j]
                                && Math.abs(shifts[i].getShift() - shifts[j].getShift()) < 1.0e-6
                                && Arrays.equals(desc[i], desc[j])) {
                            m.addAtom(shifts[j].getAtomIndex());
                            atomsExamined[j] = true;
                        }
                    }
                    int[] indices = m.getAtomIndices();
                    for (int ind : indices) {
                        // The coupling matrix is lower-triangular without its diagonal: the pair
                        // (a, b) with a > b is stored at [a - 1][b]. For atom 3 and atom 1 that is
                        // [2][1]; the self entry stays 0.
                        double[] coupling = new double[molecule.getAtomCount()];
                        for (int j = 0; j < coupling.length; j++) {
                            if (ind > j) {
                                coupling[j] = couplingConstants[ind - 1][j];
                            } else if (ind < j) {
                                coupling[j] = couplingConstants[j - 1][ind];
                            }
                        }
                        for (int ind2 : indices) {
                            // Couplings among atoms of the same multiplet are zeroed because
                            // equivalent nuclei show no splitting with each other.
                            coupling[ind2] = 0.0;
                        }
                        m.addCouplingConstants(coupling);
                    }
                    m.setHalfWidth(halfWidth);
                    m.generateMultiplet();
                    ms.add(m);
                }
            }
            //multiplets are ordered by their position
            Collections.sort(ms, new MultipletComparator());
            Multiplet[] multiplets = new Multiplet[ms.size()];
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i] = ms.get(i);
            }
            spectrum.setMultiplets(multiplets);
            //set domain min and max  
            double domainMin = 0.0;
            double domainMax = 0.0;
            if (nucleus.equals(Nucleus.C13)) {
                domainMax = 200.0;
            } else {
                domainMax = 10.0;
            }
            //widen the domain to the multiplets, if there are any
            if ((molecule.getAtomCount() > 0) && (multiplets.length > 0)) {
                double multipletMin = multiplets[0].getDomainMin();
                if (multipletMin < domainMin) {
                    domainMin = multipletMin;
                }
                double multipletMax = multiplets[multiplets.length - 1].getDomainMax();
                if (multipletMax > domainMax) {
                    domainMax = multipletMax;
                }

                if (nucleus.equals(Nucleus.C13)) {
                    domainMin -= C_DOMAIN_PARAMETER;
                    domainMax += C_DOMAIN_PARAMETER;
                } else {
                    domainMin -= H_DOMAIN_PARAMETER;
                    domainMax += H_DOMAIN_PARAMETER;
                }
            }

            spectrum.setDomainMin(domainMin);
            spectrum.setDomainMax(domainMax);
            spectrum.computeFunctionScale();
            return spectrum;
        } finally {
            finishCalculation();
        }
    }
    
    /**
     * Makes explicit the hydrogens on diastereotopic centres, on non-aromatic ring atoms, and on
     * double-bond atoms, so those protons exist as separate atoms for stereo-dependent handling;
     * the set removes duplicates between the three sources.
     */
    private void addHydrogens(Molecule m) {
        HashSet<Integer> explicitSet = new HashSet<>();
        explicitSet.addAll(DiastereotopicProtonUtility.getDiastereotopProtonPairs(m));
        int[][] rings = m.getCSSR();
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                MolAtom ringAtom = m.getAtom(rings[i][j]);
                if ((ringAtom.getImplicitHcount() + ringAtom.getExplicitHcount() > 0)
                        && (!ringAtom.hasAromaticBond())) {
                    explicitSet.add(rings[i][j]);
                }
            }
        }
        MolBond[] bonds = m.getBondArray();
        for (MolBond bond : bonds) {
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (bond.getType() == MolBond.DOUBLE) {
                int hCount1 = atom1.getImplicitHcount() + atom1.getExplicitHcount();
                int hCount2 = atom2.getImplicitHcount() + atom2.getExplicitHcount();
                if (hCount1 > 0) {
                    explicitSet.add(m.indexOf(atom1));
                }
                if (hCount2 > 0) {
                    explicitSet.add(m.indexOf(atom2));
                }
            }
        }
        MolAtom[] atomsToHydrogenize = new MolAtom[explicitSet.size()];
        int count = 0;
        for (Integer i : explicitSet) {
            atomsToHydrogenize[count] = m.getAtom(i);
            count++;
        }
        Hydrogenize.convertImplicitHToExplicit(m, atomsToHydrogenize);
    }
    
    @Override
    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {
            /**
             * It is used to convert result to {@link FormattedResult}.
             * For non-jcamp formats an NMRSpectrum, and for jcamp format an
             * NMRSpectrum[], is converted to molecules using
             * {@link NMRExporter#exportToMol(NMRSpectrum)}.
             * Other results are converted by the default formatter.
             *
             * @param o object to convert
             *
             * @return result with {@link FormattedResult}
             */
            @Override
            public FormattedResult convert(Object o) {
                try {
                    // Molecule output wraps a single spectrum, while jcamp output converts an
                    // array of spectra to molecules; anything else, or a failed export, falls back
                    // to the default conversion.
                    if (!"jcamp".equalsIgnoreCase(format) && (o instanceof NMRSpectrum)) {
                        Molecule resMol = NMRExporter.exportToMol((NMRSpectrum) o);
                        return new FormattedResult(new Molecule[]{resMol}, format);
                    } else if ("jcamp".equalsIgnoreCase(format) && o instanceof NMRSpectrum[]) {
                        NMRSpectrum[] results = (NMRSpectrum[]) o;
                        Molecule[] resMols = new Molecule[results.length];
                        for (int i = 0; i < resMols.length; i++) {
                            resMols[i] = NMRExporter.exportToMol(results[i]);
                        }
                        return new FormattedResult(resMols, format);
                    }
                } catch (IOException e) {
                }
                return super.convert(o);
            }

            @Override
            protected String convertSingle(Object o) {
                return getAsString(o);
            }

            @Override
            public boolean needHeader() {
                return false;
            }

            private String getAsString(Object o) {
                if (o instanceof NMRSpectrum) {
                    try {
                        // Jcamp is compared case-insensitively, matching convert; any other format
                        // string is passed to MolExporter as a molecule format.
                        if (format.equalsIgnoreCase("jcamp")) {
                            return NMRExporter.exportToJcampDX((NMRSpectrum) o);
                        } else {
                            return MolExporter.exportToFormat(NMRExporter.exportToMol((NMRSpectrum) o), format);
                        }
                    } catch (IOException e) {
                        return o.toString();
                    }
                } else {
                    return o.toString();
                }
            }
        };
    }

    /**
     * This method indicates what molecule properties are acceptable or not.
     * The checked properties are QUERY, PSEUDOATOM, REACTION, RGROUP, VALENCE,
     * and depending on nucleus type NO_H_ATOM for H1 nucleus or NO_C_ATOM for
     * C13 nucleus.
     * @param data molecule to check
     * @return list of possible errors that have been found in the molecule
     * @see CalculatorInputValidator
     * @see CalculatorError
     */
    @Override
    public List<CalculatorError> check(Molecule data) {
        // The structural checks apply to every nucleus; the nucleus-specific one requires at least
        // one atom of the observed element.
        List<CalculatorError> checkList = new ArrayList<>();
        checkList.add(CalculatorError.QUERY);
        checkList.add(CalculatorError.PSEUDOATOM);
        checkList.add(CalculatorError.REACTION);
        checkList.add(CalculatorError.RGROUP);
        checkList.add(CalculatorError.VALENCE);

        if (Nucleus.H1.equals(nucleus)) {
            checkList.add(CalculatorError.NO_H_ATOM);
        } else if (Nucleus.C13.equals(nucleus)) {
            checkList.add(CalculatorError.NO_C_ATOM);
        }
        return CalculatorInputValidator.getErrorList(data, checkList);
    }

    /**
     * It returns name of the product.
     *
     * @return name of the product
     */
    @Override
    public String getProductName() {
        return "NMR Predictor";
    }}
