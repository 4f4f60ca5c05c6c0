/*
 * Bundles a standardizer, a descriptor generator, a comparator, a page size and an unguarded
 * extractor with its dissimilarity calculator. These turn molecules or descriptor strings into
 * unguarded values and create or read paged descriptor storage. Instances start from initial,
 * which uses an identity standardizer, page size 50 and the comparator's unguarded context with
 * byte[] values. Each modifier returns a new instance through the private constructor, so every
 * combination is checked again. The guard object comes from the generator.
 */
package com.beldetia.overlap.context;

import beldetia.struc.Molecule;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.io.Sink;
import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;
import com.beldetia.descriptors.common.unguarded.UnguardedExtractor;
import com.beldetia.overlap.bruteforce.UnguardedPagedOverlap;
import com.beldetia.overlap.io.StandardizerWrapper;
import com.beldetia.overlap.io.StandardizerWrappers;
import com.beldetia.overlap.storage.PagedDescriptorStorage;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Immutable class that combines all functionality required to compare
 * molecules.
 *
 * @param <D> Descriptor type supported by the descriptor generator
 * @param <T> Unguarded type supported by the unguarded extractor
 */
public final class OverlapAnalysisContext<D extends Descriptor, T extends Serializable> implements Serializable, Guarded {

	private static final long serialVersionUID = 0;

	/**
	 * This is the page size that initial uses. Call pagesize(int) on the result to change it.
	 */
	public static final int DEFAULT_PAGESIZE = 50;

	private final StandardizerWrapper standardizer;
	private final DescriptorGenerator<D> generator;
	private final DescriptorComparator<D> comparator;
	private final int pagesize;
	private final UnguardedExtractor<D, T> unguardedFormExtractor;
	private final UnguardedDissimilarityCalculator<T> unguardedDissimCalc;

	/**
	 * Every factory and modifier goes through here. All five parts must be non-null and
	 * serializable, so that the context itself can be serialized. The page size must be at least
	 * 1. The comparator and extractor must be compatible with the generator, but the calculator is
	 * not checked against it.
	 */
	private OverlapAnalysisContext(
			StandardizerWrapper standardizer,
			DescriptorGenerator<D> generator,
			DescriptorComparator<D> comparator,
			int pagesize,
			UnguardedExtractor<D, T> extractor,
			UnguardedDissimilarityCalculator<T> unguardedCalc) {
		Preconditions.checkNotNull(standardizer);
		Preconditions.checkNotNull(generator);
		Preconditions.checkNotNull(comparator);
		Preconditions.checkNotNull(extractor);
		Preconditions.checkNotNull(unguardedCalc);
		Reflect.ensureSerializable("standardizer", standardizer);
		Reflect.ensureSerializable("descriptor generator", generator);
		Reflect.ensureSerializable("desceiptor comparator", comparator);
		Reflect.ensureSerializable("unguarded extractor", extractor);
		Reflect.ensureSerializable("unguarded calculator", unguardedCalc);
		if (pagesize <= 0) {
			throw new IllegalArgumentException("Illegal page size: " + pagesize);
		}
		EnsureThat.compatible(generator, "comparator", comparator);
		EnsureThat.compatible(generator, "extractor", extractor);
		this.standardizer = standardizer;
		this.generator = generator;
		this.comparator = comparator;
		this.pagesize = pagesize;
		this.unguardedFormExtractor = extractor;
		this.unguardedDissimCalc = unguardedCalc;
	}

	public static <D extends Descriptor> OverlapAnalysisContext<D, byte[]> initial(final DescriptorGenerator<D> generator) {
		// The generator supplies its own default comparator, which then goes through the same
		// checks as an explicit one.
		DescriptorComparator<D> comparator = generator.getDefaultComparator();
		return initial(generator, comparator);
	}

