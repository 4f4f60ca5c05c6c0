package com.beldetia.markush.standardizer;

import com.beldetia.markush.model.FragmentModel;

/**
 * An action performed by {@link MarkushStandardizer} to change or correct a Markush structure in a
 * {@link FragmentModel}.
 * 
 */
public interface MarkushStandardizerAction {

    /**
     * Run the action on the Markush structure and/or its fragments in the given fragment model.
     * 
     * @param fragmentModel
     *        the fragment model of the Markush structure to process. The processed structure
     *        will be set in the fragment model.
     */
    public void run(FragmentModel fragmentModel);
}
