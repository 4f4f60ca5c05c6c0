package com.beldetia.search.transformation.util;

import com.beldetia.search.transformation.AtomIndexMapper;

/**
 * An atom index mapper given by two arrays (null arrays stand for the identity).
 */
public class ArrayBasedAtomIndexMapper extends AtomIndexMapper {

    private final IndexMap oldToNew;
    private final IndexMap newToOld;

    /**
     * The arrays are wrapped, not copied, so callers must not change them later. Null stands for
     * the identity.
     */
    public ArrayBasedAtomIndexMapper(int[] oldToNew, int[] newToOld) {
        this.oldToNew = new IndexMap(oldToNew);
        this.newToOld = new IndexMap(newToOld);
    }

    @Override
    public IndexMap getOldToNew() {
        return oldToNew;
    }

    @Override
    public IndexMap getNewToOld() {
        return newToOld;
    }
}
