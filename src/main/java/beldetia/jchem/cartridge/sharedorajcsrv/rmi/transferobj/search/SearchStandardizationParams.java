/*
 * Carries a standardizer configuration string and two switches that say whether the query side and
 * the target side are to be standardized. The constructor fixes all three values and only getters
 * expose them, so one instance describes one search's standardization settings; toString labels it
 * StandardizationInfo.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

public class SearchStandardizationParams implements Serializable {
	private String standardizerConfiguration;
	private boolean queryStandardizationNeeded;
	private boolean targetStandardizationNeeded;
	
	/**
	 * Arguments are stored without validation, so a null configuration passes through to whoever
	 * reads it.
	 */
	public SearchStandardizationParams(String standardizerConfiguration,
			boolean queryStandardizationNeeded,
			boolean targetStandardizationNeeded) {
		super();
		this.standardizerConfiguration = standardizerConfiguration;
		this.queryStandardizationNeeded = queryStandardizationNeeded;
		this.targetStandardizationNeeded = targetStandardizationNeeded;
	}

	public String getStandardizerConfiguration() {
		return standardizerConfiguration;
	}

	public boolean isQueryStandardizationNeeded() {
		return queryStandardizationNeeded;
	}

	public boolean isTargetStandardizationNeeded() {
		return targetStandardizationNeeded;
	}

	@Override
	public String toString() {
		return "StandardizationInfo [standardizerConfiguration="
				+ standardizerConfiguration
				+ ", queryStandardizationNeeded="
				+ queryStandardizationNeeded + ", targetStandardizationNeeded="
				+ targetStandardizationNeeded + "]";
	}
}