	public static <D extends Descriptor> OverlapAnalysisContext<D, byte[]> initial(
			final DescriptorGenerator<D> generator,
			final DescriptorComparator<D> comparator) {
		// Compatibility is checked before the raw cast. Generic casts are not checked at run time,
		// so the byte[] value type depends on what the comparator's context actually produces.
		EnsureThat.compatible(generator, "comparator", comparator);
		@SuppressWarnings({"unchecked", "rawtypes"})
		UnguardedContext<D, byte[]> f = (UnguardedContext) comparator.unguardedContext();
		return new OverlapAnalysisContext<D, byte[]>(
				StandardizerWrappers.identityStandardizer(),
				generator,
				comparator,
				DEFAULT_PAGESIZE,
				f.unguardedExtractor(),
				f.unguardedComparator());
	}

	/**
	 * Replaces the comparator together with its unguarded extractor and calculator, and keeps the
	 * standardizer and page size. The result still declares T, which holds only if the new
	 * comparator's context yields T values.
	 */
	public OverlapAnalysisContext<D, T> descriptorComparator(final DescriptorComparator comparator) {
		EnsureThat.compatible(generator, "comparator", comparator);
		@SuppressWarnings("unchecked")
		UnguardedContext<D, T> f = comparator.unguardedContext();
		return new OverlapAnalysisContext<D, T>(
				this.standardizer,
				this.generator,
				comparator,
				this.pagesize,
				f.unguardedExtractor(),
				f.unguardedComparator());
	}

	public <N extends Serializable> OverlapAnalysisContext<D, N> comparisonContext(
			final ComparisonContext<?, D, N> comparisonContext) {
		// Compatibility is checked against this whole context rather than the generator alone.
		// Both the comparator and the unguarded pair then come from the comparison context, so the
		// value type changes to N.
		EnsureThat.compatible(this, "comparison", comparisonContext);
		UnguardedContext<D, N> f = comparisonContext.unguardedContext();
		return new OverlapAnalysisContext<D, N>(
				this.standardizer,
				this.generator,
				comparisonContext.descriptorComparator(),
				this.pagesize,
				f.unguardedExtractor(),
				f.unguardedComparator());
	}

	public OverlapAnalysisContext<D, T> pagesize(final int pagesize) {
		// The constructor would also reject this, but checking here gives the message that names
		// the invalid page size.
		if (pagesize <= 0) {
			throw new IllegalArgumentException("Invalid pagesize " + pagesize);
		}
		return new OverlapAnalysisContext<D, T>(
				this.standardizer,
				this.generator,
				this.comparator,
				pagesize,
				this.unguardedFormExtractor,
				this.unguardedDissimCalc);
	}

	public OverlapAnalysisContext<D, T> standardizer(final StandardizerWrapper standardizer) {
		Preconditions.checkNotNull(standardizer);
		return new OverlapAnalysisContext<D, T>(
				standardizer,
				this.generator,
				this.comparator,
				this.pagesize,
				this.unguardedFormExtractor,
				this.unguardedDissimCalc);
	}

	@SuppressWarnings("unchecked")
	public <N extends Serializable> OverlapAnalysisContext<D, N> unguarded(final UnguardedContext<D, N> unguardedContext) {
		return unguarded(
				unguardedContext.unguardedExtractor(),
				unguardedContext.unguardedComparator());
	}

	@SuppressWarnings("unchecked")
	public <N extends Serializable> OverlapAnalysisContext<D, N> unguarded(
			final UnguardedExtractor<D, N> extractor,
			final UnguardedDissimilarityCalculator<N> unguardedCalc) {
		Preconditions.checkNotNull(extractor);
		Preconditions.checkNotNull(unguardedCalc);
		return new OverlapAnalysisContext<D, N>(
				this.standardizer,
				this.generator,
				this.comparator,
				this.pagesize,
				extractor,
				unguardedCalc);
	}

	public DescriptorGenerator<D> getDescriptorGenerator() {
		return generator;
	}

	public DescriptorComparator<D> getDescriptorComparator() {
		return comparator;
	}

	public StandardizerWrapper getStandardizer() {
		return standardizer;
	}

	public UnguardedExtractor<D, T> getUnguardedExtractor() {
		return unguardedFormExtractor;
	}

	public int getPagesize() {
		return pagesize;
	}

	public UnguardedDissimilarityCalculator<T> getUnguardedDissimilarityCalculator() {
		return unguardedDissimCalc;
	}

