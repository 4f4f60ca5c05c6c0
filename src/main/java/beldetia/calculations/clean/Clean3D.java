package beldetia.calculations.clean;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.Clean3DIface;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * 3D cleaning of one structure: the option string (see {@link
 * beldetia.marvin.modelling.CleanArgs#getDefaultHelpMessage()}) is read into {@link CleanSettings},
 * the 3D model is built by the structure builder of {@link Cleaner} (unless [c] says otherwise)
 * and refined with MMFF94 (where the molecule has MMFF94 parameters; required with [o]{1}), and
 * accepted only if no two atoms more than two bonds apart come closer than {@link #OPT_CP_MINMET}. The clean status (and, under [diaginfo], the diagnostic
 * properties) is stored on the molecule.
 */
public class Clean3D implements Clean3DIface {

    /** Return state of a successful clean. */
    public static final int STATE_OK = 0;
    /** Return state when no acceptable 3D structure was built. */
    public static final int STATE_FAILED = 2;
    /** Return state when the time limit or the progress monitor stopped the clean. */
    public static final int STATE_ABORTED = 3;

    /** The smallest distance (in Angstroms) accepted between atoms more than two bonds apart. */
    public static double OPT_CP_MINMET = 0.5;

    /** Distances and coordinate differences below this are taken as zero. */
    public static double OPT_CP_EPS = 1.0e-6;

    /**
     * Stop torsion placement after the first processed torsion: a low level switch of the
     * fragment placing builder, shown in the option help. The structure builder used here places
     * all torsions in one pass and does not read it.
     */
    public static boolean OPT_CP_ONETORSION = false;

    /** The number of non-bonded (van der Waals) atom pairs checked, summed over all cleans. */
    public static long OPT_counter_dreidingvdwcount = 0;

    /** The help of the 3D clean options (molconvert -H3D). */
    @Override
    public String getHelpMessage() {
        return CleanArgs.getDefaultHelpMessage();
    }

    /**
     * Cleans the molecule in place in 3D.
     *
     * @param mol the molecule; its coordinates are replaced on success
     * @param opts the Clean3D option string, may be empty or null
     * @param pmon progress monitor, or null
     * @return {@link #STATE_OK}, {@link #STATE_FAILED} or {@link #STATE_ABORTED}
     */
    public int optimization3D(Molecule mol, String opts, MProgressMonitor pmon) {
        CleanSettings settings = new CleanSettings(mol, pmon);
        settings.tokenizeOptions(opts);
        int state = clean(mol, settings);
        // The stored status uses 1 for success in place of STATE_OK (0); failure and abort are
        // stored as 2 and 3.
        settings.storeProperties(state == STATE_OK ? 1 : state);
        settings.closeProgress();
        return state;
    }

    /**
     * Hydrogens are made explicit first, so the built model and the distance check include them.
     */
    private int clean(Molecule mol, CleanSettings settings) {
        if (settings.isOptionPrehydrogenizeGiven()) {
            Hydrogenize.convertImplicitHToExplicit(mol);
        }
        // [c]{2} keeps the coordinates as they are; [c]{..}{1} keeps those of 3D input
        boolean build = settings.getOptionCleanerToUse() != CleanSettings.CLEANER_TO_USE_NOCLEAN
                && !(settings.getOptionCleanForce() == CleanSettings.FORCE_CLEAN_NON3DONLY && mol.getDim() == 3);
        // Reads as (build && !Cleaner.clean(...)) || dim != 3, so a skipped build on input that is
        // not 3D also fails, for example [c]{2} on a 2D molecule.
        if (build && !Cleaner.clean(mol, 3, null) || mol.getDim() != 3) {
            return STATE_FAILED;
        }
        SimpleCanceller canceller = settings.getCanceller();
        if (cancelled(canceller)) {
            return STATE_ABORTED;
        }
        // the built model is refined with the force field; [o]{1} makes the refinement required
        if (build || settings.isOptimizeResultsRequired()) {
            // Without [o]{1} a failed refinement is ignored, and the built coordinates go on to
            // the distance check.
            if (!minimize(mol, settings.getOptLimitFinaloptValue(), canceller) && settings.isOptimizeResultsRequired()) {
                return STATE_FAILED;
            }
            if (cancelled(canceller)) {
                return STATE_ABORTED;
            }
        }
        // The distance check runs even when nothing was built or refined.
        return proximityCheck(mol) ? STATE_OK : STATE_FAILED;
    }

    private static boolean cancelled(SimpleCanceller c) {
        return c != null && c.isCancelled();
    }

    /**
     * MMFF94 minimization of a copy with explicit hydrogens; the coordinates of the molecule's
     * own atoms are taken back from it. False if the molecule has no MMFF94 parameters or the
     * optimizer fails; the coordinates are then kept.
     */
    private static boolean minimize(Molecule mol, double rmsLimit, SimpleCanceller canceller) {
        // Works on a copy, so the hydrogens added for the force field never reach the caller's
        // molecule.
        Molecule h = mol.cloneMolecule();
        Hydrogenize.convertImplicitHToExplicit(h);
        MMFF94 ff = new MMFF94();
        if (!ff.init(h)) {
            return false;
        }
        ff.setCanceller(canceller);
        try {
            ff.optimize(rmsLimit);
        } catch (GradientOptimization.GradientOptimizationException e) {
            // Returning here leaves mol unchanged, because coordinates are copied back only below.
            return false;
        }
        Molecule opt = ff.getMoleculeWithLastUsedCoordinates();
        // Atoms are paired by index; atoms of the copy past mol.getAtomCount() are not copied
        // back.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = opt.getAtom(i);
            mol.getAtom(i).setXYZ(a.getX(), a.getY(), a.getZ());
        }
        return true;
    }

    /**
     * Checks every pair of atoms more than two bonds apart (the van der Waals pairs of the force
     * field) against {@link #OPT_CP_MINMET}; also fails on coordinates that are not numbers.
     */
    static boolean proximityCheck(Molecule mol) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            // A NaN in any coordinate makes the sum NaN, so one test covers all three.
            if (Double.isNaN(a.getX() + a.getY() + a.getZ())) {
                return false;
            }
        }
        boolean ok = true;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            for (int j = i + 1; j < n; j++) {
                MolAtom b = mol.getAtom(j);
                if (withinTwoBonds(a, b)) {
                    continue;
                }
                // Static and never reset here, so it sums over every call.
                OPT_counter_dreidingvdwcount++;
                double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The second test still rejects coinciding atoms if OPT_CP_MINMET is set below
                // OPT_CP_EPS.
                if (d < OPT_CP_MINMET || d < OPT_CP_EPS) {
                    // There is no early return, so the remaining pairs are still checked and
                    // counted.
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * True when b is a neighbour of a, or a neighbour of one of a's neighbours (the 1-2 and 1-3
     * pairs).
     */
    private static boolean withinTwoBonds(MolAtom a, MolAtom b) {
        for (int k = 0; k < a.getLigandCount(); k++) {
            MolAtom l = a.getLigand(k);
            if (l == b || l.getBondTo(b) != null) {
                return true;
            }
        }
        return false;
    }
}
