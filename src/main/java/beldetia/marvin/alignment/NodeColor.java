/*
 * Assigns labels (colors) to alignment nodes and decides, per coloring scheme, which node types
 * match, which are selected, how they print and what weight a pair of types gets. create picks one
 * of four nested subclasses from a ColoringScheme, and getWeight combines the subclass's
 * isSameType with the optional user weight list and the notSpec policy. Anchor nodes carry their
 * base type plus ANCHOR, except in pharmacophore coloring, which delegates anchor flagging to
 * Pharmacophore3D. getWeight reads the current weights and policy, so addWeight and setNotSpec
 * only affect calls made after them.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.modelling.mm.Dreiding;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Property (e.g. pharmacophore type) can be assigned to nodes.
 * This class calculates whether a given edge should be taken
 * into account in mapping or not
 */
public abstract class NodeColor {

    /**
     * Created on the first addWeight call and null until then; getWeight treats null as "no user
     * weights", and entries are searched in insertion order, so the first match wins.
     */
    private List<UserAdded> user;
    /**
     * Decides what getWeight returns when no user weight matches; it defaults to giving weight 1
     * only to pairs of the same type.
     */
    private ColorNotSpecifiedCase notSpec = ColorNotSpecifiedCase.ACCEPT_ONLY_SAME;
    private final ColoringScheme scheme;

    /**
     * Anchor types occupy 0x800 to 0xFFF, which is above both ring-center codes (0x200, 0x400), so
     * a plain ring center is never taken for an anchor.
     */
    public static final int ANCHOR = 0x800;

    /**
     * Being private, this constructor can only be called by the nested subclasses below, so
     * create's four choices are the only kinds of NodeColor.
     */
    private NodeColor(ColoringScheme s) {
	scheme = s;
    }

    /**
     * A null or unlisted scheme fails every comparison and ends in the IllegalArgumentException.
     */
    public static NodeColor create(ColoringScheme s) {
	if (s == ColoringScheme.ATOM_TYPES) {
	    return new AtomTypeColoring(s);
	} else if (s == ColoringScheme.EXTENDED_ATOMTYPES) {
	    return new ExtendedAtomColoring(s);
	} else if (s == ColoringScheme.PHARMACOPHORE) {
	    return new PharmacophoreColoring(s);
	} else if (s == ColoringScheme.SAME) {
	    return new SameColoring(s);
	}
	throw new IllegalArgumentException("Invalid ColoringScheme.");	
    }

    public ColoringScheme getScheme() {
	return scheme;
    }

    /**
     * Assumes type is below ANCHOR; for example 7 becomes 2055, which isAnchor accepts and
     * withoutAnchorLabel maps back to 7.
     */
    int labelAsAnchor(int type) {
	return type + ANCHOR;
    }

    private static class UserAdded {
	int type1, type2;
	double weight;
	UserAdded(int type1, int type2, double weight) {
	    this.type1 = type1;
	    this.type2 = type2;
	    this.weight = weight;
	}
    }

    /**
     * Adds a custom weight between two node labels (type numbers)
     */
    public void addWeight(int type1, int type2, double w) {
	if (user == null) {
	    user = new ArrayList<>();
	}
	user.add(new UserAdded(type1,type2,w));
    }

    public void setNotSpec(ColorNotSpecifiedCase notSpec) {
	this.notSpec = notSpec;
    }

