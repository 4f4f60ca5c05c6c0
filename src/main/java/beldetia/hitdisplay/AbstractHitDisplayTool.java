/*
 * Base for tools that return one display-ready molecule per getNextHit call. Subclasses set the
 * protected target and searcher. standardizeTarget standardizes a molecule in place and returns
 * the standardizer's new-to-old atom mapping, and subclasses can record each hit in hitIndexes.
 * License checks and license settings go to the searcher, so it must be assigned before isLicensed
 * or setLicenseEnvironment is called.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.license.Licensable;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public abstract class AbstractHitDisplayTool implements Licensable {

	protected Molecule target;

	protected Standardizer standardizer;

	protected MolSearch searcher = null;

	protected ArrayList<int[]> hitIndexes = new ArrayList<int[]>();
	
	
	public AbstractHitDisplayTool(Standardizer standardizer) {
		this.standardizer = standardizer;
	}
	
	public abstract Molecule getNextHit() throws SearchException,
			SupergraphException;

	protected void standardizeQuery(Molecule mol) throws SearchException {
		standardizer.standardize(mol);
	}
	
	protected int[] standardizeTarget(Molecule mol) throws SearchException{
		standardizer.standardize(mol);
		return standardizer.getNewToOld();
	}
	
	public abstract int getADeprecatedMaxHitCountValue();


	@Override
	public boolean isLicensed() {
		return searcher.isLicensed();
	}

	@Override
	public void setLicenseEnvironment(String env) {
		// One environment name is swapped for the searcher's internal structure-search
		// environment; every other name is passed on unchanged.
		if (env.equalsIgnoreCase("InstantJChemLicenseEnvironment")) {
			searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
		} else {
			searcher.setLicenseEnvironment(env);
		}
	}

	public ArrayList<int[]> getHitIndexes() {
		return hitIndexes;
	}

	public void setHitIndexes(ArrayList<int[]> hitIndexes) {
		this.hitIndexes = hitIndexes;
	}
}
