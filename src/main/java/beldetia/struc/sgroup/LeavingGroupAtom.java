package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * An atom of a superatom S-group that leaves it when a bond is formed at its attachment point,
 * e.g. the H of an amine end or the OH of a carboxyl end of an amino acid. Its element is the
 * leaving atom's (1 for H, 8 for OH); the alternative name is the text shown for it ("H", "OH").
 */
public class LeavingGroupAtom extends MolAtom {

    private static final long serialVersionUID = 1L;

    private String alternativeName;

    public LeavingGroupAtom(int atno, String alternativeName) {
        super(atno);
        this.alternativeName = alternativeName;
    }

    public LeavingGroupAtom(int atno) {
        this(atno, null);
    }

    /** The name shown for the leaving group, e.g. "OH"; null to use the element symbol. */
    public String getAlternativeName() {
        return alternativeName;
    }

    public void setAlternativeName(String name) {
        this.alternativeName = name;
    }

    @Override
    public LeavingGroupAtom clone() {
        // Only the element, alternative name and coordinates are copied here.
        LeavingGroupAtom a = new LeavingGroupAtom(getAtno(), alternativeName);
        // Without this the copy would sit at the coordinates a new atom gets.
        a.setXYZ(getX(), getY(), getZ());
        return a;
    }
}