    /**
     * User pairs are directional: after addWeight(7, 8, 0.5), getWeight(7, 8) is 0.5, but
     * getWeight(8, 7) skips that entry and, with the default policy and a subclass where 8 and 7
     * differ, returns 0.
     */
    public double getWeight(int t1, int t2) throws AlignmentException {
	// With DENY_IF_NOT_SPECIFIED and some user weights present, unmatched pairs fall through the
	// loop and return 0 because the final test needs ACCEPT_ONLY_SAME.
	if  (notSpec == ColorNotSpecifiedCase.DENY_IF_NOT_SPECIFIED && user == null) {
	    throw new AlignmentException(); 
	}

	// This policy ignores user weights entirely; the ring-center checks use the raw value, so an
	// anchor-labelled ring center still gets 1.
	if (notSpec == ColorNotSpecifiedCase.EVERY_WEIGHT_IS_ONE) {
	    if (isAliphaticRingCenter(t1) || isAromaticRingCenter(t1))
		return 0;
	    if (isAliphaticRingCenter(t2) || isAromaticRingCenter(t2))
		return 0;
	    return 1;
	}
	
	if (user != null) {
	    for (UserAdded u : user) {
		// isSameType strips anchor labels, so an entry for (7, 8) also matches (2055, 8) in the
		// subclasses that subtract ANCHOR.
		if (isSameType(u.type1,t1) && isSameType(u.type2, t2)) {
		    return u.weight;
		}
	    }
	}
	
	if (notSpec ==  ColorNotSpecifiedCase.ACCEPT_ONLY_SAME && isSameType(t1,t2)) 
	    return 1;
	else
	    return 0;
    }


    /**
     * Sets bits in b for the base type of t, anchor label removed, and returns the same BitSet it
     * was given.
     */
    abstract BitSet markSingleTypes(BitSet b, int t);


    public abstract boolean isSelected(int type);

    public abstract boolean isSameType(int type1, int type2);

    public abstract String getLabel();

    public boolean isSameTypeOrBothAnchor(int t1, int t2) {
	return isSameType(t1,t2) || (isAnchor(t1) && isAnchor(t2));
    }

    
    public abstract String typeLabel(int type);

    // anchor types are stored as base type + ANCHOR
    public boolean isAnchor(int type){
	// For example 2055 gives c = 7 and is an anchor, while 0x200 gives a negative c and 0x1000
	// gives c = 0x800, neither of which is an anchor.
	int c = type - NodeColor.ANCHOR ;
	return  (c >= 0 && c < NodeColor.ANCHOR);
    }

    public static boolean isAromaticRingCenter(int type) {
	return (type == 0x200); // 512 => aromatic ring center
    }

    public static boolean isAliphaticRingCenter(int type) {
	return (type == 0x400); // 1024 => aliphatic ring center
    }

    public int withoutAnchorLabel(int type) {
	if (!isAnchor(type))
	    return type;
	return type -NodeColor.ANCHOR ;
    }

    /**
     * Coloring based on Dreiding atom types (sort of ~= hybridization and elements)
     *
     */
    public static class ExtendedAtomColoring extends NodeColor {

	/**
	 * Matches the shift of one between a node type and a Dreiding index, as applied by isSelected
	 * and typeLabel.
	 */
	public static final int OFFSET = 1;
	
	public ExtendedAtomColoring(ColoringScheme s) {
	    super(s);
	}
	
	
	@Override
	public boolean isSelected(int t) {
	    // Shifts the type down by one, so type 0 becomes -1 and is never selected; the anchor and
	    // ring checks below add the one back to test the original value.
	    t--;
	    if (t == -1)
		return false;

	    if (!isAnchor(t + 1) && 
		!isAliphaticRingCenter(t + 1) && 
		!isAromaticRingCenter(t + 1)) {

		if (t == 12 ||
		    t == 11 ||
		    t == 9 ||
		    t == 10) {
		    return true;
		}
		if (t == 16 ||
		    t == 15 ||
		    t == 13 ||
		    t == 14 ||
		    t == 59)
		    return true;
		
		if (t == 20 ||
		    t == 56)
		    return true;
		

		if (t == 21 ||
		    t == 43) {
		    return true;

		}

		if (t == 17 ||
		    t == 22) {
		    return true;

		}
		return false;
	    }
	    // Anchors and ring centers are selected regardless of their base type.
	    return true;
	}

	@Override
	public boolean isSameType(int type1, int type2) {
	    if (isAnchor(type1))
		type1 -= NodeColor.ANCHOR;
	    if (isAnchor(type2))
		type2 -= NodeColor.ANCHOR;
	    return type1 == type2;
	}