	/**
	 * Each call returns a new, separate storage that uses this context's page size and generator.
	 */
	public PagedDescriptorStorage<D> createEmptyStorage() {
		return new PagedDescriptorStorage<D>(pagesize, generator);
	}

	public UnguardedPagedOverlap<T> deserializeUnguardedPagedOverlap(
			final ObjectInputStream ois,
			final SubProgressObserver po) throws IOException, ClassNotFoundException {
		// Passes null as the sink and otherwise reads exactly as the three-argument overload does.
		return deserializeUnguardedPagedOverlap(ois, null, po);
	}

	public UnguardedPagedOverlap<T> deserializeUnguardedPagedOverlap(
			final ObjectInputStream ois,
			final Sink<Descriptor> onDescriptorRead,
			final SubProgressObserver po) throws IOException, ClassNotFoundException {
		// The actual reading is done by PagedDescriptorStorage, using this context's page size,
		// generator, extractor and calculator.
		return PagedDescriptorStorage.deserializeUnguarded(
				pagesize,
				generator,
				unguardedFormExtractor,
				unguardedDissimCalc,
				ois,
				onDescriptorRead,
				po);
	}

	/**
	 * No standardizer runs here because the input is already a descriptor. Only parsing and
	 * extraction are applied.
	 */
	public T parseDescriptorToUnguarded(final String desc) {
		D d = generator.fromString(desc);
		return unguardedFormExtractor.apply(d);
	}

	public ImmutableList<T> parseDescriptorsToUnguardeds(
			final List<String> descs,
			final SubProgressObserver po) {
		// Progress counts one unit per string, so three strings give a total of 3 and three
		// worked(1) calls. Done is called in finally, so the observer completes even when a parse
		// throws; in that case the partly built list is discarded.
		po.switchToDeterminate(descs.size());
		try {
			ImmutableList.Builder<T> retb = new ImmutableList.Builder<T>();
			for (String s : descs) {
				retb.add(parseDescriptorToUnguarded(s));
				po.worked(1);
			}
			return retb.build();
		} finally {
			po.done();
		}
	}

	public T transformMolecule(final Molecule molecule) {
		// The standardizer works on the clone, not on the molecule that was passed in.
		final Molecule mc = molecule.cloneMolecule();
		standardizer.standardize(mc);
		final D d = generator.generateDescriptor(mc);
		return unguardedFormExtractor.apply(d);
	}

	public ImmutableList<T> transformMolecules(
			final List<Molecule> molecules,
			final SubProgressObserver po) {
		// Uses the same progress pattern as parseDescriptorsToUnguardeds, with one unit per
		// molecule and done always called.
		po.switchToDeterminate(molecules.size());
		try {
			ImmutableList.Builder<T> retb = new ImmutableList.Builder<T>();
			for (Molecule m : molecules) {
				retb.add(transformMolecule(m));
				po.worked(1);
			}
			return retb.build();
		} finally {
			po.done();
		}
	}

	/**
	 * Both forms list the same six settings. The multiline form puts each setting on its own
	 * indented line, and the other joins them on one line.
	 */
	public String toString(final boolean multiline) {
		if (multiline) {
			return new StringBuilder()
					.append("Overlap analysis context.\n")
					.append("    Pagesize:       ").append(pagesize).append("\n")
					.append("    Standardizer:   ").append(standardizer).append("\n")
					.append("    Generator:      ").append(generator).append("\n")
					.append("    Comparator:     ").append(comparator).append("\n")
					.append("    Extractor:      ").append(unguardedFormExtractor).append("\n")
					.append("    Unguarded calc: ").append(unguardedDissimCalc).append("\n")
					.toString();
		}
		return "Overlap analysis context. Pagesize: " +
				pagesize + " Standardizer: " +
				standardizer + " Generator: " +
				generator + " Comparator: " +
				comparator + " Extractor: " +
				unguardedFormExtractor + " Unguarded calc: " +
				unguardedDissimCalc;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	@Override
	public Object getGuardObject() {
		return generator.getGuardObject();
	}
}
