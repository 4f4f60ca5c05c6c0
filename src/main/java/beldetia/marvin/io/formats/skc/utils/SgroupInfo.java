/*
 * Extends Sgroup with SKC-side data: atom and bond-info lists kept free of nulls and duplicates, a
 * string-keyed property map, and type, repetition, connectivity and text fields filled through
 * setters. Subtype and subscript are overridden to read and write this class's own fields rather
 * than the superclass state.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SgroupInfo extends Sgroup {
	private static final long serialVersionUID = 1L;
	
	private boolean expandedFlag;
	private int sgroupType;
	private int subType;
	
	private int multiplier;
	private int maxRepetition;
	private String connectivity;
	private String subscript;
	
	/**
	 * Each key maps to one value. Adding an existing key replaces its value, and a missing key
	 * reads back as null.
	 */
	private Map<String,Object> carrierMap = new HashMap<String,Object>();
	private List<MolAtom> molAtoms = new ArrayList<MolAtom>();
	private List<MolBondInfo> molBondInfoes = new ArrayList<MolBondInfo>();
	
	//缩写类基团用
	private String superAtomSgroupText;
	private String sgroupTypeStr;

	public SgroupInfo(Molecule m, int type) {
		super(m, type);
	}
	
	public void addMolAtomToSgroup(MolAtom molAtom){
		// contains relies on equals and scans the whole list, so adding n atoms one by one costs
		// on the order of n squared comparisons.
		if(molAtom == null || this.molAtoms.contains(molAtom))
			return;
		this.molAtoms.add(molAtom);
	}
	
	public void addMolAtomsToSgroup(List<MolAtom> molAtomList){
		if(molAtomList == null || molAtomList.isEmpty()){
			return;
		}
		for(MolAtom ma : molAtomList){
			// Null entries and ones already present, including repeats within the same input list,
			// are skipped rather than rejected.
			if(ma == null || this.molAtoms.contains(ma)){
				continue;
			}
			this.molAtoms.add(ma);
		}
	}
	
	public void addMolBondInfoToSgroupInfo(MolBondInfo molBondInfo){
		if(molBondInfo == null || this.molBondInfoes.contains(molBondInfo)){
			return;
		}
		this.molBondInfoes.add(molBondInfo);
	}
	
	public void addMolBondInfoesToSgroupInfo(List<MolBondInfo> molBondInfoList){
		if(molBondInfoList == null || molBondInfoList.isEmpty()){
			return;
		}
		for(MolBondInfo mb : molBondInfoList){
			if(mb == null || this.molBondInfoes.contains(mb)){
				continue;
			}
			this.molBondInfoes.add(mb);
		}
	}


	public boolean isExpandedFlag() {
		return expandedFlag;
	}


	public void setExpandedFlag(boolean expandedFlag) {
		this.expandedFlag = expandedFlag;
	}
	
	/**
	 * Returns this class's field, 0 until setSubType is called here, and not any subtype held by
	 * Sgroup.
	 */
	@Override
	public int getSubType() {
		return subType;
	}

	@Override
	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public int getMaxRepetition() {
		return maxRepetition;
	}


	public void setMaxRepetition(int maxRepetition) {
		this.maxRepetition = maxRepetition;
	}
	
	
	public String getSgroupConnectivity(){
		return this.connectivity;
	}
	
	public void setSgroupConnectivity(String connectivity){
		this.connectivity = connectivity;
	}
	
	@Override
	public String getSubscript() {
		return subscript;
	}

	@Override
	public void setSubscript(String subscript) {
		this.subscript = subscript;
	}

	public Object getPropertyFromCarrier(String key){
		return carrierMap.get(key);
	}
	
	
	public void addPropertyToCarrier(String key,Object value){
		carrierMap.put(key,value);
	}
	
	public void removePropertyFromCarrier(String key){
		carrierMap.remove(key);
	}

	/**
	 * The live list is returned, so adding through it bypasses the null and duplicate checks of
	 * the add methods.
	 */
	public List<MolAtom> getMolAtoms() {
		return molAtoms;
	}

	public List<MolBondInfo> getMolBondInfoes() {
		return molBondInfoes;
	}

	public void setSgroupType(int sgroupType) {
		this.sgroupType = sgroupType;
	}

	public String getSuperAtomSgroupText() {
		return superAtomSgroupText;
	}

	public void setSuperAtomSgroupText(String superAtomSgroupText) {
		this.superAtomSgroupText = superAtomSgroupText;
	}

	public String getSgroupTypeStr() {
		return sgroupTypeStr;
	}

	public void setSgroupTypeStr(String sgroupTypeStr) {
		this.sgroupTypeStr = sgroupTypeStr;
	}

	public String toSgroupInfoString(){
		// Starts from Sgroup's own toString and appends both lists in their List toString form,
		// each on a new line.
		StringBuffer sb  = new StringBuffer(super.toString());
		sb.append("\nMolAtom ::" + this.molAtoms);
		sb.append("\n MolBondx ::" + this.molBondInfoes);
		return sb.toString();
	}
	
}
