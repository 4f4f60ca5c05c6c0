package beldetia.marvin.sketch.util.validation;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks Sgroup related edit operations.
 */
public class ValidateSgroups {

    /**
     * Checks whether the given Sgroup can be ungrouped by removing the
     * attachment point given by <code>atom</code>.
     * @param sgroup The Sgroup is being checked to see if it can be ungrouped
     * @param atom Attachment point on Sgroup.
     * @param free true if only free attachment points are considered.
     */
    public static boolean isRemovable(Sgroup sgroup, MolAtom atom, boolean free) {
        SgroupType stype = sgroup.getSgroupType();
        // Only superatom and amino acid Sgroups have attachment points; all other types use the
        // Sgroup's own removable flag.
        if (SgroupType.SUPERATOM.equals(stype) || SgroupType.AMINOACID.equals(stype)) {
            SuperatomSgroup ssg = (SuperatomSgroup)sgroup;
            // The free flag picks between free attachment point orders only and all of them.
            List<Integer> attachmentPointOrders = (free ? ssg.getFreeAttachmentPointOrders(atom) : ssg.getAttachmentPointOrders(atom));
            if (attachmentPointOrders != null && !attachmentPointOrders.isEmpty()) {
                // if there are valences on the sgroup atom, then the Sgroups
                // can only be removed, if the number of valences is larger than
                // the number of attachment points on the atom
                return ssg.getExternalConnections(atom) > attachmentPointOrders.size();
            }
        }
        return sgroup.isRemovable();
    }

    /**
     * Checks whether the given Sgroup can be exploaded by removing the
     * attachment point given by <code>atom</code>.
     * @param sgroup The Sgroup is being checked to see if it can be exploaded
     * @param atom Attachment point.
     * @param attachedBond the bond to be restored
     */
    public static boolean isRemovable(final Sgroup sgroup, final MolAtom atom, final MolBond attachedBond) {
        if (sgroup instanceof SuperatomSgroup && ((SuperatomSgroup)sgroup).isContracted()) {
            SuperatomSgroup ssg = (SuperatomSgroup)sgroup;
            List<Integer> attachmentPointOrders = null;
            // No bond given, or an atom with no attachment points, means the Sgroup's own
            // removable flag decides.
            if (null == attachedBond || (attachmentPointOrders = ssg.getAttachmentPointOrders(atom)) == null || attachmentPointOrders.isEmpty()) {
                return sgroup.isRemovable(); // no attachment point, or valence-only attachment point.
            }
            MolBond b;
            for (int i = 0; i < atom.getBondCount(); ++i) {
                b = atom.getBond(i);
                // Only a bond that leaves the Sgroup (neither it nor its other atom belongs to the
                // Sgroup) and equals the given bond triggers the valence check.
                if (ssg.indexOf(b) == -1 && ssg.indexOf(b.getOtherAtom(atom)) == -1 && b == attachedBond) {
                    // if there are valences on the sgroup atom, then the Sgroups
                    // can only be removed, if the number of valences is larger than
                    // the number of attachment points on the atom
                    return ssg.getExternalConnections(atom) > attachmentPointOrders.size();
                }
            }
        }
        // Expanded superatoms and non-superatom Sgroups are always judged by their own removable
        // flag.
        return sgroup.isRemovable();
    }

	/**
	 * Returns the child-parent hierarchy of removable Sgroups containing the given atom. 
	 * @param atom the atom to be checked if it is part of an Sgroup.
         * @param free true if only free attachment points are considered.
	 * @param mol the molecule
	 * @return removable Sgroups with descending depth.
	 */
	public static Sgroup[] getRemovableSgroups(MolAtom atom, MoleculeGraph mol, final boolean free) {
		Sgroup minsg = null;
		// Sgroups are only kept by Molecule, so any other graph gives null.
		if (mol instanceof Molecule) {
			minsg = ((Molecule)mol).findSmallestSgroupContaining(atom);
			if (null != minsg) {
				List<Sgroup> removableSgs = new ArrayList<Sgroup>();
                Sgroup tmpSgroup = minsg;
				// Walks from the innermost Sgroup outward through parents while the atom is still
				// a member, so the result is ordered innermost first.
				while (null != tmpSgroup && tmpSgroup.indexOf(atom) >= 0) {
					if (isRemovable(tmpSgroup, atom, free)) {
						removableSgs.add(tmpSgroup);
					}
                    tmpSgroup = tmpSgroup.getParentSgroup();
				}
				// Null, not an empty array, signals that nothing can be removed.
				if (removableSgs.size() == 0) {
					return null;
				}
				Sgroup[] sgs = new Sgroup[removableSgs.size()];
				removableSgs.toArray(sgs);
				return sgs;
			}
		}
		return null;
	}

