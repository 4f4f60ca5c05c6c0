package com.beldetia.calculations.stereoisomers;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;
import com.google.common.math.IntMath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collection of Stereoisomer for the given compound.
 */
@Beta
public class StereoisomerEnumeration extends AbstractIterator<Molecule> {

    private static final Log LOG = LogFactory.getLog(StereoisomerEnumeration.class);

    private final StereoisomerIterator it;
    private final StereoisomerSettings settings;

    /**
     * Iterator internal storage for stereoisomers
     */
    private ArrayList<Molecule> stereoisomers = null;

    /**
     * Create a new stereoisomer iterator with settings.
     *
     * @param input The compound molecule
     * @param settings The stereoisomer settings
     * @param licenseEnvironment The license environment passed to the underlying iterator
     */
    public StereoisomerEnumeration(final Molecule input, final StereoisomerSettings settings, final String licenseEnvironment) {
        this.settings = settings;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Input molecule: " + StereoisomerIterator.toFormat(input, "cxsmiles:u"));
            LOG.debug("Settings: " + this.settings);
        }

        // With both protections on, the unknown filter keeps only undefined centers of all kinds,
        // including axial and atrop ones that the single filters would otherwise return.
        if (this.settings.protectTetrahedralStereo() && this.settings.protectDoubleBondStereo()) {
            it = new StereoisomerIterator(input, this.settings.stereoisomerTypes(), StereoFilters.unknownStereoFilter(), licenseEnvironment);
        } else {
            if (this.settings.protectTetrahedralStereo()) {
                this.it = new StereoisomerIterator(input, this.settings.stereoisomerTypes(), StereoFilters.protectKnownTetrahedralFilter(), licenseEnvironment);
            } else if (this.settings.protectDoubleBondStereo()) {
                this.it = new StereoisomerIterator(input, this.settings.stereoisomerTypes(), StereoFilters.protectKnownDoubleBondFilter(), licenseEnvironment);
            } else {
                // With no protection this constructor passes no filter.
                this.it = new StereoisomerIterator(input, this.settings.stereoisomerTypes(), licenseEnvironment);
            }
        }
    }

    /**
     * Create a new stereoisomer iterator with settings.
     *
     * @param input The compound molecule
     * @param settings The stereoisomer settings
     */
    public StereoisomerEnumeration(final Molecule input, final StereoisomerSettings settings) {
        this(input, settings, "");
    }

    /**
     * Create a new stereoisomer iterator with default settings.
     *
     * @param input The compound molecule
     */
    public StereoisomerEnumeration(final Molecule input) {
        // Default settings always use the iterator without a filter and an empty license
        // environment.
        this.settings = StereoisomerSettings.create();
        this.it = new StereoisomerIterator(input, this.settings.stereoisomerTypes(), "");
    }

    /**
     * Method for accessing the number of iterated stereoisomers.
     *
     * @return Number of iterated stereoisomers.
     */
    public int getStereoisomerCount() {
        if (stereoisomers == null) {
            // The first call drains this iterator into the cache, so any molecules already taken
            // with next() are missing from the list.
            stereoisomers = Lists.newArrayList(this);
        }
        return stereoisomers.size();
    }

    /**
     * Method for accessing the collection of iterated stereoisomers.
     *
     * @return The collection of stereoismers represented as List
     */
    public List<Molecule> getStereoisomers() {
        if (stereoisomers == null) {
            stereoisomers = Lists.newArrayList(this);
        }
        return stereoisomers;
    }

    /**
     * Method for accessing the estimated number of stereoisomers.
     *
     * @return 2^n where n is the number of modifiable stereo centers; the number of
     * enumerated stereoisomers may differ from it.
     */
    public int getEstimatedStereoisomerCount() {
        // An upper bound of 2^n; IntMath.pow wraps silently if n is 31 or more.
        return IntMath.pow(2, it.getModifiableStereoCenters().size());
    }

    public void setLicenseEnvironment(String licenseEnv) {
        it.setLicenseEnvironment(licenseEnv);
    }

    private int count = 0;

    @Override
    protected Molecule computeNext() {
        final Optional<Integer> max = settings.maxStereoisomerCount();
        // The limit counts only accepted molecules, so molecules rejected by the 3D check do not
        // use it up.
        while (it.hasNext() && (!max.isPresent() || count < max.get())) {
            final Molecule molecule = it.next();
            if (!settings.verify3d()) {
                ++count;
                return molecule;
            }

            final Molecule clonedMolecule = molecule.clone();
            // The 3D clean works on a copy, so the 0D molecule can still be returned when 3D
            // output is off.
            final boolean cleanResult = Cleaner.clean(clonedMolecule, 3, "S{fine}E");
            String energyProp = MPropHandler.convertToString(clonedMolecule.properties(), "Energy");

            // accepted only if the 3D clean succeeded and the energy does not mark a failure
            if (cleanResult && !energyProp.equalsIgnoreCase("CLEAN3D_FAILED")) {
                ++count;
                return (settings.outputIn3d() ? clonedMolecule : molecule);
            }
        }
        return endOfData();
    }
}
