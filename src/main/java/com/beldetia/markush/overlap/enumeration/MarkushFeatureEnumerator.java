/*
 * Expands each fragment through the library's Markush enumerator and gathers every structure it
 * yields. Afterwards it ungroups the S-groups in every fragment of the input model.
 */
package com.beldetia.markush.overlap.enumeration;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.Molecule;

import com.beldetia.markush.overlap.OverlapFragmentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MarkushFeatureEnumerator extends OverlapFragmentModel.FragmentModelEnumerator {
    
    private static final Logger logger = Logger.getLogger(MarkushFeatureEnumerator.class.getName());

    @Override
    public List<Molecule> enumerateFragment(Molecule mol) {
        try {
            List<Molecule> result = new ArrayList<Molecule>();
            MolEnumerator enumerator = new MarkushEnumeratorFactory()
                            .createEnumerator(mol);
            while (enumerator.hasMoreElements()) {
                Molecule nextFragment = enumerator.nextElement();
                result.add(nextFragment);
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return Arrays.asList(mol);
        }
    }

    @Override
    public void postEnumerationStep() {
        for (Molecule fragment: getInputModel()) {
            fragment.ungroupSgroups();
        }
    }

 
}
