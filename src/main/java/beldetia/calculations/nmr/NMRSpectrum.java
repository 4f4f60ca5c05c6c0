package beldetia.calculations.nmr;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculator.Parameter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NMR Spectrum class. It abstracts over the information conveyed in the molecule structure 
 * and physical parameters of NMR spectra. All the parameters needed for the ideal spectrum simulation are stored
 * or computed from the molecule.<br>
 * <h3>You can choose between nuclei types, {@link Nucleus#H1} or {@link Nucleus#C13}.</h3>
 * Provides the interface between spectrum parameters.
 * 
 */
public class NMRSpectrum implements Spectrum {
	
    private static final int H_ATOM_NO = 1;
    /**
     * The molecule this spectrum is referring to (a clone of the given molecule).
     */
    private final Molecule mol;
    /**
     * Number of NMR active nuclei. 
     */
    private int numberOfNMRActiveNuclei;
    /**
     * Shifts.
     * Stores the base of spectrum information. I.e. the shift and associated atom pairs.
     */
    private Shift[] shifts;
    
    /**
     * Coupling constants matrix.
     * Stores the coupling constants for spin-spin interaction between atoms.
     * The indexation of two spins corresponds to the molecule's atom index ordering.
     * The expression of couplings is dependant of {@link #unit}. If it is set to ppm then coupling constants are
     * expressed as J/frequency.
     */
    private double[][] couplingConstants;
    /**
     * Active nucleus isotope. 
     */
    private final Nucleus nucleusType;
    /**
     * Base Frequency.
     * It is the frequency the spectrum is computed on.
     * The {@link #getFrequency()} returns this value.
     */
    private double frequency;
    /**
     * Half width of the Lorentzian peaks used to blur the discrete lines of the multiplets.
     */
    private double halfWidth;
    /**
     * Multiplets.
     * Array of multiplets. Multiplets are discrete peaks centered to particular positions, and
     * having a discrete intensity value.
     */
    private Multiplet[] multiplets;
    /**
     * This is the unit of spectrum axis.  
     * Its value can be Hz or ppm. It also applies to the coupling constants set by {@link #setCouplingConstants(double[][])}.
     */
    private Unit unit;
    /**
     * Whether the multiplets are split by the coupling constants.
     */
    private boolean couplingNeeded;
    /**
     * Minimum shown domain.
     */
    private double domainMin;
    /**
     * Maximum shown domain.
     */
    private double domainMax;
    
    protected double functionScale;

    /**
     * Indicates the Nucleus type in Spectrum and also in atoms of the observed molecule {@link #mol} 
     */
    public enum Nucleus {

        /**
         * Selects 13C-spectrum.
         */
        @Parameter(name="13C")
        C13,        
        /**
         * Selects H-spectrum.
         */
        @Parameter(name="1H")
        H1;
        @Override
        public String toString() {
           return equals(C13) ? "13C" : "1H";
        }
    }

    public enum Unit {
        @Parameter
        ppm,
        @Parameter
        Hz;
    }

    
    private boolean implicitHydrogenMode = false;
    /**
     * This is the default value of a spectrum.
     */
    final static double DEFAULT_VALUE = 0.0;
    /**
     * Frequencies, which is known to be used often in spectroscopic measurements.
     */
    private final static double[] freqs = {60d, 100d, 150d, 200d, 300d, 400d, 500d, 600d, 700d, 800d, 900d, 1000d};
    private String name = "";
    private Set<Integer> explicitSet;
    private int[] atMap;
    

    /**
     * Constructs a 13C NMRSpectrum instance for the specified molecule.
     * @param mol Molecule of interest.
     */
    public NMRSpectrum(Molecule mol) {
        this(mol, Nucleus.C13);
    }

    /**
     * Constructs a NMRSpectrum instance for the specified molecule and nucleus.
     * @param mol Molecule of interest.
     * @param nucleusType target nucleus of interest.
     */
    public NMRSpectrum(Molecule mol, Nucleus nucleusType) {
        // The molecule is cloned so later changes here, such as adding or removing hydrogens,
        // never touch the caller's molecule.
        this.mol = mol.cloneMolecule();
        this.nucleusType = nucleusType;
        if (nucleusType.equals(Nucleus.H1)) {
            // Only 1H spectra need the hydrogen bookkeeping; for 13C, explicitSet and atMap stay
            // null.
            findRelevantHydrogens();
        }
    }

    private void findRelevantHydrogens() {
        Molecule molClone = mol.cloneMolecule();
        // The work is done on a second clone with explicit hydrogens so that every hydrogen has
        // its own atom index.
        Hydrogenize.convertImplicitHToExplicit(molClone);
        explicitSet = new HashSet<Integer>();
        explicitSet.addAll(DiastereotopicProtonUtility.getDiastereotopProtonPairs(molClone));
        // add cycle hydrogens
        int[][] rings = molClone.getCSSR();
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                MolAtom ringAtom = molClone.getAtom(rings[i][j]);
                // Only non-aromatic ring atoms that carry hydrogens keep their hydrogens listed
                // individually.
                if (ringAtom.getImplicitHcount() + ringAtom.getExplicitHcount() > 0 && !ringAtom.hasAromaticBond()) {
                    explicitSet.add(rings[i][j]);
                }
            }
        }
        // add doubly bonded atom hydrogens
        MolBond[] bonds = molClone.getBondArray();
        for (MolBond bond : bonds) {
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (bond.getType() == 2) {
                int hCount1 = atom1.getImplicitHcount() + atom1.getExplicitHcount();
                int hCount2 = atom2.getImplicitHcount() + atom2.getExplicitHcount();
                if (hCount1 > 0) {
                    explicitSet.add(molClone.indexOf(atom1));
                }
                if (hCount2 > 0) {
                    explicitSet.add(molClone.indexOf(atom2));
                }
            }
        } 
        // More atoms after making hydrogens explicit means the input had implicit hydrogens, so
        // the spectrum starts in implicit mode.
        if (mol.getAtomCount() != molClone.getAtomCount()) {
            // the original molecule has implicit hydrogens
            implicitHydrogenMode = true;
        }
        
        // atMap starts as the identity; each hydrogen whose heavy-atom neighbour is not in
        // explicitSet is then mapped onto that neighbour.
        atMap = new int[molClone.getAtomCount()];
        for (int i = 0; i < atMap.length; i++) {
            atMap[i] = i;
        }
        for (int i = 0; i < molClone.getAtomCount(); i++) {
            MolAtom atom = molClone.getAtom(i);
            // Hydrogens with no bond keep their own index.
            if (atom.getAtno() == H_ATOM_NO && atom.getBondCount() > 0) {
                int neighborIndex = molClone.indexOf(atom.getLigand(0));
                if (!explicitSet.contains(neighborIndex)) {
                    atMap[i] = neighborIndex;
                }
            }
        }
        
        
    }

    private void removeNoNRelevantHydrogens(Molecule m) {
        List<MolAtom> toRemove = new ArrayList<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            // Hydrogens are stripped from every heavy atom not in explicitSet, so the molecule
            // keeps only the individually relevant hydrogens.
            if (!explicitSet.contains(i) && atom.getAtno() != H_ATOM_NO) {
                MolAtom[] ligands = atom.getLigands();
                    for (MolAtom ligand : ligands) {
                        if (ligand.getAtno() == H_ATOM_NO) {
                            // Removal is deferred until the loop ends, so the i used in the
                            // outer loop keeps matching the indices in explicitSet.
                            toRemove.add(ligand);
                        }
                    }
            }
        }
        for (MolAtom hydrogen : toRemove) {
            m.removeAtom(hydrogen);
        }
    }

    /**
     * Blurring method to use.
     * Generates a Lorentz function for x domain
     */
    static double lorentzian(double center, double halfWidth, double integral, double x) {
        // The given halfWidth is the full width of the peak; the formula uses half of it, for
        // example 1.0 becomes 0.5.
        double hw = halfWidth / 2;
        return integral * hw / Math.PI / (Math.pow((x - center), 2) + Math.pow(hw, 2));
    }

    /**
     * Blurring method integral for integral value to use with integral smoothing.
     * Generates a Lorentz function integral value for parameter x domain.
     */
    static double lorentzianIntegral(double center, double halfWidth, double integral, double x) {
        double hw = halfWidth / 2;
        // Cumulative Lorentzian: the result is integral/2 at x == center and tends to integral as
        // x grows.
        return integral * (.5 - Math.atan((center - x) / (hw)) / Math.PI);
    }

    public Molecule getMolecule() {
        return mol;
    }

    /** @return The internal molecule used for indexation. */
    protected Molecule getStrictMolecule() {
        return this.mol;
    }

    /**
     * Can be differ {@link #getAtomIndexes()}.size() for methyl/methylene-delocalization. */
    public int getNumberOfNMRActiveNuclei() {
        return numberOfNMRActiveNuclei;
    }

    public void setNumberOfNMRActiveNuclei(int numberOfNMRActiveNuclei) {
        this.numberOfNMRActiveNuclei = numberOfNMRActiveNuclei;
    }

    public Shift[] getShifts() {
        return shifts;
    }

    public void setShifts(Shift[] shifts) {
        this.shifts = shifts;
    }

    /**
     * Collects all the atom indexes.
     * Atom indexes of couplings and spectrummodel are much different. Coupling concerns directly the molecule's atom indices, which corresponds to the 2D dimensional array indexing, and unique atom ID's. In contrast, the spectrum model atom index can represent a scalar element of a set, like in case of methyl/methylen-delocalization. So a NMRSpectrum model may have many atom ids but less spin numbers.
     * @return A sorted list of indeces of atoms assigned with multiplets or <code> null </code> if there are no multiplets.
     */
    public List<Integer> getAtomIndexes() {
        if (getMultiplets() == null) {
            return null;
        }
        List<Integer> atomIndexes = new ArrayList<Integer>();
        for (Multiplet multiplet : multiplets) {
            int[] indexes = multiplet.getAtomIndices();
            for (int i = 0; i < indexes.length; i++) {
                atomIndexes.add(indexes[i]);
            }
        }
        Collections.sort(atomIndexes);
        return atomIndexes;
    }

    public double[][] getCouplingConstants() {
        return couplingConstants;
    }

    /**
     * Returns a copy of the coupling constants converted to the given unit.
     */
    public double[][] getCouplingConstants(Unit unit) {
        // The rows are copied one by one, so the returned matrix can be changed without affecting
        // the stored constants.
        double[][] coupling = new double[couplingConstants.length][];
        for (int i = 0; i < couplingConstants.length; i++) {
            coupling[i] = new double[couplingConstants[i].length];
            System.arraycopy(couplingConstants[i], 0, coupling[i], 0, couplingConstants[i].length);
        }
        // If the requested unit matches the stored one, the copy is returned unchanged.
        if (getUnit().equals(Unit.ppm) && unit.equals(Unit.Hz)) {
            for (int i = 0; i < coupling.length; i++) {
                for (int j = 0; j < coupling[i].length; j++) {
                    coupling[i][j] *= getFrequency();
                }
            }
        } else if (getUnit().equals(Unit.Hz) && unit.equals(Unit.ppm)) {
            for (int i = 0; i < coupling.length; i++) {
                for (int j = 0; j < coupling[i].length; j++) {
                    coupling[i][j] /= getFrequency();
                }
            }
        }
        return coupling;
    }

    public void setCouplingConstants(double[][] couplingConstants) {
        this.couplingConstants = couplingConstants;
    }

    public Nucleus getNucleusType() {
        return nucleusType;
    }

    public String getNucleusString() {
        String nucleusString;
        switch (nucleusType) {
            case H1:
                nucleusString = "1H";
                break;
            case C13:
                nucleusString = "13C";
                break;
            default:
                nucleusString = "unknown";
        }
        return nucleusString;
    }

    /**
     * @return the implicitHydrogenMode
     */
    public boolean isImplicitHydrogenMode() {
        return implicitHydrogenMode;
    }

    /**
     * Should string format (and/cml exporter) use implicit hydrogens. Only applies to 1H spectra.
     *
     * @param implicitHydrogenMode the implicitHydrogenMode to set
     */
    public void setImplicitHydrogenMode(boolean implicitHydrogenMode) {
        if (nucleusType == Nucleus.H1) {
            // Switching to implicit mode: hydrogen indices in multiplets and shifts are redirected
            // through atMap onto their heavy atoms before the hydrogens are removed.
            if (implicitHydrogenMode && !this.implicitHydrogenMode) {
                if (multiplets != null) {
                    // Each multiplet receives its own copy of atMap.
                    int[] map = new int[atMap.length];
                    System.arraycopy(atMap, 0, map, 0, map.length);
                    for (Multiplet m : multiplets) {
                        m.setAtomMap(map);
                        for (int i = 0; i < m.getAtomCount(); i++) {
                            m.setAtomIndex(i, atMap[m.getAtomIndex(i)]);
                        }
                    }
                }
                if (shifts != null) {
                    for (int i = 0; i < shifts.length; i++) {
                        shifts[i].setAtomIndex(atMap[shifts[i].getAtomIndex()]);
                    }
                }
                removeNoNRelevantHydrogens(mol);
            } else if (!implicitHydrogenMode && this.implicitHydrogenMode) {
                // Switching back: explicit hydrogens are added again, and each mapped index is
                // given to the first unused hydrogen whose atMap entry points to it.
                Hydrogenize.convertImplicitHToExplicit(mol);
                if (multiplets != null) {
                    int[] map = new int[atMap.length];
                    for (int i = 0; i < map.length; i++) {
                        map[i] = i;
                    }
                    // isExamined makes sure that no hydrogen index is handed out twice, so
                    // equivalent protons map to distinct atoms.
                    boolean[] isExamined = new boolean[atMap.length];
                    for (Multiplet m : multiplets) {
                        m.setAtomMap(map);
                        for (int i = 0; i < m.getAtomCount(); i++) {
                            int index = m.getAtomIndex(i);
                            for (int j = 0; j < atMap.length; j++) {
                                if (!isExamined[j]) {
                                    if (atMap[j] == index && mol.getAtom(j).getAtno() == H_ATOM_NO) {
                                        m.setAtomIndex(i, j);
                                        isExamined[j] = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (shifts != null) {
                    boolean[] isExamined = new boolean[atMap.length];
                    for (int i = 0; i < shifts.length; i++) {
                        int index = shifts[i].getAtomIndex();
                        for (int j = 0; j < atMap.length; j++) {
                            if (!isExamined[j]) {
                                if (atMap[j] == index && mol.getAtom(j).getAtno() == H_ATOM_NO) {
                                    shifts[i].setAtomIndex(j);
                                    isExamined[j] = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // For nuclei other than H1, the mode flag never changes.
            this.implicitHydrogenMode = implicitHydrogenMode;
        }
    }


    public double getFrequency() {
        return frequency;
    }

    /**
     * The spectrum data is automatically converted to the new frequency.
     */
    public void setFrequency(double frequency) {
        // Returning early also stops a division by zero when both the old and the new frequency
        // are 0.
        if (frequency == this.frequency) {
            return;
        }
        double oldFrequency = this.frequency;
        this.frequency = frequency;
        if (unit == Unit.Hz) {
            // Hz values scale with frequency, but couplings keep their Hz value; for example,
            // going from 400 to 600 multiplies the shifts by 1.5.
            convert(frequency / oldFrequency, 1);
        }
        if (unit == Unit.ppm) {
            // ppm shifts do not depend on frequency, but couplings are stored as J/frequency, so
            // they scale by old/new.
            convert(1, oldFrequency / frequency);
        }
        // The scale is recomputed after conversion, because the peak positions and width have
        // changed.
        computeFunctionScale();

        if (multiplets != null) {
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i].setFrequency(frequency);
            }
        }
    }

    public double getHalfWidth() {
        return halfWidth;
    }

    public void setHalfWidth(double halfWidth) {
        this.halfWidth = halfWidth;
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * Automatic conversion is done between the new and old values.
     */
    public void setUnit(Unit unit) {
        // A null current unit never matches, so the first call always sets the unit without
        // converting anything.
        if (this.unit != null && this.unit.equals(unit)) {
            return;
        }
        Unit oldUnit = this.unit;
        this.unit = unit;
        if (oldUnit == Unit.ppm && unit == Unit.Hz) {
            // ppm to Hz multiplies both the shifts and the couplings by the frequency, for example
            // by 400 at 400 MHz.
            convert(frequency, frequency);
        } else if (oldUnit == Unit.Hz && unit == Unit.ppm) {
            // Going from Hz to ppm with frequency 0 gives infinite values.
            convert(1 / frequency, 1 / frequency);
        }
        computeFunctionScale();

        if (multiplets != null) {
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i].setUnit(unit);
            }
        }
    }

    public boolean isCouplingNeeded() {
        return couplingNeeded;
    }

    /**
     * Each multiplet applies the couplingConstants-matrix then.
     */
    public void setCouplingNeeded(boolean couplingNeeded) {
        if (couplingNeeded == this.couplingNeeded) {
            return;
        }
        this.couplingNeeded = couplingNeeded;
        if (multiplets != null) {
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i].setCouplingNeeded(couplingNeeded);
            }
        }
        computeFunctionScale();
    }

    public static double[] getMeaningfulFrequencies() {
        return freqs;
    }

    @Override
    public double[] getLocalMaximumPlaces() {
        // The result holds every line of every multiplet, sorted in ascending order, or is empty
        // when there are no multiplets.
        int maxNo = 0, count = 0;
        if (multiplets != null) {
            // count the number of maximums 
            for (Multiplet m : multiplets) {
                maxNo += m.getNumberOfLines();
            }
            // collect local maximum places
            double[] localMaximumPlaces = new double[maxNo];
            for (Multiplet m : multiplets) {
                for (int i = 0; i < m.getNumberOfLines(); i++) {
                    localMaximumPlaces[count] = m.getPosition(i);
                    count++;
                }
            }
            Arrays.sort(localMaximumPlaces);
            return localMaximumPlaces;
        }
        return new double[] {};
    }

    /**
     * Default is 0.
     */
    public double getDomainMin() {
        return domainMin;
    }

    public void setDomainMin(double domainMin) {
        this.domainMin = domainMin;
    }

    /**
     * Default is 0.
     */
    public double getDomainMax() {
        return domainMax;
    }

    public void setDomainMax(double domainMax) {
        this.domainMax = domainMax;
    }

    public String getName() {
        return name;
    }

    /**
     * Set the property name.<br>
     * Is manipulated with {@link #getName()}.
     */
    public void setName(String name) {
        this.name = name;
    }

    public double getValueAt(double location) {
        return functionScale*getRawValueAt(location);
    }

    public double getRawValueAt(double location) {
        double y = 0;
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                for (int i = 0; i < m.getNumberOfLines(); i++) {
                    y += NMRSpectrum.lorentzian(m.getPosition(i), halfWidth, m.getIntensity(i), location);
                }
            }
            return y;
        }
        return getDefaultValue();
    }

    public double getIntegralValueAt(double location) {
        double y = 0;
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                for (int i = 0; i < m.getNumberOfLines(); i++) {
                    y += NMRSpectrum.lorentzianIntegral(m.getPosition(i), halfWidth, m.getIntensity(i), location);
                }
            }
            // The integral is counted down from the number of active nuclei, so at the low end of
            // the domain it is close to that number.
            return getNumberOfNMRActiveNuclei() - y;
        }
        return getDefaultValue();
    }


    @Override
    public Multiplet[] getMultiplets() {
        return multiplets;
    }

    public void setMultiplets(Multiplet[] multiplets) {
        this.multiplets = multiplets;
    }

    @Override
    public double getDefaultValue() {
        return DEFAULT_VALUE;
    }

    public double getRangeMax() {
        return getRangeMaxOf(getLocalMaximumPlaces());
    }

    double getRangeMaxOf(double[] places) {
        if (places == null || places.length == 0) {
            return 1;
        } else {
            int maxIndex = 0;
            for (int i = 0; i < places.length; i++) {
                if (getValueAt(places[i]) > getValueAt(places[maxIndex])) {
                    maxIndex = i;
                }
            }
            // The range is the highest scaled peak value plus 5%.
            return getValueAt(places[maxIndex]) * 1.05; // 5 % headroom to upper
        }
    }

    public double getRangeMin() {
        return getDefaultValue();
    }

    public void computeFunctionScale() {
        // The scale is chosen so that the highest raw peak equals the integral value at domainMin.
        computeFunctionScale(getIntegralValueAt(domainMin), getLocalMaximumPlaces());
    }

    protected void computeFunctionScale(double aimedMaxValue, double[] places) {
        functionScale = 1;
        double yMax = 0;
        for (double x : places) {
            double y = getRawValueAt(x);
            if (y > yMax) {
                yMax = y;
            }
        }
        // If there are no peaks or all are zero, the scale stays at 1, which avoids dividing by
        // zero.
        if (yMax > Double.MIN_VALUE) {
            functionScale = aimedMaxValue / yMax;
        }
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                m.setFunctionScale(functionScale);
            }
        }
    }

    protected double getFunctionScale() {
        return functionScale;
    }

    /**
     * Converts the couplingConstants, halfWidth, shifts, multiplets and domain between frequency units.
     */
    private void convert(double scaleForShift, double scaleForCoupling) {
        // convert shifts to new unit
        if (shifts != null) {
            for (int i = 0; i < shifts.length; i++) {
                shifts[i].scaleShift(scaleForShift);
            }
        }
        // convert couplingConstants to new unit
        if (couplingConstants != null) {
            for (int i = 0; i < couplingConstants.length; i++) {
                for (int j = 0; j < couplingConstants[i].length; j++) {
                    couplingConstants[i][j] *= scaleForCoupling;
                }
            }
        }
        if (multiplets != null) {
            // convert multiplets to new unit
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i].convert(scaleForShift, scaleForCoupling);
            }
        }

        // The peak width scales like the couplings, which is unchanged in Hz and changes with
        // frequency in ppm.
        halfWidth *= scaleForCoupling;

        // Domain bounds are on the shift axis, so they use the shift scale.
        domainMin *= scaleForShift;
        domainMax *= scaleForShift;
    }

}
