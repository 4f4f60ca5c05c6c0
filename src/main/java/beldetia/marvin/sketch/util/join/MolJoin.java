package beldetia.marvin.sketch.util.join;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class collect primary and secondary join points from the active fragment.
 * The primary atoms are the exposed atoms without any atom mapping and other artifacts
 * constrains which causes the atom to be non-joinable (secondary) atom.
 *
 */

public class MolJoin implements Serializable {

	/**
	 * These are not read anywhere in this class.
	 */
	private static final long serialVersionUID = 1880834186820654343L;

    static final int CMD_SUM = 0;
    static final int CMD_MIN = 1;

    private JoinPointsCalculator joinCalculator = null;

    /**
     * The molecule that will contain the molToJoin.
     */
    private MoleculeGraph host = null;
    
    /**
     * The guest provided by the template.
     */
    private MoleculeGraph guest = null;

    /**
     * Passes options 0, so the joint calculator gets no option bits.
     */
    public MolJoin(MoleculeGraph host, MoleculeGraph guest, double stickdst, 
                   double mergedst, MolAtom joint, CTransform3D viewTranformation) {
        this(host, guest, stickdst, mergedst, joint, viewTranformation, 0);
    }
    public MolJoin(MoleculeGraph host, MoleculeGraph guest,double stickdst, 
                   double mergedst, MolAtom joint, CTransform3D viewTransformation, int opts) {
        this.host = host;
        this.guest = guest;
        joinCalculator = new JoinPointsCalculator(host, guest, stickdst, mergedst, joint, viewTransformation, opts);
    }

    /**
     * Each filter can veto a candidate atom pair. The returned atoms are the merged join points;
     * an empty list means nothing was merged.
     */
    private List<MolAtom> merge(SelectionMolecule sel, MoleculeGraph activeFrag, JoinPointFilter... filters) {
        JoinPointMerger jpm = new JoinPointMerger(sel, activeFrag, joinCalculator, host, guest, filters);
        jpm.mergeJoinPoints();
        return jpm.getCollectedAtoms();
    }


	/**
	 * Walks out from a over every bond that does not cross sg's brackets. Each neighbour not yet
	 * in any Sgroup is added to sg and all of sg's ancestors, then the walk continues from it.
	 * Atoms just added now belong to an Sgroup, so each atom is entered at most once and rings end
	 * the walk. Recursion depth grows with fragment size.
	 */
	private void mergeToSgroupRecursion(MolAtom a, MoleculeGraph mol, Sgroup sg) {
		
		for (int k = 0; k < a.getBondCount(); k++) {
			MolBond b = a.getBond(k);
			if (sg.isBracketCrossingBond(b)) {
				continue;// merging over bracket is not allowed
			}
			
			MolAtom otherAtom = (a == b.getAtom1() ? b.getAtom2() : b.getAtom1());
			// A neighbouring Sgroup atom brings its whole Sgroup in as a child of sg.
			if (otherAtom instanceof SgroupAtom) {
				sg.addChildSgroup(((SgroupAtom) otherAtom).getSgroup());
			}

			// mol must be a Molecule, or this cast throws ClassCastException.
			if (((Molecule) mol).findSgroupContaining(otherAtom) == null) {
				((Molecule) mol).setSgroupParent(otherAtom, sg, true);

				// in long and weird Sgroup inclusion hierarchy concerning Sgroups at the 
				// end of Sgroup containment hierarchy could escape auto assigning to 
				// the parents of the upper Sgroups... so we chekc it manually here
				Sgroup psg = sg;
				while((psg = psg.getParentSgroup()) != null) {
					((Molecule) mol).setSgroupParent(otherAtom, psg, true);
				}

				mergeToSgroupRecursion(otherAtom, mol, sg);
			}
		}
	}
    
    /**
     In case of not local merging and merging to Sgroup, recursively include those
     atoms which is belong to the merging fragment.
     */
	private void mergeToSgroup(MolAtom a, MoleculeGraph mol, Sgroup sg, int options) {
		// Nothing is extended when the atom is in no Sgroup or when local merging was requested.
		if (sg == null || isLocalMerging(options)) {
			return;// local merging or not in Sgroup
		}

		if (SgroupUpdate.isSgroupToExtendToSubgraph(sg.getSgroupType())
				|| SgroupUpdate.isSgroupToExtendToWholeFragments(sg.getSgroupType()) || SgroupType.SRU.equals(sg.getSgroupType())) {

			mergeToSgroupRecursion(a, mol, sg);

			if (SgroupUpdate.isSgroupToExtendToWholeFragments(sg.getSgroupType())) {// multi centre
				// Uses the type of the first existing bracket, so sg must already have at least
				// one.
				SgroupBracketGenerator.generateBracketCoords(sg, sg.getBrackets().get(0).getType());
			}

		} else if (sg instanceof SuperatomSgroup) {// functional group
			
			SuperatomSgroup sasg = (SuperatomSgroup) sg;

			// Only bonds that came from the guest become crossing bonds of the superatom. When
			// checkCrossingBondType returns true, the join stops with IllegalStateException.
			a.setAttachParentSgroup(sasg);

			// The leaving bond should not considered to be bracket bond!
			for (int i = a.getBondCount() - 1; i >= 0; i--) {
				MolBond bond = a.getBond(i);
				if (guest.contains(bond)) {
					if (SuperatomSgroupUtil.checkCrossingBondType(a, sasg, bond.getType())) {
						throw new IllegalStateException(
								"The type of the given bond is not the same as the defined crossing bond type of the leaving group.");
					}
					SuperatomSgroupUtil.addCrossingBond(sasg, a, bond);
				}
			}

		}
	}


