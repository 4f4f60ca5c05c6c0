package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.util.sizeinfo.NoSize;

/**
 * Utilizes the index store for column-wise providing most data.
 * 
 * It is assumed that the index store is not changed even through the DAO layer, i.e., the column at entry {#index} will not change.
 */
public class ColumnwiseSearchContext implements SearchContext {

	@NoSize
	private final ConfigurationContext configContext;
	/**
	 * Position in the configuration context's index store, not a database ID.
	 */
	private final int index;

	/**
	 * @param index index for {@link ConfigurationContext#getMolIndexStore()}. 
	 */
	ColumnwiseSearchContext (ConfigurationContext configContext, int index) {
		this.configContext = configContext;
		this.index = index;
	}

	@Override
	public int getCdId() {
		return getTargetIndexEntry().getCdId();
	}

	@Override
	public float getDissimiliraty() {
		return 0;
	}

	@Override
	public MolIndexEntry getTargetIndexEntry() {
		return configContext.getMolIndexStore().get(index);
	}

	@Override
	public InputContext getInputContext() {
		return configContext;
	}
	@Override
	public String toString() {
		return "CWSC#"+this.getCdId();
	}

	@Override
	public byte[] getExtraInformation() {
		return getTargetIndexEntry().getExtraInformation();
	}

	@Override
	public int hashCode() {
		return getCdId();
	}
	@Override
	public boolean equals (Object o) {
		if (this == o)
			return true;

		if (o == null)
			return false;

		// An exact class match keeps this from equalling its similarity subclass.
		if(o.getClass() != this.getClass())
			return false;

		return getCdId() == ((ColumnwiseSearchContext)o).getCdId();
	}

}
