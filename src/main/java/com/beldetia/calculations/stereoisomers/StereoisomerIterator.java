/*
 * Lazily enumerates the stereoisomers of one input molecule as a Guava AbstractIterator. The
 * constructor checks the license, analyses the input, keeps the stereocenters of the requested
 * types that the filter passes, and seeds a permutation source with them. computeNext draws
 * candidates from the current source and re-analyses each one. It returns a candidate whose
 * stereocenter count equals the source's count if the MoleculeSet accepts it as new, and queues a
 * further source for a candidate that shows extra stereocenters. Iteration ends only when the
 * current source is exhausted and the queue is empty.
 */
package com.beldetia.calculations.stereoisomers;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.beldetia.calculations.stereoanal.StereoAnalysis;
import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.beldetia.calculations.stereoisomers.StereoisomerSettings.StereoisomerType;
import com.google.common.annotations.Beta;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static com.beldetia.calculations.stereoisomers.StereoFilters.unknownStereoFilter;

/**
 * Iterator for set of all stereoisomers of input molecule.
 */
@Beta
public class StereoisomerIterator extends AbstractIterator<Molecule> implements Licensable {

    private static final Log LOG = LogFactory.getLog(StereoisomerIterator.class);

    /** License environment */
    private final String licenseEnvironment;

    /** Set of stereocenter permutations */
    private final LinkedList<StereoCenterPermutations> permutations = new LinkedList<StereoCenterPermutations>();

    /** Stereoisomer types to calculate */
    private final EnumSet<StereoisomerType> types;
    
    /** Modifiable stereocenters */
    private final List<StereoCenter> modifiableStereoCenters;

    /** Set of calculated stereoisomers */
    private final MoleculeSet stereoisomers = new MoleculeSetImpl();
    
    /** Set of pseudo-stereoisomers */
    private final Set<String> pseudoSet = new HashSet<String>();

    /**
     * The permutation source being drained; computeNext swaps in the head of the queue once it
     * runs dry.
     */
    private StereoCenterPermutations p = null;

    public StereoisomerIterator(final Molecule inputMolecule, final EnumSet<StereoisomerType> types,
            final AbstractStereoFilter<StereoCenter> filter, final String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
        // Runs before any analysis, so a LicenseException aborts construction before work is done.
        checkLicense();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Input molecule: " + toFormat(inputMolecule, "cxsmiles:u"));
        }
        // Must be assigned before typeFilter is called below, because typeFilter iterates this
        // field.
        this.types = types;
        final StereoAnalysis analysis = new StereoAnalysis(inputMolecule, this.licenseEnvironment);
        // Type selection comes first, then the caller's filter; with only TETRAHEDRAL requested,
        // cis/trans double bonds never reach the filter.
        modifiableStereoCenters = filter.filter(typeFilter(analysis));
        // The reference count is every stereocenter of the input, not just the modifiable ones;
        // computeNext compares each candidate against it.
        p = new StereoCenterPermutations(inputMolecule, modifiableStereoCenters, analysis.allStereoCenters().size());
    }

    public StereoisomerIterator(final Molecule inputMolecule, final EnumSet<StereoisomerType> types,
            final String licenseEnvironment) {
        this(inputMolecule, types, StereoFilters.noFilter(), licenseEnvironment);
    }

    public List<StereoCenter> getModifiableStereoCenters() {
        return modifiableStereoCenters;
    }

    @Override
    protected Molecule computeNext() {
        // Loops until a candidate is returned or both the current source and the queue are empty.
        while (true) {
            if (!p.hasNext()) {
                if (permutations.isEmpty()) {
                    return endOfData();
                } else {
                    // The loop re-tests hasNext, because a queued source may yield nothing.
                    p = permutations.removeFirst();
                    continue;
                }
            }
            final Molecule stereoIsomer = p.next();
            if (LOG.isTraceEnabled()) {
                LOG.trace("Next molecule: " + toFormat(stereoIsomer, "cxsmiles:u"));
            }
            StereoAnalysis sa = new StereoAnalysis(stereoIsomer, licenseEnvironment);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Calculate stereocenters: " + sa.allStereoCenters());
            }
            // Equal count: the candidate is an ordinary stereoisomer. Greater count: see below. A
            // candidate with fewer stereocenters is dropped without being queued.
            if (sa.allStereoCenters().size() == p.stereoCenterCount()) {
                // valid stereoisomer due to same stereocenter count
                if (stereoisomers.add(stereoIsomer)) {
                    // add only new molecule
                    return stereoIsomer;
                }
            } else if (sa.allStereoCenters().size() > p.stereoCenterCount()) {
                // pseudo stereoisomer
                if (pseudoSet.add(toFormat(stereoIsomer, "cxsmiles:u"))) {
                    // The candidate gained stereocenters, so it is used as a new input. Keying
                    // pseudoSet on its cxsmiles:u string queues each distinct one once, and the
                    // new source's reference count is the larger count.
                    permutations.add(new StereoCenterPermutations(stereoIsomer,
                            unknownStereoFilter().filter(typeFilter(sa)), sa.allStereoCenters().size()));
                }
            }
        }
    }

    /**
     * Any IOException from export is rethrown as an unchecked IllegalArgumentException with a
     * fixed message and no cause attached.
     */
    public static String toFormat(final Molecule mol, final String format) {
        try {
            return MolExporter.exportToFormat(mol, format);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Molecule conversion failed!");
        }
    }

    /**
     * Collects centers in EnumSet iteration order (TETRAHEDRAL before CISTRANS). A type not in the
     * set contributes nothing, and an empty set gives an empty list.
     */
    private List<StereoCenter> typeFilter(final StereoAnalysis analysis) {
        ImmutableList.Builder<StereoCenter> listBuilder = new ImmutableList.Builder<StereoCenter>();
        for (StereoisomerType type : types) {
            switch (type) {
                case TETRAHEDRAL:
                    listBuilder.addAll(analysis.tetrahedralStereoCenters());
                    break;
                case CISTRANS:
                    listBuilder.addAll(analysis.cisTransDoubleBonds());
                    break;
            }
        }
        return listBuilder.build();
    }

    /**
     * Command-line entry: "-h" prints usage. Otherwise every stereoisomer of the molecule on
     * standard input is written as cxsmiles:u, one per line.
     */
    public static void main(String[] args) throws MolFormatException, IOException {
    
        if (args.length > 0 && args[0].equalsIgnoreCase("-h")) {
            System.out.println("Calculates all stereoisomers of specified molecule.");
            System.out.println("Usage:");
            System.out.println("   echo CC=CC | stereoisomers");
            System.out.println("   cat molecule.mol | stereoisomers");
            return;
        }
        
        MolImporter importer = new MolImporter(System.in);
        Molecule mol = null;
        // Only the first molecule read is processed. A null read means no input and prints
        // nothing.
        if ((mol = importer.read()) != null) {
            StereoisomerIterator si = new StereoisomerIterator(mol,
                    EnumSet.allOf(StereoisomerType.class), unknownStereoFilter(), "");
            while (si.hasNext()) {
                System.out.println(MolExporter.exportToFormat(si.next(), "cxsmiles:u"));
            }
        }
        importer.close();
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Isomers Plugin Group", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        // The environment is a final field fixed by the constructor, so it cannot be changed
        // afterwards.
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Checks (runtime) license status. Throws <code>LicenseException</code>
     * if license is not valid any more.
     *
     * @throws LicenseException
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Isomers Plugin Group", licenseEnvironment);
    }

}
