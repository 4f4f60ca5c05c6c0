package beldetia.sss.search;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.marvin.util.CleanUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.ratom.LigandHandler;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * This tool can generate a Markush structure from a query having undefined attachment points and an array
 * containing the matching molecules.
 * 
 */
public class MarkushGenerator {

    private RGroupDecomposition rgdecomp = null;
    private Molecule[] targets = null;
    private boolean[] skipped = null;
    private DuplicateCheck duplicateChecker = null;

    /**
     * The query should contain at least one undefined R-atom.
     */
    public static final String NO_UNDEF_RGROUP = "The query should contain at least one undefined R-atom.";

    /**
     * Constructor.
     */
    public MarkushGenerator() {
        rgdecomp = new RGroupDecomposition();
        rgdecomp.setSearchOptions(new MolSearchOptions(SearchConstants.FULL));
        rgdecomp.setAttachmentType(RGroupDecomposition.ATTACHMENT_POINT);
    }

    /**
     * Sets non-default search options to use, if any.
     * 
     * @param options The SearchOptions to set.
     */
    public void setSearchOptions(final SearchOptions options) {
        rgdecomp.setSearchOptions(options);
    }

    /**
     * Gets the MolSearchOptions which are used for substructure search.
     * 
     * @return the MolSearchOptions which are used for substructure search.
     */
    public MolSearchOptions getSearchOptions() {
        return rgdecomp.getSearchOptions();
    }

    /**
     * Sets a Standardizer which standardizes targets before they are put into Markush structure.
     * 
     * @param standardizer The Standardizer.
     */
    public void setStandardizer(final Standardizer standardizer) {
        rgdecomp.setStandardizer(standardizer);
    }

    /**
     * Defines the query of the generator.
     * 
     * @param query The query for the generator.
     * @throws SearchException if <i>query</i> does not contain at least one undefined R-atom.
     * @throws IllegalArgumentException if <i>query</i> contains a multicenter attachment point, a link node or a
     *             repeating unit.
     */
    public void setQuery(final Molecule query) throws SearchException, IllegalArgumentException {
        // The undefined R-atom check runs before the Markush feature checks, so a query that fails
        // both raises SearchException.
        if (!SearchUtil.hasUndefinedRAtom(query)) {
            throw new SearchException(NO_UNDEF_RGROUP);
        }
        if (ExpansionUtilHelper.containsMulticenter(query) || ExpansionUtilHelper.containsLinkNode(query)
                || ExpansionUtilHelper.containsRepeatingUnit(query)) {
            throw new IllegalArgumentException("Markush query is not handled by MarkushGenerator.");
        }
        rgdecomp.setQuery(query);
        // Resetting skipped makes getSkippedTargetIndexes return null until the next generate.
        skipped = null;
    }

    /**
     * Gets the query set by {@link #setQuery(Molecule)}.
     * 
     * @return the query set by {@link #setQuery(Molecule)}.
     */
    public Molecule getQuery() {
        return rgdecomp.getQuery();
    }

    /**
     * Defines the targets used for generating R-groups.
     * 
     * @param targets The targets for the decomposition.
     */
    public void setTargets(final Molecule[] targets) {
        this.targets = targets;
        // Same reset as in setQuery: results of an earlier run no longer apply to the new targets.
        skipped = null;
    }

    /**
     * Gets the targets set by {@link #setTargets(Molecule[])}.
     * 
     * @return the targets set by {@link #setTargets(Molecule[])}.
     */
    public Molecule[] getTargets() {
        if (targets == null) {
            return null;
        }
        // Returns a new array so callers cannot replace entries of the stored one; the Molecule
        // objects themselves are shared.
        final Molecule[] res = new Molecule[targets.length];
        System.arraycopy(targets, 0, res, 0, targets.length);
        return res;
    }

    /**
     * Generates the Markush structure from the R-group decompositions of the targets.
     * 
     * @return The generated Markush structure.
     * @throws SearchException When misconfigured, e.g.No query or no targets.
     */
    public RgMolecule generate() throws SearchException {
        // setTargets must have been called first. skipped is rebuilt here with one entry per
        // target, so getSkippedTargetIndexes reflects only the latest run.
        skipped = new boolean[targets.length];
        RgMolecule rgmol = null;
        final Molecule query = rgdecomp.getRGroupedQuery();
        if (query instanceof RgMolecule) {
            // Cloned so that the members added below go into a copy, not into the RgMolecule
            // returned by getRGroupedQuery.
            rgmol = (RgMolecule) query.clone();
        } else {
            rgmol = new RgMolecule();
            rgmol.setRoot(query);
        }
        boolean cleanNeeded = false;
        for (int t = 0; t < targets.length; t++) {
            if (targets[t].getDim() == 0) {
                cleanNeeded = true;
            }
            rgdecomp.setTarget(targets[t]);
            final Decomposition decomp = rgdecomp.findDecomposition();
            if (decomp == null) {
                skipped[t] = true;
            } else {
                final Molecule[] rligands = decomp.getLigands();
                // The ligand index i is a query atom index. The asserts state that each non-null
                // ligand sits on an R-atom with a positive R-group id.
                for (int i = 0; i < rligands.length; i++) {
                    if (rligands[i] != null) {
                        assert query.getAtom(i).getAtno() == MolAtom.RGROUP;
                        final int rid = query.getAtom(i).getRgroup();
                        assert rid > 0;
                        if (LigandHandler.isHLigand(rligands[i])) {
                            // transform the missing H-ligand to one with 0 charge
                            fixHCharge(rligands[i]);
                        }
                        // don't add the same R-group member more than once
                        addRgroupMember(rgmol, rid, rligands[i]);
                    }
                }
            }
        }
        // If even one target has no coordinates (dimension 0), the whole result is cleaned in 2D.
        // Otherwise the existing coordinates are kept and only the components are arranged.
        if (cleanNeeded) { // some targets have no coordinates
            Cleaner.clean(rgmol, 2 /* 2D */, null);
        } else {
            CleanUtil.arrangeComponents(rgmol);
        }
        return rgmol;
    }

    // transform the missing H-ligand to one with 0 charge
    private static void fixHCharge(final MoleculeGraph mol) {
        // Sets charge 0 on every hydrogen atom of the ligand, whatever its previous charge.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getAtno() == 1) {
                mol.getAtom(i).setCharge(0);
            }
        }
    }

    private boolean addRgroupMember(final RgMolecule rgmol, final int rid, final Molecule member) throws SearchException {

        // Created on first use and then kept across generate calls.
        if (duplicateChecker == null) {
            duplicateChecker = new DuplicateCheck();
        }
        // generate ignores the boolean result; a duplicate member is simply dropped.
        if (duplicateChecker.containsRgroupMember(rgmol, rid, member)) {
            return false; // equivalent member exists
        }
        rgmol.addRgroup(rid, member);
        return true;
    }

    /**
     * Gets the targets set by {@link #setTargets(Molecule[])} which produced no R-groups.
     * 
     * @return the targets set by {@link #setTargets(Molecule[])} which produced no R-groups.
     */
    public int[] getSkippedTargetIndexes() {
        // null means generate has not run since the last setQuery or setTargets. An empty array
        // means no target was skipped, and indexes come in ascending order.
        if (skipped == null) {
            return null;
        }
        final IntVector v = new IntVector();
        for (int i = 0; i < skipped.length; i++) {
            if (skipped[i]) {
                v.add(i);
            }
        }
        return v.toArray();
    }

}