	private boolean isLocalMerging(int options) {
		// Only the bit with value 2 is read; all other bits are ignored here.
		return (options & 2) != 0;// local merging flag
	}
    /**
     * Join the given <code>molToJoin</code> into the active fragment of the stored
     * {@link #host}. The join is calculated based on the given parameters.
     *
     * @param molToJoin the molecule to be merged into the active fragment
     * @param options option flags for the merging; the value 2 turns on local merging
     *
     * @return the selection of the joined molecule if any atoms were merged,
     * <code>null</code> otherwise.
     *
     */
    public SelectionMolecule join(MoleculeGraph molToJoin, int options) {
    	
    	// Built before merging so the merger can collect the joined atoms into this selection.
    	SelectionMolecule molToJoinAsSelection = createSelectionMoleculeToJoin(molToJoin);
    	
    	MDocument hostDoc = host.getDocument();
    	
    	MoleculeGraph activePartOfOriginalMol = joinCalculator.getActiveFrag();
    	
    	AromatizationHelper aromatizationHelper = new AromatizationHelper(molToJoin, joinCalculator, options, host, molToJoinAsSelection);

        List<MolAtom> toCheck = merge(molToJoinAsSelection, activePartOfOriginalMol, 
                        new OwnMultiCenterFilter((Molecule)host), 
                        new MulticenterSgroupJoinFilter(host, guest));
    	// Nothing merged and molToJoin already inside host counts as a perfect match. Documents
    	// are compared when both have one, otherwise graphs. A match skips fusing and all per-atom
    	// checks.
    	boolean molsArePerfectMatch = toCheck.size() == 0 && (hostDoc != null && molToJoin.getDocument() != null ? hostDoc.contains(molToJoin.getDocument()) : host.contains(molToJoin)); 
    	
		// Sizes are taken before fuseDoc so fixMolToJoin can compare them afterwards.
		MoleculeGraph molToJoinUnion = molToJoin.getGraphUnion();
		int naCurfrag = molToJoinUnion.getAtomCount();
    	int nbCurfrag = molToJoinUnion.getBondCount();
    	int naOrig = host.getGraphUnion().getAtomCount();
    	int nbOrig = host.getGraphUnion().getBondCount();

    	if (!molsArePerfectMatch) {
        	
    		// Must precede mergeToSgroup, which looks up the merged atoms' Sgroups in host.
    		MDocumentHandler.fuseDoc(molToJoinAsSelection, host);    	
    		
    		for (MolAtom a : toCheck) {
    			mergeToSgroup(a, host, ((Molecule)host).findSmallestSgroupContaining(a), options);
    			valanceCheckMergedAtoms(a);
    		}
    		
    		// Merged atoms are valence checked again after dearomatization.
    		aromatizationHelper.dearomatizeIfNeeded();
    			
    		valanceCheckMergedAtoms(toCheck);
    		checkQueryProperties(molToJoin, toCheck);
    	}
    	
        unsetAnyBondsFromCoords(molToJoin);
    	
    	// Runs even on a perfect match.
    	fixMolToJoin(molToJoin, naCurfrag, nbCurfrag, naOrig, nbOrig);
    	
		host.valenceCheck();   		
		
		// Returns null when no atom was merged, even if molToJoin was fused into host.
		return  toCheck.size() > 0 ? molToJoinAsSelection : null;
	}
    
    /**
     * If host did not grow by exactly molToJoin's atom and bond counts, molToJoin is emptied.
     * Example: 10 host atoms plus 6 joined atoms, but 14 afterwards, so molToJoin is cleared.
     */
    private void fixMolToJoin(MoleculeGraph molToJoin, int naCurfrag, int nbCurfrag, int naOrig, int nbOrig) {
		MoleculeGraph uthat = host.getGraphUnion();
		if (uthat.getAtomCount() != naOrig + naCurfrag || 
				uthat.getBondCount() != nbOrig + nbCurfrag) {
			molToJoin.removeAll();
		}
    }
    
