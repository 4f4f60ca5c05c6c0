/*
 * Searcher contract: it takes a query and a target molecule, each optionally with an array of atom
 * indices, and can preset atom-to-atom matches through addMatch. It then either yields hits one at
 * a time or only reports whether any match exists.
 */
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

public interface SimpleSearcher {
    void setQuery(Molecule query);

    void setQuery(Molecule query, int[] queryAtoms);

    void setTarget(Molecule target);

    void setTarget(Molecule target, int[] targetAtoms);

    void addMatch(int queryAtomIdx, int targetAtomIdx);

    SearchHit findNextHit() throws SearchException;

    boolean isMatching() throws SearchException;
}