    /**
     * Returns the child-parent hierarchy of removable Sgroups containing the given atom.
     * @param atom the atom to be checked if it is part of an Sgroup.
     * @param attachedBond null for natural drop. otherwise an unoccupied valence bond.
     * @param mol the molecule
     * @return removable Sgroups with descending depth.
     */
    public static Sgroup[] getRemovableSgroups(MolAtom atom, final MolBond attachedBond, MoleculeGraph mol) {
        Sgroup minsg = null;
        // Same walk as the overload above, but removability is judged against the given bond
        // instead of the free flag.
        if (mol instanceof Molecule) {
            minsg = ((Molecule)mol).findSmallestSgroupContaining(atom);
            if (null != minsg) {
                List<Sgroup> removableSgs = new ArrayList<Sgroup>();
                Sgroup tmpSgroup = minsg;
                while (null != tmpSgroup && tmpSgroup.indexOf(atom) >= 0) {
                    if (isRemovable(tmpSgroup, atom, attachedBond)) {
                        removableSgs.add(tmpSgroup);
                    }
                    tmpSgroup = tmpSgroup.getParentSgroup();
                }
                if (removableSgs.size() == 0) {
                    return null;
                }
                Sgroup[] sgs = new Sgroup[removableSgs.size()];
                removableSgs.toArray(sgs);
                return sgs;
            }
        }
        return null;
    }

	/**
	* Ungroups the child Sgroup.
	* @param atom1 first atom from the Sgroup
	* @param atom2 second atom from the Sgroup
	* @param molecule the molecule
	*/
	public static void ungroupSgroupOf(MolAtom atom1,MolAtom atom2,MoleculeGraph molecule) {
		// The caller's contract is that Sgroup-carrying graphs are Molecule instances; anything
		// else is a hard error.
		if(!(molecule instanceof Molecule)) {
			throw new IllegalArgumentException("Host molecule has to be an instance of Molecule, if it contains S-groups" +
					", and this exception should not be seen by anyone. Please report if you seen it though at " +
					"support@sketcher.example.");
		}
		Sgroup o1 = ((Molecule)molecule).findSmallestSgroupContaining(atom1);
		Sgroup o2 = ((Molecule)molecule).findSmallestSgroupContaining(atom2);
		// Only the case where both atoms share the same innermost Sgroup is handled here.
		if(o1 != null && o2 != null && o1 == o2 ) {
			Molecule mol = o1.getParentMolecule();
			mol.ungroupSgroup(o1,0);
		}
	}

	/**
	* Ungroups all child Sgroups containing atom.
	* @param molecule the molecule
	* @param atom atom
	*/
	public static void ungroupSgroupOf(MolAtom atom, MoleculeGraph molecule) {
		// Only Sgroups removable with free attachment points considered are ungrouped.
		Sgroup[] sgroups = getRemovableSgroups(atom, molecule, true);
		if(sgroups != null) {
			ungroupSgroupOf(sgroups);
		}
	}

	/**
	 * Ungroups Sgroups around both ends of a dropped bond, then the innermost Sgroup shared by
	 * both ends.
	 */
	public static void ungroupSgroupOf(final MolBond droppedBond, final MoleculeGraph molecule) {
		MolAtom atom1 = droppedBond.getAtom1();
		MolAtom atom2 = droppedBond.getAtom2();
		// Each end is handled first, so the shared-Sgroup lookup after these calls sees the
		// structure that remains.
		ungroupSgroupOf(atom1, molecule);
		ungroupSgroupOf(atom2, molecule);
		// ungroup the smallest Sgroup of the two atoms if it is the same one.
		ungroupSgroupOf(atom1, atom2, molecule);
	}
	
	/**
	* Ungroups parent Sgroups.
	* @param sgroups parent Sgroups.
	* @return true if ungrouping performed successfully
	*/
	public static boolean ungroupSgroupOf(Sgroup[] sgroups) {
            if(sgroups != null) {
                for(int i = 0; i < sgroups.length; ++i) {
                    // The parent molecule is read per Sgroup, as the Sgroups in the array need not
                    // share one molecule.
                    Molecule mol = sgroups[i].getParentMolecule();
                    mol.ungroupSgroup(sgroups[i],0);
                }
                return true;
            }
            // False only when the array is null; a non-null empty array still returns true.
            return false;
	}
}
