/*
 * Merges one atom (the guest) into another (the host) during a join and records the surviving atom
 * in merged. merge() is the only entry point. It may first copy the guest's atom number onto a
 * host that is a star atom of a repeating unit. It then tries the strategies in a fixed order:
 * incoming superatom, bond onto a superatom host, bondless override, attachment point change, and
 * finally the multicenter fallback. The fallback, and a superatom merge that MergeUtil rejects,
 * leave merged null, so cleanUpBonds removes bonds left invalid and picks guestAtom as the result.
 * Because hostAtom and guestAtom can be swapped mid-merge, switchWasMade tells later steps whether
 * to fuse the graphs.
 */
package beldetia.marvin.sketch.util.join;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.util.topology.FragmentFinders;
import beldetia.marvin.sketch.util.validation.AtomEditing;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.moleculeutil.MergeUtil;

/**
 * The class performs merging of two {@link MolAtom} or {@link Sgroup} items, and fixes
 * additional problems produced by this merging. The merged result can be accessed by the
 * {@link #getMergedAtom()} method.
 */
public class AtomMerger {

    /**
     * Not final because switchAtoms can exchange hostAtom and guestAtom partway through a merge.
     */
    private MolAtom hostAtom;
    private MolAtom guestAtom;

    private final MoleculeGraph host;
    private final MoleculeGraph guest;
    private final MoleculeGraph activeFrag;
    /**
     * Stays null until a strategy chooses the surviving atom; merge() then reads null as the
     * signal to run cleanUpBonds.
     */
    private MolAtom merged = null;
    /**
     * Flipped on each swap, so after two swaps it is false again; replaceHostToBeGuestInPlace
     * fuses host with guest only while it is true.
     */
    private boolean switchWasMade = false;

    /**
     * Prepare this merger instance for merging {@code hostAtom} and {@code guestAtom}.
     * @param hostAtom An atom for absorb the {@code guestAtom}.
     * @param guestAtom An atom that appered to be merged with the {@code hostAtom}.
     * @param host The graph where the {@code hostAtom} stored in.
     * @param guest The graph where the {@code guestAtom} stored in.
     * @param activeFrag The active fragment in the joined molecules.
     */
    public AtomMerger(MolAtom hostAtom, MolAtom guestAtom, MoleculeGraph host, MoleculeGraph guest, MoleculeGraph activeFrag) {
        this.hostAtom = hostAtom;
        this.guestAtom = guestAtom;
        this.host = host;
        this.guest = guest;
        this.activeFrag = activeFrag;
    }

    /**
     * Merge the two atom in internal hostAtom and guestAtom fields.
     */
    public void merge() {

        // A null host, or an atom merged with itself, needs no work; merged then equals hostAtom,
        // which may be null.
        if (hostAtom == null || hostAtom == guestAtom) {
            merged = hostAtom;
            return;
        }
        // Runs before the branch tests, because it can rewrite hostAtom's atom number, and the
        // fallback later reads that number.
        specifyEndgroupIfNeeded(hostAtom, guestAtom);
        if (guestAtom instanceof SgroupAtom) {
            if (MergeUtil.isMergePossible(hostAtom, guestAtom)) {
                replaceAtomWithIncomingSuperAtom();
            }
        } else if (isConnectigBondToSuperAtom()) {
            doMergeBondToSuperAtom();
        } else if ((isFictionalOrSpecialAttributeAtom(guestAtom) || isExistingAtom(guestAtom)) && guestAtom.getBondCount() == 0) {
            doOverrideAtom();
        } else if (isAttachmentPointChanged()) {
            simpleConnectGuestInActiveFragToHost();
        } else {
            mergeMulticenterSgroupAtom();
        }

        // Only the branches that never assigned merged reach here, and after the cleanup guestAtom
        // becomes the result.
        if (merged == null) {
            cleanUpBonds();
        }
    }

    private void doOverrideAtom() {
        AtomMergeUtil.merge(hostAtom, guestAtom);
        simpleConnectGuestInActiveFragToHost();
    }

    /**
     * The host's group is ungrouped first, then the host is merged into the guest, and the guest
     * takes the host's place in the active fragment, so the incoming superatom survives.
     */
    private void replaceAtomWithIncomingSuperAtom() {
        ungroupHostSgroupIfNeeded();
        MergeUtil.mergeAtoms(hostAtom, guestAtom, true);
        AtomEditing.replaceAtom(hostAtom, guestAtom, activeFrag);
        merged = guestAtom;
    }

