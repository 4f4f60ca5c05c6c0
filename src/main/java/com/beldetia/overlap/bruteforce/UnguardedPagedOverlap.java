package com.beldetia.overlap.bruteforce;

import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of descriptors in their raw form, held in pages, with the calculator that compares them
 * by brute force: every stored descriptor is compared with the query.
 *
 * @param <T> the raw descriptor form
 */
public final class UnguardedPagedOverlap<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pagesize;
    private final List<List<T>> pages;
    private final UnguardedDissimilarityCalculator<T> calculator;
    private final List<T> storage;

    /**
     * @param pagesize the number of descriptors in a page
     */
    public UnguardedPagedOverlap(int pagesize, UnguardedDissimilarityCalculator<T> calculator) {
        // The pages list is not shared with any other instance until withComparator is called.
        this(pagesize, new ArrayList<List<T>>(), calculator);
    }

    private UnguardedPagedOverlap(int pagesize, List<List<T>> pages, UnguardedDissimilarityCalculator<T> calculator) {
        if (pagesize <= 0) {
            throw new IllegalArgumentException("Illegal page size: " + pagesize);
        }
        this.pagesize = pagesize;
        this.pages = pages;
        this.calculator = calculator;
        // A live view over the pages, so descriptors added later are seen through it.
        this.storage = new PagedList();
    }

    /** Appends a descriptor. */
    public void add(T descriptor) {
        // A page is opened only when none exists or the last one is full. So every page but the
        // last holds exactly pagesize descriptors, which the index arithmetic in PagedList relies
        // on.
        if (pages.isEmpty() || pages.get(pages.size() - 1).size() == pagesize) {
            pages.add(new ArrayList<T>(pagesize));
        }
        pages.get(pages.size() - 1).add(descriptor);
    }

    /** The stored descriptors in order, a read-only view. */
    public List<T> getStorage() {
        return storage;
    }

    /** The same descriptors compared by another calculator (the pages are shared). */
    public UnguardedPagedOverlap<T> withComparator(UnguardedDissimilarityCalculator<T> other) {
        // The page list is shared, so a descriptor added through either instance is seen by both.
        return new UnguardedPagedOverlap<T>(pagesize, pages, other);
    }

    /** The dissimilarity of each stored descriptor (as target) to the query. */
    public double[] dissimilarities(T query) {
        // The order of r is page order, so r[i] belongs to getStorage().get(i).
        double[] r = new double[storage.size()];
        int i = 0;
        for (List<T> page : pages) {
            for (T t : page) {
                // The stored descriptor is passed first and the query second.
                r[i++] = calculator.calculateDissimilarity(t, query);
            }
        }
        return r;
    }

    @Override
    public String toString() {
        return storage.size() + " descriptors in " + pages.size() + " pages of " + pagesize + ", compared by " + calculator;
    }

    /** The pages seen as one list. */
    private final class PagedList extends java.util.AbstractList<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public T get(int index) {
            // Rejected here because an index past the last descriptor could still fall inside the
            // capacity of the last page.
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("Index " + index + " of " + size());
            }
            // With a page size of 100, index 250 is page 2, position 50.
            return pages.get(index / pagesize).get(index % pagesize);
        }

        @Override
        public int size() {
            // Three pages of 100 with 20 in the last give 2 * 100 + 20 = 220.
            return pages.isEmpty() ? 0 : (pages.size() - 1) * pagesize + pages.get(pages.size() - 1).size();
        }
    }

}
