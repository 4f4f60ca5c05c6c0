/*
 * Holds a database id, a dissimilarity and extra bytes exactly as passed. ContextFactory creates
 * it only for dissimilarities not equal to 0f, so a 0f value goes to DefaultResultContext instead.
 */
package beldetia.jchem.base.search.context;

import java.io.Serializable;

public class SimilarityResultContext implements ResultContext, Serializable{

	private static final long serialVersionUID = 381890633248783206L;
	private final int cdId;
	private final float dissimilarity;
	private final byte[] extraInformation;
	SimilarityResultContext (int cdId, float dissimilarity, byte[] extraInformation) {
		this.cdId = cdId;
		this.dissimilarity = dissimilarity;
		this.extraInformation = extraInformation;
	}

	@Override
	public int getCdId() {
		return cdId;
	}

	@Override
	public float getDissimiliraty() {
		return dissimilarity;
	}
	@Override
	public byte[] getExtraInformation() {
		return extraInformation;
	}
}
