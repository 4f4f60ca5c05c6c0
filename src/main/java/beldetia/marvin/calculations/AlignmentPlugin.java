/*
 * Calculator plugin that aligns the fragments of one input molecule in 3D and reports the shape
 * Tanimoto of the result. The input is cleaned to 3D if needed and split into fragments; a
 * fragment with any selected atom is held rigid. With the MCS setting and exactly two fragments an
 * MMPAlignment pairs them; otherwise a general Alignment takes every fragment. The field result
 * holds the input after setInputMolecule and is replaced by the aligned molecule after a
 * successful run, so setInputMolecule must precede each run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.MMPAlignment;
import beldetia.marvin.alignment.MMPAlignmentProperties;
import beldetia.marvin.alignment.MMPAlignmentResult;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Properties;

/**
 * <P>
 * Shape alignment plugin: aligns the fragments of the input molecule in 3D.
 * <P>
 * Accuracy levels: fast, normal, accurate.
 */
public final class AlignmentPlugin extends CalculatorPlugin {
    public static final int STEP_DEFAULT = 2000;

    /**
     * Holds the input molecule before run and the aligned fragments afterwards; run also cleans it
     * in place when it is not 3D.
     */
    private Molecule result;
    /**
     * Reset to empty at the start of each run and set to the exception message when alignment
     * fails.
     */
    private String error;
    /**
     * Ring flexibility limits passed to the general alignment only; the two-fragment MCS path does
     * not use them.
     */
    private int rotBondCount = 8, size = 8;
    private AlignmentAccuracyMode acc = AlignmentAccuracyMode.ACCURATE;
    private MProgressMonitor progressMonitor;
    /**
     * Selects the alignment method; the MCS value is what routes a two-fragment input to
     * MMPAlignment in run.
     */
    private AlignmentProperties props = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS;
    /**
     * Shape Tanimoto of the last successful run; keeps the previous value when a run fails.
     */
    private double volumeTanimoto = 0;
    private int conformerCount = 4;
    /**
     * Similarity threshold handed to MMPAlignmentProperties on the two-fragment path.
     */
    private final double mcsSimilarity = 0.3;

    /** {@inheritDoc} */
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    public String getProductName() {
        return "3D Alignment";
    }

    public Object[] getResultTypes() {
        return new Object[]{"Alignment"};
    }

    protected void setInputMolecule(final Molecule mol) throws PluginException {
        result = mol;
    }

    /** {@inheritDoc} */
    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    public String getWarningMessage() {
        return error;
    }

    public Molecule getResultMolecule() throws PluginException {
        return result;
    }

    public void setAccuracyMode(AlignmentAccuracyMode acc) throws PluginException {
        this.acc = acc;
    }

    /**
     * <P>
     * Set the ring flexibility parameters.
     *
     * @param size           max size of flexible rings
     * @param rotBondCount   rotatable bond count for flexible rings
     */
    public void setRingFlexibility(int size, int rotBondCount) {
        this.rotBondCount = rotBondCount;
        this.size = size;
    }

    /**
     * Has no effect; the argument is ignored.
     */
    @Deprecated
    public void setMinimumCommonSize(int mcsSize) throws PluginException {
        // empty
    }

    public void setParameters(Properties params) throws PluginException {
        // Defaults to "cxn" and is compared case-insensitively; an unrecognized name leaves the
        // current method unchanged, and "phr" selects the same properties as "cxn".
        String method = params.getProperty("calctype", "cxn").toLowerCase();
        if (method.equals("cxn")) {
            props = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE;
        } else if (method.equals("mcs")) {
            props = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS;
        } else if (method.equals("phr")) {
            props = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE;
        }
        // Both "confcount" and "mode" must be present as integer strings, since Integer.parseInt
        // throws NumberFormatException for null or non-numeric text.
        conformerCount = Integer.parseInt((String)params.get("confcount"));
        // Only 0, 1 and 2 map to FAST, NORMAL and ACCURATE; any other number keeps the previous
        // accuracy.
        int mode = Integer.parseInt((String)params.get("mode"));
        if (mode == 0) {
            acc = AlignmentAccuracyMode.FAST;
        } else if (mode == 1) {
            acc = AlignmentAccuracyMode.NORMAL;
        } else if (mode == 2) {
            acc = AlignmentAccuracyMode.ACCURATE;
        }
    }

