package beldetia.clustering.util;

import beldetia.calculations.clean.Optimization;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * Simple implementation of RAIterator based on the simpler IterateAccess.
 * Sequential reading goes directly through the base. Before the first random access
 * all elements are cached, and further access is served from the cache.
 *
 * @param <E> the element type
 */
public class SimpleRAIterateAccess<E> implements RAIterator<E> {

    /**
     * Snapshot of the base modification count; any call that finds the base changed since
     * construction throws ConcurrentModificationException.
     */
    IterateAccess<E> base;
    int expectedCC;
    Vector<E> cache = null;
    E nextE = null;
    boolean lastReached = false;
    /**
     * Stays -1 while reading goes straight through the base; size() sets it, after which every
     * read is served from the cache.
     */
    int cacheIndex = -1;        // for random access.

    /**
     * Number of elements already handed out by next(), so switching to the cache continues at the
     * same position.
     */
    int readCount = 0;

    /**
     * Constructor of RAIterator which allows to specify sorting for the elements.
     * @param base the underlying iteration
     * @param comp the comparator used for sorting, or null to keep the base order
     */
    public SimpleRAIterateAccess(IterateAccess<E> base, final Comparator<E> comp) {
        this.base = base;
        expectedCC = base.getCC();
        // size() fills the cache as a side effect, so the sort works on the cached copy and leaves
        // the base order untouched.
        if( comp != null && size() > 0){
            final Vector<E> cf = cache;
            Optimization.quickSort(0, cf.size()-1, new Optimization.Sortable() {
                public boolean isGreater(int i, int j) {
                    return comp.isGreater(cf.get(i), cf.get(j));
                }

                public void swap(int i, int j) {
                    E tmp = cf.get(i);
                    cf.setElementAt(cf.get(j), i);
                    cf.setElementAt(tmp, j);
                }
            } );
        }
    }

    /**
     * Constructor of a RAIterator on the unchanged order of the base Iterator.
     * @param base the underlying iteration
     */
    public SimpleRAIterateAccess(IterateAccess<E> base) {
        this(base, null);
    }

    void checkCC() {
        if( base.getCC() != expectedCC ){
            throw new ConcurrentModificationException();
        }
    }

    public void reset() {
        checkCC();
        // Once cached, reset only rewinds the cache index; the base is not touched again.
        if( cacheIndex != -1){
            cacheIndex = 0;
        } else {
            base.reset();
            nextE = null;
            lastReached = false;
            readCount = 0;
        }
    }

    public boolean hasNext() {
        checkCC();
        if( cacheIndex != -1){
            return cacheIndex < cache.size();
        }
        if( lastReached ){
            return false;
        }
        // Prefetches one element so that hasNext() can be called repeatedly without consuming
        // anything.
        if( nextE == null ){
            nextE = base.fetchNext();
        }
        // A null from the base marks the end, so null elements cannot be iterated.
        if( nextE == null ){
            lastReached = true;
        }
        return nextE != null;
    }

    public E next() {
        checkCC();
        if( !hasNext() ){
            throw new IndexOutOfBoundsException();
        }
        if( cacheIndex != -1){
            return cache.get(cacheIndex++);
        }
        if( nextE == null ){
            throw new UnsupportedOperationException();
        }
        E ret = nextE;
        nextE = null;
        readCount++;
        return ret;
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public int size() {
        checkCC();
        if( cacheIndex != -1){
            return cache.size();
        }
        // Rereads the base from the start, so the whole sequence is cached regardless of how far
        // sequential reading got.
        base.reset();
        cache = new Vector<E>();

        while( true ){
            E n = base.fetchNext();
            if( n == null ){
                break;
            }
            cache.add(n);
        }
        // Continues from the elements already returned: after three next() calls the next element
        // is cache entry 3.
        cacheIndex =  readCount;
        return cache.size();
    }

    public E get(int i) {
        checkCC();
        // Calling size() here builds the cache on first random access.
        if( i > size() ){
            throw new IndexOutOfBoundsException();
        }
        return cache.get(i);
    }

    public int getCC() {
        checkCC();
        return base.getCC();
    }

    public int indexOf(E e) {
        checkCC();
        int s = size();
        for (int ii=0; ii<s; ii++){
            // Compares by identity, not equals(); an absent element throws instead of returning
            // -1.
            if( e == get(ii) ){
                return ii;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public boolean isGetSupported() {
        return true;
    }

}
