/*
 * Filters a stream of molecular conformers down to distinct, low-energy ones. The run loop pulls
 * conformers from a StructureStream and, when a reference molecule is set, requires each one to
 * have the reference's connection table. It then passes each one to add. Add removes explicit
 * hydrogens and aligns the candidate against stored conformers through a ConformationOverlay, or
 * through a quaternion fit in raw mode. It can also force-field optimize the candidate, and it
 * stores a tagged clone when the candidate is a new lowest energy, or when it is unmatched and
 * inside the energy window. setMolecule runs init, which builds the connection table, the
 * graph-invariant groups and the search setup that later steps compare against. Both places that
 * grow the stored list synchronize on it.
 */
package beldetia.marvin.modelling.struc;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Accepts and stores unique conformations in a stream of conformers
 */
public class ConformationMatch implements Runnable {

    /**
     * Default value of match limit for matching
     * overlapped conformers
     */
    public static final double DEFAULT_MATCH_LIMIT = 0.5;

    /**
     * Alignment RMS threshold: a candidate whose best RMS to a compared conformer is below it
     * counts as a duplicate. It is also passed to the substructure search as its geometry
     * tolerance.
     */
    private double matchLimit = DEFAULT_MATCH_LIMIT;

    /**
     * Reference molecule; each streamed conformer must reproduce its atom count and connection
     * table.
     */
    private Molecule mol = null;

    /**
     * Built in init: an atom keeps its own index when its graph invariant is unique, and gets -1
     * when other atoms share that invariant.
     */
    private int[] frozenmatch = null;

    private StructureStream strSource = null;

    private Substructure3DSearch sss = new Substructure3DSearch();

    /**
     * Accepted conformers in acceptance order; both places that append to it synchronize on the
     * vector itself.
     */
    private Vector<Molecule> conformations = new Vector<Molecule>();

    /**
     * Graph invariants of the reference atoms, filled by init; atoms with equal values are grouped
     * together.
     */
    private int[] grinv = null;

    /**
     * Reference connection table from init; run compares every conformer's table against it entry
     * by entry.
     */
    private int[][] cTab = null;

    /**
     * When true, reaching the step limit can extend the limit instead of ending the run.
     */
    private boolean automatic = false;

    private ForceField ff = null;

    private String energyPropertyKey = null;

    /**
     * Conformers processed before run must decide whether to stop or extend; init turns 0 into
     * Integer.MAX_VALUE outside automatic mode.
     */
    private int countLimit = 1000;

    /**
     * Amount added to countLimit on an extension; it doubles each time run enters its finishing
     * phase.
     */
    private int countDelta = countLimit;

    /**
     * Set after an extension granted with no new acceptances; hitting the limit again in that
     * state ends the run.
     */
    private boolean finish = false;

    /**
     * Margin above lowestEnergy within which an unmatched conformer is still stored; an infinite
     * value disables the cut.
     */
    private double energyWindow = 5.0;

    /**
     * Conformers taken from the stream so far; each stored conformer records it as its step count.
     */
    private int count = 0;

    /**
     * Lowest energy among accepted conformers; seeded from the candidate's energy when count is 0.
     */
    private double lowestEnergy = 0.0;
    
    private double startingEnergy = 0.0;

    /**
     * Identity atom pairing for the quaternion fit, built once from the first compared candidate's
     * hydrogen-stripped atom count.
     */
    private int[][] matchlist = null;

    /**
     * Overlay whose query is the last accepted conformer; add aligns each candidate to it as the
     * target.
     */
    private ConformationOverlay co = null;

    private JQuatFit qfit = null;

    /**
     * Index in conformations up to which getRemainingConformations has already returned entries.
     */
    private int takenConformations = 0;

    private boolean setCount = true;

    /**
     * Acceptances since the step limit was last extended; a nonzero value lets automatic mode keep
     * going.
     */
    private int ccounter = 0;

    /**
     * When true, add geometry-optimizes each candidate with a force field before using its energy.
     */
    private boolean opt = false;

    /**
     * Raw mode skips the symmetry and search setup in init and the overlay alignment. Add then
     * compares each candidate only with the last stored conformer, using a quaternion fit, and
     * skips the energy window for unmatched ones.
     */
    private boolean raw = false;

    /**
     * Set by the constructor when a molecule is given. When true, init allows a null or empty
     * molecule, and add computes energy only through optimization or an initialized force field.
     */
    private boolean hasConformations = false;

