package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.ICSConverter;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateTools;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.CancellerImpl;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper for the MolecularDynamics module to provide a proper interface for
 * the outside world.
 * 
 */
public class MD implements StructureStream {

    private Molecule m = null;

    private MolecularDynamics mDyn = null;

    private MDSettings settings = null;

    private UserSettings userSettings = null;

    private MDSettingsPanel settingsPanel = null;

    private InternalCoordinateSystem ics = null;

    private String qOut = null;

    private String qInp = null;

    private long count = 0;

    private long maxStep = 0;

    private Canceller canceller = null;

    private int verbose = 0;

    private final MolExporter me = null;


    /**
     * 
     * @param m Molecule
     * 
     *            the molecule to pre-condition to the MolecularDynamics module
     *            so that the module has all the information it needs for it to
     *            calculate the potential energy and the components of the
     *            Newtonian mechanics equations ready.
     * @throws MDException
     */
    public MD(Molecule m) throws MDException {
        // Null or empty input leaves mDyn null; a molecule given later through setMolecule
        // triggers init.
        if (m == null || m.isEmpty()) {
            return;
        }
        this.m = m;
        init();
    }


    /**
     * 
     * @param settings MDSettings
     * 
     *            the settings for the Newtonian mechanics part of the system.
     * @param m Molecule
     * 
     *            the molecule to pre-condition to the MolecularDynamics module
     *            so that the module has all the information it needs for it to
     *            calculate the potential energy and the components of the
     *            Newtonian mechanics equations ready.
     * @throws MDException
     */
    public MD(MDSettings settings, Molecule m) throws MDException {
        if (m == null || m.isEmpty()) {
            return;
        }
        this.m = m;
        this.settings = settings;
        init();
    }


    /**
     * Creates and prepares the molecular dynamics module with the default
     * settings.
     * 
     * @throws MDException
     *             when the initialization fails to finish successfully.
     */
    public MD() throws MDException {
        init();
    }


    /**
     * @param settings MDSettings
     * 
     *            the settings for the Newtonian mechanics part of the system.
     * @throws MDException
     *             when the module is unable to finish the initialization
     *             successfully.
     */
    public MD(MDSettings settings) throws MDException {
        this.settings = settings;
        init();
    }


    private void init() throws MDException {
        if (settings == null) {
            settings = new MDSettings(); // default settings
        }

        // initializing classes
        if (mDyn == null && m != null && !m.isEmpty()) {
            // Always true here, so the no-molecule branch below never runs from this block.
            if (m != null) {
                try {
                    mDyn = new MolecularDynamics(settings, m);
                } catch (Exception e) {
                    // First failure sets the failed-init flag and retries once; a failure while
                    // the flag is already set retries with internal-coordinate cooling off. A
                    // second failure marks the canceller so hasNext returns false, then rethrows.
                    if (!settings.isFailedInit()) {
                        // retry once with the failed-init flag set
                        settings.setFailedInit(true);
                        try {
                            mDyn = new MolecularDynamics(settings, m);
                        } catch (MDException e2) {
                            System.err
                                    .println("Exception cought in init and assumption about degrees of freedom may failed.");
                            e2.printStackTrace();
                            if (canceller == null) {
                                canceller = new CancellerImpl(true);
                            }
                            canceller.set();
                            throw e2;
                        }
                    } else {
                        // retry without cooling the internal coordinates
                        settings.setCoolInternals(false);
                        try {
                            mDyn = new MolecularDynamics(settings, m);
                        } catch (MDException e2) {
                            System.err
                                    .println("Exception cought in init and assumption about degrees of freedom may failed.");
                            e2.printStackTrace();
                            if (canceller == null) {
                                canceller = new CancellerImpl(true);
                            }
                            canceller.set();
                            throw e2;
                        }
                    }
                }
            } else {
                mDyn = new MolecularDynamics(settings); // if there is no molecule
            }
            if (settingsPanel == null && isVisible()) {
            }
            // Resistance is switched off on every successful init, overriding any value in the
            // caller's settings.
            settings.setResistance(false);
            // A step limit of 0 means no limit and becomes Long.MAX_VALUE, so a limit set before
            // init is kept.
            if (getMaxStep() == 0) {
                setMaxStep(Long.MAX_VALUE);
            }
            mDyn.setVerbose(getVerbose());
        }
    }


