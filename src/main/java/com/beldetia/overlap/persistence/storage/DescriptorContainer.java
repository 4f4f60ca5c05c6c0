/*
 * Bundles an overlap-analysis context, an index projector and a paged descriptor overlap, and
 * moves that bundle through object streams. The static write method puts a deserializer object on
 * the stream first, then the context and the projector as unshared objects, then the descriptor
 * bytes from the paged storage. The nested deserializer reads the context and the projector back
 * in that same order and lets the context rebuild the descriptors from the rest of the stream.
 * withComparison returns a new container with another comparison, but only after checking that it
 * yields the same descriptors.
 */
package com.beldetia.overlap.persistence.storage;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.io.Sink;
import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.unguarded.UnguardedExtractor;
import com.beldetia.overlap.bruteforce.UnguardedPagedOverlap;
import com.beldetia.overlap.context.OverlapAnalysisContext;
import com.beldetia.overlap.io.IndexProjector;
import com.beldetia.overlap.persistence.serialization.Deserializer;
import com.beldetia.overlap.storage.PagedDescriptorStorage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DescriptorContainer<T extends Serializable> implements Serializable {
    private final OverlapAnalysisContext context;
    private final IndexProjector indexProjector;
    /**
     * Paged overlap over the stored descriptors; its storage size is the descriptor count shown by
     * toMultilineString.
     */
    private final UnguardedPagedOverlap<T> descriptors;

    /**
     * Private, so instances come only from withComparison or from the nested deserializer.
     */
    private DescriptorContainer(final OverlapAnalysisContext<?, T> context, final IndexProjector indexProjector, final UnguardedPagedOverlap<T> descriptors) {
        this.context = context;
        this.indexProjector = indexProjector;
        this.descriptors = descriptors;
    }

    public OverlapAnalysisContext getContext() {
        return context;
    }

    public IndexProjector getIndexProjector() {
        return indexProjector;
    }

    public UnguardedPagedOverlap<T> getDescriptors() {
        return descriptors;
    }
    
    /**
     * Returns a new container and leaves this one unchanged. The stored descriptors were built
     * with the context's unguarded extractor and serializer, so a comparison using different ones
     * is rejected with IllegalArgumentException. Only the comparator and the context change; the
     * index projector is shared with the new container.
     */
    public DescriptorContainer<T> withComparison(ComparisonContext<?, ?, T> comparison) {
        Guarded.EnsureThat.compatible(context, "new comparison", comparison);

        final UnguardedExtractor<?, T> expectedExtractor = context.getUnguardedExtractor();
        final UnguardedExtractor<?, T> actualExtractor = comparison.unguardedContext().unguardedExtractor();
        if (!expectedExtractor.extractorIsEqualWith(actualExtractor)) {
            throw new IllegalArgumentException("Unguarded extractors are not equivalent. Expected: " + expectedExtractor + ", got " + actualExtractor);
        }

        final DescriptorSerializer<?> expectedSerializer = context.getDescriptorGenerator();
        final DescriptorSerializer<?> actualSerializer = comparison.descriptorSerializer();
        if (!expectedSerializer.serializerIsEqualWith(actualSerializer)) {
            throw new IllegalArgumentException("Descriptor serializers are not equivalent. Expected: " + expectedSerializer + ", got " + actualSerializer);
        }

        // The existing descriptors are paired with the new comparison's unguarded comparator, so
        // stored descriptor data is compared under the new rules.
        final UnguardedPagedOverlap<T> newDescriptors = descriptors.withComparator(comparison.unguardedContext().unguardedComparator());
        final OverlapAnalysisContext<?, T> newContext = context.comparisonContext(comparison);
        return new DescriptorContainer<T>(newContext, indexProjector, newDescriptors);
    }

    public String toMultilineString() {
        final StringBuilder ret = new StringBuilder();
        ret.append("Descriptor container\n");
        ret.append("    Descriptor count: ").append(descriptors.getStorage().size()).append("\n");
        // The (?m)^ pattern matches at the start of every line, so each line of the context's
        // multiline text gets a four-space indent under the heading.
        ret.append(context.toString(true).replaceAll("(?m)^", "    ")).append("\n");
        ret.append("    Index projector:  ").append(indexProjector.toString()).append("\n");
        ret.append("    Descriptors:      ").append(descriptors.toString()).append("\n");
        return ret.toString();
    }

    /**
     * The write order here must match the read order in ByteArrayRepresentationDeserializer:
     * deserializer object, context, projector, then descriptor bytes. The deserializer instance
     * goes first, ahead of the data it reads.
     */
    public static void write(
            PagedDescriptorStorage<?> descriptors,
            long resetInterval,
            OverlapAnalysisContext context,
            IndexProjector projector,
            ObjectOutputStream oos,
            SubProgressObserver po
    ) throws IOException {
        DescriptorContainerDeserializer deserializer = new ByteArrayRepresentationDeserializer();
        oos.writeObject(deserializer);
        // Written unshared, and read back with readUnshared, so these objects are not stored as
        // back-references to objects written earlier on the same stream.
        oos.writeUnshared(context);
        oos.writeUnshared(projector);
        descriptors.toBytes(oos, po, resetInterval);
    }

    /**
     * Adds optional callbacks to the basic deserialize call, so a caller can receive the context,
     * the projector and each descriptor while they are being read.
     */
    public interface DescriptorContainerDeserializer extends Deserializer<DescriptorContainer> {
        DescriptorContainer deserialize(
                ObjectInputStream ois,
                SubProgressObserver po,
                Sink<OverlapAnalysisContext> onContextRead,
                Sink<IndexProjector> onIndexProjectorRead,
                Sink<Descriptor> onDescriptorRead
        ) throws IOException, ClassNotFoundException;
    }

    private static class ByteArrayRepresentationDeserializer implements DescriptorContainerDeserializer {
        @Override
        public Class<DescriptorContainer> getDeserializedType() {
            return DescriptorContainer.class;
        }

        @Override
        public DescriptorContainer deserialize(ObjectInputStream ois, SubProgressObserver po) throws IOException, ClassNotFoundException {
            // Passing null for all three sinks means that no callbacks fire.
            return deserialize(ois, po, null, null, null);
        }

        @Override
        public DescriptorContainer deserialize(
                ObjectInputStream ois,
                SubProgressObserver po,
                Sink<OverlapAnalysisContext> onContextRead,
                Sink<IndexProjector> onIndexProjectorRead,
                Sink<Descriptor> onDescriptorRead
        ) throws IOException, ClassNotFoundException {
            // Reads in the exact order that write used; a stream written in another order would
            // fail the casts with ClassCastException.
            final OverlapAnalysisContext context = (OverlapAnalysisContext) ois.readUnshared();
            if (onContextRead != null) {
                onContextRead.put(context);
            }
            final IndexProjector indexProjector = (IndexProjector) ois.readUnshared();
            if (onIndexProjectorRead != null) {
                onIndexProjectorRead.put(indexProjector);
            }

            // The context knows the descriptor format, so it rebuilds the paged overlap from the
            // rest of the stream and reports each descriptor and the progress as it reads them.
            final UnguardedPagedOverlap descriptors = context.deserializeUnguardedPagedOverlap(ois, onDescriptorRead, po);
            return new DescriptorContainer(context, indexProjector, descriptors);
        }
    }
}