    private void ungroupHostSgroupIfNeeded() {
        // Ungroups only when the host belongs to a group that has no free attachment points left
        // and the host graph is a Molecule.
        if (hostAtom.getAttachParentSgroup() != null && (SgroupUtilShadow.getFreeAttachmentPoints(hostAtom).isEmpty()) && host instanceof Molecule) {
            ((Molecule) host).ungroupSgroup(hostAtom.getAttachParentSgroup());
        }
    }

    private void doMergeBondToSuperAtom() {
        // A valid replacement merges the guest into the superatom host and fuses the guest graph
        // into the host graph. Otherwise the host is merged into the guest, and a guest atom
        // number of 0 is set to 6.
        if (AtomEditing.isValidReplacement(hostAtom, guestAtom)) {
            MergeUtil.mergeAtoms(guestAtom, hostAtom, false);
            host.fuse(guest);
            merged = hostAtom;
        } else {
            MergeUtil.mergeAtoms(hostAtom, guestAtom, true);
            if (guestAtom.getAtno() == 0) {
                guestAtom.setAtno(6);
            }
            merged = guestAtom;
        }
    }

    private boolean isConnectigBondToSuperAtom() {
        // A guest that is a SelectionMolecule, or a guest atom with no bonds, does not count as a
        // bond reaching the superatom.
        return hostAtom instanceof SgroupAtom &&
                !(guest instanceof SelectionMolecule) &&
                guestAtom.getBondCount() != 0;
    }

    private void simpleConnectGuestInActiveFragToHost() {
        AtomEditing.replaceAtom(guestAtom, hostAtom, activeFrag);
        merged = hostAtom;
    }

    private void cleanUpBonds() {
        removeInvalidBondsOfMergedStructures(guestAtom);
        merged = guestAtom;
    }

    private void mergeMulticenterSgroupAtom(){
        // For a host with atom number 137, the guest's single bond is stretched and the roles are
        // swapped, so the former host is folded into the former guest below.
        if (hostAtom.getAtno() == 137) {
            makeGuestsBondHalfAsLong();
            switchAtoms();
        }

        // Runs after any swap, so guestAtom here may be the original host.
        if (guestAtom.getAtno() == 0) {
            ungroupHostSgroupIfNeeded();
            AtomMergeUtil.merge(guestAtom, hostAtom);
        }
        guestAtom.twicesumbonds(false, false);
        replaceHostToBeGuestInPlace();
    }

    private void makeGuestsBondHalfAsLong() {
        // Moves only when there is exactly one bond. The neighbour is pushed away by half its
        // offset: a guest at (0,0,0) and a neighbour at (2,0,0) move the neighbour to (3,0,0).
        if (guestAtom.getBondCount() == 1) {
            DPoint3 origin = guestAtom.getLocation();
            MolAtom other = guestAtom.getBond(0).getOtherAtom(guestAtom);
            // other is the fragment
            DPoint3 position = other.getLocation();
            position.x += (position.x - origin.x) * 0.5;
            position.y += (position.y - origin.y) * 0.5;
            position.z += (position.z - origin.z) * 0.5;
            other.setLocation(position);
        }
    }

    private void switchAtoms() {
        MolAtom tmp = hostAtom;
        hostAtom = guestAtom;
        guestAtom = tmp;
        switchWasMade = !switchWasMade;
    }

    private void removeInvalidBondsOfMergedStructures(MolAtom atom) {
        removeInvalidBondsOfHost(atom);
        removeInvalidBondsOfGuest();
    }

    /**
     * Walks backwards, so removing a bond does not shift the indexes of bonds still to be visited.
     */
    private void removeInvalidBondsOfHost(MolAtom atom) {
        MoleculeGraph hostUnion = host.getGraphUnion();
        for (int i = hostUnion.getBondCount() - 1; i >= 0; --i) {
            MolBond bond = hostUnion.getBond(i);
            boolean invalidBondFound = isBondInvalid(atom, bond);
            if (invalidBondFound) {
                removeBondFromMolecules(bond);
            }
        }
    }

    private void removeBondFromMolecules(MolBond bond) {
        host.removeBond(bond);
        // The bond is removed from both graphs, because after a merge it may be held by either
        // one.
        guest.removeBond(bond);
    }