    /**
     * Interface for the console method to have a standardized way to close the
     * resources even when they are set up poorly.
     * 
     */
    public void exit() {
        if (settingsPanel != null) {
            settingsPanel.exit();
        }
    }


    /**
     * Interface implementation. Determines the visibility of the settings
     * dialog.
     * 
     * @return boolean true if settings dialog is visible.
     */
    public boolean isVisible() {
        if (settingsPanel != null) {
            return (settingsPanel.isVisible());
        }
        return false;
    }


    /**
     * @return maxStep
     */
    public long getMaxStep() {
        return maxStep;
    }

    /**
     * Sets the number of steps after which the simulation should terminate.
     * 
     * @param maxStep the maximal number of steps. By default it is 0, which
     *            is replaced by Long.MAX_VALUE on initialization.
     */
    public void setMaxStep(long maxStep) {
        this.maxStep = maxStep;
    }

    public void setCanceller(Canceller c) {
        this.canceller = c;
    }


    /**
     * Interface implementation. Used as an assignment method when the molecule
     * is changed.
     * 
     * @param m Molecule
     *            the molecule structure to perform the molecular dynamics on.
     */
    public void setMolecule(Molecule m) {
        this.m = m;
        try {
            // While mDyn is null the new molecule goes through init; after that it only replaces
            // the input of the existing module.
            if (mDyn == null) {
                init();
            } else {
                mDyn.setInputMolecule(m);
            }
        } catch (MDException e) {
            System.err.println(e.getMessage());
            // A failed init cancels the run, so hasNext returns false and the stream stops.
            if (canceller == null) {
                canceller = new CancellerImpl(true);
            }
            canceller.set();
        }
    }


    /**
     * Only sets the visibility of the settings panel that was properly
     * initialized.
     * 
     */
    public void setVisible(boolean e) {
        if (settingsPanel != null) {
            settingsPanel.setVisible(e);
        }
    }


    /**
     * Part of the StructureStream interface. Determines whether the simulation
     * loop has met it's ending conditions (either the number of trials or an
     * external ending trigger was reached) or not.
     * 
     * @return boolean
     *         
     */
    public boolean hasNext() {
        if (canceller != null && canceller.isCancelled()) {
            return false;
        } else if (count > maxStep) {
            return false;
        }
        if (!(m == null || m.isEmpty())) {
            return true;
        }
        return false;
    }


    /**
     * Performs one integration step of the molecular dynamics and returns the
     * resulting structure, or null if the step failed.
     *
     */
    public Molecule next() {
        try {
            // Calling this before a molecule is set throws a NullPointerException because mDyn is
            // still null.
            Molecule retVal = mDyn.NextStep();
            count++;
            return retVal;
        } catch (MDException e) {
            e.printStackTrace();
            if (canceller == null) {
                canceller = new CancellerImpl(true);
            }
            canceller.set();
        }
        return null;
    }


    /**
     * StructureStream interface implementation. Because the MD is continuous
     * the results are not in the memory. All data should be gathered when the
     * main loop iterates if required.
     * 
     */
    public void remove() {
        // Dropping the molecule makes hasNext return false, which ends the stream.
        m = null;
    }


    public void run() {

    }


