package beldetia.marvin.sketch.util.validation;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that check and carry out atom replacements and merges during sketch editing.
 */
public class AtomEditing {

	/**
	 * Checks if an atom can replace an other one.
	 @param newAtom the new atom
	 @param atom the original atom
	 @return true if atom replacement is valid.
	 */
	public static boolean isValidReplacement(MolAtom newAtom, MolAtom atom) {
	    // An Sgroup atom can only take the old atom's place if each existing bond can land on a
	    // free attachment point; for example, 3 bonds need at least 3 free points.
	    if (newAtom instanceof SgroupAtom) {
	    	return atom.getBondCount() <= ((SgroupAtom)newAtom).getSgroup().getFreeAttachmentPointCount();
	    }
	    // Plain atoms carry no attachment limit, so any other replacement is accepted.
	    return true;
	}

	/**
	* Replace a graph's atom. Nothing happens if the new atom is already in the graph.
	* @param oldAtom the atom to be replaced
	* @param newAtom the new atom
	* @param mol the graph
	*/	
	public static void replaceAtom(MolAtom oldAtom,MolAtom newAtom,MoleculeGraph mol) {
		int idx = mol.indexOf(oldAtom);
		if(idx >= 0) {
			// Setting an atom already in the graph would put it at two indices, so the call does
			// nothing in that case.
			if(!mol.contains(newAtom)) {
				mol.setAtom(idx,newAtom);
			}
		}
	}

	/**
	 * When atom A is merged into atom B based on some event (e.g. dropping), Atom A is
	 * replaced by B and A is deleted from the molecule (pending on merge lenght).
	 * If we have special objects eg Sgroup expansion points, Flowpoints, or other MAtomSetPoints refering to atom A, we need to replace it with atom B. This function
	 * solves this problem.
	 * @param document the document in which the modification happens
	 * @param atomAfterMerge atom B, which remains after the merge
	 * @param originalAtom atom A, which is replaced in the merge
	 */
	public static void fixMAtomSetPointsAfterMerge(MDocument document,MolAtom atomAfterMerge,MolAtom originalAtom) {
		if (document == null) {
			return;
		}
		MPoint pt;
		for (MObject obj:document.getAllObjects()) {
			for (int i=0;i<obj.getPointRefCount();i++) {
				// A fresh identity transform is passed on each call, so every point comes back in
				// untransformed form.
				pt = obj.getPointRef(i,new CTransform3D());
				// Only atom-set points and electron flow base points keep atom references; other
				// point kinds are left alone.
				if((pt instanceof MAtomSetPoint ||pt instanceof MEFlowBasePoint) && pt.containsAtom(originalAtom)) {
					pt.replaceAtom(originalAtom,atomAfterMerge);
				}
			}			
		}
	}

	/**
	 * Get explicit H atoms.
	 * @param atomIterator all member atoms of the selection
	 * @param fragment the selected fragment(used for Contract former SuperAtom)
	 * @param guest the merged fragment (used for Contract former SuperAtom)
	 * @return explicit H atoms
	 */
	public static MolAtom[] listExplicitHAtoms(Iterator<MolAtom> atomIterator,MoleculeGraph fragment,MoleculeGraph guest) {
            MolAtom hAtom = null;
            // When the selected fragment and the merged fragment are the same single H atom, that
            // atom is kept out of the result.
            if(MoleculeDrawingUtil.isAtom(fragment) && MoleculeDrawingUtil.isAtom(guest)) {
                MolAtom frAtom = fragment.getAtom(0);
                MolAtom guAtom = guest.getAtom(0);
                if(frAtom == guAtom && frAtom.getAtno() == 1) {
                    hAtom = fragment.getAtom(0);
                }
            }
	    List<MolAtom> list = new ArrayList<MolAtom>();
	    for(;atomIterator.hasNext();) {
		MolAtom atom = atomIterator.next();
		int atomicNumber = atom.getAtno();
		if(atomicNumber == 1 && atom != hAtom) {
                    // Only an H with exactly one bond, to a non-H atom, is listed; H2 and bridging
                    // H are skipped.
                    if(atom.getBondCount() == 1 && atom.getBond(0).getOtherAtom(atom).getAtno() != 1) { //only terminal H`s are checked
		        list.add(atom);
		    }
		} else if(atomicNumber != 1) {
		    // For heavy atoms every H neighbour is collected, so an H that is both selected and
		    // bonded to a selected atom can appear twice.
		    for(int i=0;i<atom.getBondCount();++i) {
			MolAtom ligand = atom.getLigand(i);
			if(ligand.getAtno() == 1) {
			    list.add(ligand);
			}
		    }
		}
	    }
	    // An empty iterator gives an empty array, never null.
	    MolAtom [] atoms = new MolAtom[list.size()];
	    list.toArray(atoms);
	    return atoms;
	}
}
