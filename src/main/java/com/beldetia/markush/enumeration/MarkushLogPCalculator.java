/*
 * Estimates lower and upper logP bounds for a Markush structure by summing per-atom contributions.
 * A fully specified molecule gets the plugin's logP directly. Otherwise a clone is expanded, and
 * atoms touched by Markush features are marked vague, together with their neighbors up to two
 * bonds out. The plugin's atomic increments are summed for plain atoms, while vague atoms take
 * fixed estimates or cached R-group bounds. R-group bounds come from recursing into each fragment
 * through getBound, and every estimated total is clamped to the logP range below.
 */
package com.beldetia.markush.enumeration;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.calculations.LogPMethod;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculate estimated logP bounds based on first order bound approximation. All molecules in a Markush are processed
 * and for atoms with unspecified bonds estimated bound values are introduced.
 */
public final class MarkushLogPCalculator extends MarkushPropertyCalculator {

    private static final Logger logger = Logger.getLogger(MarkushLogPCalculator.class.getName());
    
    /**
     * Clamp range for estimated totals; an R-group bound also stops early once a fragment reaches
     * the relevant end.
     */
    public static final double LOGP_MINIMUM_VALUE = -4.0;
    public static final double LOGP_MAXIMUM_VALUE = 10.0;

    /**
     * Atom property key; only its presence is checked, so the stored value does not matter.
     */
    private static final String VAGUE_ATOM_MARKER = "MarkushLogPVagueAtom";
    /**
     * Number of rounds the vague mark spreads to neighbors, so atoms up to two bonds from a
     * feature are estimated.
     */
    private static final int VAGUE_NEIGHBORHOOD_SIZE = 2;


    /**
     * Defaults to converting homology groups before the fragment model is built.
     */
    public MarkushLogPCalculator(Molecule mol) {
        this(mol, true);
    }

    public MarkushLogPCalculator(Molecule mol, boolean convertHomology) {
        super(mol, convertHomology);
    }


    /**
     * An R-group molecule is reduced to its root structure. If that root has no Markush feature
     * and no attachment atom, the plugin's exact logP is returned unclamped; otherwise the
     * per-atom estimate is used.
     */
    @Override
    protected double getBound(Molecule mol, BoundType bt) {
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }

