/*
 * Gathers what one structure comparison needs: the structure type, the query and target inputs,
 * the search type and option string, the stereo mode, nested standardization, tautomer and
 * screening parameters, and a flag string for each side. Every field is final and set only by the
 * constructor, so an instance is fixed once built, while the nested objects are held by reference.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedJchemBaseOptions;

import java.io.Serializable;

public class MolSearchParams implements Serializable {
	private final int structureType;
	private final InputData query;
	private final InputData target;
	private final String searchType;
	private final String options;
	private final boolean absoluteStereo;
	private final SearchStandardizationParams standardizationInfo;
	private final TautomerSearchParams tautomerGenInfo;
	private final ScreenParams screenInfo;
	private final String queryFlags;
	private final String targetFlags;

	/**
	 * The absStereo argument lands in absoluteStereo. Arguments are kept as given with no null
	 * checks, so any object reference may be null and readers must allow for that.
	 */
	public MolSearchParams(int structureType, InputData query, InputData target, String searchType, String options,
			boolean absStereo, SearchStandardizationParams standardizationInfo,
			TautomerSearchParams tautomerGenInfo, ScreenParams screenInfo, String queryFlags,
			String targetFlags) {
		this.structureType = structureType;
		this.query = query;
		this.target = target;
		this.searchType = searchType;
		this.options = options;
		this.absoluteStereo = absStereo;
		this.standardizationInfo = standardizationInfo;
		this.tautomerGenInfo = tautomerGenInfo;
		this.screenInfo = screenInfo;
		this.queryFlags = queryFlags;
		this.targetFlags = targetFlags;
	}
	
	public int getStructureType() {
		return structureType;
	}

	public InputData getQuery() {
		return query;
	}

	public InputData getTarget() {
		return target;
	}

	public String getSearchType() {
		return searchType;
	}

	public String getOptions() {
		return options;
	}

	public boolean isAbsoluteStereo() {
		return absoluteStereo;
	}

	public SearchStandardizationParams getStandardizationInfo() {
		return standardizationInfo;
	}

	public TautomerSearchParams getTautomerGenInfo() {
		return tautomerGenInfo;
	}

	public ScreenParams getScreenInfo() {
		return screenInfo;
	}

	public String getQueryFlags() {
		return queryFlags;
	}

	public String getTargetFlags() {
		return targetFlags;
	}

	@Override
	public String toString() {
		// Output is labelled MolSearchInfo and shows the structure type through
		// SharedJchemBaseOptions.tableTypeToString instead of the raw int; nested parameter
		// objects appear through their own toString.
		return "MolSearchInfo [structureType=" + SharedJchemBaseOptions.tableTypeToString(structureType) + ", query=" + query + ", target=" + target
				+ ", searchType=" + searchType + ", options=" + options
				+ ", absStereo=" + absoluteStereo + ", standardizationInfo="
				+ standardizationInfo + ", tautomerGenInfo=" + tautomerGenInfo
				+ ", screenInfo=" + screenInfo + ", queryFlags=" + queryFlags
				+ ", targetFlags=" + targetFlags + "]";
	}
}