	@Override
	BitSet markSingleTypes(BitSet b, int t) {
	    if (isAnchor(t)) {
		t -= NodeColor.ANCHOR;
	    }
	    b.set(t, true);
	    return b;
	}	

	@Override
	public String typeLabel(int t) {
	    if (isAliphaticRingCenter(t)) {
		return "ALIPHRC";
	    }
	    if (isAromaticRingCenter(t)) {
		return "AROMRC";
	    }
	    int tl = withoutAnchorLabel(t);
	    // A bare ANCHOR value (0x800) has base type 0, which has no Dreiding index, so it is
	    // labelled on its own.
	    if (tl == 0 && isAnchor(t))
		return "ANCHOR";
	    tl--;
	    String s = Dreiding.getDreidingAtomTypeLabel(tl);
	    // Underscores are stripped from the Dreiding label, and an anchor gets ";ANCHOR" appended.
	    s = s.replace("_", "");
	    if (isAnchor(t))
		s+= ";ANCHOR";
	    return s;
	}

	@Override
	public String getLabel() {
	    return "extended atom types";
	}

    }

    public static class AtomTypeColoring extends NodeColor {

	public AtomTypeColoring(ColoringScheme s) {
	    super(s);
	}

	@Override
	public boolean isSelected(int t) {
	    // Among plain types, only the six listed are selected; anchors and ring centers always
	    // are.
	    if (!isAnchor(t) && 
		!isAliphaticRingCenter(t) && 
		!isAromaticRingCenter(t)) {
		return (t == 7 || // N
			t == 8 || // O
			t == 9 || // F
			t == 17 || // Cl
			t == 15 || // P
			t == 16); // S
	    }
	    return true;
	}

	@Override
	public boolean isSameType(int type1, int type2) {
	    if (isAnchor(type1))
		type1 -= NodeColor.ANCHOR;
	    if (isAnchor(type2))
		type2 -= NodeColor.ANCHOR;
	    return type1 == type2;
	}

	@Override
	BitSet markSingleTypes(BitSet b, int t) {
	    if (isAnchor(t)) {
		t -= NodeColor.ANCHOR;
	    }
	    b.set(t, true);
	    return b;
	}

	@Override
	public String typeLabel(int t) {
	    String s = "";
	    // The switch tests the raw value, so anchored types such as 2055 find no case and are
	    // labelled ";ANCHOR" alone; unlisted plain types give an empty string.
	    switch(t) {
	    case 7: s = "N"; break;
	    case 8: s = "O"; break;
	    case 9: s = "F"; break;
	    case 17: s = "Cl"; break;
	    case 15: s = "P"; break;
	    case 16: s = "S"; break;
	    }
	    if (isAnchor(t))
		s+= ";ANCHOR";
	    return s;
	}

	@Override
	public String getLabel() {
	    return "atom types";
	}

    }

    /**
     * Coloring based on pharmacophore types
     *
     */
    public static class PharmacophoreColoring extends NodeColor {

	public PharmacophoreColoring(ColoringScheme s) {
	    super(s);
	}

	@Override
	int labelAsAnchor(int type) {
	    return Pharmacophore3D.labelAsAnchor(type);
	}

	public boolean isAnchor(int type){
	    return Pharmacophore3D.isAnchor(type);
	}

	/**
	 * Pharmacophore types are bit masks, so the anchor flag is removed with
	 * Pharmacophore3D.withoutType rather than by subtracting ANCHOR.
	 */
	public int withoutAnchorLabel(int type) {
	    // Pharmacophore types are bit masks, so the anchor flag is removed with
	    // Pharmacophore3D.withoutType rather than by subtracting ANCHOR.
	    return Pharmacophore3D.withoutType(type, Pharmacophore3D.ANCHOR);
	}

