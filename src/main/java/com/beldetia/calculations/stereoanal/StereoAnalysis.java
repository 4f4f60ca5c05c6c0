package com.beldetia.calculations.stereoanal;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.calculations.stereoanal.core.StereoDescriptorCalculator;
import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.HasAttachedDataFilter;
import com.beldetia.calculations.stereoanal.filters.atrop.AtropFilter;
import com.beldetia.calculations.stereoanal.filters.atrop.KnownAtropFilter;
import com.beldetia.calculations.stereoanal.filters.atrop.UnknownAtropFilter;
import com.beldetia.calculations.stereoanal.filters.axial.AxialFilter;
import com.beldetia.calculations.stereoanal.filters.axial.KnownAxialFilter;
import com.beldetia.calculations.stereoanal.filters.axial.UnknownAxialFilter;
import com.beldetia.calculations.stereoanal.filters.cistrans.CisDoubleBondFilter;
import com.beldetia.calculations.stereoanal.filters.cistrans.CisTransDoubleBondFilter;
import com.beldetia.calculations.stereoanal.filters.cistrans.TransDoubleBondFilter;
import com.beldetia.calculations.stereoanal.filters.tetrahedral.KnownResolvedTetrahedralFilter;
import com.beldetia.calculations.stereoanal.filters.tetrahedral.RacemicTetrahedralFilter;
import com.beldetia.calculations.stereoanal.filters.tetrahedral.TetrahedralFilter;
import com.beldetia.calculations.stereoanal.filters.tetrahedral.UnknownResolvedTetrahedralFilter;
import com.beldetia.calculations.stereoanal.filters.tetrahedral.UnresolvedTetrahedralFilter;
import com.beldetia.calculations.stereoanal.stereocenters.AtomSelection;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.EnhancedStereo;
import com.beldetia.calculations.stereoanal.stereocenters.EnhancedStereoGroup;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The StereoAnalysis class represents an instance of stereo analysis of given
 * molecule. An instance is created for each {@link Molecule} object passed to
 * the constructor {@link #StereoAnalysis(beldetia.struc.Molecule, java.lang.String)}
 * 
 * <p>
 * Different attributes of the molecule can be retrieved by the {@link #StereoAnalysis}
 * object, including unresolved stereocenters, stereo bonds and resolved
 * stereocenters.
 */
@Beta
public class StereoAnalysis {
    private static final Log LOG = LogFactory.getLog(StereoAnalysis.class);

    private final StereoDescriptorCalculator calculator;

    private final Molecule inputMolecule;

    private final List<StereoCenter> stereoCenters;

    private final Map<String, EnhancedStereoGroup> enhancedStereoGroups;

    /**
     * Constructs a stereo analysis instance for the given molecule with
     * specifying license environment. For detailed description of licensing see
     * documentation of {@link StereoDescriptorCalculator} class.
     * 
     * @param mol
     *            the molecule to analyze. Cannot be null.
     * @param licenseEnvironment
     *            the license environment.
     */
    public StereoAnalysis(Molecule mol, String licenseEnvironment) {
        // A failed export only changes the debug message; construction still continues.
        if (LOG.isDebugEnabled()) {
            try {
                LOG.debug("Input molecule: " + log(mol));
            } catch (IOException ex) {
                LOG.debug("Input molecule: (MolExport failed.)");
            }
        }
        this.inputMolecule = mol;

        calculator = new StereoDescriptorCalculator.Builder().build();
        calculator.setLicenseEnvironment(licenseEnvironment);
        stereoCenters = (List) calculator.calculate(mol);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Stereo descriptor calculation finished. # of stereocenters: " + stereoCenters.size());
        }

        // Groups are built once, from the tetrahedral centers. stereoCenters must already be set,
        // because tetrahedralStereoCenters filters it.
        enhancedStereoGroups = createEnhancedStereoGroups(tetrahedralStereoCenters());
    }

    /**
     * Convenience constructor of {@link #StereoAnalysis(beldetia.struc.Molecule, java.lang.String)}
     * 
     * @param mol
     *            the molecule to analyze. Cannot be null.
     */
    public StereoAnalysis(Molecule mol) {
        // An empty string is passed as the license environment.
        this(mol, "");
    }
    
    /**
     * Returns the molecule to analyze.
     * 
     * @return the molecule to analyze.
     */
    public Molecule getInputMolecule() {
        return inputMolecule;
    }

    /**
     * Returns if the input molecule is specified as "abs" stereo.
     * Delegates to {@link Molecule#isAbsStereo()} of the input {@link Molecule} passed to the constructor.
     * 
     * @return true if the stereo specifiaton flag of the input molecule
     * (as defined in {@link Molecule#setStereoSpecification(int)}) is a type of "abs".
     */
    public boolean isAbsStereo() {
        return inputMolecule.isAbsStereo();
    }


    /**
     * Returns all the stereocenters associations.
     * 
     * @return all the stereocenters associations.
     */
    public List<StereoCenter> allStereoCenters() {
        return stereoCenters;
    }

    /**
     * Returns all the stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     * 
     * @return all the of stereocenters with attached "DT" data types.
     */
    public List<StereoCenter> allStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter());
    }

    /**
     * Convenience method which returns all the tetrahedral stereocenters.
     *
     * @return all tetrahedral stereocenters associations.
     */
    public List<TetrahedralStereoCenter> tetrahedralStereoCenters() {
        return find(new TetrahedralFilter());
    }

    /**
     * Convenience method which returns all the tetrahedral stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     * 
     * @return tetrahedral stereocenters with attached "DT" data types.
     */
    public List<TetrahedralStereoCenter> tetrahedralStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter(), new TetrahedralFilter());
    }

    /**
     * Returns a list of error reports found during the stereo analysis.
     * 
     * @return a list of error reports found during the stereo analysis.
     */
    public List<ErrorReport> errors() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Generating error report.");
        }
        // Reports are rebuilt on each call. Enhanced-group reports are added before the wedge-bond
        // reports.
        ImmutableList.Builder<ErrorReport> builder = new ImmutableList.Builder<ErrorReport>();

        for (EnhancedStereoGroup esg : enhancedStereoGroups.values()) {
            StereoConstants.EnhancedStereoType type = esg.getEnhancedStereo().getType();
            // An AND group holding a single center gets its own report. The continue then skips
            // the unknown and wiggly check for that group.
            if (type == StereoConstants.EnhancedStereoType.AND && esg.getStereoCenters().size() == 1) {
                TetrahedralStereoCenter tsc = esg.getStereoCenters().get(0);
                final String message = "Only one stereocenter with "
                        + esg.getEnhancedStereo().flag() + " flag.";
                builder.add(new ErrorReport(tsc.getSelection(),
                        message,
                        Optional.<StereoCenter> of(tsc)));
                continue;
            }
            // Within OR and AND groups, every center whose CIP value is unknown or wiggly is
            // reported. Groups of any other type are not checked here.
            if (EnumSet.of(StereoConstants.EnhancedStereoType.OR, StereoConstants.EnhancedStereoType.AND).contains(type)) {
                for (TetrahedralStereoCenter sc : esg.getStereoCenters()) {
                    if (EnumSet.of(
                            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.UNKNOWN,
                            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.WIGGLY).contains(sc.getCIPValue())) {
                        final String message = sc.getCIPValue() + " bond with "
                                + esg.getEnhancedStereo().flag() + " flag.";
                        builder.add(new ErrorReport(sc.getSelection(),
                                message,
                                Optional.<StereoCenter> of(sc)));
                    }
                }
            }
        }

        {
            List<TetrahedralStereoCenter> thCenters = tetrahedralStereoCenters();
            int[] thAtoms = new int[thCenters.size()];
            int i = 0;
            for (TetrahedralStereoCenter sc : thCenters) {
                // Only the first primary index of each tetrahedral center is compared with the
                // bond ends.
                thAtoms[i++] = sc.getSelection().getPrimaryIndexes().get(0);
            }

            Molecule inputMol = getInputMolecule();
            for (MolBond bond : inputMol.getBondArray()) {
                // stereo bits of the bond flags: 16, 32 or both
                int f = bond.getFlags() & 0x30;
                // The value masked with 0x30 is 16, 32 or 48 exactly when at least one of the two
                // stereo bits is set.
                if (f == 16 || f == 32 || f == 48) {
                    final int a1 = inputMol.indexOf(bond.getAtom1());
                    final int a2 = inputMol.indexOf(bond.getAtom2());
                    // A wedge is reported only when neither end atom is a tetrahedral center. A
                    // wedge that touches a center at either end is accepted.
                    if (!Ints.contains(thAtoms, a1) && !Ints.contains(thAtoms, a2)) {
                        AtomSelection selection = new AtomSelection(
                                ImmutableList.of(a1, a2),
                                ImmutableList.<Integer>of());
                        final String message = "Invalid wedge bond, no tetrahedral center."; 
                        builder.add(new ErrorReport(
                                selection, 
                                message));                        
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Returns the resolved stereocenters.
     * 
     * @return the resolved stereocenters associations.
     */
    public List<TetrahedralStereoCenter> knownResolvedStereoCenters() {
        return find(new KnownResolvedTetrahedralFilter());
    }

    /**
     * Returns the resolved stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     *
     * @return the resolved stereocenters with attached "DT" data types.
     */
    public List<TetrahedralStereoCenter> knownResolvedStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter(), new KnownResolvedTetrahedralFilter());
    }

    /**
     * Returns the resolved but unknown stereocenters.
     * 
     * @return the resolved but unknown stereocenters.
     */
    public List<TetrahedralStereoCenter> unknownResolvedStereoCenters() {
        return find(new UnknownResolvedTetrahedralFilter());
    }

    /**
     * Returns the resolved but unknown stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()} 
     *
     * @return the resolved but unknown stereocenters with attached "DT" data types.
     */
    public List<TetrahedralStereoCenter> unknownResolvedStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter(), new UnknownResolvedTetrahedralFilter());
    }
    
    
    /**
     * Returns the racemic stereocenters.
     * 
     * @return the racemic stereocenters associations.
     */
    public List<TetrahedralStereoCenter> racemicStereoCenters() {
        return find(new RacemicTetrahedralFilter());
    }

    /**
     * Returns the racemic stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     *
     * @return the racemic stereocenters with attached "DT" data types.
     */
    public List<TetrahedralStereoCenter> racemicStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter(), new RacemicTetrahedralFilter());
    }
    
    /**
     * Returns the unresolved stereocenters.
     * 
     * @return the unresolved stereocenters associations.
     */
    public List<TetrahedralStereoCenter> unresolvedStereoCenters() {
        return find(new UnresolvedTetrahedralFilter());
    }

    /**
     * Returns the unresolved stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     * 
     * @return the unresolved stereocenters with attached "DT" data types.
     */
    public List<TetrahedralStereoCenter> unresolvedStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter(), new UnresolvedTetrahedralFilter());
    }

    /**
     * Returns the "Z" stereo double bonds.
     * 
     * @return the "Z" stereo double bonds associations.
     */
    public List<CisTransStereoCenter> cisDoubleBonds() {
        return find(new CisDoubleBondFilter());
    }

    /**
     * Returns the "E" stereo double bonds.
     * 
     * @return the "E" stereo double bonds associations.
     */
    public List<CisTransStereoCenter> transDoubleBonds() {
        return find(new TransDoubleBondFilter());
    }


    /**
     * Returns both the "Z" and "E" stereo double bonds.
     * 
     * @return both the "Z" and "E" stereo double bonds associations.
     */
    public List<CisTransStereoCenter> cisTransDoubleBonds() {
        return find(new CisTransDoubleBondFilter());
    }

    /**
     * Returns both the "Z" and "E" stereo double bonds with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     * 
     * @return both the "Z" and "E" stereo double bonds with attached "DT" data types.
     */
    public List<CisTransStereoCenter> cisTransDoubleBondsWithAttachedData() {
        return find(new HasAttachedDataFilter(), new CisTransDoubleBondFilter());
    }

    /**
     * Returns the axial stereocenters.
     * 
     * @return the axial stereocenters.
     */
    public List<AxialStereoCenter> axialStereoCenters() {
        return find(new AxialFilter());
    }

    /**
     * Returns the axial stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     *
     * @return the axial stereocenters with attached "DT" data types.
     */
    public List<AxialStereoCenter> axialStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter(), new AxialFilter());
    }

    /**
     * Returns the known axial stereocenters.
     * 
     * @return the known axial stereocenters.
     */
    public List<AxialStereoCenter> knownAxialStereoCenters() {
        return find(new KnownAxialFilter());
    }

    /**
     * Returns the unknown axial stereocenters.
     * 
     * @return the unknown axial stereocenters.
     */
    public List<AxialStereoCenter> unknownAxialStereoCenters() {
        return find(new UnknownAxialFilter());
    }

    /**
     * Returns the atropisomer stereocenters.
     * 
     * @return the atropisomer stereocenters.
     */
    public List<AtropStereoCenter> atropStereoCenters() {
        return find(new AtropFilter());
    }

    /**
     * Returns the atropisomer stereocenters with attached "DT" data types.
     * For more details refer to {@link StereoCenter#getAttachedData()}
     *
     * @return the atropisomer stereocenters with attached "DT" data types.
     */
    public List<AtropStereoCenter> atropStereoCentersWithAttachedData() {
        return find(new HasAttachedDataFilter(), new AtropFilter());
    }

    /**
     * Returns the known atropisomer stereocenters.
     * 
     * @return the known atropisomer stereocenters.
     */
    public List<AtropStereoCenter> knownAtropStereoCenters() {
        return find(new KnownAtropFilter());
    }

    /**
     * Returns the unknown atropisomer stereocenters.
     * 
     * @return the unknown atropisomer stereocenters.
     */
    public List<AtropStereoCenter> unknownAtropStereoCenters() {
        return find(new UnknownAtropFilter());
    }

    /**
     * Returns the flags of the {@link EnhancedStereo} values detected.
     * 
     * @return the flags of the {@link EnhancedStereo}.
     */
    public Set<String> getEnhancedStereoFlags() {
        // Returns the key set of an immutable map, ordered as the HashMap was iterated when the
        // groups were built.
        return enhancedStereoGroups.keySet();
    }

    public EnhancedStereoGroup getEnhancedStereoGroup(String enhancedStereoFlag) {
        // An unknown flag throws instead of returning null.
        if (enhancedStereoGroups.containsKey(enhancedStereoFlag)) {
            return enhancedStereoGroups.get(enhancedStereoFlag);
        }
        throw new IllegalArgumentException("Invalid enhanced stereo flag: " + enhancedStereoFlag);
    }

    private <T extends StereoCenter> List<T> find(AbstractStereoFilter<T> f) {
        return f.filter(stereoCenters);
    }

    private <T extends StereoCenter> List<T> find(
            AbstractStereoFilter<StereoCenter> f1, AbstractStereoFilter<T> f2) {
        // The attached-data filter runs first, and the typed filter is then applied to its output.
        return f2.filter(f1.filter(stereoCenters));
    }

    private Map<String, EnhancedStereoGroup> createEnhancedStereoGroups(List<TetrahedralStereoCenter> stereoCenters) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Calculating enhanced stereo groups.");
        }

        Map<String, ImmutableList.Builder<TetrahedralStereoCenter>> tmpMap =
                new HashMap<String, ImmutableList.Builder<TetrahedralStereoCenter>>();
        for (TetrahedralStereoCenter tsc : stereoCenters) {
            Optional<EnhancedStereo> enhancedStereo = tsc.getEnhancedStereo();
            if (!enhancedStereo.isPresent()) {
                continue;
            }
            // Centers are grouped by flag, and centers without enhanced stereo are left out. A
            // list is created only when a center is added to it, so no group is ever empty.
            if (!tmpMap.containsKey(enhancedStereo.get().flag())) {
                tmpMap.put(enhancedStereo.get().flag(),
                        new ImmutableList.Builder<TetrahedralStereoCenter>());
            }
            tmpMap.get(enhancedStereo.get().flag()).add(tsc);
        }

        ImmutableMap.Builder<String, EnhancedStereoGroup> builder =
                new ImmutableMap.Builder<String, EnhancedStereoGroup>();

        for (Map.Entry<String, ImmutableList.Builder<TetrahedralStereoCenter>> entry : tmpMap.entrySet()) {
            List<TetrahedralStereoCenter> thList = entry.getValue().build();
            EnhancedStereoGroup esg =
                    new EnhancedStereoGroup(thList.get(0).getEnhancedStereo().get(), thList);
            builder.put(entry.getKey(), esg);
        }
        return builder.build();
    }

    private static String log(Molecule mol) throws IOException {
        return mol.toFormat("cxsmiles");
    }
}