    public boolean run() throws PluginException {
        checkLicense();
        error = "";
        if (result.getDim() != 3) { // clean to 3D before alignment
            Cleaner.clean(result, 3, "");
        }
        Molecule[] mg = MolGeom.breakMol(result);
        // Bit i is set when fragment i has at least one selected atom; the inner loop stops at the
        // first selected atom so a later unselected atom cannot clear the bit.
        BitSet rigid = new BitSet();
        for (int i = 0; i < mg.length; i++) {
            for (int j = 0; j < mg[i].getAtomCount(); j++) {
                rigid.set(i, mg[i].getAtom(j).isSelected());
                if (rigid.get(i)) {
                    break;
                }
            }
        }
        if (props == AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS && mg.length == 2) {
            // call mcs class when 2 molecules
            Molecule ref = mg[0];
            Molecule toAlign = mg[1];
            // Puts a rigid fragment in the reference slot, e.g. with fragment 0 free and fragment
            // 1 selected, fragment 1 becomes the reference.
            if (!rigid.get(0) && rigid.get(1)) {
                ref = mg[1];
                toAlign = mg[0];
            }
            AlignmentProperties.FlexibilityMode flex = AlignmentProperties.FlexibilityMode.KEEP_BOTH_FLEXIBLE;
            // Rigid count 2 keeps both fixed, 1 keeps the (now first) rigid reference fixed and
            // the other flexible, and 0 leaves both flexible.
            if (rigid.cardinality() == 2) {
                flex = AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID;
            }
            if (rigid.cardinality() == 1) {
                flex = AlignmentProperties.FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA;
            }
            MMPAlignmentProperties mmpp = new MMPAlignmentProperties(flex, acc, mcsSimilarity);
            MMPAlignment mmp = new MMPAlignment(ref, toAlign, mmpp);
            // Any exception from the MCS alignment is turned into a warning message and a false
            // result rather than propagated.
            try {
                MMPAlignmentResult res = mmp.calculate();
                result = res.toMolecule();
                volumeTanimoto = res.getShapeTanimoto();
                return true;
            } catch (Exception e) {
                error = e.getMessage();
                return false;
            }
        } else {
            Alignment shape = new Alignment(props);
            shape.setFlexibleRingRotatableBondCount(rotBondCount);
            shape.setFlexibleRingSize(size);
            shape.setLicenseEnvironment(licenseEnvironment);
            shape.setMode(acc);
            shape.setConformerCount(conformerCount);
            if (progressMonitor != null) {
                shape.setProgressMonitor(progressMonitor);
            }
            try {
                // The first fragment may move only when it is flexible, so a rigid first fragment
                // serves as the fixed frame; every later fragment may always be translated and
                // rotated.
                boolean flexible = !rigid.get(0);
                boolean translateRotate = flexible;
                shape.addMolecule(mg[0], flexible, translateRotate);
                for (int i = 1; i < mg.length; i++) {
                    flexible = !rigid.get(i);
                    translateRotate = true;
                    shape.addMolecule(mg[i], flexible, translateRotate);
                }
                // Adds constraints from user atom mappings after all fragments are added, before
                // alignment runs.
                shape.addConstraintsFromUserMappedAtoms();
                shape.align();
                result = shape.getAlignedMoleculesAsFragments();
                volumeTanimoto = shape.tanimoto();
                return true;
            } catch (AlignmentException e) {
                error = e.getMessage();
                return false;
            }
        }
    }

    public double getVolumeTanimoto() {
        return volumeTanimoto;
    }

    /** {@inheritDoc} */
    public void standardize(Molecule mol) {
        // Ungroups S-groups on the given molecule before calculation.
        mol.ungroupSgroups();
    }
}
