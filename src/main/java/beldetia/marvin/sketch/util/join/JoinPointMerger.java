/*
 * Carries out the atom pairs from a JoinPointsCalculator to merge a guest graph into a host graph,
 * keeping the selection and a list of affected atoms current. mergeJoinPoints runs the primary
 * joins and then the secondary joins. Each list is used only when it holds at least two atoms.
 * Before merging, the primary pass copies transformed coordinates onto the guest if its first two
 * atoms lie in different fragments. Each list then takes one of three paths: re-creating a lone
 * guest bond between host atoms, hanging a lone guest bond on a superatom attachment point, or
 * merging consecutive pairs that every filter accepts. Every path adds the atoms it touches to
 * collectedAtoms.
 */
package beldetia.marvin.sketch.util.join;

import beldetia.marvin.sketch.util.topology.FragmentFinders;
import beldetia.marvin.sketch.util.validation.AtomEditing;
import beldetia.marvin.sketch.util.validation.ValidateSgroups;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The merge operation is successfully completed, after execution of the
 * {@link #mergeJoinPoints()} method. The merged molecule is the host molecule.
 * These additional atoms are available by the {@link
 * #getCollectedAtoms()} method, which should be processed after the merging steps.
 * Several tools (such as the bond tool) sets up additional post-processing stages.
 *
 */
public class JoinPointMerger {

    private final SelectionMolecule selection;
    private final MoleculeGraph host;
    private final MoleculeGraph guest;
    private final JoinPointFilter[] filters;
    private final MoleculeGraph activeFrag;
    /**
     * Builds up over both passes without duplicates and is read after mergeJoinPoints for
     * validation.
     */
    private final List<MolAtom> collectedAtoms;
    /**
     * Gathers guest atoms before each pair merge and is never cleared, so it can grow across
     * pairs. Only entries still found in host are ever collected.
     */
    private final List<MolAtom> incommingAtoms;
    private final JoinPointsCalculator joinCalculator;

    /**
     *
     * @param sel The selection of the {@code guest} to be merged with the {@code host}.
     * @param activeFrag The active fragment.
     * @param joinCalculator The data for joining. See more {@link JoinPointsCalculator}.
     * @param host The molecule that absorbs the {@code guest}.
     * @param guest The molecule that appered to be merged with the {@code host}.
     * @param filters The list of filters. Only the valid filters only impact the
     * merging.
     */
    public JoinPointMerger(SelectionMolecule sel, MoleculeGraph activeFrag, JoinPointsCalculator joinCalculator, MoleculeGraph host, MoleculeGraph guest, JoinPointFilter[] filters) {
        this.selection =sel;
        this.host = host;
        this.guest = guest;
        this.activeFrag = activeFrag;
        this.filters = filters;
        this.collectedAtoms = new ArrayList<MolAtom>();
        this.incommingAtoms = new ArrayList<MolAtom>();
        this.joinCalculator = joinCalculator;
    }

    /**
     * Initiates the merge-process. First calls, the {@link #mergePrimaryJoinPoints()}
     * then {@link #mergeSecondaryJoinPoints()} in this order.
     */
    public void mergeJoinPoints() {
        // Primary joins go first, so secondary joins see the graph after the primary merge and any
        // coordinate transform.
        mergePrimaryJoinPoints();
        mergeSecondaryJoinPoints();
    }

    private void mergeSecondaryJoinPoints() {
        List<MolAtom> joinPoints = joinCalculator.getSecondaryJoins(filters);
        // Fewer than two atoms cannot form a pair, so a null, empty or single-atom list leaves the
        // molecules unchanged.
        if (joinPoints != null && joinPoints.size() > 1) {
            applyMergeToJoinPoints(joinPoints);
        }
    }

    private void mergePrimaryJoinPoints() {
        List<MolAtom> joinPoints = joinCalculator.getPrimaryJoins(filters);
        if (joinPoints != null && joinPoints.size() > 1) {
            // Atoms in different fragments mean the guest is still separate, so it is first moved
            // to the calculator's transformed positions.
            if (!FragmentFinders.inSameFragment(joinPoints.get(0), joinPoints.get(1))) {
                transformAtomsOfGuest();
            }
            applyMergeToJoinPoints(joinPoints);
        }
    }

    /**
     * Returns the atoms that can be affected by the merging operation and
     * groups them into a list. The returned list can contain atoms that may not
     * actually be involved in the merging, but only validation/post-processing stages
     * are performed on these atoms. On the other hand, it never happens that some
     * atoms actually affected by the merging, aren't included in the list returned
     * by that method.
     * @return The list of atoms to be validated / post-processed.
     */
    public List<MolAtom> getCollectedAtoms() {
        return collectedAtoms;
    }

    private void applyMergeToJoinPoints(List<MolAtom> joinPoints) {
        // Both special cases need a two-atom, one-bond guest and a selection of the same shape.
        // They differ in list size (4 for the bond override, 2 for the attachment point); any
        // other case merges pair by pair.
        if (isOverridingBondWithBondTool(joinPoints)) {
            applyBondToolOnBond(joinPoints);
        } else if (isConnectingBondToAttachmentPoint(joinPoints)) {
            connectBondToAttachmentPoint(joinPoints);
        } else {
            applyMergeAtomByAtom(joinPoints);
        }
    }

    private void applyMergeAtomByAtom(List<MolAtom> joinPoints) {
        // The list is read as consecutive pairs, so entries (0,1) and (2,3) give two separate
        // merges for a four-atom list.
        for (int j = 0; j < joinPoints.size(); j += 2) {
            MolAtom atom1 = joinPoints.get(j);
            MolAtom atom2 = joinPoints.get(j + 1);

            mergeAtomPairs(joinPoints, atom1, atom2);
        }
    }

    private void mergeAtomPairs(List<MolAtom> joinPoints, MolAtom atom1, MolAtom atom2) {
        if (isJoinAllowedByAllFilters(atom1, atom2)) {
            // The guest atoms are recorded before merging, because the merge can move them into
            // host or drop them.
            saveListOfIncommingAtoms();

            MolAtom mergedAtom = AtomMergeUtil.mergeAtomPairs(atom1, atom2, host, guest, activeFrag);

            // When both atoms have atom number 137, the lost atom's multicenter group is folded
            // into the surviving atom's group.
            if (isConnectingMulticenterAtoms(atom1, atom2)) {
                mergeMultuCenterSgroups(atom1, atom2, mergedAtom);
            }

            // Found before the selection is adjusted; if several bonds of the merged atom are
            // selected, the last one found is used.
            MolBond selBond = findSelectedBond(mergedAtom, atom1, atom2);

            // An atom merged with itself changes no selection and ungroups nothing.
            if (atom1 != atom2) {
                fixSelectionAfterMerge(atom1, atom2, mergedAtom);
                addBondsOfMergedAtomToSelection(mergedAtom);
                ungroupRemovableSgroups(joinPoints, atom1, atom2, mergedAtom, selBond);
            }
            addAtomToCollectionIfNotAddedAlready(mergedAtom);
            addSavedAtomsToCollection();

            // The merged atom differs from atom1 only when atom2 survived, so set points that
            // referred to atom1 are moved to the survivor.
            if (mergedAtom != atom1 && host != null) {
                AtomEditing.fixMAtomSetPointsAfterMerge(host.getDocument(), mergedAtom, atom1);
            }
        }
    }

    private void addSavedAtomsToCollection(){
        for (MolAtom atom: incommingAtoms) {
            if (host.contains(atom)) {
                    addAtomToCollectionIfNotAddedAlready(atom);
            }
        }
    }

    private void saveListOfIncommingAtoms() {
        for(int i = 0; i < guest.getAtomCount(); ++i) {
            incommingAtoms.add(guest.getAtom(i));
        }
    }

    private void ungroupRemovableSgroups(List<MolAtom> joinPoints,
                                         MolAtom atom1, MolAtom atom2,
                                         MolAtom mergedAtom, MolBond selBond) {
        Sgroup[] removableSgroups;
        if ((removableSgroups = ValidateSgroups.getRemovableSgroups(mergedAtom, selBond, host)) != null) {
            // Ungroups only when getRemovableSgroups returns a non-null array, and then only if
            // the atoms differ, the list is not a single pair, or the calculator has secondary
            // joins.
            if (atom1 != atom2 || joinPoints.size() != 2 || joinCalculator.getSecondaryJoins() != null) {
                ValidateSgroups.ungroupSgroupOf(removableSgroups);
            }
        }
    }

    private void fixSelectionAfterMerge(MolAtom atom1, MolAtom atom2, MolAtom mergedAtom) {
        MolAtom olda = getOtherAtom(mergedAtom, atom1, atom2);
        // The atom lost in the merge leaves the selection, and the survivor is added once.
        selection.removeAtom(olda);
        if (!selection.contains(mergedAtom)) {
            selection.add(mergedAtom);
        }
    }

    private void addBondsOfMergedAtomToSelection(MolAtom mergedAtom) {
        for (int k = 0; k < mergedAtom.getBondCount(); ++k) {
            MolBond b = mergedAtom.getBond(k);
            // Adds only bonds not yet selected whose other end is already selected, so the
            // selection stays a connected set.
            if (!selection.contains(b) && selection.contains(b.getOtherAtom(mergedAtom))) {
                selection.add(b);
            }
        }
    }

    private MolBond findSelectedBond(MolAtom mergedAtom, MolAtom atom1, MolAtom atom2) {
        MolBond selBond = null;
        if (atom1 != atom2) {
            for (int k = 0; k < mergedAtom.getBondCount(); ++k) {
                MolBond b = mergedAtom.getBond(k);
                if (selection.contains(b)) {
                    selBond = b;
                }
            }
        }
        return selBond;
    }

    private void mergeMultuCenterSgroups(MolAtom atom1, MolAtom atom2, MolAtom mergedAtom) {
        MolAtom old = getOtherAtom(mergedAtom, atom1, atom2);
        MulticenterSgroup mcg = ((Molecule) host).findContainingMulticenterSgroup(mergedAtom);
        MulticenterSgroup oldMcg = ((Molecule) host).findContainingMulticenterSgroup(old);

        // Every atom of the old group is copied into the survivor's group before the old group is
        // dissolved.
        for (int k = 0; k < oldMcg.getAtomCount(); ++k) {
            mcg.add(oldMcg.getAtom(k));
        }
        ((Molecule) host).ungroupSgroup(oldMcg);
    }

    private MolAtom getOtherAtom(MolAtom mergedAtom, MolAtom atom1, MolAtom atom2) {
        assert mergedAtom == atom1 || mergedAtom == atom2;
        if (mergedAtom == atom1) {
            return atom2;
        }
        return atom1;
    }

    private boolean isConnectingMulticenterAtoms(MolAtom atom1, MolAtom atom2) {
        return atom1.getAtno() == 137
                && atom2.getAtno() == 137;
    }

    private boolean isJoinAllowedByAllFilters(MolAtom atom1, MolAtom atom2) {
        for (JoinPointFilter filter : filters) {
            if (!filter.isValidJoin(atom1, atom2)) {
                return false;
            }
        }
        return true;
    }

    private void connectBondToAttachmentPoint(List<MolAtom> joinPoints) {
        // The guest's lone bond is rebuilt from host join point 0 to the guest atom opposite join
        // point 1, with the same flags. newAtom moves into host, and the old bond and selection
        // are cleared.
        MolBond bond = guest.getBond(0);
        MolAtom newAtom = guest.getBond(0).getOtherAtom(joinPoints.get(1));

        guest.removeBond(bond);
        selection.removeAll();

        MolBond clonedBond = new MolBond(joinPoints.get(0), newAtom,
                bond.getFlags());
        ValidateSgroups.ungroupSgroupOf(clonedBond, host);
        host.add(newAtom);
        host.add(clonedBond);
        addAtomToCollectionIfNotAddedAlready(joinPoints.get(0));
        addAtomToCollectionIfNotAddedAlready(newAtom);
    }

    private boolean isConnectingBondToAttachmentPoint(List<MolAtom> joinPoints) {
        // Needs a lone bond in both guest and selection, exactly one pair, a first atom holding
        // attachment points, a second atom with number 0, and a far end of the guest bond that
        // host does not already contain.
        return (guest.getAtomCount() == 2) && (guest.getBondCount() == 1)
                && (selection.getAtomCount() == 2)
                && (selection.getBondCount() == 1) && (joinPoints.size() == 2)
                && hasAttachmentPoints(joinPoints.get(0))
                && (joinPoints.get(1).getAtno() == 0)
                && !host.contains(guest.getBond(0).getOtherAtom(joinPoints.get(1)));
    }

    private boolean hasAttachmentPoints(MolAtom atom) {
        Sgroup sgroup = atom.getAttachParentSgroup();
        if (sgroup instanceof SuperatomSgroup) {
            SuperatomSgroup sag = (SuperatomSgroup) sgroup;
            // True only for an atom whose group is a SuperatomSgroup that lists at least one
            // attachment point order for it.
            return !sag.getAttachmentPointOrders(atom).isEmpty();
        }

        return false;
    }

    private void applyBondToolOnBond(List<MolAtom> joinPoints) {
        MolBond bond = guest.getBond(0);
        // Joins list entries 0 and 2 directly and copies the flags of the guest's lone bond; the
        // entries with number 0 take no part.
        MolBond clonedBond = new MolBond(joinPoints.get(0),
                joinPoints.get(2), bond.getFlags());

        ValidateSgroups.ungroupSgroupOf(clonedBond, host);
        addBondToHostWithoutDuplication(clonedBond);
        addAtomToCollectionIfNotAddedAlready(clonedBond.getAtom1());
        addAtomToCollectionIfNotAddedAlready(clonedBond.getAtom2());
        // The selection is reset so that it holds just the new bond and its two atoms.
        setSelectionToBeTheBond(clonedBond);
    }

    private void setSelectionToBeTheBond(MolBond clonedBond) {
        selection.removeAll();
        selection.add(clonedBond.getAtom1());
        selection.add(clonedBond.getAtom2());
        selection.add(clonedBond);
    }

    private void addAtomToCollectionIfNotAddedAlready(MolAtom atom) {
        if (!collectedAtoms.contains(atom)) {
            collectedAtoms.add(atom);
        }
    }

    private void addBondToHostWithoutDuplication(MolBond clonedBond) {
        host.removeBond(clonedBond);
        host.add(clonedBond);
    }

    /**
     * returns true if the guest molecule is a bond and the join consists of 4 atoms
     */
    private boolean isOverridingBondWithBondTool(List<MolAtom> joinPoints) {
        return (guest.getAtomCount() == 2) && (guest.getBondCount() == 1)
                && (selection.getAtomCount() == 2)
                && (selection.getBondCount() == 1) && (joinPoints.size() == 4)
                && (joinPoints.get(1).getAtno() == 0)
                && (joinPoints.get(3).getAtno() == 0);
    }

    private void transformAtomsOfGuest() {
        MoleculeGraph gestUnion = guest.getGraphUnion();
        MoleculeGraph gestTransformedUnion = joinCalculator.getTransformedGuest().getGraphUnion();
        // Atoms are matched by index, which assumes the transformed guest's union lists its atoms
        // in the same order as the guest's union.
        for (int j = 0; j < gestUnion.getAtomCount(); ++j) {
            MolAtom transformed = gestTransformedUnion.getAtom(j);
            MolAtom original = gestUnion.getAtom(j);
            original.setLocation(transformed.getLocation());
        }
    }
}