    /**
     * A bond is invalid if it joins an atom to itself, or if it names the given atom while that
     * atom's own bond list no longer holds it.
     */
    private boolean isBondInvalid(MolAtom atom, MolBond bond) {
        if (isBondSelfCyclic(bond)) {
            return true;
        }

        if (isBondContainAtom(bond, atom)) {
            return isBondAndAtomInconsistent(atom, bond);
        }
        return false;
    }

    private boolean isBondAndAtomInconsistent(MolAtom atom, MolBond bond) {
        for (int j = 0; j < atom.getBondCount(); ++j) {
            if (atom.getBond(j) == bond) {
                return false;
            }
        }
        return true;
    }

    private boolean isBondContainAtom(MolBond bond, MolAtom atom) {
        return bond.getAtom1() == atom || bond.getAtom2() == atom;
    }

    private boolean isBondSelfCyclic(MolBond bond) {
        return bond.getAtom1() == bond.getAtom2();
    }

    /**
     * On the guest side only self-looped bonds are removed; the atom-consistency check applies
     * only to the host union.
     */
    private void removeInvalidBondsOfGuest() {
        MoleculeGraph otherUnion = guest.getGraphUnion();
        for (int i = otherUnion.getBondCount() - 1; i >= 0; --i) {
            MolBond b = otherUnion.getBond(i);
            if (isBondSelfCyclic(b)) {
                guest.removeBond(b);
            }
        }
    }

    private boolean isExistingAtom(MolAtom guestAtom) {
        return guestAtom.getAtno() >= 200 &&
               guestAtom.getAtno() <= 215;
    }

    private boolean isFictionalOrSpecialAttributeAtom(MolAtom guestAtom) {
        return guestAtom.getAtno() == 0 ||
               guestAtom.getAtno() == 131 && guestAtom.getQueryString() != null;
    }

    private boolean isAttachmentPointChanged() {
        boolean rgatomJoin = guestAtom.getAtno() == 134 &&
                          MoleculeDrawingUtil.isAtom(guest) &&
                          host instanceof RgMolecule &&
                          ((RgMolecule) host).rgroupIdOf(hostAtom) == guestAtom.getRgroup();
        boolean attachmentAdded = MoleculeDrawingUtil.isAtom(guest) &&
                                  guestAtom.getAtno() == 138 &&
                                  guestAtom.getRgroupAttachmentPointOrder() == -1;
        return rgatomJoin || attachmentAdded;
    }

    private void specifyEndgroupIfNeeded(MolAtom hostAtom, MolAtom guestAtom) {
        // Applies only when hostAtom has any bit of 0x89 set and its parent is a Molecule. Every
        // repeating-unit group that counts hostAtom as a star atom makes the host take the guest's
        // atom number.
        if (hostAtom != null && ((hostAtom.getFlags() & 0x89) != 0)) {
            MoleculeGraph p = hostAtom.getParent();
            if (p instanceof Molecule) {
                Molecule mol = (Molecule) p;
                for (int i = 0; i < mol.getSgroupCount(); i++) {
                    if (mol.getSgroup(i) instanceof RepeatingUnitSgroup) {
                        RepeatingUnitSgroup sg = (RepeatingUnitSgroup) mol.getSgroup(i);
                        if (sg.isStarAtom(hostAtom)) {
                            hostAtom.setAtno(guestAtom.getAtno());
                        }
                    }
                }
            }
        }
    }

    private void replaceHostToBeGuestInPlace() {
        // The location and the fragment test are taken before merging, because merging and
        // replacing change both the atom's data and the topology.
        DPoint3 location = hostAtom.getLocation();
        boolean inSameFragment = FragmentFinders.inSameFragment(guestAtom, hostAtom);

        MergeUtil.mergeAtoms(hostAtom, guestAtom, true);

        // hostAtom is taken out of the guest graph before the guest atom takes its place in the
        // active fragment.
        guest.removeAtom(hostAtom);
        AtomEditing.replaceAtom(hostAtom, guestAtom, activeFrag);

        if (switchWasMade) {
            host.fuse(guest);
        }

        // The old position is restored only when both atoms were already in one fragment;
        // otherwise the guest keeps its own location.
        if (inSameFragment) {
            guestAtom.setLocation(location);
        }
    }

    /**
     * Returns the merged atom. Can be null if {@link #merge()} has not been called
     * or no host atom was given.
     * @return The merged atom.
     */
    public MolAtom getMergedAtom() {
        return merged;
    }
}
