package beldetia.jchem.base.storage.impl.filtering;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Can filter by a list of extra informations.
 */
public class RowIdAcceptor {
	
	
	/**
	 * Orders rowids byte by byte using signed byte values, for example 0x7F sorts before 0x80
	 * because 0x80 is -128; it throws when lengths differ, so all rowids must have the same
	 * length.
	 */
	public static final Comparator<byte[]> ROWID_COMPARATOR = new Comparator<byte[]>() {

		@Override
		public int compare(byte[] o1, byte[] o2) {
			if(o1.length!=o2.length) {
				throw new IllegalArgumentException("different array lengths first op:"+Arrays.toString(o1)+" second op:"+Arrays.toString(o2));
			}
			for(int pos=0;pos<o1.length;pos++) {
				if(o1[pos]<o2[pos]) {
					return -1;
				} else if(o1[pos]>o2[pos]) {
					return 1;
				}
			}
			return 0;
		}
	};


	/**
	 * Must be sorted with ROWID_COMPARATOR for the binary search in accept; null means every rowid
	 * is accepted.
	 */
	private byte[][] allowedRowids;
	
	public RowIdAcceptor(byte[][] allowedRowids) {
		super();
		
		this.allowedRowids = allowedRowids;
	}

	
	/**
	 * true if this filter can filter out any entries.
	 */
	public boolean rejectsAny() {
		return allowedRowids != null;
	}
	
	/**
	 * Returns true if the given extra information is accepted by this filter
	 */
	boolean accept(byte[] rowid) {
		
		// Must only be called when rejectsAny is true, since a null array is not handled here.
		int foundIndex = Arrays.binarySearch(allowedRowids, rowid, ROWID_COMPARATOR);
		
		return foundIndex >= 0;
	}

}