	@Override
	public boolean isSelected(int t) {
	    // A type of -1 is rejected before the bit tests.
	    if (t == -1)
		return false;
	    if (!isAnchor(t) && 
		!isAliphaticRingCenter(t) && 
		!isAromaticRingCenter(t)) {
		return (
			(t & Pharmacophore3D.DONR) == Pharmacophore3D.DONR
			|| (t & Pharmacophore3D.ACCP) == Pharmacophore3D.ACCP
			|| (t & Pharmacophore3D.POS) == Pharmacophore3D.POS
			|| (t & Pharmacophore3D.NEG) == Pharmacophore3D.NEG
			|| (t & Pharmacophore3D.LP) == Pharmacophore3D.LP

			);
	    }
	    return true;
	}

	@Override
	public boolean isSameType(int type1, int type2) {
	    int t1 = Pharmacophore3D.withoutType(type1, Pharmacophore3D.ANCHOR);
	    int t2 = Pharmacophore3D.withoutType(type2, Pharmacophore3D.ANCHOR);	    
	    // Two pharmacophore types match when, after removing the anchor flag, they share at least
	    // one bit, so a type with several features matches any type holding one of them.
	    return (t1 & t2) > 0;
	}

	@Override
	BitSet markSingleTypes(BitSet b, int t) {
	    // Marks each listed feature whose bits are all present in t; the BitSet index set is the
	    // feature's value itself, not its bit position.
	    t = Pharmacophore3D.withoutType(t, Pharmacophore3D.ANCHOR);	    
	    
	    mark(Pharmacophore3D.ACCP,t,b);
	    mark(Pharmacophore3D.AROMATIC_ATOM,t,b);
	    mark(Pharmacophore3D.DONR,t,b);

	    mark(Pharmacophore3D.H,t,b);

	    mark(Pharmacophore3D.HYDR,t,b);
	    mark(Pharmacophore3D.LP,t,b);
	    mark(Pharmacophore3D.NEG,t,b);
	    mark(Pharmacophore3D.POS,t,b);
	    return b;
	}
	
	private void mark(int phtype, int currentType, BitSet b) {
	    if ((currentType & phtype) == phtype) {
		b.set(phtype, true);
	    }
	}

	@Override
	public String typeLabel(int t) {
	    String s = Pharmacophore3D.typeLabel(t);
	    if (isAnchor(t))
		s+= ";ANCHOR";
	    return s;
	}


	@Override

	public String getLabel() {
	    return "pharmacophore types";
	}

    }

    public static class SameColoring extends NodeColor {

	public SameColoring(ColoringScheme s) {
	    super(s);
	}

	@Override
	public boolean isSelected(int t) {
	    // Only anchors and ring centers are selected; every other type is left out regardless of
	    // its value.
	    if (isAnchor(t) || 
		isAliphaticRingCenter(t) || 
		isAromaticRingCenter(t)) {
		return true;
	    }
	    return false;
	}

	@Override
	public boolean isSameType(int type1, int type2) {
	    if (isAnchor(type1))
		type1 -= NodeColor.ANCHOR;
	    if (isAnchor(type2))
		type2 -= NodeColor.ANCHOR;
	    return type1 == type2;
	}

	@Override
	BitSet markSingleTypes(BitSet b, int t) {
	    if (isAnchor(t)) {
		t -= NodeColor.ANCHOR;
	    }
	    b.set(t, true);
	    return b;
	}

	@Override
	public String typeLabel(int t) {
	    if (isAliphaticRingCenter(t)) {
		return "ALIPHRINGC";
	    }
	    if (isAromaticRingCenter(t)) {
		return "AROMRINGC";
	    }
	    int tl = withoutAnchorLabel(t);
	    // Other types print as "T:" with their base number, followed by ";ANCHOR" when anchored.
	    String s = "T:" + tl;
	    if (isAnchor(t))
		s+= ";ANCHOR";
	    return s;
	}

	@Override
	public String getLabel() {
	    return "same";
	}

    }



}