    /**
     * Command line entry point running a simulation and writing the
     * trajectory.
     * 
     * @param args
     *            A valid molfile.
     * @throws MDException
     */
    public static void main(String[] args) throws MDException {

        double[] velocities = null;
        int degreesOfFreedom = 0;

        if (args.length == 0) {
            System.err.println("No input file given.");
            System.exit(1);
        }
        MD md = null;
        MDSettings mds = new MDSettings();

        Molecule m = null;
        try {
            MolImporter mi = new MolImporter(args[0]);
            // Built without a molecule so command-line options can set fields before setMolecule
            // starts the dynamics.
            md = new MD((Molecule) null);
            // A file that cannot be read, or holds no molecule, ends the program.
            m = mi.read();
            if (m == null) {
                throw new IOException("No molecule in " + args[0]);
            }
        } catch (IOException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(1);
        } catch (MDException e) {
            e.printStackTrace();
            return;
        }
        FileOutputStream outFile = null;

        // Thermostat 0 and cooling on are defaults; the -ts and -nc options can override them.
        mds.setThermostat(0);

        mds.setCoolInternals(true);

        int atomIndex1 = -1;
        int atomIndex2 = -1;
        double kineticEnergy = Double.NaN;

        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-count")) {
                int nc = Integer.parseInt(args[i + 1]);
                // The step limit goes to md directly, while most other options go to mds, which
                // only reaches md at the assignment after the loop.
                md.setMaxStep(nc);
                i += 1;
            }
            if (arg.equalsIgnoreCase("-T")) {
                double T = Double.parseDouble(args[i + 1]);
                i += 1;
                mds.setTemperature(T);
            }
            if (arg.equalsIgnoreCase("-se")) {
                double se = Double.parseDouble(args[i + 1]);
                i += 1;

                mds.setStarting_kineticEnergy(se);
            }
            if (arg.equalsIgnoreCase("-o")) {
                try {
                    outFile = new FileOutputStream(args[i + 1]);
                    i += 1;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    System.exit(6);
                }
            }
            if (arg.equalsIgnoreCase("-nc")) {
                mds.setCoolInternals(false);
            }
            if (arg.equalsIgnoreCase("-ff")) {
                mds.setForceFieldType(MDSettings.ForceFieldType.getFromString(args[i + 1]));
                i += 1;
            }
            if (arg.equals("-v")) {
                md.setVerbose(4);
            }

            // -wq and -rq read a file name but do not skip it, so the name is also checked as an
            // option.
            if (arg.equalsIgnoreCase("-wq")) {
                md.qOut = args[i + 1];
            }
            if (arg.equalsIgnoreCase("-rq")) {
                md.qInp = args[i + 1];
            }
            if (arg.equalsIgnoreCase("-rqv")) {
                String velocityFile = args[i + 1];
                // for internal coordinate velocities we need the
                // internal coordinate system
                InternalCoordinateSystem velocityICS = ICSConverter
                        .readICS(velocityFile, m);
                // and we need the internal momenta vector
                double[] qVelocities = ICSConverter
                        .readICSVelocities(velocityFile);
                // we check if we could correctly read the file
                System.err.println("initial internal momentum:"
                        + Arrays.toString(qVelocities));
                System.err.println("ics for momentum:" + velocityICS.toString());
                // we need to get the cartesians from the
                // internal momenta
                velocities = getCartesianVelocities(velocityICS, qVelocities);
                degreesOfFreedom = qVelocities.length;
            }