        if (!containsMarkushFeatures(mol) && !MoleculeUtils.containsAttachmentAtom(mol)) {
            return runPlugin(mol).getlogPTrue();
        } else {
            return estimateLogP(mol, bt);
        }
    }


    /**
     * Unlike the base version, returns the clamp limit as soon as any fragment reaches it and
     * skips the remaining fragments; an R-group with no fragments contributes 0.
     */
    @Override
    double calculateRGroupBound(int rGroupId, BoundType bt) {
        final List<Molecule> fragList = fragModel.getFragments(rGroupId);

        if (fragList.isEmpty()) {
            return 0;
        }

        final List<Double> values = new ArrayList<>();

        for (Molecule frag : fragList) {
            final double val = getBound(frag, bt);
            if ((bt == BoundType.MAX) && (val >= LOGP_MAXIMUM_VALUE))
                return LOGP_MAXIMUM_VALUE;
            if ((bt == BoundType.MIN) && (val <= LOGP_MINIMUM_VALUE))
                return LOGP_MINIMUM_VALUE;
            values.add(val);
        }

        return ((bt == BoundType.MIN) ? Collections.min(values) : Collections.max(values));
    }


    private double estimateLogP(Molecule mol, BoundType bt) {
        // Works on a clone because expansion, ungrouping and atom marks all change the molecule.
        mol = mol.clone();
        mol.expandSgroups();
        // Marking happens before repeating features are resolved, while sgroup membership and
        // link-node flags are still present.
        markVagueAtoms(mol);

        if (containsRepeatingUnit(mol) || containsLinkNode(mol)) {
            mol = handleRepeatingFeatures(mol);
        }

        // Marks spread only after the structure to be scored is final, so neighbors are taken from
        // that structure.
        markAtomsWithVagueNeihborhood(mol);
        mol.ungroupSgroups();

        // The plugin runs on the same molecule the loop walks, so atom index i matches its
        // increment index.
        final logPPlugin plugin = runPlugin(mol);
        double counter = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            if (!isVagueAtom(atom)) {
                final Double d = plugin.getAtomlogPIncrement(i);
                // Atoms for which the plugin gives no increment add nothing.
                if (!d.isNaN()) {
                    counter += d;
                }
            } else if (atom.getAtno() == MolAtom.RGROUP) { // R-group atom
                counter += getRGroupCachedBound(atom.getRgroup(), bt);
            } else {
                counter += getEstimate(atom, bt);
            }
        }

        // Example: a sum of 12.3 becomes 10.0, and -5.1 becomes -4.0.
        counter = Math.max(LOGP_MINIMUM_VALUE, Math.min(counter, LOGP_MAXIMUM_VALUE));
        return counter;
    }


    private boolean containsLinkNode(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.isLinkNode()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Link nodes and repeating units are fixed to their largest counts, then the first structure
     * from the enumerator is taken as the one to score.
     */
    private Molecule handleRepeatingFeatures(Molecule mol) {
        handleLinkNodes(mol, BoundType.MAX);
        handleRepeatingUnits(mol, BoundType.MAX);

        MarkushEnumeratorFactory enumeratorFactory = new MarkushEnumeratorFactory(4097);
        MolEnumerator enumerator = enumeratorFactory.createEnumerator(mol);
        return enumerator.nextElement();
    }


    /**
     * An atom is vague if it belongs to a position-variation or repeating-unit sgroup, is a link
     * node, is not a chemical atom, or has any non-chemical bond.
     */
    private void markVagueAtoms(Molecule mol) {
        final Set<MolAtom> posVarMembers = getPosVarMembers(mol);
        final Set<MolAtom> repetingUnitMembers = getRepetingUnitMembers(mol);

        for (MolAtom atom : mol.getAtomArray()) {
            if (posVarMembers.contains(atom) || repetingUnitMembers.contains(atom) || atom.isLinkNode() || !AtomTypeClassifier.isChemicalAtom(atom) || hasVagueBond(atom)) {
                markVagueAtom(atom);
            }
        }
    }


    private boolean hasVagueBond(MolAtom atom) {
        for (MolBond bond : atom.getBondArray()) {
            if (!BondTypeClassifier.isChemicalBond(bond)) {
                return true;
            }
        }

        return false;
    }


    private void markAtomsWithVagueNeihborhood(Molecule mol) {
        for (int i = 0; i < VAGUE_NEIGHBORHOOD_SIZE; i++) {
            markVagueAtomNeighbors(mol);
        }
    }


    /**
     * Collects all neighbors first and marks them after the scan, so one call extends the marks by
     * exactly one bond. Example: in the chain A-B-C-D with only A marked, the first round marks B
     * and the second marks C, leaving D plain.
     */
    private void markVagueAtomNeighbors(Molecule mol) {
        final Set<MolAtom> newVagueAtoms = new HashSet<>();

        for (MolAtom atom : mol.getAtomArray()) {
            if (isVagueAtom(atom)) {
                for (MolAtom ligand : atom.getLigands()) {
                    newVagueAtoms.add(ligand);
                }
            }
        }

        for (MolAtom atom : newVagueAtoms) {
            markVagueAtom(atom);
        }
    }


    private static void markVagueAtom(MolAtom atom) {
        atom.putProperty(VAGUE_ATOM_MARKER, true);
    }

    private static boolean isVagueAtom(MolAtom atom) {
        return atom.getProperty(VAGUE_ATOM_MARKER) != null;
    }


    /**
     * Attachment points and hydrogens add nothing. Other vague atoms add ±1 when neutral and ±3.5
     * when charged, with the sign following the bound type.
     */
    private double getEstimate(MolAtom atom, BoundType bt) {
        if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT || atom.getAtno() == 1) {
            return 0;
        }

        if (atom.getCharge() == 0) {
            return ((bt == BoundType.MAX) ? 1 : -1);
        } else {
            return ((bt == BoundType.MAX) ? 3.5 : -3.5);
        }
    }


    private static Set<MolAtom> getRepetingUnitMembers(Molecule mol) {
        final Set<MolAtom> result = new HashSet<>();

        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof RepeatingUnitSgroup) {
                for (MolAtom atom : sg.getAtomArray()) {
                    result.add(atom);
                }
            }
        }

        return result;
    }


    private Set<MolAtom> getPosVarMembers(Molecule mol) {
        final Set<MolAtom> result = new HashSet<>();

        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof MulticenterSgroup) {
                for (MolAtom atom : sg.getAtomArray()) {
                    result.add(atom);
                }
            }
        }

        return result;
    }


    /**
     * Uses the consensus method with two-decimal precision. A PluginException is logged and the
     * plugin is still returned, so callers read whatever results it holds.
     */
    private logPPlugin runPlugin(Molecule mol) {
        final logPPlugin plugin = new logPPlugin();
        plugin.setDoublePrecision(2);
        plugin.setlogPMethod(LogPMethod.CONSENSUS);

        try {
            plugin.setMolecule(mol);
            plugin.run();
        } catch (PluginException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return plugin;
    }

}
