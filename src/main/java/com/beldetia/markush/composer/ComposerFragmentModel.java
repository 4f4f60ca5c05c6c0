/*
 * Fragment model whose scaffold is tested once at construction for R atoms, recorded as a flag.
 * The no-argument constructor always leaves the flag false.
 */
package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateChecker;

/**
 * Extension of BasicFragmentModel, with an additional flag that indicates if
 * the R groups are predefined or not.
 */
final class ComposerFragmentModel extends BasicFragmentModel {
    
    private final boolean predifinedRGroups;
    
    
    ComposerFragmentModel() {
        predifinedRGroups = false;
    }
    
    
    ComposerFragmentModel(Molecule mol) {
        super(mol);
        // The scaffold field set by the superclass constructor is inspected, so this must follow
        // super(mol).
        predifinedRGroups = MoleculeUtils.containsRAtom(scaffold);
    }
    
    
    ComposerFragmentModel(FragmentModel fragModel) {
        super(fragModel);
        predifinedRGroups = MoleculeUtils.containsRAtom(scaffold);
    }
    
    
    boolean hasPredifinedRGroups() {
        return predifinedRGroups;
    }

    
    /**
     * Adds the fragment to the R group only if no fragment already stored there is a duplicate of
     * it. Each call compares against every fragment in that group, and clone is passed on
     * unchanged.
     */
    final void addUniqueFragment(int rGroupId, Molecule fragment, boolean clone) {
        for (Molecule otherFragment : getFragments(rGroupId)) {
            if (DuplicateChecker.areDuplicates(fragment, otherFragment, false)) {
                return;
            }
        }
        
        addFragment(rGroupId, fragment, clone);
    }
    
}