            if (arg.equalsIgnoreCase("-ss")) {
                try {

                    atomIndex1 = Integer.parseInt(args[i + 1]);
                    atomIndex2 = Integer.parseInt(args[i + 2]);
                    kineticEnergy = Double.parseDouble(args[i + 3]);
                    i += 3;
                } catch (ArrayIndexOutOfBoundsException aaoe) {
                    System.err
                            .println("Must declare two integers and a double after -ss option:\n"
                                    + "-ss firstAtomIndex secondAtomIndex kineticEnegry");
                } catch (NumberFormatException nfe) {
                    System.err
                            .println("Must declare two integers and a double after -ss option:\n"
                                    + "-ss firstAtomIndex secondAtomIndex kineticEnegry");
                }

            }
            if (arg.equalsIgnoreCase("-cl")) {
                // set the command line for the gaussian
                m.setProperty("Gaussian_commandline", args[i + 1]);
                i += 1;
            }
            // The thermostat number is read without skipping it in the loop, like -wq and -rq.
            if (arg.equalsIgnoreCase("-ts")) {
                // set thermostat type.
                int TS = Integer.parseInt(args[i + 1]);
                mds.setThermostat(TS);
            }

        }
        if (velocities == null) {
            velocities =
                    calculateInitialVelocities(m, atomIndex1, atomIndex2,
                            kineticEnergy);
        }

        // The settings must be replaced before setMolecule, which runs init and builds the
        // dynamics from them.
        md.settings = mds;
        // The internal coordinate system is read here and again after setMolecule, because setIcs
        // passes it to mDyn only when mDyn exists.
        if (md.qInp != null) {
            md.setIcs(ICSConverter.readICS(md.qInp, m));
        }
        Molecule actual = null;

        MolExporter me = null;

        try {
            if (outFile == null) {
                outFile = new FileOutputStream("trajectory.sdf");
            }

            me = new MolExporter(outFile, "sdf");

            md.setMolecule(m);
            if (md.qInp != null) {
                md.setIcs(ICSConverter.readICS(md.qInp, md.m));
            }
            // The energy scaling runs only when no -ss pair was given; with -ss the temperature
            // scaling below is used instead.
            if (velocities != null && atomIndex1 < 0) {
                // scale to starting kinetic energy
                double oKinE = getKineticEnergy(m, velocities);
                double kinE = mds.getStarting_kineticEnergy();
                // Scales velocities so their kinetic energy matches the requested start energy; if
                // the given velocities sum to zero energy, sc becomes infinite or NaN.
                double sc = Math.sqrt(kinE / oKinE);
                md.mDyn.setVelocities(JLinAlg.VectScale(velocities, sc));
            }
            if (atomIndex1 > -1) {
                if (JLinAlg.VLength(velocities) < 1e-8) {
                }
                // scaleVelocities changes the array in place, so the same array is then handed to
                // mDyn.
                md.scaleVelocities(velocities, degreesOfFreedom,
                        mds.getTemperature());
                ErrPrint.errPrint("setting initial velocities:", velocities);
                md.mDyn.setVelocities(velocities);
            }
            if (md.getIcs() != null && md.qOut != null) {
                ICSConverter.write(md.getIcs(), md.qOut);
            }
            int currentcount = 0;
            while (md.hasNext()) {
                actual = md.next();
                if (actual == null) {
                    break;
                }
                if (md.getVerbose() > 0) {
                    actual.setProperty("MD_label", md.getLabel());
                    System.err.println(md.getLabel());
                }
                me.write(actual);
                System.err.print('.');
                currentcount++;
                // Stops at exactly maxStep written frames, one fewer than hasNext alone would
                // allow.
                if (currentcount == md.getMaxStep() && md.getMaxStep() != 0) {
                    break;
                }
            }
            me.close();
        } catch (MolExportException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.err.println("Simulation completed.");
        System.exit(0);

    }


    private static double[] calculateInitialVelocities(Molecule m,
            int atomIndex1, int atomIndex2, double kineticEnergy) {
        // No -ss option given; returning null lets main fall back to scaling by starting kinetic
        // energy instead.
        if (atomIndex1 < 0) {
            return null;
        }
        double[] velocities = new double[m.getAtomCount() * 3];
        double scaledKineticEnergy = kineticEnergy;
        if (atomIndex1 > -1) {
            // collect the fragments containing the two atoms
            SelectionMolecule[] frags = m.findFrags();
            int[] atomIndexes1 = null;
            int[] atomIndexes2 = null;
            double mass1 = 0;
            double mass2 = 0;
            MolAtom atom1 = m.getAtom(atomIndex1);
            MolAtom atom2 = m.getAtom(atomIndex2);
            for (int i = 0; i < frags.length; i++) {
                if (frags[i].contains(atom1)) {
                    atomIndexes1 = new int[frags[i].getAtomCount()];
                    for (int j = 0; j < atomIndexes1.length; j++) {
                        MolAtom atom = frags[i].getAtom(j);
                        atomIndexes1[j] = m.indexOf(atom);
                        mass1 += atom.getMass();
                    }
                }
                if (frags[i].contains(atom2)) {
                    atomIndexes2 = new int[frags[i].getAtomCount()];
                    for (int j = 0; j < atomIndexes2.length; j++) {
                        MolAtom atom = frags[i].getAtom(j);
                        atomIndexes2[j] = m.indexOf(atom);
                        mass2 += atom.getMass();
                    }
                }
            }

            // If either atom belongs to no fragment, both index arrays can be null and compare
            // equal, which also raises this error.
            if (Arrays.equals(atomIndexes1, atomIndexes2)) {
                throw new IllegalArgumentException(
                        "The atoms "
                                + atomIndex1
                                + " and "
                                + atomIndex2
                                + " are in the same fragment."
                                + " Initial velocities inside one fragment is not supported yet.");
            }
            // Reduced mass form: mass1 + mass1²/mass2 equals mass1·(mass1+mass2)/mass2, so the
            // shared kinetic energy E = ½·m1·v1² + ½·m2·v2² with v2 = (m1/m2)·v1 gives v1 =
            // sqrt(2E/massFactor).
            double massFactor = mass1 + mass1 * mass1 / mass2;
            // sqrt(8·E·f)/(2·f) simplifies to sqrt(2E/f); e.g. m1 = m2 = 12 gives f = 24 and E =
            // 12 gives speed1 = 1.
            double speed1 =
                    Math.sqrt(8.0 * scaledKineticEnergy * massFactor)
                            / (2.0 * massFactor);
            // Momentum balance: m1·v1 = m2·v2, so the two fragments move apart with zero total
            // momentum.
            double speed2 = (mass1 / mass2) * speed1;
            double[] speedV = new double[3];
            speedV[0] = atom1.getX() - atom2.getX();
            speedV[1] = atom1.getY() - atom2.getY();
            speedV[2] = atom1.getZ() - atom2.getZ();
            double vLength = JLinAlg.VLength(speedV);
            // Fragment 1 moves along atom2 minus atom1 and fragment 2 along atom1 minus atom2; if
            // the two atoms share a position, vLength is zero and the components become NaN or
            // infinite.
            double[] speedV1 = JLinAlg.VectScale(speedV, -(speed1 / vLength));
            double[] speedV2 = JLinAlg.VectScale(speedV, speed2 / vLength);

            System.err.println("1:");
            for (int i : atomIndexes1) {
                System.err.print("  " + i);
                velocities[3 * i] = speedV1[0];
                velocities[3 * i + 1] = speedV1[1];
                velocities[3 * i + 2] = speedV1[2];
            }
            System.err.println();
            System.err.println("2:");
            for (int i : atomIndexes2) {
                System.err.print("  " + i);
                velocities[3 * i] = speedV2[0];
                velocities[3 * i + 1] = speedV2[1];
                velocities[3 * i + 2] = speedV2[2];
            }
            System.err.println();

            ErrPrint.errPrint("1:", atomIndexes1);
            ErrPrint.errPrint("2:", atomIndexes2);
        }
        return velocities;
    }


    /**
     * StructureStream interface implementation. Passes the user settings on to
     * the settings dialog if there is one.
     * 
     * @param u
     *            userSettings
     */
    public void setUserSettings(UserSettings u) {
        userSettings = u;
        if (settingsPanel != null) {
            settingsPanel.setUserSettings(u);
        }
    }


    /**
     * Step status message.
     * 
     * @return String
     *         
     */
    public String getLabel() {
        String label = "";
        if (mDyn != null) {
            label += "t (fs): ";
            label += nDigit(mDyn.getElapsedTime(), 8, 2);
            label += " T: ";
            label += nDigit(mDyn.getLastTemperature(), 5, 0);
            label += " Ek: ";
            label += nDigit(mDyn.getLastKineticEnergy(), 8, 3);
            label += " Ep: ";
            label += nDigit(mDyn.getLastPotentialEnergy(), 8, 3);
            label += " E: ";
            label += nDigit(mDyn.getLastTotalEnergy(), 8, 3);
        }
        return label;
    }


    /**
     * 
     * Converts a double value into a string, rounded to the requested number
     * of digits after the decimal point. The digits before the decimal point
     * are left unchanged.
     * 
     * The result is left-padded with spaces up to the requested length to
     * align the text.
     * 
     * @param value
     *            double to convert into a string.
     * @param len
     *            the requeste length of the string.
     * @param n
     *            number of digits.
     * @return the calculated string.
     */
    public String nDigit(double value, int len, int n) {
        int nDig = 1;
        for (int i = 0; i < n; i++) {
            nDig *= 10;
        }
        String nD = "";
        // nDig is 10ⁿ and stays positive for small n; e.g. value 3.14159 with n = 2 gives 314 /
        // 100 = "3.14", padded on the left to len.
        if (nDig > 0) {
            double aNDig = Math.round(value * nDig);
            nD = Double.toString(aNDig / nDig);
        } else {
            // n = 0 still goes through the branch above and prints a trailing ".0", e.g. 300.0 for
            // the temperature.
            nD = Integer.toString((int) Math.round(value));
        }

        while (nD.length() < len) {
            nD = " " + nD;
        }
        return nD;
    }


    public void setDebugLevel(int i, String logFile) {
        if (mDyn == null) {
            try {
                init();
            } catch (MDException e) {
                e.printStackTrace();
                // mDyn is always null here, so a failed init returns without setting the debug
                // level.
                if (mDyn == null) {
                    return;
                }
            }
            if (mDyn == null) {
                return;
            }
        }
        mDyn.setDebugLevel(i, logFile);
    }


    /**
     * @return the canceller
     */
    public Canceller getCanceller() {
        return canceller;
    }


    /**
     * @return the count
     */
    public long getCount() {
        return count;
    }


    /**
     * @return the verbose level
     */
    public int getVerbose() {
        return verbose;
    }


    /**
     * @param verbose the verbose level to set
     */
    public void setVerbose(int verbose) {
        this.verbose = verbose;
        if (mDyn != null) {
            mDyn.setVerbose(getVerbose());
        }
    }


    public static double getKineticEnergy(Molecule m, double[] atomvelo) {
        double kinenergy = 0;
        int atomcount = m.getAtomCount();

        for (int i = 0; i < atomcount; i++) {
            double v2 = 0;
            for (int j = 0; j < 3; j++) {
                v2 +=
                        atomvelo[i * 3 + j] * atomvelo[i * 3 + j];
            }
            kinenergy += m.getAtom(i).getMass() * v2 / 2.0;
        }
        // Divides by 0.00041868 to express the mass·v²/2 sum in the kcal-based unit the settings
        // use; the velocity array must hold three entries per atom in atom order.
        kinenergy /= 0.00041868; // convert from kcal to Joul *10^-26
        return kinenergy;
    }


    /**
     * @return the ics
     */
    public InternalCoordinateSystem getIcs() {
        // Takes the internal coordinate system from the dynamics on first use and keeps it
        // afterwards, even if mDyn later changes its own.
        if (ics == null && mDyn != null) {
            ics = mDyn.getIcs();
        }
        return ics;
    }


    /**
     * @param ics the ics to set
     */
    public void setIcs(InternalCoordinateSystem ics) {
        // The given system is stored locally too, so getIcs returns it even when no dynamics
        // exists yet.
        if (mDyn != null) {
            mDyn.setIcs(ics);
        }
        this.ics = ics;
    }


    public static double[] getCartesianVelocities(
            InternalCoordinateSystem ics, double[] qI) {
        // get the molecule
        Molecule m = ics.getM();
        // get the cartesian coordinate holder vector
        double[] velocities = new double[m.getAtomCount() * 3];
        // gather the masses
        double[] masses = new double[m.getAtomCount()];
        for (int i = 0; i < masses.length; i++) {
            masses[i] = m.getAtom(i).getMass();

        }
        // scale the b matrix with the squareroots of the mass matrix
        ics.setMasses(masses);
        ics.setMassWeighted(true);
        InternalCoordinate.BMatrixLine[] bMat = ics.getBMatrix();
        // multiply transpose of mass scaled b-matrix by q
        velocities = InternalCoordinateTools.bTMul(bMat, qI, velocities);

        // divide by mass of each atom individually
        for (int i = 0; i < masses.length; i++) {
            for (int j = 0; j < 3; j++) {
                int ij = i * 3 + j;
                velocities[ij] /= masses[i];
            }
        }
        return velocities;
    }


    public void scaleVelocities(double[] newvelocities, int degreesOfFreedom,
            double goalTemperature) {
        // Current temperature is measured against the given degrees of freedom, which stay 0
        // unless -rqv set them.
        double newtemp = new OldThermostat(settings, m).getRealTemperature(
                newvelocities, degreesOfFreedom);
        double targetTemperature = goalTemperature;
        // here scaling
        double scalingFactor = 1;
        // With scalingFactor 1 this is sqrt(target/current); e.g. 300 K current and 1200 K target
        // gives scale 2, since temperature grows with the square of velocity.
        double scale =
                (Math.sqrt(targetTemperature / (newtemp))
                        - 1) * scalingFactor + 1; // here we take into
                                                        // account the scaling
                                                        // ratio
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Temperature of the molecule: "
                    + newtemp + "K");
            Debug.debugstream.println("Target temperature: "
                    + targetTemperature + "K");
            Debug.debugstream.println("Scaling: " + scale);
        }
        System.err.println("Temperature of the molecule: "
                + newtemp + "K");
        System.err.println("Target temperature: "
                + targetTemperature + "K");
        System.err.println("Scaling: " + scale);

        for (int i = 0; i < newvelocities.length; i++) {
            newvelocities[i] = newvelocities[i] * scale;
        }
    }


}
