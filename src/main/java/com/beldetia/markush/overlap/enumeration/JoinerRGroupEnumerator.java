/*
 * Selects one R-atom that links otherwise separate parts of a fragment, for the enumeration loop
 * of its base class.
 */
package com.beldetia.markush.overlap.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.MolBreadthFirstSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JoinerRGroupEnumerator extends RGroupEnumerator {

    @Override
    public List<Integer> collectRGroupsForEnumeration(Molecule fragment) {
        // R-atoms with more than one bond are excluded so the search cannot pass through them; a
        // single-bonded R-atom can still be reached.
        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(fragment);
        List<MolAtom> excludedAtoms = new ArrayList<MolAtom>();
        for (MolAtom rAtom: MoleculeUtils.collectRAtoms(fragment)) {
            if (rAtom.getBondCount() > 1) {
                bfs.exclude(rAtom);
                excludedAtoms.add(rAtom);
            }
        }
        if (excludedAtoms.isEmpty()) {
            return Collections.emptyList();
        }
        // The search starts from the first ligand of the first excluded R-atom, so only that one
        // region is marked as reached.
        bfs.run(excludedAtoms.get(0).getLigand(0));
        // an R-atom joins separate parts if its ligands differ in reachability
        for (MolAtom atom: excludedAtoms) {
            boolean status = bfs.isReached(atom.getLigand(0));
            for (int i=1; i<atom.getBondCount(); i++) {
                if (status != bfs.isReached(atom.getLigand(i))) {
                    // Only the first joining R-atom found is returned.
                    return Arrays.asList(fragment.indexOf(atom));
                }
            }
        }
        return Collections.emptyList();

    }

}
