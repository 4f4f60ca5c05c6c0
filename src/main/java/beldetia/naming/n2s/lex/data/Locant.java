/*
 * Abstract base for locants: a numeric value plus a prime count, where the prime count is also
 * read and written as the "parent". Subclasses override the predicate methods, which default to
 * false, and the lookup hooks, which default to no result. Two locants are equal only when they
 * are of the same class and have the same value and primes. Atom lookup goes through the
 * structure's locant map, keyed by the basic locant's string form.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public abstract class Locant implements Cloneable{
    protected int value = 0;
	/**
	 * Shared with the parent index: getParent and setParent read and write this same field.
	 */
	protected int primes = 0;

	@Override
	public Locant clone() {
		try {
			// Field-by-field copy, so the int fields here are independent and withoutPrimes can
			// clear primes on the copy without touching this locant.
			return (Locant) super.clone();
		} catch(CloneNotSupportedException ex){
			throw new RuntimeException(ex);
		}
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}


	/**
	 * Base locants cannot be ordered, so any locant kind passed to LocantList.sort must override
	 * this.
	 */
	protected int getSortOrder() {
		throw new RuntimeException("Sorting not handled for this kind of locant");
	}
	public int getParent(){
		return primes;
	}

	public int getPrimes() {
		return primes;
	}

	public void setPrimes(int primes) {
		this.primes = primes;
	}

	public final void setParent(int parent) {
		setPrimes(parent);
	}

	public Locant withoutPrimes(){
		Locant res = clone();
		res.removePrimes();
		return res;
	}

	public boolean isGreekLetter() {
		if (isEquivalentToBeta())
			return true;
		return false;
	}

    public boolean isEquivalentToBeta() {
        return false;
    }

    /**
     * Digits build a decimal number; the first lowercase letter multiplies by 100, adds its
     * alphabet position and ends the scan. Other characters are skipped. For example "12b" gives
     * 12, then 12*100+2 = 1202, "1'" gives 1 and an empty string gives 0.
     */
    protected static int stringToInt(String string) {
		int value = 0;
		char[] chArr = string.toCharArray();
		for(int i = 0; i< chArr.length; i++)
		{
			if(Character.isDigit(chArr[i]))
			{
				value *= 10;
				value += Character.getNumericValue(chArr[i]);
			}
			else if(Character.isLowerCase(chArr[i]))
			{
				value *= 100;
				value += (chArr[i] - 'a') + 1;
				break;
			}
		}
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		// Exact class match, so locants of different subclasses with the same value and primes are
		// never equal.
		if (o.getClass() != getClass()) return false;
		Locant oo = (Locant)o;
		return getValue() == oo.getValue() && getParent() == oo.getParent();
	}

	public boolean isInLocantList(Object o){
		if (!(o instanceof LocantList)) return false;
		LocantList l = (LocantList) o;
		for(Locant locant: l.getLocantsList()) {
			if (this.equals(locant)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares value and primes; for example value 3 with 1 prime hashes
		// to 301.
		return 100 * value + primes;
	}

	public boolean isSimpleNumber() {
		return false;
	}

	boolean isCis() {
		return false;
	}

	boolean isTrans() {
		return false;
	}

	public boolean isOne() {
		return false;
	}

	public boolean isOrthoMetaPara() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean isNumGreekLocant() {
		return false;
	}

	public int getSimpleValue() {
		// Returns -1 for any locant that is not a SimpleLocant.
		if (!(this instanceof SimpleLocant)) return -1;
		return getValue();
	}

	public void removePrimes() {
		setParent(0);
	}

	public Locant getBasicLocant() {
		return this;
	}

	public String getBasicLocantString() {
		return getBasicLocant().toString();
	}

	public MolAtom getAtom(Str structure) {
		return structure.getLocantMap().get(getBasicLocantString()); 
	}

	MolAtom getAtomHarder(Str structure) {
		return null;
	}

	public boolean applyToParent(Str structure) {
		return false;
	}

	public void applyTo(MolAtom atom) {
	}

	public int getUnmatchedAtno() {
		return -1;
	}

	public StereoNumber toStereoNumber() {
		return null;
	}

	public boolean isStereo() {
		return false;
	}

	public boolean isEZStereo() {
		return false;
	}
	/**
	 * Shared instance of its own anonymous class with value 0 and no primes; because equals
	 * compares classes, it equals only itself and its clones.
	 */
	public static final Locant ignoredLocant =  new Locant(){};
}
