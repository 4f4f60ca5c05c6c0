/*
 * Defines a fixed set of typed getters, one per field of a MolIndexEntry, so that code can read
 * entry fields generically through one common type. Each constant is an anonymous subclass whose
 * get calls a single entry getter. The private constructor registers every instance in ACCESSORS,
 * and getAccessors exposes that registry read-only.
 */
package beldetia.jchem.db.index;

import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.model.Fingerprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class IndexFieldAccessor<T> {
	/**
	 * This must stay declared before the constants. Static fields initialize in textual order, and
	 * each constant's constructor adds itself here, so a later declaration would leave this null
	 * and make class initialization fail.
	 */
	private static final List<IndexFieldAccessor<?>> ACCESSORS = new ArrayList<IndexFieldAccessor<?>>();
	
	public static final IndexFieldAccessor<Integer> CD_ID = new IndexFieldAccessor<Integer>() {
		@Override
		public Integer get(MolIndexEntry entry) {
			return entry.getCdId();
		}
	};
	public static final IndexFieldAccessor<byte[]> ORIGINAL_STRUCTURE = new IndexFieldAccessor<byte[]>() {
		@Override
		public byte[] get(MolIndexEntry entry) {
			return entry.getOriginalStructure();
		}
	};
	/**
	 * Reads getSearchStructure despite the different constant name; SHB_AFTER likewise reads
	 * getScreenDescriptor.
	 */
	public static final IndexFieldAccessor<byte[]> SEARCH_REPRESENTATION = new IndexFieldAccessor<byte[]>() {
		@Override
		public byte[] get(MolIndexEntry entry) {
			return entry.getSearchStructure();
		}
	};
	public static final IndexFieldAccessor<StructureFlagSet> FLAGS = new IndexFieldAccessor<StructureFlagSet>() {
		@Override
		public StructureFlagSet get(MolIndexEntry entry) {
			return entry.getFlags();
		}
	};
	public static final IndexFieldAccessor<Fingerprint> FINGERPRINT = new IndexFieldAccessor<Fingerprint>() {
		@Override
		public Fingerprint get(MolIndexEntry entry) {
			return entry.getFingerprint();
		}
	};
	public static final IndexFieldAccessor<Integer> HASH = new IndexFieldAccessor<Integer>() {
		@Override
		public Integer get(MolIndexEntry entry) {
			return entry.getHash();
		}
	};
	public static final IndexFieldAccessor<Integer> TAUTOMER_HASH = new IndexFieldAccessor<Integer>() {
		@Override
		public Integer get(MolIndexEntry entry) {
			return entry.getTautomerHash();
		}
	};
	public static final IndexFieldAccessor<int[]> TAUTOMER_FRAGMENT_HASH = new IndexFieldAccessor<int[]>() {
		@Override
		public int[] get(MolIndexEntry entry) {
			return entry.getTautomerFragmentHash();
		}
	};
	public static final IndexFieldAccessor<byte[]> SHB_AFTER = new IndexFieldAccessor<byte[]>() {
		@Override
		public byte[] get(MolIndexEntry entry) {
			return entry.getScreenDescriptor();
		}
	};
	public static final IndexFieldAccessor<byte[]> MD_DATA = new IndexFieldAccessor<byte[]>() {
		@Override
		public byte[] get(MolIndexEntry entry) {
			return entry.getMdData();
		}
	};
	public static final IndexFieldAccessor<byte[]> EXTRA_INFORMATION = new IndexFieldAccessor<byte[]>() {
		@Override
		public byte[] get(MolIndexEntry entry) {
			return entry.getExtraInformation();
		}
	};
	
	/**
	 * The list holds the 11 constants in declaration order, CD_ID first and EXTRA_INFORMATION
	 * last. Callers cannot add or remove through the returned view.
	 */
	public static List<IndexFieldAccessor<?>> getAccessors() {
		return Collections.unmodifiableList(ACCESSORS);
	}
	
	/**
	 * Private, so no accessor can be created outside this class and the registry holds exactly the
	 * declared constants.
	 */
	private IndexFieldAccessor() {
		ACCESSORS.add(this);
	}
	
	public abstract T get(MolIndexEntry entry);
}
