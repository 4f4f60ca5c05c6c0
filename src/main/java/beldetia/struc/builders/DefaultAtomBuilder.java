package beldetia.struc.builders;

import beldetia.core.builders.AtomBuilder;
import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.MolAtom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the properties of an atom and adds it as a {@link MolAtom}. The properties may come in
 * any order: the atom is made when {@link #add()} is called.
 */
class DefaultAtomBuilder implements AtomBuilder<Integer> {

    /** Labels of the generic query atoms stored as pseudo atoms, by query code. */
    private static final Map<Integer, String> GENERIC_LABELS = Map.of(
            AtomPropertyType.QueryAtom.X, "X", AtomPropertyType.QueryAtom.XH, "XH",
            AtomPropertyType.QueryAtom.M, "M", AtomPropertyType.QueryAtom.MH, "MH",
            AtomPropertyType.QueryAtom.AH, "AH", AtomPropertyType.QueryAtom.QH, "QH",
            AtomPropertyType.QueryAtom.BEILSTEINGENERIC, "G");

    final DefaultMoleculeBuilder owner;
    private int atno;
    /**
     * -1 means no query type. In that case createAtom builds a plain atom of atno, keeping any
     * list and alias that were set.
     */
    private int queryType = -1;
    private int rgroup;
    private String alias;
    private int charge;
    private int massno;
    private AtomProperty.Radical radical;
    private double x;
    private double y;
    private boolean specialSymbol;
    private int map;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private ReactionStereo reactionStereo;
    /**
     * -1 means unset. 0 and above are passed to the atom as its valence property.
     */
    private int valence = -1;
    private int linkNodeMax;
    private String extraLabel;
    /**
     * A linked map applies query properties in the order they were first set. Setting a name again
     * replaces its value but keeps its position.
     */
    private final Map<String, Integer> queryProps = new LinkedHashMap<>();
    private int[] list;

    DefaultAtomBuilder(DefaultMoleculeBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void setAtomicNumber(int atno) {
        this.atno = atno;
    }

    @Override
    public void setIsotope(int massno) {
        this.massno = massno;
    }

    @Override
    public void setCharge(int charge) {
        this.charge = charge;
    }

    @Override
    public void setCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void setRadical(AtomProperty.Radical radical) {
        this.radical = radical;
    }

    @Override
    public void setQueryAtom(int type) {
        this.queryType = type;
    }

    @Override
    public void setRgroupId(int id) {
        this.rgroup = id;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public void setSpecialSymbol(boolean special) {
        this.specialSymbol = special;
    }

    @Override
    public void setMap(int map) {
        this.map = map;
    }

    @Override
    public void setEnhancedStereo(int type, int number) {
        this.stereoGroupType = type;
        this.stereoGroupNumber = number;
    }

    @Override
    public void setReactionStereo(ReactionStereo stereo) {
        this.reactionStereo = stereo;
    }

    @Override
    public void setValenceProp(int valence) {
        this.valence = valence;
    }

    @Override
    public void setLinkNode(int repeatCount) {
        this.linkNodeMax = repeatCount;
    }

    @Override
    public void setExtraLabel(String label) {
        this.extraLabel = label;
    }

    @Override
    public void setQueryProperty(String name, int value) {
        queryProps.put(name, value);
    }

    @Override
    public void setList(int[] atnos) {
        // The array is copied, so later changes to the caller's array do not reach the atom. A
        // null array throws NullPointerException.
        this.list = atnos.clone();
    }

    @Override
    public Integer add() {
        return owner.addAtom(createAtom());
    }

    /** Makes the atom from the properties set. */
    MolAtom createAtom() {
        MolAtom a = new MolAtom(atno);
        // List and not-list codes are stored as the atom number, with the element list kept
        // alongside.
        if (queryType == AtomPropertyType.QueryAtom.LIST || queryType == AtomPropertyType.QueryAtom.NOTLIST) {
            a.setAtno(queryType);
            a.setList(list);
        } else if (GENERIC_LABELS.containsKey(queryType)) {
            a.setAtno(MolAtom.PSEUDO);
            a.setAliasstr(alias != null ? alias : GENERIC_LABELS.get(queryType));
        } else if (queryType >= 0) {
            a.setAtno(queryType);
            if (queryType == MolAtom.RGROUP) {
                a.setRgroup(rgroup);
            }
            if (alias != null) {
                a.setAliasstr(alias);
            }
        } else {
            // Without a query type, a list that was set is still stored on the atom.
            if (list != null) {
                a.setList(list);
            }
            if (alias != null) {
                a.setAliasstr(alias);
            }
        }
        a.setCharge(charge);
        a.setMassno(massno);
        a.setSpecIsotopeSymbolPreferred(specialSymbol);
        if (radical != null) {
            a.setRadicalValue(radical);
        }
        // Z is always 0 because this builder takes only x and y.
        a.setXYZ(x, y, 0);
        a.setAtomMap(map);
        // Type 0 means no enhanced stereo group. The group number is then ignored.
        if (stereoGroupType != 0) {
            a.setStereoGroupType(stereoGroupType);
            a.setStereoGroupNumber(stereoGroupNumber);
        }
        if (reactionStereo != null) {
            // INVERSION is stored as 1 and any other set value as 2. If nothing was set, the atom
            // is left untouched.
            a.setReactionStereo(reactionStereo == ReactionStereo.INVERSION ? 1 : 2);
        }
        if (valence >= 0) {
            a.setValenceProp(valence);
        }
        // A link node repeats from 1 up to the given count. A count of 0 or less sets no
        // repetitions.
        if (linkNodeMax > 0) {
            a.setMinRepetitions(1);
            a.setMaxRepetitions(linkNodeMax);
        }
        if (extraLabel != null) {
            a.setExtraLabel(extraLabel);
        }
        for (Map.Entry<String, Integer> e : queryProps.entrySet()) {
            a.setQProp(e.getKey(), e.getValue().intValue());
        }
        return a;
    }
}
