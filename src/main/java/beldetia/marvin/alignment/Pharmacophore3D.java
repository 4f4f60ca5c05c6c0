/*
 * Holds a pharmacophore as a molecule plus an int array of feature-type bit masks, and supplies
 * static helpers that test, set, clear and label those bits. Types combine by OR, so one entry can
 * be, for example, both donor and acceptor. create and the deprecated constructor build the model
 * through Pharmacophore3DGenerator, and create first makes a 3D copy when the input is not
 * three-dimensional.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * A degenerate model of a Pharmacophore containing:
 * <ul>
 *     <li>Donor (and coordinate)</li>
 *     <li>Acceptor (and coordinate)</li>
 *     <li>Lipophil (and coordinate)</li>
 *     <li>Cations (charges &gt;0)</li>
 *     <li>Anions (charges &lt;0)</li>
 *     <li>Aromatic (ring coordinate)</li>
 * </ul>
 *
 */
public class Pharmacophore3D {
    /**
     * Single-bit flags 1, 4, 8 up to 512, then 1024 for the aliphatic ring center and 2048 for the
     * anchor, each formed by shifting the flag before it one place left.
     */
    public static final int DONR = 1;
    public static final int ACCP = 4;
    public static final int AROMATIC_ATOM = 8;
    public static final int HYDR = 16;
    public static final int POS = 32;
    public static final int NEG = 64;
    public static final int LP = 128;
    public static final int H = 256;
    public static final int AROMATIC_RINGCENTER = 512;
    public static final int ALIPHATIC_RINGCENTER = AROMATIC_RINGCENTER<<1;
    public static final int ANCHOR = ALIPHATIC_RINGCENTER<<1;
    private final Molecule pharmacophore;
    private final int[] atomtypes;

    public Pharmacophore3D(Molecule pharmacophore, int[] atomTypes){
        this.pharmacophore = pharmacophore;
        // The given array is stored without copying, so later changes made by the caller show
        // through.
        atomtypes = atomTypes;
    }

    public Pharmacophore3D(){
        pharmacophore = new Molecule();
        atomtypes = new int[0];
    }
    @Deprecated
    public Pharmacophore3D(Molecule m) {
        // Delegates to the copy constructor, so the generated molecule is cloned and its type
        // array copied.
        this(new Pharmacophore3DGenerator(m).getPharma());
    }

    Pharmacophore3D(Pharmacophore3D ph){
        pharmacophore = ph.getPharmacophore().cloneMolecule();
        atomtypes = Arrays.copyOf(ph.atomtypes, ph.atomtypes.length);
    }

    /**
     * Labels are joined with ';' in the fixed order ARM, ACC, DON, NEG, POS, H, HYD, LP; for 5
     * (DONR|ACCP) the result is "ACC;DON".
     */
    public static String typeLabel(int t){
        String s = "";
        String sep = ";";
        if(isAromatic(t))
            s +="ARM";
        if(isAcceptor(t)){
            if(!s.equals(""))
                s +=sep;
            s+="ACC";
        }
        if(isDonor(t)){
            if(!s.equals(""))
                s +=sep;
            s+="DON";
        }
        if(isNegative(t)){
            if(!s.equals(""))
                s +=sep;
            s+="NEG";
        }
        if(isPositive(t)){
            if(!s.equals(""))
                s +=sep;
            s+="POS";
        }
        if(isH(t)){
            if(!s.equals(""))
                s +=sep;
            s+="H";
        }
        if(isHydrophobic(t)){
            if(!s.equals(""))
                s +=sep;
            s+="HYD";
        }
        if(isLP(t)){
            if(!s.equals(""))
                s +=sep;
            s+="LP";
        }
        // Ring-center bits override every other label, with the aliphatic check first: 512|8 gives
        // "AROMRINGC". The anchor bit adds no label, and 0 gives an empty string.
        if(isAliphaticRC(t))
            return "ALIPHRINGC";
        if(isAromaticRC(t))
            return "AROMRINGC";
        return s.trim();
    }

    public Molecule getPharmacophore() {
        return pharmacophore;
    }

    /**
     * Each test passes only if every bit of the flag is set; for these single-bit flags that is a
     * plain bit test.
     */
    public static boolean isDonor(int t) {
        return (t&DONR)==DONR;
    }

    public static boolean isAliphaticRC(int t){
        return (t& ALIPHATIC_RINGCENTER)==ALIPHATIC_RINGCENTER;
    }
    public static boolean isAromaticRC(int t){
        return (t& AROMATIC_RINGCENTER)==AROMATIC_RINGCENTER;
    }
    public static int labelAsAnchor(int t){
        return t | ANCHOR;
    }
    public static boolean isAnchor(int t){
        return (t& ANCHOR)==ANCHOR;
    }
    /**
     * OR then XOR clears every bit of tRemove and keeps the rest: 5 without 4 is 5|4=5, then
     * 5^4=1.
     */
    public static int withoutType(int tOrig, int tRemove){
        int ret = tOrig;
        ret |=tRemove;
        ret ^= tRemove;
        return ret;
    }

    public static boolean isAcceptor(int t) {
        return (t&Pharmacophore3D.ACCP)==Pharmacophore3D.ACCP;
    }
    public static boolean isAromatic(int t) {
        return (t&Pharmacophore3D.AROMATIC_ATOM)==Pharmacophore3D.AROMATIC_ATOM;
    }

    public static boolean isHydrophobic(int t) {
        return (t&Pharmacophore3D.HYDR)==Pharmacophore3D.HYDR;
    }

    public static boolean isPositive(int t) {
        return (t&Pharmacophore3D.POS)==Pharmacophore3D.POS;
    }

    public static boolean isNegative(int t) {
        return (t&Pharmacophore3D.NEG)==Pharmacophore3D.NEG;
    }

    public static boolean isH(int t) {
        return (t&Pharmacophore3D.H)==Pharmacophore3D.H;
    }

    public static boolean isLP(int t) {
        return (t&Pharmacophore3D.LP)==Pharmacophore3D.LP;
    }

    public int[] getColors() {
       // Returns the stored array itself, so callers can change this model's types.
       return atomtypes;
    }

    public static Molecule create(Molecule m) {
        Molecule input = null;
        // Non-3D input is cloned before cleaning, so the caller's molecule is left unchanged; 3D
        // input is used as it is.
        if(m.getDim()!=3){
            input = m.cloneMolecule();
            input = MMPAlignment.clean3d(input);
        } else
            input = m;
        Pharmacophore3D p = new Pharmacophore3DGenerator(input).getPharma();
        return p.getPharmacophore();
    }
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        int i = 1;
        // Entries are numbered from 1 and each ends with '|': types {5, 16} give "1 ACC;DON|2
        // HYD|".
        for(int c : atomtypes){
            sb.append(i++).append(" ").append(
                    typeLabel(c)).append("|");
        }
        return sb.toString();
    }
}
