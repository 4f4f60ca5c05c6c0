/*
 * Works out where a guest structure should attach to a host structure and moves a clone of the
 * guest into place. The constructor does all the work in a fixed order. First it finds one or two
 * primary pairs from 2D distances under the view transformation, then snaps a clone of the guest
 * onto them with a BondMerger. Last, it finds secondary pairs by comparing the moved guest atoms
 * with the remaining host atoms. Both join lists are flat lists of alternating host and guest
 * atoms. The lazily built filteredHostAtoms list holds host atoms not in the guest and shrinks as
 * atoms are used, so later searches cannot reuse them.
 */
package beldetia.marvin.sketch.util.join;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondEntity;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.util.geometry.BondMerger;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.marvin.sketch.util.topology.FragmentFinders;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.moleculeutil.MergeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class JoinPointsCalculator {
    /**
     * Flat list of host/guest pairs: index 0 and 2 are host atoms, index 1 and 3 the guest atoms
     * they join. It holds 2 or 4 entries, or is null when no join was found.
     */
    private List<MolAtom> primaryJoinPoints;

    /**
     * Starts as the guest itself; findPrimaryJoinPoints replaces it with a clone moved onto the
     * host, and findSecondaryJoinPoints then moves single atoms of that clone.
     */
    private MoleculeGraph transformedGuest = null;

    private MoleculeGraph hostGraphUnion;

    private MoleculeGraph host;

    private MoleculeGraph guestGraphUnion;

    /**
     * Built on first use by getFilteredHostAtoms and changed in place by both join searches; see
     * that method.
     */
    private List<MolAtom> filteredHostAtoms = null;

    /**
     * Pairs in the same host/guest order as primaryJoinPoints; stays null when no primary join
     * exists, since findSecondaryJoinPoints returns early.
     */
    private List<MolAtom> secondaryJoinPoints;

    /**
     * Returns with the primary join points matched the given filters.
     * 
     * @param filters
     *            JoinPointFilter transformers to be applied to the candidate
     *            join points
     * 
     * @return List of pairs of {@link MolAtom} objects marking valid primary
     *         join points
     */
    public List<MolAtom> getPrimaryJoins(JoinPointFilter... filters) {
        return filterJoinPoints(primaryJoinPoints, filters);
    }

    /**
     * Returns with the secondary join points matched the given filters.
     * 
     * @param filter
     *            JoinPointFilter transformers to be applied to the candidate
     *            join points
     * 
     * @return List of pairs of {@link MolAtom} objects marking valid seconary
     *         join points
     */
    public List<MolAtom> getSecondaryJoins(JoinPointFilter... filter) {
        return filterJoinPoints(secondaryJoinPoints, filter);
    }

    /**
     * Returns if the atom is a valid join atom.
     * 
     * @param atom
     *            the atom to test
     * @return true if the atom is listed in the primary keyset or in the
     *         secondary keyset
     */
    public boolean isJoin(MolAtom atom) {
        // When a primary list exists, only it is searched; the secondary list is consulted only
        // when the primary list is null.
        if (primaryJoinPoints != null) {
            return primaryJoinPoints.contains(atom);
        } else if (secondaryJoinPoints != null) {
            return secondaryJoinPoints.contains(atom);
        }
        return false;
    }

    /**
     * Returns with the transformed guest molecule.
     * 
     * @return MoleculeGraph object representing the transformed guest molecule
     */
    public MoleculeGraph getTransformedGuest() {
        return transformedGuest;
    }

    /**
     * Walks the flat list two entries at a time and keeps a pair only if every filter accepts it.
     * A trailing odd entry is never examined. With no filters, or a null or empty list, the given
     * list object itself is returned rather than a new list.
     */
    private List<MolAtom> filterJoinPoints(List<MolAtom> list, JoinPointFilter... filters) {
        if (filters.length > 0 && list != null && list.size() > 0) {
            List<MolAtom> retval = new ArrayList<MolAtom>();
            for (int i = 0; i < list.size() - 1; i += 2) {
                boolean valid = true;
                // The loop stops at the first filter that rejects the pair, so later filters are
                // not called for it.
                for (int j = 0; j < filters.length && valid; j++) {
                    if (!filters[j].isValidJoin(list.get(i), list.get(i + 1))) {
                        valid = false;
                    }
                }
                if (valid) {
                    retval.add(list.get(i));
                    retval.add(list.get(i + 1));
                }
            }
            return retval;
        } else {
            return list;
        }
    }

    /**
     * Returns with the part of the host structure currently under the
     * modification.
     * 
     * @return MoleculeGraph asoociated with the atoms possibly affected by the
     *         join
     */
    public MoleculeGraph getActiveFrag() {
        // Atoms reached by findFrag from each join atom's index in the host union are gathered
        // into one selection.
        SelectionMolecule frag = new SelectionMolecule();
        if (primaryJoinPoints != null) {
            for (int i = 0; i < primaryJoinPoints.size(); i++) {
                int j = hostGraphUnion.indexOf(primaryJoinPoints.get(i));
                if (j >= 0) {
                    hostGraphUnion.findFrag(j, 1, frag);
                }
            }
            // Runs backwards so that removeAtom does not shift atoms not yet checked; guest atoms
            // are dropped only from what the primary points added, before the secondary points add
            // theirs.
            for (int i = frag.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = frag.getAtom(i);
                if (guestGraphUnion.contains(atom)) {
                    frag.removeAtom(i);
                }
            }
        }
        if (secondaryJoinPoints != null) {
            for (int i = 0; i < secondaryJoinPoints.size(); i++) {
                int j = hostGraphUnion.indexOf(secondaryJoinPoints.get(i));
                if (j >= 0) {
                    hostGraphUnion.findFrag(j, 1, frag);
                }
            }
        }
        return frag;
    }

    /**
     * Creates an instance of JoinPointsCalculator.
     * 
     * @param host
     *            the host molecule for joining/merging
     * @param guest
     *            the guest molecule for joining/merging
     * @param stickdst
     *            maximal distance for searching join points
     * @param mergedst
     *            maximal allowed distance for merging
     * @param joint
     *            atom that might demand the joining anchor pair
     * @param viewTransformation
     *            the viewtransformation used
     * @param opts
     *            join pair detection options - 4:prevent multiple join pair
     *            detection
     */
    public JoinPointsCalculator(MoleculeGraph host, MoleculeGraph guest, double stickdst,
            double mergedst, MolAtom joint, CTransform3D viewTransformation, int opts) {
        // host is kept whole for the Sgroup bond lookup in the bond-based search, while the two
        // graph unions are used for atom and bond scans.
        this.host = host;
        hostGraphUnion = host.getGraphUnion();
        guestGraphUnion = guest.getGraphUnion();
        transformedGuest = guest;
        // The primary search must run first: the secondary search reads primaryJoinPoints and the
        // moved clone it leaves in transformedGuest.
        findPrimaryJoinPoints(stickdst, joint, viewTransformation, opts);
        findSecondaryJoinPoints(mergedst);
    }

    // CHECKSTYLE:OFF
    @SuppressWarnings("deprecation")
    private void findPrimaryJoinPoints(final double stickDistance,
            final MolAtom pimaryJoinAtom, final CTransform3D viewTransformation, final int opts) {
        MolAtom firstHostJoinAtom = null;
        MolAtom firstGuestJoinAtom = null;
        MolAtom secondHostJoinAtom = null;
        MolAtom secondGuestJoinAtom = null;        

        List<MolAtom> foundJoins = new ArrayList<MolAtom>();
        // An explicit joint atom becomes both the host and the guest side of the first pair.
        if (pimaryJoinAtom != null) {
            firstGuestJoinAtom = pimaryJoinAtom;
            firstHostJoinAtom = pimaryJoinAtom;
        } else if (hostGraphUnion.getAtomCount() == 1 && guestGraphUnion.getAtomCount() == 1) {
            // Two single atoms join only when one's label area contains the other. A guest Sgroup
            // atom must also have at least as many free attachment points as the host atom has
            // bonds.
            if ((!(guestGraphUnion.getAtom(0) instanceof SgroupAtom)
                    || (hostGraphUnion.getAtom(0).getBondCount() <= ((SgroupAtom) guestGraphUnion
                            .getAtom(0)).getSgroup().getFreeAttachmentPointCount()))
                    && ((DistanceCalculations.isLabelOfAtomContainingAtom(hostGraphUnion.getAtom(0),
                            guestGraphUnion.getAtom(0), viewTransformation) || (DistanceCalculations
                            .isLabelOfAtomContainingAtom(guestGraphUnion.getAtom(0),
                                    hostGraphUnion.getAtom(0), viewTransformation))))) {
                firstHostJoinAtom = hostGraphUnion.getAtom(0);
                firstGuestJoinAtom = guestGraphUnion.getAtom(0);
            }
        } else if (hostGraphUnion.getAtomCount() == 1) {
            // A single host atom is matched against every guest atom with soleIsHost true, so the
            // label test in findJoinablePairToAtom can apply.
            MolAtom atom = findJoinablePairToAtom(viewTransformation, stickDistance,
                    hostGraphUnion.getAtom(0), true, guestGraphUnion.getAtomArray());
            if (atom != null) {
                firstHostJoinAtom = hostGraphUnion.getAtom(0);
                firstGuestJoinAtom = atom;
            }
        } else if (guestGraphUnion.getAtomCount() == 1) {
            MolAtom atom = findJoinablePairToAtom(viewTransformation, stickDistance,
                    guestGraphUnion.getAtom(0), false, hostGraphUnion.getAtomArray());
            // A lone guest atom needs the found host atom to pass isAllowedMerge as well.
            if (atom != null && isAllowedMerge(atom, guestGraphUnion.getAtom(0))) {
                firstHostJoinAtom = atom;
                firstGuestJoinAtom = guestGraphUnion.getAtom(0);
            }
        } else if (guestGraphUnion.getAtomCount() > 1) {

                // Reached when the guest has several atoms and the host has none or several. Each
                // host atom's nearest guest atom is a candidate, and minimalDistance shrinks with
                // every accepted pair. For example, with stickDistance 1.0, candidates at 0.8 and
                // then 0.5 end with the 0.5 pair.
                double minimalDistance = stickDistance;
                for (MolAtom atom : hostGraphUnion.getAtomArray()) {
                    MolAtom nearest = DistanceCalculations.findNearestAtom(atom,
                            viewTransformation, guestGraphUnion.getAtomArray());
                    if (nearest != null) {
                        double currentMinimalDistance = DistanceCalculations.calculate2DDistance(
                                atom, nearest, viewTransformation);                        
                                if(!isSameAtom(atom, nearest) && (currentMinimalDistance < minimalDistance) && isAllowedMerge(atom, nearest)) {
                            minimalDistance = currentMinimalDistance;
                            firstHostJoinAtom = atom;
                            firstGuestJoinAtom = nearest;
                        }
                    }
                }

        }

        if (firstHostJoinAtom != null && firstGuestJoinAtom != null) {
            foundJoins.add(firstHostJoinAtom);
            foundJoins.add(firstGuestJoinAtom);
            // Option bit 4 turns off the search for a second pair, which is only tried when both
            // sides have more than one atom.
            if ((opts & 4) == 0
                    && guestGraphUnion.getAtomCount() > 1 && hostGraphUnion.getAtomCount() > 1) {
                double minimalDistance = stickDistance;
                // The second pair must use a non-hydrogen, non-Sgroup neighbour of the first guest
                // atom that lies in the guest. Its host partner is the nearest filtered host atom
                // within stickDistance that is not already bonded to the first host atom, unless
                // both are Sgroup atoms.
                for (MolAtom ligand : firstGuestJoinAtom.getLigands()) {
                    if (guestGraphUnion.contains(ligand) && ligand.getAtno() != 1
                            && !(ligand instanceof SgroupAtom)) {
                        for (MolAtom atom : getFilteredHostAtoms()) {
                            if (atom != firstHostJoinAtom && atom != firstGuestJoinAtom
                                    && atom != ligand && (atom.getBondTo(firstHostJoinAtom) == null
                                    || (atom instanceof SgroupAtom && firstHostJoinAtom instanceof SgroupAtom))) {
                                double currentDistance = DistanceCalculations.calculate2DDistance(
                                        atom, ligand, viewTransformation);
                                if (currentDistance < minimalDistance) {
                                    secondHostJoinAtom = atom;
                                    secondGuestJoinAtom = ligand;
                                    minimalDistance = currentDistance;
                                }
                            }
                        }
                    }
                }
            }
            if (secondHostJoinAtom != null && secondGuestJoinAtom != null) {
                foundJoins.add(secondHostJoinAtom);
                foundJoins.add(secondGuestJoinAtom);
            }
        } else {
            // Fallback when no atom pair was found: the nearest guest atom to a host bond is
            // searched instead. distance is shared across both loops below, so an ordinary bond
            // replaces an Sgroup bond only if it is strictly closer.
            double distance = stickDistance;
            MolBond joinBond = null;
            SgroupBondContainer hostAminoAcidBonds = SgroupBondUtil
                    .initBondContainerFromMoleculeGraph(host);

            /*
             * if it draws to the bond of an aminoacid but it can not be drawn
             * to an atom of the side chain of the aminoacid, it will report
             * that the ligand connects to the bond
             */
            if (hostAminoAcidBonds != null) {
                for (Iterator<SgroupBondEntity> it = hostAminoAcidBonds.iterator(); it.hasNext();) {
                    final SgroupBondEntity aabond = it.next();
                    for (MolAtom atom : guestGraphUnion.getAtomArray()) {
                        double currentDistance = aabond.getDistanceTo(atom, viewTransformation);
                        if (currentDistance < distance) {
                            distance = currentDistance;
                            firstGuestJoinAtom = atom;
                            joinBond = aabond.getBond();
                        }
                    }
                }
            }

            for (MolBond bond : hostGraphUnion.getBondArray()) {
                // Bonds touching a guest atom are skipped, so the guest cannot join onto itself.
                if (!guestGraphUnion.contains(bond.getAtom1())
                        && !guestGraphUnion.contains(bond.getAtom2())) {
                    /*
                     * when the guest is a bond, skip host bonds having an
                     * Sgroup atom with free attachment atoms
                     */
                    if (MoleculeDrawingUtil.isBond(guestGraphUnion)
                            && (((bond.getAtom1() instanceof SgroupAtom) && (((SgroupAtom) bond
                                    .getAtom1()).getSgroup().getFreeAttachAtoms().length != 0)) || ((bond
                                    .getAtom2() instanceof SgroupAtom) && (((SgroupAtom) bond
                                            .getAtom2()).getSgroup().getFreeAttachAtoms().length != 0)))) {
                        continue;
                    }
                    // Bonds with a hydrogen end are only considered when the guest is a single
                    // atom.
                    if ((guestGraphUnion.getAtomCount() == 1)
                            || (bond.getAtom1().getAtno() != 1 && bond.getAtom2().getAtno() != 1)) {

                        for (MolAtom atom : guestGraphUnion.getAtomArray()) {
                            double currentDistance = DistanceCalculations.distanceFromBond(bond,
                                    viewTransformation, atom);
                            if (currentDistance < distance) {
                                distance = currentDistance;
                                firstGuestJoinAtom = atom;
                                joinBond = bond;
                            }
                        }
                    }
                }

            }

            // Of the chosen bond's two ends, the one nearer to the guest atom becomes the host
            // join atom. If that end is an Sgroup atom, no pair is recorded.
            if (firstGuestJoinAtom != null && joinBond != null
                    && !(firstGuestJoinAtom instanceof SgroupAtom)) {
                double distanceToAtom1 = DistanceCalculations.calculate2DDistance(joinBond
                        .getAtom1(), firstGuestJoinAtom, viewTransformation);
                double distanceToAtom2 = DistanceCalculations.calculate2DDistance(joinBond
                        .getAtom2(), firstGuestJoinAtom, viewTransformation);
                firstHostJoinAtom = distanceToAtom1 < distanceToAtom2 ? joinBond.getAtom1()
                        : joinBond.getAtom2();
                if (firstHostJoinAtom instanceof SgroupAtom) {
                    firstHostJoinAtom = null;
                } else {
                    foundJoins.add(firstHostJoinAtom);
                    foundJoins.add(firstGuestJoinAtom);
                }
                
            }
        }

        // A pair is dropped when all of these hold: its atoms lie in the same fragment, the guest
        // has more than one atom, and their real (not view) locations are more than stickDistance
        // apart. The atno 138 and R-group conditions must also allow it. Each pair that is kept
        // has its host atom taken out of filteredHostAtoms.
        if (foundJoins.size() == 2 || foundJoins.size() == 4) {
            for (int i = 0; i < foundJoins.size(); i += 2) {
                if (((foundJoins.get(i).getAtno() != 138 && foundJoins.get(i + 1).getAtno() != 138) || (((foundJoins
                        .get(i).getRgroupAttachmentPointOrder() == -1)
                        || (foundJoins.get(i + 1).getRgroupAttachmentPointOrder() == -1) || (foundJoins
                        .get(i).getBondCount()
                        + foundJoins.get(i + 1).getBondCount() <= 1))))
                        && FragmentFinders.inSameFragment(foundJoins.get(i), foundJoins.get(i + 1))
                        && guestGraphUnion.getAtomCount() != 1
                        && foundJoins
                                .get(i)
                                .getLocation()
                                .distance(foundJoins.get(i + 1).getLocation()) > stickDistance) {
                    // Both removals use index i, since the second entry shifts down into it.
                    // Stepping i back by 2 lets the loop look at the pair that moved into this
                    // position.
                    foundJoins.remove(i);
                    foundJoins.remove(i);
                    i -= 2;
                } else {
                    getFilteredHostAtoms().remove(foundJoins.get(i));
                }
            }
        }
        // Removals can leave 0 entries, which ends up as null here just like finding no join.
        primaryJoinPoints = (foundJoins.size() == 2 || foundJoins.size() == 4) ? foundJoins : null;
        // The guest is cloned before transforming, so the caller's guest graph is never moved.
        // With null join points the clone is returned unmoved.
        transformedGuest = snapToHost(primaryJoinPoints, transformedGuest.clone(), viewTransformation);
    }

    // CHECKSTYLE:ON

    private boolean isAllowedMerge(MolAtom atomFromHost, MolAtom nearestAtomFromGuest) {
        // Two Sgroup atoms are judged by MergeUtil. When only one side is an Sgroup atom, its free
        // attachment points must cover the other atom's bonds; for example, a guest Sgroup with 1
        // free point and a host atom with 2 bonds is refused. The host-side check is skipped when
        // the guest union is a SelectionMolecule.
        if (atomFromHost instanceof SgroupAtom && nearestAtomFromGuest instanceof SgroupAtom) {
            return MergeUtil.isMergePossible(atomFromHost, nearestAtomFromGuest);
        } else if (nearestAtomFromGuest instanceof SgroupAtom) {
            return ((SgroupAtom) nearestAtomFromGuest).getSgroup().getFreeAttachmentPointCount() >= atomFromHost
                    .getBondCount();
        } else if (atomFromHost instanceof SgroupAtom
                && !(guestGraphUnion instanceof SelectionMolecule)) {
            return ((SgroupAtom) atomFromHost).getSgroup().getFreeAttachmentPointCount() >= nearestAtomFromGuest
                    .getBondCount();
        }
        return true;
    }

    private boolean isSameAtom(MolAtom atom, MolAtom nearest) {
        return atom == nearest;
    }

    /**
     * A candidate must differ from soleAtom and pass the attachment-point check for whichever side
     * is the Sgroup atom. It is accepted if it lies within stickDistance, or, when the sole atom
     * is the host, if the host's label contains it and it is nearer than the current pick. The
     * distance limit itself never shrinks, so a later candidate inside it replaces an earlier one.
     */
    private MolAtom findJoinablePairToAtom(CTransform3D viewTransformation, double stickDistance,
            MolAtom soleAtom, boolean soleIsHost, MolAtom... atomsToExamine) {
        MolAtom retval = null;
        double prefferedMaxDistance = stickDistance;
        for (MolAtom atom : atomsToExamine) {
            if (!isSameAtom(atom, soleAtom)
                    && (soleIsHost
                            && (!(atom instanceof SgroupAtom) || soleAtom.getBondCount() <= ((SgroupAtom) atom)
                                    .getSgroup().getFreeAttachmentPointCount()) || (!soleIsHost && (!(soleAtom instanceof SgroupAtom) || atom
                            .getBondCount() <= ((SgroupAtom) soleAtom).getSgroup()
                            .getFreeAttachmentPointCount())))) {
                double distanceOfAtoms = DistanceCalculations.calculate2DDistance(soleAtom, atom,
                        viewTransformation);
                if (distanceOfAtoms < prefferedMaxDistance
                        || (soleIsHost && DistanceCalculations.isLabelOfAtomContainingAtom(
                                soleAtom, atom, viewTransformation)
                                && (retval == null || DistanceCalculations.calculate2DDistance(
                                        retval, soleAtom, viewTransformation) > distanceOfAtoms))) {
                    retval = atom;
                }
            }
        }
        return retval;
    }

    private void findSecondaryJoinPoints(double mergedst) {
        // Without primary points there is nothing to align, and secondaryJoinPoints stays null.
        if (primaryJoinPoints == null) {
            return;
        }
        secondaryJoinPoints = new ArrayList<MolAtom>();
        // Atoms of the moved clone are paired with the original guest atoms by index, which relies
        // on the clone keeping the atom order of guestGraphUnion.
        MoleculeGraph transformedGuestGraphUnion = transformedGuest.getGraphUnion();
        for (int i = 0; i < transformedGuestGraphUnion.getAtomCount(); i++) {
            MolAtom examinedTransformedGuestAtom = transformedGuestGraphUnion.getAtom(i);
            MolAtom equvivalentOfExaminedAtomInGuest = guestGraphUnion.getAtom(i);
            // Guest atoms at positions 1 or 3 of a primary pair have their moved copy placed
            // exactly on the host atom listed just before them.
            if (primaryJoinPoints.indexOf(equvivalentOfExaminedAtomInGuest) == 1
                    || primaryJoinPoints.indexOf(equvivalentOfExaminedAtomInGuest) == 3) {
                final MolAtom correspondingHostAtom = primaryJoinPoints
                        .get(primaryJoinPoints.indexOf(equvivalentOfExaminedAtomInGuest) - 1);
                examinedTransformedGuestAtom.setLocation(correspondingHostAtom.getLocation());
            }
            // Hydrogens of a multi-atom guest, Sgroup atoms and atoms at the host positions 0 and
            // 2 are not merged.
            if (!(transformedGuest.getAtomCount() > 1 && examinedTransformedGuestAtom.getAtno() == 1)
                    && !(examinedTransformedGuestAtom instanceof SgroupAtom)
                    && (primaryJoinPoints.indexOf(equvivalentOfExaminedAtomInGuest) != 0 && primaryJoinPoints
                            .indexOf(equvivalentOfExaminedAtomInGuest) != 2)) {
                // The scan runs backwards so that removing entry j does not skip the next host
                // atom. Every host atom closer than mergedst (real coordinates) is recorded as a
                // pair and consumed, so one guest atom can gain several pairs.
                for (int j = getFilteredHostAtoms().size() - 1; j >= 0; j--) {
                    MolAtom examinedHostAtom = getFilteredHostAtoms().get(j);
                    if (examinedHostAtom != equvivalentOfExaminedAtomInGuest
                            && examinedTransformedGuestAtom.getLocation().distance(examinedHostAtom.getLocation()) < mergedst) {
                        examinedTransformedGuestAtom.setLocation(examinedHostAtom.getLocation());
                        secondaryJoinPoints.add(examinedHostAtom);
                        secondaryJoinPoints.add(equvivalentOfExaminedAtomInGuest);
                        getFilteredHostAtoms().remove(j);
                    }
                    if (examinedHostAtom == equvivalentOfExaminedAtomInGuest) {
                        getFilteredHostAtoms().remove(j);
                    }
                }
            }
        }
    }

    /**
     * Lazily built list of host-union atoms that are not in the guest union. The same mutable list
     * is returned on every call, so removals made by one search are seen by the next.
     */
    private List<MolAtom> getFilteredHostAtoms() {
        if (filteredHostAtoms == null) {
            filteredHostAtoms = new ArrayList<MolAtom>();
            for (MolAtom atom : Arrays.asList(hostGraphUnion.getAtomArray())) {
                if (!guestGraphUnion.contains(atom)) {
                    filteredHostAtoms.add(atom);
                }
            }

        }
        return filteredHostAtoms;
    }

    private MoleculeGraph snapToHost(List<MolAtom> joinPoints, MoleculeGraph struct,
            CTransform3D currentViewTransform) {
        if (joinPoints == null) {
            return struct;
        }
        BondMerger bondMerger;
        // With two pairs, BondMerger gets both host atoms and both guest atoms, so the two pairs
        // together set the transform. With one pair, only that pair is used. The transform is
        // applied to struct in place.
        if (joinPoints.size() == 4) {
            bondMerger = new BondMerger(new MolAtom[] { joinPoints.get(0), joinPoints.get(2) },
                    new MolAtom[] { joinPoints.get(1), joinPoints.get(3) }, currentViewTransform);
        } else {
            bondMerger = new BondMerger(joinPoints.get(0), joinPoints.get(1), currentViewTransform);
        }
        struct.transform(bondMerger.getTransform());
        return struct;
    }
}
