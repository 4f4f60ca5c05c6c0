package com.beldetia.markush.standardizer;

import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.search.DuplicateFilter;

import java.util.List;

/**
 * Action to remove duplicated fragments from the fragment model. The fragment model is modified
 * accordingly.
 * 
 */
public final class RemoveDuplicatedFragmentsAction implements MarkushStandardizerAction {

    private final boolean standardizeFragments;

    /**
     * Create an action used to remove duplicated fragments. Fragments are standardized before
     * determining duplication.
     */
    public RemoveDuplicatedFragmentsAction() {
        this(true);
    }

    /**
     * Create an action used to remove duplicated fragments.
     *
     * @param standardizeFragments
     *            set to true if fragments are standardized before determining duplication.
     */
    public RemoveDuplicatedFragmentsAction(boolean standardizeFragments) {
        this.standardizeFragments = standardizeFragments;
    }

    @Override
    public void run(FragmentModel fragModel) {
        for (int rGroupId : fragModel.getRGroupIds()) {
            // When standardizeFragments is true, fragments are standardized before duplicates are
            // determined.
            List<Molecule> uniqueFrags = DuplicateFilter.filter(fragModel.getFragments(rGroupId), standardizeFragments);
            fragModel.setFragments(rGroupId, uniqueFrags, false);
        }
    }
}
