/*
 * Keeps the first occurrence of each distinct molecule, in arrival order. Each incoming molecule
 * is optionally standardized, hashed with a non-standardizing MoleculeHasher, and compared only
 * against earlier molecules in the same hash bucket using DuplicateChecker. The buckets hold the
 * standardized forms, while the result list holds the original objects. Through accept, the same
 * logic serves as a MolFilter.
 */
package com.beldetia.search;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Formátumtól független duplikátum szűrő.
 */
public final class DuplicateFilter implements MolFilter {
    private final boolean standardize;
    private final List<Molecule> list;
    /**
     * Hash buckets of standardized molecules; one bucket can hold several non-duplicate molecules
     * whose hashes collide.
     */
    private final Map<Integer, List<Molecule>> map;
    private final MoleculeHasher hasher;

    public DuplicateFilter() {
        this(true);
    }

    public DuplicateFilter(final boolean standardize) {
        this.standardize = standardize;
        this.list = new ArrayList<Molecule>();
        this.map = new HashMap<Integer, List<Molecule>>();
        // Hashing without standardizing, because add has already standardized the molecule when
        // the standardize flag is on.
        this.hasher = new MoleculeHasher(false);
    }

    /**
     * @return nem módosítható lista, a Molekulák a bejövő sorrendben
     */
    public static List<Molecule> filter(Collection<? extends Molecule> molecules) {
        return filter(molecules, true);
    }

    public static List<Molecule> filter(Collection<? extends Molecule> molecules, boolean standardize) {
        DuplicateFilter filter = new DuplicateFilter(standardize);
        filter.addAll(molecules);
        return filter.getMolecules();
    }

    /**
     * Valódi duplikátum szűrés hash alapján.
     *
     * @return ha a molekula "új" volt, azaz átmegy
     */
    public boolean add(Molecule mol) {
        // A null molecule throws NullPointerException before any state changes.
        Preconditions.checkNotNull(mol);

        Molecule stdMol = standardize ? MoleculeHasher.standardize(mol) : mol;
        int hashCode = hasher.hashCode(stdMol);
        if (map.containsKey(hashCode)) {
            for (Molecule otherMol : map.get(hashCode)) {
                // Both sides are already in the same form, so the checker is told not to
                // standardize again.
                if (DuplicateChecker.areDuplicates(stdMol, otherMol, false)) {
                    return false;
                }
            }
            map.get(hashCode).add(stdMol);
        } else {
            List<Molecule> mList = new ArrayList<Molecule>();
            mList.add(stdMol);
            map.put(hashCode, mList);
        }
        // The caller's original molecule is kept, not the standardized clone.
        list.add(mol);
        return true;
    }

    /**
     * @return az elfogadott molekulák száma
     */
    public int addAll(Collection<? extends Molecule> molecules) {
        Preconditions.checkNotNull(molecules);
        int count = 0;
        for (Molecule mol : molecules) {
            if (add(mol)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean accept(Molecule mol) {
        // Changes the filter's state: every molecule it accepts is remembered, so a later
        // duplicate is rejected.
        return add(mol);
    }

    /**
     * @return nem módosítható lista, a Molekulák a bejövő sorrendben
     */
    public List<Molecule> getMolecules() {
        // A read-only view, so molecules accepted later still show up in it.
        return Collections.unmodifiableList(list);
    }
}