    /**
     * A single bond of non-zero type clears host's anyBondsFromCoords property, so the scan stops
     * at the first one.
     */
    private void unsetAnyBondsFromCoords(MoleculeGraph molToJoin) {
    	
		MoleculeGraph molToJoinUnion = molToJoin.getGraphUnion();
		
        for (int i = 0; i <  molToJoinUnion.getBondCount(); ++i) {//bonds
            if (molToJoinUnion.getBond(i).getType() != MolBond.ANY) {
                ((Molecule)host).setProperty("anyBondsFromCoords", null);
                break;
            }
        }
    }

	/**
	 * The default options are installed only when the parent has valence checking enabled. The
	 * atom's own valenceCheck runs either way.
	 */
	private void valanceCheckMergedAtoms(MolAtom a) {
		if (a.getParent().isValenceCheckEnabled()) {
			a.getParent().setValenceCheckOptions(buildDefaultValanceCheckOption());
		}
		a.valenceCheck();
	}

	private void checkQueryProperties(MoleculeGraph molToJoin, List<MolAtom> tocheck) {
		//check Query Properties 
		List<MolAtom> topropcheck = collectMergedAtomsWithQueryProperties(tocheck, molToJoin.getGraphUnion());
		applyQueryPropertyCheck(topropcheck);
	}

	private void valanceCheckMergedAtoms(List<MolAtom> tocheck) {
		for (Iterator<MolAtom> it = tocheck.iterator(); it.hasNext(); ) {
		    MolAtom a = it.next();
		    valanceCheckMergedAtoms(a);
		}	
	}

	private void applyQueryPropertyCheck(List<MolAtom> topropcheck) {
		for (Iterator<MolAtom> it = topropcheck.iterator(); it.hasNext(); ) {
		    MolAtom a = it.next();
		    a.qpropCheck();
		}
	}

	/**
	 * Atoms with an R or r query property are kept, except those in joinedAtoms.
	 */
	private List<MolAtom> collectMergedAtomsWithQueryProperties(List<MolAtom> joinedAtoms, MoleculeGraph molToJoinUnion) {
		List<MolAtom> topropcheck = new ArrayList<MolAtom>();
		for (int i = molToJoinUnion.getAtomCount() - 1; i >= 0; i--) {//atoms
		    MolAtom a = molToJoinUnion.getAtom(i);
		    if ((a.getQProp("R") != null) || (a.getQProp("r") != null)) {
		        if (!joinedAtoms.contains(a)) {
		            topropcheck.add(a);
		        }
		    }
		}
		return topropcheck;
	}

	private SelectionMolecule createSelectionMoleculeToJoin(MoleculeGraph molToJoin) {
		SelectionMolecule molToJoinAsSelection = createMolToJoinAsSelection(molToJoin);
    	createMDocumentForMolToJoinAsSelection(molToJoin.getDocument(), molToJoinAsSelection);
    	
    	MDocumentHandler.fuseDoc(molToJoin, molToJoinAsSelection);
		return molToJoinAsSelection;
	}

	private void createMDocumentForMolToJoinAsSelection(
			MDocument molToJoinDoc, SelectionMolecule molToJoinAsSelection) {
		// Without a document on molToJoin, neither host nor the selection gets one here.
		if (molToJoinDoc != null) {
    		
    		if (host.getDocument() == null) {
    			// to create mdocument for the host molecule as well
    			new MDocument(host);
    		} 
    		
    		if (molToJoinAsSelection.getDocument() == null) {
    			//correct the type of mdocument for the selection mol
    			new MSelectionDocument(molToJoinAsSelection);
    		}
    	}
	}

	private SelectionMolecule createMolToJoinAsSelection(MoleculeGraph molToJoin) {
		SelectionMolecule molToJoinAsSelection;
    	// A Molecule supplies its own selection type; any other graph gets a plain
    	// SelectionMolecule.
    	if (molToJoin instanceof Molecule) {
    		molToJoinAsSelection = ((Molecule) molToJoin).newSelectionMolecule();
    	} else {
    		molToJoinAsSelection = new SelectionMolecule();
    	}
		return molToJoinAsSelection;
	}


	private ValenceCheckOptions buildDefaultValanceCheckOption() {
		ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
		builder.setLocalAromaticChecking(false);
		builder.setTraditionalNitrogenAllowed(true);
		return builder.build();
	}


    /**
     * Returns true if the given atom belongs to the (secondary or primary)
     * join point list.
     *
     * @param a atom
     *
     * @return true if the atom is exposed with merging
     */
    public boolean isJoin(MolAtom a) {
        return joinCalculator.isJoin(a);
    }

    public List<MolAtom> getPrimaryJoinPoints(JoinPointFilter ... filters) {
    	return	joinCalculator.getPrimaryJoins(filters);
    } 

    public List<MolAtom> getSecondaryJoinPoints(JoinPointFilter ...filter) {
        return joinCalculator.getSecondaryJoins(filter);
    }
}
