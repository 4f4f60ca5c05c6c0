/*
 * Combines two molecule graphs and their documents. fuseDoc fuses m1 into m2 unless the two share
 * an atom, then moves the eligible drawing objects from m1's document into m2's and removes them
 * from m1's.
 */
package beldetia.marvin.sketch.util.join;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MElectronContainer;

import java.util.ArrayList;
import java.util.List;

public class MDocumentHandler {
    static void fuseDoc(MoleculeGraph m1, MoleculeGraph m2) {
        if (!hasCommonPart(m1, m2)) {
            m2.fuse(m1);
        }
        MDocument m1doc = m1.getDocument();
        MDocument m2doc = m2.getDocument();
        if (m1doc != null) {
            List<Integer> added = new ArrayList<Integer>();
            for (int i = 0; i < m1doc.getObjectCount(); i++) {
                MObject mo = m1doc.getObject(i);
                // Because && binds tighter than ||, an object moves if it is not m1's own
                // structure and not internally selectable, or if it is any electron container.
                if ((!(mo instanceof MChemicalStruct) || ((MChemicalStruct) mo).getMoleculeGraph() != m1)
                        && !mo.isInternalSelectable() || mo instanceof MElectronContainer) {
                    if (!m2doc.contains(mo)) {
                        m2doc.addObject(mo);
                    }
                    added.add(Integer.valueOf(i));
                }
            }
            // removing from m1 all the objects which were moved to m2
            for (int i = added.size() - 1; i >= 0; i--) {
                int k = added.get(i).intValue();
                m1doc.removeObject(k);
            }
        }
    }

    private static boolean hasCommonPart(MoleculeGraph m1, MoleculeGraph m2) {
        for (MolAtom atom : m1.getAtomArray()) {
            if (m2.contains(atom)) { return true; }
        }
        return false;
    }

}
