package com.beldetia.overlap.storage;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.io.Sink;
import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;
import com.beldetia.descriptors.common.unguarded.UnguardedExtractor;
import com.beldetia.overlap.bruteforce.UnguardedPagedOverlap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Descriptors of one generator kept in their serialized (byte array) form, in pages. Stream
 * form: the descriptor count (an int), then each descriptor's bytes.
 *
 * @param <D> the descriptor type
 */
public final class PagedDescriptorStorage<D extends Descriptor> {

    private final int pagesize;
    private final DescriptorGenerator<D> generator;
    private final List<List<byte[]>> pages = new ArrayList<>();
    /**
     * Kept equal to the sum of the page sizes. add is the only place that changes it.
     */
    private int size;

    /**
     * @param pagesize the number of descriptors in a page
     * @param generator serializes the descriptors
     */
    public PagedDescriptorStorage(int pagesize, DescriptorGenerator<D> generator) {
        if (pagesize <= 0) {
            throw new IllegalArgumentException("Illegal page size: " + pagesize);
        }
        this.pagesize = pagesize;
        this.generator = generator;
    }

    /** Appends a descriptor of the generator. */
    public void add(D descriptor) {
        // Pages fill one at a time. Only the last can be partly full, so get can find index i at
        // page i / pagesize.
        if (pages.isEmpty() || pages.get(pages.size() - 1).size() == pagesize) {
            pages.add(new ArrayList<byte[]>(pagesize));
        }
        // Only the bytes are kept. get decodes them through the generator on every call.
        pages.get(pages.size() - 1).add(generator.toByteArray(descriptor));
        size++;
    }

    /** The i-th descriptor. */
    public D get(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException("Index " + i + " of " + size);
        }
        // With a page size of 100, index 250 is page 2, position 50.
        return generator.fromByteArray(pages.get(i / pagesize).get(i % pagesize));
    }

    public int size() {
        return size;
    }

    /**
     * Writes the descriptors to the stream, resetting the stream's back references after every
     * {@code resetInterval} descriptors (0: never) to bound its memory.
     */
    public void toBytes(ObjectOutputStream oos, SubProgressObserver po, long resetInterval) throws IOException {
        po.switchToDeterminate(size);
        try {
            // The count comes first so that deserializeUnguarded knows how many arrays to read and
            // can size its progress.
            oos.writeInt(size);
            long n = 0;
            for (List<byte[]> page : pages) {
                for (byte[] d : page) {
                    // Each array is written as a new object, never as a back reference, and is
                    // read back with readUnshared.
                    oos.writeUnshared(d);
                    // With an interval of 1000 the stream is reset after the 1000th, 2000th and so
                    // on. A reset drops the stream's table of written objects, which would
                    // otherwise keep every array alive.
                    if (resetInterval > 0 && ++n % resetInterval == 0) {
                        oos.reset();
                    }
                    po.worked(1);
                }
            }
        } finally {
            // Progress ends even when writing fails.
            po.done();
        }
    }

    /**
     * Reads descriptors written by {@link #toBytes} into their raw form for brute force overlap.
     *
     * @param onDescriptorRead told each descriptor read, may be null
     */
    public static <D extends Descriptor, T extends Serializable> UnguardedPagedOverlap<T> deserializeUnguarded(
            int pagesize, DescriptorGenerator<D> generator, UnguardedExtractor<D, T> extractor,
            UnguardedDissimilarityCalculator<T> calculator, ObjectInputStream ois, Sink<Descriptor> onDescriptorRead,
            SubProgressObserver po) throws IOException, ClassNotFoundException {
        UnguardedPagedOverlap<T> r = new UnguardedPagedOverlap<T>(pagesize, calculator);
        // The count written by toBytes. With 0 the result is empty.
        int n = ois.readInt();
        po.switchToDeterminate(n);
        try {
            for (int i = 0; i < n; i++) {
                // Anything in the stream that is not a byte array throws ClassCastException here.
                D d = generator.fromByteArray((byte[]) ois.readUnshared());
                if (onDescriptorRead != null) {
                    // The sink gets the full descriptor before it is reduced to its raw form.
                    onDescriptorRead.put(d);
                }
                // The raw forms keep the stream order, so index i in the result is the i-th
                // descriptor written.
                r.add(extractor.apply(d));
                po.worked(1);
            }
        } finally {
            // Progress ends even when reading fails part way.
            po.done();
        }
        return r;
    }
}
