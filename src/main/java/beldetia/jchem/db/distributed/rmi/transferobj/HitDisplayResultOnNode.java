package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;
import java.util.List;

/**
 * A temporary class to transfer molecules and attached data fields
 *
 */
public class HitDisplayResultOnNode implements Serializable {
	private static final long serialVersionUID = -4559591680517846098L;
	private Object molecules;
	/**
	 * Field is opaque here; the caller must know which format getHitsAsMolecules was asked for.
	 */
	private List<Object[]> dataFieldValues; // rows of value matrix of the requested data fields for the given molecules, ordered by molecule index, then column index
	
	public HitDisplayResultOnNode(Object molecules, List<Object[]> dataFieldValues) {
		this.molecules = molecules;
		this.dataFieldValues = dataFieldValues;
	}
	
	public Object getMolecules() {
		return molecules;
	}
	
	public List<Object[]> getDataFieldValues() {
		return dataFieldValues;
	}
}