    private SimpleCanceller canceller = null;


    private boolean debugTrajectory = true;

    private String trajectoryName = "Trajectory";

    private boolean rawTrajectory = false;

    /**
     * Opened lazily in run when verboseLevel exceeds 1, to dump each streamed conformer.
     */
    private MolExporter trajExporter = null;

    /**
     * Force field used by the latest optimization in add; getEnergy prefers it when it is set.
     */
    private ForceField off = null;

    /**
     * Optimizer created on the first optimized add and then reused.
     */
    private GradientOptimization o = null;

    /**
     * Storage cap; run and add stop accepting once the list size exceeds it.
     */
    private int maxNumberOfConformations = Integer.MAX_VALUE;

    private int speedLevel = 0;

    private int verboseLevel = 0;

    /**
     * Debug exporter opened by run; add writes each candidate to it before optimizing.
     */
    private MolExporter de = null;

    /**
     * Start time in milliseconds; stored conformers get elapsed time since it as their TimeStamp.
     */
    private long startTime = 0;

    /**
     * Hydrogen-stripped atom count of the latest candidate, used only to print diagnostics.
     */
    private int nAtSave = 0;

    /* ------------------------------------------------------------------------------------------------------------------
     * CONSTRUCTORS & INITIALIZERS
     * ------------------------------------------------------------------------------------------------------------------
     */

    public ConformationMatch(StructureStream strSource, Molecule mol) throws InvalidAlgorithmParameterException {
        this.strSource = strSource;
        // The molecule becomes the reference, and init runs before hasConformations is set, so
        // init still rejects an empty molecule here.
        if (mol != null) {
            this.setMolecule(mol);
            setHasConformations(true);
        }
        startTime = System.currentTimeMillis();
    }

