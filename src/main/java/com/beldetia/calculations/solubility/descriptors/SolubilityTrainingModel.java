/*
 * Computes a fixed vector of 16 molecular descriptors, used as model input, for one molecule. Each
 * plugin is an instance field that is reused across calls, so getDescriptors always calls
 * setMolecule, then run, then reads the results. Each call works on a clone that has explicit
 * hydrogens and aromatized rings, so every descriptor sees the same structure. Any plugin or
 * calculation failure comes back as an IllegalArgumentException that wraps the cause.
 */
package com.beldetia.calculations.solubility.descriptors;

import beldetia.calculations.CalculationException;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.training.TrainingModel;
import beldetia.marvin.calculations.GeometryPlugin;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.MSAPlugin;
import beldetia.marvin.calculations.PolarizabilityPlugin;
import beldetia.marvin.calculations.TopologyAnalyserPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class SolubilityTrainingModel implements TrainingModel<Molecule>
{
    /**
     * Length of the returned array; indices 0 to 15 hold the descriptors in the order filled in
     * getDescriptors, and callers depend on that order.
     */
    public static final int DESCRIPTOR_COUNT = 16;

    private final logPPlugin logPP = new logPPlugin();
    private final HBDAPlugin hbda = new HBDAPlugin();
    private final MSAPlugin msa = new MSAPlugin();
    private final GeometryPlugin gp = new GeometryPlugin();
    private final PolarizabilityPlugin pp = new PolarizabilityPlugin();
    private final TopologyAnalyserPlugin tap = new TopologyAnalyserPlugin();

    @Override
    public double[] getDescriptors(Molecule data, boolean forceData) {
        double[] descriptors = new double[DESCRIPTOR_COUNT];
        Molecule mol = data.clone();
        // Hydrogens are made explicit and the rings aromatized before any plugin runs, so counts
        // and surfaces are computed on this form.
        Hydrogenize.convertImplicitHToExplicit(mol);
        mol.aromatize();
        try {
            // logP base value
            logPP.setMolecule(mol);
            logPP.run();
            descriptors[0] = logPP.getlogPTrue();

            // Molecular mass
            descriptors[1] = mol.getMass();

            // HBond donors acceptors
            hbda.setMolecule(mol);
            hbda.run();
            descriptors[2] = hbda.getDonorAtomCount();
            descriptors[3] = hbda.getAcceptorAtomCount();

            //ASAPolar
            msa.setMolecule(mol);
            // Surface type 1 is run first because both the polar ASA and the total ASA are read
            // from this run.
            msa.setSurfaceAreaType(1);
            msa.run();
            descriptors[4] = msa.getASAPolar();

            //ASA and VDWSA
            descriptors[5] = msa.getASA(); // already calculated
            // The total ASA has to be read before this switch, since rerunning with type 0
            // recomputes the surfaces for the van der Waals value.
            msa.setSurfaceAreaType(0); // recalculate for VDW
            msa.run();
            descriptors[6] = msa.getVDWSA();

            // Volume
            gp.setMolecule(mol);
            gp.setCalculateVolume(true);
            gp.run();
            descriptors[7] = gp.getVolume();

            // Polarizability
            pp.setMolecule(mol);
            pp.run();
            descriptors[8] = pp.getMolPolarizability();

            // Molecule topology
            tap.setMolecule(mol);
            tap.run();

            //Rotatable Bonds
            descriptors[9] = tap.getRotatableBondCount();

            //Atom
            descriptors[10] = tap.getAtomCount();

            //Bond
            descriptors[11] = tap.getBondCount();

            // heteroatom ratio
            MolAtom atoms[] = mol.getAtomArray();
            for (MolAtom atom : atoms) {
                // Counts every atom that is neither hydrogen nor carbon; after the division below,
                // for example, 3 such atoms among 12 give 0.25.
                if (atom.getAtno() != 1 && atom.getAtno() != 6) { descriptors[12] += 1.0; }
            }
            descriptors[12] /= descriptors[10];

            // aromatic atom ratio
            descriptors[13] = tap.getAromaticAtomCount();
            // The aromatic atom count becomes a fraction of the topology atom count in the same
            // way; for example, 6 aromatic atoms of 12 give 0.5.
            descriptors[13] /= descriptors[10];

            //Rings count
            descriptors[14] = tap.getRingCount();

            //AromaticRingsCount
            descriptors[15] = tap.getAromaticRingCount();

            return descriptors;
        }
        catch (PluginException e) {
            // Each failure type is rethrown the same way, so callers only need to handle
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        catch (CalculationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
