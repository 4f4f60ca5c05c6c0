/*
 * Measures how much a set of molecule conformations differ, either from each other or from a query
 * molecule, by using ConformationOverlay to superimpose their coordinate arrays. main reads the
 * flags, loads every structure through MoleculeLoader into a vector, and optionally reads a query,
 * then calls one of the two getDiversity overloads. Without a query, overlay metrics for each pair
 * fill the lower triangle of a matrix, and its eigenvalues are returned. With a query, each
 * conformer's best-fit RMSD to the query is returned. With -o the query is first minimized with
 * MMFF94 so conformers can also be compared to that relaxed form, and -d prints one row per
 * conformer from its stored properties.
 */
package beldetia.marvin.modelling.struc;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

public class Diversity
{

    private ConformationOverlay co = null;
    /**
     * main keeps the -n, -d and -o flags on its own instance, because the diversity methods are
     * static.
     */
    private boolean numbered = false;
    private boolean detailed = false;
    private boolean optimize = false;
    private int confCount = 0;
    /**
     * Printed, together with idxMaxTestDiff, at the end of the summary line for the optimized
     * query.
     */
    public static double maxTestDiff = 0.0;
    public static int idxMaxTestDiff = -1;



    public static void main(String[] args)
    {

        Diversity d = new Diversity();
        MolImporter qmi = null;

        if (args.length < 1) {
            System.err.println("Usage:");
            System.err.println("diversity [-q referencemolecule_file] filename(s)");
            System.exit(1);
        }

        Vector<String> argV = new Vector<String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // -q takes the next argument as the query file name; if -q is last, args[i] throws
            // inside the try, the trace is printed and the loop ends.
            if (arg.equals("-q")) {
                try {
                    i++;
                    qmi = new MolImporter(args[i]);
                    System.err.println("Query molecule(s) will be read from " + args[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (arg.equals("-n")) {
                d.numbered = true;
            } else if (arg.equals("-o")) {
                d.optimize = true;
            } else if (arg.equals("-d")) {
                d.detailed = true;
            } else {
                argV.addElement(args[i]);
            }
        }
        // Only file names remain, e.g. "-q q.mol -d a.sdf b.sdf" leaves {"a.sdf", "b.sdf"} for the
        // loader.
        args = new String[argV.size()];
        argV.toArray(args);

        MoleculeLoader mL = new MoleculeLoader(args);
        mL.setCyclicMode(false);

        System.err.println("Molecule loader is ready for " + args[0]);
        Vector<Molecule> mVec = new Vector<Molecule>();

        // Every structure from all input files is collected into mVec before any comparison.
        while (mL.hasNext()) {
            mVec.addElement(mL.next());
        }

        Molecule qMol = null, m = null;
        while (mL.hasNext()) {
            m = mL.next();
            if (!MoleculeLoader.sameMolecules(mVec.elementAt(0), m)) {
                try {
                    qMol = qmi.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Molecule[] mols = new Molecule[mVec.size()];
                mVec.toArray(mols);
                d.confCount = mols.length;
                System.err.println("Loading finished for " + mols.length + " molecules.");

                if (null != qmi) {
                    double[] div = getDiversity(qMol, mols);
                    String line = "";
                    if (d.detailed) {
                        for (int i = 0; i < mols.length; i++) {
                            line = "";
                            if (null != mols[i].getProperty("Forcefield energy")) {
                                line += "\t" + (i + 1);
                                line += "\t" + mols[i].getProperty("Forcefield energy");
                                line += "\t" + mols[i].getProperty("TimeStamp");
                                line += "\t" + mols[i].getProperty("Step count");
                                line += "\t" + div[i];
                            }
                            System.err.println(">" + line);
                        }
                    }
                    System.err.println("Closest RMSD is " + JLinAlg.VectMinComponent(div, true));
                } else {
                    ErrPrint.errPrint("Diversity is:", getDiversity(mols));
                }
            } else {
                mVec.addElement(m);
            }
        }

        // Without -q, qmi is null and the call throws a NullPointerException; it is caught, only
        // the message is printed, and the pairwise branch at the end runs.
        try {
            qMol = qmi.read();
        } catch (Exception e) {
            System.err.println("No query molecule is given.");
        }
        Molecule[] mols = new Molecule[mVec.size()];
        mVec.toArray(mols);
        System.err.println("Loading finished for " + mols.length + " molecules.");
        if (null != qmi) {
            // comparison of the conformers with the query molecule
            Molecule qoMol = null;
            MMFF94 ff = null;
            GradientOptimization o = null;
            // The query is cloned before hydrogens are added and aromaticity is set, so MMFF94
            // works on a full-hydrogen copy while qMol keeps its own form for the plain
            // comparison.
            if (d.optimize) {
                qoMol = qMol.cloneMolecule();
                Hydrogenize.convertImplicitHToExplicit(qoMol);
                qoMol.aromatize();
                ff = new MMFF94();
                ff.init(qoMol);
                o = new GradientOptimization(ff);
                o.setGradientRMSLimit(1.0e-6);
            }
            if (d.detailed && d.optimize) {
                o.setVerboseLevel(3);
            }
            try {
                // e0 is the energy of the starting geometry and must be read before run(), so the
                // printed balance, e.g. 120.0 -> 95.5 = -24.5, is the change that optimization
                // made.
                double e0 = 0.0;
                if (null != ff) {
                    e0 = ff.getEnergy();
                }
                // After a failed run only the per-conformer table is turned off; qoMol stays the
                // hydrogenated clone prepared above and is still used for divo.
                if (d.optimize && !o.run()) {
                    System.err.println("Optimization failed, no detailed output.");
                    d.detailed = false;
                } else if (d.optimize) {
                    // The optimized structure is compared with the original query as a one-element
                    // set, to report how far optimization moved it.
                    qoMol = ff.getMoleculeWithLastUsedCoordinates();
                    double energy = ff.getEnergy();

                    Molecule qdMol = qMol.cloneMolecule();
                    Hydrogenize.convertExplicitHToImplicit(qdMol, 0);

                    Molecule[] ms = new Molecule[1];
                    ms[0] = qoMol;
                    double[] dd = getDiversity(qMol, ms);
                    ErrPrint.errPrint("Optimization produced an RMSD of:", dd);

                    System.err.println("Energy balance is: " + e0 + " -> " + energy + " = " + (energy - e0));
                }
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
            }

            // div holds each conformer's RMSD to the query as given, and divo its RMSD to the
            // optimized query; both use the same indexes as mols.
            double[] div = getDiversity(qMol, mols);
            double[] divo = null;

            new Diversity();

            if (d.optimize) {
                divo = getDiversity(qoMol, mols);
            }

            String line = "";
            String epKey = "Forcefield energy";
            // The energy key is taken from the first conformer, trying the spelling with a space
            // and then the one with an underscore; a missing property prints as "null" in the
            // concatenated rows.
            if (mols.length > 0 && null == mols[0].getProperty(epKey)) {
                epKey = "Forcefield_energy";
            }
            if (d.detailed) {
                for (int i = 0; i < mols.length; i++) {
                    line = "";
                    if (i == 0) {
                        epKey = "Forcefield energy";
                        if (null == mols[i].getProperty(epKey)) {
                            epKey = "Forcefield_energy";
                        }
                    }
                    // Columns: 1-based index, energy, timestamp, step count, RMSD to the query,
                    // RMSD to the optimized query with -o, and the stored reason if present.
                    line += "\t" + (i + 1);
                    line += "\t" + mols[i].getProperty(epKey);
                    line += "\t" + mols[i].getProperty("TimeStamp");
                    line += "\t" + mols[i].getProperty("Step count");
                    line += "\t" + div[i];
                    if (d.optimize) {
                        line += "\t" + divo[i];
                    }
                    String reason = mols[i].getProperty("Reason");
                    if (null != reason) {
                        line += "\t" + reason;
                    }
                    System.err.println("div[" + i + "]: " + div[i]);
                    System.err.println(">" + line);
                }
            }

            ErrPrint.errPrint("Diversity is:", div);
            System.err.println("Closest qRMSD is " + JLinAlg.VectMinComponent(div, true));
            // ic is printed 1-based, so it matches the index column of the detailed rows.
            int ic = JLinAlg.VectMinIndex(div.length, div, 0, false);
            line = "";
            line += "\t" + div.length;
            line += "\t" + (ic + 1);
            line += "\t" + mols[ic].getProperty(epKey);

            line += "\t" + mols[ic].getProperty("TimeStamp");
            line += "\t" + mols[ic].getProperty("Step count");
            line += "\t" + div[ic];
            String reason = mols[ic].getProperty("Reason");
            if (null != reason) {
                line += "\t" + reason;
            }
            // The summary goes to standard output with a ==== prefix, while every other message
            // goes to standard error: conformer count, best index, then that conformer's energy,
            // timestamp, step count, RMSD and reason.
            System.out.println("====" + line);
            // ico is only read when -o is set.
            int ico = 0;
            if (d.optimize) {
                ico = JLinAlg.VectMinIndex(divo.length, divo, 0, false);
            }
            line = "";
            if (d.optimize) {
                line += "\t" + (ico + 1);
                line += "\t" + mols[ico].getProperty(epKey);
                line += "\t" + mols[ico].getProperty("TimeStamp");
                line += "\t" + mols[ico].getProperty("Step count");
                line += "\t" + divo[ico];
                reason = mols[ico].getProperty("Reason");
                if (null != reason) {
                    line += "\t" + reason;
                }
                System.out.println("====" + line + " T: " + idxMaxTestDiff + "\t" + maxTestDiff);
            }
        } else {
            // With no query, the eigenvalues of the pairwise metric matrix are printed.
            ErrPrint.errPrint("Diversity is:", getDiversity(mols));
        }

        System.err.println("Molecule loader finished.");

    } //main




    /**
     * Requires at least one molecule; each one loses its explicit hydrogens and is aromatized in
     * place before it is overlaid.
     */
    public static double[] getDiversity(Molecule[] mols)
    {
        double rms;
        double minRMSD = Double.POSITIVE_INFINITY;
        double met;
        int[] minIndx = new int[2], maxIndx = new int[2];
        double maxRMSD = 0.0;
        ConformationOverlay co = new ConformationOverlay();


        // The first molecule is stripped before the arrays are sized, so qc and tc match the
        // heavy-atom count; both arrays are reused for every molecule.
        Hydrogenize.convertExplicitHToImplicit(mols[0], 0);
        double[][] qc = new double[mols[0].getAtomCount()][3];
        double[][] tc = new double[mols[0].getAtomCount()][3];
        BitSet mType = new BitSet();
        mType.set(2);
        mType.set(1);

        JLinAlg.Matrix rmsdM = new JLinAlg.Matrix(mols.length, mols.length, mType);

        // Each molecule i becomes the query and is overlaid on every earlier j < i, so n
        // conformers give n(n-1)/2 overlays, e.g. 4 give 6.
        for (int i = 0; i < mols.length; i++) {
            System.err.println("Processing: " + i + ".");
            // remove explicit hydrogens
            Hydrogenize.convertExplicitHToImplicit(mols[i], 0);
            mols[i].aromatize();
            co.setMol(mols[i]);
            ConformationOverlay.getAtomicCoordinates(mols[i], qc);
            co.setQueryCoordinates(qc);
            for (int j = 0; j < i; j++) {
                System.err.println("Processing " + i + "-" + j);
                ConformationOverlay.getAtomicCoordinates(mols[j], tc);
                co.setTargetCoordinates(tc);
                met = co.getBestMetrid();
                // rms only feeds the tracking of the closest and farthest pair in minIndx and
                // maxIndx; the matrix receives the metric instead.
                rms = co.getBestRMS();
                co.getMatch();
                ErrPrint.errPrint("Match for " + i + " " + j + " is: ", co.getMatch());

                // Only the j < i entry is written for each pair.
                rmsdM.setElement(i, j, met);

                if (rms < minRMSD) {
                    minRMSD = rms;
                    minIndx[0] = i;
                    minIndx[1] = j;
                }
                if (rms > maxRMSD) {
                    maxRMSD = rms;
                    maxIndx[0] = i;
                    maxIndx[1] = j;
                }
            }
        }

        rmsdM.Print("The metrid matrix is:");
        double[] eVal;
        // The result is the aEVa.aVec array that reDiagonalize fills.
        rmsdM.reDiagonalize(0.0);
        eVal = rmsdM.aEVa.aVec;
        return eVal;
    }





    /**
     * Returns each conformer's best-fit RMSD to qmol, in the order of mols; qmol and every
     * conformer are changed in place, losing explicit hydrogens and being aromatized.
     */
    public static double[] getDiversity(Molecule qmol, Molecule[] mols)
    {
        int nh = 32767;
        Hydrogenize.convertExplicitHToImplicit(qmol, nh);
        qmol.aromatize();
        ConformationOverlay co = new ConformationOverlay();

        double[][] qc = new double[qmol.getAtomCount()][3];
        ConformationOverlay.getAtomicCoordinates(qmol, qc);
        new JQuatFit(qc);
        int[][] pairs = new int[2][qc.length];
        for (int i = 0; i < pairs[0].length; i++) {
            pairs[0][i] = i;
            pairs[1][i] = i;
        }
        double[][] tc = new double[qc.length][3];
        double[] dVec = new double[mols.length];

        ConformationOverlay.getAtomicCoordinates(qmol, qc);

        // The query molecule and its coordinates are set once; only the target coordinates change
        // from one conformer to the next.
        co.setMol(qmol);
        co.setQueryCoordinates(qc);
        boolean dualMode = false;
        for (int i = 0; i < mols.length; i++) {
            Hydrogenize.convertExplicitHToImplicit(mols[i], 32767);
            mols[i].aromatize();
            if (!MoleculeLoader.sameMolecules(qmol, mols[i])) {
                // on the first mismatch switch to self-match based atom mapping
                if (!dualMode) {
                    System.err.println("Molecule dismatch error, corrected here");
                    // Because dualMode is never reset, the self-match mappings stay in force for
                    // every later conformer, including those that do match the query.
                    dualMode = true;
                    SelfMatchInterface sm = new SelfMatch();
                    sm.setMol(qmol);
                    co.setMatches(sm.getResult());

                }
            }
            // tc is sized from the query's atom count and is overwritten for each conformer.
            ConformationOverlay.getAtomicCoordinates(mols[i], tc);
            co.setTargetCoordinates(tc);
            dVec[i] = co.getBestRMS();
        }
        return dVec;
    }




} //class Diversity