    private void init() throws InvalidAlgorithmParameterException {
        // Without existing conformations a non-empty reference is required; raw mode needs nothing
        // beyond this check.
        if (!hasConformations) {
            if (mol == null || mol.isEmpty()) {
                throw new InvalidAlgorithmParameterException("ConformationMatch cannot run with null or empty molecule.");
            }
        }

        if (isRaw()) {
            return;
        }

        // Group atom indices by graph invariant. For example, invariants {7,3,7} give 7→[0,2] and
        // 3→[1].
        grinv = new int[mol.getAtomCount()];
        cTab = mol.getCtab();
        mol.getGrinv(grinv, 2);

        int[] tmpatoms = null;
        HashMap multi = new HashMap();
        BitSet multiAtoms = new BitSet();

        for (int i = 0; i < this.grinv.length; i++) {
            int[] atoms = (int[]) multi.get(this.grinv[i]);
            if (atoms != null) {
                // The group grows by one, with i appended after the copied members, so each group
                // keeps ascending indices.
                tmpatoms = new int[atoms.length + 1];
                tmpatoms[atoms.length] = i;
                for (int j = 0; j < tmpatoms.length - 1; j++) {
                    tmpatoms[j] = atoms[j];
                }
                multi.put(this.grinv[i], tmpatoms);
            }
            else {
                tmpatoms = new int[1];

                tmpatoms[0] = i;
                multi.put(this.grinv[i], tmpatoms);
            }
        }

        // Mark every atom whose invariant group has more than one member; in the example, atoms 0
        // and 2 are marked.
        for (int i = 0; i < this.grinv.length; i++) {
            int[] atoms = (int[]) multi.get(this.grinv[i]);

            if (atoms != null)
                if (atoms.length > 1)
                    multiAtoms.set(i);
        }

        this.frozenmatch = new int[mol.getAtomCount()];

        int k = 0;

        // Marked atoms get -1 and the rest keep their index, so the example gives {-1,1,-1}.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (multiAtoms.get(i)) {
                this.frozenmatch[i] = -1;
            }
            else {
                this.frozenmatch[i] = i;
            }
        }

        if (!isRaw()) {
            sss.setTarget(mol);
            sss.setFrozenMatch(this.frozenmatch);
            sss.setIgnoreGeometryMatching(false, this.getMatchLimit());
            sss.setIgnoreExactMatching(false);
        }
        ccounter = 0;
        // Outside automatic mode, a zero step limit means no limit.
        if (!automatic) {
            if (countLimit == 0) {
                setCountLimit(Integer.MAX_VALUE);
            }
        }
    }


    /* ------------------------------------------------------------------------------------------------------------------
     * METHODS 
     * ------------------------------------------------------------------------------------------------------------------
     */

    public void run() {
        strSource.setMolecule(mol);
        Molecule qmol = null;

        // Initializes the shared force field on the reference, so that add's
        // initialized-force-field branch can evaluate energies.
        if (ff != null) {
            ff.init(mol);
        }

        try {
            // If opening fails, the error is printed and de stays null; add checks for null before
            // writing.
            de = new MolExporter("debug.sdf", "sdf");
        } catch (MolExportException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Shows the stream and then polls every 10 ms until it is hidden, so processing starts
        // only after that display closes.
        strSource.setVisible(true);

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (strSource.isVisible()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (strSource.hasNext()) {
            // Cancellation is checked before each conformer and closes the stream before
            // returning.
            if (getCanceller() != null) {
                if (getCanceller().isCancelled()) {
                    System.err.println("Cancel.");
                    strSource.exit();
                    return;
                }
            }
            // Automatic example with limit 1000 and delta 1000: at count 1000 with ccounter 3, the
            // limit becomes 2000. At 2000 with ccounter 0, finish is set, the limit becomes 3000
            // and delta becomes 2000. At 3000 with ccounter still 0 the run ends, while an
            // acceptance in between extends the limit again and clears finish. Each extension also
            // takes one conformer from the stream and passes it to setMolecule.
            if (count >= countLimit) {
                if (automatic && setCount && ccounter > 0) {
                    setCountLimit(count + countDelta);
                    finish = false;
                    ccounter = 0;
                    strSource.setMolecule(strSource.next());
                }
                else {
                    if (finish || !automatic) {
                        if (automatic) {
                        }
                        strSource.exit();
                        return;
                    }
                    else {
                        finish = true;
                        setCountLimit(count + countDelta);
                        countDelta = countDelta * 2;
                        strSource.setMolecule(strSource.next());
                    }
                }
            }
            qmol = strSource.next();
            // Trajectory dump happens only in raw mode or without preset conformations, and only
            // when verboseLevel exceeds 1.
            if (isRaw() || (debugTrajectory && !hasConformations())) {

                if (verboseLevel > 1) {

                    if (trajExporter == null) {
                        try {
                            trajExporter = new MolExporter("debugTrajctory.sdf", "sdf");
                        } catch (MolExportException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (trajExporter != null) {
                            trajExporter.write(qmol);
                        }
                    } catch (MolExportException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A conformer with a different atom count or connection table aborts the run with an
            // exception instead of being skipped.
            if (mol != null) {
                if (qmol.getAtomCount() == mol.getAtomCount()) {
                    int[] qgrinv = new int[qmol.getAtomCount()];
                    int[][] qCTab = qmol.getCtab();
                    qmol.getGrinv(qgrinv, 2);

                    int shft = 0;
                    for (int i = 0; i < qCTab.length; i++) {
                        for (int j = 0; j < qCTab[i].length; j++) {
                            if (qCTab[i][j] != cTab[i][j]) {
                                throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule. Ctab mismatch error.");
                            }
                        }
                    }

                }
                else {
                    throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
                }
            }

            // After an accepted conformer outside raw mode, a fresh overlay takes its
            // hydrogen-stripped clone as query, so the next add aligns candidates against it.
            if (add(qmol)) {
                if (!isRaw()) {
                    co = new ConformationOverlay();
                    if (co.getMol() == null) {
                        Molecule dHQMol = qmol.clone();
                        Hydrogenize.convertExplicitHToImplicit(dHQMol);
                        co.setMol(dHQMol);
                    }
                    double[][] qc = new double[co.getMol().getAtomCount()][3];
                    co.getAtomicCoordinates(co.getMol(), qc);
                    co.setQueryCoordinates(qc);

                }

                ccounter++;
            }
            // The run stops once the stored list grows past the cap.
            synchronized (conformations) {
                if (conformations.size() > maxNumberOfConformations) {
                    strSource.exit();
                    return;
                }
            }
            // Counts every streamed conformer, accepted or not.
            count++;
        }

        strSource.exit();


    }

    public double getEnergy(Molecule m) {
        double energy = 0.0;
        ForceField eFF = null;

        eFF = getFf();

        // A stored property wins when a key is set and the molecule carries it; otherwise a force
        // field is evaluated.
        if (getEnergyPropertyKey() == null || (String) m.getPropertyObject(getEnergyPropertyKey()) == null) {
            if (eFF == null) {
                throw new UnsupportedOperationException("No way to get the energy of the conformation in ConformationMatch, set the proper property key or forcefield.");
            }
            else {

                //if we initialized the off previously just use that
                if (off != null)
                    eFF = off;

                // The force field's current coordinates are saved and replaced by the molecule's
                // flattened coordinates for one energy call, then written back.
                if (!eFF.isInit())
                    eFF.init(m);

                double[] save = getMolCoordinates(eFF.getMoleculeWithLastUsedCoordinates());

                eFF.setCrd(getCoords(m));
                eFF.setVariables(getCoords(m));
                energy = eFF.getEnergy();

                eFF.setCrd(save);
                eFF.setVariables(save);

                // Recorded under the fixed key Conformation_Energy, independent of
                // energyPropertyKey.
                m.setProperty("Conformation_Energy", Double.toString(energy));
            }
        }
        else {
            // Double.parseDouble throws NumberFormatException when the property text is not
            // numeric.
            energy = Double.parseDouble((String) m.getPropertyObject(getEnergyPropertyKey()));
        }

        return energy;
    }

    public boolean add(Molecule qmol) {

        // Past the cap, candidates are refused without any alignment.
        if (conformations.size() > maxNumberOfConformations) {
            return false;
        }

        boolean found = false;
        boolean clone = true;
        double energy = 0.0;

        //remove explicit hydrogens before comparing
        Molecule dHMol = qmol.cloneMolecule();
        Hydrogenize.convertExplicitHToImplicit(dHMol, 32767);

        double[][] coord = new double[dHMol.getAtomCount()][3];
        nAtSave = dHMol.getAtomCount();

        // A candidate with no heavy atoms left after stripping is printed to stderr.
        if (nAtSave == 0) {
            nAtSave = dHMol.getAtomCount();
            System.err.println("Original molecule is:");
            System.err.println(dHMol.toFormat("sdf"));
        }

        // Candidate coordinates are read through the overlay, one row of three values per atom.
        co.getAtomicCoordinates(dHMol, coord);

        int size = 0;
        synchronized (conformations) {
            if (conformations == null) {
                conformations = new Vector<Molecule>();
            }
            size = conformations.size();
        }

        //the first time add it automatically
        if (size > 0) {

            //identity atom mapping, built once
            if (matchlist == null) {
                // Sized from this candidate; the raw-mode size check compares later coordinate
                // arrays against this length.
                matchlist = new int[2][dHMol.getAtomCount()];

                for (int i = 0; i < matchlist[0].length; i++) {
                    matchlist[0][i] = i;
                    matchlist[1][i] = i;
                }
            }

            // Starting at infinity, the candidate passes the match test when no alignment sets
            // dev.
            double dev = Double.POSITIVE_INFINITY;
            double[][] rCoord = null;

            // Raw mode fits the candidate onto a hydrogen-stripped clone of the most recently
            // stored conformer.
            if (raw && conformations.size() > 0) {
                qfit = new JQuatFit(coord);
                Molecule rMol = conformations.lastElement().cloneMolecule();
                Hydrogenize.convertExplicitHToImplicit(rMol, 32767);

                rCoord = ConformerEquivalenceUtils.getMolCoordinates(rMol);

                // Both coordinate sets must match the pairing length, otherwise the call throws.
                if (rCoord.length != matchlist[0].length || coord.length != matchlist[0].length) {
                    System.err.println("Size mismatch.");
                    throw new javax.help.UnsupportedOperationException("Size mismatch.");
                }

                dev = qfit.quatfit(rCoord, matchlist);

                if (rMol.getAtomCount() != nAtSave || coord.length != nAtSave) {
                    System.err.println("Molecule has changed:");
                    System.err.println(dHMol.toFormat("sdf"));
                }
            }

            if (dHMol.getAtomCount() != nAtSave || coord.length != nAtSave) {
                System.err.println("Molecule has changed:");
                System.err.println(dHMol.toFormat("sdf"));
            }

            // Outside raw mode, the candidate becomes the overlay target against the last accepted
            // conformer. A NaN RMS fails the comparison below, so the candidate is not rejected
            // here.
            if (!isRaw()) {
                co.setTargetCoordinates(coord);
                dev = co.getBestRMS();

                if (Double.isNaN(dev)) {
                    System.err.println("Alignement failed due to NaN.");
                }
            }

            // With the default limit 0.5, a deviation of 0.3 drops the candidate and 0.7 lets it
            // continue.
            if (dev < this.getMatchLimit()) {
                return false;
            }
        }

        //optimize
        off = null;
        double[] saveVariables = null;

        if (isOpt()) {
            try {
                // Without a configured force field, a new MMFF94 is built on the candidate. A
                // configured one is initialized on first use and loaded with a copy of the
                // candidate's coordinates, which is kept for restoring later.
                off = getFf();

                if (off == null) {
                    System.err.println("Forcefield is not set in ConformationMatch.");
                    off = new MMFF94();
                    off.init(qmol);
                    off.setCrd(getMolCoordinates(qmol));
                }
                else {
                    if (!off.isInit()) {
                        off.init(qmol);
                    }

                    saveVariables = JLinAlg.VectCopy(getMolCoordinates(qmol));

                    off.setCrd(getMolCoordinates(qmol));

                    off.setVariables(getMolCoordinates(qmol));
                }

                if (o == null) {
                    o = new GradientOptimization(off);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {

                o.setVerboseLevel(getVerboseLevel());
                // Optimization converges when the gradient RMS falls below 0.00001.
                o.setGradientRMSLimit(0.00001);

                try {
                    if (de != null) {
                        de.write(qmol);
                    }
                } catch (MolExportException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A failed optimization drops the candidate, except that failure before anything
                // is stored aborts with an exception.
                if (!o.run()) {
                    synchronized (conformations) {
                        if (conformations.size() == 0) {
                            throw new UnsupportedOperationException("Initial optimization failed.");
                        }
                    }
                    return false;
                }
                else {
                    if (getEnergyPropertyKey() == null) {
                        setEnergyPropertyKey("ForceField_Energy");
                    }
                    qmol.setProperty(getEnergyPropertyKey(), Double.toString(off.getEnergy()));
                }
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
                return false;
            }

            // The optimized geometry replaces the candidate for all later steps.
            qmol = off.getMoleculeWithLastUsedCoordinates();

            if (getEnergyPropertyKey() == null) {
                setEnergyPropertyKey("ForceField_Energy");
            }

            energy = off.getEnergy();
            qmol.setProperty(getEnergyPropertyKey(), Double.toString(energy));

            // Puts the pre-optimization candidate coordinates back into the configured force
            // field.
            if (saveVariables != null)
                off.setCrd(saveVariables);

            clone = true;

        }
        else if (getFf() != null && getFf().isInit()) {
            // An initialized force field gives the energy at the candidate's own geometry without
            // optimizing.
            getFf().setCrd(getMolCoordinates(qmol));
            energy = getFf().getEnergy();
        }
        else {
            // Without preset conformations, energy comes from getEnergy, meaning a stored property
            // or a force-field evaluation.
            if (!hasConformations()) {
                energy = getEnergy(qmol);
            }
        }
        
        // A candidate more than 0.0001 below the lowest energy is stored at once, skipping the
        // duplicate scan. With lowest -10.0, an energy of -10.00005 falls through, while -10.001
        // is stored with Reason set.
        if (energy < this.getLowestEnergy()-0.0001) {
            Molecule amol = qmol.cloneMolecule();
            amol.setProperty("Reason", "Lowest energy");
            amol.setProperty("Step count", Integer.toString(count));
            long time = System.currentTimeMillis() - startTime;
            amol.setProperty("TimeStamp", " " + time);


            if (this.getEnergyPropertyKey() == null) this.setEnergyPropertyKey("ForceField_Energy");
            amol.setProperty(this.getEnergyPropertyKey(), Double.toString(energy));
            
            synchronized (conformations) {
                conformations.addElement(amol);
            }
            this.setLowestEnergy(energy);
            return true;
        }


        // With stored conformers, and with optimization on or speed level below 1, the candidate
        // is compared with every stored conformer, newest first, until one is within the limit.
        if (size > 0 && (isOpt() || getSpeedLevel() < 1) && !isRaw()) {

            if (qmol == mol || clone) {
                clone = true;
            }

            // Stripped again because optimization may have moved the coordinates used in the
            // earlier check.
            dHMol = qmol.cloneMolecule();
            Hydrogenize.convertExplicitHToImplicit(dHMol, 32767);
            double[][] c = new double[dHMol.getAtomCount()][3];

            co.getAtomicCoordinates(dHMol, c);

            co.setQueryCoordinates(c);

            double rmsd = 0.0;
            found = false;
            double[][] mtcoords = null;
            int nConf = conformations.size();

            for (int i = nConf - 1; i >= 0; i--) {

                dHMol = conformations.elementAt(i).cloneMolecule();
                Hydrogenize.convertExplicitHToImplicit(dHMol, 32767);
                co.getAtomicCoordinates(dHMol, c);
                co.setTargetCoordinates(c);
                rmsd = co.getBestRMS();
                // The comparison here is inclusive, so an RMS exactly equal to the limit counts as
                // a match.
                found = found || (rmsd <= this.getMatchLimit());
                if (found) {
                    int res[] = co.getBestMatch();
                    int orig[] = new int[qmol.getAtomCount()];
                    for (int j = 0; j < orig.length; j++) {
                        orig[j] = j;
                    }
                    int[][] matches = new int[2][];
                    matches[1] = orig;
                    matches[0] = res;
                }

                if (found) {
                    break;
                }
            }
        }

        // A matched candidate is rejected.
        if (found) {
            return !found;
        }

        // The first streamed conformer seeds both the lowest and the starting energy.
        if (count == 0) {
            this.setLowestEnergy(energy);
            this.setStartingEnergy(energy);
        }

        // With lowest -10 and window 5, an energy of -6 is stored and -4 is rejected; raw mode
        // stores an unmatched candidate regardless.
        if ((!found && (Double.isInfinite(energyWindow) || (energy < lowestEnergy + energyWindow))) || isRaw()) {
            if (getVerboseLevel() > 1) {
            }

            if (conformations.size() > maxNumberOfConformations) {
                return false;
            }

            if (getEnergyPropertyKey() == null) {
                setEnergyPropertyKey("ForceField_Energy");
            }

            // Stored as a clone tagged with step count, elapsed time and energy.
            Molecule amol = qmol.cloneMolecule();
            amol.setProperty("Step count", Integer.toString(count));
            long time = System.currentTimeMillis() - startTime;
            amol.setProperty("TimeStamp", " " + time);

            amol.setProperty(getEnergyPropertyKey(), Double.toString(energy));
            synchronized (conformations) {
                conformations.addElement(amol);
            }

            if (energy < this.getLowestEnergy()) {
                this.setLowestEnergy(energy);
            }

            // Each acceptance guarantees at least countDelta more steps. For example, at count
            // 1500 with delta 1000 and limit 2000, the limit becomes 2500.
            if (this.automatic) {
                if (count + countDelta > countLimit) {
                    setCountLimit(count + countDelta);
                    setCount = true;

                    //set counter to zero after setting
                    ccounter = 0;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Flattens per-atom rows into x, y, z triples; two atoms give [x0,y0,z0,x1,y1,z1].
     */
    private double[] getCoords(Molecule mol) {
        double[][] coord = ConformerEquivalenceUtils.getMolCoordinates(mol);
        double[] crd = new double[coord.length * 3];
        for (int i = 0; i < coord.length; i++) {
            crd[3 * i] = coord[i][0];
            crd[3 * i + 1] = coord[i][1];
            crd[3 * i + 2] = coord[i][2];
        }
        return crd;
    }

    public Molecule[] getConformations() {
        // If the list grows after sizing, Vector.toArray allocates a larger array instead.
        Molecule[] confs = new Molecule[getConformationCount()];
        return conformations.toArray(confs);
    }

    /**
     * Returns entries added since the previous call and advances the marker; with 5 stored and 2
     * taken, it returns elements 2 to 4 and the marker becomes 5.
     */
    public Molecule[] getRemainingConformations() {
        Molecule[] confs = null;
        synchronized (conformations) {
            confs = new Molecule[conformations.size() - takenConformations];

            for (int i = 0; i < confs.length; i++) {
                confs[i] = conformations.elementAt(i + takenConformations);
            }

            takenConformations = conformations.size();
        }
        return confs;
    }

    public int getConformationCount() {
        synchronized (conformations) {
            if (conformations == null) {
                return 0;
            }
            else {
                return conformations.size();
            }

        }
    }

    public void setMatchLimit(double matchLimit) {
        // Keeps the substructure search tolerance equal to the overlay limit.
        this.matchLimit = matchLimit;
        this.sss.setIgnoreGeometryMatching(false, matchLimit);
    }

    public double getMatchLimit() {
        return matchLimit;
    }

    public void setMolecule(Molecule mol) throws InvalidAlgorithmParameterException {
        this.mol = mol;
        // Reruns init, so every derived table follows the new reference.
        this.init();
    }

    public Molecule getMol() {
        return mol;
    }

    public void setStrSource(StructureStream strSource) throws InvalidAlgorithmParameterException {
        this.strSource = strSource;
        // Also reruns init, which requires a non-empty molecule unless hasConformations is set.
        this.init();
    }

    public StructureStream getStrSource() {
        return strSource;
    }

    public void setAutomatic(boolean automata) {
        this.automatic = automata;
    }

    public boolean isAutomatic() {
        return this.automatic;
    }

    public ForceField getFf() {
        return ff;
    }

    public void setFf(ForceField ff) {
        this.ff = ff;
    }

    public String getEnergyPropertyKey() {
        return energyPropertyKey;
    }

    public void setEnergyPropertyKey(String eneergyPropertyKey) {
        energyPropertyKey = eneergyPropertyKey;
    }

    public int getCountLimit() {
        return countLimit;
    }

    public void setCountLimit(int countLimit) {
        this.countLimit = countLimit;
    }

    public void setCountLimit(long countLimit) {
        this.countLimit = Math.round(countLimit);
    }

    public double getEnergyWindow() {
        return energyWindow;
    }

    public void setEnergyWindow(double energyWindow) {
        this.energyWindow = energyWindow;
    }

    public void setConformations(Vector<Molecule> conformations) {
        // The given vector also becomes the monitor that later synchronized accesses lock.
        this.conformations = conformations;
    }

    public void setLowestEnergy(double lowestEnergy) {
        this.lowestEnergy = lowestEnergy;
    }

    public double getLowestEnergy() {
        return lowestEnergy;
    }

    public void setOpt(boolean opt) {
        this.opt = opt;
    }

    public boolean isOpt() {
        return opt;
    }

    public void setHasConformations(boolean hasConformations) {
        this.hasConformations = hasConformations;
    }

    public boolean hasConformations() {
        return hasConformations;
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    public SimpleCanceller getCanceller() {
        return canceller;
    }

    public static double[] getMolCoordinates(Molecule m)
    {
        // Same flat x, y, z layout as getCoords, read directly from each MolAtom.
        double[] coord = new double[3*m.getAtomCount()];
        for (int i = 0; i<m.getAtomCount();i++) {
            MolAtom a = m.getAtom(i);
            int ij = 3*i;
            coord[ij] = a.getX();
            ij++;
            coord[ij] = a.getY();
            ij++;
            coord[ij] = a.getZ();
        }

        return coord;
    }

    public static void setMolCoordinates(double[] coord, Molecule m)
    {        
        // Inverse of getMolCoordinates; the array must hold at least three values per atom.
        for (int i = 0; i<m.getAtomCount();i++) {
            MolAtom a = m.getAtom(i);
            int ij = 3*i;
            a.setX(coord[ij]);
            ij++;
            a.setY(coord[ij]);
            ij++;
            a.setZ(coord[ij]);
        }        
    }

    public void setMaxNumberOfConformations(int maxNumberOfConformations) {
        this.maxNumberOfConformations = maxNumberOfConformations;
    }

    public int getMaxNumberOfConformations() {
        return maxNumberOfConformations;
    }

    public void setSpeedLevel(int speedLevel) {
        this.speedLevel = speedLevel;
    }

    public int getSpeedLevel() {
        return speedLevel;
    }

    public boolean isRaw() {
        return raw;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    public String getTrajectoryName() {
        return trajectoryName;
    }

    public void setTrajectoryName(String trajectoryName) {
        this.trajectoryName = trajectoryName;
    }

    public int getVerboseLevel() {
        return verboseLevel;
    }

    public void setVerboseLevel(int verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

	/**
	 * Energy of the first streamed conformer, set by add when count is 0.
	 */
	public double getStartingEnergy() {
		return startingEnergy;
	}

	public void setStartingEnergy(double startingEnergy) {
		this.startingEnergy = startingEnergy;
	}
}
