package com.beldetia.virtuallib.sc.model.sdf;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntListSetBuilder;
import com.beldetia.virtuallib.sc.util.IntListSets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to build a {@link ScaffoldExtension} by selecting which atoms
 * of an {@link RgFrag} to keep and determining which atoms should be replaced by R atoms.
 * <p>
 * Unselected real atoms that are connected to a kept atom are replaced with R atoms, Z attachments
 * of kept atoms are preserved. All other atoms are removed.
 */
public class ScaffoldExtensionBuilder implements Serializable {

    static final long serialVersionUID = 0L;

    /**
     * Logger instance.
     */
    private final Log log = LogFactory.getLog(ScaffoldExtensionBuilder.class);

    /**
     * The fragment to use to build the extension from.  The extension will be a subset
     * of the fragment.
     */
    private final RgFrag frag;

    /**
     * Atoms to keep in the extension.
     */
    private final IntListSetBuilder atomsToKeep;

    public ScaffoldExtensionBuilder(RgFrag frag) {
        this.frag = frag;
        atomsToKeep = IntListSets.buider();
    }

    /**
     * Keep given atom index of in the fragment molecule.
     *
     * @param atomIndex The atom being kept.
     * @throws IllegalArgumentException If the atom is a Z attachment atom or not a real atom.
     */
    public void keepAtom(int atomIndex) {
        // Z attachment atoms are rejected first, so such an atom gets this message even when it is
        // also listed among the real atoms.
        if (frag.zAttachments().attachmentAtoms().contains(atomIndex)) {
            throw new IllegalArgumentException("Atom " + atomIndex + " is an attachment (Z) atom");
        }
        if (!frag.realAtoms().contains(atomIndex)) {
            throw new IllegalArgumentException("Atom " + atomIndex + " is not a real atom");
        }
        // Adding an already kept atom changes nothing, so repeated calls are harmless and the
        // iteration order is that of first selection.
        atomsToKeep.add(atomIndex);
    }

    /**
     * Keep multiple atoms at once.
     *
     * @param atoms Atoms to keep in the fragment. No intersection with the Z atoms is allowed.
     */
    public void keepAtoms(Iterable<Integer> atoms) {
        // Atoms are added one by one, so on a rejected atom the ones before it stay kept.
        for (int atomIndex : atoms) {
            keepAtom(atomIndex);
        }
    }

    /**
     * Check if the state of the extension builder is suitable to the final extension ({@link #build(int)}).
     * The extension will be terminal if it represents the original fragment without any change in all real
     * atoms.
     * The Z atoms don't need to be selected as they all have to be preserved in the extension
     *
     * @return Whether all real atoms are kept.
     */
    public boolean isTerminal() {
        // Kept atoms can only be real atoms, so reaching the real atom count means every real atom
        // is kept.
        return atomsToKeep.size() >= frag.getRealAtomCount();
    }

    /**
     * Check if the given atom index is kept, hence it should not be replaced with R label.
     *
     * @param atomIndex The atom to check.
     * @return Whether the given atom is kept.
     */
    public boolean isKeep(int atomIndex) {
        return atomsToKeep.contains(atomIndex);
    }

    /**
     * Retrieve the currently selected atoms.
     *
     * @return The currently selected atoms.
     */
    public IntListSet getSelecteds() {
        return atomsToKeep.build();
    }

    /**
     * Collect the selected atoms that have more than one unselected real neighbor.
     * An extension cannot be built while there are such atoms.
     *
     * @return The selected atoms with more than one unselected real atom neighbor.
     */
    public IntListSet selectedsWithMultipleUnselectedLigands() {
        IntListSetBuilder ret = IntListSets.buider();
        for (int i : atomsToKeep) {
            // Z neighbours are not counted, only real atoms that are not kept.
            final IntListSet unselectedNeighbors = frag.getRealNeighborAtoms(i).without(atomsToKeep);
            if (unselectedNeighbors.size() > 1) {
                ret.add(i);
            }
        }
        return ret.build();
    }

