/*
 * Holds a result's database id and extra bytes, with dissimilarity always 0f. ContextFactory
 * creates it when the dissimilarity equals 0f. The byte array reference is kept as given.
 */
package beldetia.jchem.base.search.context;

import java.io.Serializable;

/**
 * Only providing the result database ID and extra information as passed to constructor.
 *
 */
public class DefaultResultContext implements ResultContext, Serializable {
	private static final long serialVersionUID = 8862219187344915901L;
	private final int cdId;
	private final byte[] extraInformation;
	DefaultResultContext(int cdId, byte[] extraInformation) {
		this.cdId = cdId;
		this.extraInformation = extraInformation;
	}
	@Override
	public int getCdId() {
		return cdId;
	}
	@Override
	public float getDissimiliraty() {
		return 0f;
	}
	@Override
	public byte[] getExtraInformation() {
		return extraInformation;
	}
	@Override
	public String toString() {
		return "resultContext#"+cdId;
	}
}
