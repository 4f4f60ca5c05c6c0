package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Amino acid residue: a superatom S-group with the one and three letter names of the amino
 * acid. Its attachment points are 1 (amino end), 2 (carboxyl end) and, for some residues, 3
 * (side chain).
 */
public class AminoAcidSgroup extends SuperatomSgroup {

    private String oneLetterName;
    private String threeLetterName;

    public AminoAcidSgroup(Molecule parent) {
        super(parent, ST_AMINOACID);
    }

    public AminoAcidSgroup(Molecule parent, String oneLetterName, String threeLetterName) {
        this(parent);
        this.oneLetterName = oneLetterName;
        this.threeLetterName = threeLetterName;
        // The three letter name also becomes the subscript.
        setSubscript(threeLetterName);
    }

    /** The one letter code, e.g. "A". */
    public String getOneLetterName() {
        return oneLetterName;
    }

    /**
     * Unlike the constructor, this does not change the subscript.
     */
    public void setOneLetterName(String s) {
        this.oneLetterName = s;
    }

    /** The three letter code, e.g. "Ala". */
    public String getThreeLetterName() {
        return threeLetterName;
    }

    /**
     * Unlike the constructor, this does not change the subscript.
     */
    public void setThreeLetterName(String s) {
        this.threeLetterName = s;
    }

    @Override
    protected SuperatomSgroup newInstance(Molecule m) {
        return new AminoAcidSgroup(m);
    }

    @Override
    public AminoAcidSgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> atomMap) {
        // The cast holds only if the superclass creates the copy through newInstance(), which is
        // overridden here.
        AminoAcidSgroup sg = (AminoAcidSgroup) super.cloneSgroup(m, atomMap);
        // The names are set here because the superclass clone cannot reach these private fields.
        sg.oneLetterName = oneLetterName;
        sg.threeLetterName = threeLetterName;
        return sg;
    }
}