    @Override
    public ScaffoldExtensionBuilder clone() {
        // The fragment is shared with the copy, while the kept set is copied so later selections
        // on either builder stay separate.
        final ScaffoldExtensionBuilder ret = new ScaffoldExtensionBuilder(frag);
        ret.atomsToKeep.addAll(atomsToKeep);
        return ret;
    }

    /**
     * Build the extension based on the decisions about the atoms to keep.
     * <p>
     * The extension will consist of R-labels and kept atoms.
     * Atoms that weren't kept will be removed from the fragment.
     *
     * @param firstR The number of the first R-atom introduced.
     * @return The new scaffold extension comprising the kept atoms.
     */
    public ScaffoldExtension build(int firstR) {
        if (log.isDebugEnabled()) {
            log.debug("Build extension");
            log.debug("  Reactant ID: " + frag.getReactantId());
            log.debug("  Selecteds:   " + atomsToKeep.toString());
            log.debug("  First R:     " + firstR);
        }
        // An empty selection would produce no R atoms and no Z atoms, so it is refused before any
        // molecule work starts.
        if (atomsToKeep.isEmpty()) {
            throw new IllegalStateException("No atoms selected to keep");
        }
        {
            // A kept atom with two or more unselected real neighbours is refused before the
            // molecule is changed.
            IntListSet problems = selectedsWithMultipleUnselectedLigands();
            if (!problems.isEmpty()) {
                throw new IllegalArgumentException("Atoms " + problems.toString() + " has more than one unselected real" +
                        " atom neighbors. Selection: " + atomsToKeep.toString());
            }
        }

        /*
         * Collect all original atom indices in the fragment that should be kept.
         */
        final IntListSetBuilder toKeepAllBuilder = atomsToKeep.duplicate();


        if (log.isTraceEnabled()) {
            log.trace("Collect Z atoms to keep");
        }

        /*
         * Keep original Z atoms which are attached to atoms that are being kept.
         */
        final List<Attachment> keptZ = new ArrayList<>();
        // Only Z attachments whose attached atom is kept survive; the others are dropped with
        // their real neighbour.
        for (Attachment attachment : frag.zAttachments()) {
            if (isKeep(attachment.getAttachedAtomIndex())) {
                toKeepAllBuilder.add(attachment.getAttachmentAtomIndex());
                keptZ.add(attachment);
                if (log.isTraceEnabled()) {
                    log.trace("    Keep Z from original: " + attachment);
                }
            }
        }


        if (log.isTraceEnabled()) {
            log.trace("Collect new R to introduce");
            log.trace("  Frag real atoms:     " + frag.realAtoms());
            log.trace("  Real atoms to keep:  " + atomsToKeep);
            log.trace("  Not kept reals:      " + frag.realAtoms().without(atomsToKeep));
        }

        /*
         * Collect the set of atoms in the original fragment that should be replaced with R.
         * These are the not kept (not selected) real atoms from the original fragment that are connected
         * to at least one kept atom.
         * Also keep these atoms in a set of atoms to keep for making sure to create the atoms for them
         * and the bonds between them.
         */
        final IntListSetBuilder newRBuilder = IntListSets.buider();
        for (int i : frag.realAtoms().without(atomsToKeep)) {
            // All neighbours are tested against the kept set, so a non-kept real atom next to a
            // kept atom becomes an R, while atoms further away are removed.
            if (frag.getAllNeighborAtoms(i).intersects(atomsToKeep)) {
                newRBuilder.add(i);
                toKeepAllBuilder.add(i);
                if (log.isTraceEnabled()) {
                    log.trace("    New R (in original):  " + i);
                }
            }
        }
        // Ascending order makes position i in this set the index of the atom in the pruned
        // molecule, because removal keeps the relative order of survivors. For example kept {7, 2,
        // 5} gives [2, 5, 7], and old atom 5 becomes new atom 1.
        IntListSet toKeepAll = toKeepAllBuilder.build().ascending();


        /*
         * Create the molecule by cloning the original
         * and remove all unselected atoms
         */
        final Molecule newMol = frag.getMolecule().cloneMolecule();
        // Removing from the highest index down keeps the indices still to be visited valid.
        for (int i = newMol.getAtomCount() - 1; i >= 0; i--) {
            if (!toKeepAll.contains(i)) {
                newMol.removeAtom(i);
            }
        }

        int rno = firstR;

        /*
         * The new atom-indices of the original new R atoms
         */
        IntListSet newR = toKeepAll.lookupMultiple(newRBuilder);

        if (log.isTraceEnabled()) {
            log.trace("  To keep all (in original molecule): " + toKeepAll);
            log.trace("  New R atoms (in frgament):          " + newR);
        }

        /*
         * Strip bonds between new R atoms
         */
        for (int i = newMol.getBondCount() - 1; i >= 0; i--) {
            MolBond b = newMol.getBond(i);
            int atom1Index = newMol.indexOf(b.getAtom1());
            int atom2Index = newMol.indexOf(b.getAtom2());
            // Two neighbouring future R atoms must not stay bonded, as each is meant to carry only
            // its bond to a kept atom.
            if (newR.contains(atom1Index) && newR.contains(atom2Index)) {
                if (log.isTraceEnabled()) {
                    log.trace("    Remove R-R bond " + i);
                }
                newMol.removeBond(i);
            }
        }


        // Keep track of the new R attachments in the fragment;
        // atoms with overlapping R will produce several records

        final List<Attachment> rAttachments = new ArrayList<>();


        /*
         * A new R atom bonded to more than one kept atom keeps its first bond only,
         * each further bond is moved to a newly created R atom.
         */
        for (int i : newR) {
            final MolAtom newRAtom = newMol.getAtom(i);
            // The bond array is read before any rebinding, so removing bonds inside the loop does
            // not change the array being walked.
            MolBond[] b = newRAtom.getBondArray();
            // Every new R touches a kept atom, and bonds between two R atoms were stripped above,
            // so a bondless R here breaks that rule.
            if (b.length == 0) {
                throw new IllegalStateException();
            }
            if (b.length == 1) {
                // a single bond is allowed and the usual
                continue;
            }

            if (log.isTraceEnabled()) {
                log.trace("    R overlap on " + i);
            }

            // Bond 0 stays on the original atom; each further bond moves to its own new atom so
            // that every R has exactly one bond.
            for (int j = 1; j < b.length; j++) {
                //We must create a new atom and reconnect the bond to it; it is turned into R below
                MolAtom nr = new MolAtom(94);
                newMol.add(nr);
                // Read right after adding, before anything else is added, so the index points to
                // the new atom.
                int an = newMol.indexOf(nr);
                MolBond b1 = new MolBond(b[j].getOtherAtom(newRAtom), nr);
                b1.setType(b[j].getType());
                newMol.add(b1);
                newMol.removeBond(b[j]);

                // The extra R atoms are numbered before the in-place ones. For example firstR 1
                // with one extra bond gives that extra atom R1, and the in-place atoms start at
                // R2.
                final Attachment attachment = Attachment.replaceAtomWithR(newMol, an, rno++);
                rAttachments.add(attachment);
                if (log.isTraceEnabled()) {
                    log.trace("Overlapped R attachment: " + attachment);
                }
            }
        }

        //Turn the new R atoms into R attachments in place
        for (int i : newR) {
            Attachment attachment = Attachment.replaceAtomWithR(newMol, i, rno++);
            if (log.isTraceEnabled()) {
                log.trace("R attachment (in fragment): " + attachment);
            }
            rAttachments.add(attachment);
        }

        // Transform the kept Z attachments to the atom indices of the new molecule
        final List<Attachment> zAttachments = new ArrayList<>();
        for (Attachment attachment : keptZ) {
            // Z indices refer to the original fragment and are mapped through toKeepAll to the
            // pruned molecule; the extra R atoms were added after all kept atoms, so they do not
            // shift these positions.
            final Attachment transformed = attachment.transform(toKeepAll);
            if (log.isTraceEnabled()) {
                log.trace("Transform Z attachment");
                log.trace("    Original:    " + attachment);
                log.trace("    Transformed: " + transformed);
            }
            zAttachments.add(transformed);
        }

        return new ScaffoldExtension(newMol, zAttachments, rAttachments);
    }

    @Override
    public String toString() {
        return "Selected atoms: " + atomsToKeep.toString();
    }
}
