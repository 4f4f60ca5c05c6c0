/*
 * Token holding an ordered list of locants together with a type code that the first accepted
 * locant fixes. tryAddLocant accepts only locants of that same type. addLocant first reshapes the
 * incoming locant or the existing list so that simple, bond and stereo locants can be mixed. An
 * ortho/meta/para flag is taken from the first SimpleLocant added to an empty list. toString joins
 * the locants with a separator chosen by type and wraps them in optional brackets.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocantList extends Token {
	public static final int NOT_SET = -1;

	//various types of locants
	public static final int RING_NUMBERING = 0;
	public static final int BOND_NUMBERING = 1;
	public static final int SIMPLE_LOCANTS = 12;
	public static final int COMPLEX_LOCANTS = 3;
	public static final int ION_NUMBERING = 4;

	public boolean isStereo(){
		// Safe on an empty list, because getLocant returns null there and instanceof null is
		// false.
		return getLocant(0) instanceof StereoNumber;
	}

	public boolean isStereoDL() {
		return isStereo() && ((StereoNumber)getLocant(0)).isDLconfiguration();
	}

	public boolean isNotSubstituentLocant() {
		Locant loc1 = getLocant(0);
		if (loc1 instanceof StereoNumber) {
			StereoNumber sn = (StereoNumber)loc1;
			// True for a leading stereo descriptor that is not cis/trans or that carries no
			// locant.
			if (!sn.isCisOrTrans() || !sn.hasLocant()) { 
				return true;
			}
		}
		return false;
	}

	public boolean isGreek() {
		SimpleLocant l = getSimpleLocant();
		return l != null && l.isGreekLetter();
	}

	boolean isOrthoMetaPara = false;

	public boolean isOrthoMetaPara() {
		return isOrthoMetaPara;
	}
	/**
	 * When two locants are expected and this list holds a single ortho/meta/para locant,
	 * returns a copy with locant 1 prepended; otherwise returns this list.
	 */
	public LocantList expandOMP(int expectedSize) {
		if (expectedSize != 2) {
			return this;
		}
		if (isOrthoMetaPara() && size() == 1) {
			// The copy is taken so the original list keeps one locant; the list [x] becomes [1,
			// x], and locant 1 is inserted directly, without a type check.
			LocantList res = this.clone();
			res.locantList.add(0,new SimpleLocant(1));
			return res;
		} 
		return this;
	}

	public LocantList() {
		super("[LocantList]");
		type = NOT_SET;
		locantList = new ArrayList<Locant>();
	}

	@Override
	public LocantList clone() {
		// The copy is rebuilt through tryAddLocant, so its type and ortho/meta/para flag are
		// recomputed, and it carries no brackets.
		LocantList res = new LocantList();
		for (Locant l : locantList) {
			res.tryAddLocant(l.clone());
		}
		return res;
	}

	public boolean hasLocant() {
		return locantList.size() > 0;
	}

	/**
	 * Fixed by the first accepted locant and reset only when removeLocant takes out the last one.
	 */
	private int type = NOT_SET;

	@Override
	public int getType() {
		return type;
	}

	private ArrayList<Locant> locantList;

	/**
	 * Live list: changes made through it bypass the type checks.
	 */
	public ArrayList<Locant> getLocantsList() {
		return locantList;
	}

	public Locant getLocant(int index) {
		if (locantList.size() > index)
			return locantList.get(index);
		return null;
	}

	public Locant removeLocant(int index) {
		if (locantList.size() > index) {
			// Removing the only locant frees the type, so the next locant may set a different one.
			if (locantList.size() == 1) {
				type = NOT_SET;
			}
			return locantList.remove(index); 
		}
		return null;
	}

	public void addLocant(Locant locant) {
		setOrthoMetaPara(locant);
        // In a bond-numbering list, plain simple locants are wrapped as BondNumber so that they
        // match the list type.
        if (getType() == BOND_NUMBERING && (locant instanceof SimpleLocant)) {
            locant = new BondNumber((SimpleLocant)locant);
        }
		// The first BondNumber added to a simple list turns the whole list into bond numbering.
		// Each existing entry is cast to SimpleLocant, so all of them must be SimpleLocants.
		if (getType() == SIMPLE_LOCANTS && locant instanceof BondNumber) {
			type = BOND_NUMBERING;
			ArrayList<Locant> oldList = locantList;
			locantList = new ArrayList<Locant>();
			for (Locant old : oldList) {
				locantList.add(new BondNumber((SimpleLocant)old));
			}
		}
		// A list that already starts with a stereo locant converts the new locant to stereo when
		// it can. A new stereo locant instead tries to convert the existing entries.
		if (getType() == SIMPLE_LOCANTS && isStereo()) {
			StereoNumber sn = locant.toStereoNumber();
			if (sn != null) {
				locant = sn;
			}
		} else if (getType() == SIMPLE_LOCANTS && locant instanceof StereoNumber) {
			convertToStereo();

		}
		// A single simple locant followed by a stereo locant are merged into one StereoNumber over
		// a ComplexLocant of the two locants. The list is already cleared when stereo data 1 or 2
		// is rejected.
		if (locantList.size() == 1 && locant instanceof StereoNumber && locantList.get(0) instanceof SimpleLocant) {
			StereoNumber stereo = (StereoNumber)locant;
			SimpleLocant prev = (SimpleLocant)locantList.get(0);
			Locant complex = new ComplexLocant(prev,(SimpleLocant)stereo.getLocant());
			locantList.clear();
			if (stereo.getStereoData() == 1 || stereo.getStereoData() == 2) {
				throw new RuntimeException("Unsupported endo/exo case");
			}
			locant = new StereoNumber(complex, stereo.getStereoData());
		} 

		// Fails when, after the conversions, the locant's type still differs from the list type.
		if (!tryAddLocant(locant)) {
			throw new NameImportException("Invalid locant: "+ locant);
		}
	}

	/**
	 * All entries are checked first, so the list is converted either completely or not at all.
	 */
	private boolean convertToStereo() {
		for (Locant l : getLocantsList()) {
			if (l.toStereoNumber() == null) {
				return false;
			}
		}
		for (int i = 0; i < size(); i++) {
			locantList.set(i, locantList.get(i).toStereoNumber());
		}
		return true;
	}

	/**
	 * The type is fixed by the first locant. A locant whose kind maps to NOT_SET is never
	 * accepted. For example, after a RingNumber sets the type to 0, a SimpleLocant (type 12)
	 * returns false.
	 */
	public boolean tryAddLocant(Locant locant) {
		int type = getLocantType(locant);
		setOrthoMetaPara(locant);
		if (this.type == NOT_SET) {
			this.type = type;
		}
		if (this.type != NOT_SET && this.type == type) {
			locantList.add(locant);
			return true;
		} 
		return false;
	}

	public boolean tryAddLocant(LocantList list) {
		// A null list counts as success; otherwise the types must match after an unset type is
		// adopted.
		if (list == null) return true;
		if (locantList.isEmpty()) {
			isOrthoMetaPara = list.isOrthoMetaPara;
		}
		if (type == NOT_SET) {
			type = list.type;
		}
		if (type != list.type) {
			return false;
		}
		locantList.addAll(list.locantList);
		return true;
	}

	/**
	 * Inserts at the front without a type check and without updating the ortho/meta/para flag.
	 */
	public void addFirstLocant(Locant locant) {
		locantList.add(0,locant);
	}

	private void setOrthoMetaPara(Locant locant) {
		if (locantList.isEmpty() && locant instanceof SimpleLocant) {
			isOrthoMetaPara = ((SimpleLocant) locant).isOrthoMetaPara();
		}
	}

	public void setParentIndex(int parentIndex) {
		for(int i = 0; i < locantList.size(); i++) {
			locantList.get(i).setParent(parentIndex);
		}
	}

	private static int getLocantType(Locant locant) {
		// RingNumber, BondNumber, ComplexLocant and IonNumber are matched by exact class. Every
		// kind in the simple group is matched with instanceof, so its subclasses also count as
		// simple.
		if (locant.getClass() == RingNumber.class){
			return RING_NUMBERING;
		} else if (locant.getClass() == BondNumber.class) {
			return BOND_NUMBERING;
		} if (locant instanceof SimpleLocant || locant instanceof AtomLocant || locant instanceof LambdaValence ||
				locant == SimpleLocant.Per || locant instanceof SpecialLocant || locant instanceof StereoNumber) {
			return SIMPLE_LOCANTS;
		} else if (locant.getClass() == ComplexLocant.class) {
			return COMPLEX_LOCANTS;
		} else if (locant.getClass() == IonNumber.class) {
			return ION_NUMBERING;
		} 
		// Unrecognised kinds get NOT_SET, which tryAddLocant rejects.
		return NOT_SET;
	}

	public int size() {
		return locantList == null ? 0 : locantList.size();
	}

	/**
	 * The NUL character means no brackets; isUnbracketed tests this.
	 */
	private char openBracket = '\0';
	private char closeBracket = '\0';
	public void setBrackets(char open, char close) {
		openBracket = open;
		closeBracket = close;
	}

	public boolean isUnbracketed() {
		return openBracket == '\0';
	}

	@Override
	public String toString() {
		String stringValue = "";
		char separator = ',';
		// ION_NUMBERING is not listed, so it keeps the default comma.
		switch(type) {
			case NOT_SET:
				return "";
			case RING_NUMBERING:
				separator = '.';
				break;
			case BOND_NUMBERING:
			case SIMPLE_LOCANTS:
				separator = ',';
				break;
			case COMPLEX_LOCANTS:
				separator = ':';
				break; 
		} 

		for(int i = 0; i<locantList.size(); i++)
		{
			if(i > 0)
				stringValue += separator;
			stringValue += locantList.get(i).toString();
		} 
		//add brackets
		if (openBracket != '\0') {
			// For example, ring locants 1 and 2 with brackets '(' and ')' give "(1.2)".
			stringValue = openBracket + stringValue + closeBracket;
		}
		return stringValue;
	}

	@Override
	public String getValue() {
		return toString();
	}

	@Override
	public String getTypeInString() {
		switch(type) {
			case NOT_SET:
				return "NOT_SET";
			case RING_NUMBERING:
				return "RING_NUMBERING";
			case BOND_NUMBERING:
				return "BOND_NUMBERING";
			case SIMPLE_LOCANTS:
				return"SIMPLE_LOCANTS";
			case COMPLEX_LOCANTS:
				return "COMPLEX_LOCANTS";
			case ION_NUMBERING:
				return "ION_NUMBERING";
			default:
				return "ERROR " + type;
		}
	}

	public boolean contains(Locant locant) {
		return locantList.contains(locant);
	}

	public boolean containsAll(LocantList locantList) {
		return this.locantList.containsAll(locantList.locantList);
	}

	public boolean isAlpha() {
		// Only a simple list with exactly one locant can match the shared Alpha constant; Beta and
		// Gamma below follow the same rule.
		if (type == SIMPLE_LOCANTS && size() == 1) {
			return getLocant(0).equals(SimpleLocant.Alpha);
		}
		return false;
	}

	public boolean isBeta() {
		if (type == SIMPLE_LOCANTS && size() == 1) {
			return getLocant(0).equals(SimpleLocant.Beta);
		}
		return false;
	}

	public boolean isGamma() {
		if (type == SIMPLE_LOCANTS && size() == 1) {
			return getLocant(0).equals(SimpleLocant.Gamma);
		}
		return false;
	}

	public boolean hasCis() {
		for (Locant l : locantList) {
			if (l.isCis()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTrans() {
		for (Locant l : locantList) {
			if (l.isTrans()) {
				return true;
			}
		}
		return false;
	}

	public boolean isSingleLocant() {
		// A lone ortho/meta/para locant is excluded because expandOMP can turn it into two
		// locants.
		return locantList.size() == 1 && !isOrthoMetaPara;
	}

	public int getSimpleLocantValue() {
		SimpleLocant l = getSimpleLocant();
		if (l != null) {
			return l.getValue();
		}
		// -42 is returned when the list does not hold exactly one SimpleLocant.
		return -42;
	}

	public Locant getSingleLocant() {
		if (locantList.size() != 1) {
			return null;
		}
		return locantList.get(0);
	}

	public SimpleLocant getSimpleLocant() {
        Locant l = getSingleLocant();
        if (l instanceof SimpleLocant) {
            return (SimpleLocant)l;
        }
		return null;
	}

	public static LocantList create(Locant... locants) {
		LocantList res = new LocantList();
		for (Locant locant : locants) {
			// Results are ignored, so locants whose type differs from the first one are silently
			// dropped.
			res.tryAddLocant(locant);
		}
		return res;
	}

	public static LocantList simpleList(int... locants) {
		LocantList res = new LocantList();
		for (int locant : locants) {
			res.tryAddLocant(new SimpleLocant(locant));
		}
		return res;
	}

	public static LocantList simpleList(Locant l) {
		LocantList res = new LocantList();
		res.tryAddLocant(l);
		return res;
	}

	public boolean isAllNumGreek() {
		for (Locant l : locantList) {
			if (!l.isNumGreekLocant()) {
				return false;
			}
		}
		return true;
	}
	public static void sort(ArrayList<Locant> locants) {
		Collections.sort(locants, new Comparator<Locant>(){
			@Override
			public int compare(Locant o1, Locant o2) {
				// Both locants must override getSortOrder, because the base version throws.
				return o1.getSortOrder() - o2.getSortOrder();
			}
		});

	}

	public boolean is(Locant l) {
		// When the list does not hold exactly one locant, the argument is compared with null,
		// which Locant.equals rejects.
		return l.equals(getSingleLocant());
	}

	public void changeLastLocant(Locant locant) {
		// The list must not be empty; with no locants the index is -1 and the call throws.
		locantList.set(locantList.size()-1, locant);
	}

	public boolean addLocantsToStereo(LocantList locants) {
		// All conditions are checked before any change, so a false result leaves the list
		// untouched. Every entry here must be a StereoNumber, and each gets the SimpleLocant at
		// the same index.
		if (locants.size() != size()) return false;
		for (Locant l : this.getLocantsList()) {
			if (!((StereoNumber)l).isEmpty()){
				return false;
			}
		}
		for (Locant l : locants.getLocantsList()) {
			if (!(l instanceof SimpleLocant)){
				return false;
			}
		}
		for(int i = size(); --i >= 0;) {
			StereoNumber s =(StereoNumber) getLocant(i);
			this.locantList.set(i, s.withLocant((SimpleLocant)locants.getLocant(i)));
		}
		return true;
	}

	public LocantList withoutPrimes(){
		// Primes are stripped from the cloned locants, so the original list is unchanged.
		LocantList res = clone();
		for (Locant l : res.getLocantsList()) {
			l.removePrimes();
		}
		return res;
	}

	public boolean hasEmptyLocant() {
		// An empty list is not reported as holding an empty locant.
		if (size() == 0) return false;
		for (Locant l : getLocantsList()) {
			if (l.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasEZStereo() {
		for (Locant l : getLocantsList()) {
			if (l.isEZStereo()) {
				return true;
			}
		}
		return false;
	}
}
