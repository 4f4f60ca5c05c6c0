/*
 * Fetches the Markush structure from the fragment model, runs the library 2D fixer on it and
 * stores the fixed structure back into the model.
 */
package com.beldetia.markush.standardizer;

import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;

/**
 * Action to fix the 2D coordinates the Markush structure.
 */
public final class Fixer2DAction implements MarkushStandardizerAction {

    @Override
    public void run(FragmentModel fragModel) {
        RgMolecule markush = fragModel.getMarkush();
        Fixer2D.fixStructure(markush);
        fragModel.setMarkush(markush);
    }
}
